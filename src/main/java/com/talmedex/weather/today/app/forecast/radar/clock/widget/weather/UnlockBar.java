/*
 * Custom View that draws a rounded track with a circular knob and moves the knob sideways as the
 * user drags it. onTouchEvent updates knobOffset and calls invalidate(), and onDraw paints the
 * knob at that offset. When the knob is released past nine tenths of its travel, the
 * OnUnlockListener is called. The knob then stays at the end until reset() is called.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Slide-to-unlock bar of the lock screen: a round knob at the left end of a track. Dragging the
 * knob to the right end reports onUnlock; letting it go earlier puts it back.
 */
public class UnlockBar extends View {
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF trackBounds = new RectF();
    private OnUnlockListener unlockListener;
    private boolean dragging;
    /**
     * Distance from the knob's left edge to the finger at touch-down. Keeping it makes the knob
     * hold the point where it was grabbed, instead of re-centering under the finger during the
     * drag.
     */
    private float touchOffset;
    // How far the knob is moved from the left end, in px.
    private float knobOffset;

    public UnlockBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x55FFFFFF);
        knobPaint.setColor(0xFFFFFFFF);
    }

    public void setOnUnlockListener(OnUnlockListener listener) {
        this.unlockListener = listener;
    }

    /**
     * Puts the knob back at the left end.
     */
    public void reset() {
        dragging = false;
        knobOffset = 0;
        invalidate();
    }

    private float maxOffset() {
        // The knob slot is as wide as the view is high. A 600 by 100 px bar therefore lets the
        // knob travel 500 px, and a bar narrower than it is high gives 0.
        return Math.max(0, getWidth() - getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float r = getHeight() / 2f;
        trackBounds.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(trackBounds, r, r, trackPaint);
        // The knob is centered in its slot, which is as wide as the view is high. Its radius is
        // 0.8 of half the height, which leaves a margin inside the track.
        canvas.drawCircle(r + knobOffset, r, r * 0.8f, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the knob starts a slide.
                if (event.getX() < knobOffset || event.getX() > knobOffset + getHeight()) {
                    // Returning false on a down event means this view receives no further events
                    // of that gesture.
                    return false;
                }
                dragging = true;
                touchOffset = event.getX() - knobOffset;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    knobOffset = Math.max(0, Math.min(event.getX() - touchOffset, maxOffset()));
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                // With 500 px of travel, a release at 450 px or more unlocks. A shorter drag, or
                // an up event without a drag, snaps the knob back to the start.
                if (dragging && knobOffset >= maxOffset() * 0.9f) {
                    dragging = false;
                    if (unlockListener != null) {
                        unlockListener.onUnlock();
                    }
                } else {
                    reset();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                reset();
                return true;
        }
        return false;
    }

    public interface OnUnlockListener {
        void onUnlock();
    }
}
