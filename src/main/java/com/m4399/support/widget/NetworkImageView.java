/*
 * Image view that, while no bitmap is shown, can set its height from its width using
 * defaultPicScale, read from XML or set in code. setImageDrawable and setImageResource track
 * whether the current drawable is a BitmapDrawable, and onMeasure applies the scale only when it
 * is not. Images are stretched with FIT_XY, and drawing errors are swallowed.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.m4399.support.R;

public class NetworkImageView extends RoundRectImageView {

    /**
     * 未加载到位图时，高度按 宽度 × 该比例 计算；为0时不生效
     */
    private float defaultPicScale;

    private boolean isBitmapDrawable;

    public NetworkImageView(Context context) {
        super(context, null);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyle) {
        super.init(context, attrs, defStyleAttr, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.NetworkImageView, defStyleAttr, 0);
        defaultPicScale = ta.getFloat(R.styleable.NetworkImageView_defaultPicScale, 0);
        ta.recycle();

        // These run after the parent class's init, so they override any scale type or bounds
        // setting it applied.
        setAdjustViewBounds(true);
        setScaleType(ScaleType.FIT_XY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            super.onDraw(canvas);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        // Example: width 300 px and scale 0.5 give a height of 150 px until a BitmapDrawable
        // arrives. With scale 0, width 0 or a bitmap, the measured height is kept.
        final int measuredHeightF = ((defaultPicScale != 0 && measuredWidth != 0 && !isBitmapDrawable)
                ? (int) (measuredWidth * defaultPicScale) : measuredHeight);

        setMeasuredDimension(measuredWidth, measuredHeightF);
    }

    /**
     * 未加载到位图时使用的宽高比例
     *
     * @param k 比例
     */
    public void setDefaultPicScale(float k) {
        this.defaultPicScale = k;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // A null drawable is ignored, so the previous image and the flag stay in place.
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                isBitmapDrawable = true;
            } else {
                isBitmapDrawable = false;
            }
            super.setImageDrawable(drawable);
        }
    }

    @Override
    public void setImageResource(int id) {
        // Resource images always count as non-bitmap here, so the placeholder height rule applies
        // to them.
        isBitmapDrawable = false;
        super.setImageResource(id);
    }

}
