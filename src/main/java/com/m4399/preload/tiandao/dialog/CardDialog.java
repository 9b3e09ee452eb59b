/*
 * Wraps dialog content in a card inflated from a shared base layout, and sizes the window before
 * each show. Construction makes the card the dialog's real content. After that, setContentView
 * only appends views into the card, so subclasses add their layouts as its children. show calls
 * configDialogSize first, which sets the window width to a fraction of the device width taken from
 * getWindowWidthScale and lets the height wrap its content.
 */
package com.m4399.preload.tiandao.dialog;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.cardview.widget.CardView;

import com.framework.utils.DeviceUtils;
import com.m4399.preload.shwx.R;

public abstract class CardDialog extends ModalDialog {
    private CardView container;
    protected final static float WIDTH_SCALE = 0.9f;

    public CardDialog(Context context) {
        super(context, R.style.App_Theme_Dialog);
        initView();
    }

    public CardDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());

        // The hardware acceleration flag is set only above Honeycomb, and only when a window
        // exists.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && getWindow() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        View view = inflater.inflate(R.layout.m4399_app_view_dialog_common_base, null);
        container = view.findViewById(R.id.app_ll_dialog_parent);
        setCanceledOnTouchOutside(false);
        // Calls the Dialog implementation directly, because this class's override would try to add
        // the card into itself.
        super.setContentView(container);
    }

    protected void configDialogSize() {
        // Example: a 1080-pixel-wide device with the default 0.9 scale gives a 972-pixel window.
        int width = (int) (DeviceUtils.getDeviceWidthPixelsAbs(getContext()) * getWindowWidthScale());
        Window win = getWindow();
        if (win == null) {
            return;
        }
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = width;
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
    }

    /**
     * Subclasses override this hook to change the fraction; configDialogSize reads it on every
     * show.
     */
    protected float getWindowWidthScale() {
        return WIDTH_SCALE;
    }

    public CardView getContinerView() {
        return container;
    }

    @Override
    public void setContentView(View view) {
        // Views passed while container is null are ignored without any error.
        if (container != null) {
            container.addView(view);
        }
    }

    @Override
    public void show() {
        configDialogSize();

        super.show();
    }
}
