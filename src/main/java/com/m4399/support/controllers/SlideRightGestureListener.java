/*
 * Detects a fast, mostly horizontal left-to-right fling anywhere in the activity and calls the
 * activity's slidToRightAction. The action is skipped when the touch began over a scrollable view
 * that can still scroll back toward its start. onDown collects those views under the touch point,
 * and onFling checks distance, speed and angle before consulting that list.
 */
package com.m4399.support.controllers;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.framework.utils.DensityUtils;
import com.m4399.support.utils.ViewPositionUtils;

import java.util.ArrayList;

public class SlideRightGestureListener implements GestureDetector.OnGestureListener{
    private float slideThreshold;
    private BaseActivity activity;
    private ArrayList<View> scrollableViews;

    public SlideRightGestureListener(BaseActivity activity){
        this.activity = activity;
        // Minimum horizontal travel: 50 dp converted to pixels for this screen's density.
        this.slideThreshold = DensityUtils.dip2px(activity, 50f);
    }


    protected void filterView(ArrayList<View> views, ArrayList<View> intoViews) {
        int len = views.size();
        for(int i = 0; i < len; i ++) {
            View view = views.get(i);
            // canScrollHorizontally(-1) is true when the content can still move toward its start;
            // such a view blocks the slide action.
            if(isSlideView(view) && view.canScrollHorizontally(-1)) {
                intoViews.add(view);
            }
        }
    }

    protected boolean isSlideView(View view) {
        return view instanceof ViewPager
                || view instanceof RecyclerView
                || view instanceof ScrollView
                || view instanceof HorizontalScrollView;
    }

    @Override
    public boolean onDown(MotionEvent ev) {
        if(scrollableViews == null) {
            scrollableViews = new ArrayList<>();
        }
        // Reset on every down event, so the list describes only the current gesture.
        scrollableViews.clear();
        filterView(ViewPositionUtils
                        .findViewsByPosition(activity.getWindow().getDecorView(), (int) ev.getX(), (int) ev.getY())
                , scrollableViews);
        // Returning true keeps GestureDetector delivering the rest of the gesture.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Only a fling that ends with the finger lifted counts.
        if (e2.getAction() != MotionEvent.ACTION_UP)
            return false;

        if (e1 == null)
            return false;

        float rawX = e2.getRawX() - e1.getRawX();
        // Example: 200 px right and 80 px down gives a ratio of 0.4 and passes, while 120 px down
        // gives 0.6 and fails. velocityX is in pixels per second.
        float rawY = e2.getRawY() - e1.getRawY();
        //x方向滑动距离，y方向滑动距离，划动的速度
        if (rawX > slideThreshold && velocityX > 1000 &&
                Math.abs(rawY / rawX) < 0.5) {
            if(scrollableViews.size() == 0) {
                activity.slidToRightAction();
            }
            // A matching fling is consumed even when a scrollable view blocked the action.
            return true;
        }
        return false;
    }
}
