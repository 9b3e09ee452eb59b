/*
 * Maps each two-button dialog theme to a pair of colour resources, one for each button;
 * Horizontal_Default is the only constant.
 */
package com.dialog.theme;

import androidx.annotation.ColorRes;

import com.m4399.preload.shwx.R;

/**
 * Text colours of a two-button dialog's left and right buttons (DialogWithButtons.setDialogTwoButtomTheme).
 */
public enum DialogTwoButtonTheme {
    Horizontal_Default(R.color.hui_666666, R.color.lv_54ba3d);

    /**
     * Both fields hold R.color resource ids, which must be resolved through a Context before they
     * are drawn, and they are fixed for each constant.
     */
    private final int leftBtnTextColor;
    private final int rightBtnTextColor;

    DialogTwoButtonTheme(int leftBtnTextColor, int rightBtnTextColor) {
        this.leftBtnTextColor = leftBtnTextColor;
        this.rightBtnTextColor = rightBtnTextColor;
    }

    @ColorRes
    public int getLeftBtnTextColor() {
        return leftBtnTextColor;
    }

    @ColorRes
    public int getRightBtnTextColor() {
        return rightBtnTextColor;
    }
}
