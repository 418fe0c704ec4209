/*
 * Sends a request described by an HttpParams and returns the response body as a String, or a small
 * JSON string carrying an ErrorCode value. For POST, the HttpPost is built by the
 * InterfaceHttpPostInfo given to setHttpInfo, so setHttpInfo must be called before a POST goes
 * through getClient. For GET, parameter names and values are packed into a one-element JSON array,
 * then unpacked into a URL-encoded query string appended to the base path. Each request uses a new
 * DefaultHttpClient with 10-second connect and read timeouts, and that client is shut down
 * afterwards.
 */
package com.jaltalin.basketball.httptask;

import android.util.Log;

import com.jaltalin.basketball.config.ConstDef;
import com.jaltalin.basketball.utils.ErrorCode;
import com.jaltalin.basketball.utils.StringTools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpClients implements HttpClientInterface{

	private static final int REQUEST_TIMEOUT=10*1000;//设置请求超时10秒钟
	
	/**
	 * Stays null until setHttpInfo is called; the POST branch of getClient dereferences it without
	 * a check.
	 */
	InterfaceHttpPostInfo httpInfo;
	
	public HttpClients(){
	}
	
	
	@Override
	public Object getClient(HttpParams info){
		// Stays null if building or sending the GET request throws, so callers can get null
		// instead of an error JSON string.
		String result=null;
		//如果是post请求
		if(info.isPost()){
			HttpPost post=httpInfo.getHttpPost(info);
			result=HttpClients.httpRequestPost(post);
		}
		else{
			//Get请求
			try {
				// The parameters go through a JSON round trip: getRequestInfo yields "[{...}]",
				// and getParams reads element 0 back into "?k=v&..." form.
				String requestInfo=getRequestInfo(info);
				requestInfo=getParams(requestInfo);
				// The query string already carries its leading "?", so funName and path are
				// joined straight onto the base path, e.g. base + "login" + "" + "?user=a&pwd=b".
				String url=ConstDef.getBasePath()+info.getFunName()+info.getPath()+requestInfo;
				Log.v("http", "url:"+url);
				result=httpGet(url);
			} catch (JSONException e) {
				e.printStackTrace();
			}catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return result;
	}
	
	@Override
	public void setHttpInfo(InterfaceHttpPostInfo httpInfo) {
		this.httpInfo=httpInfo;
	}
	
	/**
	 * 用新的HttpClient发送post请求。
	 * @param post
	 * @return
	 */
	public static String httpRequestPost(HttpPost post){
	    // The client is per call, so nothing is shared between requests; post catches every
	    // Exception itself, so the shutdown line is still reached after failures.
	    HttpClient hc= new DefaultHttpClient();
	    String s=post(hc,post);
	    hc.getConnectionManager().shutdown();
		return s;
	}
	
	public static String httpRequestGet(HttpGet get){
	    HttpClient hc= new DefaultHttpClient();
	    String s=getRequest(hc,get);
	    hc.getConnectionManager().shutdown();
		return s;
	}
	
	/**
	 * Pairs names[i] with values[i], bounded by the names array length. When either array is null,
	 * the result is "[]"; with an empty names array it is "[{}]". Either way getParams returns "".
	 */
	private String getRequestInfo(HttpParams info){
		String [] parametersName=info.getParametersName();
		Object[] parametersValue=info.getParametersValue();
		JSONObject obj=new JSONObject();
		JSONArray arr=new JSONArray();
		
		if(parametersName!=null&&parametersValue!=null){
			try {
				for(int i=0;i<parametersName.length;i++){
					obj.put(parametersName[i], parametersValue[i]);
				}
				arr.put(obj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		Log.v("http", "params:"+obj.toString());
		return arr.toString();
	}
	
	/**
	 * post方式向服务器发送请求
	 */
	protected static String post(HttpClient client,HttpPost post){
		ByteArrayOutputStream out = null;
		InputStream in = null;
		boolean outUsed = false, inUsed = false;
		String s = "";
		try {
			// CONNECTION_TIMEOUT limits setting up the connection and SO_TIMEOUT limits waiting
			// for data, each 10000 ms.
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_TIMEOUT);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, REQUEST_TIMEOUT);
			
			HttpResponse response = client.execute(post);
			// On any status other than 200, the request is aborted and the body is read only for
			// logging. The caller gets a fixed server-error JSON with "result"/"ERROR_TYPE" keys.
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				post.abort();
				try {
					String originalResult = EntityUtils.toString(
							response.getEntity(), "UTF-8");
					Log.v("http", "HttpRequest original response:"
							+ originalResult);
				} catch (Exception e) {
					e.printStackTrace();
				}
				Log.v("http", "{\"result\":\"" + "fail" + "\",\"ERROR_TYPE\":\""
						+ ErrorCode.ERROR_CODE_SERVER_ERROR + "\"}");
				return "{\"result\":\"" + "fail" + "\",\"ERROR_TYPE\":\""
						+ ErrorCode.ERROR_CODE_SERVER_ERROR + "\"}";
			}

			// get response info
			HttpEntity responseEntity = response.getEntity();
			// With no entity, s keeps its initial "", so an empty string is returned rather than
			// an error JSON.
			if (responseEntity != null) {
				s = EntityUtils.toString(responseEntity, "UTF-8");
			}			

			return s;
			
		} catch (Exception ex) {
			ex.printStackTrace();
			Log.v("http", "HttpRequest'-s exception:" + ex.getMessage());
			post.abort();
			// Failures map by exception type: a timeout gives the time-out code, and a
			// SocketException without "time out" in its message gives the network code. A
			// SocketException whose message has it gives the server-error code, and anything else
			// gives the generic error code; all of these use "flag"/"info" keys.
			if (ex instanceof SocketTimeoutException) {
				// timeout
				s = "{\"flag\":\"" + "fail" + "\",\"info\":\""
						+ ErrorCode.ERROR_CODE_NET_TIME_OUT + "\"}";
				return s;
			} else if (ex instanceof SocketException) {
				// getMessage() may be null; such an error counts as a network failure.
				if (ex.getMessage() == null || ex.getMessage().indexOf("time out") == -1) {
					// network connection does not exist
					s = "{\"flag\":\"" + "fail" + "\",\"info\":\""
							+ ErrorCode.ERROR_CODE_NET + "\"}";
					return s;
				} else {
					s = "{\"flag\":\"" + "fail" + "\",\"info\":\""
							+ ErrorCode.ERROR_CODE_SERVER_ERROR + "\"}";
					return s;
				}
			} else {
				// 未知异常
				s = "{\"flag\":\"" + "fail" + "\",\"info\":\""
						+ ErrorCode.ERROR_CODE_ERROR + "\"}";
				return s;
			}

		} finally {
			if (outUsed) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (inUsed) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Example: names {"user","pwd"} with values {"a","b c"} give "?user=a&pwd=b+c". Only values
	 * are URL-encoded; keys are appended as they are.
	 */
	private String getParams(String params) throws JSONException{
		JSONArray arr=new JSONArray(params);
		if(arr.length()>0){
			JSONObject paramsJson=arr.getJSONObject(0);
			StringBuilder sb=new StringBuilder();
			Iterator<String> iterator = paramsJson.keys();
			while (iterator.hasNext()) {
				String key = iterator.next();
				sb.append("&");
				sb.append(key);
				sb.append("=");
				try {
					// Each value is turned into a string, passed through
					// StringTools.default2utf_8, then URL-encoded as UTF-8. If the encoding
					// throws, the pair is left as "key=" with no value.
					String s=paramsJson.get(key).toString();
					s=StringTools.default2utf_8(s);
					sb.append(URLEncoder.encode(s,"UTF-8"));
				} catch (UnsupportedEncodingException e) {
				}
			}
			
			String url=sb.toString();
			// Every pair is written with a leading "&", so the first one is swapped for "?". With
			// no keys the builder is empty and "" is returned.
			if(url.startsWith("&")){
				url=url.substring(1);
				sb=new StringBuilder();
				sb.append("?");
				sb.append(url);
			}
			return sb.toString();
		}
		return "";
	}
	
	public String httpGet(String url) throws Exception { 
		 HttpGet getMethod=new HttpGet(url); 
		 getMethod.addHeader("Content-Type","text/json;charset=utf-8");
		 return httpRequestGet(getMethod);
	}

	protected static String getRequest(HttpClient client, HttpGet get) {
		ByteArrayOutputStream out = null;
		InputStream in = null;
		boolean outUsed = false, inUsed = false;
		String s = "";
		try {
			client.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_TIMEOUT);
			client.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, REQUEST_TIMEOUT);
			HttpResponse response = client.execute(get);
			// A non-200 status is handled as in post, but the error JSON uses "isSuccess":"false"
			// with "ERROR_TYPE".
			if(response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {				
				get.abort();
				try {
					String originalResult = EntityUtils.toString(response.getEntity(),"UTF-8");
					Log.v("http","HttpRequest original response:"+originalResult);
				} catch (Exception e) {

					e.printStackTrace();
				}
				s = "{\"isSuccess\":\""+"false"+"\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_SERVER_ERROR + "\"}";
				return s;
			}

			// get response info
			HttpEntity responseEntity = response.getEntity();
			if(responseEntity != null){
				s=EntityUtils.toString(responseEntity, "UTF-8");
			}
			return s;
		} catch (Exception ex) {
			Log.v("http","HttpRequest's exception:"+ex.getMessage());
			ex.printStackTrace();
			get.abort();
			// The same exception-to-code mapping as post, with the result written under
			// "isSuccess"/"ERROR_TYPE" keys.
			if(ex instanceof SocketTimeoutException) {
				//timeout
				s = "{\"isSuccess\":\""+"false"+"\",\"ERROR_TYPE\":\"" +ErrorCode.ERROR_CODE_NET_TIME_OUT+ "\"}";
				return s;
			} else if(ex instanceof SocketException) {
				if(ex.getMessage()==null||ex.getMessage().indexOf("time out")==-1) {
					//network connection does not exist
					s = "{\"isSuccess\":\""+"false"+"\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_NET+ "\"}";
					return s;
				} else {
					s = "{\"isSuccess\":\""+"false"+"\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_SERVER_ERROR + "\"}";
					return s;
				}
			} else {//未知异常
				s = "{\"isSuccess\":\""+"false"+"\",\"ERROR_TYPE\":\"" + ErrorCode.ERROR_CODE_ERROR+ "\"}";
				return s;
			}

		} finally {
			if(outUsed) {
				try {
					out.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
			if(inUsed) {
				try {
					in.close();
				} catch (IOException e) {

					e.printStackTrace();
				}
			}
		}
	}
}
