package com.jaltalin.basketball.httptask;

/**
 * 请求参数和请求路径
 * */
public class HttpParams {
	//请求函数名
	private String funName="";
	//请求参数
	private String [] parametersName;
	/**
	 * Paired by index with parametersName; it must be at least as long, and both must be non-null,
	 * or no parameters are sent.
	 */
	private Object[] parametersValue;
	//请求路径
	private String path="";
	//是否是post方式请求
	private boolean isPost=false;
	//密钥
	private SecurityKey key;
	
	
	public HttpParams(){}
	/**
	 * @return the funName
	 */
	public String getFunName() {
		return funName;
	}
	/**
	 * @param funName the funName to set
	 */
	public void setFunName(String funName) {
		this.funName = funName;
	}
	/**
	 * @return the parametersName
	 */
	public String[] getParametersName() {
		return parametersName;
	}
	/**
	 * @param parametersName the parametersName to set
	 */
	public void setParametersName(String[] parametersName) {
		this.parametersName = parametersName;
	}
	/**
	 * @return the parametersValue
	 */
	public Object[] getParametersValue() {
		return parametersValue;
	}
	/**
	 * @param parametersValue the parametersValue to set
	 */
	public void setParametersValue(Object[] parametersValue) {
		this.parametersValue = parametersValue;
	}
	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}
	/**
	 * @param path the path to set
	 */
	public void setPath(String path) {
		this.path = path;
	}
	/**
	 * @return the isPost
	 */
	public boolean isPost() {
		return isPost;
	}
	/**
	 * @param isPost the isPost to set
	 */
	public void setPost(boolean isPost) {
		this.isPost = isPost;
	}
	/**
	 * @return the key
	 */
	public SecurityKey getKey() {
		return key;
	}
	/**
	 * @param key the key to set
	 */
	public void setKey(SecurityKey key) {
		this.key = key;
	}
	
}
