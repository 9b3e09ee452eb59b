/*
 * ViewPager that can turn off paging and changes what it reports about horizontal scrolling.
 * setScrollable(false) makes touch interception and touch handling return false, and exceptions
 * from the base handlers are logged and treated as unhandled. onLayout records whether the
 * children span wider than the pager. When mEnableHScrollDispatch is false, that flag makes
 * canScrollHorizontally answer true in both directions.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import common.log.Logger;

public class MyViewPager extends ViewPager{
	private boolean scrollable = true;
	private boolean contentOverflows = false;
	public boolean mEnableHScrollDispatch = true;
	public MyViewPager(Context context) {
		super(context);
	}

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setEnableHScrollDispatch(boolean mEnableHScrollDispatch) {
		this.mEnableHScrollDispatch = mEnableHScrollDispatch;
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		if (mEnableHScrollDispatch|| !contentOverflows) {
			return super.canScrollHorizontally(direction);
		}

		return true;
	}

	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		try {
			return scrollable && super.onInterceptTouchEvent(event);
		} catch (Exception e) {
			Logger.e(e.toString());
			return false;
		}
	}

	
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int childCount = getChildCount();
        if (childCount > 0) {
            // Content fits when the last child's right edge minus the first child's left edge is
            // at most the pager width, such as 1080 within 1080; a right edge of 0 or less counts
            // as overflowing. With no children the flag keeps its earlier value.
            if (getChildAt(childCount - 1).getRight() - getChildAt(0).getLeft() <= r - l && r > 0) {
                contentOverflows = false;
            } else {
                contentOverflows = true;
            }
        }
    }
    
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			return  scrollable && super.onTouchEvent(event);
		} catch (Throwable e) {
			Logger.e(e.toString());
			return false;
		}
	}

    
}
