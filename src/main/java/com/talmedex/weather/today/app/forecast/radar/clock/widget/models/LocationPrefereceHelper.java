/*
 * Saves and reads one integer location position through PreferenceHelper, always under the fixed
 * key "POSITION", so both calls share one stored slot.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

import android.content.Context;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;

public class LocationPrefereceHelper {
    private static final String POSITION = "POSITION";

    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR(POSITION, position, context);
    }

    /**
     * Passes 0 as the fallback value to getIntSPR.
     */
    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR(POSITION, context, 0);
    }
}
