/*
 * Serves as the common parent of the app's activities, running a fixed onCreate sequence that
 * calls the subclass hooks getLayoutID, initData and initView between status-bar, skin and
 * page-trace setup, and undoing those registrations in onDestroy. Each lifecycle callback is
 * rebroadcast on RxBus as an ActivityEvent, and onResume/onPause pair up to report page analytics
 * and a timed stay duration. A static counter shared by every instance tracks how many activities
 * are started, so the first start after all were stopped posts TAG_ON_APP_REENTER. Subclasses opt
 * into a local broadcast receiver, back-swipe gesture, finish animation and skin support by
 * overriding small hook methods.
 */
package com.m4399.support.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.framework.rxbus.RxBus;
import com.framework.utils.AnalyticsEvents;
import com.framework.utils.DebugLogger;
import com.m4399.framework.BaseApplication;
import com.m4399.support.R;
import com.m4399.support.skin.SkinManager;
import com.m4399.support.utils.StatusBarUtils;
import com.m4399.support.utils.SystemBarUtils;
import com.m4399.support.utils.TextLineCache;
import com.m4399.support.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import event.result.ActivityResultEvent;
import common.log.Logger2;

import java.lang.reflect.Field;
import java.util.HashSet;

import org.json.JSONObject;

import rx.Subscription;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Shared by all BaseActivity instances: incremented in onStart and decremented in onStop, so
     * it counts activities between those two calls.
     */
    private static int startedActivityCount;
    /**
     * Starts true, so the very first onStart in the process also posts the re-enter event.
     */
    private static boolean appInBackground = true;

    /**
     * 当app从后台进入，触发该事件
     */
    protected static final String TAG_ON_APP_REENTER = "tag_on_app_reenter";

    /**
     * Called only from initBackGestureDetector during onCreate; an override supplies a different
     * listener for the back gesture.
     */
    protected SlideRightGestureListener getBackGestureListener() {
        return new SlideRightGestureListener(this);
    }

    private GestureDetector backGestureDetector;

    private BroadcastReceiver broadcastReceiver;

    /**
     * 内容是否已经设置?
     */
    private boolean contentSet = false;

    /**
     * Set at most once by addKeyboardListener and detached in onDestroy.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener;

    private PopupWindowTouchDispatch pwTouchDispatch;

    /**
     * Wall-clock millis of the last onResume, recorded only when getUmengPageEvent is non-empty;
     * zero means no resume has been timed yet.
     */
    private long pageStartTime;

    private PageTrace pageTracer = new PageTrace(this);

    /**
     * True from onResume onward; unlike running, onPause does not clear it, only onDestroy does.
     */
    private boolean resumed = false;

    /**
     * True only between onResume and onPause; slidToRightAction checks it.
     */
    private boolean running;

    /**
     * Makes the host theme reload in reloadThemeIfRecycled run at most once per instance.
     */
    private boolean skinRecycled;

    private BaseFragment currentFragment;

    /**
     * 页面最大停留时间(秒)
     */
    private int maxPageDuration = 600;

    /**
     * Created lazily by registerSubscriber and dropped by unregisterSubscribers; being a HashSet,
     * registering the same Subscription twice keeps a single entry.
     */
    private HashSet<Subscription> subscriptions;


    /**
     * Actions for the receiver from createBroadcastReceiver; null leaves the filter without any
     * action.
     */
    protected String[] createBroadcastReceiverActions() {
        return null;
    }

    /**
     * Returning a non-null receiver makes onCreate register it; the default null registers
     * nothing.
     */
    protected BroadcastReceiver createBroadcastReceiver() {
        return null;
    }

    /**
     * Runs from onCreate; if the hook returns null, no filter is built and nothing is registered.
     */
    private void registerBroadcastReceiver() {
        if (broadcastReceiver == null) {
            broadcastReceiver = createBroadcastReceiver();
            if (broadcastReceiver == null) {
                return;
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        final String[] actions = createBroadcastReceiverActions();
        if (actions != null) {
            for (int i = 0; i < actions.length; i++) {
                intentFilter.addAction(actions[i]);
            }
        }

        // Uses the application-scoped LocalBroadcastManager, so only broadcasts sent through that
        // same manager in this process reach the receiver.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getApplication());
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unregisterBroadcastReceiver() {
        if (broadcastReceiver == null) {
            return;
        }

        // Must use the same application-scoped manager the receiver was registered on; called from
        // onDestroy.
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(BaseApplication.getApplication());
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * The listener only exists after content was set, so the content frame has a child here;
     * removal runs only on JELLY_BEAN and above, where removeOnGlobalLayoutListener exists.
     */
    private void removeGlobalLayoutListener() {
        if (globalLayoutListener == null) {
            return;
        }

        View rootView = ((FrameLayout) findViewById(android.R.id.content)).getChildAt(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
        }
    }

    /**
     * 在窗口可用时适配出现键盘
     */
    private void addKeyboardListener() {
        // Both onContentChanged and onWindowAttributesChanged call this, so the guard keeps a
        // single listener.
        if (globalLayoutListener != null) {
            return;
        }
        // Needs adjustResize mode and KITKAT or above; otherwise the field stays null and a later
        // window attribute change can retry.
        if (isSoftInputAdjustResize() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            globalLayoutListener = SystemBarUtils.resolveHeightOnKeyboardShow(BaseActivity.this);
        }
    }

    protected void addSkinViews() {
    }

    protected void changeSkin() {
        SkinManager.getInstance().changeSkinByActivity(this);
    }

    public synchronized void dismissErrorBar() {
    }

    /**
     * A PopupWindowTouchDispatch returning false swallows the event: it never reaches the window
     * and false is returned. With gestures enabled the event is still dispatched, but the value
     * reported is the gesture detector's rather than the view hierarchy's.
     */
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (pwTouchDispatch != null) {
            if (!pwTouchDispatch.dispatchTouchEvent()) {
                return false;
            }
        }

        boolean result = super.dispatchTouchEvent(ev);
        if (this.isEnableGesture()) {
            return backGestureDetector.onTouchEvent(ev);
        }
        return result;
    }

    @Override
    public void finish() {
        // super.finish runs first and the transition afterwards, since overridePendingTransition
        // takes effect when called right after finish.
        finishWithoutTransition();
        if (isFinishWithTransition()) {
            startFinishTransition();
        }
    }

    public void finishWithoutTransition() {
        super.finish();
    }

    /**
     * Returns the base context's assets rather than those resolved through AppCompatActivity;
     * getSuperAssets exposes the latter.
     */
    @Override
    public AssetManager getAssets() {
        return getBaseContext().getAssets();
    }

    public BaseFragment getCurrentFragment() {
        return this.currentFragment;
    }

    /**
     * onCreate inflates positive IDs via setContentView; zero or negative skips that step.
     */
    protected abstract int getLayoutID();

    public boolean getStatusBarDarkStyle() {
        return true;
    }

    public PageTrace getPageTracer() {
        return pageTracer;
    }

    public JSONObject getPageViewStatAttrs() {
        return null;
    }

    public AssetManager getSuperAssets() {
        return super.getAssets();
    }

    protected String getUmengPageEvent() {
        return null;
    }

    /**
     * Empty when no title is set, which makes onResume and onPause skip page analytics; onCreate
     * starts with an empty title.
     */
    protected String getUmengPageTitle() {
        if (!TextUtils.isEmpty(getTitle())) {
            return getTitle().toString();
        } else {
            return "";
        }
    }

    /**
     * Called from onCreate before any layout is set; the null check runs only if an override calls
     * super.
     */
    protected void initData(Intent intent) {
        if (intent == null) {
            throw new IllegalArgumentException("intent should not be null");
        }
    }

    protected abstract void initView(Bundle savedInstanceState);

    protected boolean isEnableGesture() {
        return true;
    }

    public boolean isFinishWithTransition() {
        return true;
    }

    protected boolean isSupportChangeSkin() {
        return true;
    }

    public boolean isRunning() {
        return this.running;
    }

    /**
     * 判定当前输入法窗口是否使用 WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE 模式
     */
    private boolean isSoftInputAdjustResize() {
        // Masking keeps only the adjust bits, so ADJUST_RESIZE combined with a state flag such as
        // STATE_HIDDEN still compares equal to ADJUST_RESIZE.
        return (getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST) == WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

    /**
     * 将内容布局延伸到状态栏
     */
    protected void resolveContentImmersiveMode() {
        StatusBarUtils.expandLayoutContentToStatusBar(this);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        DebugLogger.logTraceFunc(this);
        super.onActivityResult(requestCode, resultCode, data);
        // Broadcast to every RxBus subscriber first, then forwarded directly to the fragment set
        // via setCurrentFragment.
        RxBus.get().post("onActivityResult", new ActivityResultEvent(requestCode, resultCode, data));
        if (this.getCurrentFragment() != null) {
            this.getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        }

    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    public void onContentChanged() {
        super.onContentChanged();
        // Marks content as set so later window attribute changes may install the keyboard
        // listener, then tries to install it now.
        this.contentSet = true;
        this.addKeyboardListener();
    }

    /**
     * Order matters: initData runs before the layout is set, skin binding follows the layout but
     * precedes initView, addSkinViews and changeSkin, and the create event is posted last, after
     * the receiver is registered.
     */
    protected void onCreate(Bundle savedInstanceState) {
        DebugLogger.logTraceFunc(this);
        super.onCreate(savedInstanceState);

        // 初始化返回手势
        initBackGestureDetector();

        // 设置默认的背景颜色
        boolean changeBdSkinColor = obtainStyledAttributes(com.android.internal.R.styleable.Window)
            .getBoolean(5, false);
        // When the window style attribute read above is false, the decor view gets this module's
        // window_background colour; otherwise the theme's own background stays.
        if (!changeBdSkinColor) {
            getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.window_background));
        }

        // Acts only when savedInstanceState is non-null, that is when the activity is being
        // recreated.
        reloadThemeIfRecycled(savedInstanceState);
        // Goes through the setTitle override, so the page tracer learns the empty title before
        // onActivityCreate.
        this.setTitle("");
        pageTracer.onActivityCreate(savedInstanceState);
        // Throws IllegalArgumentException for a null launching intent unless an override skips
        // super.
        this.initData(this.getIntent());
        resolveContentImmersiveMode();
        StatusBarUtils.setStatusBarDarkStyle(this, getStatusBarDarkStyle());
        // 适配虚拟导航栏
        StatusBarUtils.fitsNavigationBar(this);
        int layoutID = getLayoutID();
        if (layoutID > 0) {
            this.setContentView(layoutID);
        }

        if (isSupportChangeSkin()) {
            SkinManager.getInstance().bindByActivity(this);
        }

        this.initView(savedInstanceState);
        this.addSkinViews();
        this.changeSkin();

        registerBroadcastReceiver();

        RxBus.get().post("onActivityCreate", new ActivityEvent(this, savedInstanceState));
    }

    protected void onDestroy() {
        DebugLogger.logTraceFunc(this);
        // dismissErrorBar runs before super.onDestroy; the remaining steps undo what onCreate and
        // onContentChanged set up.
        dismissErrorBar();
        super.onDestroy();

        removeGlobalLayoutListener();

        resumed = false;

        unregisterBroadcastReceiver();
        // Makes the input method manager drop any references to this activity's views.
        clearInputMethodServedViews(this);

        TextLineCache.clearTextLineCache();

        unregisterSubscribers();

        if (isSupportChangeSkin()) {
            SkinManager.getInstance().unBindByActivity(this);
        }

        currentFragment = null;
    }

    protected void onNewIntent(Intent intent) {
        DebugLogger.logTraceFunc(this);
        super.onNewIntent(intent);
        RxBus.get().post("onActivityNewIntent", new ActivityEvent(this, intent));
    }

    protected void onPause() {
        DebugLogger.logTraceFunc(this);
        super.onPause();
        // Cleared before the pause event is posted, so subscribers already see isRunning() as
        // false.
        running = false;
        RxBus.get().post("onActivityPause", new ActivityEvent(this));
        if (!TextUtils.isEmpty(getUmengPageTitle())) {
            AnalyticsEvents.onPageEnd(getUmengPageTitle());
            AnalyticsEvents.onPause(this);
        }
        if (!TextUtils.isEmpty(getUmengPageEvent())) {
            // Zero means no timed resume happened; otherwise the timestamp from the last resume is
            // used.
            if (pageStartTime != 0) {
                long end = System.currentTimeMillis();
                // Whole seconds by integer division: a stay of 12,750 ms gives 12 and is reported,
                // while 601 seconds or more exceeds the default limit of 600 and is only logged.
                long delta = (end - pageStartTime) / 1000;
                Logger2.i(getUmengPageEvent() + " page_duration: " + delta);
                // 超过最大停留时间的不计入统计
                if (delta <= maxPageDuration) {
                    // The cast to int is exact here because delta is at most maxPageDuration.
                    MobclickAgent.onEventValue(this, getUmengPageEvent(), null, (int) delta);
                }
            }
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Second chance to trigger the theme reload; skinRecycled prevents a repeat if onCreate
        // already did it.
        reloadThemeIfRecycled(savedInstanceState);
    }

    protected void onResume() {
        DebugLogger.logTraceFunc(this);
        super.onResume();
        // Both flags are set before the resume event, so subscribers see the activity as running.
        running = true;
        resumed = true;

        pageTracer.onActivityResume();
        RxBus.get().post("onActivityResume", new ActivityEvent(this));

        if (!TextUtils.isEmpty(getUmengPageTitle())) {
            AnalyticsEvents.onPageStart(getUmengPageTitle());
            AnalyticsEvents.onResume(this);
        }
        if (!TextUtils.isEmpty(getUmengPageEvent())) {
            // Read by the matching onPause to compute the stay duration.
            pageStartTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void onStart() {
        DebugLogger.logTraceFunc(this);
        // Counted before super.onStart. Example: launching A gives 1 and posts the event; starting
        // B on top gives 2 before A's onStop drops it to 1, so no event; stopping both returns 0
        // and marks the app as backgrounded.
        startedActivityCount++;
        if (appInBackground == true && startedActivityCount == 1) {
            appInBackground = false;
            RxBus.get().post(TAG_ON_APP_REENTER, "on app reEnter");
        }
        super.onStart();
    }

    @Override
    protected void onStop() {
        DebugLogger.logTraceFunc(this);
        startedActivityCount--;
        // A check below one rather than equal to zero also marks the app as backgrounded if the
        // count went negative.
        if (startedActivityCount < 1) {
            appInBackground = true;
        }
        super.onStop();
    }

    public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
        // 窗口属性变更时,在内容已设置的情况下重新注册键盘监听
        if (this.contentSet) {
            this.addKeyboardListener();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DebugLogger.logTraceFunc(this);
        super.onWindowFocusChanged(hasFocus);
    }

    /**
     * Null is ignored; registered subscriptions are unsubscribed in onDestroy.
     */
    public void registerSubscriber(Subscription subscription) {
        if (subscription == null) {
            return;
        }
        if (subscriptions == null) {
            subscriptions = new HashSet<>();
        }

        subscriptions.add(subscription);
    }

    public void setCurrentFragment(BaseFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    protected void setMaxPageDuration(int maxPageDuration) {
        // Non-positive values are ignored and the previous limit, 600 seconds by default, stays.
        if (maxPageDuration > 0) {
            this.maxPageDuration = maxPageDuration;
        }
    }

    /**
     * Passing null stops intercepting touches.
     */
    public void setPwTouchDispatch(PopupWindowTouchDispatch pwTouchDispatch) {
        this.pwTouchDispatch = pwTouchDispatch;
    }

    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Both setTitle overloads pass the resolved title, or an empty string when it is null, to
        // the page tracer.
        pageTracer.onSetActivityTitle(getTitle() == null ? "" : getTitle().toString());
    }

    public void setTitle(int titleId) {
        super.setTitle(titleId);
        pageTracer.onSetActivityTitle(getTitle() == null ? "" : getTitle().toString());
    }

    /**
     * 初始化返回手势监听
     */
    private void initBackGestureDetector() {
        // Built once per instance, with the application context and the listener from
        // getBackGestureListener.
        if (backGestureDetector == null) {
            backGestureDetector = new GestureDetector(this.getApplicationContext(), getBackGestureListener());
        }
    }

    public void showNetErrorBar(String msg, int imageRes) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (BaseActivity.this.isFinishing()) {
                    return;
                }

                if (!BaseActivity.this.contentSet) {
                    return;
                }

                // isDestroyed() 需要 API 17
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    if (BaseActivity.this.isDestroyed()) {
                        return;
                    }
                }

                if (!BaseActivity.this.resumed) ;
            }
        });
    }

    protected void slidToRightAction() {
        // Finishes only while resumed, so a gesture arriving after onPause does nothing.
        if (this.running) {
            this.finish();
        }
    }

    public void startActivity(Intent intent) {
        // The tracer is notified even if the launch then fails; any exception, such as no matching
        // activity, is caught and shown as a toast instead of crashing.
        pageTracer.onActivityStartActivity(intent);
        try {
            super.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(this, "打开页面失败");
        }
    }

    public void startActivityForResult(Intent intent, int requestCode) {
        // Same handling as startActivity, with the request code passed through.
        pageTracer.onActivityStartActivity(intent);
        try {
            super.startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.showToast(this, "打开页面失败");
        }
    }

    /**
     * Defaults slide out to the right; the extras bundle_key_finish_exit_anim and
     * bundle_key_finish_enter_anim override each name. Names are resolved as anim resources of
     * this package, and getIdentifier returns 0 for an unknown name, which
     * overridePendingTransition treats as no animation.
     */
    public void startFinishTransition() {
        Intent intent = this.getIntent();
        String exitAnimName = "m4399_navigtor_pop_right_out";
        String enterAnimName = "m4399_navigtor_pop_right_in";
        if (intent != null && this.getIntent().getExtras() != null) {
            String exitAttr = this.getIntent().getExtras().getString("bundle_key_finish_exit_anim");
            String enterAttr = this.getIntent().getExtras().getString("bundle_key_finish_enter_anim");
            if (!TextUtils.isEmpty(exitAttr)) {
                exitAnimName = exitAttr;
            }

            if (!TextUtils.isEmpty(enterAttr)) {
                enterAnimName = enterAttr;
            }
        }

        int inAnimationID = getResources().getIdentifier(enterAnimName, "anim", this.getPackageName());
        int exitAnimationID = getResources().getIdentifier(exitAnimName, "anim", this.getPackageName());
        overridePendingTransition(inAnimationID, exitAnimationID);
    }

    public void startFragment(Fragment fragment) {
        // All overloads funnel into startFragment(Fragment, int, Bundle, String), defaulting the
        // container to R.id.fragment_container and the bundle and tag to null.
        startFragment(fragment, null, null);
    }

    public void startFragment(Class<? extends Fragment> fragmentClazz) {
        startFragment(fragmentClazz, null);
    }

    public void startFragment(Class<? extends Fragment> fragmentClazz, Bundle bundle) {
        startFragment(fragmentClazz, R.id.fragment_container, bundle);
    }

    public void startFragment(Class<? extends Fragment> fragmentClazz, int layoutId, Bundle bundle) {
        Fragment fragment = null;
        try {
            // Needs an accessible no-argument constructor; on failure the stack trace is printed
            // and no fragment is shown.
            fragment = fragmentClazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        if (fragment != null) {
            startFragment(fragment, layoutId, bundle);
        }
    }

    public void startFragment(Fragment fragment, Bundle bundle) {
        startFragment(fragment, bundle, null);
    }

    public void startFragment(Fragment fragment, int layoutId, Bundle bundle) {
        startFragment(fragment, layoutId, bundle, null);
    }

    public void startFragment(Fragment fragment, Bundle bundle, String tag) {
        startFragment(fragment, R.id.fragment_container, bundle, tag);
    }

    public void startFragment(Fragment fragment, int layoutId, Bundle bundle, String tag) {
        if (fragment == null) {
            throw new IllegalArgumentException("fragment should not be null");
        } else {
            // The bundle, even null, replaces any arguments set on the fragment earlier.
            fragment.setArguments(bundle);
            FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
            transaction.replace(layoutId, fragment, tag);
            // Allowing state loss lets the replace commit after state is saved;
            // executePendingTransactions then attaches the fragment before the method returns.
            transaction.commitAllowingStateLoss();
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * Unsubscribes every registered subscription and discards the set, so a later
     * registerSubscriber starts a fresh one.
     */
    protected void unregisterSubscribers() {
        if (subscriptions == null) {
            return;
        }

        for (Subscription item : subscriptions) {
            if (item != null) {
                item.unsubscribe();
            }
        }
        subscriptions.clear();
        subscriptions = null;
    }

    /**
     * 页面被回收后重建时重新加载主题
     */
    private void reloadThemeIfRecycled(Bundle savedInstanceState) {
        if (savedInstanceState == null) return;

        // Both onCreate and onRestoreInstanceState call this, so skinRecycled keeps the host
        // "reloadTheme" call to one per instance.
        if (SkinManager.getInstance().isRecycle(this) && !skinRecycled) {
            skinRecycled = true;
            BaseApplication.getApplication().excHostFunc("reloadTheme");
        }
    }

    /**
     * Reads private InputMethodManager fields by reflection and nulls those holding a view of this
     * context; once one matches, every later field in the list is nulled whatever its view's
     * context. A field missing on the running platform throws, is caught and skipped.
     */
    private void clearInputMethodServedViews(Context ctx) {
        if (ctx == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }

        // Three field names are tried below M and four on M and above.
        String fieldName[] = new String[]{"mServedView", "mCurRootView", "mNextServedView"};
        // Android M 及以上多清理一个字段
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fieldName = new String[]{"mServedView", "mCurRootView", "mNextServedView", "mLastSrvView"};
        }
        boolean selfFind = false;
        for (String s : fieldName) {

            try {
                Field servedViewField = imm.getClass().getDeclaredField(s);
                if (servedViewField == null) {
                    continue;
                }

                if (!servedViewField.isAccessible()) {
                    servedViewField.setAccessible(true);
                }
                Object ret = servedViewField.get(imm);
                // instanceof already rejects null, so both empty and non-View fields are skipped.
                if (ret == null || !(ret instanceof View)) {
                    continue;
                }
                if (((View) ret).getContext() == ctx || selfFind) {
                    servedViewField.set(imm, null);
                    selfFind = true;
                }
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Installed through setPwTouchDispatch and consulted first by dispatchTouchEvent.
     */
    public interface PopupWindowTouchDispatch {

        /**
         * 自定义PopupWindow的执行方法
         *
         * @return 表示是否需要继续向里面分发
         */
        boolean dispatchTouchEvent();
    }
}
