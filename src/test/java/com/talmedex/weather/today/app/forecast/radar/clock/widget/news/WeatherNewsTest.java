/*
 * Drives the daily weather news end to end under Robolectric. setUp stores Paris as a place,
 * newsAlarm finds the repeating alarm aimed at ScreenStateReceiver, and fire sends that alarm's
 * PendingIntent and lets the resulting work run. The result depends on the screen state, the
 * overlay permission, the news switch and BaseApplication's enabled flag: the alarm either starts
 * DailyNewsDIalogActivity, schedules GetDataService, or shows nothing. storedCelsius turns the
 * saved forecast into the number a news screen must print, so every check compares against stored
 * data rather than a fixed value.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.news;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.BaseApplication;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.Calendar;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The daily weather news, from MainActivity's permission dialog to the alarm and both news screens. */
@RunWith(RobolectricTestRunner.class)
public class WeatherNewsTest {
    private Application app;
    private AlarmManager alarms;
    /**
     * Stored as a place before each test; its address id keys the forecast that storedCelsius
     * reads back.
     */
    private final Address paris = new Address("Paris, Ile-de-France, France", false);

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // ButterKnife re-enables clicks from a task on the main looper, which Robolectric drops
        // between tests: a click at the end of an earlier test would disable every later one.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        BaseApplication.disable();
        // The coordinates are set before the address is stored, so the stored place carries them.
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addAddress(app, paris);
    }

    /** The daily alarm aimed at ScreenStateReceiver, or null. */
    private ShadowAlarmManager.ScheduledAlarm newsAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            // An alarm counts only when its PendingIntent's saved intent names
            // ScreenStateReceiver; alarms for other components are skipped and the first match is
            // returned.
            if (shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(ScreenStateReceiver.class.getName())) return a;
        }
        return null;
    }

    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        alarm.operation.send();
        // The condition is never true, so this just lets the main looper and pending work run for
        // 100 ms before the test checks what the alarm caused.
        Host.idleUntil(() -> false, 100);
    }

    private long storedCelsius() {
        // Rounded Celsius of the stored Fahrenheit temperature. For example, 50°F gives
        // (50−32)×5/9 = 10, the integer a news screen must show.
        return Math.round(WeatherUtils.fahrenheitToCelsius(ApplicationModules.getInstants()
                .getWeatherData(app, ApplicationModules.getAddressId(paris)).getCurrently().getTemperature()));
    }

    private void screenOn(boolean on) {
        // Sets PowerManager's interactive state in the shadow, which the code under test can read
        // as screen on or off.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    @Test
    public void grantedInMainDialogAlarmShowsNewsScreenWhenMainAway() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The splash's time passes, then the startup asks for the overlay permission.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // Waits for the news permission dialog, recognised by its title, and for Paris's forecast
        // to be stored, so storedCelsius has data later on.
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString().equals(app.getString(R.string.lbl_today_weather_news))
                && ApplicationModules.getInstants().getWeatherData(app, ApplicationModules.getAddressId(paris)) != null, 15000));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        ShadowActivity.IntentForResult request;
        // Activities started for a result ahead of the one with request code 1002 are taken off
        // the queue and ignored.
        do {
            request = shadowOf(main.get()).getNextStartedActivityForResult();
        } while (request.requestCode != 1002);
        // The permission is granted before the result arrives and the result code is
        // RESULT_CANCELED, so the alarm must follow from the granted permission alone.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        ShadowAlarmManager.ScheduledAlarm alarm = newsAlarm();
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.triggerAtTime);
        // The alarm fires at 07:00 local time and repeats once a day.
        assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);

        // Main paused and the screen off are the conditions under which the alarm must start the
        // full news screen.
        main.pause();
        screenOn(false);
        fire(alarm);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(DailyNewsDIalogActivity.class.getName(), started.getComponent().getClassName());
        // The activity is built from the very intent the alarm started, so whatever that intent
        // carries reaches it.
        DailyNewsDIalogActivity news = Robolectric.buildActivity(DailyNewsDIalogActivity.class, started).setup().get();
        assertEquals(storedCelsius(), Integer.parseInt(news.tvTemperature.getText().toString()));
        news.btnGotIt.performClick();
        assertTrue(news.isFinishing());
    }

    @Test
    public void screenInUseRunsGetDataServiceDialogFromNetworkThenStore() throws Exception {
        // screenOn is not called here, so the screen keeps its default state; in that case the
        // alarm schedules a job instead of starting an activity.
        ShadowSettings.setCanDrawOverlays(true);
        WeatherNewsHelper.setWeatherNewsEnabled(app, true);
        fire(newsAlarm());
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        assertNotNull(jobs.getPendingJob(GetDataService.jobId));
        // Two runs: per the test's name, the first fetches from the network and the second reads
        // the stored forecast, and both must show the card and close it.
        for (int run = 0; run < 2; run++) {
            // The job's work runs on a background thread, as JobIntentService runs it.
            GetDataService service = Robolectric.buildService(GetDataService.class).create().get();
            // onHandleWork runs off the main thread, so the test waits on the main looper until a
            // dialog is showing.
            new Thread(() -> service.onHandleWork(new Intent())).start();
            assertTrue("run " + run, Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(storedCelsius(), Integer.parseInt(((TextView) dialog.findViewById(R.id.tvTemperature)).getText().toString()));
            dialog.findViewById(R.id.btn_got_it).performClick();
            // Got it must close the card, so the next run can check that a new one appears.
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void mainInFrontOrNewsOffShowsNothing() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        screenOn(false);
        WeatherNewsHelper.setWeatherNewsEnabled(app, true);
        ShadowAlarmManager.ScheduledAlarm alarm = newsAlarm();
        // With BaseApplication enabled, the fired alarm starts no activity, even though the screen
        // is off and the permission is granted.
        BaseApplication.enable();
        fire(alarm);
        assertNull(shadowOf(app).getNextStartedActivity());
        // Disabled again so that only the news switch differs in the second half.
        BaseApplication.disable();
        WeatherNewsHelper.setWeatherNewsEnabled(app, false);
        // Switching news off cancels the alarm, and firing the alarm captured earlier still starts
        // nothing.
        assertNull(newsAlarm());
        fire(alarm);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void nothingToShowLeavesNothingOnScreen() {
        // No forecast stored for the first place: no empty card stays over the screen.
        WeatherNewsDialog card = new WeatherNewsDialog();
        // A null forecast leaves the card not showing rather than showing an empty one.
        card.show(app, null);
        assertFalse(card.isShowing());
        // With a forecast but no overlay permission, the news screen closes.
        ApplicationModules.getInstants().saveWeatherData(app, ApplicationModules.getAddressId(paris), WeatherUtils.parseWeather(
                "{\"offset\":\"1\",\"timezone\":\"Europe/Paris\",\"currently\":{\"summary\":\"Clear\",\"icon\":\"clear-day\","
                        + "\"temperature\":50},\"daily\":{\"data\":[{\"temperatureMin\":41,\"temperatureMax\":59}]}}"));
        // Stored temperatures are in Fahrenheit, 50 here. The activity is built without extras and
        // without the overlay permission, and it must finish at once.
        assertTrue(Robolectric.buildActivity(DailyNewsDIalogActivity.class).setup().get().isFinishing());
    }

    @Test
    public void withoutOverlayPermissionNewsIsSwitchedOff() throws Exception {
        // This test never grants the overlay permission, so the fired alarm starts nothing, turns
        // the news switch off and removes its own alarm.
        WeatherNewsHelper.setWeatherNewsEnabled(app, true);
        fire(newsAlarm());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(WeatherNewsHelper.isWeatherNewsEnabled(app));
        assertNull(newsAlarm());
    }
}
