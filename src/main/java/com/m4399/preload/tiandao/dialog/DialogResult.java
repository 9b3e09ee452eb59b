/*
 * The outcome that a blocking showDialog returns: confirmed or cancelled.
 */
package com.m4399.preload.tiandao.dialog;

public enum DialogResult {
    /**
     * 确定
     */
    OK,
    /**
     * 取消
     */
    Cancel
}
