/*
 * Builds the POST request for an HttpParams description. The address joins ConstDef's base path,
 * the function name and the path, in that order. All parameters travel together as one JSON object
 * inside a single UTF-8 form field named "en". When there are no parameter names, the request
 * carries no body at all.
 */
package com.jaltalin.basketball.httptask;

import android.util.Log;

import com.jaltalin.basketball.config.ConstDef;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认的http请求数据封装类，以post方式提交，参数封装为JSON放在"en"字段中
 */
public class DefaultHttpInfo implements InterfaceHttpPostInfo {
	private static String TAG="http";
	@Override
	public HttpPost getHttpPost(HttpParams httpInfo) {
		String[] parametersName = httpInfo.getParametersName();
		Object[] parametersValue = httpInfo.getParametersValue();
		HttpPost post=new HttpPost(ConstDef.getBasePath()+httpInfo.getFunName()+httpInfo.getPath());
		Log.v(TAG, "request address "+ConstDef.getBasePath()+httpInfo.getFunName()+httpInfo.getPath());
		// Names and values are paired by index, so the value array must be at least as long as the
		// name array, and a repeated name keeps its last value. For names {"id"} and values {5},
		// the body is en={"id":5}, form-encoded.
		if (parametersName != null && parametersName.length > 0) {
			List<NameValuePair> qparams = new ArrayList<NameValuePair>();
			JSONObject obj=new JSONObject();
			try {
				for (int i = 0; i < parametersName.length; i++) {
					obj.put(parametersName[i], parametersValue[i]);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Log.v(TAG, "request data:"+obj.toString());
			qparams.add(new BasicNameValuePair("en",obj.toString()));
			UrlEncodedFormEntity paramEntity=null;
			try {
				paramEntity = new UrlEncodedFormEntity(qparams,  "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			post.setEntity(paramEntity);
		}
		return post;
	}
	
}
