package com.framework.helpers;

import android.os.Build;
import android.text.TextUtils;

/**
 * Describes the device's processor for reports.
 */
public class DeviceInfoHelper {

    /** For example "abi:arm64-v8a,armeabi-v7a;hardware:qcom;cores:8". */
    public static String analyze() {
        // Build.SUPPORTED_ABIS lists the most preferred ABI first, so the first entry is the
        // device's primary ABI.
        return "abi:" + TextUtils.join(",", Build.SUPPORTED_ABIS)
                + ";hardware:" + Build.HARDWARE
                + ";cores:" + Runtime.getRuntime().availableProcessors();
    }
}
