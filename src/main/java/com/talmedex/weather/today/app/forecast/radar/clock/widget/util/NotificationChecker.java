/*
 * Wraps a Context to check whether notifications are allowed and to close the notification shade;
 * the two icon lookups are static and ignore their index.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;

public class NotificationChecker {

    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    /** Whether the user lets the app post notifications. */
    public boolean isNotificationEnabled() {
        // Reflects the app-wide switch in the system settings, not any single channel.
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Closes the notification shade. */
    public void dismissNotification() {
        // ACTION_CLOSE_SYSTEM_DIALOGS also closes any other system dialogs open at the time.
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /** Status bar icon of a °F temperature: one placeholder icon stands for every number. */
    public static int getFahrenheitIcon(int index) {
        return R.drawable.ic_notification_small;
    }

    /** Status bar icon of a °C temperature: one placeholder icon stands for every number. */
    public static int getCelsiusIcon(int index) {
        return R.drawable.ic_notification_small;
    }
}
