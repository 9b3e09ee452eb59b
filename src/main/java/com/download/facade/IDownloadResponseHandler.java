/*
 * Contract for cancelling a download response and deleting a task's file.
 */
package com.download.facade;

import com.download.DownloadTask;

public interface IDownloadResponseHandler {
	void cancel();
	void deleteFile(DownloadTask model);

}
