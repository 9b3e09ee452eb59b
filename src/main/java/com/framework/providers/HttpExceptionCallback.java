package com.framework.providers;

import java.io.IOException;

/**
 * 预处理http异常回调
 */
public interface HttpExceptionCallback {
	/**
	 * http 异常预处理
	 * @param exception
	 */
	public String onPreException(Exception exception) throws IOException;
	

}
