/*
 * Maps each one-button dialog theme to the colour resource of its single button; Default is the
 * only constant.
 */
package com.dialog.theme;

import androidx.annotation.ColorRes;

import com.m4399.preload.shwx.R;

/**
 * Text colour of a one-button dialog's button (DialogWithButtons.setDialogOneButtomTheme).
 */
public enum DialogOneButtonTheme {
    Default(R.color.lv_54ba3d);

    /**
     * A colour resource id from R.color, not a resolved colour value.
     */
    private final int oneBtnTextColor;

    DialogOneButtonTheme(int oneBtnTextColor) {
        this.oneBtnTextColor = oneBtnTextColor;
    }

    @ColorRes
    public int getOneBtnTextColor() {
        return oneBtnTextColor;
    }
}
