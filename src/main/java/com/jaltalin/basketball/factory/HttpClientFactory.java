/*
 * Hands out a new HttpClients instance as the HttpClientInterface on every call.
 */
package com.jaltalin.basketball.factory;

import com.jaltalin.basketball.httptask.HttpClientInterface;
import com.jaltalin.basketball.httptask.HttpClients;

public class HttpClientFactory {
  public static HttpClientInterface getHttpClient(){
	  return new HttpClients();
  }
}
