package com.jaltalin.basketball.utils;

/**
 * Error codes the HTTP classes put into their failure JSON as "ERROR_TYPE".
 */
public class ErrorCode {
	/** Any other failure. */
	public static final String ERROR_CODE_ERROR = "1000";
	/** No network or the connection failed. */
	public static final String ERROR_CODE_NET = "1001";
	/** The request timed out. */
	public static final String ERROR_CODE_NET_TIME_OUT = "1002";
	/** The server answered with an error. */
	public static final String ERROR_CODE_SERVER_ERROR = "1003";
}
