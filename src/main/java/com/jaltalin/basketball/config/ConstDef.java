package com.jaltalin.basketball.config;

public class ConstDef {
	// 远程服务器地址
	private static String basePath = 					"http://203.0.113.10/basketball_server/basketball/";
	/**
	 * All remote paths build on this base. It ends in "/", so callers append relative paths
	 * directly.
	 */
	public static String getBasePath(){
		return server(basePath);
	}

	/**
	 * The setting basketball.server (a JVM system property such as http://127.0.0.1:8123), when
	 * set, replaces the scheme and host of url; unset, url stays as it is.
	 */
	public static String server(String url){
		String server = System.getProperty("basketball.server");
		return server == null || server.length() == 0 ? url : url.replaceFirst("^https?://[^/]+", server);
	}
}
