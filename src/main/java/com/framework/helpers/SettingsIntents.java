/*
 * Builds bare Intents, with no extras or flags, that open the system screens for date and time,
 * Wi-Fi network picking, and accessibility.
 */
package com.framework.helpers;

import android.content.Intent;
import android.provider.Settings;

/**
 * 系统设置 Intent
 */
public class SettingsIntents {
    /**
     * 系统时间(日期)设置
     */
    public static Intent createSystemDateSetting() {
        return new Intent(Settings.ACTION_DATE_SETTINGS);
    }
    
    /**
     * 系统 网络设置 (Wifi 等)
     */
    public static Intent createNetworkSetting() {
        return new Intent("android.net.wifi.PICK_WIFI_NETWORK");
    }
    
    /**
     * 系统 辅助功能 设置
     */
    public static Intent createAccessibilitySetting() {
        return new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
    }
}
