/*
 * Keeps a fixed, ordered list of error handlers. Each one is offered a failed download's throwable
 * together with its stack-trace text, and the search stops at the first handler that reports the
 * error handled. A false result means no handler took the error.
 */
package com.download.okhttp.handler;

import android.util.Log;

import com.download.okhttp.handler.ssl.CertificateErrorHandler;
import com.download.okhttp.handler.file.FileCreateErrorHandler;
import com.download.okhttp.handler.file.MissingFileErrorHandler;
import com.download.okhttp.handler.file.PermissionErrorHandler;
import com.download.okhttp.handler.file.StorageFullErrorHandler;
import com.download.okhttp.request.DownloadRequest;

import java.util.ArrayList;

public class HandlerRegistry {
    /**
     * The static block fills this list once, and its order sets priority because the first
     * matching handler that returns true wins.
     */
    static ArrayList<Handler> handlers = new ArrayList<>();

    static {
        handlers.add(new CertificateErrorHandler());
        handlers.add(new MissingFileErrorHandler());
        handlers.add(new PermissionErrorHandler());
        handlers.add(new StorageFullErrorHandler());
        handlers.add(new ProxyErrorHandler());
        handlers.add(new KidnapErrorHandler());
        handlers.add(new NotFoundErrorHandler());
        handlers.add(new FileCreateErrorHandler());
    }

    public static boolean handlerError(DownloadRequest downloadRequest, Throwable throwable) {
        if(handlers.isEmpty()) return false;
        // A null request or throwable yields false without consulting any handler.
        if(throwable == null || downloadRequest == null) return false;
        // The full stack trace, causes included, is the text that handlers search for markers such
        // as "No space left on device".
        String msg = Log.getStackTraceString(throwable);
        for (Handler handler : handlers) {
            if(handler.handle(downloadRequest, throwable, msg))
                return true;
        }
        return false;
    }
}
