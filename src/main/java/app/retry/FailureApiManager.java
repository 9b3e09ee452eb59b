/*
 * Records HTTP requests that failed and replays them later. saveFailureApi splits the URL at '?'
 * into base and query, then hands a RequestRecord to the shared HttpFailureProvider.
 * retryFailureApis asks that provider to reload its stored records; when the load succeeds,
 * RetryFailureListener re-sends each record through its own HttpRequestProvider. A
 * DeleteFailureListener bound to each record's id removes the record only after its resend
 * succeeds, so a resend that fails stays stored. Exceptions from saving or reloading are printed
 * and swallowed.
 */
package app.retry;

import com.framework.models.request.RequestRecord;
import com.framework.net.ILoadPageEventListener;
import com.framework.providers.http.HttpFailureProvider;
import com.framework.providers.http.HttpRequestProvider;

import java.util.ArrayList;

import org.json.JSONObject;

public class FailureApiManager{
	
	private HttpFailureProvider provider = new HttpFailureProvider();
	
	private static FailureApiManager instance;
	private FailureApiManager(){}
	/**
	 * Takes the class lock on every call, so concurrent first calls create only one instance.
	 */
	public static FailureApiManager getInstance() {
		synchronized (FailureApiManager.class) {
			if (instance == null) {
				instance = new FailureApiManager();
			}
		}
		return instance;
	}
	
	public void retryFailureApis() 
	{
		try
		{
			provider.reloadData(new RetryFailureListener());
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	public void saveFailureApi(String url, int method, int apiType)
	{
		try{
			String urlStr = url;
			String params = "";
			String[] urlSplits = urlStr.split("\\?");
			urlStr = urlSplits[0];
			if (urlSplits.length == 2)
			{
				params = urlSplits[1];
			}
			RequestRecord record = new RequestRecord();
			record.setUrl(urlStr);
			record.setParams(params);
			record.setMethod(method);
			record.setApiType(apiType);
			provider.saveHttpFailureData(record);
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 重试失败的api请求
	 */
	private class RetryFailureListener implements ILoadPageEventListener
	{

		@Override
		public void onBefore() 
		{
		}

		@Override
		public void onFailure(Throwable error, int errno, String errmsg, int method, JSONObject data) 
		{
		}

		@Override
		public void onSuccess()
		{
			ArrayList<RequestRecord> results = provider.getFailureRequests();
			int size = results.size();
			// All resends are started in this loop without waiting for one another; each gets its
			// own listener so that the delete targets the right record id.
			for (int i = 0 ; i < size;i++)
			{
				RequestRecord tmodel = results.get(i);
				HttpRequestProvider provider = new HttpRequestProvider();
				provider.setUrl(tmodel.getUrl());
				provider.setParams(tmodel.getParams());
				provider.setMethod(tmodel.getMethod());
				provider.setApiType(tmodel.getApiType());
				DeleteFailureListener listener = new DeleteFailureListener();
				listener.setFailureId(tmodel.getId());
				provider.loadData(listener);
			}
		}
		
	}
	
	/**
	 * 重试成功后删除对应的失败记录
	 */
	private class DeleteFailureListener implements ILoadPageEventListener
	{
		private int failureId;// 失败记录ID
		
		public void setFailureId(int failureId) 
		{
			this.failureId = failureId;
		}

		@Override
		public void onBefore() 
		{
		}

		@Override
		public void onFailure(Throwable error, int errno, String errmsg, int method, JSONObject data) 
		{
		}

		@Override
		public void onSuccess()
		{
			// Uses the outer manager's failure provider, not the per-request one, to remove the
			// stored record.
			provider.deleteHttpFailureData(failureId);
		}
		
	}

}
