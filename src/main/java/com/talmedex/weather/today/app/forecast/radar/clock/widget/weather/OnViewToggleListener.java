package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import android.view.View;

/**
 * A button or item view is clicked.
 */
public interface OnViewToggleListener {
    /**
     * Callback that passes the clicked view together with its on or off state.
     */
    void onToggled(View view, boolean isOn);
}
