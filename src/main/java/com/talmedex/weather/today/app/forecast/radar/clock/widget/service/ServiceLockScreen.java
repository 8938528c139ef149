/*
 * Owns the receiver's lifetime: onCreate registers it for screen on and off and onDestroy
 * unregisters it, so the receiver acts exactly while the service runs.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * Runs while the lock screen is switched on. Screen on/off broadcasts reach only a receiver
 * registered at run time, so this service registers LockScreenReceiver for them, which shows or
 * removes the LockScreen overlay.
 */
public class ServiceLockScreen extends Service {
    private LockScreenReceiver lockScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Started, never bound: binding gets no interface.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lockScreenReceiver = new LockScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(lockScreenReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Unregistering before the service ends avoids a leaked-receiver error; this relies on
        // onCreate having registered it.
        unregisterReceiver(lockScreenReceiver);
        super.onDestroy();
    }
}
