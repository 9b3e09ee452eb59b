/*
 * Hosts a RecyclerView inside a pull-to-refresh fragment and asks for the next page as the user
 * scrolls near the end of the list. initParentView runs initRecyclerView once, which installs the
 * internal scroll listener, item decoration, adapter, "no more" footer and toolbar double-click,
 * and then, in pull modes 1 and 2, inflates the paging progress stub. On each downward scroll,
 * checkLoadMore may show the progress view, set loadingMore and call onMoreAsked. The data
 * observer registered in setAdapterInternal later calls hideMoreProgress, which clears
 * loadingMore, and resizes the footer from hasMore; onFailure clears it as well.
 */
package com.m4399.support.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.framework.utils.DensityUtils;
import com.m4399.support.R;
import com.m4399.support.controllers.BaseFragment.SpaceItemDecoration;
import com.m4399.support.quick.EmptyViewHolder;
import com.m4399.support.quick.RecyclerQuickAdapter;
import com.m4399.support.quick.RecyclerQuickSectionAdapter;
import com.m4399.support.skin.SkinManager;

import org.json.JSONObject;

/**
 * 接入下拉刷新的，使用RecyclerView组件实现列表的Fragment
 */

public abstract class PullToRefreshRecyclerFragment extends AutoReloadFragment {
    /**
     * Layout manager kinds recorded by getLastVisibleItemPosition to choose how the last visible
     * position is read.
     */
    public static final int LAYOUT_MANAGER_TYPE_LINEAR = 0;
    public static final int LAYOUT_MANAGER_TYPE_GRID = 1;
    public static final int LAYOUT_MANAGER_TYPE_STAGGERED_GRID = 2;
    /**
     * Values for getTopDivisionStyle; its default of -1 matches neither, so the scroll listener
     * never touches the top line or shade unless a subclass overrides it.
     */
    public static final int TOP_DIVISION_STYLE_NONE = 0;
    public static final int TOP_DIVISION_STYLE_LINE = 1;
    protected RecyclerView recyclerView;
    protected RecyclerView.OnScrollListener mInternalOnScrollListener;
    protected RecyclerView.OnScrollListener mExternalOnScrollListener;
    /**
     * Per-span buffer for StaggeredGridLayoutManager, allocated on first use and then reused on
     * every scroll.
     */
    private int[] lastVisiblePositions;
    private int layoutManagerType = LAYOUT_MANAGER_TYPE_LINEAR;
    /**
     * Last value passed to onLastVisiableItemChange; it starts at 0, so the hook fires only when
     * the computed position differs from the previous one.
     */
    private int lastVisiblePosition;
    private ViewStub moreProgressStub;
    /**
     * Guards against requesting another page while one is pending: set by setLoadingMore and
     * cleared only by hideMoreProgress.
     */
    private boolean loadingMore;
    private int moreProgressLayoutId;
    private View moreProgressView;
    /**
     * Makes initParentView run initRecyclerView once, so a repeated call does not add a second
     * scroll listener or item decoration.
     */
    private boolean initialized = false;
    private View mNoMoreView;
    /**
     * Set by scrollToTop after a jump to position 4; the next onScrolled callback consumes it and
     * finishes with a smooth scroll to 0.
     */
    private boolean mScrollToTopPending = false;
    private View mTopLineView;
    private View mTopShadeView;

    /**
     * With no page data provider there is never more to load, so paging stays off.
     */
    private boolean hasMore() {
        return getPageDataProvider() != null && getPageDataProvider().haveMore();
    }

    private void initRecyclerView() {
        // Paging logic lives in this listener, which is always installed; callers add their own
        // behavior through setOnScrollListener, and this listener forwards each event to it.
        mInternalOnScrollListener = new RecyclerView.OnScrollListener() {
            @Override public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (mExternalOnScrollListener != null) {
                    mExternalOnScrollListener.onScrollStateChanged(recyclerView, newState);
                }
            }

            @Override public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                checkLoadMore(dy);
                if (mExternalOnScrollListener != null) {
                    mExternalOnScrollListener.onScrolled(recyclerView, dx, dy);
                }
                // The flag is cleared before smoothScrollToPosition because the smooth scroll
                // triggers further onScrolled calls, which would otherwise restart it.
                if (mScrollToTopPending) {
                    mScrollToTopPending = false;
                    recyclerView.smoothScrollToPosition(0);
                }

                // canScrollVertically(-1) is true once the list has left its top, so the top line
                // hides and the shade shows; back at the top the two swap.
                if (getTopDivisionStyle() >= TOP_DIVISION_STYLE_NONE) {
                    boolean canScrollVertical = recyclerView.canScrollVertically(-1);
                    if (getTopDivisionStyle() == TOP_DIVISION_STYLE_LINE && getTopLineView() != null) {
                        getTopLineView().setVisibility(canScrollVertical ? View.GONE : View.VISIBLE);
                    }
                    if (getTopShadeView() != null) {
                        getTopShadeView().setVisibility(canScrollVertical ? View.VISIBLE : View.GONE);
                    }
                }
            }
        };

        recyclerView.addOnScrollListener(mInternalOnScrollListener);
        recyclerView.addItemDecoration(getItemDecoration());
        // Goes through setAdapterInternal, so in pull modes 1 and 2 the adapter also gets the
        // observer that resizes the footer.
        setAdapter(getAdapter());
        if (getTopDivisionStyle() == TOP_DIVISION_STYLE_LINE && getTopLineView() != null) {
            getTopLineView().setVisibility(View.VISIBLE);
        }
        if (getAdapter() instanceof RecyclerQuickAdapter || getAdapter() instanceof RecyclerQuickSectionAdapter) {
            // The footer is only attached when the adapter is one of the quick adapters and the
            // layout manager is a LinearLayoutManager.
            if (isSupportEndView() && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                View noMoreView = onCreateNoMoreView();
                if (noMoreView == null) {
                    mNoMoreView = LayoutInflater.from(getContext()).inflate(R.layout.m4399_view_no_more, recyclerView, false);
                } else {
                    mNoMoreView = noMoreView;
                }
                // The footer starts collapsed; it is later set to WRAP_CONTENT only when hasMore
                // is false and isShowEndView is true. A view returned from onCreateNoMoreView must
                // already carry layout params for this assignment.
                mNoMoreView.getLayoutParams().height = 0;
                EmptyViewHolder holder = new EmptyViewHolder(getContext(), mNoMoreView);
                if (getAdapter() instanceof RecyclerQuickAdapter) {
                    ((RecyclerQuickAdapter) getAdapter()).setFooterView(holder);
                } else {
                    ((RecyclerQuickSectionAdapter) getAdapter()).setFooterView(holder);
                }
            }
        }
        initialized = true;

        //bind double click on toolbar
        if (getToolBar() != null && isSupportScrollToTop()) {
            // Double-tapping the toolbar returns the list to the top.
            getToolBar().setOnClickListener(new DoubleClickListener() {
                @Override protected void onDoubleClick(View v) {
                    scrollToTop();
                }
            });
        }
    }

    /**
     * 判断数据是否正在读取
     *
     * @return
     */
    private boolean isDataLoading2() {
        // Reports not loading when there is no provider, so checkLoadMore then relies on hasMore,
        // which is false in that case.
        return getPageDataProvider() != null
                ? getPageDataProvider().isDataLoading()
                : false;
    }

    /**
     * 获取RecyclerView第一个可显示位置
     *
     * @return
     */
    private int findFirstVisiblePosition() {
        // For staggered grids this takes the largest of the per-span first positions, for example
        // spans reporting [3, 5] give 5. Unknown managers yield 0.
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;
            return llm.findFirstVisibleItemPosition();
        } else if (layoutManager instanceof GridLayoutManager) {
            GridLayoutManager glm = (GridLayoutManager) layoutManager;
            return glm.findFirstVisibleItemPosition();
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) layoutManager;
            int[] lastPositions = new int[sglm.getSpanCount()];
            sglm.findFirstVisibleItemPositions(lastPositions);
            return findMaxPosition(lastPositions);
        }
        return 0;
    }

    /**
     * 获取分页加载进度条
     *
     * @return
     */
    private View findMoreProgressBar() {
        // Null until the progress stub has been inflated in initParentView.
        return moreProgressView != null ? moreProgressView.findViewById(R.id.progressBar) : null;
    }

    @Override
    protected void addSkinViews() {
        super.addSkinViews();
        // Registers the paging progress bar for skin changes; the lookup gives null if this runs
        // before the stub is inflated.
        SkinManager.getInstance().addSkinViewByFragment(this, findMoreProgressBar());
    }

    /**
     * 分割线设置
     *
     * @return
     */
    protected RecyclerView.ItemDecoration getItemDecoration() {
        // A 0.5 dp spacing converted to pixels for the current screen density.
        float dpSpace = 0.5F;
        return new SpaceItemDecoration(DensityUtils.dip2px(getContext(), dpSpace));
    }

    /**
     * 设置RecyclerView adapter
     *
     * @return
     */
    protected abstract RecyclerView.Adapter getAdapter();

    /**
     * 获取最后一个可显示位置，用户检查load more
     *
     * @param layoutManager
     * @return
     */
    protected int getLastVisibleItemPosition(RecyclerView.LayoutManager layoutManager) {
        // Runs on every scroll through checkLoadMore, so a list with any other layout manager, or
        // none, throws here on its first scroll.
        if (layoutManager instanceof LinearLayoutManager) {
            layoutManagerType = LAYOUT_MANAGER_TYPE_LINEAR;
        } else if (layoutManager instanceof GridLayoutManager) {
            layoutManagerType = LAYOUT_MANAGER_TYPE_GRID;
        } else if (layoutManager instanceof StaggeredGridLayoutManager) {
            layoutManagerType = LAYOUT_MANAGER_TYPE_STAGGERED_GRID;
        } else {
            throw new RuntimeException("Unsupported LayoutManager used. Valid ones are LinearLayoutManager, GridLayoutManager and StaggeredGridLayoutManager");
        }

        int lastVisibleItemPosition = -1;
        switch (layoutManagerType) {
            case LAYOUT_MANAGER_TYPE_LINEAR:
                lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
                break;
            case LAYOUT_MANAGER_TYPE_GRID:
                lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
                break;
            case LAYOUT_MANAGER_TYPE_STAGGERED_GRID:
                StaggeredGridLayoutManager staggeredGridLayoutManager = (StaggeredGridLayoutManager) layoutManager;
                // Sized from the span count at first use; the same array is passed to the layout
                // manager on later calls.
                if (lastVisiblePositions == null) {
                    lastVisiblePositions = new int[staggeredGridLayoutManager.getSpanCount()];
                }
                staggeredGridLayoutManager.findLastVisibleItemPositions(lastVisiblePositions);
                // The furthest span decides, for example per-span last positions [18, 20, 19] give
                // 20.
                lastVisibleItemPosition = findMaxPosition(lastVisiblePositions);
                break;
        }
        return lastVisibleItemPosition;
    }

    /**
     * 获取分页加载布局
     *
     * @return
     */
    public View getMoreProgressView() {
        return moreProgressView;
    }

    /**
     * 是否支持全部加载完毕显示
     *
     * @return
     */
    protected boolean isSupportEndView() {
        // When false, initRecyclerView creates no footer at all.
        return true;
    }

    /**
     * 是否显示全部加载完毕显示
     *
     * @return
     */
    protected boolean isShowEndView() {
        // Read each time the data changes; when false the footer stays at zero height even after
        // the last page.
        return true;
    }


    /**
     * 获取分页加载布局文件ID
     *
     * @return
     */
    protected int getMoreProgressViewID() {
        // A subclass may return 0 to skip inflating the stub; moreProgressView then stays null.
        return R.layout.m4399_view_more_progress;
    }

    /**
     * 获取“到底了”显示的View
     *
     * @return
     */
    public View getNoMoreView() {
        return mNoMoreView;
    }

    /**
     * 获取列表顶部显示阴影
     *
     * @return
     */
    public View getTopShadeView() {
        // Looked up lazily in mainView and cached once found; if the layout lacks the view, the
        // lookup is repeated on each call and returns null.
        if (mTopShadeView == null) {
            mTopShadeView = mainView.findViewById(R.id.v_tabayout_bottom_shade);
        }
        return mTopShadeView;
    }

    /**
     * 获取RecyclerView顶部的分割线View
     *
     * @return
     */
    public View getTopLineView() {
        if (mTopLineView == null) {
            mTopLineView = mainView.findViewById(R.id.v_tabayout_bottom_line);
        }
        return mTopLineView;
    }

    /**
     * 获取分割线样式，共两种，不显示，和CommonTabLayout一样显示
     *
     * @return
     * @see #TOP_DIVISION_STYLE_NONE
     * @see #TOP_DIVISION_STYLE_LINE
     */
    protected int getTopDivisionStyle() {
        // Default -1 disables both the top line and the top shade handling.
        return -1;
    }

    /**
     * 隐藏分页加载布局显示
     */
    public void hideMoreProgress() {
        // loadingMore is cleared before the stub check, so paging can resume even when no progress
        // stub exists.
        loadingMore = false;
        if (moreProgressStub == null) {
            return;
        }
        moreProgressStub.setVisibility(View.GONE);
    }

    @Override
    public void initParentView(ViewGroup container, Bundle bundle) {
        super.initParentView(container, bundle);
        // Subclasses must assign recyclerView during super.initParentView; otherwise the problem
        // is only logged and setup is skipped.
        if (recyclerView == null) {
            new IllegalArgumentException("PullToRefreshRecyclerFragment must work with this.recyclerView is not null.")
                    .printStackTrace();
            return;
        }

        if (!initialized) {
            initRecyclerView();
            // The layout must contain a ViewStub with id more_progress in these modes; the
            // resource is set before inflate, and the inflated view is hidden at once until a page
            // is requested.
            if ((getPullMode() == 2 || getPullMode() == 1) && moreProgressStub == null) {
                moreProgressLayoutId = getMoreProgressViewID();
                moreProgressStub = (ViewStub) mainView.findViewById(R.id.more_progress);
                moreProgressStub.setLayoutResource(moreProgressLayoutId);
                if (moreProgressLayoutId != 0) {
                    View progressView = moreProgressStub.inflate();
                    moreProgressView = progressView;
                }
                hideMoreProgress();
            }
        }
    }

    /**
     * 判断当前是否处理数据加载更多状态
     *
     * @return
     */
    public boolean isLoadingMore() {
        return loadingMore;
    }

    @Override
    public void onFailure(Throwable error, int errorNo, String content, int expire, JSONObject oJson) {
        super.onFailure(error, errorNo, content, expire, oJson);
        // Clearing loadingMore lets the next downward scroll request the page again.
        hideMoreProgress();
    }

    /**
     * Called from checkLoadMore whenever the last visible position changes, including during
     * upward scrolls.
     */
    protected void onLastVisiableItemChange(int lastVisibleItem) {
    }

    /**
     * The default reloads through onLoadData, so the page data provider decides which page comes
     * next.
     */
    protected void onMoreAsked() {
        // 直接加载更多
        onLoadData();
    }

    @Override
    public void onRefresh() {
        // A refresh runs only after the provider has loaded data once; otherwise the pull
        // indicator is closed immediately.
        if (getPageDataProvider() != null && getPageDataProvider().isDataLoaded()) {
            super.onRefresh();
        } else {
            if (getPtrFrameLayout() != null) {
                getPtrFrameLayout().refreshComplete();
            }
        }
        if (moreProgressView != null) {
            View progressBar = findMoreProgressBar();
            // Only the inner progress bar is hidden here; the stub's own visibility is left
            // unchanged.
            if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 是否支持双击标题栏回到顶部
     *
     * @return
     */
    protected boolean isSupportScrollToTop() {
        return true;
    }

    protected View onCreateNoMoreView() {
        return null;
    }

    public void scrollToTop() {
        if (recyclerView == null || recyclerView.getAdapter() == null
                || recyclerView.getAdapter().getItemCount() == 0) {
            return;
        }
        // Within the first five items a smooth scroll is short; otherwise it jumps to item 4 and
        // lets onScrolled finish. For example, first visible 120 jumps to 4, then smooth scrolls
        // to 0.
        int firstVisibleItemPosition = findFirstVisiblePosition();
        if (firstVisibleItemPosition <= 4) {
            recyclerView.smoothScrollToPosition(0);
        } else {
            mScrollToTopPending = true;
            recyclerView.scrollToPosition(4);
        }
    }

    public void setAdapter(RecyclerView.Adapter newAdapter) {
        // setAdapter replaces the adapter through RecyclerView.setAdapter, while swapAdapter uses
        // RecyclerView.swapAdapter with the caller's recycle choice.
        setAdapterInternal(newAdapter, false, true);
    }

    /**
     * 设置页面状态为请求分页加载数据状态
     */
    public void setLoadingMore() {
        loadingMore = true;
    }

    /**
     * 设置外部滚动监听器
     *
     * @param onScrollListener
     */
    public void setOnScrollListener(RecyclerView.OnScrollListener onScrollListener) {
        mExternalOnScrollListener = onScrollListener;
    }

    /**
     * 展示分页加载布局
     */
    public void showMoreProgress() {
        if (moreProgressStub != null) {
            moreProgressStub.setVisibility(View.VISIBLE);
        }
        if (moreProgressView != null) {
            View progressBar = moreProgressView.findViewById(R.id.progressBar);
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // Ends any running pull-to-refresh animation so the two indicators do not show
            // together.
            if (getPtrFrameLayout() != null) {
                getPtrFrameLayout().refreshComplete();
            }
        }
    }

    public void swapAdapter(RecyclerView.Adapter newAdapter, boolean removeAndRecycleExistingViews) {
        setAdapterInternal(newAdapter, true, removeAndRecycleExistingViews);
    }

    /**
     * 设置下拉加载模式
     * RecyclerView 默认支持加载模式、刷新模式
     *
     * @return
     */
    @Override
    protected int getPullMode() {
        // Pull modes 1 and 2 are the only values this class treats as enabling paging.
        return 2;
    }

    /**
     * 设置是否启动分页加载
     *
     * @param dy 垂直滚动距离
     * @see #getPullMode()
     */
    private void checkLoadMore(int dy) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        int lastItemPosition = getLastVisibleItemPosition(layoutManager);
        if (lastItemPosition != lastVisiblePosition) {
            lastVisiblePosition = lastItemPosition;
            onLastVisiableItemChange(lastItemPosition);
        }
        if (getPullMode() == 2 || getPullMode() == 1) {
            int totalItemCount = layoutManager.getItemCount();
            // Paging is considered only on downward scrolls.
            if (dy > 0) {
                int onBottomDisNeedLoad = 3;
                // skip counts items past the last visible one; with 20 items and last visible 17,
                // skip is 3, which meets the threshold of 3 and requests the next page.
                int skip = totalItemCount - lastItemPosition;
                if (((skip <= onBottomDisNeedLoad || skip == 0))
                        && !loadingMore
                        && hasMore() && !isDataLoading2()) {
                    // The progress view is shown and the flag set before onMoreAsked, so a fast
                    // follow-up scroll sees loadingMore and does not request again.
                    showMoreProgress();
                    setLoadingMore();
                    onMoreAsked();
                }
            }
        }
    }

    /**
     * 获取数组中的最大位置
     *
     * @param lastVisibleItemPositions
     * @return
     */
    private int findMaxPosition(int[] lastVisibleItemPositions) {
        // An empty array returns Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int value : lastVisibleItemPositions) {
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * 实现adapter
     *
     * @param newAdapter
     * @param swap
     * @param removeAndRecycleExistingViews
     */
    private void setAdapterInternal(RecyclerView.Adapter newAdapter, boolean swap, boolean removeAndRecycleExistingViews) {
        // Calls made before the view exists are ignored.
        if (recyclerView == null) {
            return;
        }
        if (swap) {
            recyclerView.swapAdapter(newAdapter, removeAndRecycleExistingViews);
        } else {
            recyclerView.setAdapter(newAdapter);
        }
        if (newAdapter != null && (getPullMode() == 2 || getPullMode() == 1)) {
            newAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                // Every data change hides the progress view, which also clears loadingMore, and
                // then sets the footer height from hasMore.
                private void refreshNoMoreHeight() {
                    //hide loading more
                    hideMoreProgress();
                    if (mNoMoreView != null) {
                        if (hasMore()) {
                            mNoMoreView.getLayoutParams().height = 0;
                        } else {
                            mNoMoreView.getLayoutParams().height = isShowEndView() ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
                        }
                        // Changing LayoutParams height alone does not re-measure the view, so a
                        // layout pass is requested.
                        mNoMoreView.requestLayout();
                    }
                }

                @Override public void onChanged() {
                    super.onChanged();
                    refreshNoMoreHeight();
                }

                @Override public void onItemRangeChanged(int positionStart, int itemCount) {
                    super.onItemRangeChanged(positionStart, itemCount);
                    refreshNoMoreHeight();
                }

                @Override public void onItemRangeInserted(int positionStart, int itemCount) {
                    super.onItemRangeInserted(positionStart, itemCount);
                    refreshNoMoreHeight();
                }


                @Override public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    super.onItemRangeMoved(fromPosition, toPosition, itemCount);
                    refreshNoMoreHeight();
                }

                @Override public void onItemRangeRemoved(int positionStart, int itemCount) {
                    super.onItemRangeRemoved(positionStart, itemCount);
                    refreshNoMoreHeight();
                }
            });
        }
    }
}
