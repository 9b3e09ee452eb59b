/*
 * Draws an ImageView's picture clipped to a rounded rectangle by painting a BitmapShader with
 * canvas.drawRoundRect instead of letting ImageView draw. init reads the radius and creates the
 * rectangle, matrix and paint that every draw reuses. onDraw calls setupBitmapShader, which gets a
 * bitmap through getBitmapFromDrawable, then builds a shader matrix and content rectangle that
 * imitate the current ScaleType. With no drawable, no positive radius or no bitmap, drawing falls
 * back to ImageView. On API 21–22 the pressed color filter from the parent class is also applied
 * and copied onto the paint.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;

import common.log.Logger;

import com.m4399.support.R;

/**
 * 圆角图片显示控件
 */
public class RoundRectImageView extends SelectorImageView {

    /**
     * These fields have no initializers because init runs from the SelectorImageView constructor;
     * an initializer here would run afterwards and overwrite what init assigned.
     */
    private Matrix shaderMatrix;
    private RectF contentRect;
    private Paint paint;

    /**
     * 圆角半径
     */
    protected int mRoundRadius;

    public RoundRectImageView(Context context) {
        super(context);
    }

    public RoundRectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundRectImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super.init(context, attrs, defStyleAttr, defStyleRes);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundRectImageView);
        // Defaults to 3dp; both this offset and dipToPx truncate to whole pixels, for example 3dp
        // at density 1.5 gives 4.
        mRoundRadius = ta.getDimensionPixelOffset(R.styleable.RoundRectImageView_roundRadius, dipToPx(3f));
        ta.recycle();

        contentRect = new RectF();
        shaderMatrix = new Matrix();
        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private int dipToPx(float dipValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getResources()
                .getDisplayMetrics());
    }

    public void setRoundRadius(int radius) {
        setRoundRadius((float) radius);
    }

    /**
     * The argument is in dp and is converted before the comparison, so the stored value is pixels.
     * For example, setRoundRadius(4) at density 2 stores 8 and redraws only if 8 differs from the
     * current radius.
     */
    public void setRoundRadius(float radius) {
        radius = dipToPx(radius);
        if (mRoundRadius == radius) {
            return;
        }

        mRoundRadius = (int) radius;
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        // On API 21–22 the parent wraps the image in a ripple but applies no color filter, and the
        // shader draw shows only the bitmap, so pressed feedback comes from the filter set here.
        if (isShowClickEffect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            handleColorFilterOnStateChanged();
        }
        super.drawableStateChanged();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // 无需任何处理
        if (getDrawable() == null || mRoundRadius <= 0) {
            super.onDraw(canvas);
            return;
        }

        // 不能画图、bitmap 失败，则做默认处理
        if (!setupBitmapShader()) {
            super.onDraw(canvas);
            return;
        }

        // The shader supplies the pixels, so contentRect alone decides the visible area and where
        // the corners are rounded.
        canvas.drawRoundRect(contentRect, mRoundRadius, mRoundRadius, paint);
    }

    private Bitmap getBitmapFromDrawable(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        if (drawable instanceof NinePatchDrawable) {
            // NinePatchDrawable 不转换为 bitmap
            return null;
        }

        // A RippleDrawable is a LayerDrawable, so on API 21–22, where the parent wraps the image
        // in one, the first BitmapDrawable layer is drawn and the ripple itself is not.
        if (drawable instanceof LayerDrawable) {
            LayerDrawable layerDrawable = (LayerDrawable) drawable;
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                Drawable mDrawable = layerDrawable.getDrawable(i);
                if (mDrawable instanceof BitmapDrawable) {
                    return ((BitmapDrawable) mDrawable).getBitmap();
                }
            }
        }

        // Other drawables are rendered at their intrinsic size into a new ARGB_8888 bitmap on
        // every draw; drawables without a positive intrinsic size, such as a ColorDrawable
        // reporting -1, give null and fall back to ImageView.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        try {
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return bitmap;
        } catch (OutOfMemoryError e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * 按 ScaleType 设置位图着色器的矩阵和绘制区域
     *
     * @return 取得位图并完成设置返回true，否则返回false
     */
    private boolean setupBitmapShader() {
        Bitmap oBitmap = getBitmapFromDrawable(getDrawable());
        if (oBitmap == null) {
            return false;
        }

        // Content size inside the padding; contentRect starts as this area and some scale types
        // shrink it to the drawn image.
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();

        int dw = oBitmap.getWidth();
        int dh = oBitmap.getHeight();

        contentRect.left = getPaddingLeft();
        contentRect.top = getPaddingTop();
        contentRect.right = getWidth() - getPaddingRight();
        contentRect.bottom = getHeight() - getPaddingBottom();

        if (ScaleType.FIT_XY == getScaleType()) {
            // Each axis is scaled independently: for content 200x100 and a 50x50 bitmap, the
            // scales are 4 and 2.
            shaderMatrix.setScale(w * 1.0f / oBitmap.getWidth(), h * 1.0f / oBitmap.getHeight());
            shaderMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
        } else if (ScaleType.FIT_CENTER == getScaleType()) {
            float scale = 1.0f;
            float dx = 0.0f;
            float dy = 0.0f;
            // Example: content 200x100 and a 100x100 bitmap give scale min(2, 1) = 1, dx = 100
            // halved to 50 and dy = 0; contentRect loses 50 on the left and right, so the corners
            // hug the image.
            scale = Math.min(w / (float) dw, h / (float) dh);
            dx = (w - dw * scale);
            dy = (h - dh * scale);

            dx = Math.round(dx * 0.5f);
            dy = Math.round(dy * 0.5f);

            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(getPaddingLeft() + dx, getPaddingTop() + dy);

            contentRect.left += dx;
            contentRect.right -= dx;
            contentRect.top += dy;
            contentRect.bottom -= dy;
        } else if (ScaleType.CENTER_CROP == getScaleType()) {
            float scale;
            float dx = 0.0f;
            float dy = 0.0f;

            // Aspect ratios are compared by cross-multiplying. For content 100x100 and a 200x100
            // bitmap, 20000 > 10000, so the scale fits the height (1) and dx = -50 centers the
            // overflow, which the full contentRect then crops.
            if (dw * h > w * dh) {
                scale = h / (float) dh;
                dx = (w - dw * scale) * 0.5f;
            } else {
                scale = w / (float) dw;
                dy = (h - dh * scale) * 0.5f;
            }

            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(Math.round(dx) + getPaddingLeft(),
                    Math.round(dy) + getPaddingTop());
        } else if (ScaleType.CENTER_INSIDE == getScaleType()) {
            float scale = 1.0f;

            // Scales only down, never up; a bitmap that already fits keeps scale 1 and is
            // centered.
            if (dw > w || dh > h) {
                scale = Math.min(w / (float) dw, h / (float) dh);
            }

            float dx = Math.round((w - dw * scale) * 0.5f);
            float dy = Math.round((h - dh * scale) * 0.5f);

            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(getPaddingLeft() + dx, getPaddingTop() + dy);

            contentRect.left += dx;
            contentRect.right -= dx;
            contentRect.top += dy;
            contentRect.bottom -= dy;
        } else if (ScaleType.CENTER == getScaleType()) {
            float scale = 1.0f;

            // The bitmap is kept at its own size and centered, and contentRect is moved in by the
            // same rounded offsets.
            float dx = Math.round((w - dw * scale) * 0.5f);
            float dy = Math.round((h - dh * scale) * 0.5f);

            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(getPaddingLeft() + dx, getPaddingTop() + dy);

            contentRect.left += dx;
            contentRect.right -= dx;
            contentRect.top += dy;
            contentRect.bottom -= dy;
        } else {
            // fit_start、fit_end、matrix
            float scale = 1.0f;

            // For fitStart, fitEnd and matrix, the bitmap is scaled to cover the content and
            // pinned at the top-left padding. For content 100x50 and a 50x50 bitmap, the scale is
            // 2, and the lower half falls outside contentRect.
            if (dw != w || dh != h) {
                scale = Math.max((w * 1.0f) / dw, (h * 1.0f) / dh);
            }
            shaderMatrix.setScale(scale, scale);
            shaderMatrix.postTranslate(getPaddingLeft(), getPaddingTop());
        }

        // CLAMP stretches edge pixels over any part of contentRect the bitmap does not reach; a
        // new shader is built on every draw.
        BitmapShader bitmapShader = new BitmapShader(oBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapShader.setLocalMatrix(shaderMatrix);
        paint.setShader(bitmapShader);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            paint.setColorFilter(getColorFilter());
        }
        return true;
    }

}
