/*
 * Calls onDoubleClick when two clicks come less than 500 ms apart. Every click, including the
 * second one, restarts the timer.
 */
package com.m4399.support.controllers;

import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {
    long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        if(Math.abs(System.currentTimeMillis() - lastClickTime ) < 500){
           onDoubleClick(v);
        }
        lastClickTime = System.currentTimeMillis();
    }

    protected abstract void onDoubleClick(View v);
}
