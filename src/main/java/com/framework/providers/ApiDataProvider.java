/*
 * Base for a page of data that is fetched from the API server or read locally. loadData builds the
 * URL from the API type and its host, then collects subclass, area, language and one-shot extra
 * parameters. For some types it folds those parameters into a static .html path. It then adds
 * headers and a cache key and hands an ApiResponseHandler to the HTTP helper. The handler writes
 * the outcome back into this object's package-visible fields (dataFrom, responseContent, startKey,
 * dataLoading and others) and calls parseResponseData. The server time and the dispatcher are
 * static, so every provider shares them.
 */
package com.framework.providers;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.TextUtils;

import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.helpers.LanguageUtils;
import com.framework.helpers.UrlHelper;
import com.framework.manager.cache.HttpCacheManager;
import com.framework.net.HttpRequestHelper;
import com.framework.net.HttpResponseDataKind;
import com.framework.net.HttpResponseListener;
import com.framework.net.IHandle;
import com.framework.net.ILoadPageEventListener;
import com.framework.net.ServerAPIHostChangedListener;
import com.framework.swapper.SwapperManager;
import com.framework.utils.JsonUtils;
import com.framework.utils.TaskUtil;
import com.framework.utils.ThrowableUtils;

import common.log.Logger2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口数据类
 */
public abstract class ApiDataProvider extends PageDataProvider implements ServerAPIHostChangedListener {

	/**
	 * Keys read from the response JSON: code and message sit at the top level, the page body sits
	 * under result, and the paging values more and startKey sit inside that body.
	 */
	public static final String MESSAGE_KEY = "message";
	public static final String RESULT_KEY = "result";
	public static final String CODE_KEY = "code";
	public static final String MORE_KEY = "more";
	public static final String DEVICEID_KEY = "deviceId";

	public static final String START_KEY = "startKey";
	public static final String NUM_PER_PAGE_KEY = "n";
	/**
	 * Shared by all providers; when it claims a response code, ApiResponseHandler lets it handle
	 * the failure before the listener sees it.
	 */
	static IDispatcher dispatcher;

	private boolean ignoreLoading;

	protected int apiResponseCode;
	protected String apiResponseMessage;

	// 不含host的原始接口地址
	protected String urlWithoutHost;

	/**
	 * Paging cursor, copied from result.startKey on each successful response; getStartKey hides it
	 * while a reload is running.
	 */
	String startKey = "";
	/**
	 * Body handed to the parse methods: normally the result object, or the whole response when
	 * isAnyJsonResolvable returns true.
	 */
	JSONObject responseContent;

	Map<String, String> responseHeaders;

	/**
	 * 设置不读缓存 默认会先读缓存
	 */
	protected boolean neverReadCache;

	/**
	 * 接口 对应的服务地址
	 */
	private String requestUrl = "";
	/**
	 * Set by cancelReuqest and reset just before each send; doPreRequest checks it after the
	 * handle exists, so a cancel that lands while doRequest is running still takes effect.
	 */
	private boolean requestCancelled = false;
	/**
	 * Taken from the response listener in buildRequestHeader; updateCacheData does nothing until
	 * it is set.
	 */
	private String httpCacheKey;

	protected IHandle mRequestHandle;
	private Map<String, Object> extraParams;
	/**
	 * Holds the elapsedRealtime reading taken when serverDate was parsed; both fields are static
	 * and are set at most once per process.
	 */
	private static long serverElapsedBase;
	private static Date serverDate;

	/**
	 * Defaults to the HTTP source (dataSourceMethod 1); useLocalDataSource switches to 0, which
	 * makes loadData read local data instead.
	 */
	public ApiDataProvider() {
		dataSourceMethod = 1;
		closeIgnoreLoading();
	}

	public static void configDispatch(IDispatcher dispatch) {
		dispatcher = dispatch;
	}

	private List<HttpExceptionCallback> exceptionCallbacks;
	private boolean readCache = true;

	HttpResponseDataKind dataFrom = HttpResponseDataKind.NoData;

	/** 当前响应结果是否来自缓存 */
	boolean loadedCache = false;

	/** 请求的来的数据（最新的）是否与缓存的数据相等 */
	boolean dataEqualCache = false;


	/**
	 * 按服务器时间推算的当前时间, 未取得服务器时间时返回本机时间
	 */
	public static long getNetworkDateline () {
		// elapsedRealtime is monotonic, so changes to the device clock don't skew the result; e.g.
		// if the Date header was parsed at elapsed 10,000 ms, a call at 25,000 ms returns the
		// server time plus 15,000 ms.
		if (serverDate != null) {
			long diff = SystemClock.elapsedRealtime() - serverElapsedBase;
			return serverDate.getTime() + diff;
		}
		return System.currentTimeMillis();
	}

	public void addHttpExceptionCallback(HttpExceptionCallback callback) {
		if (exceptionCallbacks == null) {
			exceptionCallbacks = new ArrayList<HttpExceptionCallback>();
		}
		exceptionCallbacks.add(callback);
	}

	/**
	 * 获取Http缓存生存时长, 单位:秒
	 */
	protected long cacheTimeInSeconds() {
		return 0;
	}

	/**
	 * Headers are added in this order: preview flag, the agent's common headers merged with stored
	 * custom headers, the manual-login pair, pauth, area code, then user-configured headers; the
	 * cache key is generated only after all of them are added.
	 */
	protected void buildRequestHeader(HttpResponseListener hl) {
		// 是否预览标记
		if (isPreviewMode()) {
			hl.addHeader("dmode", "editor");
		}

		getApiType();

		Map<String, String> headers = SwapperManager.getInstance().getHttpAgent().getHttpRequestHeader();

		// 添加自定义头标记
		String customHeaderData = (String) ConfigHelper.getValue(SysConfigKey.CUSTOM_HEADER_DATA);
		// Stored custom headers with an empty value are skipped, so a name saved by
		// saveCustomHeader is sent only once a response has filled in its value.
		JSONObject customHeaderJson = JsonUtils.parseJSONObjectFromString(customHeaderData);
		if (customHeaderJson != null && customHeaderJson.length() > 0) {
			Iterator<String> it = customHeaderJson.keys();
			while (it.hasNext()) {
				String key = it.next();
				String value = JsonUtils.getString(key, customHeaderJson);
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
					headers.put(key, value);
				}
			}
		}

		hl.addHeader(headers);

		String token = getManualLoginToken();
		String authCode = getManualLoginAuthCode();
		// mauth and mauthcode are sent only as a pair, so a subclass must override both getters
		// for either header to appear.
		if (!TextUtils.isEmpty(token) && !TextUtils.isEmpty(authCode)) {
			hl.addHeader("mauth", token);
			hl.addHeader("mauthcode", authCode);
		}
		String pAuth = getManualLoginPauth();
		if (!TextUtils.isEmpty(pAuth)) {
			hl.addHeader("pauth", pAuth);
		}

		String launcherArea = (String) ConfigHelper.getValue(SysConfigKey.USER_LAUNCHER_AREA);
		if (!TextUtils.isEmpty(launcherArea)) {
			hl.addHeader("mareacode", launcherArea);
		}

		String customRequestHeaders = (String) ConfigHelper.getValue(SysConfigKey.USER_CUSTOM_REQUEST_HEADERS);
		if (!TextUtils.isEmpty(customRequestHeaders)) {
			JSONObject headeObject = JsonUtils.parseJSONObjectFromString(customRequestHeaders);
			if (headeObject.length() != 0) {
				Iterator<String> keys = headeObject.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					try {
						String value = headeObject.getString(key);
						hl.addHeader(key, value);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

		// Copied into httpCacheKey so that updateCacheData can later rewrite the same cache entry.
		hl.generateHttpCacheUniqueKey();
		httpCacheKey = hl.getHttpCacheKey();
	}

	/**
	 * Clears dataLoading so the next loadData is not blocked, and marks the request cancelled for
	 * doPreRequest; returns true only when a live handle existed and its cancel call returned
	 * true.
	 */
	public boolean cancelReuqest() {
		dataLoading = false;
		requestCancelled = true;
		if (mRequestHandle != null && !mRequestHandle.isCancelled() && !mRequestHandle.isFinished()) {
			return mRequestHandle.cancel(true);
		}
		return false;
	}

	protected void closeIgnoreLoading() {
		ignoreLoading = false;
	}

	protected void doPreRequest(String requestUrl, Map<String, Object> requestParams, int requestMethod, HttpResponseListener listener) {
		// Uses the requestUrl field, which loadData also passes in; the check below catches a
		// cancel that arrived before mRequestHandle was assigned.
		mRequestHandle = doRequest(this.requestUrl, requestParams, requestMethod, listener);
		if (requestCancelled) {
			mRequestHandle.cancel(true);
		}
	}

	protected IHandle doRequest(String requestUrl, Map<String, Object> requestParams, int requestMethod, HttpResponseListener listener) {
		return HttpRequestHelper.getInstance().request(requestUrl, requestParams, requestMethod, listener);
	}

	/**
	 * Default key is the URL with the sent parameters appended; sendParams is null for types 1 and
	 * 2 when there are no post parameters.
	 */
	protected String generateCacheKey(String requestUrl, Map<String, Object> requestParams) {
		return UrlHelper.getUrlWithQueryString(true, requestUrl, requestParams);
	}

	protected synchronized String getAPIServerHost(int apiType) {
		return SwapperManager.getInstance().getServerHostManager().getApiServerHost(apiType);
	}

	public int getApiResponseCode() {
		return apiResponseCode;
	}

	protected abstract int getApiType();

	/**
	 * In preview mode every type except 5 is forced to 4, which loadData treats as never reading
	 * cache and as using the type-4 host.
	 */
	protected int getApiTypeForcibly() {
		if (isPreviewMode() && getApiType() != 5) {
			return 4;
		}
		return getApiType();
	}

	public HttpResponseDataKind getDataFrom() {
		return dataFrom;
	}

	protected String getManualLoginAuthCode() {
		return "";
	}

	protected String getManualLoginPauth() {
		return "";
	}

	protected String getManualLoginToken() {
		return "";
	}

	public String getResopnseMessage() {
		return apiResponseMessage == null ? "" : apiResponseMessage;
	}

	/**
	 * 获取json数据内容（可能为空）
	 */
	public JSONObject getResponseContent() {
		return responseContent;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public String getStartKey() {
		if (dataReloading)
			return "";
		return startKey;
	}

	public boolean isCache() {
		return dataFrom == HttpResponseDataKind.Cache;
	}

	/**
	 * 获取的json, 是否已经等于历史的缓存. 如果两个结果是一样的, 就不对页面更新
	 */
	public boolean isDataEqualCache() {
		return dataEqualCache;
	}

	protected boolean isEnableAsyncParseData() {
		return false;
	}

	/**
	 * 获取json成功后,是否强制刷新页面. 默认值为false. 此值如果为false, 数据与缓存数据一致时不更新页面
	 */
	protected boolean isForceUpdateUI() {
		return false;
	}

	/**
	 * http通道获得过缓存数据吗?
	 */
	public boolean isLoadedCache() {
		return loadedCache;
	}

	/**
	 * 是否是预览模式
	 */
	protected boolean isPreviewMode() {
		// The preview flag is honoured only in release mode 2; the stored value is unboxed from a
		// Boolean.
		if (SwapperManager.getInstance().getStartupConfig().getReleaseMode() == 2) {
			return (Boolean) ConfigHelper.getValue(SysConfigKey.IS_PREVIEW_MODE);
		}
		return false;
	}


	protected boolean isRequestHaveLoading() {
		return false;
	}

	public boolean isLoginInvalidAlert(){
		return true;
	}

	/**
	 * 请求失败时是否记录失败的接口. 默认false
	 */
	protected boolean isCacheFailureRequest() {
		return false;
	}

	/**
	 * 是否不论返回的code都把整个json交给解析.<br/>
	 * 默认false.
	 */
	protected boolean isAnyJsonResolvable() {
		return false;
	}


	/**
	 * 响应头header回调
	 *
	 * @param status
	 * @param header
	 * @return true:将返回解析执行,false:解析不会执行
	 */
	protected boolean onPreResponse(int status, Map<String, String> header, long apiType) {
		return true;
	}

	@Override
	protected void notifyBeginReloading() {
		super.notifyBeginReloading();
		haveMore = true;
		loadedCache = false;
		dataEqualCache = false;
	}

	protected void onBuildHeaderComplete(Map<String, String> requestParams) {
	}

	protected void onBuildRequestParamsComplete(Map<String, Object> requestParams) {
	}

	/**
	 * Does nothing once serverDate is set, since the field is static, and the header name must
	 * match "Date" exactly. The English locale lets day and month names parse whatever the device
	 * language is. The loop stops at the first Date key even if its value is empty or fails to
	 * parse.
	 */
	final void parseServerDate(Map<String, String> header) {
		if (serverDate != null) {
			return;
		}
		if (header == null) {
			return;
		}
		for (String key : header.keySet()) {
			if (!"Date".equals(key)) {
				continue;
			}
			String value = header.get(key);
			if (!TextUtils.isEmpty(value)) {
				String pattern = "EEE, d MMM yyyy HH:mm:ss z";
				SimpleDateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
				try {
					serverDate = df.parse(value);
					serverElapsedBase = SystemClock.elapsedRealtime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	protected void onResponseSuccess() {
	}

	/**
	 * 解析从本地读到的数据, 在后台线程中执行
	 * @throws JSONException
	 */
	protected void parseLocalResponseData() throws JSONException {
	}

	/**
	 * 同步解析json
	 *
	 * @param jsonObject
	 */
	protected abstract void parseResponseData(JSONObject jsonObject);

	/**
	 * Example: if the query-string form is h/item.html?id=3&p=1, removing '?' and turning '=' and
	 * '&' into '-' gives h/item.htmlid-3-p-1. That no longer ends in .html, so the inner .html
	 * becomes '-' and .html is appended, giving h/item-id-3-p-1.html.
	 */
	protected String staticParamsRewrite(String requestUrl, Map<String, Object> requestParams) {
		final String signalInString = "?";
		final String signalEqualString = "=";
		final String signalAndString = "&";
		final String signalDotString = "-";
		final String extHtml = ".html";
		String urlStaticPattern = requestUrl;
		urlStaticPattern = UrlHelper.getUrlWithQueryString(false, urlStaticPattern, requestParams);
		urlStaticPattern = urlStaticPattern.replace(signalInString, "");
		urlStaticPattern = urlStaticPattern.replace(signalEqualString, signalDotString);
		urlStaticPattern = urlStaticPattern.replace(signalAndString, signalDotString);
		if (!urlStaticPattern.endsWith(extHtml)) {
			urlStaticPattern = urlStaticPattern.replace(extHtml, signalDotString);
			urlStaticPattern = urlStaticPattern + extHtml;
		}
		return urlStaticPattern;
	}


	/** 异步解析json数据 */
	protected List asyncParseResponseData(JSONObject jsonObject) {
		return null;
	}

	/**
	 * 将异步解析结果，同步到主线程
	 * @param result
	 */
	protected void syncResponseData(List result) {

	}

	/**
	 * 重置表示 http 通道走的标记
	 */
	public void resetDataFrom() {
		dataFrom = HttpResponseDataKind.NoData;
	}

	/**
	 * Rebuilds the stored custom-header object so it holds exactly the names in customHeaders,
	 * keeping any value already stored and using "" otherwise; e.g. stored {a:1,b:2} with [b,c]
	 * becomes {b:2,c:""}. A null or empty array clears the store.
	 */
	protected void saveCustomHeader(JSONArray customHeaders) {

		if (customHeaders != null && customHeaders.length() > 0) {
			JSONObject customHeader = new JSONObject();
			String serverCustomData = (String) ConfigHelper.getValue(SysConfigKey.CUSTOM_HEADER_DATA);
			JSONObject serverCustomDataJson = JsonUtils.parseJSONObjectFromString(serverCustomData);
			for (int i = 0; i < customHeaders.length(); i++) {
				String key = JsonUtils.getString(i, customHeaders);
				if (!TextUtils.isEmpty(key)) {

					String value;
					if (serverCustomDataJson.has(key)) { // 之前已有值,就使用之前的值
						value = JsonUtils.getString(key, serverCustomDataJson);
					} else { // 否则就是空值
						value = "";
					}
					JsonUtils.putObject(key, value, customHeader);
				}
			}
			ConfigHelper.setValue(SysConfigKey.CUSTOM_HEADER_DATA, customHeader.toString());
		} else {
			ConfigHelper.setValue(SysConfigKey.CUSTOM_HEADER_DATA, "");
		}
	}

	/**
	 * 设置额外的配置参数
	 * 
	 * @param params
	 */
	public void setExtraParam(Map<String, Object> params) {

		extraParams = params;
	}

	public void setResponseContent(JSONObject object) {

		this.responseContent = object;
	}

	public void setStartKey(String startKey) {
		this.startKey = startKey;
	}

	/**
	 * 更新cachekey对应的缓存参数
	 * 
	 * @param hashMap
	 */
	public void updateCacheData(final HashMap<String, Object> hashMap) {
		// No cache key exists until a request has built its headers.
		if (TextUtils.isEmpty(httpCacheKey)) {
			return;
		}
		TaskUtil.async(new Runnable() {

			@Override
			public void run() {
				// Inside the Runnable given to TaskUtil.async, top-level keys from hashMap
				// overwrite those in the cached response; a missing or empty cache entry is left
				// alone.
				String cacheData = HttpCacheManager.getInstance().getCache(httpCacheKey);
				if (!TextUtils.isEmpty(cacheData)) {
					try {
						JSONObject cacheJson = new JSONObject(cacheData);
						for (String key : hashMap.keySet()) {
							cacheJson.put(key, hashMap.get(key));
						}
						HttpCacheManager.getInstance().syncSaveCacheBy(httpCacheKey, cacheJson.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	public void useHttpDataSource() {
		dataSourceMethod = 1;
	}

	public void useLocalDataSource() {
		dataSourceMethod = 0;
	}

	/** 构建Api的请求参数 */
	protected abstract void buildRequestParams(String urlString, Map requestParams);
	/**
	 * post 参数,会放进body的参数
	 * @param urlString
	 * @param requestParams
	 */
	protected void buildPostRequestParams(String urlString, Map requestParams){
	}

	protected int maxRetry() {
		// Uses the backup retry count once the host manager reports this API type's host as
		// changed, and the main host count otherwise.
		return SwapperManager.getInstance().getServerHostManager().isApiChanged(getApiTypeForcibly()) ? (Integer) ConfigHelper.getValue(SysConfigKey.HTTP_RETRY_COUNT_BACKUP) : (Integer) ConfigHelper
				.getValue(SysConfigKey.HTTP_RETRY_COUNT_HOST);
	}

	@Override
	public void notifyAPIHostChanged(String nextApiServerHost) {
		// Replaces requestUrl with the value passed by the response listener, to which loadData
		// registers this provider.
		requestUrl = nextApiServerHost;
	}

	/**
	 * 从指定的网络地址请求数据
	 * 
	 * @param urlWithoutHost
	 */
	protected void loadData(final String urlWithoutHost, final int requestMethod, final ILoadPageEventListener listener) {
		// 保存请求前的url
		this.urlWithoutHost = urlWithoutHost;

		// 检查是否为本地数据源
		if (dataSourceMethod == 0) {
			// The local source skips the loading guard and the network entirely.
			loadLocalData(listener);
			return;
		}
		// 检查是否需要跳过加载程序
		if (ignoreLoading == false) {
			// 检查载入进程是否运行中
			if (dataLoading) {
				// An overlapping call is dropped while a load is in flight, unless ignoreLoading
				// is set; onBefore is not called for it.
				return;
			}
		}
		// Types 2, 4 and 5 never read cache, while 1 and 3 may; any other type keeps the previous
		// neverReadCache value.
		final int apiType = getApiTypeForcibly();
		switch (apiType) {
		case 1:
			neverReadCache = false;
			break;
		case 2:
			neverReadCache = true;
			break;
		case 3:
			neverReadCache = false;
			break;
		case 4:
		case 5:
			neverReadCache = true;
			break;
		default:
			break;
		}
		// Type 5 treats urlWithoutHost as a complete URL; other types prefix the host for that
		// type, e.g. host h and path a/b give h/a/b.
		if (apiType == 5) {
			requestUrl = urlWithoutHost;
		} else {
			requestUrl = String.format(Locale.CHINA, "%s/%s", getAPIServerHost(apiType), urlWithoutHost);
		}
		// Set before onBefore runs, so a loadData call made from that callback is rejected.
		dataLoading = true;
		if (listener != null) {
			listener.onBefore();
		}
		final Map<String, Object> requestParams = new HashMap<String, Object>();
		buildRequestParams(requestUrl, requestParams);
		final Map postRequestParams = new HashMap();
		buildPostRequestParams( requestUrl, postRequestParams);
		ConcurrentHashMap realParams = new ConcurrentHashMap();

		// Area and language go in first, so subclass parameters with the same key replace them.
		if (apiType == 1 || apiType == 2) {
			String launcherArea = (String) ConfigHelper.getValue(SysConfigKey.USER_LAUNCHER_AREA);
			// 如果保存的国家编号不为空则添加mareacode参数
			if (!TextUtils.isEmpty(launcherArea)) {
				realParams.put("mareacode", launcherArea);
			}
			if (LanguageUtils.isThai()) {
				realParams.put("mlang", "th");
			}
		}

		// ConcurrentHashMap rejects null keys and values, so such entries are dropped here.
		for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
			if (entry.getKey() != null && entry.getValue() != null) {
				realParams.put(entry.getKey(), entry.getValue());
			}
		}
		// Extra parameters are one-shot: they override everything else for this request and are
		// then discarded.
		if (extraParams != null) {
			realParams.putAll(extraParams);
			extraParams = null;
		}
		// The hook sees only the subclass's own parameters, and that map is cleared right after it
		// returns.
		onBuildRequestParamsComplete(requestParams);
		requestParams.clear();
		// 实际发送的参数, 参数已改写进url时为空
		ConcurrentHashMap sendParams = null;
		// Types 1 and 2 fold all parameters into a static .html path and send none as a query;
		// other types send realParams.
		if (apiType == 1 || apiType == 2) {
			requestUrl = staticParamsRewrite(requestUrl, realParams);
		} else {
			// 列表接口支持querystring
			sendParams = realParams;
		}
		// Post parameters are merged into whatever is sent, creating the map for types 1 and 2.
		if (!postRequestParams.isEmpty()) {
			if (sendParams == null) {
				sendParams = new ConcurrentHashMap();
			}
			sendParams.putAll(postRequestParams);
		}

		// apiType is passed twice: once for the listener's superclass and once kept by the handler
		// for dynamic-API checks and failure records.
		HttpResponseListener hl = new ApiResponseHandler(this, apiType, apiType, listener, urlWithoutHost, realParams, requestMethod);
		// Cache is read only when the type allows it and the provider holds no data yet; the
		// result is also kept in readCache.
		hl.setReadCache(readCache = (!neverReadCache && isEmpty()));
		hl.setReLoadData(dataReloading);
		hl.setResponseDataKind(this.dataFrom);
		hl.setAPIHostChangedListener(this);
		hl.setUrl(requestUrl);

		hl.setHttpCacheKey(generateCacheKey(requestUrl, sendParams));

		hl.setMaxRetry(maxRetry());

		buildRequestHeader(hl);
		onBuildHeaderComplete(hl.getHeaders());

		Logger2.d("buildRequestMethod=%s", requestMethod);
		if (sendParams != null) {
			Logger2.d("buildRequestParams=%s", sendParams.toString());
		}
		Logger2.d("buildRequestUrl=%s", requestUrl);
		Logger2.d("buildRequestNeedReadCache=%s", hl.getReadCache());

		hl.setExceptionHandlers(exceptionCallbacks);

		// Reset just before sending, so a cancel of an earlier request does not abort this one.
		requestCancelled = false;
		doPreRequest(requestUrl, sendParams, requestMethod, hl);
	}

	/**
	 * 从本地读取数据
	 * 
	 * @param listener
	 */
	public void loadLocalData(final ILoadPageEventListener listener) {
		// Runs parseLocalResponseData on the AsyncTask worker thread, then marks the data loaded
		// and reports success on the main thread. dataLoading is not touched here, and a
		// JSONException is handed to ThrowableUtils.throwActualException.
		if (listener != null) {
			listener.onBefore();
		}
		new AsyncTask<Void, Void, Object[]>() {

			@Override
			protected Object[] doInBackground(Void... params) {
				try {
					/** 填写解析本地数据 */
					parseLocalResponseData();
				} catch (JSONException e) {
					ThrowableUtils.throwActualException(e);
				}
				return null;
			};

			@Override
			protected void onPostExecute(Object[] result) {
				dataLoaded = true;
				if (listener != null) {
					listener.onSuccess();
				}
			};
		}.execute();
	}

}
