/*
 * Drives page loading through an IPageDataProvider and swaps a loading view, an empty view or an
 * error bar into the main LinearLayout. configurePageDataLoadWhen decides whether loading starts
 * at onStart or on becoming visible. The provider reports back through onBefore, onSuccess and
 * onFailure on this listener. onBefore shows the loading view. onSuccess removes it and then shows
 * the empty view or calls onDataSetChanged. A failure shows a full-page error when the provider is
 * empty, otherwise a delayed error bar. Nested PageLoadFragments pass the error bar down to the
 * visible child.
 */
package com.m4399.support.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.framework.helpers.SettingsIntents;
import com.framework.net.ILoadPageEventListener;
import com.framework.providers.IPageDataProvider;
import com.framework.utils.ActivityUtils;
import com.framework.utils.DensityUtils;
import com.m4399.support.utils.ErrorTips;
import com.m4399.support.widget.EmptyView;
import com.m4399.support.widget.LoadingView;
import com.m4399.support.widget.RequestErrorBarView;
import com.m4399.support.widget.SupportTipsLinearLayout;

import java.util.List;

import org.json.JSONObject;

/**
 * 页面加载基础Fragment
 */
public abstract class PageLoadFragment extends PullRefreshFragment
        implements ILoadPageEventListener, LoadingView.PageReloadClickListener {
    
    public static final int LOAD_ON_START = 1; // onStart()时加载数据
    public static final int LOAD_ON_VISIBLE = 2; // 页面可见时加载数据
    public static final int LOAD_NOTHING = 3; // 不自动加载数据

    /**
     * Created lazily, and set to null after a non-empty success, so the next attach builds a fresh
     * view.
     */
    protected LoadingView mLoadingView;
    /**
     * Created lazily by showNetErrorBar and set to null by dismissNetErrorBar.
     */
    protected RequestErrorBarView mRequestErrorBarView;
    /**
     * Built on demand by onCreateEmptyView, then removed and set to null once data arrives.
     */
    private EmptyView emptyView;

    /**
     * Cached result of getPageDataProvider, fetched again at each use.
     */
    private IPageDataProvider pageDataProvider;
    /**
     * Replaced in onCreate by configurePageDataLoadWhen, so this initial value only holds before
     * onCreate.
     */
    private int pageDataLoadWhen = LOAD_ON_VISIBLE; // 默认加载数据的时机
    /**
     * Starts true so the first visible check loads even if the provider already reports data. It
     * is cleared after that load, so later visibility loads only when data is missing.
     */
    private boolean hasLoadedOnVisible = true;

    /**
     * Stays false until a non-empty success. While it is false, onBefore shows the loading view.
     */
    private boolean hasData = false;
    private boolean alwaysShowLoadingView = false;

    /**
     * Given in dp and converted with dip2px when the bar is shown; the default 2 becomes 2 dp.
     */
    protected float mErrorBarPaddingTop = 2;
    /**
     * Reapplied in showNetErrorBar only when greater than zero.
     */
    protected int mErrorBarMarginTop = 0;

    public PageLoadFragment() {

    }

    /**
     * 配置加载数据的时机
     *
     * @return LOAD_ON_START、LOAD_ON_VISIBLE或LOAD_NOTHING
     */
    protected int configurePageDataLoadWhen() {
        // The default is LOAD_ON_START, which overrides the field's initial LOAD_ON_VISIBLE.
        return LOAD_ON_START;
    }

    private void removeFromParent(View view) {
        // A null or detached view is a no-op. An attached view's parent is cast to ViewGroup.
        if (view == null) {
            return;
        }
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    /**
     * 页面数据提供者
     */
    protected abstract IPageDataProvider getPageDataProvider();

    private void isParentFragmentVisible() {
        // Does nothing until the view exists. LOAD_ON_START loads unless the provider has data.
        // LOAD_ON_VISIBLE loads only while the user-visible hint is set: always on the first such
        // call, afterwards only without data. LOAD_NOTHING never loads here.
        if(!isViewCreated()){
            return;
        }
        pageDataProvider = getPageDataProvider();

        if (pageDataLoadWhen == LOAD_ON_START) {
            if (pageDataProvider != null && pageDataProvider.isDataLoaded()) {
                // 已经加载过数据了，不再加载
            } else {
                onLoadData();
            }
        } else if (pageDataLoadWhen == LOAD_ON_VISIBLE) {
            if (getUserVisibleHint()) {
                if (pageDataProvider != null && pageDataProvider.isDataLoaded() && !hasLoadedOnVisible) {
                    // 已经加载过数据了，不再加载
                } else {
                    hasLoadedOnVisible = false;
                    onLoadData();
                }
            }
        } 
    }


    /**
     * 自定义view被添加于mainView的LinearLayout最上方（有ToolBar时位于其下方）
     *
     * @param customView customView
     */
    public void addCustomView(View customView) {
        // mainView is cast to LinearLayout. The view goes in at index 1 when a toolbar is
        // supported, otherwise at 0, filling both dimensions. A view that already has a parent is
        // left where it is, so repeated calls don't add it twice.
        if (mainView == null || customView == null) {
            return;
        }
        if (customView.getParent() == null) {
            ((LinearLayout) mainView).addView(customView, isSupportToolBar() ? 1 : 0,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismissNetErrorBar() {
        // Dropping the reference makes the next showNetErrorBar create a new bar.
        if (mRequestErrorBarView != null) {
            mRequestErrorBarView.hide();
            mRequestErrorBarView = null;
        }
    }

    public boolean isIntentExisting(Context context, String intent) {
        // Returns true when at least one activity resolves a plain intent with this action under
        // MATCH_DEFAULT_ONLY.
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(new Intent(intent),
                PackageManager.MATCH_DEFAULT_ONLY);
        return activities.size() > 0;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    protected void onAttachLoadingView(boolean isNeedLoading) {
        // Reuses a loading view set through setLoadingView, otherwise builds one.
        if (mLoadingView == null) {
            mLoadingView = onCreateLoadingView();
        }
        addCustomView(mLoadingView);

        // The loading style is applied only when requested and the view actually got attached; if
        // mainView is null, addCustomView skips it.
        if (mLoadingView != null && mLoadingView.getParent() != null && isNeedLoading) {
            setLoadingStyle();
        }
    }


    @Override
    public void onBefore() {
        // Returns early once the fragment is detached from its activity.
        if (getActivity() == null) {
            return;
        }
        pageDataProvider = getPageDataProvider();
        // Shows loading when no data has been shown yet, or when always-show is on and the
        // provider has not loaded. It removes the empty view so the two do not stack.
        if (pageDataProvider != null && (!hasData || (alwaysShowLoadingView && !pageDataProvider.isDataLoaded()))) {
            onAttachLoadingView(true);
            removeFromParent(emptyView);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageDataLoadWhen = configurePageDataLoadWhen();
        // Besides storing the mode, LOAD_ON_VISIBLE sets the inherited isOnVisibleCreateView flag.
        if (pageDataLoadWhen == LOAD_ON_VISIBLE) {
            isOnVisibleCreateView = true;
        }
    }

    /**
     * 无数据时重新尝试加载数据
     */
    protected EmptyView onCreateEmptyView() {
        //子类可在此创建更加个性化的emptyView,也可添加相应的点击事件
        return new EmptyView(getContext(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through onPageReload, so subclass overrides such as the delayed flash in
                // AutoReloadFragment also apply to empty-view clicks.
                onPageReload();
            }
        });
    }

    protected LoadingView onCreateLoadingView() {
        LoadingView loadingView = new LoadingView(getContext());
        // Registers this fragment so that onViewClick receives the loading view's button clicks.
        loadingView.onViewClickListener(this);
        return loadingView;
    }

    @Override
    public View onCreateViewA(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The local variable shadows the inherited mainView field; the null check reads the field.
        View mainView = super.onCreateViewA(inflater, container, savedInstanceState);
        if (this.mainView == null) {
            onAttachLoadingView(false);
        }
        return mainView;
    }

    protected void onDataSetChanged() {
        // Hook called after a non-empty success; the base class only records that data is present.
        hasData = true;
    }

    protected void onDataSetEmpty() {
        // The empty view is built once and reused; addCustomView skips it if it is already
        // attached.
        if (emptyView == null) {
            emptyView = onCreateEmptyView();
        }
        addCustomView(emptyView);
        hasData = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any loading view still showing when the fragment is destroyed.
        onDetachLoadingView();
    }

    protected void onDetachLoadingView() {
        if (mLoadingView != null) {
            mLoadingView.dismiss();
        }
    }

    @Override
    public void onFailure(Throwable e, int errorCode, String errorMessage, int errorInfoType, JSONObject jsonData) {
        // All failures go through onShowError, which subclasses can override.
        onShowError(e, errorCode, errorMessage, errorInfoType, jsonData);
    }

    @Override
    protected void onFragmentVisible(boolean isVisibleToUser) {
        super.onFragmentVisible(isVisibleToUser);
        // The load decision is re-evaluated each time the fragment becomes visible.
        if (isVisibleToUser) {
            isParentFragmentVisible();
        }
    }

    protected void onLoadData() {
        pageDataProvider = getPageDataProvider();
        if (pageDataProvider != null) {
            // Paging stops once the provider reports no more data. Otherwise loadData gets this as
            // listener, so its callbacks return here.
            if (!pageDataProvider.haveMore()) {
                return;
            }
            pageDataProvider.loadData(this);
        }
    }

    protected void onPageReload() {
        // Default retry is a full reload; subclasses may override it.
        onReloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRefresh() {
        // A swipe on the refresh layout arrives here and reloads from scratch.
        onReloadData();
    }

    protected void onReloadData() {
        pageDataProvider = getPageDataProvider();
        if (pageDataProvider != null) {
            // Unlike onLoadData, this is not gated by haveMore.
            pageDataProvider.reloadData(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    protected void onShowError(Throwable e, int errorCode, String errorMessage, int errorInfoType, JSONObject jsonData) {
        // Returns when the context is destroyed, so no view is touched afterwards.
        if(ActivityUtils.isDestroy(getContext())){
            return;
        }
        String errorTip = ErrorTips.getFailureTip(getContext(), e, errorCode, errorMessage);
        // With no data on screen the error fills the page through the loading view. With data
        // already shown, only the error bar appears and the content stays visible.
        if (getPageDataProvider() != null && getPageDataProvider().isEmpty()) {
            if (mLoadingView == null) {
                mLoadingView = onCreateLoadingView();
            }
            addCustomView(mLoadingView);
            // isHideLoginBtn (true by default) is passed through to the error display.
            mLoadingView.setErrorStyle(e, errorCode, errorTip, isHideLoginBtn());
        } else {
            showNetErrorBar(errorTip, errorCode);
        }
    }

    /**
     * 是否配置隐藏登录按钮
     */
    protected boolean isHideLoginBtn() {
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Starting is one of the two triggers for the load decision, so LOAD_ON_START pages load
        // here.
        isParentFragmentVisible();
    }

    @Override
    public void onSuccess() {
        if (getActivity() == null) {
            return;
        }
        // The result handling is posted to the UI thread because it changes views.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!ActivityUtils.isDestroy(getContext())){
                    // The error bar is dismissed only while the context is alive; the loading view
                    // is dismissed in either case.
                    dismissNetErrorBar();
                }
                onDetachLoadingView();
                // An empty result shows the empty view. Otherwise the empty view is removed, both
                // overlay references are dropped so they are rebuilt next time, and
                // onDataSetChanged runs.
                if (getPageDataProvider().isEmpty()) {
                    hasData = false;
                    onDataSetEmpty();
                } else {
                    hasData = true;
                    removeFromParent(emptyView);
                    emptyView = null;
                    mLoadingView = null;
                    onDataSetChanged();
                }
            }
        });

    }

    @Override
    public void onViewClick(int id) {
        // Id 257 restores the loading style and reloads. Id 259 opens Wi-Fi settings, and if
        // starting that throws, falls back to the network settings intent. Other ids are ignored.
        switch (id) {
            case 257:
                setLoadingStyle();
                onReloadData();
                break;
            case 259:
                try {
                    startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
                } catch (Exception e) {
                    startActivity(SettingsIntents.createNetworkSetting());
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * 是否每次都显示loading视图，如果true不管有没有数据，
     * 加载时都显示加载中，加载成功之后消失,默认处于false状态
     *
     * @param always always
     */
    public void setAlwaysShowLoadingView(boolean always) {
        // Read by onBefore when deciding whether to show the loading view over existing data.
        alwaysShowLoadingView = always;
    }

    protected void setLoadingStyle() {
        if (mLoadingView != null) {
            mLoadingView.setLoadingStyle();
        }
    }

    public void setLoadingView(LoadingView loadingView) {
        // A view set here is used by onAttachLoadingView instead of building a new one.
        this.mLoadingView = loadingView;
    }

    public void setNetErrorBarTopMargin(int topMargin) {
        this.mErrorBarMarginTop = topMargin;

        // The margin is stored, then applied at once only when mainView is a
        // SupportTipsLinearLayout; any throwable from that call is ignored.
        if (mainView != null && mainView instanceof SupportTipsLinearLayout) {
            try {
                ((SupportTipsLinearLayout) mainView).setErrorBarTopMargin(topMargin);
            } catch (Throwable e) {
            }
        }
    }

    public void showNetErrorBar(final String message, final int errorCode) {
        // Returns when there is no hosting BaseActivity. The bar is created lazily, and the rest
        // runs 300 ms later on mainView.
        BaseActivity activity = getContext();
        if (activity == null) {
            return;
        }

        if (mRequestErrorBarView == null) {
            mRequestErrorBarView = new RequestErrorBarView(activity);
        }

        mainView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ActivityUtils.isDestroy(getActivity())) {
                    return;
                }

                // 存在子Fragment时交给可见的子Fragment显示，本页面不显示
                List<Fragment> fragments = getChildFragmentManager().getFragments();
                // If this fragment has any child fragments, the bar goes to the visible
                // PageLoadFragment children and this page shows nothing, even when no child is
                // visible.
                if (fragments != null && fragments.size() > 0) {
                    for (Fragment fragment: fragments) {
                        if(fragment.getUserVisibleHint() && (fragment instanceof PageLoadFragment)) {
                            ((PageLoadFragment)fragment).showNetErrorBar(message, errorCode);

                        }
                    }
                    return;
                }

                // Dismisses the parent PageLoadFragment's bar so only the innermost bar stays on
                // screen.
                if (getParentFragment() != null && getParentFragment() instanceof PageLoadFragment) {
                    ((PageLoadFragment) getParentFragment()).dismissNetErrorBar();
                }
                // The bar may have been dismissed during the 300 ms delay, so there is nothing to
                // show.
                if (mRequestErrorBarView == null) {
                    return;
                }

                mRequestErrorBarView.setMessage(message);
                mRequestErrorBarView.setErrorCode(errorCode);
                if (mErrorBarMarginTop > 0) {
                    setNetErrorBarTopMargin(mErrorBarMarginTop);
                }
                // The bar is anchored under the toolbar only when one exists and is supported. The
                // padding is converted from dp to pixels.
                mRequestErrorBarView.show(mainView, getToolBar() != null && isSupportToolBar() ? getToolBar() : null,
                        DensityUtils.dip2px(getContext(), mErrorBarPaddingTop));
            }
        }, 300);
    }

}
