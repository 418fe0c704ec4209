/*
 * Declares one method that builds a ready HttpPost from HttpParams.
 */
package com.jaltalin.basketball.httptask;

import org.apache.http.client.methods.HttpPost;

public interface InterfaceHttpPostInfo {
  
	public HttpPost getHttpPost(HttpParams  httpParams);
	

}
