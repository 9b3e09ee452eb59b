/*
 * Builds the game list's views in code and connects GameListProvider to a string adapter. initData
 * creates the provider from the KEY_URL argument, and initView adds a refresh layout holding the
 * RecyclerView plus a more_progress stub under it. getAdapter creates the adapter once, on the
 * RecyclerView made in initView. Each onDataSetChanged then replaces every row with the provider's
 * whole accumulated list.
 */
package com.m4399.support.example;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.framework.providers.IPageDataProvider;
import com.m4399.support.R;
import com.m4399.support.controllers.PullToRefreshRecyclerFragment;
import com.m4399.support.quick.BaseViewHolder;
import com.m4399.support.quick.RecyclerQuickAdapter;
import com.m4399.support.widget.PtrSwipeRefreshLayout;

/**
 * The game list: loading, empty and error views, pull to refresh and paging come from the base
 * classes; this class gives the provider, the adapter and the views they look up.
 */
public class GameListFragment extends PullToRefreshRecyclerFragment {
    public static final String KEY_URL = "example.url";
    private GameListProvider provider;
    private GameAdapter adapter;

    @Override
    protected void initData(Bundle bundle) {
        super.initData(bundle);
        // A null bundle throws here; a bundle without KEY_URL gives the provider a null URL.
        provider = new GameListProvider(bundle.getString(KEY_URL));
    }

    @Override
    protected int getLayoutID() {
        return R.layout.m4399_layout_unsupport_toolbar; // an empty vertical layout, filled below
    }

    @Override
    protected void initView(ViewGroup container, Bundle savedInstanceState) {
        Context context = getContext();
        PtrSwipeRefreshLayout refreshLayout = new PtrSwipeRefreshLayout(context);
        // The ptr_frame and more_progress ids are the ones the base class looks up, so they must
        // be set before the views are added.
        refreshLayout.setId(R.id.ptr_frame);
        // This assigns the inherited recyclerView field; getAdapter passes it to the adapter, so
        // initView must run before getAdapter.
        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        refreshLayout.addView(recyclerView);
        ViewStub moreProgress = new ViewStub(context);
        moreProgress.setId(R.id.more_progress);
        // A height of 0 with weight 1 lets the refresh layout take all the height left after the
        // stub below it.
        mainViewLayout.addView(refreshLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        mainViewLayout.addView(moreProgress);
    }

    @Override
    protected IPageDataProvider getPageDataProvider() {
        return provider;
    }

    @Override
    protected RecyclerView.Adapter getAdapter() {
        // The adapter is built lazily and only once, so later calls return the same adapter bound
        // to the same RecyclerView.
        if (adapter == null) {
            adapter = new GameAdapter(recyclerView);
        }
        return adapter;
    }

    @Override
    protected void onDataSetChanged() {
        super.onDataSetChanged();
        // The provider appends pages and clears only on refresh, so replacing all rows shows pages
        // 1 and 2 as 40 rows, and only the new page after a refresh.
        adapter.replaceAll(provider.getGames());
    }

    static class GameAdapter extends RecyclerQuickAdapter<String, GameCell> {
        GameAdapter(RecyclerView recyclerView) {
            super(recyclerView);
        }

        @Override
        protected GameCell createItemViewHolder(View view, int viewType) {
            return new GameCell(getContext(), view);
        }

        @Override
        protected int getItemLayoutID(int viewType) {
            // This platform layout's single TextView has the id android.R.id.text1, which is the
            // view the bind step fills.
            return android.R.layout.simple_list_item_1;
        }

        @Override
        protected void onBindItemViewHolder(GameCell cell, String game, int position, boolean isScrolling) {
            // Each row shows the game name as it is, for example "Game 1".
            cell.setText(android.R.id.text1, game);
        }
    }

    static class GameCell extends BaseViewHolder {
        GameCell(Context context, View itemView) {
            super(context, itemView);
        }

        /**
         * Left empty because the cell keeps no view references; setText looks up its view by id.
         */
        @Override
        protected void initView() {
        }
    }
}
