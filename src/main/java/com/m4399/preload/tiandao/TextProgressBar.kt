/*
 * A ProgressBar that draws a centered text label, coloring the glyphs one way over the filled part
 * and another way over the unfilled part. Each onDraw draws the bar first, then drawText renders
 * the text into an offscreen bitmap. SRC_IN recolors only the glyph pixels in each region, and the
 * bitmap is copied onto the canvas. Setters for colors and size invalidate the view, and
 * setProgress updates text and value together.
 */
package com.m4399.preload.tiandao

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ProgressBar

open class TextProgressBar : ProgressBar {

    private var beforeProgressColor:Int = 0
    lateinit var mPaint:Paint
    private var afterProgressColor:Int = 0
    lateinit var mPorterDuffXfermode:PorterDuffXfermode

    private var progressText:String = ""
    var radius : Float = 0f

    constructor(ctx: Context) : super(ctx) {
        initPaint()
    }

    constructor(ctx: Context, attrs: AttributeSet) : super(ctx, attrs) {
        initPaint()
    }

    private fun initPaint(){
        // With max fixed at 1000, progress 500 fills half the width.
        max = 1000
        mPaint = Paint()
        mPaint.isDither = true
        mPaint.isAntiAlias = true
        mPaint.style = Paint.Style.FILL_AND_STROKE
        mPaint.textAlign = Paint.Align.LEFT
        mPaint.typeface = Typeface.MONOSPACE
        mPorterDuffXfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }

    fun drawText(canvas: Canvas?){
        var rect = Rect()
        mPaint.getTextBounds(progressText, 0, progressText.length, rect)

        // Centers the text bounds: with width 400 and bounds centerX 60, x is 140. Bounds top is
        // negative, so y puts the baseline below the middle.
        val x = width / 2 - rect.centerX()
        val y = height / 2 - rect.centerY()

        // createBitmap rejects zero sizes, so nothing is drawn before layout.
        if (width > 0 && height > 0) {
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val backTempCanvas = Canvas(bitmap)

            backTempCanvas.drawText(progressText, x.toFloat(), y.toFloat(), mPaint)
            // With SRC_IN, the rectangles below paint only where text pixels already exist,
            // recoloring the glyphs.
            mPaint.xfermode = mPorterDuffXfermode

            // 设置在进度走过的地方文字的颜色
            mPaint.color = afterProgressColor
            // Filled edge as a float: width 400 and progress 250 give 100f.
            backTempCanvas.drawRoundRect(RectF(0f, 0f, width * progress / max.toFloat(), height.toFloat()), radius, radius, mPaint)
            // 画出第一部分
            canvas!!.drawBitmap(bitmap, 0f, 0f, null)

            // 设置在进度未走过的地方文字的颜色
            mPaint.color = beforeProgressColor
            // Recolors the remaining glyphs right of the filled edge.
            backTempCanvas.drawRoundRect(RectF(width * progress / max.toFloat(), 0f, width.toFloat(), height.toFloat()), radius, radius, mPaint)
            // 画出第二部分
            canvas.drawBitmap(bitmap, 0f, 0f, null)

            // Cleared so the next frame draws its text normally.
            mPaint.xfermode = null

            if (!bitmap.isRecycled){
                bitmap.recycle()
            }
        }
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        drawText(canvas)
    }

    fun setAfterProgressTextColor(colorId:Int){
        // Takes a color resource id, not a color value.
        afterProgressColor = context.resources.getColor(colorId)
        invalidate()
    }

    fun setBeforeProgressTextColor(colorId:Int){
        beforeProgressColor = context.resources.getColor(colorId)
        invalidate()
    }

    /**
     * Text is stored before the progress changes, so the redraw shows the new label.
     */
    fun setProgress(i:Int, text:String){
        progressText = text
        progress = i
        super.setProgress(i);
    }

    fun setTextSize(textSizeSp:Float){
        // Converts sp to pixels: 14sp at scaledDensity 2 gives 28px.
        mPaint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp, context.resources.displayMetrics) * 1f
        invalidate()
    }

}
