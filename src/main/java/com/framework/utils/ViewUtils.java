/*
 * Holds view helpers that enlarge a view's touch area through its parent, inflate layouts with the
 * system LayoutInflater and set margins when the layout params support them.
 */
package com.framework.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * view扩展类
 */
public class ViewUtils {

    /**
     * 扩展TouchArea
     *
     * @param view   扩展的view
     * @param top    向上扩展
     * @param bottom 向下扩展
     * @param left   向左扩展
     * @param right  向右扩展
     */
    public static void expandViewTouchDelegate(final View view, final int top,
                                         final int bottom, final int left, final int right) {

        // A parent is required because the delegate is installed on it; without one the call does
        // nothing.
        if (view == null || view.getParent() == null) {
            return;
        }

        ((View) view.getParent()).post(new Runnable() {
            @Override
            public void run() {
                // Runs later through post rather than during this call, so the hit rect is read
                // after the parent has had a chance to lay the view out.
                Rect bounds = new Rect();
                view.setEnabled(true);
                view.getHitRect(bounds);

                // Positive values push each edge outward: a hit rect (10,10,50,50) with all four
                // set to 5 becomes (5,5,55,55). Negative values shrink it.
                bounds.top -= top;
                bounds.bottom += bottom;
                bounds.left -= left;
                bounds.right += right;

                ExpandedTouchDelegate touchDelegate = new ExpandedTouchDelegate(bounds, view);

                // The parent is checked again because it may have changed by the time this runs. A
                // view holds one delegate, so expanding a second child of the same parent replaces
                // the first one's delegate.
                if (View.class.isInstance(view.getParent())) {
                    ((View) view.getParent()).setTouchDelegate(touchDelegate);
                }
            }
        });
    }

    /**
     * 加载view
     *
     * @param context    上下文
     * @param resId      id
     * @param viewParent 父布局
     * @return view
     */
    public static View inflate(Context context, int resId, ViewGroup viewParent, boolean flag) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // flag is attachToRoot: when true, the inflated view is added to viewParent, and
        // viewParent is what gets returned.
        return inflater.inflate(resId, viewParent, flag);
    }

    public static void setMargins(View v, int l, int t, int r, int b) {
        // Only margin-aware params are changed, with values in pixels; other params are logged and
        // left as they are.
        if (v.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            p.setMargins(l, t, r, b);
            v.requestLayout();
        } else {
            Log.e("ViewUtils", "v.getLayoutParms not instance ViewGroup.MarginLayoutParms");
        }

    }
}
