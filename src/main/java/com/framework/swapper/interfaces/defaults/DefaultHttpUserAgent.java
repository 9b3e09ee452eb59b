/*
 * No-op HTTP identity used until another agent is registered: no extra request headers, and empty
 * user-agent strings for both normal and download requests.
 */
package com.framework.swapper.interfaces.defaults;

import com.framework.swapper.interfaces.IHttpUserAgent;

import java.util.HashMap;
import java.util.Map;

/***
 *
 *  默认的http 代理设置
 *
 *
 */
public class DefaultHttpUserAgent implements IHttpUserAgent{
    /**
     *  获取需要的头
     */
    @Override
    public Map<String, String> getHttpRequestHeader() {
        // A new mutable map on each call, so a caller that adds headers does not change what later
        // calls get.
        return new HashMap<String, String>();
    }

    /**
     *  获取下载agent设置
     */
    @Override
    public String getDownloadRequestAgent(){
        return "";
    }

    @Override
    public String getHttpRequestAgent() {
        return "";
    }
}
