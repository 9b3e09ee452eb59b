/*
 * Runs download commands in a bound service: each binder call wraps the caller's request info
 * together with a proxy to a separate status-callback service, logs through that proxy, and passes
 * the wrapper to a DownloadNativeApi entry point, returning its int result unchanged. The
 * constructor builds the proxy and onCreate binds it and loads a native library from a configured
 * path when that file exists. Because every log line goes through the proxy's writeFileLog,
 * logging depends on that binding. destroyDownload tears down the native side and then kills the
 * hosting process.
 */
package com.download.tr.service;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.download.DownloadConfigKey;
import com.download.loader.wrapper.DownloadRequestWrapper;
import com.download.tr.aidl.DownloadRequestInfo;
import com.download.tr.aidl.IDownloadOperator;
import com.download.tr.aidl.IDownloadStatusChange;
import com.zenveza.DownloadNativeApi;
import com.framework.config.ConfigHelper;
import com.framework.service.fetcher.proxy.BinderFetcher;
import com.framework.utils.AppContext;

import common.log.Logger2;

import java.io.File;

public class DownloadOperatorService extends Service
{
    /**
     * Shared by every log write and every request wrapper; it is created in the constructor and
     * bound in onCreate.
     */
    BinderFetcher<IDownloadStatusChange> statusProxy;

    public DownloadOperatorService(){
        // 创建下载状态回调服务的代理对象
        Application application = AppContext.getApplication();
        Intent intent = new Intent();
        // setClassName with a Context resolves the class inside that context's own package, so the
        // callback service must be declared in this application.
        intent.setClassName(application, "com.m4399.gamecenter.service.DownloadStatusChangeWrapperService");
        statusProxy = new BinderFetcher<>(application, intent, IDownloadStatusChange.Stub.class);
    }


    @Override
    public IBinder onBind(Intent intent) {
        writeServiceLog("","DownloadOperatorService onBind " + intent);
        return new DownloadOperatorBinder();
    }

    @Override
    public void onCreate()
    {
        writeServiceLog("","DownloadOperatorService onCreate");
        String path = (String) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_LOAD_PLUGIN_PATH);
        File file = new File(path);
        statusProxy.bindService(AppContext.getApplication(),false);
        try{
            writeServiceLog("","加载so文件 " + file);
            if(file.exists()){
                // System.load needs an absolute path, hence getAbsolutePath; a missing file is
                // skipped silently and the service still starts.
                System.load(file.getAbsolutePath());
            }
        }catch (Exception e){
            Logger2.w(e);
        }catch (UnsatisfiedLinkError e){
            writeServiceLog("","load so failed " + e);
        }

    }



    @Override
    public void onDestroy() {
        writeServiceLog("","DownloadOperatorService onDestroy DownloadOperatorService");
    }

    private void writeServiceLog(String tag,String format ) {
        try {
            // A RemoteException from the proxy is only logged locally, so the message is dropped
            // rather than failing the caller.
            statusProxy.getProxy().writeFileLog(tag,format);
        }catch (RemoteException e){
            Logger2.e(e);
        }
    }

    class DownloadOperatorBinder extends IDownloadOperator.Stub {
        @Override
        public void changeSo(String libPath) throws RemoteException {

        }

        @Override
        public int beginDownload(DownloadRequestInfo info) throws RemoteException {
            // The wrapper is given the same proxy used for logging, along with the caller's
            // request info.
            DownloadRequestWrapper wrapper = new DownloadRequestWrapper(info, statusProxy);
            writeServiceLog(info.getPackageName(), "DownloadOperatorService 调用AR接口 DownloadNativeApi.beginDownload " + info);
            return DownloadNativeApi.beginDownload(wrapper);
        }

        @Override
        public int pauseDownload(DownloadRequestInfo info) throws RemoteException {
            DownloadRequestWrapper wrapper = new DownloadRequestWrapper(info, statusProxy);
            writeServiceLog(info.getPackageName(), "DownloadOperatorService 调用AR接口 DownloadNativeApi.pauseDownload " + info);
            return DownloadNativeApi.pauseDownload(wrapper);
        }

        @Override
        public int cancelDownload(DownloadRequestInfo info) throws RemoteException {
            DownloadRequestWrapper wrapper = new DownloadRequestWrapper(info, DownloadOperatorService.this.statusProxy);
            writeServiceLog(info.getPackageName(), "DownloadOperatorService 调用AR接口 DownloadNativeApi.cancelDownload " + info);
            return DownloadNativeApi.cancelDownload(wrapper);
        }

        @Override
        public int downloadInit(String saveDir) throws RemoteException {
            writeServiceLog("", "DownloadOperatorService 调用AR接口 DownloadNativeApi.downloadInit ");
            return DownloadNativeApi.downloadInit(saveDir);
        }

        @Override
        public int destroyDownload() throws RemoteException {
            // Native teardown runs first, then the whole process is killed, which ends every
            // binder this service hosts.
            int i = DownloadNativeApi.destroyDownload();
            android.os.Process.killProcess(android.os.Process.myPid());
          return i;
        }

        @Override
        public int getPid() throws RemoteException {
            // Reports the pid of the process hosting the native engine, the same process
            // destroyDownload kills.
            return android.os.Process.myPid();
        }

    }

}
