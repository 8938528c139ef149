/*
 * Turns a radar type id into the overlay it shows, the menu title for that overlay and the unit
 * string added to the page URL. getOverlay is the only place ids are checked. getTitle and
 * getMetric switch on its result, so an unknown id always falls back to the radar overlay, its
 * title and no unit.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util.radar;

import android.content.Context;
import android.net.Uri;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;

/**
 * The radar page's overlays. A radar type (RadarTypeUtils) is the page's overlay id; an unknown
 * or empty type is the default overlay.
 */
public class RadarUrlHelper {

    public static final String DEFAULT_TYPE = "radar";

    public static String getOverlay(String type) {
        // A null type is switched on as the empty string, which no case matches, so it yields
        // DEFAULT_TYPE. Matching is exact and case-sensitive, so "Rain" also gives "radar".
        switch (type == null ? "" : type) {
            case "rain":
            case "wind":
            case "temp":
                return type;
            default:
                return DEFAULT_TYPE;
        }
    }

    public static String getTitle(Context context, String type) {
        switch (getOverlay(type)) {
            case "rain":
                return context.getString(R.string.radar_type_rain);
            case "wind":
                return context.getString(R.string.radar_type_wind);
            case "temp":
                return context.getString(R.string.radar_type_temp);
            default:
                return context.getString(R.string.radar_type_radar);
        }
    }

    /** The unit the overlay shows, from the settings; "" when it has none. */
    public static String getMetric(Context context, String type) {
        switch (getOverlay(type)) {
            case "temp":
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                int wind = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                // A stored wind unit of 0 gives km/h, 1 gives mph, and any other value gives m/s.
                return wind == 0 ? "km/h" : wind == 1 ? "mph" : "m/s";
            case "rain":
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0 ? "mm" : "in";
            default:
                return "";
        }
    }

    /** The page URL's metric parameter ("&metric=..."), or "". */
    public static String getMetricParam(Context context, String type) {
        String metric = getMetric(context, type);
        // Uri.encode escapes the slash, so with the km/h setting the parameter is
        // "&metric=km%2Fh". The radar overlay has no unit and adds nothing to the URL.
        return metric.isEmpty() ? "" : "&metric=" + Uri.encode(metric);
    }
}
