/*
 * Callback for a radar type picked from the drop menu.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
