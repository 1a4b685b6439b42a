/*
 * Image view drawn with rounded corners and a dark press overlay. init scales the default corner
 * radius to pixels and sets up the paints, onLayout sizes the clip rectangle to the view, and
 * onTouchEvent changes the overlay paint's alpha. draw masks the normal image drawing to a rounded
 * rectangle through an offscreen layer.
 */
package com.velnovo.laoshibang.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 
 * Name: RoundImageView.java Description: 圆图片
 * 
 */
public class RoundImageView extends ImageView{
    
    public RoundImageView(Context context,
            AttributeSet attrs) {

        super(context, attrs);

        init();
    }

    public RoundImageView(Context context) {

        super(context);

        init();
    }

    private void init()
    {

        // Center-crop fills the whole rectangle, so no empty margins show inside the rounded
        // corners.
        setScaleType(ImageView.ScaleType.CENTER_CROP);

        float density = getResources()
                .getDisplayMetrics().density;

        // Field initialisers run before the constructor body, so the 8 here becomes 16 pixels at
        // density 2.
        rect_radius = rect_radius * density;

        maskPaint.setAntiAlias(true);

        // SRC_IN keeps layer content only where the rounded rectangle was already drawn, which
        // clips the image to it.
        maskPaint.setXfermode(
                new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        zonePaint.setAntiAlias(true);

        shadowPaint.setAntiAlias(true);
        shadowPaint.setColor(Color.argb(0, 0, 0, 0));

        strokePaint.setAntiAlias(true);
        strokePaint.setColor(Color.argb(200, 221, 221, 221));
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4 * density);
    }

    public void setStrokeWidth(float size) {
    	strokePaint.setStrokeWidth(size);
    }

    /**
     * Unlike the default value, r is used as-is in pixels and is not multiplied by density.
     */
    public void setRectRadius(float r)
    {
        rect_radius = r;
        
        invalidate();
    }

    protected void onLayout(boolean changed, int left,
            int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        if (changed)
        {
            int w = getWidth();
            int h = getHeight();
            
            // The clip rectangle is in local coordinates and is refreshed only when the layout
            // bounds change.
            roundRect.set(0, 0, w, h);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // An alpha of 102 out of 255 darkens the image to about 40 percent while it is
                // pressed.
                shadowPaint.setColor(Color.argb(102, 0, 0, 0));
                invalidate();
                break;

            case MotionEvent.ACTION_CANCEL:
                shadowPaint.setColor(Color.argb(0, 0, 0, 0));
                invalidate();
                break;

            case MotionEvent.ACTION_UP:

                performClick();

                shadowPaint.setColor(Color.argb(0, 0, 0, 0));
                invalidate();
                break;
        }

        // Returning true takes the whole gesture, so UP arrives here and performClick fires the
        // click listener.
        return true;
    }

    private final RectF roundRect = new RectF();
    
    private float rect_radius = 8f;

    private final Paint maskPaint = new Paint();
    private final Paint zonePaint = new Paint();
    private final Paint shadowPaint = new Paint();
    private final Paint strokePaint = new Paint();

    public void draw(Canvas canvas) {

        // The first layer holds the opaque rounded-rectangle shape; the image drawn in the second
        // layer is composited onto it with SRC_IN.
        canvas.saveLayer(roundRect, zonePaint, Canvas.ALL_SAVE_FLAG);
        canvas.drawRoundRect(roundRect, rect_radius, rect_radius, zonePaint);
        
        canvas.saveLayer(roundRect, maskPaint, Canvas.ALL_SAVE_FLAG);
        super.draw(canvas);
        
        // Drawn inside the masked layer, so the press overlay takes the rounded shape too.
        canvas.drawRoundRect(roundRect, rect_radius, rect_radius, shadowPaint);
        canvas.restore();
    }
    
}
