/*
 * Extends the hdodenhof CircleImageView to darken the image while it is both enabled and pressed,
 * and to contain any error thrown while drawing.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.util.AttributeSet;

public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    /**
     * 构造方法
     */
    public CircleImageView(Context context) {
        super(context);
    }

    /**
     * 构造方法
     */
    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 构造方法
     */
    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void drawableStateChanged() {
        // LightingColorFilter multiplies each colour channel by 0xcc/0xff, about 80%, and adds
        // nothing. It is set only when the state holds both enabled and pressed, and cleared
        // otherwise.
        LightingColorFilter colorFilter = new LightingColorFilter(0xffcccccc, 0);
        int[] state = getDrawableState();
        boolean isEnabled = false;
        boolean isPressed = false;

        for (int i : state) {
            if (i == android.R.attr.state_enabled) {
                isEnabled = true;
            } else if (i == android.R.attr.state_pressed) {
                isPressed = true;
            }
        }

        if (isEnabled && isPressed) {
            setColorFilter(colorFilter);
        } else {
            setColorFilter(null);
        }
        super.drawableStateChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Any Throwable from the parent's drawing is swallowed, so that frame is left without the
        // image instead of failing.
        try {
            super.onDraw(canvas);
        } catch (Throwable e) {

        }
    }
}
