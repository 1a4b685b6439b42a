/*
 * Draws the image through a circular clip and then draws a ring on top; the clip is the largest
 * circle centred in the view, and centre-crop scaling fills it.
 */
package com.zalletix.xmpp.activity.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Round avatar: the image is clipped to the largest centred circle and framed by a white ring.
 */
public class RingImageView extends ImageView {
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path circle = new Path();

    public RingImageView(Context context) {
        this(context, null);
    }

    public RingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        ring.setStyle(Paint.Style.STROKE);
        ring.setColor(Color.WHITE);
        // 2 dp converted to pixels.
        ring.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = Math.min(cx, cy);
        circle.reset();
        circle.addCircle(cx, cy, r, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        // Restored before the ring is drawn, and the ring radius is reduced by half the stroke so
        // the whole stroke lies inside the circle: a 100x60 view at density 2 gives r 30, a 4 px
        // stroke and a ring radius of 28.
        canvas.restore();
        canvas.drawCircle(cx, cy, r - ring.getStrokeWidth() / 2, ring);
    }
}
