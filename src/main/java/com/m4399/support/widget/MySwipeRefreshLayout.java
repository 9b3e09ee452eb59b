/*
 * Adds nothing to SwipeRefreshLayout; its two constructors allow creation from code and inflation
 * from XML layouts.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * 下拉刷新控件，基于androidx的SwipeRefreshLayout
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {

    public MySwipeRefreshLayout(Context context) {
        super(context);
    }

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
