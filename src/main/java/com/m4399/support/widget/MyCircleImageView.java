/*
 * Draws a filled circle with a drop shadow as the background of an image view, and forwards view
 * animation start and end events to an optional listener. On API 21 and later the shadow comes
 * from view elevation. On older versions a ShadowOvalShape paints a gradient ring plus a shadow
 * layer in software, and the view pads itself and grows its measured size by the shadow radius on
 * every side. The fill colour lives in the background ShapeDrawable's paint, which
 * setBackgroundColor edits in place.
 */
package com.m4399.support.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.animation.Animation;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

public class MyCircleImageView extends AppCompatImageView {

    /**
     * ARGB colours for the shadow-layer tint and the gradient's inner colour.
     */
    private static final int KEY_SHADOW_COLOR = 0x1E000000;
    private static final int FILL_SHADOW_COLOR = 0x3D000000;
    /**
     * Offsets and radius are in dp; the constructor converts them to pixels with the display
     * density.
     */
    private static final float Y_OFFSET = 1.75f;
    private static final float X_OFFSET = 0f;
    private static final float SHADOW_RADIUS = 3.5f;

    private Animation.AnimationListener animationListener;

    private int shadowRadius;

    /**
     * radius is in dp. With density 2 and radius 20 the diameter is 80 px, the shadow radius 7 px
     * and the y offset 3 px, each int cast truncating the value.
     */
    public MyCircleImageView(Context context, int color, float radius) {
        super(context);
        final float density = getContext().getResources().getDisplayMetrics().density;
        final int diameter = (int) (radius * density * 2);
        final int shadowYOffset = (int) (density * Y_OFFSET);
        final int shadowXOffset = (int) (density * X_OFFSET);

        shadowRadius = (int) (density * SHADOW_RADIUS);

        ShapeDrawable circle;
        if (isElevationSupported()) {
            circle = new ShapeDrawable(new OvalShape());
            // Elevation is 4 dp, or 8 px at density 2; no padding or size change is applied on
            // this path.
            ViewCompat.setElevation(this, 4f * density);
        } else {
            OvalShape oval = new ShadowOvalShape(shadowRadius, diameter);
            circle = new ShapeDrawable(oval);
            // Software rendering is used because the paint's shadow layer on shape drawing is only
            // drawn by the software pipeline on these older versions.
            ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, circle.getPaint());
            circle.getPaint().setShadowLayer(shadowRadius, shadowXOffset, shadowYOffset,
                    KEY_SHADOW_COLOR);
            final int padding = shadowRadius;
            // set padding so the inner image sits correctly within the shadow.
            setPadding(padding, padding, padding, padding);
        }
        circle.getPaint().setColor(color);
        setBackgroundDrawable(circle);
    }

    /**
     * Both animation hooks pass the view's current Animation to the listener after the default
     * handling.
     */
    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();
        if (animationListener != null) {
            animationListener.onAnimationEnd(getAnimation());
        }
    }

    @Override
    public void onAnimationStart() {
        super.onAnimationStart();
        if (animationListener != null) {
            animationListener.onAnimationStart(getAnimation());
        }
    }

    /**
     * On the pre-21 path the measured size grows by twice the shadow radius, 14 px per dimension
     * at density 2, matching the padding set in the constructor.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (!isElevationSupported()) {
            setMeasuredDimension(getMeasuredWidth() + shadowRadius * 2, getMeasuredHeight()
                    + shadowRadius * 2);
        }
    }

    /**
     * Set the animation listener to be notified when the animation starts and ends.
     *
     * @param listener Animation listener
     */
    public void setAnimationListener(Animation.AnimationListener listener) {
        animationListener = listener;
    }

    /**
     * Recolours the circle instead of replacing the background, so the shadow shape stays; when
     * the background is not a ShapeDrawable the call does nothing.
     */
    @Override
    public void setBackgroundColor(int color) {

        if (getBackground() instanceof ShapeDrawable) {
            final ShapeDrawable circle = (ShapeDrawable) getBackground();
            circle.getPaint().setColor(color);
        }
    }

    /**
     * Sets the background color from a color resource id.
     *
     * @param colorRes Color resource id
     */
    public void setBackgroundColorRes(int colorRes) {
        setBackgroundColor(getContext().getResources().getColor(colorRes));
    }

    private boolean isElevationSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    /**
     * The radius field holds the circle's diameter as passed in, and draw uses half of it. The
     * constructor also writes the outer view's shadowRadius field.
     */
    private class ShadowOvalShape extends OvalShape {
        private RadialGradient gradient;
        private Paint shadowPaint;
        private int radius;

        public ShadowOvalShape(int shadowRadius, int circleDiameter) {
            shadowPaint = new Paint();
            MyCircleImageView.this.shadowRadius = shadowRadius;
            radius = circleDiameter;
            gradient = new RadialGradient(radius / 2, radius / 2, MyCircleImageView.this.shadowRadius,
                    new int[]{
                            FILL_SHADOW_COLOR, Color.TRANSPARENT
                    }, null, Shader.TileMode.CLAMP);
            shadowPaint.setShader(gradient);
        }

        @Override
        public void draw(Canvas canvas, Paint paint) {
            final int viewWidth = MyCircleImageView.this.getWidth();
            final int viewHeight = MyCircleImageView.this.getHeight();
            // Draws the gradient circle first at diameter/2 plus the shadow radius, then the fill
            // circle on top at diameter/2, both centred in the view: 47 px and 40 px for the
            // example sizes.
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, (radius / 2 + shadowRadius), shadowPaint);
            canvas.drawCircle(viewWidth / 2, viewHeight / 2, (radius / 2), paint);
        }
    }
}
