/*
 * Adapts a list of items to a RecyclerView, with an optional header holder at position 0 and an
 * optional footer holder at the last position around the data. An adapter position maps to a data
 * index by subtracting the header count (0 or 1). The header and footer get negative view types so
 * they stay apart from item types from getViewType. Subclasses inflate item layouts through
 * getItemLayoutID and createItemViewHolder, and bind in onBindItemViewHolder. That binder is also
 * told whether the list is being dragged or flung, which a scroll listener added in the
 * constructor tracks.
 */
package com.m4399.support.quick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器: the list counterpart of RecyclerQuickSectionAdapter, with one header and one footer.
 */
public abstract class RecyclerQuickAdapter<T, VH extends BaseViewHolder> extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Negative values, so they never equal the default item type 0 that getViewType returns.
     */
    public static final int VIEW_TYPE_FOOTER = -3;
    public static final int VIEW_TYPE_HEADER = -1;

    protected boolean isScrolling;
    private Context context;
    private List<T> data = new ArrayList<>();
    private BaseViewHolder footerView;
    private BaseViewHolder headerView;

    public RecyclerQuickAdapter(RecyclerView recyclerView) {
        this.context = recyclerView.getContext();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Only an idle list counts as not scrolling; binders can read this to put off
                // costly work until the list settles.
                isScrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING;
            }
        });
    }

    protected abstract VH createItemViewHolder(View view, int viewType);

    protected abstract int getItemLayoutID(int viewType);

    protected abstract void onBindItemViewHolder(VH itemViewHolder, T itemData, int position, boolean isScrolling);

    protected int getViewType(int dataPosition) {
        return 0;
    }

    protected Context getContext() {
        return context;
    }

    public List<T> getData() {
        return data;
    }

    public void setHeaderView(BaseViewHolder headerView) {
        this.headerView = headerView;
    }

    public void setFooterView(BaseViewHolder footerView) {
        this.footerView = footerView;
    }

    /**
     * 设置所有数据; null is ignored.
     */
    public void replaceAll(List<T> data) {
        if (data == null) {
            return;
        }
        // When the adapter's own list is passed back, the clear is skipped, because it would empty
        // that list before addAll copies from it; observers are still notified.
        if (this.data != data) {
            this.data.clear();
            this.data.addAll(data);
        }
        notifyDataSetChanged();
    }

    private int headerCount() {
        return headerView != null ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return headerCount() + data.size() + (footerView != null ? 1 : 0);
    }

    @Override
    public final int getItemViewType(int position) {
        if (headerView != null && position == 0) {
            return VIEW_TYPE_HEADER;
        } else if (footerView != null && position == getItemCount() - 1) {
            return VIEW_TYPE_FOOTER;
        }
        // With a header, adapter position 3 asks for the type of data index 2.
        return getViewType(position - headerCount());
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // Returns the holder given to setHeaderView rather than inflating a new view; the
                // footer case below does the same.
                return headerView;
            case VIEW_TYPE_FOOTER:
                return footerView;
            default:
                return createItemViewHolder(LayoutInflater.from(context).inflate(getItemLayoutID(viewType), parent, false), viewType);
        }
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        if (viewType == VIEW_TYPE_HEADER || viewType == VIEW_TYPE_FOOTER) {
            return;
        }
        T itemData = data.get(position - headerCount());
        holder.setData(itemData);
        // The position passed on is the adapter position, still offset by the header, not the
        // index into getData().
        onBindItemViewHolder((VH) holder, itemData, position, isScrolling);
    }
}
