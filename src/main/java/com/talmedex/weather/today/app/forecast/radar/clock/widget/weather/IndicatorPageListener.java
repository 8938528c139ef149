package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import android.support.v4.view.ViewPager;

/**
 * Page listener of the page indicators, which a pager calls as its OnPageChangeListener.
 */
public interface IndicatorPageListener extends ViewPager.OnPageChangeListener {
}
