/*
 * Builds POST requests to named server PHP endpoints and returns the raw response text. Each
 * method gets a client from HttpClientFactory and fills an HttpParams with a path, the POST flag
 * and parallel name and value arrays. It then sets a DefaultHttpInfo and casts the result of
 * getClient to String. The only field is the Context, which is used to read the stored
 * "versionCode" preference for the listing endpoints; the user and comment endpoints send a "code"
 * value from MD5.encode instead.
 */
package com.jaltalin.basketball.httptask;

import android.content.Context;
import android.util.Log;

import com.jaltalin.basketball.factory.HttpClientFactory;
import com.jaltalin.basketball.utils.AbSharedUtil;
import com.jaltalin.basketball.utils.JSONUtils;
import com.jaltalin.basketball.utils.MD5;

import org.json.JSONObject;

public class PlantaskWeb {
    private static final String TAG = "PlantaskWeb";
    private Context mContext;
    public PlantaskWeb(Context context){
    	mContext = context;
    }
    
    /**
     * The names and values arrays pair up by index, so "versionCode" carries the stored version
     * and "page" carries from_num.
     */
    public String getMixtape(int from_num){
    	HttpClientInterface client = HttpClientFactory.getHttpClient();
    	HttpParams params = new HttpParams();
    	params.setPath("getMixtape.php");
    	params.setPost(true);
    	// If the preference is missing this is 0, and 0 is sent as is.
    	int versionCode = AbSharedUtil.getInt(mContext, "versionCode", 0);
    	params.setParametersName(new String[]{"versionCode","page"});
    	params.setParametersValue(new Object[]{versionCode,from_num});
   	
    	client.setHttpInfo(new DefaultHttpInfo());
    	String json = (String)client.getClient(params);
    	return json;
    }
    
    public String getCrossoverCategory(String category){
    	HttpClientInterface client = HttpClientFactory.getHttpClient();
    	HttpParams params = new HttpParams();
    	params.setPath("getCrossoverCategory.php");
    	params.setPost(true);
    	int versionCode = AbSharedUtil.getInt(mContext, "versionCode", 0);
    	// A null or empty category leaves the "category" parameter out; for example, category ""
    	// sends only {"versionCode"}.
    	if(category !=null && category.length()!=0){
       	 params.setParametersName(new String[]{"category","versionCode"});
        	params.setParametersValue(new Object[]{category,versionCode});
    	}else{
    	params.setParametersName(new String[]{"versionCode"});
      	params.setParametersValue(new Object[]{versionCode});
    	}
    	client.setHttpInfo(new DefaultHttpInfo());
    	String json = (String)client.getClient(params);
    	return json;
    }
    
    /**
     * Posts to getPractiseCategory.php with the same category rule as getCrossoverCategory.
     */
    public String getDribbleCategory(String category){
    	HttpClientInterface client = HttpClientFactory.getHttpClient();
    	HttpParams params = new HttpParams();
    	params.setPath("getPractiseCategory.php");
    	params.setPost(true);
    	int versionCode = AbSharedUtil.getInt(mContext, "versionCode", 0);
    	if(category !=null && category.length()!=0){
       	 params.setParametersName(new String[]{"category","versionCode"});
        	params.setParametersValue(new Object[]{category,versionCode});
    	}else{
    	params.setParametersName(new String[]{"versionCode"});
      	params.setParametersValue(new Object[]{versionCode});
    	}
    	client.setHttpInfo(new DefaultHttpInfo());
    	String json = (String)client.getClient(params);
    	return json;
    }
    /**
     * Sends only the device token and the code, with no versionCode; the response is logged before
     * it is returned.
     */
    public String getUserId(String device_token){
    	HttpClientInterface client = HttpClientFactory.getHttpClient();
    	HttpParams params = new HttpParams();
    	params.setPath("getUserId.php");
    	params.setPost(true);
    	// The code is recomputed on each call from the same constant, so these requests all carry
    	// an identical value.
    	String code = MD5.encode("YOUR_API_SECRET");
    	params.setParametersName(new String[]{"device_token","code"});
    	params.setParametersValue(new Object[]{device_token,code});
    	client.setHttpInfo(new DefaultHttpInfo());
    	String json = (String)client.getClient(params);
    	Log.v("http", "json:"+ json);
    	return json;
    }
    /**
     * The id is sent under the name "crossover_id" together with the same code as getUserId.
     */
    public String getCrossoverBbs(int crossoverId){
    	HttpClientInterface client = HttpClientFactory.getHttpClient();
    	HttpParams params = new HttpParams();
    	params.setPath("getCrossoverBbs.php");
    	params.setPost(true);
    	String code = MD5.encode("YOUR_API_SECRET");
    	params.setParametersName(new String[]{"crossover_id","code"});
    	params.setParametersValue(new Object[]{crossoverId,code});
    	client.setHttpInfo(new DefaultHttpInfo());
    	String json = (String)client.getClient(params);
    	Log.v("http", "json:"+ json);
    	return json;
    }
    /**
     * Re-sends the fields of a JSON comment string as form parameters and returns the server's
     * reply.
     */
    public String putCrossoverBbs(String bbs){
    	JSONObject bbsObject = JSONUtils.createJSONObject(bbs);
    	// When createJSONObject yields null, the method makes no request and returns null.
    	if(null ==bbsObject){
    		Log.v("http", "putCrossoverBbs 参数错误");
    		bbs = null;
    	}else{
    		String user_name = JSONUtils.getString(bbsObject, "user_name");
    		int user_id =JSONUtils.getInt(bbsObject, "user_id");
    		int crossover_id =JSONUtils.getInt(bbsObject, "crossover_id");
    		String content = JSONUtils.getString(bbsObject, "content");
    		String time = JSONUtils.getString(bbsObject, "time");
    		long unixtime = JSONUtils.getLong(bbsObject, "unixtime");
    		HttpClientInterface client = HttpClientFactory.getHttpClient();
    		HttpParams  params =  new HttpParams();
    		params.setPath("submitCrossoverBbs.php");
    		params.setPost(true);
    		String code = MD5.encode("YOUR_API_SECRET");
    		// The name order must match the value array: code first, then the six fields read from
    		// the JSON above.
    		params.setParametersName(new String[]{"code","user_name","user_id","crossover_id","content","time","unixtime"});
    		params.setParametersValue(new Object[]{code,user_name,user_id, crossover_id, content, time, unixtime});
    		client.setHttpInfo(new DefaultHttpInfo());
    		bbs =(String) client.getClient(params);
    		Log.v("http", "json:"+ bbs);
    	}
    	
    	// The result is either null or the server's reply, never the input string, because bbs is
    	// overwritten on both paths.
    	return bbs;
    }
}
