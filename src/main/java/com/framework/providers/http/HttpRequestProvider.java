/*
 * Sends one configured HTTP request through ApiDataProvider's loadData, using the stored url,
 * method and params. It keeps no result data, so isEmpty always returns false, and clearing and
 * parsing do nothing.
 */
package com.framework.providers.http;

import android.text.TextUtils;

import com.framework.net.ILoadPageEventListener;
import com.framework.providers.ApiDataProvider;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.json.JSONObject;

/**
 * HTTP请求数据提供者
 */
public class HttpRequestProvider extends ApiDataProvider {
    /**
     * 请求方法
     */
    private int method;
    /**
     * 请求地址
     */
    private String url;
    /**
     * 请求参数
     */
    private String params;
    /**
     * 通过第三方请求数据时候的类型
     */
    private int apiType;

	@Override
	protected void buildRequestParams(String host, Map url_params) {
		if(params == null){
			return;
		}
		// Splits the decoded string on & and =, so "a=1&b" gives a→1 and b→"", and a part with
		// more than one =, such as "c=1=2", maps c to "".
		String[] uriparts = params.split("&");// 解析参数
		for (String part : uriparts) {
			String[] keyvalue = part.split("=");
			if (keyvalue.length == 2) {
				url_params.put(keyvalue[0], keyvalue[1]);
			} else {
				url_params.put(keyvalue[0], "");
			}
		}
	}

	@Override
	protected void clearAllData() {
	}

	@Override
	protected int getApiType() {
		// Any url that begins with http, https included, returns 5 in place of the value set
		// through setApiType.
		if(!TextUtils.isEmpty(url) && url.startsWith("http")){
			return 5;
		}
		return apiType;
	}
	
	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public void loadData(ILoadPageEventListener listener) {
		loadData(url, method, listener);
	}
	
	@Override
	protected void parseResponseData(JSONObject data) {
	}

	public void setApiType(int apiType) {
		this.apiType = apiType;
	}

	public void setMethod(int method) {
		this.method = method;
	}

	public void setParams(String params) {
		try {
			// Params are stored decoded; if decoding throws, the previous value is kept.
			this.params = URLDecoder.decode(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void setUrl(String url) {
		this.url = url;
	}

}
