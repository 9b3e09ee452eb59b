package com.m4399.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Root of the page layouts: a vertical LinearLayout that shows one tips view (the request error
 * bar) right below a related view, the toolbar, or at the top when there is none.
 */
public class SupportTipsLinearLayout extends LinearLayout {

    private View tipsView;
    private int errorBarTopMargin;

    public SupportTipsLinearLayout(Context context) {
        super(context);
    }

    public SupportTipsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param relatePosition top margin, in pixels, below the related view
     */
    public void addTipsView(View tips, View relatedView, int relatePosition) {
        // Only one tips view is kept, so any earlier one is removed first.
        removeTipsView();
        // A relatedView that is not a child gives indexOfChild -1, so the tips go to index 0, the
        // top.
        int index = relatedView == null ? 0 : indexOfChild(relatedView) + 1;
        LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // For example, relatePosition 10 with errorBarTopMargin 4 gives a top margin of 14 px.
        params.topMargin = relatePosition + errorBarTopMargin;
        // A view can have only one parent, and addView throws if it still has one.
        if (tips.getParent() != null) {
            ((ViewGroup) tips.getParent()).removeView(tips);
        }
        tips.setVisibility(VISIBLE);
        addView(tips, index, params);
        tipsView = tips;
    }

    public void removeTipsView() {
        if (tipsView != null) {
            removeView(tipsView);
            tipsView = null;
        }
    }

    public void setErrorBarTopMargin(int topMargin) {
        // Only the difference is applied, which keeps the relatePosition part. At 14 px, moving
        // errorBarTopMargin from 4 to 6 gives 16.
        int change = topMargin - errorBarTopMargin;
        errorBarTopMargin = topMargin;
        if (tipsView != null) {
            ((LayoutParams) tipsView.getLayoutParams()).topMargin += change;
            tipsView.requestLayout();
        }
    }
}
