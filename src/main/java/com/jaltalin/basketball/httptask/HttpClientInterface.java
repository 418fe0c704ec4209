package com.jaltalin.basketball.httptask;

/**
 * http请求基类，主要是用于方便对http请求解析后的数据进行加密等处理
 * 方法说明：方法名称 ：setHttpInfo 参数 ：InterfaceHttpPostInfo 返回值： void getClient
 * 参数：HttpParams 返回值：Object 备注说明1:getClient()方法如果返回值为null时说明网络故障，故需要在这里进行网络判断
 * 
 * 
 */
public interface HttpClientInterface {
	/**
	 * Sets how the request is turned into a post before getClient is called.
	 */
	public void setHttpInfo(InterfaceHttpPostInfo postinfo);

	/**
	 * Null means the network failed, so callers must check for it.
	 */
	public Object getClient(HttpParams info);
}
