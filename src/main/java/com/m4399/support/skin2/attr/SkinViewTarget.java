/*
 * Wraps a view for skinning with an include-children flag and an optional tag that must begin with
 * "skin:". Equality is decided by the wrapped views alone, so two targets over the same view count
 * as equal whatever their flags or tags.
 */
package com.m4399.support.skin2.attr;

import android.text.TextUtils;
import android.view.View;

/**
 * view
 */
public class SkinViewTarget {

    //view
    private View view;
    //view的tag
    private String tag = "";
    //是否包含子view
    private boolean includeChildren;

    /**
     * includeChildren defaults to false and tag stays empty.
     */
    public SkinViewTarget(View view) {
        this.view = view;
        this.includeChildren = false;
    }

    public SkinViewTarget(View view, boolean includeChildren) {
        this.view = view;
        this.includeChildren = includeChildren;
    }

    public SkinViewTarget(View view, boolean includeChildren, String tag) {
        this.view = view;
        this.includeChildren = includeChildren;

        //tag以skin:开头时才设置到view上
        if(!TextUtils.isEmpty(tag) && tag.startsWith("skin:")) {
            this.tag = tag;
            view.setTag(tag);
        }
    }

    public String getTag() {
        return tag;
    }

    public View getView() {
        return view;
    }

    public boolean isIncludeChildren() {
        return includeChildren;
    }

    /**
     * 判断当前view是否是目标view
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof SkinViewTarget) {
            SkinViewTarget anotherView = (SkinViewTarget) o;
            // If either view is null the result is false, even when a target is compared with
            // itself.
            if (this.getView() != null && anotherView.getView() != null) {
                return anotherView.getView().equals(this.getView());
            }
        }
        return false;
    }
}
