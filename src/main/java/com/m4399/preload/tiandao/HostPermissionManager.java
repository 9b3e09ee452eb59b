/*
 * Provides a lazily created singleton that checks and requests the two external-storage runtime
 * permissions. requestPermissions stores the listener. It then either reports success at once when
 * nothing is missing, or asks the system using request code 100. The activity must forward its
 * result to onRequestPermissionsResult, which rechecks the grants and calls the stored listener.
 * Below API 23 every check finds nothing missing.
 */
package com.m4399.preload.tiandao;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

/**
 * 权限工具类
 */

public class HostPermissionManager {

    private static HostPermissionManager instance;

    private static final String[] requiredPermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,//读写手机存储的权限
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Holds only the latest listener: a second request made before the first result arrives
     * replaces it, and clear resets it to null.
     */
    private OnGrantPermissionsResultListener listener;
    private long lastRequestTime;


    public static HostPermissionManager getInstance() {
        if (instance == null) {
            instance = new HostPermissionManager();
        }
        return instance;
    }

    public void clear() {
        listener = null;
        lastRequestTime = 0;
    }

    public boolean isHasNecessaryPermissions(Context context) {
        // An empty result string means no required permission is missing.
        return TextUtils.isEmpty(getMissingPermissions(context, requiredPermissions));
    }

    /**
     * 返回值为权限组字符串
     */
    private String getMissingPermissions(Context context, String[] permissions) {
        StringBuilder sb = new StringBuilder();
        // Runtime permissions start at API 23, so below that the result is empty and everything
        // counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return "";
        for (String s : permissions) {
            if (isPermissionMissing(context, s)) {
                // e.g. with only read access missing the result is
                // "android.permission.READ_EXTERNAL_STORAGE," including the trailing comma;
                // callers only test it for emptiness.
                sb.append(s).append(",");
            }
        }
        return sb.toString();
    }


    /**
     * 申请权限的回调
     */
    public void onRequestPermissionsResult(final Activity activity, final int requestCode) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        switch (requestCode) {
            case 100:
                System.currentTimeMillis();
                // Checks the current grants rather than the result arrays, so onSuccess needs both
                // permissions granted at this moment.
                if (TextUtils.isEmpty(getMissingPermissions(activity, requiredPermissions))) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onFailure();
                    }
                }
                break;
        }
    }

    /**
     * 申请权限
     */
    public void requestPermissions(Activity activity, OnGrantPermissionsResultListener listener) {
        this.listener = listener;
        if (!getInstance().isHasNecessaryPermissions(activity)) {
            requestPermissionsFromSystem(activity, requiredPermissions);
        }else{
            // Runs synchronously, before requestPermissions returns, when both permissions are
            // already granted.
            listener.onSuccess();
        }

    }


    @TargetApi(Build.VERSION_CODES.M)
    private void requestPermissionsFromSystem(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        lastRequestTime = System.currentTimeMillis();
        // The request code 100 must match the case in onRequestPermissionsResult, which ignores
        // any other code.
        activity.requestPermissions(permissions, 100);
    }

    private boolean isPermissionMissing(Context context, String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED;

    }

    public interface OnGrantPermissionsResultListener {
        void onSuccess();

        void onFailure();
    }
}
