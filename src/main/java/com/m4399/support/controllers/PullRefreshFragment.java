/*
 * Finds a PtrSwipeRefreshLayout in mainView during initParentView and sets it up according to
 * getPullMode. In the refresh modes it is enabled with this fragment as its refresh listener. In
 * the load-more-only and disabled modes it is found and coloured but disabled. Its colour comes
 * from the skin manager when a skin change is active, otherwise from the app's primary colour.
 */
package com.m4399.support.controllers;

import android.os.Bundle;
import android.view.ViewGroup;

import com.m4399.support.R;
import com.m4399.support.skin.SkinManager;
import com.m4399.support.widget.MySwipeRefreshLayout;
import com.m4399.support.widget.PtrSwipeRefreshHandler;
import com.m4399.support.widget.PtrSwipeRefreshLayout;

public abstract class PullRefreshFragment extends BaseFragment
        implements MySwipeRefreshLayout.OnRefreshListener, PtrSwipeRefreshHandler {
    /** 下拉刷新 */
    public static final int PULL_MODE_REFRESH = 0;
    /** 上拉加载更多 */
    public static final int PULL_MODE_LOADMORE = 1;
    /** 上拉加载更多，下拉刷新数据 */
    public static final int PULL_MODE_REFRESH_LOADMORE = 2;
    /** 禁止下拉刷新 */
    public static final int PULL_MODE_DISABLED = 3;

    /**
     * Null until initParentView finds it; it stays null when the layout id is 0 or no such view
     * exists.
     */
    protected PtrSwipeRefreshLayout mPtrFrameLayout;

    /**
     * 是否启用下拉刷新
     */
    protected int getPullMode() {
        // Subclasses override this; PageLoadFragment callers treat PULL_MODE_DISABLED as having no
        // swipe refresh.
        return PULL_MODE_REFRESH;
    }

    /**
     * 刷新控件布局id
     */
    protected int getPtrFrameLayoutID() {
        // Returning 0 skips the lookup entirely.
        return R.id.ptr_frame;
    }


    @Override
    protected void addSkinViews() {
        super.addSkinViews();
        //添加SwipeRefreshLayout皮肤的处理
        SkinManager.getInstance().addSkinViewByFragment(this,getPtrFrameLayout());
    }

    @Override
    public boolean checkCanDoRefresh() {
        return false;
    }

    protected PtrSwipeRefreshLayout getPtrFrameLayout() {
        return mPtrFrameLayout;
    }

    @Override
    public void initParentView(ViewGroup container, Bundle savedInstanceState) {
        super.initParentView(container, savedInstanceState);
        // The lookup happens only while the field is null, so repeated calls keep the first layout
        // found.
        if ((getPullMode() == PULL_MODE_REFRESH || getPullMode() == PULL_MODE_REFRESH_LOADMORE)
                && mPtrFrameLayout == null && getPtrFrameLayoutID() != 0) {
            mPtrFrameLayout = (PtrSwipeRefreshLayout)mainView.findViewById(getPtrFrameLayoutID());

            if (getPtrFrameLayout() != null) {
                // With no resource manager, or no skin change pending, the colour is
                // R.color.colorPrimary. Otherwise it is the skin's "colorPrimary" value.
                if (SkinManager.getInstance().getResourceManager() == null) {
                    getPtrFrameLayout().setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
                } else if (SkinManager.getInstance().needChangeSkin()) {
                    getPtrFrameLayout().setColorSchemeColors(SkinManager.getInstance().getResourceManager().getColor("colorPrimary"));
                } else {
                    getPtrFrameLayout().setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
                }
                getPtrFrameLayout().setEnabled(true);
                // Registering this fragment routes swipes to onRefresh, which PageLoadFragment
                // turns into a full reload. setRefreshing(false) starts with the indicator hidden.
                getPtrFrameLayout().setOnRefreshListener(this);
                getPtrFrameLayout().setRefreshing(false);
            }
        } else if ((getPullMode() == PULL_MODE_DISABLED || getPullMode() == PULL_MODE_LOADMORE)
                && mPtrFrameLayout == null && getPtrFrameLayoutID() != 0) {
            // Same lookup and colouring, but the layout is disabled and no listener is set, so a
            // swipe cannot start a refresh. The reference still allows code-driven autoRefresh and
            // refreshComplete calls.
            mPtrFrameLayout = (PtrSwipeRefreshLayout)mainView.findViewById(getPtrFrameLayoutID());
            if (getPtrFrameLayout() != null) {
                if (SkinManager.getInstance().getResourceManager() == null) {
                    getPtrFrameLayout().setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
                } else if (SkinManager.getInstance().needChangeSkin()) {
                    getPtrFrameLayout().setColorSchemeColors(SkinManager.getInstance().getResourceManager().getColor("colorPrimary"));
                } else {
                    getPtrFrameLayout().setColorSchemeColors(getResources().getColor(R.color.colorPrimary));
                }
                getPtrFrameLayout().setEnabled(false);
            }
        }
    }
}
