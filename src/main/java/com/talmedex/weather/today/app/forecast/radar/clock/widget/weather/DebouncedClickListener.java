/*
 * Filters View clicks by elapsed-realtime timestamps and forwards the accepted ones to the
 * subclass's onDebouncedClick.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * Click listener that passes a click on only when the last one passed was at least
 * MIN_CLICK_INTERVAL ms ago, so a double tap opens a screen once.
 */
public abstract class DebouncedClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_INTERVAL = 1000;
    /**
     * Starting at minus the interval lets the first click pass. Even at now = 0 the gap is 1000
     * ms, which is not below the limit.
     */
    private long lastClickTime = -MIN_CLICK_INTERVAL;

    public abstract void onDebouncedClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_CLICK_INTERVAL) {
            return;
        }
        // Only clicks that pass move the window forward, so ignored taps do not extend the block.
        lastClickTime = now;
        onDebouncedClick(v);
    }
}
