package com.zenveza;

import java.net.UnknownHostException;

/**
 * One download as the native TRShare engine sees it; the engine calls these back through JNI.
 */
public interface IDownloadRequest {
    /**
     * The native engine finds these methods by name through JNI. Renaming any of them, including
     * notifyProgessChanged, breaks the callback.
     */
    IDownloadRequest deploy();

    String getDownloadUrl();

    int getGameId();

    String getMd5();

    String getPackageName();

    String getProxy(String url);

    String getTrFile();

    String getUDID();

    String getUUID();

    void log(int level, String msg);

    String[] lookup(String host) throws UnknownHostException;

    void notifyProgessChanged(long bytes);

    void onFailure(int code);

    void onSuccess(String message);
}
