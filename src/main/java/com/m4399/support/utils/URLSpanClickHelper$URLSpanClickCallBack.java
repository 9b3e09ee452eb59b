/*
 * One callback that receives the URL of a clicked span.
 */
package com.m4399.support.utils;

public interface URLSpanClickHelper$URLSpanClickCallBack {
    void onURLSpanClick(String url);
}
