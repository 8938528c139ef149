package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import android.view.View;

/**
 * A list item is tapped.
 */
public interface OnItemStateChangeListener {
    /**
     * Callback that carries the item's view, its position and the checked flag supplied by the
     * caller.
     */
    void onItemStateChanged(View view, int position, boolean checked);
}
