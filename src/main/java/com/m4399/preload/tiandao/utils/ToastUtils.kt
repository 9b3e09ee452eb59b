/*
 * Shows toasts from any thread by posting each one to the main dispatcher through GlobalScope; the
 * resource-id overload resolves its string first, on the caller's thread.
 */
package com.m4399.preload.tiandao.utils

import android.content.Context
import com.m4399.support.utils.ToastUtils as ToastHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object ToastUtils {

    fun showToast(context: Context, resId: Int) {
        showToast(context, context.getString(resId))
    }

    fun showToast(context: Context, string: String?) {
        GlobalScope.launch(Dispatchers.Main) {
            ToastHelper.showToast(context, string)
        }
    }
}
