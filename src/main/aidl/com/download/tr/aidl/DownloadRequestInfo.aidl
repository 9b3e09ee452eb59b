package com.download.tr.aidl;

parcelable DownloadRequestInfo;
