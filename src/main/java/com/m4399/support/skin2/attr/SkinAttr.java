package com.m4399.support.skin2.attr;

import android.view.View;

/**
 * One skin attribute of a view: which attribute, and the name of the skin resource it takes.
 */
public class SkinAttr {
    public SkinAttrType attrType;
    public String resName;

    public SkinAttr(SkinAttrType attrType, String resName) {
        this.attrType = attrType;
        this.resName = resName;
    }

    public void apply(View view) {
        // The public fields are read at call time, so changing resName before apply changes the
        // resource used.
        attrType.apply(view, resName);
    }
}
