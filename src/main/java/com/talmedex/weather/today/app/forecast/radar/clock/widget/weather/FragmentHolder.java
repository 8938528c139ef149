package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments.BaseWeatherFragment;

/**
 * Holds the weather fragment it is made for.
 */
public class FragmentHolder {
    private final BaseWeatherFragment fragment;

    public FragmentHolder(BaseWeatherFragment fragment) {
        this.fragment = fragment;
    }
}
