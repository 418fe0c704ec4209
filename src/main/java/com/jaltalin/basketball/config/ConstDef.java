package com.jaltalin.basketball.config;

public class ConstDef {
	// 远程服务器地址
	private static String basePath = 					"http://203.0.113.10/basketball_server/basketball/";
	/**
	 * All remote paths build on this base. It ends in "/", so callers append relative paths
	 * directly.
	 */
	public static String getBasePath(){
		return basePath;
	}
}
