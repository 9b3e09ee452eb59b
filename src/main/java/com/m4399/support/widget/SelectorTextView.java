/*
 * TextView that gives press feedback through its background. From API 21, the background from XML
 * or from either setter is wrapped in a RippleDrawable with the material light ripple color. Below
 * 21, drawableStateChanged applies a gray lighting filter to the background while the view is
 * enabled and pressed, and removes it otherwise. Views with no background skip that handling.
 */
package com.m4399.support.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.m4399.support.R;

public class SelectorTextView extends TextView {
    /**
     * Ready by the time each constructor calls applyRippleBackground, because field initializers
     * run right after the TextView constructor.
     */
    private int rippleColor = ContextCompat.getColor(getContext(), R.color.ripple_material_light);

    public SelectorTextView(Context context) {
        super(context);
        applyRippleBackground();
    }

    public SelectorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyRippleBackground();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB) public SelectorTextView(Context context, AttributeSet attrs,
                                                                       int defStyle) {
        super(context, attrs, defStyle);
        applyRippleBackground();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP) public SelectorTextView(Context context, AttributeSet attrs,
                                                                         int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        applyRippleBackground();
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyRippleBackground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Goes through super.setBackground to avoid this class's override wrapping the result
            // twice.
            super.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), getBackground(), null));
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Without a background there is nothing to tint, so only the superclass handling runs.
        if (null == getBackground()) {
            super.drawableStateChanged();
            return;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Scales every channel to 204/255 of its value, about 80%, and adds no color.
            LightingColorFilter colorFilter = new LightingColorFilter(0xFFCCCCCC, 0);
            boolean pressed = false;
            boolean enabled = false;
            // Scans the drawable state for enabled and pressed; both are needed for the filter.
            for (int state : getDrawableState()) {
                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                } else if (state == android.R.attr.state_pressed) {
                    pressed = true;
                }
            }
            if (enabled && pressed) {
                getBackground().setColorFilter(colorFilter);
                invalidate();
            } else {
                getBackground().setColorFilter(null);
                // Redraws after the filter changes in either direction, so the tint appears and
                // disappears at once.
                invalidate();
            }
        }
        super.drawableStateChanged();
    }

    @Override
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Any background given from code is nested inside a new ripple on 21 and above.
            super.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), background, null));
        } else {
            super.setBackground(background);
        }
    }

    @Override
    public void setBackgroundResource(@DrawableRes int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Id 0 gives a null drawable, so the ripple has no content.
            Drawable drawable = resId != 0 ? ContextCompat.getDrawable(getContext(), resId) : null;
            super.setBackground(new RippleDrawable(ColorStateList.valueOf(rippleColor), drawable, null));
        } else {
            super.setBackgroundResource(resId);
        }
    }
}
