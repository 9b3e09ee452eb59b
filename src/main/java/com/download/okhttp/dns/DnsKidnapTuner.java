/*
 * Decides whether a download may switch DNS source or host, and advances it one step. deploy first
 * steps the task's stored DNS type. Once all DNS types are used, it moves to the next enabled
 * HostKind, rewrites the task's host through that kind's HostChanger, and restarts the DNS types.
 * Both positions live in the task's extras, so repeated calls walk the full grid, and each call
 * clears the shared DNS cache.
 */
package com.download.okhttp.dns;

import android.text.TextUtils;

import com.download.DownloadConfigKey;
import com.download.DownloadTask;
import com.download.okhttp.kidnaps.KidnapHelper;
import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.models.DnsType;

public class DnsKidnapTuner {
    /**
     * 判断 task 是否支持劫持
     *
     * @param task 下载任务
     * @return true/false
     */
    public static boolean allowChangeDns(DownloadTask task) {
        String downloadUrl = task.getDownloadUrl();
        if (TextUtils.isEmpty(downloadUrl)) {
            return false;
        }

        String url = downloadUrl.toLowerCase();

        String[] urlExd = {"mp4", "png", "gif", "jpeg", "jpg", "opus", "ogg"};
        //url 后缀过滤
        for (String ex : urlExd) {
            // Media-like downloads never switch: URLs ending in these extensions, checked on the
            // lowercased URL, and MIME types containing text, image, video or audio.
            if (url.endsWith(ex)) {
                return false;
            }
        }

        //url 前缀过滤
        String prefix[] = {};
        for (String pre : prefix) {
            if (url.startsWith(pre)) {
                return false;
            }
        }

        String mimeType = task.getMimeType();
        if (!TextUtils.isEmpty(mimeType)) {
            mimeType = mimeType.toLowerCase();
            String[] typeList = {"text", "image", "video", "audio"};
            for (String type : typeList) {
                if (mimeType.contains(type)) {
                    return false;
                }
            }
        }

        //测试环境不参与Dns 劫持
        Object env = ConfigHelper.getValue(SysConfigKey.HTTP_ENVIRONMENT);
        // Test environments never switch, and a task opts out by setting its change-host extra to
        // false.
        if ("test".equals(env) || "t2".equals(env)) {
            return false;
        }

        if (!task.getExtra("download.task.change.host.dns", true)) {
            return false;
        }

        return true;
    }

    /**
     * Each kind pairs the number that deploy stores in the task with the KidnapHelper call that
     * rewrites the task's host.
     */
    public enum HostKind {
        DefaultHost(0, task -> KidnapHelper.kidnapChangeOriginalUrl(task)),
        EnableHTTPS(1, task -> KidnapHelper.kidnapFromHttps(task)),
        EnableBakHost(2, task -> KidnapHelper.kidnapChangeBakHost(task));

        private int value = 0;
        HostChanger changer;

        HostKind(int value, HostChanger changer) {
            this.value = value;
            this.changer = changer;
        }

        /**
         * 判断主机劫持方式是否开启
         *
         * @return true/false
         */
        public static boolean enable(int value) {
            // Kinds 0 and 1 are always on, kind 2 follows the backup-host config switch, and any
            // other value is off, which ends deploy's search past the last kind.
            boolean change = true;
            switch (value) {
                //初始值不限制
                case 0:
                case 1: {
                    break;
                }
                case 2: {
                    change = (Boolean) ConfigHelper.getValue(DownloadConfigKey.DOWNLOAD_ENABLE_BAK_HOST);
                    break;
                }
                default: {
                    change = false;
                    break;
                }
            }
            return change;
        }

        public HostChanger getHostChanger() {
            return changer;
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            String name = "";
            switch (value) {
                case 0: {
                    name = "DefaultHost";
                    break;
                }
                case 1: {
                    name = "EnableHTTPS";
                    break;
                }
                case 2: {
                    name = "EnableBakHost";
                    break;
                }
            }
            return name;
        }

        /**
         * Looks up by stored number; an unknown number gives null rather than an exception, unlike
         * the built-in valueOf(String).
         */
        public static HostKind valueOf(int value) {
            HostKind kind = null;
            switch (value) {
                case 0: {
                    kind = HostKind.DefaultHost;
                    break;
                }
                case 1: {
                    kind = HostKind.EnableHTTPS;
                    break;
                }
                case 2: {
                    kind = HostKind.EnableBakHost;
                    break;
                }
            }
            return kind;
        }
    }

    public interface HostChanger {
        void changeHost(DownloadTask task);
    }

    public static boolean deploy(HttpDnsResolver dnsResolver, DownloadTask task) {
        if (dnsResolver == null || task == null) {
            return false;
        }
        if (!allowChangeDns(task)) {
            return false;
        }

        //清空缓存
        dnsResolver.clearCache();

        // Both positions default to the first value when the task has no stored one.
        int bak = task.getExtra("download.dns.kidnap.host.key", HostKind.DefaultHost.getValue());
        int dns = task.getExtra("download.open.http.dns", DnsType.LocalDns.getValue());
        boolean change = true;
        // Example: bak is 1 and the DNS type is already the last value. dns wraps to LocalDns and
        // bak becomes 2. If the backup-host switch is off, bak moves to 3, the loop stops at the
        // end of HostKind, and bak resets to DefaultHost. The DefaultHost changer then runs, and
        // false is returned.
        dns = dns + 1;
        if (dns >= DnsType.values().length) {
            dns = DnsType.LocalDns.getValue();
            do {
                bak = bak + 1;
            } while (!HostKind.enable(bak) && bak < HostKind.values().length);
            if (bak >= HostKind.values().length) {
                bak = HostKind.DefaultHost.getValue();
                change = false;
            }

            HostKind hostKind = HostKind.valueOf(bak);
            if (hostKind != null) {
                hostKind.getHostChanger().changeHost(task);
            }
        }

        // Both new positions are written back even when false is returned, so the next call starts
        // a fresh round.
        task.putExtra("download.dns.kidnap.host.key", bak);
        task.putExtra("download.open.http.dns", dns);
        return change;
    }
}
