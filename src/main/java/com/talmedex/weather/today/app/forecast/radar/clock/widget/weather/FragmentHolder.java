/*
 * Taking a BaseWeatherFragment in the constructor stores no field, so an instance carries no
 * state.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments.BaseWeatherFragment;

/**
 * Made for each weather fragment; nothing reads from it.
 */
public class FragmentHolder {

    public FragmentHolder(BaseWeatherFragment fragment) {
    }
}
