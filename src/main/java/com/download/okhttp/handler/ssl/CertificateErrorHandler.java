/*
 * Retries an HTTPS download once after an SSLException or GeneralSecurityException. handle sets
 * the task's trust-all-certificate extra and re-queues the task. If the extra is already set,
 * handle returns false so the registry offers the error to later handlers. trustsAllCertificates
 * reads the same extra while configuring an OkHttp client builder and, when it is set, installs an
 * SSL socket factory built from the platform's default X509 trust manager.
 */
package com.download.okhttp.handler.ssl;

import android.util.Log;

import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.download.okhttp.handler.AbstractErrorHandler;
import com.download.okhttp.request.DownloadRequest;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public class CertificateErrorHandler extends AbstractErrorHandler {

    /**
     * Does nothing unless the extra is set. Any failure while building the context is logged, and
     * the builder keeps its previous SSL settings.
     */
    public static void trustsAllCertificates(DownloadRequest downloadRequest, OkHttpClient.Builder clientBuilder) {
        final DownloadTask downloadTask = downloadRequest.getDownloadModel();
        boolean trustAllCertificate = downloadTask.getExtra("download.trust.all.certificate", false);
        if (!trustAllCertificate) return;
        final DownloadLogger log = downloadRequest.getLog();
        log.write("切换成系统默认证书校验");
        try {
            X509TrustManager trustManager = defaultTrustManager();
            SSLContext sc = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is presented, and the single default
            // trust manager decides which server certificates are accepted.
            sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            clientBuilder.sslSocketFactory(sc.getSocketFactory(), trustManager);
        } catch (Exception e) {
            log.write("切换成系统默认证书校验失败" + Log.getStackTraceString(e));
        }
    }

    private static X509TrustManager defaultTrustManager() throws GeneralSecurityException {
        // Initialising with a null KeyStore loads the platform's default trusted certificates.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) return (X509TrustManager) manager;
        }
        // This is reached only if the default factory offers no X509TrustManager;
        // trustsAllCertificates catches the exception and logs it.
        throw new GeneralSecurityException("No X509TrustManager available");
    }

    @Override
    protected boolean handle(DownloadRequest downloadRequest, DownloadTask downloadTask, DownloadLogger log,
                             Throwable e) {
        boolean trustAllCertificate = downloadTask.getExtra("download.trust.all.certificate", false);
        // The extra already being set means the retry was used, and returning false lets later
        // handlers in the registry try the error.
        if (trustAllCertificate) return false;
        log.write("发生https错误, 设置 DOWNLOAD_TRUST_ALL_CERTIFICATE true, 使用系统默认证书校验重试");
        downloadTask.putExtra("download.trust.all.certificate", true, false);
        cancelAndRestart(downloadTask);
        log.write("再次添加到下载任务");
        return true;
    }

    @Override
    protected boolean match(Throwable throwable, String msg) {
        return throwable instanceof SSLException || throwable instanceof GeneralSecurityException;
    }
}
