/*
 * Draws a half-circle track, an overlay arc proportional to progress over max, and a filled dot at
 * the overlay's end. Radius and centre are recomputed from the current width and height on every
 * draw. setMax and setProgress only store a value and invalidate, so they can be called in either
 * order and any number of times before the next frame.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The sun arc of the home page: a half circle from sunrise (left) to sunset (right), with the part
 * already passed drawn over it and the sun at the end of that part. Progress runs from 0 to max.
 */
public class CircularSeekBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private final float sunRadius;
    private int max = 100;
    private int progress;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 6 dp in pixels; it sets both the dot's size and the margin the arc keeps from the edges.
        sunRadius = 6 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setColor(0x66FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(0xFFFFC107);
        sunPaint.setStyle(Paint.Style.FILL);
        sunPaint.setColor(0xFFFFC107);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The half circle stands on the bottom edge and fits the width and the height.
        float radius = Math.min(getWidth() / 2f, getHeight()) - sunRadius;
        // Skips drawing before layout gives a size, and avoids dividing by a max of zero or less.
        if (radius <= 0 || max <= 0) {
            return;
        }
        float cx = getWidth() / 2f;
        // The centre is lifted by sunRadius, so a dot at either end of the arc is not cut off by
        // the bottom edge.
        float cy = getHeight() - sunRadius;
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        // Progress is clamped to 0..max; for example, max 720 and progress 180 give a sweep of 45
        // degrees.
        float sweep = 180f * Math.max(0, Math.min(progress, max)) / max;
        // Canvas angles grow clockwise from the right because y grows downward, so starting at 180
        // and sweeping 180 traces the top half from left to right.
        canvas.drawArc(arcBounds, 180, 180, false, trackPaint);
        canvas.drawArc(arcBounds, 180, sweep, false, progressPaint);
        // With a sweep of 45 the angle is 225°; cos and sin are both about -0.707, which puts the
        // dot up and to the left of the centre, on the drawn arc.
        double angle = Math.toRadians(180 + sweep);
        canvas.drawCircle(cx + (float) (radius * Math.cos(angle)), cy + (float) (radius * Math.sin(angle)), sunRadius, sunPaint);
    }
}
