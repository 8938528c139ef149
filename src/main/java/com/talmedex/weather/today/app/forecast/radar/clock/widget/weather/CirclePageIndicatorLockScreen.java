/*
 * Only the scroll callbacks are shifted. The lock screen pager's page 2 reaches
 * CirclePageIndicator as position 3 and lights dot 2, while the offsets pass through unchanged.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Page dots of the lock screen. Its pager does not loop (page i is dot i), while
 * CirclePageIndicator maps scroll positions of the looping pager (position p to dot p - 1), so the
 * positions are shifted by one before they reach it.
 */
public class CirclePageIndicatorLockScreen extends CirclePageIndicator {

    public CirclePageIndicatorLockScreen(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        super.onPageScrolled(position + 1, positionOffset, positionOffsetPixels);
    }
}
