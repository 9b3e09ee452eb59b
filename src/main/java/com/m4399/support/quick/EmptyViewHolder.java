/*
 * A holder whose initView does nothing, so the item view it wraps gets no setup.
 */
package com.m4399.support.quick;

import android.content.Context;
import android.view.View;

/**
 * 空白
 */
public class EmptyViewHolder extends BaseViewHolder {

    public EmptyViewHolder(Context context, View itemView) {
        super(context, itemView);
    }

    @Override
    protected void initView() {

    }
}
