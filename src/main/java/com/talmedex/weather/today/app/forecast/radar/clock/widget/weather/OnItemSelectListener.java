package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import android.view.View;

/**
 * A list item is touched.
 */
public interface OnItemSelectListener {
    /**
     * Callback that receives the touched row's view and its position in the list.
     */
    void onItemSelected(View view, int position);
}
