/*
 * Broadcast receiver that, for every broadcast delivered to it, logs a tick message and asks
 * WeatherUtils to refresh the app's widgets using the given context.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.utility.DebugLog;

public class ClockReceiver extends BroadcastReceiver {

    public ClockReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.logd("ON_TICKK");
        WeatherUtils.refreshWidgets(context);
    }
}
