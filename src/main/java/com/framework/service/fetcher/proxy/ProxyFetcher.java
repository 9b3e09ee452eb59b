package com.framework.service.fetcher.proxy;

/**
 * Supplies a proxy, and error lets callers report a broken service.
 */
public interface ProxyFetcher<T extends Object> {

    T getProxy();

    //execute error method to handle error when the service is broken.
    void error(Throwable throwable);
}
