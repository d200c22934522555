/*
 * Draws one white circle on a transparent surface layered above its window, either as a ring or as
 * a solid disc. The circle is drawn once when the surface is created; after that, callers switch
 * shapes with the two draw methods, and `filled` records which one was drawn last.
 */
package com.melbevan.mfm.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class PinCanvas extends SurfaceView implements SurfaceHolder.Callback {

    public final SurfaceHolder holder;
    public final Paint strokePaint = new Paint();
    /**
     * True after drawFilled and false after drawRing; it follows the last draw call and is not
     * read back from the surface.
     */
    public boolean filled;

    public PinCanvas(Context context, AttributeSet attrs) {
        super(context, attrs);

        strokePaint.setColor(Color.WHITE);
        // Keeping the surface above the window means its transparent pixels show the views beneath
        // it.
        setZOrderOnTop(true);

        holder = getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.TRANSPARENT);
        filled = false;
    }

    public void drawRing() {
        // lockCanvas can return null while no surface exists, so this needs a created surface.
        Canvas canvas = holder.lockCanvas();

        // Clearing first removes the previous shape, so a ring drawn after a filled disc does not
        // keep the fill.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(7);
        // Integer division sets the centre and radius: a 300 by 300 view gives centre (150, 150)
        // and radius 100, so the circle's edge stays inside the width.
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, getMeasuredWidth() / 3, strokePaint);
        holder.unlockCanvasAndPost(canvas);

        filled = false;
    }

    public void drawFilled() {

        Canvas canvas = holder.lockCanvas();

        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        strokePaint.setStyle(Paint.Style.FILL);
        strokePaint.setStrokeWidth(7);
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, getMeasuredWidth() / 3, strokePaint);
        holder.unlockCanvasAndPost(canvas);

        filled = true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // The initial state is the empty ring, drawn as soon as the surface exists.
        drawRing();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }


}
