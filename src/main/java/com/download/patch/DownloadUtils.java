/*
 * Static helpers for the download module. parseIp resolves a URL's host to an address and caches
 * it per network type, falling back to a raw socket connection. Other helpers name target files,
 * reset a task or move it to the OKHttpPiece downloader, pack strings with GZIP and Base64, hash
 * files or bytes as MD5 hex, check IPv4 and IPv6 literals, report storage state, and prepare OBB
 * directories. parseIp and bulidFileNameAndCheckExist are synchronized on the class, so they also
 * exclude each other. Failures mostly come back as an empty string or array instead of an
 * exception.
 */
package com.download.patch;

import android.annotation.TargetApi;
import android.app.Application;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import common.collection.TaskMap;
import common.log.Logger2;
import app.storage.StorageVolume;
import app.storage.StorageVolumeRegistry;
import com.download.DownloadDispatcher;
import com.download.DownloadImplType;
import com.download.DownloadTask;
import com.download.log.DownloadLogger;
import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;
import com.framework.manager.network.NetworkStatusManager;
import com.framework.utils.AnalyticsEvents;
import com.framework.utils.AppContext;
import com.framework.utils.FileUtils;
import com.framework.utils.NetUtils;
import com.framework.utils.ReflectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class DownloadUtils {

    /**
     * Resolved addresses keyed by network type name plus URL; only non-empty results are stored,
     * so a failed lookup is retried on the next call.
     */
    private static TaskMap<String, String> ipCache = new TaskMap<>();


    /**
     * Matches a full (uncompressed) IPv6 address.
     *
     */
    private static final Pattern IPV6_PATTERN = Pattern.compile(
            "^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$");

    /**
     * Matches an IPv4 address.
     *
     */
    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(" + "25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\." + "(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

    /**
     * Matches a compressed IPv6 address
     *
     */
    private static final Pattern IPV6_COMPRESSED_PATTERN = Pattern
            .compile("^((?:[0-9A-Fa-f]{1,4}(:[0-9A-Fa-f]{1,4})*)?)::((?:([0-9A-Fa-f]{1,4}:)*[0-9A-Fa-f]{1,4})?)$");

    /**
     * Matches a IPv6 address that starts or ends with a '::'
     *
     */
    private static final Pattern IPV6_HALF_PATTERN = Pattern
            .compile("^(::(?:[0-9A-Fa-f]{1,4})(?::[0-9A-Fa-f]{1,4}){5})|((?:[0-9A-Fa-f]{1,4})(?::[0-9A-Fa-f]{1,4}){5}::)$");

    /**
     * 解析服务器的IP地址
     *
     * @param url http请求地址
     * @return 服务器地址
     */
    public synchronized static String parseIp(String url) {

        // Recreates the cache if the static field has been set to null.
        if (ipCache == null) {
            ipCache = new TaskMap<>();
        }

        String hostIp = "";
        // Keying by network type gives the same URL one entry per network, so an address found on
        // one network is not reused after switching.
        String cacheKey = NetworkStatusManager.getCurrentNetwork().getNetworkTypeName() + ":" + url;

        if (ipCache.containsKey(cacheKey)) {
            return ipCache.get(cacheKey);
        }

        String env = (String) ConfigHelper.getValue(SysConfigKey.HTTP_ENVIRONMENT);

        // Resolution only happens in the "online" or "ot" environment; any other value returns the
        // empty string, which is never cached.
        if ("online".equals(env) || "ot".equals(env)) {

            String host;

            if (url.startsWith("https://")) {
                host = url.replace("https://", "");
            } else {
                host = url.replace("http://", "");
            }

            String[] firstSplit = host.split("/");

            String uri = firstSplit[0];

            hostIp = NetUtils.getInetAddress(uri.split("/")[0]);

            if (TextUtils.isEmpty(hostIp)) {

                AnalyticsEvents.onEvent("url_serverip_empty");

                // Fallback when the resolver gives nothing; the analytics events record the empty
                // result and a recovery through the socket.
                hostIp = resolveHostIp(uri);

                if (!TextUtils.isEmpty(hostIp)) {

                    AnalyticsEvents.onEvent("url_serverip_by_socket");
                }
            }
        }

        if (!TextUtils.isEmpty(hostIp)) {

            try {

                // A caching error is only logged, and the resolved address is still returned.
                ipCache.put(cacheKey, hostIp);

            } catch (Exception e) {

                Logger2.e(e);
            }
        }

        return hostIp;
    }

    private static String resolveHostIp(String host) {
        Socket socket = null;
        try {
            socket = new Socket();
            // Opens a TCP connection to port 80 with a 1000 ms timeout and reads the peer's
            // address; a timeout, an unknown host or any other error gives the empty string.
            SocketAddress socketAddress = new InetSocketAddress(host, 80);
            socket.connect(socketAddress, 1000);
            return socket.getInetAddress().getHostAddress();

        } catch (Exception ex) {
            Logger2.d("Error while closing socket.", ex);
        } finally {
            // The socket is closed here on both the success and the failure path.
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception exx) {
                    Logger2.d("Error while closing socket.", exx);
                }
            }
        }

        return "";
    }

    public static String buildStackTrace(Throwable exp) {
        String errorText = "";
        try {
            if (exp != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                exp.printStackTrace(pw);
                // Closing the PrintWriter flushes it before the StringWriter is read; a null
                // throwable gives the empty string.
                pw.close();
                errorText = sw.toString();
            }
        } catch (Exception e) {
            Logger2.e(e);
        }
        return errorText;
    }

    public static synchronized String bulidFileNameAndCheckExist(String rootPath, String fileName, String type) {
        if (TextUtils.isEmpty(fileName)) {
            // An empty name becomes "temp" followed by the XOR of the millisecond and nanosecond
            // clocks.
            fileName = "temp" + (System.currentTimeMillis() ^ System.nanoTime());
        }

        // type must not be null, because a switch on a null String throws NullPointerException.
        type = paseFileExtension(type);

        String path = rootPath + File.separator + fileName + "." + type;

        File f = new File(path);

        // Root "/sdcard/dl", name "game" and type "application/zip" give "/sdcard/dl/game.zip"; if
        // that exists, a nanosecond stamp is inserted, as in "/sdcard/dl/game-123456789.zip".
        if (f.exists()) {
            path = rootPath + File.separator + fileName + "-" + System.nanoTime() + "." + type;
        }

        return path;

    }

    /**
     * clear current request total and current bytes
     */
    public static void clearDownloadInfo(DownloadTask tasks) {
        DownloadLogger.writeLog("OTHER类型的下载, 切换DNS是清空下载任务, 进度, 大小等信息");
        // Both counters go back to zero and the extra under "download.tasks.key" is cleared, so
        // the task restarts from nothing.
        tasks.setTotalBytes(0);
        tasks.setCurrentBytes(0);
        tasks.putExtra("download.tasks.key",null,true);
    }

    /**
     * Quietly close the supplied {@link Closeable}.
     *
     * @param resources 需要关流的资源
     */
    public static void closeSilent(Closeable... resources) {
        // A null array is ignored and null entries are skipped; only IOException is swallowed, so
        // other exceptions from close still propagate.
        if (resources == null)
            return;

        for (Closeable resource : resources) {
            if (resource != null) {
                try {
                    resource.close();
                } catch (IOException e) {
                    // ignored
                }
            }
        }
    }

    /**
     * MIME类型转文件扩展名, 未知类型原样返回
     */
    public static String paseFileExtension(String type) {

        // Unknown types pass through unchanged, so a plain extension such as "apk" also works.
        switch (type) {

            case "application/vnd.android.package-archive":
                type = "apk";
                break;

            case "application/zip":
                type = "zip";
                break;

            case "application/ppk":
                type = "ppk";
                break;
        }

        return type;
    }

    /**
     * 用OKHttp重新下载
     */
    public static void convertToOKHttpDownload(DownloadTask tasks) {
        // Progress, files and the stored extra are cleared and the type is switched before the
        // running task is cancelled and handed back to DownloadDispatcher, so the new request
        // starts from byte zero with OKHttpPiece.
        tasks.setCurrentBytes(0);
        tasks.deleteFiles();
        tasks.putExtra("download.tasks.key", null);
        tasks.setDownloadImplType(DownloadImplType.OKHttpPiece);
        tasks.cancel();
        DownloadDispatcher.request(tasks);
    }

    public static String compress(String source) {
        String ret;
        try {
            // Text becomes UTF-8 bytes, then GZIP, then Base64 with DEFAULT flags, which wraps the
            // output into lines; uncompress reverses these steps. A GZIP failure yields the Base64
            // of an empty array.
            ret = Base64.encodeToString(compressGZIP(source.getBytes("UTF-8")), Base64.DEFAULT);
        } catch (UnsupportedEncodingException e) {
            Logger2.e(e);
            ret = "";
        }
        return ret;
    }

    public static String uncompress(String base64) {
        String ret;
        try {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, which is not
            // caught here; corrupt GZIP data gives an empty array and so the empty string.
            ret = new String(uncompressGZIP(Base64.decode(base64, Base64.DEFAULT)), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Logger2.e(e);
            ret = "";
        }
        return ret;
    }

    public static byte[] compressGZIP(byte[] data) {
        GZIPOutputStream gos = null;
        byte[] output;
        try {
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            gos = new GZIPOutputStream(baos2);
            gos.write(data);
            // Closing the GZIP stream before toByteArray writes the last compressed block and the
            // trailer; reading the buffer before this would give incomplete data.
            gos.close();
            output = baos2.toByteArray();
        } catch (Throwable throwable) {
            Logger2.e(throwable);
            // Any error, including null input, gives an empty array instead of an exception.
            output = new byte[0];
        } finally {
            FileUtils.closeSilent(gos);
        }
        return output;
    }

    public static byte[] uncompressGZIP(byte[] data) {
        ByteArrayInputStream bais = null;
        GZIPInputStream gis = null;
        ByteArrayOutputStream baos = null;
        byte[] output;
        try {
            bais = new ByteArrayInputStream(data);
            gis = new GZIPInputStream(bais);
            baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8196];
            int count;
            // Reads in 8196-byte chunks until end of stream; corruption found partway discards
            // everything read so far and returns an empty array.
            while ((count = gis.read(buf)) != -1) {
                baos.write(buf, 0, count);
            }
            output = baos.toByteArray();
        } catch (Throwable throwable) {
            Logger2.e(throwable);
            output = new byte[0];
        } finally {
            FileUtils.closeSilent(gis);
        }
        return output;
    }

    public static String getFileMd5(File file) {
        // A missing file gives the empty string without being opened.
        if (!file.exists()) {
            return "";
        }
        MessageDigest digest;
        FileInputStream fis = null;
        try {
            digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            byte[] buffer = new byte[1024 * 8];
            int len;
            // Streams the file in 8 KB chunks so it is never held whole in memory; the result is
            // 32 lowercase hex characters.
            while ((len = fis.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (Exception e) {
            DownloadLogger.writeLog("java md5 error {}", e);
        } finally {
            closeSilent(fis);
        }
        return "";
    }

    public static boolean isIPv4Address(String input) {
        return IPV4_PATTERN.matcher(input).matches();
    }

    public static boolean isIPv6Address(String input) {
        int colonCount = 0;
        for (int index = 0; index < input.length(); index++) {
            if (input.charAt(index) == ':') {
                colonCount++;
            }
        }
        // A valid address has at most seven colons, so anything with more is rejected before any
        // pattern runs.
        if (colonCount > 7) {

            return false;
        }
        if (IPV6_PATTERN.matcher(input).matches()) {
            return true;
        }
        // With exactly seven colons and not the full form, the only valid shape is six groups with
        // "::" at one end, such as "::1:2:3:4:5:6".
        if (colonCount == 7) {

            return IPV6_HALF_PATTERN.matcher(input).matches();
        }
        // Fewer colons means a compressed form such as "::1" or "fe80::1", where "::" replaces one
        // or more zero groups.
        return IPV6_COMPRESSED_PATTERN.matcher(input).matches();
    }

    public static boolean isValidIp(String ip) {
        return isIPv4Address(ip) || isIPv6Address(ip);
    }

    public static String getStorageInfo() {
        List<StorageVolume> volumes = StorageVolumeRegistry.getStorageVolumes();
        if (volumes == null) {
            return "StorageManager.getStorageVolumes() return null";
        }
        // Presizes the builder at about 80 characters per volume.
        StringBuilder sb = new StringBuilder(volumes.size() * 80);
        sb.append("StorageVolume num : ").append(volumes.size()).append("\n");
        for (StorageVolume sv : volumes) {
            // Null entries are skipped, but they were still counted in the number printed above.
            if (sv == null) continue;
            sb.append(sv.toString()).append("\n");
        }
        // A failing df command contributes its error output or exception message instead of usage
        // figures.
        sb.append("df -h \n" + ShellUtils.execAndRead("df -h"));
        sb.append("df -i \n" + ShellUtils.execAndRead("df -i"));
        return sb.toString();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static File[] createObbDirFromContext(String packageName) {
        Application context = AppContext.getApplication();
        File[] files;
        // Above KitKat (API 19) every external OBB directory is used; earlier versions have only
        // one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            files = context.getObbDirs();
        } else {
            files = new File[] { context.getObbDir() };
        }
        if (files == null) {
            return null;
        }
        List<File> dirs = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            if (files[i] != null) {
                // Each entry becomes a sibling under the same parent, named packageName: the
                // parent of this app's OBB directory plus packageName.
                dirs.add(new File(files[i].getParent(), packageName));
            }
        }
        if (dirs.isEmpty()) {
            return null;
        }
        File[] dirsArray = dirs.toArray(new File[dirs.size()]);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The base context's hidden directory-preparation method is called by reflection,
            // under a different name from API 24 (N) on; its return value is ignored, so the array
            // built here is returned either way.
            ReflectUtils.invoke(context.getBaseContext(), "ensureExternalDirsExistOrFilter", new Class[]{File[].class}, new Object[]{dirsArray});
        } else {
            ReflectUtils.invoke(context.getBaseContext(), "ensureDirsExistOrFilter", new Class[]{File[].class}, new Object[] {dirsArray});
        }
        return dirsArray;

    }

    public static String getDataMd5(byte[] data) {
        // A null array gives the empty string rather than an exception.
        if (data == null) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(data, 0, data.length);
            return toHex(digest.digest());
        } catch (Exception e) {
            DownloadLogger.writeLog("java md5 error {}", e);
        }
        return "";
    }

    private static String toHex(byte[] bytes) {
        final char[]  hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF maps a byte to 0 through 255; byte -1 becomes 255, written "ff",
            // and 0x0A becomes "0a".
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
