/*
 * Adds a blocking show to Dialog. showDialog shows the window, runs a nested Looper.loop on the
 * calling thread until dismiss ends it, then returns mDialogResult, which subclasses set. dismiss
 * posts a message to a handler that showDialog created; the handler throws, and that exception
 * unwinds the nested loop into showDialog's catch. show does nothing when the dialog is already
 * showing or the Activity is finishing.
 */
package com.m4399.preload.tiandao.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextThemeWrapper;

public abstract class ModalDialog extends Dialog {
    private LoopExitHandler dismissHandler;
    protected DialogResult mDialogResult;

    public ModalDialog(Context context) {
        this(context,0);
    }

    public ModalDialog(Context context, int theme) {
        super(context, theme);
    }

    protected ModalDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    public void dismiss() {
        // The dialog closes before the exit message is posted. Clearing the handler afterwards
        // means a second dismiss posts nothing.
        super.dismiss();

        // 通知 showDialog 中的消息循环退出
        if (dismissHandler != null) {
            Message message = dismissHandler.obtainMessage();
            dismissHandler.sendMessage(message);
        }
        dismissHandler = null;
    }

    @Override
    public void show() {
        if (isShowing()) {
            return;
        }

        Context context = getContext();
        // One wrapper layer is unwrapped so that a themed wrapper around an Activity is still
        // recognised.
        if (context instanceof ContextThemeWrapper) {
            context = ((ContextThemeWrapper) context).getBaseContext();
        }

        // Showing on a finishing Activity would fail, so skip silently; showDialog then returns
        // without entering its loop.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }

        super.show();
    }

    /**
     * 显示弹框并阻塞直到弹框关闭
     * @return 弹框结果
     */
    public DialogResult showDialog() {
        // A handler left over from an earlier call is reused. A new Handler binds to the calling
        // thread's looper, so that thread must have one.
        if (dismissHandler == null) {
            dismissHandler = new LoopExitHandler();
        }
        show();
        // When show was skipped for a finishing Activity, the dialog is not showing, so the method
        // returns at once without entering the loop.
        if (!isShowing()) {
            dismissHandler = null;
            return mDialogResult;
        }
        try {
            // Messages are handled on this thread until the handler's exception escapes. Any other
            // RuntimeException thrown by messages in this loop also ends the wait and is
            // swallowed.
            Looper.loop();
        } catch (RuntimeException e) {}
        return mDialogResult;
    }

    /**
     * 抛出异常以跳出 Looper.loop()
     */
    private static class LoopExitHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Throwing unwinds the nested Looper.loop without quitting the thread's own looper.
            throw new RuntimeException();
        }
    }
}
