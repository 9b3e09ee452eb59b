/*
 * Base class for the app's fragments: it wraps the subclass's layout in a shared outer view, with
 * or without a toolbar, and tracks when the page is really visible to the user. That visibility
 * drives analytics, page tracing and the visibility hints of nested child fragments. onCreate
 * merges the activity's extras with the fragment arguments, passes them to initData and registers
 * an optional local broadcast receiver. onCreateView inflates the outer view and, unless creation
 * waits for first visibility, calls onCreateViewA to add the content and run initView. onResume,
 * onPause and setUserVisibleHint feed onFragmentVisible, which drops repeated states and reaches
 * subclasses through onUserVisible; receivers and Rx subscriptions are released in onDestroy.
 */
package com.m4399.support.controllers;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.framework.utils.AnalyticsEvents;
import com.framework.utils.DebugLogger;
import com.m4399.framework.BaseApplication;
import com.m4399.support.R;
import com.m4399.support.skin.SkinManager;
import com.m4399.support.utils.StatusBarUtils;
import com.umeng.analytics.MobclickAgent;

import common.log.Logger2;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import rx.Subscription;

public abstract class BaseFragment extends Fragment {
    /**
     * Root of the subclass's own layout, set in onCreateViewA once it has been added inside
     * mainView.
     */
    protected ViewGroup mainViewLayout;
    /**
     * Either found in mainView by inflateToolBarMenu or borrowed from a parent BaseFragment by
     * getToolBar; toolBarFromParent records the second case.
     */
    private Toolbar toolBar;
    private boolean toolBarFromParent;

    private BroadcastReceiver broadcastReceiver;
    /**
     * Rx subscriptions, created lazily by registerSubscriber; onDestroy unsubscribes all of them
     * and drops the set.
     */
    private HashSet<Subscription> subscribers;

    protected View mainView; // 模版View, 容器外层View
    /**
     * Becomes true only at the end of onCreateViewA; until then onFragmentVisible records
     * visibility but does not call onUserVisible.
     */
    private boolean viewCreated = false;

    /**
     * Wall-clock millis of the last change to visible, stored only when getUmengPageEvent returns
     * a name.
     */
    private long pageStartTime;
    /**
     * Last visibility handled by onFragmentVisible, used to ignore repeated notifications of the
     * same state.
     */
    private boolean userVisible;
    /**
     * These three are saved by onCreateView so onCreateViewA can run later from onFragmentVisible
     * when view creation is deferred.
     */
    private LayoutInflater layoutInflater;
    private ViewGroup containerGroup;
    private Bundle savedViewBundle;

    /**
     * Last child list read through reflection, kept as a fallback for calls where reflection
     * fails.
     */
    private List<Fragment> mChildFragments;
    /**
     * Each child's visibility hint, captured when this fragment was hidden, so that only those
     * children are shown again.
     */
    private HashMap<Fragment, Boolean> mChildVisibleStates;

    private String title = "";
    private PageTracer pageTracer = new PageTracer(this);
    /**
     * True between onResume and onPause; child fragments read it through isParentFragmentVisible.
     */
    private boolean pageRunning;
    /**
     * Upper bound in seconds for a reported page duration; longer stays are not sent.
     */
    private int maxPageDuration = 600;

    protected boolean isOnVisibleCreateView = false;//设置是否在可见的时候才创建UI

    public BaseFragment() {
        DebugLogger.logTraceFunc(this);
    }

    protected void addSkinViews() {
        // A toolbar borrowed from the parent is skinned by the parent fragment, so it is not
        // registered a second time here.
        if (toolBarFromParent) {
            return;
        }
        if (getToolBar() != null) {
            SkinManager.getInstance().addSkinViewByFragment(this, getToolBar());
        }
    }

    public void addSubFragment(Fragment fragment, int fragmentID, Bundle bundle, String tag) {
        if (fragment == null) {
            throw new IllegalArgumentException("fragment should not be null");
        }
        fragment.setArguments(bundle);
        // replace removes whatever occupied the container. commitAllowingStateLoss lets this run
        // after the state is saved, but the change can then be lost on restore.
        // executePendingTransactions makes the child attached by the time this method returns.
        getChildFragmentManager().beginTransaction().replace(fragmentID,fragment,tag).commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    protected void changeSkin() {
        SkinManager.getInstance().changeSkinByFragment(this);
    }

    protected TextView getMiddleToolBar() {
        TextView text = (TextView) mainView.findViewById(R.id.toolbar_middle_title);
        return text;
    }

    public PageTracer getPageTracer() {
        return pageTracer;
    }

    public String getTitle() {
        // An explicit title wins; otherwise the toolbar title is used, and with neither the empty
        // string is returned.
        if (TextUtils.isEmpty(title)) {
            if (toolBar != null && !TextUtils.isEmpty(toolBar.getTitle())) {
                return toolBar.getTitle().toString();
            }
            return title;
        }
        return title;
    }

    public Toolbar getToolBar() {
        if (toolBar != null) {
            return this.toolBar;
        }

        // Without a BaseFragment parent there is nothing to borrow, so a null toolbar stays null
        // and the lookup is tried again on the next call.
        if (getParentFragment() == null
                || getParentFragment() instanceof BaseFragment == false) {
            return this.toolBar;
        }

        // The parent's getToolBar may itself borrow from its own parent, so nested fragments end
        // up sharing the nearest ancestor's toolbar. The result is cached here.
        this.toolBar = ((BaseFragment) getParentFragment()).getToolBar();
        this.toolBarFromParent = true;
        return this.toolBar;
    }

    protected String getUmengPageEvent() {
        return null;
    }

    /** 页面Pager统计名称 */
    protected String getUmengPageTitle() {
        if (getContext() != null){
            if (!TextUtils.isEmpty(getContext().getUmengPageTitle())){
                return "";
            }
        }
        // Falls back to the toolbar title, including a toolbar borrowed from a parent; with no
        // title it returns the empty string.
        if (getToolBar() != null && !TextUtils.isEmpty(getToolBar().getTitle())) {
            return getToolBar().getTitle().toString();
        }
        return "";
    }

    public boolean getUserVisible() {
        return this.userVisible;
    }

    protected void initData(Bundle intentData) {
        DebugLogger.logTraceFunc(this);
    }

    protected void initParentView(ViewGroup containerGroup, Bundle savedViewBundle) {

    }

    /**
     * Runs from onCreateViewA only when isSupportToolBar is true, before the content layout is
     * added. toolBar is assigned by setupMainToolBar or setupNavigationToolBar, so an override
     * that calls neither leaves it null when StatusBarUtils receives it.
     */
    @CallSuper
    protected void initToolBar() {

    }

    protected abstract int getLayoutID();

    protected abstract void initView(ViewGroup containerGroup, Bundle savedViewBundle);

    protected boolean isPageRunning() {
        return this.pageRunning;
    }

    protected boolean isSupportChangeSkin() {
        return true;
    }

    protected boolean isSupportToolBar() {
        // Fragments inside a BaseToolBarActivity never add their own toolbar. Elsewhere, top-level
        // fragments get one, and child fragments get one only when they declare a positive menu
        // id.
        if(getContext() != null) {
            if (getContext() instanceof BaseToolBarActivity) {
                return false;
            }
        }
        return getParentFragment() == null || getMenuID() > 0;
    }

    protected boolean isViewCreated() {
        return viewCreated;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        DebugLogger.logTraceFunc(this);
        super.onActivityCreated(savedInstanceState);
        Logger2.i("onActivityCreated in %s", this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        DebugLogger.logTraceFunc(this);
        super.onCreate(savedInstanceState);
        // Restores the title that onSaveInstanceState wrote under the same key.
        if (savedInstanceState != null){
            setTitle(savedInstanceState.getString("mTitle"));
        }
        Logger2.i("onCreate in %s", this);
        // getContext casts the activity, so hosting this fragment in anything other than a
        // BaseActivity throws ClassCastException here.
        BaseActivity activity = (BaseActivity) getContext();
        ClassLoader classLoader = activity.getClass().getClassLoader();
        Bundle bundle = activity.getIntent().getExtras();
        // An activity started without extras still yields a Bundle, so initData never receives
        // null.
        if (bundle == null) {
            bundle = new Bundle();
            bundle.setClassLoader(classLoader);
        }

        Bundle arguments = getArguments();
        if (arguments != null && !arguments.isEmpty()) {
            // The activity's class loader lets custom Parcelable values in the arguments be
            // unparcelled. When a key clashes, putAll lets the argument value replace the intent
            // extra.
            arguments.setClassLoader(classLoader);

            // 把Activity传过来的Intent参数和Fragment自己的Argument参数一起传给Fragment. 应保证Bundle不包含重复的值.
            bundle.putAll(arguments);
        }

        // initData runs before the receiver is registered and before any view exists.
        initData(bundle);
        registerBroadcastReceiver();
    }

    @Deprecated
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        DebugLogger.logTraceFunc(this);

        this.layoutInflater = inflater;
        this.containerGroup = container;
        this.savedViewBundle = savedInstanceState;

        if (isSupportChangeSkin()) {
            SkinManager.getInstance().bindByFragment(this);
        }

        // mainView survives onDestroyView, which only detaches it from its parent, so a recreated
        // view returns the existing tree and skips inflation and initView.
        if (mainView == null) {
            if (isSupportToolBar()) {
                mainView = layoutInflater.inflate(R.layout.m4399_layout_support_toolbar, containerGroup, false);
            } else {
                mainView = layoutInflater.inflate(R.layout.m4399_layout_unsupport_toolbar, containerGroup, false);
            }
            // With isOnVisibleCreateView set, only the empty outer view is returned now, and
            // onFragmentVisible builds the content the first time the page becomes visible.
            if (!isOnVisibleCreateView) {
                return onCreateViewA(layoutInflater, containerGroup, savedViewBundle);
            }
        }

        return mainView;
    }

    public View onCreateViewA(LayoutInflater inflater, ViewGroup container, @Nullable Bundle savedInstanceState) {
        DebugLogger.logTraceFunc(this);
        Logger2.i("initView in %s", this);

        if (isSupportToolBar()) {
            initToolBar();
            StatusBarUtils.fitsToolbarOnBackgroundImage(toolBar);
        }

        // The layout is inflated without a parent, so the XML root's layout params are replaced by
        // MATCH_PARENT on both axes when it is added to mainView. The root must be a ViewGroup for
        // the cast below.
        View contentView = inflater.inflate(getLayoutID(), null);
        ((ViewGroup) mainView).addView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mainViewLayout = (ViewGroup) contentView;

        // initView runs before initParentView. Both receive the container and state saved by
        // onCreateView, not this method's parameters.
        initView(containerGroup, savedViewBundle);
        initParentView(containerGroup, savedViewBundle);

        // A page that became visible before its view existed gets its onUserVisible(true) here,
        // because onFragmentVisible skipped it while viewCreated was false.
        if (getUserVisible() && isParentFragmentVisible()) {
            if(getContext() != null) {
                getContext().setCurrentFragment(this);
            }
            onUserVisible(true);
        }
        viewCreated = true;

        // Skin views are registered before changeSkin so the toolbar takes on the current skin.
        addSkinViews();
        changeSkin();

        return mainView;
    }

    @Override
    public void onDestroy() {
        DebugLogger.logTraceFunc(this);
        super.onDestroy();
        Logger2.i("onDestroy in %s", this);
        // Release happens here, paired with registration in onCreate, so the receiver stays
        // registered while the view is destroyed and recreated.
        unregisterBroadcastReceiver();
        unregisterSubscribers();
    }

    @Override
    public void onDestroyView() {
        DebugLogger.logTraceFunc(this);
        super.onDestroyView();
        Logger2.i("onDestroyView in %s", this);

        // A target BaseFragment is given the request code every time this view is destroyed, not
        // only when the fragment is removed.
        final Fragment target = getTargetFragment();
        if (target != null && target instanceof BaseFragment){
            ((BaseFragment) target).onFragmentResult(getTargetRequestCode());
        }

        // Detaching keeps the cached mainView reusable by the next onCreateView, since a View
        // cannot be added to a new parent while it still has one.
        if (this.mainView != null && this.mainView.getParent() != null) {
            ((ViewGroup) this.mainView.getParent()).removeView(this.mainView);
        }

        if (isSupportChangeSkin()) {
            SkinManager.getInstance().unBindByFragment(this);
        }
    }

    protected void onFragmentResult(int resultCode){}

    protected void onFragmentVisible(boolean isVisible) {
        // Deferred creation runs at most once, because viewCreated becomes true at the end of
        // onCreateViewA. It needs the inflater and container saved by onCreateView, so it is not
        // attempted when the container was null.
        if (isVisible && !viewCreated && layoutInflater != null && containerGroup != null) {
            // 可见的时候创建UI,该方式可提升性能,但是在部分UI的实现上需要手动去处理初始化的逻辑
            onCreateViewA(layoutInflater, containerGroup, savedViewBundle);
        }

        // Only real transitions continue; a repeated call with the same value stops here, after
        // the optional view creation above.
        if (this.userVisible == isVisible) {
            return;
        }
        this.userVisible = isVisible;

        if (isVisible) {
            this.pageTracer.updateCurrentTrace();
            AnalyticsEvents.onPageStart(this.getUmengPageTitle());

            // The start time is stored only when a page event name exists, because only then is a
            // duration reported.
            if (!TextUtils.isEmpty(getUmengPageEvent())) {
                pageStartTime = System.currentTimeMillis();
            }
        } else {
            AnalyticsEvents.onPageEnd(this.getUmengPageTitle());

            if (!TextUtils.isEmpty(this.getUmengPageEvent()) && this.pageStartTime != 0l) {
                // Integer division truncates, so 1999 ms gives 1 s and a stay under one second
                // gives 0, which is not reported. With the default limit of 600, a 125 s stay is
                // sent and a 700 s stay is dropped.
                long seconds = (System.currentTimeMillis() - this.pageStartTime) / 1000;
                Logger2.i(this.getUmengPageEvent() + " page_duration: " + seconds);
                if (seconds > 0 && seconds <= this.maxPageDuration) {
                    MobclickAgent.onEventValue(this.getContext(), this.getUmengPageEvent(), null, (int) seconds);
                }
            }
        }

        // Subclasses hear about visibility only once the view exists; earlier changes are replayed
        // from onCreateViewA.
        if (isViewCreated()) {
            if (isVisible && getContext() != null) {
                getContext().setCurrentFragment(this);
            }
            onUserVisible(isVisible);
        }

    }

    @Override
    public void onPause() {
        DebugLogger.logTraceFunc(this);
        super.onPause();

        // Cleared before reporting invisibility, so children that check isParentFragmentVisible
        // already see this page as not running.
        pageRunning = false;

        Logger2.i("onPause in %s", this);
        onFragmentVisible(false);
    }

    @Override
    public void onResume() {
        DebugLogger.logTraceFunc(this);
        super.onResume();

        // Set before visibility is computed, so a child resumed afterwards finds this parent
        // running.
        pageRunning = true;

        Logger2.i("onResume in %s", this);
        this.pageTracer.onFragmentResume();
        // The page counts as visible only when its hint is set and any BaseFragment parent is
        // itself visible and resumed.
        onFragmentVisible(getUserVisibleHint() && isParentFragmentVisible());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        DebugLogger.logTraceFunc(this);
        // getTitle is saved rather than the field, so a title read from the toolbar comes back as
        // an explicit title in onCreate.
        outState.putString("mTitle", getTitle());
        super.onSaveInstanceState(outState);
        Logger2.i("onSaveInstanceState in " + this);
    }

    @Override
    public void onStart() {
        DebugLogger.logTraceFunc(this);
        super.onStart();
        Logger2.i("onStart in %s", this);
    }

    @Override
    public void onStop() {
        DebugLogger.logTraceFunc(this);
        super.onStop();
        Logger2.i("onStop in %s", this);
    }

    protected void onUserVisible(boolean isVisible) {
        DebugLogger.logTraceFunc(this);
        if (isVisible) {
            Logger2.i("onUserVisible 可见 in %s", this);
        } else {
            Logger2.i("onUserVisible 不可见 in %s", this);
        }
    }

    protected void registerSubscriber(Subscription subscriber) {
        // Null is ignored, and the set keeps the same subscription from being stored twice.
        if (subscriber == null) {
            return;
        }
        if (subscribers == null) {
            subscribers = new HashSet<>();
        }

        subscribers.add(subscriber);
    }

    public void removeSubFragment(Fragment fragment){
        // Executed immediately, as in addSubFragment, so the child is gone when this returns.
        getChildFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    public void setChildUserVisibleHint(boolean isVisibleToUser) {
        // 通过反射取得子FragmentManager, 把自己的可见状态同步给内嵌的子Fragment

        List<Fragment> childFragments = null;
        try {
            // Reads the private mChildFragmentManager field of the androidx Fragment directly. Any
            // failure is printed, and the list from an earlier call is used instead.
            Field childFragmentManagerField = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManagerField.setAccessible(true);
            Object obj = childFragmentManagerField.get(this);
            if(obj != null) {
                FragmentManager childFragmentManager = (FragmentManager) obj;
                childFragments = childFragmentManager.getFragments();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (childFragments != null) {
            mChildFragments = childFragments;
        }

        Logger2.d("mChildFragments:" + mChildFragments);

        // With no readable or cached children there is nothing to sync.
        if (mChildFragments == null || mChildFragments.size() == 0) {
            return;
        }
        for (Fragment fragment : mChildFragments) {
            if (fragment instanceof BaseFragment) {
                BaseFragment baseFragment = (BaseFragment) fragment;
                if (isVisibleToUser) {
                    boolean userVisibleHint = false;
                    // 取出隐藏前记录的可见状态
                    if (mChildVisibleStates != null) {
                        Object value = mChildVisibleStates.get(baseFragment);
                        if (value != null) {
                            userVisibleHint = (boolean) value;
                        }
                    }
                    // 隐藏前可见或当前提示可见的子Fragment才恢复可见
                    if (userVisibleHint || baseFragment.getUserVisibleHint()) {
                        baseFragment.setUserVisibleHint(true);
                    }
                } else {
                    if (mChildVisibleStates == null) {
                        mChildVisibleStates = new HashMap<>();
                    }

                    // Example: with child A visible and child B hidden, hiding records {A: true,
                    // B: false} and clears both hints; showing again restores only A.
                    mChildVisibleStates.put(baseFragment, baseFragment.getUserVisibleHint());
                    baseFragment.setUserVisibleHint(false);
                }
            }
        }
    }

    protected void setMaxPageDuration(int duration) {
        // Zero or negative values are ignored, keeping the previous limit.
        if (duration > 0) {
            this.maxPageDuration = duration;
        }
    }

    public void setTitle(String title) {
        this.title = title;
        // The title is also passed to the page tracer, including the title restored in onCreate.
        this.pageTracer.onSetFragmentTitle(title);
    }

    protected void setToolBarMiddleTitle(String title) {
        if (mainView == null) {
            return;
        }

        TextView text = getMiddleToolBar();
        if (text == null) {
            return;
        }
        // An empty title hides the middle label instead of showing a blank one.
        if (TextUtils.isEmpty(title)) {
            text.setVisibility(View.GONE);
        } else {
            text.setVisibility(View.VISIBLE);
        }
        text.setText(title);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The raw hint is narrowed: a fragment that is not yet added, or whose BaseFragment parent
        // is hidden or paused, is treated as invisible.
        boolean visible = isVisibleToUser && isAdded() && isParentFragmentVisible();

        if (visible) {
            Logger2.i("setUserVisibleHint 可见 in %s", this);
        } else {
            Logger2.i("setUserVisibleHint 不可见 in %s", this);
        }

        // Unchanged visibility stops here, so the children are not synced again.
        if (this.userVisible == visible) {
            return;
        }

        // This fragment's userVisible is updated first, because each child's own
        // setUserVisibleHint checks it through isParentFragmentVisible.
        onFragmentVisible(visible);
        setChildUserVisibleHint(visible);
    }

    protected final void setupMainToolBar() {
        inflateToolBarMenu();
    }

    protected final void setupNavigationToolBar() {
        inflateToolBarMenu();
        // Requires mainView to contain R.id.toolbar, since toolBar is used here without a null
        // check.
        toolBar.setNavigationIcon(R.mipmap.m4399_png_actionbar_item_back);
        toolBar.setTitleTextColor(getResources().getColor(R.color.transparent_alpha_de));

        // Back navigation finishes the hosting activity, and does nothing once the fragment is
        // detached.
        toolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getContext() == null){
                    return;
                }
                getContext().finish();
            }
        });
    }

    private boolean isParentFragmentVisible() {
        // A parent fragment that is not a BaseFragment is not checked.
        BaseFragment parent = getParentFragment() instanceof BaseFragment ? (BaseFragment) getParentFragment() : null;
        // The parent must be both visible to the user and between its onResume and onPause.
        return parent == null || parent.getUserVisible() && parent.isPageRunning();
    }

    protected void unregisterSubscribers() {
        if (subscribers == null) {
            return;
        }

        Iterator<Subscription> iterator = subscribers.iterator();
        while (iterator.hasNext()) {
            Subscription item = iterator.next();
            if (item != null) {
                item.unsubscribe();
            }
        }

        // Dropping the set lets a later registerSubscriber call start a fresh one.
        subscribers.clear();
        subscribers = null;
    }

    private void unregisterBroadcastReceiver() {
        if (broadcastReceiver == null) {
            return;
        }
        LocalBroadcastManager.getInstance(BaseApplication.getApplication()).unregisterReceiver(broadcastReceiver);
    }

    protected BroadcastReceiver createBroadcastReceiver() {
        return null;
    }

    protected String[] createBroadcastReceiverActions() {
        return null;
    }

    private void registerBroadcastReceiver() {
        // The receiver is created once and then reused; when the subclass supplies none, nothing
        // is registered.
        if (broadcastReceiver == null) {
            broadcastReceiver = createBroadcastReceiver();
            if (broadcastReceiver == null) {
                return;
            }
        }

        IntentFilter intentFilter = new IntentFilter();
        String[] actions = createBroadcastReceiverActions();
        // Null actions leave the receiver registered with an empty filter.
        if (actions != null) {
            for (int i = 0; i < actions.length; i++) {
                intentFilter.addAction(actions[i]);
            }
        }

        // Registered with LocalBroadcastManager on the application context, so only broadcasts
        // from this process reach it; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(BaseApplication.getApplication()).registerReceiver(broadcastReceiver, intentFilter);
    }

    @Override
    public BaseActivity getContext() {
        // Narrows the return type. getActivity is null once the fragment is detached, which is why
        // callers check for null.
        return (BaseActivity) getActivity();
    }

    protected int getMenuID(){
        return -1;
    }

    private void inflateToolBarMenu() {
        // Looks up the toolbar in mainView on every call, replacing any toolbar borrowed from a
        // parent.
        this.toolBar = (Toolbar) mainView.findViewById(R.id.toolbar);
        // Menus are inflated only for positive ids, and an inflation error is printed rather than
        // thrown.
        if (getMenuID() > 0 && toolBar != null){
            try{
                toolBar.inflateMenu(getMenuID());
            } catch (Throwable e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Gives every item the same fixed pixel offsets, whatever its position.
     */
    public static class SpaceItemDecoration extends RecyclerView.ItemDecoration{
        private int left;
        private int top;
        private int right;
        private int bottom;

        /**
         * The single-value form adds space only below each item, leaving the other sides at zero.
         */
        public SpaceItemDecoration(int space){
            this.bottom = space;
        }

        public SpaceItemDecoration(int left, int top, int right, int bottom){
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.left = left;
            outRect.top = top;
            outRect.right = right;
            outRect.bottom = bottom;
        }
    }
}
