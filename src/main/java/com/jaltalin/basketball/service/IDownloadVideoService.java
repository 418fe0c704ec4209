/*
 * Operations the service's binder exposes to bound clients.
 */
package com.jaltalin.basketball.service;

public interface IDownloadVideoService {
	
	public  void addToDownload(String title);
	
	public  String getProgressWithTitle(String title);
	
	public  int getWillLoadingSize();
}
