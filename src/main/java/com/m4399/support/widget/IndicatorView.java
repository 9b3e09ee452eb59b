/*
 * A horizontal row of page dots, one ImageView per item, with one dot marked selected through the
 * view's selected state. setCount rebuilds the row and selects the first dot, setIndicatorPosition
 * moves the selection, and setIndicatorStyle restyles the existing dots in place. The margin is
 * read only while building, so it must be set before setCount to take effect.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.framework.utils.DensityUtils;
import com.m4399.support.R;

public class IndicatorView extends LinearLayout {

    private int count;
    private int selectedPosition;
    private int indicatorStyle = R.drawable.m4399_xml_selector_indicatorview;
    /**
     * Given in dp and applied to both sides of each dot, so 5 gives 10 dp between neighbours.
     */
    private int indicatorMargin = 5;

    public IndicatorView(Context context) {
        super(context);
    }

    public IndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        // An unchanged count skips the rebuild, so the current selection survives.
        if (count != this.count) {
            this.count = count;
            rebuildIndicators();
        }
    }

    /**
     * 间隔间距
     *
     * @param indicatorMargin
     */
    public void setIndicatorMargin(int indicatorMargin) {
        this.indicatorMargin = indicatorMargin;
    }

    public void setIndicatorPosition(int position) {
        // Positions at or past the dot count are ignored; otherwise the old dot is cleared before
        // the new one is marked.
        if (position < getChildCount()) {
            getChildAt(selectedPosition).setSelected(false);
            getChildAt(position).setSelected(true);
            selectedPosition = position;
        }
    }

    public void setIndicatorStyle(int indicatorStyle) {
        // Only the background changes, so the selection and margins are kept.
        if (this.indicatorStyle != indicatorStyle) {
            this.indicatorStyle = indicatorStyle;
            applyIndicatorStyle();
        }
    }

    private void rebuildIndicators() {
        removeAllViews();
        for (int i = 0; i < count; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setBackgroundResource(indicatorStyle);
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            lp.leftMargin = DensityUtils.dip2px(getContext(), indicatorMargin);
            lp.rightMargin = DensityUtils.dip2px(getContext(), indicatorMargin);
            imageView.setLayoutParams(lp);
            addView(imageView);
        }
        // A zero count leaves no dot to select.
        if (getChildCount() != 0) {
            selectedPosition = 0;
            getChildAt(0).setSelected(true);
        }
    }

    private void applyIndicatorStyle() {
        for (int i = 0; i < this.getChildCount(); i++) {
            // The cast holds because rebuildIndicators adds nothing but ImageViews.
            ImageView indicator = (ImageView) this.getChildAt(i);
            indicator.setBackgroundResource(indicatorStyle);
        }
    }
}
