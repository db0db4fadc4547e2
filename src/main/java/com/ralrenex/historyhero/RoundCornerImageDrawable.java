/*
 * Paints a round rect filled by a clamped BitmapShader, which shows the bitmap with its corners
 * cut, and then strokes a border round rect over it. The constructor fixes the bitmap, radius,
 * border width and colour in two paints. draw reads the current bounds each time it is called.
 * Alpha reaches both paints, but a colour filter reaches only the image paint.
 */
package com.ralrenex.historyhero;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap with rounded corners inside a border of the given width and colour. Its
 * intrinsic size is the bitmap's.
 */
public class RoundCornerImageDrawable extends Drawable {
    private final Bitmap mBitmap;
    private final int mRadius;
    private final int mBorderWidth;
    private final Paint mImagePaint;
    private final Paint mBorderPaint;
    /**
     * Scratch rect overwritten at the start of each draw; it first holds the bounds, then the
     * inset border rect.
     */
    private final RectF mRect = new RectF();

    public RoundCornerImageDrawable(Bitmap bitmap, int radius, int borderWidth, int borderColor) {
        mBitmap = bitmap;
        mRadius = radius;
        mBorderWidth = borderWidth;

        mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // CLAMP would repeat edge pixels, but the image round rect covers exactly the bitmap's own
        // size, so no clamped area shows.
        mImagePaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setStrokeWidth(borderWidth);
        mBorderPaint.setColor(borderColor);
    }

    @Override
    public void draw(Canvas canvas) {
        // The bitmap is scaled to fill the bounds; the border is stroked half a width inside them
        // so that it is drawn whole.
        mRect.set(getBounds());
        canvas.save();
        canvas.translate(mRect.left, mRect.top);
        // With 300x200 bounds and a 150x100 bitmap the scale is 2 on each axis; the image corner
        // radius is scaled too, becoming 2*mRadius on screen, while the border keeps mRadius.
        canvas.scale(mRect.width() / mBitmap.getWidth(), mRect.height() / mBitmap.getHeight());
        canvas.drawRoundRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRadius, mRadius, mImagePaint);
        // Restoring drops the translate and scale, so the border is stroked in plain bounds
        // coordinates.
        canvas.restore();
        // With a border width of 6 and bounds from 0 to 300, the stroke path runs from 3 to 297,
        // so the 6-pixel stroke spans 0 to 300.
        mRect.inset(mBorderWidth / 2f, mBorderWidth / 2f);
        canvas.drawRoundRect(mRect, mRadius, mRadius, mBorderPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mImagePaint.setAlpha(alpha);
        mBorderPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The border keeps its own colour whatever filter is set.
        mImagePaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the corners outside the round rect are left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
