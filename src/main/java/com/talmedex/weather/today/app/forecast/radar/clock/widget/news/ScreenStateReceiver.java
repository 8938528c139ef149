/*
 * Decides, when its broadcast arrives, how to present the weather news. It reads the screen state
 * first. Then, only while BaseApplication.isEnabled() is false and the news feature is on, it
 * either hands the received intent to GetDataService or calls showNewsDialog. showNewsDialog
 * starts DailyNewsDIalogActivity when overlay permission is granted, and otherwise turns the
 * feature off.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.news;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.BaseApplication;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class ScreenStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The extra is only logged; it plays no part in the decision below.
		String strCheck = intent.getStringExtra("seAlarmClock");
		DebugLog.loge("action: " + action);
		DebugLog.loge("strCheck: " + strCheck);
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		boolean screenOn;
		// isInteractive exists from API 20 (KITKAT_WATCH); older devices fall back to the
		// deprecated isScreenOn.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			screenOn = powerManager.isInteractive();
		} else {
			screenOn = powerManager.isScreenOn();
		}
		// When BaseApplication.isEnabled() returns true, the broadcast is logged and otherwise
		// ignored.
		if (!BaseApplication.isEnabled()) {
			if (!WeatherNewsHelper.isWeatherNewsEnabled(context)) {
				return;
			}
			// In use, GetDataService fetches fresh weather for a dialog over the app in front;
			// otherwise the news screen waits over the lock screen.
			if (screenOn && RuntimePermissions.checkOverlayPermission(context)) {
				GetDataService.enqueueWork(context, GetDataService.class, GetDataService.jobId, intent);
			} else {
				showNewsDialog(context);
			}
		}
	}

	public void showNewsDialog(Context context) {
		if (RuntimePermissions.checkOverlayPermission(context)) {
			Intent intent = new Intent(context, DailyNewsDIalogActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} else {
			// Without overlay permission the feature is switched off, which also cancels the alarm
			// that delivers this broadcast, so the news stops until it is re-enabled.
			WeatherNewsHelper.setWeatherNewsEnabled(context, false);
		}
	}
}
