/*
 * Builds and sends OkHttp requests for subclasses: every doRequest and doRequestWithAgent overload
 * ends in executeRequest. That method builds two clients on first use. They share one dispatcher;
 * one resolves hosts through SwitchableDns and the other is a copy that uses SystemDns. Api types
 * 1 and 2 take the first client. Method 2 becomes a POST with a form, multipart or raw byte body,
 * and any other method becomes a GET with the params in the query string. Results reach ICallBack
 * on OkHttp's threads (async) or on the caller's thread (sync), and onFinish follows the handle's
 * finished flag being set.
 */
package com.framework.net;

import android.os.Bundle;

import common.log.Logger2;

import com.framework.helpers.UrlHelper;
import com.framework.net.okhttp3.ExceptionCallbackInterceptor;
import com.framework.net.okhttp3.HttpLogInterceptor;
import com.framework.net.okhttp3.RedirectInfoInterceptor;
import com.framework.net.okhttp3.RequestOptions;
import com.framework.net.okhttp3.ResponseException;
import com.framework.net.okhttp3.RetryInterceptor;
import com.framework.swapper.SwapperManager;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.Util;

public abstract class BaseHttpRequestHelper {
	private OkHttpClient.Builder clientBuilder;
	private OkHttpClient client;
	private OkHttpClient fallbackClient;

	public final static String TAG = "BaseHttpRequestHelper";
	
	/**
	 * Applied below as the client's connect timeout, in milliseconds (10 000 ms), not as a write
	 * timeout.
	 */
	protected int mWriteTimeOut = 10*1000;
	protected int mReadTimeOut = 10*1000;
	protected int mMaxRetry = 0;

	protected Dispatcher mDispatcher;

	protected BaseHttpRequestHelper() {
		// Fixed pool of 15 threads with an unbounded deque, so extra calls wait in the queue.
		// DiscardPolicy drops a task silently only if the executor rejects it, which with an
		// unbounded queue happens after shutdown.
		mDispatcher = new Dispatcher(new ThreadPoolExecutor(15, 15, 60L, TimeUnit.SECONDS, new LinkedBlockingDeque(), Util.threadFactory("OkHttp Dispatcher", false), new ThreadPoolExecutor.DiscardPolicy()));
		// initHttpClient is abstract and runs inside this constructor, so a subclass
		// implementation executes before that subclass's own field initializers.
		initHttpClient();
	}


	protected abstract void initHttpClient();

	
	/**
	 * Wraps one Call for the caller. finished is set by executeRequest once the callbacks have
	 * run. cancel(interrupt) ignores its argument and returns true whatever the call's state.
	 */
	static class CallHandle implements IHandle {
		public boolean finished = false;
		public Call call;
		
		public CallHandle(Call call) {
			this.call = call;
		}
		
		@Override
		public boolean cancel(boolean interrupt) {
			call.cancel();
			return true;
		}

		@Override
		public boolean isCancelled() {
			return call.isCanceled();
		}

		@Override
		public boolean isFinished() {
			return finished;
		}

		@Override
		public void cancel() {
			call.cancel();
		}
	}

	/**
	 * The timeouts are read only when the client is first built, so changing mWriteTimeOut or
	 * mReadTimeOut after the first request has no effect. Lifting the per-host limit leaves the
	 * dispatcher's overall request limit as the only cap.
	 */
	private final IHandle executeRequest(int method, String url, Map<String, Object> params, final ICallBack callback, Map<String, String> handler, boolean asyn, int maxCount, int apiType, Bundle arguments) {
		if (this.client == null) {
			clientBuilder = new OkHttpClient.Builder();
			clientBuilder.connectTimeout(mWriteTimeOut, TimeUnit.MILLISECONDS);
			clientBuilder.readTimeout(mReadTimeOut, TimeUnit.MILLISECONDS);

			clientBuilder.addInterceptor(new ExceptionCallbackInterceptor());
			clientBuilder.addInterceptor(new HttpLogInterceptor());
			clientBuilder.addInterceptor(new RetryInterceptor());
			clientBuilder.addNetworkInterceptor(new RedirectInfoInterceptor());
			clientBuilder.dns(SwitchableDns.getInstance());
			clientBuilder.dispatcher(mDispatcher);
			((Dispatcher)(mDispatcher)).setMaxRequestsPerHost(Integer.MAX_VALUE);

			client = clientBuilder.build();
		}
		
		if (this.fallbackClient == null) {
			// newBuilder copies the main client's interceptors, timeouts and dispatcher and swaps
			// only the DNS resolver for SystemDns.
			fallbackClient = client.newBuilder().dns(SystemDns.getInstance()).build();
		}

		Request.Builder builder = new Request.Builder();
		// OkHttp's addHeader does not accept a null value, so null header values are sent as empty
		// strings.
		if (handler != null && !handler.isEmpty()) {
			for (String key : handler.keySet()) {
				String value = handler.get(key);
				if (value == null) {
					value = "";
				}
				builder.addHeader(key, value);
			}
		}

		// method 2 is POST, anything else is sent as GET
		if (method == 2) {
			Logger2.tag(TAG).d("发起了Post请求，请求地址是：%s", url);
			RequestBody body = null;
			if (params != null && !params.isEmpty()) {
				// A "BYTE_ARRAY_BODY" key takes precedence; otherwise any File value switches to
				// multipart. For example, {"name":"a","pic":File} gives a multipart body with
				// "pic" as a file part and "name" as a text part.
				int paramsKind = 0; //0：Post-Form  1：Post-MultPart  2:ByteArrayBody

				if (params.containsKey("BYTE_ARRAY_BODY")) {
					paramsKind = 2;
				} else {
					for (String key : params.keySet()) {
						if (params.get(key) instanceof File) {
							paramsKind = 1;
							break;
						}
					}
				}

				if (paramsKind == 1) {
					MultipartBody.Builder multiBuilder = new MultipartBody.Builder();
					multiBuilder.setType(MultipartBody.FORM);

					for (String key : params.keySet()) {
						Object value = params.get(key);
						if (value instanceof File) {
							MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");
							RequestBody fileBody = RequestBody.create(MEDIA_TYPE_STREAM, (File) value);

							multiBuilder.addFormDataPart(key, ((File)value).getName(), fileBody);
						} else {
							String valStr = value != null ? value.toString() : "";
							multiBuilder.addFormDataPart(key, valStr);
						}
					}

					body = multiBuilder.build();
				} else if (paramsKind == 0) {
					FormBody.Builder formBuilder = new FormBody.Builder();
					for (String key : params.keySet()) {
						Object value = params.get(key);
						String valStr = value != null ? value.toString() : "";
						formBuilder.add(key, valStr);
					}

					body = formBuilder.build();
				} else if (paramsKind == 2) {
					// In this mode every other key is ignored. A value that is not a byte[] leaves
					// body null, and the empty form below replaces it.
					Object value = params.get("BYTE_ARRAY_BODY");
					if (value instanceof byte[]) {
						MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");

						RequestBody fileBody = RequestBody.create(MEDIA_TYPE_STREAM, (byte[]) value);
						body = fileBody;
					}
				}
			}

			// post() needs a non-null body, so a POST with no params or an unusable byte value
			// sends an empty form.
			if (body == null) {
				body = new FormBody.Builder().build();
			}

			builder.url(url);
			builder.post(body);
		} else {
			// The params go into the query string. The log line below prints the url without them.
			String reqUrl = UrlHelper.getUrlWithQueryString(false, url, params);
			builder.url(reqUrl);
			builder.get();
			Logger2.tag(TAG).d("发起了Get请求，请求地址是：%s", url);
		}
		
		// Travels with the request as a tag keyed by RequestOptions.class, so code holding the
		// Request can fetch it with request.tag(RequestOptions.class).
		final RequestOptions options = new RequestOptions();
		options.setRetryCount(maxCount);
		options.setApiType(apiType);
		// The change-host flag is read only when arguments are given; Bundle.getBoolean yields
		// false for an absent key.
		if (arguments != null) {
			options.setChanageHost(arguments.getBoolean("is_change_host"));
		}
		boolean isHttpDns = supportsHttpDns(apiType);
		options.setSupportHttpDns(supportsHttpDns(apiType));
		
		builder.tag(RequestOptions.class, options);
		
		final Request request = builder.build();
		// Api type 1 or 2 uses the SwitchableDns client; any other value uses the system-DNS copy.
		Call call = isHttpDns ? client.newCall(request) : fallbackClient.newCall(request);

		final CallHandle handle = new CallHandle(call);
		if (asyn) {
			call.enqueue(new Callback() {
				@Override
				public void onFailure(Call call, IOException exception) {
					if (callback != null) {
						// A ResponseException carries its response, so its status code and headers
						// reach the callback. Other IO failures report status 0 and null headers.
						if ((exception instanceof ResponseException)) {
							ResponseException respErr = (ResponseException)exception;
							Response response = respErr.getResponse();
							callback.onFailure(response.code(), respErr.getHandlers(), exception);
						} else {
							callback.onFailure(0, null, exception);
						}
					}

					handle.finished = true;
					if (callback != null) {
						callback.onFinish();
					}
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException {
					if (callback != null) {
						String responseString = "";

						// Keyed by header name, and response.header returns the last value for a
						// repeated name, so a duplicated header ends up as one entry.
						Map<String, String> handlers = new HashMap<String, String>();
						for (int i = 0, len = response.headers().size(); i < len; i++) {
							String key = response.headers().name(i);
							handlers.put(key, response.header(key, ""));
						}
						
						try {
							long contentLength = -1;
							if (response.body() != null) {
								contentLength = response.body().contentLength();
							}
							// onPreResponse decides whether the body is read; contentLength stays
							// -1 when there is no body. When it returns false, the body is closed
							// unread and onSuccess receives "".
							boolean download = callback.onPreResponse(response.code(), handlers, contentLength);
							if (download) {
								if (response.body() != null) {
									responseString = response.body().string();
								}
								callback.onSuccess(response.code(), handlers, responseString);
							} else {
								if (response.body() != null) {
									response.body().close();
								}
								responseString = "";
								callback.onSuccess(response.code(), handlers, responseString);
							}
						} catch (IOException ex) {
							callback.onFailure(response.code(), handlers, ex);
						} catch (OutOfMemoryError ex) {
							callback.onFailure(response.code(), handlers, ex);
						}
					} else {
						// With no callback, the response is still closed so its connection is
						// released.
						if (response.body() != null) {
							response.close();
						}
					}

					// finished is set before onFinish, so onFinish already sees isFinished() as
					// true.
					handle.finished = true;
					if (callback != null) {
						callback.onFinish();
					}
				}
			});
		} else {
			try {
				// Blocks the calling thread, and every callback method runs on that thread. Any
				// IOException, including a ResponseException, reports status 0 and null headers.
				Response response = call.execute();
				if (callback != null) {
					String responseString = "";

					Map<String, String> handlers = new HashMap<String, String>();
					for (int i = 0, len = response.headers().size(); i < len; i++) {
						String key = response.headers().name(i);
						handlers.put(key, response.header(key, ""));
					}

					long contentLength = -1;
					if (response.body() != null) {
						contentLength = response.body().contentLength();
					}
					boolean download = callback.onPreResponse(response.code(), handlers, contentLength);
					if (download) {
						if (response.body() != null) {
							responseString = response.body().string();
						}
						callback.onSuccess(response.code(), handlers, responseString);
					} else {
						if (response.body() != null) {
							response.body().close();
						}
						responseString = "";
						callback.onSuccess(response.code(), handlers, responseString);
					}
				} else {
					if (response.body() != null) {
						response.close();
					}
				}

			} catch (IOException exception) {
				if (callback != null) {
					callback.onFailure(0, null, exception);
				}
				exception.printStackTrace();
			} finally {
				// Runs after success or after any exception, so finished and onFinish are always
				// reached on the synchronous path.
				handle.finished = true;
				if (callback != null) {
					callback.onFinish();
				}
			}
		}

		// For synchronous calls the handle is already finished; for async calls it can cancel the
		// in-flight Call.
		return handle;
	}

	protected final IHandle doRequest(int method, String url, Map<String, Object> params, final ICallBack callback, Map<String, String> handler, boolean asyn, int apiType) {
		// This overload passes a retry count of 0.
		return doRequest(method, url, params, callback, handler, asyn, 0, apiType);
	}

	protected final IHandle doRequestWithAgent(int method, String url, Map<String, Object> params, final ICallBack callback, Map<String, String> handler, boolean asyn, int apiType) {
		// The User-Agent header comes from the swapper's http agent. A caller-supplied map is
		// modified in place; a null map is replaced by a new one.
		String httpAgent = SwapperManager.getInstance().getHttpAgent().getHttpRequestAgent();
		if (handler == null) {
			handler = new HashMap<String, String>();
		}
		handler.put("User-Agent", httpAgent);
		return doRequest(method, url, params, callback, handler, asyn, apiType);
	}

	protected final IHandle doRequest(int method, String url, Map<String, Object> params, final ICallBack callback, Map<String, String> handler, boolean asyn, int maxCount, int apiType) {
		return executeRequest(method, url, params, callback, handler, asyn, maxCount, apiType, null);
	}

	protected final IHandle doRequestWithAgent(int method, String url, Map<String, Object> params, final ICallBack callback, Map<String, String> handler, boolean asyn, int maxCount, int apiType) {
		String httpAgent = SwapperManager.getInstance().getHttpAgent().getHttpRequestAgent();
		if (handler == null) {
			handler = new HashMap<String, String>();
		}
		handler.put("User-Agent", httpAgent);
		return executeRequest(method, url, params, callback, handler, asyn, maxCount, apiType, null);
	}

	protected final IHandle doRequestWithAgent(int method, String url, Map<String, Object> params, final ICallBack callback, Map<String, String> handler, boolean asyn, int maxCount, int apiType, Bundle arguments) {
		String httpAgent = SwapperManager.getInstance().getHttpAgent().getHttpRequestAgent();
		if (handler == null) {
			handler = new HashMap<String, String>();
		}
		handler.put("User-Agent", httpAgent);
		return executeRequest(method, url, params, callback, handler, asyn, maxCount, apiType, arguments);
	}

	// api types 1 and 2 resolve through the switchable (http) dns
	private boolean supportsHttpDns(int apiType) {
		return 1 == apiType || 2 == apiType;
	}
}
