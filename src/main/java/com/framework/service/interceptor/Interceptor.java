/*
 * Contract for intercepting method calls. An Interceptor receives a Chain that exposes the target,
 * the proxy, the called method and its arguments, with setters for the target, method and
 * parameters, and calls invoke to run the intercepted method.
 */
package com.framework.service.interceptor;

import java.lang.reflect.Method;

/**
 * 方法拦截器
 */
public interface Interceptor {
	
	/**
	 * 拦截器方法的核心，通过该方法实现拦截处理
	 * 
	 * @param chain 拦截器处理链，提供给拦截器一些手段来干涉方法的调用
	 */
	public Object intercept(final Chain chain) throws Exception;
	
	public interface Chain {
		
		/**
		 * 返回拦截器所作用的目标对象。
		 */
		public Object target();
		
		/**
		 * 返回代理对象引用
		 */
		public Object proxyStub();
		
		/**
		 * 返回被调用的方法
		 */
		public Method method();
		
		/**
		 * 返回方法调用的参数
		 */
		public Object[] parameters();
		
		public void setTarget(Object object);
		
		public void setMethod(Method method);
		
		public void setParameters(Object[] parameters);
		
		/**
		 * 调用被拦截的方法
		 */
		public Object invoke() throws Exception;
		
	}
}
