package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

/**
 * The unlock bar is touched (onShow) or the lock screen is to be closed (onHide).
 */
public interface OnVisibilityListener {
    /**
     * Two callbacks without arguments: one for showing and one for hiding.
     */
    void onShow();

    void onHide();
}
