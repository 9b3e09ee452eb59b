package com.framework.providers;

import com.framework.models.MethodInvocation;
import com.framework.net.ILoadPageEventListener;

import org.json.JSONObject;

/**
 * 请求分发者(用于自定义统一处理请求结果)
 */
public interface IDispatcher {
	/**
	 * 分发状态处理
	 * @param status 分发状态类
	 * @param apiDataProvider 数据提供者
	 * @param listener 监听
	 * @param reponseData 请求的结果
	 * @param method 请求方法
	 * @return 是否分发处理成功
	 */
	boolean dispatch(int status, ApiDataProvider apiDataProvider, ILoadPageEventListener listener, JSONObject reponseData, MethodInvocation method);
	
	/**
	 * 是否分发状码
	 */
	boolean isDispatch(int statusCode);

}
