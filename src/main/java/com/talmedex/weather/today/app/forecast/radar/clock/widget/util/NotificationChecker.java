package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.BaseApplication;

public class NotificationChecker {

    private Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    /** Whether the user lets the app post notifications. */
    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /** Closes the notification shade. */
    public void dismissNotification() {
        context.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
    }

    /** Status bar icon of a °F temperature: 0..140, and -1..-130 as 141..270. */
    public static int getFahrenheitIcon(int index) {
        return icon("ic_temp_f_" + index);
    }

    /** Status bar icon of a °C temperature: 0..60, and -1..-60 as 61..120. */
    public static int getCelsiusIcon(int index) {
        return icon("ic_temp_c_" + index);
    }

    /** The number icon by name; the plain notification icon when there is none. */
    private static int icon(String name) {
        Context app = BaseApplication.getInstance();
        int id = app.getResources().getIdentifier(name, "drawable", app.getPackageName());
        return id != 0 ? id : R.drawable.ic_notification_small;
    }
}
