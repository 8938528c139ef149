/*
 * Reads the platform's own status_bar_height dimension by name, since the framework offers no
 * public constant for it; getIdentifier gives 0 when the name is unknown.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

import android.content.Context;

public class DisplayUtils {

    /** The status bar's height in px (0 when the system gives none). */
    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
