/*
 * Pairs a view with its skin attributes; apply hands the view to each attribute in list order.
 */
package com.m4399.support.skin2.attr;

import android.view.View;

import java.util.List;

/**
 * view对应的属性
 */
public class SkinViewAttrs {
    //view
    public View view;
    //对应的属性
    public List<SkinAttr> attrs;

    public SkinViewAttrs(View view, List<SkinAttr> attrs) {
        this.view = view;
        this.attrs = attrs;
    }


    /**
     * 针对于view
     * 对其所有属性
     * 逐个将view中的属性改为对应的值
     */
    public void apply() {
        // A null view skips every attribute.
        if(view == null) {
            return;
        }

        List<SkinAttr> viewAttrs = attrs;
        for(SkinAttr attr : viewAttrs) {
            attr.apply(view);
        }
    }
}
