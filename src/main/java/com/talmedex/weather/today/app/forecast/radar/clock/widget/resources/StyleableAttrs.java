package com.talmedex.weather.today.app.forecast.radar.clock.widget.resources;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;

/**
 * Styleable attribute arrays of the custom views, as aapt makes them from the
 * declare-styleable entries.
 */
public final class StyleableAttrs {
    public static final int[] CirclePageIndicator = R.styleable.CirclePageIndicator;
}
