/*
 * Contract the presenter uses to update the radar screen, which also takes radar type picks from
 * the drop menu.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.base.MvpView;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.AppSettings;

public interface RadarView extends RadarTypeListener, MvpView {
    void showAddress(String addressName);
    void onSettingsChanged(AppSettings appSettings);
}
