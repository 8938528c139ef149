/*
 * Covers the lock screen overlay. ServiceLockScreen is started from MainActivity, or after a boot,
 * when KEY_LOCK_SCREEN is set; each screen-on broadcast then starts LockScreen, which adds a
 * window holding view_main_lock_screen. Started services do not run by themselves here, so each
 * test reads the started-service queue through started and builds the service itself before
 * sending the next broadcast. Content is checked against the forecast that the overlay's refresh
 * stored for Hanoi, and unlocking or Done in the settings dialog must take every overlay window
 * away.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The lock screen, from the main screen and a boot to the overlay, its refresh, unlock and settings. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private Application app;
    private final PreferenceHelper prefs = new PreferenceHelper();

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        app = RuntimeEnvironment.getApplication();
        // Overlay permission is granted in every test, so LockScreen can add its window.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** The lock screen's content window, or null when none is shown. */
    private View lockView() {
        // Scans the views held by the shadow window manager and finds the overlay by its root id.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (v.getId() == R.id.view_main_lock_screen) return v;
        }
        return null;
    }

    private boolean started(Class<?> service) {
        // Each call consumes the queue up to the first match, so a later call sees only services
        // started after it; returns false once the queue is empty.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(service.getName())) return true;
        }
        return false;
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void addHanoi() {
        Address a = new Address("Hanoi, Vietnam", false);
        a.setGeometry(new Geometry(new Location(21.0285, 105.8542)));
        // Stored as the place whose key, "21.0285,105.8542", the refresh saves its forecast under.
        Preference.addAddress(app, a);
    }

    /** Waits for the overlay's refresh and returns the forecast it fetched and saved. */
    private WeatherEntity refreshed(View lock) {
        // The refresh has ended once the SwipeRefreshLayout stops refreshing; the wait lasts up to
        // 10 s.
        assertTrue(Host.idleUntil(() -> !((SwipeRefreshLayout) lock.findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing(), 10000));
        return ApplicationModules.getInstants().getWeatherData(app, "21.0285,105.8542");
    }

    @Test
    public void lockOnStaysOnWhenMainScreenStartsAgainAndScreenOnShowsWeather() {
        addHanoi();
        prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        Robolectric.buildActivity(MainActivity.class).setup();
        // MainActivity's startup must save a forecast and must keep the switch on rather than
        // reset it.
        assertTrue(Host.idleUntil(() -> stored() != null, 15000));
        assertTrue(prefs.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertTrue(started(ServiceLockScreen.class));
        // Built by hand, so its screen-on handling exists before the broadcast is sent.
        Robolectric.buildService(ServiceLockScreen.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idleUntil(() -> false, 200);
        assertTrue(started(LockScreen.class));
        Robolectric.buildService(LockScreen.class).create();
        View lock = lockView();
        WeatherEntity w = refreshed(lock);
        // Temperature and dew point are converted from Fahrenheit and rounded to whole Celsius.
        assertEquals(Math.round(WeatherUtils.fahrenheitToCelsius(w.getCurrently().getTemperature())),
                Integer.parseInt(text(lock, R.id.tv_temperature_lock)));
        assertEquals("" + Math.round(WeatherUtils.fahrenheitToCelsius(w.getCurrently().getDewPoint())),
                text(lock, R.id.tvDewPointLock));
        // The place's time (Hanoi, +7), not the device's.
        assertEquals(TimeFormatter.formatTime(w.getDaily().getData().get(0).getSunriseTime() * 1000L, 7 * 3600000, "HH:mm"),
                text(lock, R.id.tvSunriseLock));
    }

    private WeatherEntity stored() {
        // The forecast saved under KEY_ADD_DATABASE_WEATHER, read back as a WeatherEntity; null
        // until saved.
        return (WeatherEntity) PreferenceHelper.getObjectSPR("KEY_ADD_DATABASE_WEATHER", new TypeToken<WeatherEntity>() {}.getType(), app);
    }

    @Test
    public void afterBootEachScreenOnShowsIt() {
        prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // A boot alone, with the switch on, must start ServiceLockScreen.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Host.idleUntil(() -> false, 200);
        assertTrue(started(ServiceLockScreen.class));
        Robolectric.buildService(ServiceLockScreen.class).create();
        // Two passes, and started consumes the queue, so the second screen-on must start
        // LockScreen again.
        for (int i = 0; i < 2; i++) {
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            Host.idleUntil(() -> false, 200);
            assertTrue(started(LockScreen.class));
        }
    }

    @Test
    public void refreshReachesThePagesAndUnlockClosesIt() {
        addHanoi();
        // Time-tick receivers counted before the overlay, so the check at the end shows that
        // closing it unregisters its own.
        int tickReceivers = shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size();
        Robolectric.buildService(LockScreen.class).create();
        View lock = lockView();
        WeatherEntity w = refreshed(lock);
        assertEquals("" + Math.round(WeatherUtils.fahrenheitToCelsius(w.getCurrently().getTemperature())),
                text(lock, R.id.tv_temperature_lock));
        // The fetched forecast reaches both pages with its place's name.
        assertEquals("Hanoi, Vietnam", text(lock, R.id.tv_address_lock));
        assertEquals("Hanoi, Vietnam", text(lock, R.id.tv_name_lock));
        View bar = lock.findViewById(R.id.iv_unlock);
        long t = SystemClock.uptimeMillis();
        // A drag along the unlock bar from x = 2 to its full width, with every event at one
        // timestamp, makes up the unlock gesture.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 2, 2, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, bar.getWidth(), 2, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, bar.getWidth(), 2, 0));
        assertNull(lockView());
        // The 0x0 overlay window goes with it.
        assertTrue(((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().isEmpty());
        assertEquals(tickReceivers, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_TIME_TICK)).size());
    }

    @Test
    public void switchedOffScreenOnShowsNothing() {
        // KEY_LOCK_SCREEN is never set in this test.
        Robolectric.buildService(ServiceLockScreen.class).create();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.idleUntil(() -> false, 200);
        assertFalse(started(LockScreen.class));
    }

    @Test
    public void settingsDialogSwitchesLockAndAlarmsAndDoneUnlocks() {
        prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        // No place is stored, so the overlay has nothing to fetch.
        Robolectric.buildService(LockScreen.class).create();
        Host.idleUntil(() -> false, 200);
        // No place to fetch: no spinner.
        assertFalse(((SwipeRefreshLayout) lockView().findViewById(R.id.swipe_refresh_lock_screen)).isRefreshing());
        lockView().findViewById(R.id.iv_setting_lock).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ToggleButton lockToggle = d.findViewById(R.id.tg_lock_screen_menu);
        assertTrue(lockToggle.isChecked());
        // Turning the toggle off clears the preference and stops ServiceLockScreen.
        lockToggle.performClick();
        assertFalse(prefs.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        d.findViewById(R.id.tg_notifi_screen_menu).performClick();
        // The daily notification preference is stored as the string "true", and exactly three
        // alarms are then scheduled.
        assertEquals("true", PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", app));
        assertEquals(3, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
        // Done removes the overlay and sends a broadcast whose action ends in ".widget.unlock".
        d.findViewById(R.id.tvDoneLock).performClick();
        assertNull(lockView());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.getAction().endsWith(".widget.unlock")));
    }
}
