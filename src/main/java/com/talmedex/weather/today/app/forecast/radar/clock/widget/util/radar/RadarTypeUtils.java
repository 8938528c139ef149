/*
 * Builds the entries of the radar menu. Each entry pairs a localized title from resources with an
 * id string and icon resources. The ids are the same strings that RadarUrlHelper.getOverlay
 * accepts, so a chosen entry maps straight to an overlay.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util.radar;

import android.content.Context;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.radar.RadarType;

import java.util.ArrayList;
import java.util.List;

public class RadarTypeUtils {

    /** The types of the radar menu, the default one first. */
    public static List<RadarType> getRadarTypes(Context context) {
        // Each call builds a new list, so a caller may change it without affecting other callers.
        // The order is radar, rain, wind, temp.
        List<RadarType> types = new ArrayList<>();
        types.add(new RadarType(context.getString(R.string.radar_type_radar), "radar", R.drawable.ic_radar_radar, R.drawable.ic_radar_radar));
        types.add(new RadarType(context.getString(R.string.radar_type_rain), "rain", R.drawable.ic_radar_rain, R.drawable.ic_radar_rain));
        types.add(new RadarType(context.getString(R.string.radar_type_wind), "wind", R.drawable.ic_radar_wind, R.drawable.ic_radar_wind));
        types.add(new RadarType(context.getString(R.string.radar_type_temp), "temp", R.drawable.ic_radar_temp, R.drawable.ic_radar_temp));
        return types;
    }
}
