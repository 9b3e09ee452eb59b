package com.framework.utils;

import android.os.Environment;

public class SdCardUtils {

    /** True when the primary external storage is mounted for reading and writing. */
    public static boolean checkSDCard() {
        // A read-only mount, removed storage or shared storage all give false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
