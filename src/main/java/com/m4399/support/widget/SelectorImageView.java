/*
 * ImageView that gives press feedback whose form depends on API level. On 23 and above it sets a
 * ripple foreground, on 21–22 it wraps a RippleDrawable around the image itself, and below 21 it
 * applies a lighting color filter while the view is enabled and pressed. init runs from every
 * constructor, reads showSelected (default true) and installs the effect. setImageDrawable and
 * setImageResource keep wrapping new images on 21–22, and drawableStateChanged drives the filter.
 * Subclasses extend init.
 */
package com.m4399.support.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import com.m4399.support.R;

public class SelectorImageView extends AppCompatImageView {

    /**
     * Field initializers run after the AppCompatImageView constructor returns and before init. Any
     * setImageDrawable call made by that constructor sees isShowClickEffect still false and goes
     * straight to the superclass; applyRippleEffect then wraps the image.
     */
    private int rippleColor = ContextCompat.getColor(getContext(), R.color.ripple_material_light);
    /**
     * Protected so that RoundRectImageView can decide its own 21–22 filter handling.
     */
    protected boolean isShowClickEffect;
    /**
     * Created on the first press and reused for later presses.
     */
    private ColorFilter clickColorFilter;

    public SelectorImageView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public SelectorImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public SelectorImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SelectorImageView);
        isShowClickEffect = typedArray.getBoolean(R.styleable.SelectorImageView_showSelected, true);
        typedArray.recycle();

        applyRippleEffect();
    }

    private void applyRippleEffect() {
        if (isShowClickEffect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                applyForegroundRipple();
            } else {
                setupRippleDrawable(getDrawable());
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private final void applyForegroundRipple() {
        // Replaces the view's foreground, so any foreground set elsewhere is discarded.
        super.setForeground(new RippleDrawable(ColorStateList.valueOf(rippleColor), null, null));
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private final void setupRippleDrawable(Drawable drawable) {
        // An image that is already a ripple is set unchanged, so repeated calls never nest
        // ripples.
        if (drawable instanceof RippleDrawable) {
            super.setImageDrawable(drawable);
        } else {
            super.setImageDrawable(new RippleDrawable(ColorStateList.valueOf(rippleColor), drawable,
                    null));
        }
    }

    public void setShowClickEffect(boolean isShowClickEffect) {
        this.isShowClickEffect = isShowClickEffect;
        // Below API 23 only the flag changes; a ripple already wrapped around the image on 21–22
        // stays until the next image is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.isShowClickEffect) {
                applyForegroundRipple();
            } else {
                super.setForeground(null);
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        // Only below API 21 here; RoundRectImageView adds the 21–22 case.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && isShowClickEffect) {
            handleColorFilterOnStateChanged();
        }
        super.drawableStateChanged();
    }

    protected void handleColorFilterOnStateChanged() {
        // 处理触摸模式
        boolean pressed = false;
        boolean enabled = false;
        for (int state : getDrawableState()) {
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            } else if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }
        if (enabled && pressed) {
            if (clickColorFilter == null) {
                // LightingColorFilter multiplies each RGB channel by the matching channel of this
                // resource color and adds nothing, slightly darkening the pressed image.
                clickColorFilter = new LightingColorFilter(getContext().getResources().getColor(R.color
                        .hui_f8f8f8), 0);
            }
            setColorFilter(clickColorFilter);
        } else {
            setColorFilter(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setImageDrawable(Drawable drawable) {
        if (isShowClickEffect &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            setupRippleDrawable(drawable);
        } else {
            super.setImageDrawable(drawable);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void setImageResource(@DrawableRes int resId) {
        if (isShowClickEffect &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Resource id 0 yields a null drawable, so the image is cleared.
            Drawable drawable = resId != 0 ? ContextCompat.getDrawable(getContext(), resId) : null;
            setupRippleDrawable(drawable);
        } else {
            super.setImageResource(resId);
        }
    }
}
