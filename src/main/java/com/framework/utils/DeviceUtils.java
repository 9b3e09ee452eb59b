/*
 * Gathers device facts for the app: model name, screen size, telephony and network identifiers,
 * battery level, an OS version label and SIM presence. All methods are static, and several read
 * the process-wide application from AppContext instead of taking a Context. The telephony lookups
 * check READ_PHONE_STATE at runtime only on API 23 and later. getImei, getImsi, getWifiMacAddress
 * and getAndroidId catch failures and return a string rather than null. getUniqueID chains them: a
 * usable IMEI first, then the Wi-Fi MAC, then the Android ID. The MAC lookup falls back from
 * WifiInfo to the wlan0 network interface and then to the sysfs address file.
 */
package com.framework.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import common.log.Logger2;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceUtils {

    /**
     * 获取设备名字
     *
     * @return 设备名字
     */
    public static String getDeviceName() {
        // A non-empty "model" value in model.json at the root of external storage overrides the
        // system model. A missing file or an empty value leaves this empty, so the Build.MODEL
        // fallback below applies.
        String modelName = "";
        String configPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "model.json";
        File configFile = new File(configPath);
        if (configFile.exists()) {
            String readContent = FileUtils.readFile(configPath);
            String name = JsonUtils.getString("model", JsonUtils.parseJSONObjectFromString(readContent));
            if (!TextUtils.isEmpty(name)) {
                modelName = name;
            }
        }
        if (TextUtils.isEmpty(modelName)) {
            modelName = android.os.Build.MODEL;
        }
        return modelName;
    }

    /**
     * Returns the shorter screen side, so the result does not change with orientation. A 1080x1920
     * display gives 1080 in portrait and in landscape alike.
     */
    public static int getDeviceWidthPixelsAbs(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return width < height ? width : height;
    }

    public static int getDeviceWidthPixels(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getDeviceHeightPixels(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    @SuppressLint("MissingPermission")
    public static String getImei() {
        String imei = "";

        // Below API 23 the permission is granted at install time, so only newer releases need the
        // runtime check. Without the grant the IMEI stays empty.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || AppContext.getApplication().checkPermission(Manifest.permission.READ_PHONE_STATE,
                android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager tm = (TelephonyManager) AppContext.getApplication()
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId;
            // getDeviceId can still throw, for example a SecurityException. The failure is logged
            // and treated as no IMEI, and a null result also leaves the empty string.
            try {
                deviceId = tm.getDeviceId();
            } catch (Throwable ignored) {
                Logger2.w(ignored);
                deviceId = "";
            }
            if (deviceId != null) {
                imei = deviceId;
            }
        }
        return imei;
    }

    @SuppressLint("MissingPermission")
    public static String getImsi() {
        String imsi = "";

        // Same gate as getImei: on API 23 and later, a missing READ_PHONE_STATE grant returns ""
        // before the telephony service is touched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AppContext.getApplication().checkPermission(Manifest.permission.READ_PHONE_STATE,
                    android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }
        }
        Context context = AppContext.getApplication().getApplicationContext();
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            imsi = tm.getSubscriberId();
        } catch (Throwable ignored) {
            Logger2.e(ignored);
        }
        // A thrown lookup leaves the initial "", and a null subscriber ID is also mapped to "", so
        // callers get a non-null string.
        return imsi != null ? imsi : "";
    }

    /**
     * Scans the network interfaces for one named wlan0 (in any case) and formats its hardware
     * address. getWifiMacAddress depends on the two empty results differing. Null means no wlan0
     * was found or enumeration failed, which sends the caller on to the sysfs file. "" means wlan0
     * exists but reports no address.
     */
    private static String getWlanMacAddress() {
        String macAddress;

        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] mac = intf.getHardwareAddress();
                if (mac == null) {
                    return "";
                }

                StringBuilder buf = new StringBuilder();
                for (byte aMac : mac) {
                    // The byte is boxed as a Byte, and the formatter adds 256 to negative bytes,
                    // so 0xAB prints as "AB" rather than a sign-extended value. Each pair gets a
                    // trailing colon, and the last one is trimmed below.
                    buf.append(String.format("%02X:", aMac));
                }

                if (buf.length() > 0) {
                    buf.deleteCharAt(buf.length() - 1);
                }
                macAddress = buf.toString();
                return macAddress;
            }
        } catch (Exception ignored) {
            Logger2.w(ignored);
        }
        return null;
    }

    /**
     * Reads the address text from wlan0's sysfs entry with Wi-Fi switched on for the duration, and
     * returns "" when the file does not exist. The finally block re-enables Wi-Fi only if its
     * prior state was WIFI_STATE_ENABLED; any other prior state ends with Wi-Fi turned off.
     */
    private static String readWlanMacFromFile(WifiManager wifiManager) throws Exception {
        String mac = "";
        int tempState = wifiManager.getWifiState();
        wifiManager.setWifiEnabled(true);
        try {
            File addressFile = new File("/sys/class/net/wlan0/address");
            if (!addressFile.exists()) {
                return mac;
            }
            FileInputStream fileInputStream = new FileInputStream(addressFile);
            mac = readStreamToString(fileInputStream);
            fileInputStream.close();
        } finally {
            // restore the previous wifi state
            wifiManager.setWifiEnabled(WifiManager.WIFI_STATE_ENABLED == tempState);
        }
        return mac;
    }

    /**
     * Decodes the whole stream as UTF-8 in 2048-char chunks and closes the stream itself even when
     * reading fails. A null stream yields the literal "No Contents" instead of throwing.
     */
    private static String readStreamToString(InputStream is) throws IOException {
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[2048];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }

            String line = writer.toString();
            return line;
        } else {
            return "No Contents";
        }
    }

    @SuppressLint("MissingPermission")
    public static String getWifiMacAddress() {
        String mac = "";

        Context context = AppContext.getApplication();

        // Above API 28 the method returns "" without querying anything.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            return "";
        }

        NetworkInfo network = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            network = connectivityManager.getActiveNetworkInfo();
        }

        // On API 23 and later, an active connection that is not Wi-Fi (for example mobile data)
        // returns "". With no active network at all, the lookup still goes ahead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (network != null && network.getType() != ConnectivityManager.TYPE_WIFI) {
                return "";
            }
        }

        try {

            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            mac = wifiInfo.getMacAddress();

            // Android reports this fixed value when the real address is hidden. The fallbacks run
            // in order: the wlan0 interface, then the sysfs file only when no wlan0 was found. If
            // both come back empty, the fixed value is restored so callers can recognise it.
            if ("02:00:00:00:00:00".equals(mac)) {
                mac = getWlanMacAddress();

                if (mac == null) {
                    mac = readWlanMacFromFile(wifiManager);
                }

                if (TextUtils.isEmpty(mac)) {
                    mac = "02:00:00:00:00:00";
                }
            }

            if (!TextUtils.isEmpty(mac)) {
                // Accepts exactly six hex pairs joined all by colons or all by hyphens.
                // "AA:BB:CC:DD:EE:FF" passes, while "AA-BB:CC:DD:EE:FF" or a five-pair value
                // becomes "".
                Pattern compile = Pattern
                        .compile("^[a-fA-F0-9]{2}((-[a-fA-F0-9]{2}){5}|(:[a-fA-F0-9]{2}){5})$");
                Matcher m = compile.matcher(mac);
                if (!m.find()) {
                    mac = "";
                }
            }

        } catch (Throwable ignored) {
            // Any failure keeps whatever mac held at that point, and a null is then mapped to "".
            Logger2.i(ignored);
        }

        if (mac == null) {
            mac = "";
        }

        return mac;
    }

    /**
     * 获取设备电池电量
     *
     * @return 设备电池电量
     */
    public static float getBatteryLevel() {
        float fBatteryLevel = 0;
        // Registering a null receiver returns the sticky ACTION_BATTERY_CHANGED broadcast without
        // subscribing to it.
        Intent intent = AppContext.getApplication().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return 0;
        } else {
            int rawlevel = intent.getIntExtra("level", -1);
            int scale = intent.getIntExtra("scale", -1);
            // The percentage is level / scale * 100 in float: level 45 of scale 100 gives 45.0,
            // and level 3 of scale 4 gives 75.0. If either extra is missing, 50 is returned in
            // place of a reading.
            if (rawlevel != -1 && scale != -1) {
                fBatteryLevel = (float) rawlevel / scale * 100f;
            } else {
                fBatteryLevel = 50f;
            }
        }
        return fBatteryLevel;
    }

    public static String getAndroidId() {
        String androidId = "";
        try {
            // Any Throwable from the settings lookup is logged and leaves the empty string.
            androidId = androidId
                    + Settings.Secure.getString(AppContext.getApplication().getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
            Logger2.w(ignored);
        }

        if (androidId == null) {
            androidId = "";
        }

        return androidId;
    }

    /**
     * Picks an identifier in order of preference: the IMEI when usable, otherwise the Wi-Fi MAC,
     * otherwise the Android ID read straight from Settings.Secure.
     */
    @SuppressLint("MissingPermission")
    public static String getUniqueID() {
        Context context = AppContext.getApplication();

        String deviceId = "";

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkPermission(Manifest.permission.READ_PHONE_STATE,
                        android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED) {
                    deviceId = tm.getDeviceId();
                }
            } else {
                deviceId = tm.getDeviceId();
            }

        } catch (Exception ignored) {
            Logger2.w(ignored);
        }
        deviceId = deviceId == null ? "" : deviceId;

        // An IMEI counts as usable when it is all digits and not numerically zero, so
        // "000000000000000" is rejected. A value with other characters counts when it does not
        // contain "unknow".
        if (!TextUtils.isEmpty(deviceId)) {
            if (deviceId.matches("[0-9]+")) {
                if (Long.valueOf(deviceId) != 0)
                    return deviceId;
            } else {
                if (!deviceId.contains("unknow"))
                    return deviceId;
            }
        }


        String wlanMacAddress = getWifiMacAddress();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // getWifiMacAddress returns "" on API 29 and later, for non-Wi-Fi connections and on
        // failure. Those cases, and the hidden-address placeholder, fall through to the Android
        // ID.
        if (TextUtils.isEmpty(wlanMacAddress) ||
                "02:00:00:00:00:00".equals(wlanMacAddress)) {
            return androidId;
        }

        // A MAC whose pairs are all decimal digits is checked for being all zero.
        // "00:00:00:00:00:00" becomes "000000000000", parses to 0 and falls back to the Android
        // ID, while "00:11:22:33:44:55" is returned as is. Any hex letter means the MAC is
        // returned directly.
        String replace = wlanMacAddress.replace(":", "");
        if (replace.matches("[0-9]+")) {

            if (Long.valueOf(replace) == 0) {
                return androidId;
            } else {
                return wlanMacAddress;
            }
        } else {
            return wlanMacAddress;
        }

    }

    /**
     * Maps an API level to its release label, for example 23 to "6.0" and 29 to "10".
     */
    public static String getOSVersionNameByVersionCode(int versionCode) {
        String versionName = "4.4";
        switch (versionCode) {
            case 3: {
                versionName = "1.5";
                break;
            }
            case 4: {
                versionName = "1.6";
                break;
            }
            case 5: {
                versionName = "2.0";
                break;
            }
            case 6: {
                versionName = "2.0.1";
                break;
            }
            case 7: {
                versionName = "2.1";
                break;
            }
            case 8: {
                versionName = "2.2";
                break;
            }
            case 9: {
                versionName = "2.3";
                break;
            }
            case 10: {
                versionName = "2.3.3";
                break;
            }
            case 11: {
                versionName = "3.0";
                break;
            }
            case 12: {
                versionName = "3.1";
                break;
            }
            case 13: {
                versionName = "3.2";
                break;
            }
            case 14: {
                versionName = "4.0";
                break;
            }
            case 15: {
                versionName = "4.0.3";
                break;
            }
            case 16: {
                versionName = "4.1";
                break;
            }
            case 17: {
                versionName = "4.2";
                break;
            }
            case 18: {
                versionName = "4.3";
                break;
            }
            // Levels 19 and 20 both keep the initial "4.4".
            case 19:
                break;
            case 20: {
                break;
            }
            case 21:
                versionName = "5.0";
                break;
            case 22:
                versionName = "5.1";
                break;
            case 23:
                versionName = "6.0";
                break;
            case 24:
                versionName = "7.0";
                break;
            case 25:
                versionName = "7.1";
                break;
            case 26:
                versionName = "8.0";
                break;
            case 27:
                versionName = "8.1";
                break;
            case 28:
                versionName = "9.0";
                break;
            case 29:
                versionName = "10";
                break;
            case 30:
                versionName = "11";
                break;
            default:
                // Any other level, including those below 3 and above 30, reports the release
                // string of the device the code runs on rather than a value derived from
                // versionCode. An empty release string becomes "unknow".
                String releaseVersion = android.os.Build.VERSION.RELEASE;
                if (TextUtils.isEmpty(releaseVersion)) {
                    releaseVersion = "unknow";
                }
                versionName = releaseVersion;
        }
        return versionName;
    }


    /**
     * Treats a SIM as present when a card is inserted, even while it is locked by PIN, PUK or
     * network lock. Absent, unknown and any state not listed return false.
     */
    public static boolean hasSimCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int simState = tm.getSimState();
        boolean result = false;
        switch (simState) {
            case TelephonyManager.SIM_STATE_ABSENT:
                result = false; // 没有SIM卡
                break;
            case TelephonyManager.SIM_STATE_UNKNOWN:
                result = false;
                break;
            case TelephonyManager.SIM_STATE_PIN_REQUIRED:
            case TelephonyManager.SIM_STATE_PUK_REQUIRED:
            case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
            case TelephonyManager.SIM_STATE_READY:
                result = true;
                break;
        }
        return result;
    }

    public static boolean isXiaoMiDevice() {
        // This is a case-sensitive prefix match on the manufacturer field, so a manufacturer
        // string with different capitalisation returns false.
        return android.os.Build.MANUFACTURER.startsWith("Xiaomi");
    }
}
