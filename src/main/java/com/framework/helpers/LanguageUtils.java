/*
 * Decides whether the app should show Thai: a non-empty stored display-language setting wins, and
 * only an empty one falls back to the device locale. The answer is kept in a static field until
 * saveLanguageTag stores a new value.
 */
package com.framework.helpers;

import android.text.TextUtils;

import com.framework.config.ConfigHelper;
import com.framework.config.SysConfigKey;

import java.util.Locale;

public class LanguageUtils {


    private static String getDisplayLanguage() {
        return (String) ConfigHelper.getValue(SysConfigKey.DISPLAY_LANGUAGE);
    }

    /**
     * Null means not yet computed. saveLanguageTag resets it so the next isThai call reads the
     * setting again.
     */
    private static Boolean thaiCache = null;

    public static boolean isThai() {
        if (null != thaiCache)
            return thaiCache;

        String lang = getDisplayLanguage();
        // A stored value other than exactly "th" gives false even when the device locale is Thai.
        if (!TextUtils.isEmpty(lang)) {
            // 用户设置的语言
            if (lang.equals("th")) {
                thaiCache = true;
                return true;
            }
        } else {
            if (Locale.getDefault().getLanguage().equals("th")) {
                thaiCache = true;
                return true;
            }
        }

        thaiCache = false;
        return false;
    }

    /**
     * 保存设置的 languageTag ("" 为不设置)
     */
    public static void saveLanguageTag(String languageTag) {
        if (TextUtils.isEmpty(languageTag)) {
            languageTag = "";
        }
        ConfigHelper.setValue(SysConfigKey.DISPLAY_LANGUAGE, languageTag);
        thaiCache = null;
    }
}
