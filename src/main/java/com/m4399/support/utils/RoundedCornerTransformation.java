/*
 * A Glide transformation that center-crops the image to the target size and then redraws it with
 * rounded corners through a bitmap shader. A radius of -1 gives a square crop of the shorter side
 * with half that side as the radius. Any other radius is read as px, as dp, or as a fraction of
 * the shorter side, depending on radiusType. Corners missing from the mask are squared off again,
 * and getId folds every parameter into the disk cache key.
 */
package com.m4399.support.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;
import com.framework.utils.DensityUtils;
import com.m4399.framework.BaseApplication;

import java.security.MessageDigest;

public class RoundedCornerTransformation extends BitmapTransformation {

	/**
	 * These are the radiusType units. PERCENT multiplies the radius by the shorter side, so 0.5 on
	 * a 100x80 bitmap gives 40px.
	 */
	public final static int PX = 0;
	public final static int DP = 1;
	public final static int PERCENT = 2;
	
    /**
     * These are bit flags meant to be OR-ed together; CORNER_ALL equals 15.
     */
    public static final int CORNER_TOP_LEFT = 0x01;
    public static final int CORNER_TOP_RIGHT = 0x01 << 1;
    public static final int CORNER_BOTTOM_LEFT = 0x01 << 2;
    public static final int CORNER_BOTTOM_RIGHT = 0x01 << 3;
    public static final int CORNER_ALL = CORNER_TOP_LEFT | CORNER_TOP_RIGHT |
            CORNER_BOTTOM_LEFT | CORNER_BOTTOM_RIGHT;

    /**
     * -1 marks the circle case, which roundCorners treats separately.
     */
    private float radius = -1;
    private int corners = CORNER_ALL;
    private int radiusType = PERCENT;
    
    public RoundedCornerTransformation() {
    	super();
	}
    
    /**
     * radiusType stays PERCENT here, so the radius is a fraction of the shorter side, such as 0.1,
     * and not pixels.
     */
    public RoundedCornerTransformation(float radius, int corners) {
        this.radius = radius;
        this.corners = corners;
    }
    
    public RoundedCornerTransformation(float radius, int corners, int radiusType) {
        this.radius = radius;
        this.corners = corners;
        this.radiusType = radiusType;
    }
    
	private Bitmap centerCrop(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        return TransformationUtils.centerCrop(pool, source, outWidth, outHeight);
    }

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
		Bitmap cropped = centerCrop(pool, toTransform, outWidth, outHeight);
		return roundCorners(pool, cropped);
	}

	@Override
	public void updateDiskCacheKey(MessageDigest messageDigest) {
        // The key has to change with every parameter; otherwise Glide's disk cache would return a
        // bitmap made with other settings.
        messageDigest.update(getId().getBytes(Key.CHARSET));
	}
	
	public String getId() {
        // For example, radius 10, corners 15 and DP give the class name followed by "10.0151".
        return RoundedCornerTransformation.class.getName() + radius + corners + radiusType;
    }
	
	private Bitmap roundCorners(BitmapPool pool, Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // ARGB_8888 keeps an alpha channel so the corners cut away by the rounded rect stay
        // transparent.
        Bitmap result = pool.get(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float radius = this.radius;
        // In the circle case the output is a square of the shorter side; if the first pool lookup
        // gave null a new square is created, otherwise a square-sized bitmap is taken from the
        // pool.
        if (radius == -1) {
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            radius = (size / 2f);
            if (result == null) {
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            } else {
            	result = pool.get(size, size, Bitmap.Config.ARGB_8888);
            }
            width = size;
            height = size;
        } else {
            if (result == null) {
                result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            }
            if (radiusType == DP) {
            	// 转化为px
            	Context context = BaseApplication.getApplication();
            	radius = DensityUtils.dip2px(context, radius);
            } else if (radiusType == PERCENT) {
            	int minSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
            	radius = radius * minSize;
            }
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // The CLAMP shader maps bitmap pixels to canvas coordinates, centred when the output is
        // smaller than the bitmap, so any shape drawn with this paint shows the bitmap inside it.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // This shifts the shader so the square shows the centre of the bitmap: a 120x80 bitmap
        // with size 80 moves left by 20.
        matrix.setTranslate(-(bitmap.getWidth() - width) / 2f, -(bitmap.getHeight() - height) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        RectF rectF = new RectF(0f, 0f, width, height);
        canvas.drawRoundRect(rectF, radius, radius, paint);

        // 去掉四角默认圆角
        int otherCorners = CORNER_ALL ^ corners;

        // Each fill uses the same shader paint over a radius-sized square. This covers the rounded
        // arc with bitmap pixels and makes that corner square again.
        if ((otherCorners & CORNER_TOP_LEFT) != 0) {
            canvas.drawRect(0, 0,
                    radius, radius, paint);
        }

        if ((otherCorners & CORNER_TOP_RIGHT) != 0) {
            canvas.drawRect(rectF.right - radius, 0,
                    rectF.right, radius, paint);
        }

        if ((otherCorners & CORNER_BOTTOM_LEFT) != 0) {
            canvas.drawRect(0, rectF.bottom - radius,
                    radius, rectF.bottom, paint);
        }

        if ((otherCorners & CORNER_BOTTOM_RIGHT) != 0) {
            canvas.drawRect(rectF.right - radius, rectF.bottom - radius,
                    rectF.right, rectF.bottom, paint);
        }

        return result;
    }
}
