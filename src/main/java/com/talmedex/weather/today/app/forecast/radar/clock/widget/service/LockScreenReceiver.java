/*
 * Restarts the LockScreen service when the screen turns on or the device finishes booting, but
 * only while the overlay permission is granted, the lock-screen preference is on and no call is
 * ringing or in progress. Any other broadcast, or any failed check, stops the lock screen instead.
 * Call state is read from TelephonyManager first, and only when the phone-state permission is
 * held; without it the two flags keep their earlier values.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.PermissionHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;

public class LockScreenReceiver extends BroadcastReceiver {
	public volatile boolean ringing=false;
	public volatile boolean offhook=false;
	private PreferenceHelper preferences = new PreferenceHelper();
	@Override
	public void onReceive(Context context, Intent
			intent) {
		String action = intent.getAction();
		if (PermissionHelper.getInstance().hasPhoneStatePermission(context)) {
			TelephonyManager telephony =(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// OFFHOOK also clears ringing, since an answered call no longer rings, and IDLE clears
			// both flags, which is what lets the start below happen again.
			switch(telephony.getCallState()){
				case TelephonyManager.CALL_STATE_RINGING:
					DebugLog.loge("CALL_STATE_RINGING");
					ringing=true;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					DebugLog.loge("CALL_STATE_OFFHOOK");
					offhook=true;
					ringing=false;
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					DebugLog.loge("CALL_STATE_IDLE");
					ringing=false;
					offhook=false;
					break;
			}
		}
		if (RuntimePermissions.checkOverlayPermission(context) &&
				(action.equals(Intent.ACTION_SCREEN_ON)|| action.equals(Intent.ACTION_BOOT_COMPLETED))
				&& !offhook && !ringing
				&& preferences.getBooleanSPR("KEY_LOCK_SCREEN",context)) {
			try {
				Intent mIntent = new Intent(context, LockScreen.class);
				// Stopping before starting makes a running service go through creation again, not
				// just receive another start.
				context.stopService(mIntent);
				mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService(mIntent);
				// After a boot nothing else registers the screen-on receiver.
				if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
					context.startService(new Intent(context, ServiceLockScreen.class));
				}
			} catch (Exception e) {
				DebugLog.loge(e);
			}
		} else {
			WeatherUtils.stopLockScreen(context);
		}
	}
}
