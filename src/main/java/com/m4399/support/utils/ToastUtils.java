/*
 * Shows a short text message by one of three routes chosen on each call: a system Toast posted on
 * the main thread when the app may post notifications, an overlay WindowToast when it may draw
 * overlays, or a WindowToast attached to an activity otherwise, or when the config flag forces it.
 * The public overloads all lead to the three-argument showToast, which picks the route. The static
 * fields keep the last toast of each route so it can be cancelled or hidden before the next one
 * appears. A lifecycle callback, registered when the class is first loaded, hands each resumed
 * activity to the last activity-route toast.
 */
package com.m4399.support.utils;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;

import common.log.Logger2;
import com.framework.config.ConfigHelper;
import com.framework.utils.ActivityUtils;
import com.framework.utils.ReflectUtils;
import com.m4399.framework.BaseApplication;
import com.m4399.support.config.SupportConfigKey;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class ToastUtils {
    /**
     * Last toast of the activity route; it is hidden before the next one of that route is built.
     * It stays null until that route runs once, so earlier resumes do nothing.
     */
    private static WindowToast activityToast;
    /**
     * Last toast of the overlay route, hidden before a new overlay toast replaces it.
     */
    private static WindowToast overlayToast = null;
    /**
     * Created on the main thread at the first show; it is replaced on every show.
     */
    private static Toast cachedToast = null;

    static {
        // Registered in a static initializer, so it lives from the first use of this class for the
        // rest of the process.
        BaseApplication.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            /**
             * 当Activity 回来时，重绑toast的Context
             */
            @Override
            public void onActivityResumed(Activity activity) {
                if (activityToast != null) {
                    activityToast.rebindContext(activity);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    public static void showToast(Context context, int textResId) {
        String text = "";
        // A null context leaves the text empty, and the delegated call then returns at once on the
        // empty text, so nothing is shown.
        if (context != null) {
            text = context.getString(textResId);
        }
        ToastUtils.showToast(context, text);
    }

    /**
     * Answers whether the app may post notifications, which decides if the system Toast route is
     * used. Below KitKat it answers true and from N it asks NotificationManagerCompat. In between
     * it calls AppOpsManager.checkOpNoThrow by reflection with the OP_POST_NOTIFICATION op, and
     * any reflection failure answers false, which sends the caller on to the window-based routes.
     */
    private static boolean isNotificationEnabled(Context context) {
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return NotificationManagerCompat.from(context).areNotificationsEnabled();
            }

            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;


            Class<?> appOpsClass = null;
            try {
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsClass.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");

                // The field is static, so the argument to get is ignored; the read yields the op
                // code passed first to checkOpNoThrow.
                int value = (int) opPostNotificationValue.get(Integer.class);
                // Only MODE_ALLOWED counts as enabled; every other mode returns false.
                return ((int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            return true;
        }
    }


    public static void showToast(Context context, String text) {
        // The config flag becomes isDeprecated: true sends the toast straight to the
        // activity-window route, false lets the permission checks choose.
        showToast(context, text, ((Boolean) ConfigHelper.getValue(SupportConfigKey.IS_SHOW_NEW_STYLE_TOAST)).booleanValue());
    }

    /**
     * Runs the system Toast route on the main thread through an RxJava Observable, so callers on
     * any thread can use it. The previous toast is cancelled first so messages replace each other
     * instead of queueing, and each time a new Toast is built on the application context.
     */
    private static void showToastOnMainUi(final String text) {
        try {
            Observable.just("runInMainUI").observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                @Override
                public void call(String s) {
                    if (!TextUtils.isEmpty(text)) {
                        if (cachedToast != null) {
                            cachedToast.cancel();
                        }
                        cachedToast = Toast.makeText(BaseApplication.getApplication(), "", Toast.LENGTH_SHORT);
                        // Only on API 25 (7.1.1) the Toast's internal handler is given a
                        // SafeHandlerCallback, reached by reflection through the mTN and mHandler
                        // fields. Any failure there is caught and logged, and the toast is still
                        // shown unpatched.
                        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1) {
                            try {
                                Object tn = ReflectUtils.getFieldValue(cachedToast, "mTN");
                                if (tn != null) {
                                    Object handler = ReflectUtils.getFieldValue(tn, "mHandler");
                                    if (handler != null) {
                                        ReflectUtils.setFieldValue(handler, "mCallback", new SafeHandlerCallback((Handler) handler));
                                    }
                                }
                            } catch (Throwable e) {
                                Logger2.e(e);
                            }
                        }
                        // The text is parsed as HTML, so callers may pass simple markup such as
                        // <b> tags.
                        cachedToast.setText(Html.fromHtml(text));
                        cachedToast.show();
                    }
                }
            }, new Action1<Throwable>() {
                // Errors raised while showing on the main thread end here and are not rethrown.
                @Override
                public void call(Throwable throwable) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets nowType to 3 when isDeprecated is true. Otherwise it is 1 when notifications are
     * allowed, else 2 when overlays may be drawn (Settings.canDrawOverlays from M, the reflective
     * check before M), else 3. Example: flag false, notifications off, API 26 with the overlay
     * permission granted gives 2.
     */
    public static void showToast(Context context, String text, boolean isDeprecated) {
        if (context == null || ActivityUtils.isDestroy(context) || TextUtils.isEmpty(text)) {
            return;
        }
        int nowType = 0;
        if (isDeprecated) {
            nowType = 3;
        } else {
            boolean isNotificationEnabled = isNotificationEnabled(context);
            if (isNotificationEnabled) {
                nowType = 1;
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    nowType = Settings.canDrawOverlays(context) ? 2 : 3;
                } else {
                    nowType = checkOverlayPermission(BaseApplication.getApplication()) ? 2 : 3;
                }
            }
        }

        switch (nowType) {
            case 1:
                showToastOnMainUi(text);
                break;
            case 2:
                // The previous overlay toast is hidden so that only the newest one is visible.
                if (overlayToast != null) {
                    overlayToast.hide();
                }

                Context showOverlayToastContext = context;
                // A non-activity or destroyed context is replaced by the application's current
                // activity; if there is none, or it is destroyed, nothing is shown.
                if (!(showOverlayToastContext instanceof Activity) || ActivityUtils.isDestroy(showOverlayToastContext)) {
                    showOverlayToastContext = BaseApplication.getApplication().getCurActivity();
                }

                if (ActivityUtils.isDestroy(showOverlayToastContext) || showOverlayToastContext == null) {
                    return;
                }

                if (!isSameAppContext(context, showOverlayToastContext)) {
                    return;
                }

                try {
                    // Before Android O the window uses TYPE_TOAST; from O on it uses the overlay
                    // type TYPE_APPLICATION_OVERLAY.
                    int windowType = WindowManager.LayoutParams.TYPE_TOAST;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                        overlayToast = WindowToast.makeToast(showOverlayToastContext, text, windowType);
                    } else {
                        overlayToast = WindowToast.makeToast(showOverlayToastContext, text, windowType);
                    }
                    overlayToast.show();
                } catch (Resources.NotFoundException e) {
                    Logger2.w(e);
                }
                break;
            case 3:
                // Same flow as the overlay route but built with the two-argument makeToast, and
                // the result is kept so the resume callback can rebind it.
                if (activityToast != null) {
                    activityToast.hide();
                }
                Context showActivityToastContext = context;
                if (!(showActivityToastContext instanceof Activity) || ActivityUtils.isDestroy(showActivityToastContext)) {
                    showActivityToastContext = BaseApplication.getApplication().getCurActivity();
                }

                if (ActivityUtils.isDestroy(showActivityToastContext) || showActivityToastContext == null) {
                    return;
                }
                if (!isSameAppContext(context, showActivityToastContext)) {
                    return;
                }
                try {
                    activityToast = WindowToast.makeToast(showActivityToastContext, text);
                    activityToast.show();
                } catch (Resources.NotFoundException e) {
                    Logger2.w(e);
                }
                break;
            default:
                break;

        }
    }

    /**
     * 检查显示悬浮窗口的权限
     */
    private static boolean checkOverlayPermission(Context context) {
        // Overlay check used before M: it calls AppOpsManager.checkOp by reflection with op code
        // 24, the calling uid and this package, and reports true only for MODE_ALLOWED. When the
        // service is missing or any step throws, it answers true, so the overlay route is tried.
        try {
            Object appOpsService = context.getSystemService(Context.APP_OPS_SERVICE);
            if (appOpsService == null) {
                return true;
            }
            Class appOpsClass = appOpsService.getClass();
            Class[] parameterTypes = new Class[3];
            parameterTypes[0] = Integer.TYPE;
            parameterTypes[1] = Integer.TYPE;
            parameterTypes[2] = String.class;
            Method method = appOpsClass.getMethod("checkOp", parameterTypes);
            if (method == null) {
                return true;
            }
            Object[] arguments = new Object[3];
            arguments[0] = 24;
            arguments[1] = Binder.getCallingUid();
            arguments[2] = context.getPackageName();
            int mode = (Integer) method.invoke(appOpsService, arguments);
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception ignore) {
        }
        return true;
    }


    private static boolean isSameAppContext(Context showWindowsToastContext, Context targetShowToastContext) {
        return showWindowsToastContext != null && targetShowToastContext != null
                && targetShowToastContext.getPackageName().equals(targetShowToastContext.getPackageName());
    }

    /**
     * 修复Toast 在7.1.1上的bug。
     */
    private static class SafeHandlerCallback implements Handler.Callback {
        /**
         * The Toast's own internal handler; every message is forwarded to it unchanged.
         */
        private final Handler handler;

        public SafeHandlerCallback(Handler handler) {
            this.handler = handler;
        }

        /**
         * Forwards the message and logs a WindowManager.BadTokenException, raised when the toast's
         * window token is no longer valid, instead of letting it escape. Returning true keeps
         * Handler.dispatchMessage from calling handleMessage a second time.
         */
        @Override
        public boolean handleMessage(Message msg) {
            try {
                handler.handleMessage(msg);
            } catch (WindowManager.BadTokenException e) {
                Logger2.e(e);
            }
            return true;
        }
    }
}
