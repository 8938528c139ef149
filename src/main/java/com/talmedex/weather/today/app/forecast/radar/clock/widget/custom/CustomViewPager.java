/*
 * A ViewPager with only the inflation constructor, so layouts can declare it; it adds no behaviour
 * of its own.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the main screen (R.id.pager in activity_home).
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
