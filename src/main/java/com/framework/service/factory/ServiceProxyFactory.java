package com.framework.service.factory;

import android.content.Context;

import com.framework.service.fetcher.proxy.ProxyFetcher;
import com.framework.service.interceptor.Interceptor;

import java.util.List;

/**
 * create service proxy
 */
public interface ServiceProxyFactory {

    <T extends Object> T createProxy(Context context, Class<T> interfaceClass, ProxyFetcher proxyFetcher);

    <T extends Object> T createProxy(Context context, Class<T> interfaceClass, ProxyFetcher proxyFetcher, List<Interceptor> interceptors);

    /**
     * create service proxy from the real service.
     * */
    <T> T createProxy(T realService);
}
