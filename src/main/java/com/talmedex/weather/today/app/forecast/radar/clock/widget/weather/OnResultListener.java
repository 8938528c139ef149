package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

/**
 * Result of a switch, with where it came from ("LOCK_HOME", "LOCK_SETTINGS").
 */
public interface OnResultListener {
    /**
     * Single callback that pairs a boolean outcome with a source string naming the caller.
     */
    void onResult(boolean result, String source);
}
