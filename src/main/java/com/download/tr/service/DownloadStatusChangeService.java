/*
 * Receives the download engine's callbacks over a binder and applies them to tasks held by
 * DownloadManager, each looked up by package name. Every callback first fetches the task; when
 * none is found it logs and returns early, with an empty array from lookup and null from deploy.
 * Status and progress updates go to the task and its DownloadRequest, while lookup and deploy
 * resolve hosts and switch domains through the request's HttpDnsResolver or a new one. onSuccess,
 * onFailure and notifyProgessChanged catch Throwable, so errors while handling them are logged
 * instead of reaching the remote caller.
 */
package com.download.tr.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.download.DownloadManager;
import com.download.DownloadTask;
import com.download.exception.NoSpaceException;
import com.download.log.DownloadLogger;
import com.download.okhttp.dns.DnsKidnapTuner;
import com.framework.models.DnsType;
import com.download.okhttp.dns.HttpDnsResolver;
import com.download.okhttp.request.DownloadRequest;
import com.download.patch.DownloadUtils;
import com.download.tr.aidl.DownloadRequestInfo;
import com.download.tr.aidl.IDownloadStatusChange;

import common.log.Logger2;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接收下载引擎（AR）状态回调的服务
 */

public class DownloadStatusChangeService extends Service {
    /**
     * Neither 0x27 (39) nor 0x28 (40) is a case in onFailure's switch, so these codes only take
     * effect in the status checks after it.
     */
    public static final int AR_ERROR_CODE_BEGUN   = 0x27;
    public static final int AR_ERROR_CODE_PAUSED  = 0x28;

    /**
     * Singleton captured once; every callback uses it to find the task by package name.
     */
    private DownloadManager manager;

    public DownloadStatusChangeService(){
        manager = DownloadManager.getInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new StatusChangeBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger2.i("DownloadStatusChangeService 下载状态接收服务 创建成功");
    }


    class StatusChangeBinder extends IDownloadStatusChange.Stub {
        @Override
        public void onSuccess(String packageName, String fileName) throws RemoteException {
            // The lookup sits outside the try and the log call gets the task even when it is null.
            DownloadTask task = manager.getDownloadInfo(packageName);
            try {
                DownloadLogger.writeLog(task, "收到onSuccess()调用  packageName:" + packageName);
                if (task == null) {
                    Logger2.i("onSuccess 任务已取消无法找到model对象 " + packageName);
                    return;
                }
                task.setFileName(fileName);
                // Status 4 is set before the request is told, so an exception inside
                // request.onSuccess leaves the new status in place.
                task.setStatus(4);
                DownloadRequest request = task.getRequest();
                if (request != null) {
                    request.onSuccess(null);
                }
            } catch (Throwable t) {
                DownloadLogger.writeLog(task, "{}", t);
            }

        }

        @Override
        public void onFailure(String packageName, int code) throws RemoteException {
            final DownloadTask task = manager.getDownloadInfo(packageName);
            try {
                DownloadLogger.writeLog(task,"收到onFailure()调用  packageName:{}, code:{}", packageName, code);
                if (task == null) {
                    Logger2.i("onFailure 任务已取消无法找到model对象 " + packageName);
                    return;
                }

                DownloadRequest request = task.getRequest();
                // A null request is only logged; for codes 6, 9 and 12 to 18 the next call then
                // throws, and the catch below logs and swallows that exception.
                if (request == null) {
                    DownloadLogger.writeLog(task,"downloadModel 获取的request为空");
                }
                // Example: code 9 fails the request with NoSpaceException, code 14 fails it with a
                // RuntimeException naming the code, code 33 converts the task to an OkHttp
                // download, and any other code does nothing here.
                switch (code){
                    case 9: // 空间不足
                        // The out-of-space code is passed to the request as a failure; it is not
                        // passed back to the engine.
                        request.onFailure(null, new NoSpaceException("AR引擎返回空间不足"));
                        break;
                    case 6:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        request.onFailure(null, new RuntimeException("AR引擎调用onFailure 下载失败, code: " + code + " 重试"));
                        break;
                    case 25:
                    case 26:
                    case 33:
                    case 41:
                        // 转OKHTTP下载
                        DownloadUtils.convertToOKHttpDownload(task);
                        break;
                    default:
                        break;
                }

                // Checked after the switch for every code; for example code 39 sets status 0 and
                // code 40 sets status 3, both with the flag true.
                if (code == AR_ERROR_CODE_BEGUN) {
                    task.setStatus(0, true);
                    DownloadLogger.writeLog(task,  "设置任务为下载中");
                } else if (code == AR_ERROR_CODE_PAUSED) {
                    task.setStatus(3, true);
                    DownloadLogger.writeLog(task,"设置任务为暂停");
                }
            } catch (Throwable t) {
                DownloadLogger.writeLog(task,"{}", t);
            }
        }

        @Override
        public void notifyProgessChanged(String packageName, long progess) throws RemoteException {
            DownloadTask task = manager.getDownloadInfo(packageName);
            try {
                if (task == null) {
                    Logger2.i("notifyProgressChanged 任务已取消无法找到model对象 " + packageName);
                    return;
                }
                // Logs the incoming value next to the task's current byte count before any check.
                DownloadLogger.writeLog(task, "", "{} 接收到进度：{}, 当前进度为:{}",
                        packageName, progess, task.getCurrentBytes());
                DownloadRequest request = task.getRequest();
                if (request == null) {
                    DownloadLogger.writeLog(task, "", task + " request 为null " + packageName);
                    return;
                }
                // Only positive values are forwarded; for example a progress of 0 is logged as
                // invalid and dropped.
                if (progess > 0) {
                    request.sendProgress(progess);
                } else {
                    DownloadLogger.writeLog(task,"notifyProgressChanged 进度有误");
                }
            } catch (Throwable t) {
                Logger2.e(t);
                DownloadLogger.writeLog(task,"进度回调失败", t);
            }
        }

        @Override
        public String[] lookup(String packageName, String hostname) throws RemoteException {
            DownloadTask task = manager.getDownloadInfo(packageName);
            DownloadLogger.writeLog(task,"收到lookup()调用  packageName:" + packageName + ", host:" + hostname);
            if (task == null) {
                Logger2.i("lookup 任务已取消无法找到model对象 " + packageName);
                return new String[0];
            }
            // The request's resolver is reused when there is one, so lookups share its state
            // across calls.
            HttpDnsResolver dns = getOrCreateDns(task);
            List<InetAddress> addressList = null;
            try {
                addressList = dns.lookup(hostname);
            } catch (UnknownHostException e) {
                DownloadLogger.writeLog(task,"域名解析失败 " + e.getMessage());
            }
            // The list stays null when resolution threw UnknownHostException, which leads to an
            // empty array; otherwise each address becomes its text form in list order, e.g. two
            // addresses give a two-element array.
            if (addressList != null) {
                String[] result = new String[addressList.size()];
                for (int i = 0; i < addressList.size(); i++) {
                    result[i] = addressList.get(i).getHostAddress();
                }
                DownloadLogger.writeLog(task,"lookup()调用  返回" + Arrays.toString(result));
                return result;
            }
            return new String[0];
        }



        @Override
        public void log(String packageName, int code, String msg) throws RemoteException {
            DownloadTask task = manager.getDownloadInfo(packageName);
            DownloadLogger.writeLog(task,"收到log()调用 package:" + packageName+",code:" + code+",json:" + msg);
            if (task == null) {
                Logger2.i("log 任务已取消无法找到model对象 " + packageName);
                return;
            }
            try {
                // Malformed JSON only prints a stack trace, so no log data is built for that call.
                JSONObject jsonObject = new JSONObject(msg);
                DownloadLogger.buildDownloadLogData(task, code, jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public DownloadRequestInfo deploy( String packageName ) throws RemoteException {
            DownloadTask task = manager.getDownloadInfo(packageName);
            DownloadLogger.writeLog(task,"收到deploy()调用 package:" + packageName);
            DownloadRequestInfo inf = null;
            if (task == null) {
                Logger2.i("deploy 任务已取消无法找到model对象 " + packageName);
                return inf;
            }
            // 域名切换成功时返回新的请求信息
            if (DnsKidnapTuner.deploy(getOrCreateDns(task), task)) {
                // Built from the task after the domain switch, so it carries the updated request
                // details; when the switch fails the caller gets null.
                inf = new DownloadRequestInfo(task);
            }

            // Both extras default to 0 and are turned into enums only for the log line; they do
            // not affect the returned value.
            int extra = task.getExtra("download.dns.kidnap.host.key", 0);
            int extra4 = task.getExtra("download.open.http.dns", 0);
            DownloadLogger.writeLog(task,"切换域名结果:{}, hose:{} dns:{} ", inf, DnsKidnapTuner.HostKind.valueOf(extra),
                    DnsType.valueOf(extra4));
            return inf;
        }

        @Override
        public void writeFileLog(String packageName, String format) throws RemoteException {
            DownloadTask downloadInfo = manager.getDownloadInfo(packageName);
            // No null check here: an unknown package name passes a null task straight to the
            // logger. This is the method DownloadOperatorService's writeServiceLog calls through
            // its proxy.
            DownloadLogger.writeLog(downloadInfo, format);
        }

        private HttpDnsResolver getOrCreateDns(DownloadTask model) {
            DownloadRequest request = model.getRequest();
            HttpDnsResolver dns = null;
            if (request != null) {
                dns = request.getDns();
            }
            // A resolver created here is not stored on the request, so each such call builds a new
            // one.
            return dns == null ? new HttpDnsResolver(model, null) : dns;
        }



    }


}
