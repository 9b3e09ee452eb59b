/*
 * Decides whether the activity behind a context is finishing or destroyed, unwrapping one
 * ContextWrapper layer to find it.
 */
package com.framework.utils;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

/**
 *
 *  android activity的一些扩展功能
 *
 */
public class ActivityUtils {


    /**
     *  判断activity 是否已经被销毁了
     */
    public static boolean  isDestroy(Context context){
        // Only one level of wrapping is checked; a context that is neither an Activity nor
        // directly wraps one counts as not destroyed.
        if(context instanceof  Activity){
            return isDestroy((Activity)context);
        }else if(context instanceof ContextWrapper){
            Context base =  ((ContextWrapper) context).getBaseContext();
            if(base instanceof  Activity){
                return isDestroy((Activity)base);
            }
        }
        return false;
    }

    /**
     * 判断activity 是否已经被销毁了
     */
    public static boolean isDestroy(Activity act) {
        // A null activity counts as destroyed.
        if (act == null) {
            return true;
        }
        // isDestroyed exists from API 17, so older releases can only check isFinishing; the result
        // is true when either call is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return  !( !act.isFinishing() && !act.isDestroyed());
        } else {
            return  act.isFinishing();
        }
    }
}
