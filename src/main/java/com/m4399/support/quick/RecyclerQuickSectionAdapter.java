/*
 * Flattens an ordered map of section keys to item lists into one RecyclerView list: an optional
 * header row, then for each key a section row followed by its items, then an optional footer row.
 * setupIndices turns the map into the adapter positions of the section rows and keeps the keys in
 * the same order. Every position lookup, view type choice and bind goes through those two lists,
 * so they must be rebuilt after the map or the header changes. Subclasses supply layouts, holders,
 * per-item view types and binding, and receive a scrolling flag kept by a scroll listener. Bound
 * and attached holders are tracked so visibility and destroy calls can be forwarded to them.
 */
package com.m4399.support.quick;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 支持多样式和分区的适配器
 * 注意：1. header和footer是唯一的
 *      2. section和item需要按需创建
 */
public abstract class RecyclerQuickSectionAdapter<SM, T, SH extends BaseViewHolder, VH extends BaseViewHolder> extends RecyclerView.Adapter<BaseViewHolder> {
    /**
     * Reserved view types for the fixed rows; values returned by getViewType in a subclass must
     * differ from these, or onCreateViewHolder would treat the item as a header, section or
     * footer.
     */
    public static final int VIEW_TYPE_FOOTER = -3;
    public static final int VIEW_TYPE_SECTION = -2;
    public static final int VIEW_TYPE_HEADER = -1;

    /**
     * Holders added on bind or attach and removed on detach; onUserVisible and onDestroy forward
     * to this list.
     */
    private ArrayList<BaseViewHolder> recyclerViewHolders = new ArrayList<>();

    /**
     * True while the list is dragged or settling, false once idle; passed to each bind call so
     * subclasses can skip heavy work during scrolling.
     */
    protected boolean isScrolling;
    private Context context;
    /**
     * Its key iteration order sets the order of sections on screen.
     */
    private Map<SM, List<T>> data;
    /**
     * Adapter positions of the section rows, ascending and index-matched with sectionKeys; built
     * only by setupIndices.
     */
    private List<Integer> sectionIndices;
    private List<SM> sectionKeys;
    private BaseViewHolder footerView;
    private BaseViewHolder headerView;
    private OnItemClickListener onItemClickListener;
    private OnItemVHClickListener onItemVHClickListener;
    private OnLongClickListener<VH, T> onLongClickListener;

    public RecyclerQuickSectionAdapter(RecyclerView recyclerView) {
        this(recyclerView, null);
    }

    public RecyclerQuickSectionAdapter(RecyclerView recyclerView, Map<SM, List<T>> data) {
        this.context = recyclerView.getContext();
        this.sectionIndices = new ArrayList<>();
        this.sectionKeys = new ArrayList<>();
        // Entries are copied into a LinkedHashMap, so sections keep the argument's iteration order
        // and adding or removing keys in the argument later does not change the sections here.
        this.data = new LinkedHashMap<>();
        if (data != null && data.size() > 0) {
            this.data.putAll(data);
        }
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                isScrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING || newState == RecyclerView.SCROLL_STATE_SETTLING;
            }
        });
        // Must run after the map is filled, since section positions come from the list sizes.
        setupIndices();
    }

    protected abstract SH createSectionView(View view);

    protected abstract VH createItemViewHolder(View view, int viewType);

    protected abstract int getSectionLayoutID();

    protected abstract int getItemLayoutID(int viewType);

    protected abstract void onBindSectionView(SH sectionViewHolder, SM sectionData, boolean isScrolling);

    protected abstract void onBindItemViewHolder(VH itemViewHolder, T itemData, int position, boolean isScrolling);

    /**
     * Receives the item's index counted across all sections' items, with header and section rows
     * left out.
     */
    protected abstract int getViewType(int dataPosition);

    protected Context getContext() {
        return context;
    }

    public Map<SM, List<T>> getData() {
        return data;
    }

    public <HEADER extends BaseViewHolder> HEADER getHeaderViewHolder() {
        return (HEADER) headerView;
    }

    /**
     * 设置HeaderView
     */
    public void setHeaderView(BaseViewHolder headerView) {
        this.headerView = headerView;
        // A header shifts every section row down by one, so positions are rebuilt; the footer
        // setter needs no rebuild because the footer sits after all sections.
        setupIndices();
    }

    public void setFooterView(BaseViewHolder footerView) {
        this.footerView = footerView;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public void setOnItemVHClickListener(OnItemVHClickListener onItemVHClickListener) {
        this.onItemVHClickListener = onItemVHClickListener;
    }

    public void setOnLongClickListener(OnLongClickListener<VH, T> onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    /**
     * 是否拥有header
     *
     * @return 是否拥有header
     */
    protected boolean hasHeader() {
        return getHeaderViewHolder() != null;
    }

    private boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    /**
     * 是否拥有footer
     */
    protected final boolean hasFooter() {
        return footerView != null;
    }

    private boolean isFooterPosition(int position) {
        // Depends on getItemCount, so the footer is always the last position.
        return hasFooter() && position == getItemCount() - 1;
    }

    private boolean isSectionPosition(int position) {
        return sectionIndices.contains(position);
    }

    /**
     * 转为数据的position
     */
    private int toDataPosition(int position) {
        // Subtracts the header and every section row above the position. Example with a header and
        // sections A (2 items) and B (3 items), section rows at 1 and 4: position 6 gives 6 - 1 -
        // 2 = 3, the fourth item overall, which is B's second.
        int dataPosition = position;
        if (hasHeader()) {
            dataPosition--;
        }
        for (Integer sectionIndex : sectionIndices) {
            if (sectionIndex < position) {
                dataPosition--;
            } else {
                break;
            }
        }
        return dataPosition;
    }

    @Override
    public int getItemCount() {
        // Header and footer count one each, plus all items and one row per section; in the example
        // above 1 + 1 + 5 + 2 = 9.
        int total = 0;
        if (hasHeader()) {
            total++;
        }
        if (hasFooter()) {
            total++;
        }
        Set<SM> set = data.keySet();
        for (SM sm : set) {
            total += data.get(sm).size();
        }
        total += sectionIndices.size();
        return total;
    }

    /**
     * Walks section positions in order and returns the argument minus the last section position
     * not above it, stopping at the first greater one; with section rows at 1 and 4, an argument
     * of 3 gives 3 - 1 = 2. If no section position is greater, it returns -1.
     */
    public int getSectionPosition(int dataPosition) {
        int lastIndex = 0;
        for (int sectionIndex : sectionIndices) {
            if (sectionIndex > dataPosition) {
                return dataPosition - lastIndex;
            } else {
                lastIndex = sectionIndex;
            }
        }
        return -1;
    }

    /**
     * Returns the adapter position of the key's section row, or -1 if the key is not a section.
     */
    public int getSectionPostion(SM sm) {
        if (sectionKeys.contains(sm)) {
            int index = sectionKeys.indexOf(sm);
            return sectionIndices.get(index);
        }
        return -1;
    }

    /**
     * Takes an adapter position: the first section row past it marks the following section, so the
     * one before it holds the item, at the offset past that row. With section rows at 1 and 4,
     * position 3 gives A's item 3 - 1 - 1 = 1.
     */
    public T getItemData(int position) {
        for (int i = 0; i < sectionIndices.size(); i++) {
            if (sectionIndices.get(i) > position) {
                SM sm = sectionKeys.get(i - 1);
                return data.get(sm).get(position - sectionIndices.get(i - 1) - 1);
            }
        }
        // Positions past the last section row use the last section, and with no sections there is
        // no item. Position 6 gives B's item 6 - 4 - 1 = 1, while the footer at 8 gives 3, outside
        // B's 3 items, so null.
        if (sectionKeys.size() == 0) return null;
        SM sm = sectionKeys.get(sectionKeys.size() - 1);
        int tempDataPosition = position - sectionIndices.get(sectionKeys.size() - 1) - 1;
        if (tempDataPosition < 0 || tempDataPosition >= data.get(sm).size()) {
            return null;
        }
        return data.get(sm).get(tempDataPosition);
    }

    @Override
    public final int getItemViewType(int position) {
        // Header, footer and section rows are tested first; only the remaining rows reach the
        // subclass, converted to a data position.
        if (isHeaderPosition(position)) {
            return VIEW_TYPE_HEADER;
        } else if (isFooterPosition(position)) {
            return VIEW_TYPE_FOOTER;
        } else if (isSectionPosition(position)) {
            return VIEW_TYPE_SECTION;
        } else {
            int dataPosition = toDataPosition(position);
            return getViewType(dataPosition);
        }
    }

    @Override
    public final BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case VIEW_TYPE_HEADER:
                // Header and footer return the single holder given to their setters rather than a
                // new one, so each can fill only one position.
                return getHeaderViewHolder();
            case VIEW_TYPE_SECTION:
                return createSectionView(LayoutInflater.from(context).inflate(getSectionLayoutID(), parent, false));
            case VIEW_TYPE_FOOTER:
                return footerView;
            default:
                return createItemViewHolder(LayoutInflater.from(context).inflate(getItemLayoutID(viewType), parent, false), viewType);
        }
    }

    @Override
    public final void onBindViewHolder(BaseViewHolder holder, int position) {
        // The holder is added here as well as on attach; the contains check keeps it from being
        // listed twice.
        if (!recyclerViewHolders.contains(holder)) {
            recyclerViewHolders.add(holder);
        }
        int viewType = getItemViewType(position);
        switch (viewType) {
            case VIEW_TYPE_FOOTER:
                break;
            case VIEW_TYPE_HEADER:
                break;
            case VIEW_TYPE_SECTION:
                // The section row's position is found in sectionIndices, and the key at the same
                // index is the one bound.
                onBindSectionView((SH) holder, sectionKeys.get(sectionIndices.indexOf(position)), isScrolling);
                break;
            default:
                // setData runs before the subclass bind so the click listener can read the item
                // back through getData.
                holder.setData(getItemData(position));
                onBindItemViewHolder((VH) holder, getItemData(position), position, isScrolling);
                // Listeners capture the position at bind time and report that position when
                // clicked.
                holder.setOnClickListener(createClickListener(holder, position));
                holder.setOnLongClickListener(createLongClickListener(((VH) holder), position));
        }
    }

    @Override
    public void onViewAttachedToWindow(BaseViewHolder holder) {
        if (!recyclerViewHolders.contains(holder)) {
            recyclerViewHolders.add(holder);
        }
        super.onViewAttachedToWindow(holder);
        if (holder != null) {
            holder.onViewAttachedToWindow();
        }
    }

    @Override
    public void onViewDetachedFromWindow(BaseViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        if (holder != null) {
            holder.onViewDetachedFromWindow();
        }
        // A detached holder leaves the tracked list and gets no visibility or destroy calls until
        // it is bound or attached again.
        recyclerViewHolders.remove(holder);
    }

    @Override
    public void onViewRecycled(BaseViewHolder holder) {
        holder.onViewRecycled();
    }

    /**
     * The item is looked up again at click time for the bound position; with no listener set the
     * long click returns false and is not consumed.
     */
    private View.OnLongClickListener createLongClickListener(final VH viewHolder, final int position) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onLongClickListener != null && viewHolder != null) {
                    return onLongClickListener.onLongClick(viewHolder, getItemData(position), position);
                }
                return false;
            }
        };
    }

    /**
     * When both listeners are set both are called, first the view-based one; the data comes from
     * the holder, as set during bind.
     */
    private View.OnClickListener createClickListener(final BaseViewHolder viewHolder, final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null && v != null) {
                    onItemClickListener.onItemClick(v, viewHolder.getData(), position);
                }
                if (onItemVHClickListener != null && v != null) {
                    onItemVHClickListener.onItemClick(viewHolder, v, viewHolder.getData(), position);
                }
            }
        };
    }

    /**
     * 设置所有数据
     */
    public void replaceAll(Map<SM, List<T>> data) {
        if (data == null) {
            return;
        }
        // A different map replaces the current one: the old map is cleared and the passed map is
        // kept by reference, so later changes to it change the adapter's data. Passing the current
        // map only rebuilds positions and refreshes.
        if (this.data != data) {
            this.data.clear();
            this.data = (data == null ? this.data : data);
        }
        // Positions are rebuilt before notifying, since counts and view types are read from them.
        setupIndices();
        notifyDataSetChanged();
    }

    protected List<BaseViewHolder> getRecyclerViewHolders() {
        return recyclerViewHolders;
    }

    /**
     * Forwards the visibility flag to every tracked holder.
     */
    public void onUserVisible(boolean isVisible){
        if (recyclerViewHolders == null) {
            return;
        }
        for (BaseViewHolder holder : recyclerViewHolders) {
            holder.onUserVisible(isVisible);
        }
    }

    /**
     * 资源释放
     */
    public void onDestroy() {
        // Afterwards the count drops to the header and footer rows only; tracked holders get
        // onDestroy before the list is cleared.
        if (data != null) {
            this.data.clear();
        }
        if (this.sectionKeys != null) {
            this.sectionKeys.clear();
        }
        if (this.sectionIndices != null) {
            this.sectionIndices.clear();
        }
        if (this.recyclerViewHolders != null) {
            for (BaseViewHolder holder : recyclerViewHolders) {
                holder.onDestroy();
            }
            this.recyclerViewHolders.clear();
        }
    }

    /**
     * Seeds the list with the first section's position (1 after a header, else 0), then appends
     * for each key the previous value plus its row plus its item count, and drops the last value,
     * which is the row after the final section. With a header, A of 2 items and B of 3: [1], [1,
     * 4], [1, 4, 8], then [1, 4]. An empty map leaves both lists empty.
     */
    protected void setupIndices() {
        this.sectionIndices.clear();
        this.sectionKeys.clear();
        this.sectionIndices.add(hasHeader() ? 1 : 0);
        Set<SM> sectionSet = data.keySet();
        for (SM sm : sectionSet) {
            SM key = sm;
            sectionIndices.add(sectionIndices.get(sectionIndices.size() - 1) + 1 + data.get(key).size());
        }
        sectionIndices.remove(sectionIndices.size() - 1);
        // Keys are added in the map's key order, keeping sectionKeys index-matched with
        // sectionIndices.
        this.sectionKeys.addAll(sectionSet);
    }


    /**
     * 用于item的长按监听
     *
     * @param <T> item对应的数据
     */
    public interface OnLongClickListener<VH, T> {
        boolean onLongClick(VH holder, T data, int position);
    }

    /**
     * 用于item的点击监听
     *
     * @param <T> item对应的数据
     */
    public interface OnItemClickListener<T> {
        void onItemClick(View view, T data, int position);
    }

    /**
     * Like OnItemClickListener, but also receives the clicked item's holder.
     */
    public interface OnItemVHClickListener<VH, T> {
        void onItemClick(VH viewHolder, View view, T data, int position);
    }
}
