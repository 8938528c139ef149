package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar.view;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.radar.RadarType;

/**
 * Callback through which the radar type adapter reports which radar type was tapped.
 */
public interface RadarTypeSelectListener {
    void onRadarTypeSelected(RadarType type);
}
