/*
 * Robolectric tests for the four widget providers and their work services. A widget is created
 * through the shadow AppWidgetManager, which runs its provider, and its views are read through
 * view and text while Host.idleUntil waits for updates. The test plays the system's part by
 * calling onHandleWork of WidgetService or WidgetTransService with the intent refresh builds.
 * Forecasts come from Host's server or from store, which writes a parsed forecast with known
 * temperatures and age, so shown values can be checked in °C and °F. setUp clears static widget
 * state and narrows the providers' receivers, since both would otherwise leak between tests.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.SettingActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.KWidgetProvider;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.NewWidgetProviderTrans;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetProvider;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetProviderTrans;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetStateStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;

/** The four home-screen widgets, their services, refresh, clock and tap, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    /**
     * Keys are "lat,lng" with no spaces: place() splits them on the comma, and the same string
     * names the stored forecast and the refresh intent's place.
     */
    private static final String TORONTO = "43.6532,-79.3832";
    private static final String CHICAGO = "41.8781,-87.6298";
    private Application app;
    private AppWidgetManager manager;
    private JobScheduler jobs;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        app = RuntimeEnvironment.getApplication();
        manager = AppWidgetManager.getInstance(app);
        jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Static state outlives a test: the widgets' flags, and JobIntentService's enqueuer that
        // holds the JobScheduler of the test that first used it.
        WidgetStateStore.pendingAddressIds.clear();
        // Cleared along with the pending ids, so no widget state from an earlier test carries
        // over.
        WidgetStateStore.clearAll(app, null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        // Robolectric also hands an explicit broadcast to every receiver whose filter has its
        // action; a device only to the named provider. So the providers take their own only.
        for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers())) {
            // The loop walks a copy because unregisterReceiver changes the list; each provider is
            // registered again with an empty filter, so only broadcasts naming its component reach
            // it.
            if (w.broadcastReceiver instanceof AppWidgetProvider) {
                app.unregisterReceiver(w.broadcastReceiver);
                app.registerReceiver(w.broadcastReceiver, new IntentFilter());
            }
        }
    }

    private void place(String name, String key) {
        // A key without a comma, or with parts that are not numbers, throws here before anything
        // is saved.
        String[] latLng = key.split(",");
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]))));
        Preference.addAddress(app, address);
    }

    /** A stored forecast: conditions and 6 hours from (now - age), hourly +18 °F each, today 41..59 °F. */
    private void store(String key, int tempF, long age) {
        // The forecast's time lies age ms back; with age 2 * 3600_000 the third hourly entry (i =
        // 2) falls on the current hour.
        long now = System.currentTimeMillis() - age;
        StringBuilder hours = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            // Hourly times are in seconds, one hour apart; with tempF 50 the six entries are 50,
            // 68, 86, 104, 122 and 140 °F, that is 10, 20, 30, 40, 50 and 60 °C.
            hours.append(i == 0 ? "" : ",").append("{\"time\":").append(now / 1000 + i * 3600)
                    .append(",\"summary\":\"Rain\",\"icon\":\"rain\",\"temperature\":").append(tempF + 18 * i).append('}');
        }
        // updatedTime is in ms while the other times are in seconds; humidity 0.5 should show as
        // "50%", the daily 41..59 °F as 5 and 15 °C, and offset "0" puts the place on UTC.
        ApplicationModules.getInstants().saveWeatherData(app, key, WeatherUtils.parseWeather("{\"offset\":\"0\",\"updatedTime\":" + now
                + ",\"currently\":{\"time\":" + now / 1000 + ",\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":" + tempF
                + ",\"humidity\":0.5},\"hourly\":{\"data\":[" + hours + "]},\"daily\":{\"data\":[{\"temperatureMin\":41,\"temperatureMax\":59}]}}"));
    }

    private View view(int widget, int id) {
        // Reads the view that holds the widget's latest RemoteViews, so each call sees the newest
        // update.
        return shadowOf(manager).getViewFor(widget).findViewById(id);
    }

    private String text(int widget, int id) {
        return ((TextView) view(widget, id)).getText().toString();
    }

    private boolean spinning(int widget) {
        // Refreshing means the animated icon is visible and the still icon is gone; both must
        // hold.
        return view(widget, R.id.iv_refresh_widget_animation).getVisibility() == View.VISIBLE
                && view(widget, R.id.iv_refresh_widget).getVisibility() == View.GONE;
    }

    private Intent refresh(String key) {
        // Builds the intent as the queued job carries it: the WIDGET_REFRESH marker and the
        // place's key as ADDRESS_ENTITY_ID.
        return new Intent().putExtra("WIDGET_REFRESH", "WIDGET_REFRESH").putExtra("ADDRESS_ENTITY_ID", key);
    }

    private long fetchedF(String key) {
        // Throws if nothing is stored for the key, so it is only called after a fetch.
        return Math.round(ApplicationModules.getInstants().getWeatherData(app, key).getCurrently().getTemperature());
    }

    @Test
    public void widgetWithoutWeatherFetchesItThroughTheServiceAndShowsPlaceInFahrenheit() {
        // Saved before the widget exists, so its first drawing already uses °F.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        place("Toronto", TORONTO);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.view_widget);
        // Drops the job that onEnabled queued, so the job found below can only be the one asked
        // for the missing forecast.
        jobs.cancelAll(); // onEnabled's
        assertTrue(Host.idleUntil(() -> spinning(id), 5000));
        // With no forecast stored, the widget spins and shows "--" in place of the name.
        assertEquals("--", text(id, R.id.tv_address_widget));
        // The fetch is queued as job 103400; the lines below then run that work by hand.
        assertTrue(jobs.getPendingJob(103400) != null);

        // The system runs the queued job.
        Robolectric.buildService(WidgetService.class).create().get().onHandleWork(refresh(TORONTO));
        assertTrue(Host.idleUntil(() -> text(id, R.id.tv_address_widget).equals("Toronto") && !spinning(id), 10000));
        // The fetched °F value is shown unconverted, with "O F" as its unit label.
        assertEquals(String.valueOf(fetchedF(TORONTO)), text(id, R.id.tv_temperature_widget));
        assertEquals("O F", text(id, R.id.tv_temperature_type));
    }

    @Test
    public void storedWeatherIsShownInCelsiusAndStaleWeatherIsFetchedAgain() {
        place("Toronto", TORONTO);
        store(TORONTO, 50, 0);
        // No unit is saved, so Celsius applies; the fresh 50 °F forecast must show as "10".
        int id = shadowOf(manager).createWidget(KWidgetProvider.class, R.layout.layout_kwidget);
        jobs.cancelAll(); // onEnabled's
        assertTrue(Host.idleUntil(() -> text(id, R.id.tv_temperature_widget).equals("10"), 5000));
        assertEquals("° C", text(id, R.id.tv_temperature_type));
        assertEquals("50%", text(id, R.id.hudimity));
        assertEquals("5°C", text(id, R.id.min_temp));
        assertEquals("15°C", text(id, R.id.max_temp));
        // temp_2 shows the next hourly entry, 68 °F = 20 °C.
        assertEquals("20°C", text(id, R.id.temp_2));
        // A fresh forecast queues no fetch, so no job is pending after the cancelAll above.
        assertTrue(jobs.getAllPendingJobs().isEmpty());

        // Saved two hours ago: this hour's entry is shown (50 + 36 °F = 30 °C) and a fetch queued.
        store(TORONTO, 50, 2 * 3600_000L);
        // Redraws the widgets from what is stored, which now is two hours old.
        WeatherUtils.refreshWidgets(app);
        assertTrue(Host.idleUntil(() -> text(id, R.id.tv_temperature_widget).equals("30"), 5000));
        assertTrue(jobs.getPendingJob(103400) != null);
    }

    @Test
    public void refreshButtonSpinsUntilTheAnswerAlsoWhenTheRequestFailsOrTheDeviceIsOffline() {
        place("Toronto", TORONTO);
        // One hour old, so entry i = 1 (68 °F) is this hour's and the widget must show "20".
        store(TORONTO, 50, 3600_000L); // this hour's entry: 68 °F
        int id = shadowOf(manager).createWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans);
        assertTrue(Host.idleUntil(() -> text(id, R.id.tv_temperature_widget).equals("20"), 5000));
        // One service instance answers all three clicks, as a running service would.
        WidgetService service = Robolectric.buildService(WidgetService.class).create().get();

        view(id, R.id.iv_refresh_widget).performClick();
        assertTrue(Host.idleUntil(() -> spinning(id), 5000));
        service.onHandleWork(refresh(TORONTO));
        assertTrue(Host.idleUntil(() -> !spinning(id), 10000));
        // After the fetch, the shown value is the fetched °F rounded, converted and rounded again.
        long celsius = Math.round(WeatherUtils.fahrenheitToCelsius(fetchedF(TORONTO)));
        assertEquals(String.valueOf(celsius), text(id, R.id.tv_temperature_widget));

        // Points fetches at port 1 on the loopback address, so this refresh gets no forecast; the
        // spinner must still stop, and the stored 20 stays shown.
        System.setProperty("weather.server", "http://127.0.0.1:1");
        // Stores the hour-old forecast again, since the first refresh replaced it.
        store(TORONTO, 50, 3600_000L);
        view(id, R.id.iv_refresh_widget).performClick();
        assertTrue(Host.idleUntil(() -> spinning(id), 5000));
        service.onHandleWork(refresh(TORONTO));
        assertTrue(Host.idleUntil(() -> !spinning(id), 10000));
        assertEquals("20", text(id, R.id.tv_temperature_widget));

        // With no active network the refresh cannot fetch, yet the spinner must stop again, here
        // within 5000.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        view(id, R.id.iv_refresh_widget).performClick();
        assertTrue(Host.idleUntil(() -> spinning(id), 5000));
        service.onHandleWork(refresh(TORONTO));
        assertTrue(Host.idleUntil(() -> !spinning(id), 5000));
    }

    /** The clock is set (the widgets and TimeFormatter are instrumented) to hh:15 UTC on a UTC device. */
    @Test
    @Config(instrumentedPackages = {"com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter",
            "com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetProviderTrans",
            "com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.NewWidgetProviderTrans",
            "com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetProvider"})
    public void widgetsTakeTheHourInThePlacesTimeZone() {
        TimeZone device = TimeZone.getDefault();
        // The device zone is set to UTC and restored in finally, so later tests keep the JVM's own
        // zone.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Next full hour plus 15 minutes: at 10:40 UTC the clock is set to 11:15 UTC, which is
            // 16:45 in Mumbai.
            long now = (System.currentTimeMillis() / 3600_000L + 1) * 3600_000L + 15 * 60_000L;
            SystemClock.setCurrentTimeMillis(now);
            String mumbai = "19.076,72.8777";
            place("Mumbai", mumbai);
            // Offset +5:30: there it is xx:45 and the conditions (20 minutes old, 50 °F) are of this
            // hour, in UTC of the last; the hours there start 45 minutes ago (68 °F) and in 15 (86 °F).
            ApplicationModules.getInstants().saveWeatherData(app, mumbai, WeatherUtils.parseWeather("{\"offset\":\"5.5\",\"updatedTime\":" + now
                    + ",\"currently\":{\"time\":" + (now / 1000 - 1200) + ",\"summary\":\"Clear\",\"icon\":\"clear-day\",\"temperature\":50},"
                    + "\"hourly\":{\"data\":[{\"time\":" + (now / 1000 - 2700) + ",\"temperature\":68},{\"time\":" + (now / 1000 + 900)
                    + ",\"temperature\":86}]},\"daily\":{\"data\":[{\"temperatureMin\":41,\"temperatureMax\":59}]}}"));
            // Three providers draw the same place from the one stored forecast.
            int trans = shadowOf(manager).createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
            int newTrans = shadowOf(manager).createWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans);
            int plain = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.view_widget);
            assertTrue(Host.idleUntil(() -> text(trans, R.id.tv_address_widget).equals("Mumbai")
                    && text(newTrans, R.id.tv_address_widget).equals("Mumbai")
                    && text(plain, R.id.tv_address_widget).equals("Mumbai"), 5000));
            // All three must show 10, the 50 °F conditions, not 20 or 30 from the 68 and 86 °F
            // hourly entries.
            assertEquals("10", text(trans, R.id.tv_temperature_widget));
            assertEquals("10", text(newTrans, R.id.tv_temperature_widget));
            assertEquals("10", text(plain, R.id.tv_temperature_widget));
        } finally {
            TimeZone.setDefault(device);
        }
    }

    @Test
    public void nextAndPreviousChangeTheWidgetsPlaceAndBothPlacesAreFetched() {
        place("Toronto", TORONTO);
        place("Chicago", CHICAGO);
        // Two widgets of one provider; the waits expect the second to show "--" at first.
        int[] ids = shadowOf(manager).createWidgets(WidgetProviderTrans.class, R.layout.view_widget_trans, 2);
        assertTrue(Host.idleUntil(() -> text(ids[1], R.id.tv_address_widget).equals("--"), 5000));
        // Next moves the second widget to the next saved address, Chicago, which was added after
        // Toronto.
        view(ids[1], R.id.iv_next_widget).performClick();
        assertTrue(Host.idleUntil(() -> CHICAGO.equals(WidgetStateStore.getWidgetAddressId(app, ids[1])), 5000));

        // Both places' jobs run in one service, as the system runs queued work.
        WidgetTransService service = Robolectric.buildService(WidgetTransService.class).create().get();
        service.onHandleWork(refresh(TORONTO));
        service.onHandleWork(refresh(CHICAGO));
        assertTrue(Host.idleUntil(() -> text(ids[0], R.id.tv_address_widget).equals("Toronto")
                && text(ids[1], R.id.tv_address_widget).equals("Chicago"), 10000));

        // Previous moves it back to Toronto.
        view(ids[1], R.id.iv_previous_widget).performClick();
        assertTrue(Host.idleUntil(() -> text(ids[1], R.id.tv_address_widget).equals("Toronto"), 5000));
    }

    @Test
    public void tapOpensTheMainScreenOnTheWidgetsPlaceThroughSettings() {
        // With KEY_REMEMBER saved as "true", a tap on the widget body must open SettingActivity
        // rather than MainActivity.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        place("Toronto", TORONTO);
        int id = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.view_widget);
        assertTrue(Host.idleUntil(() -> text(id, R.id.tv_address_widget).equals("--"), 5000));
        view(id, R.id.ll_widget).performClick();
        // getNextStartedActivity removes the intent it returns, so the later call sees only what
        // SettingActivity starts.
        Intent tap = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), tap.getComponent().getClassName());

        // Creating SettingActivity with the tap's intent must pass the user on to MainActivity
        // with the widget's place and KEY_HAS_WIDGET set.
        Robolectric.buildActivity(SettingActivity.class, tap).create();
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Toronto", main.getStringExtra("KEY_LOCATION_WIDGET"));
        assertTrue(main.getBooleanExtra("KEY_HAS_WIDGET", false));
    }

    @Test
    public void clockTickRedrawsTheTime() {
        place("Toronto", TORONTO);
        int id = shadowOf(manager).createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        // The time is drawn as two-digit hours and minutes, such as 09:05.
        assertTrue(Host.idleUntil(() -> text(id, R.id.tv_date_time).matches("\\d\\d:\\d\\d"), 5000));
        ((TextView) view(id, R.id.tv_date_time)).setText("");
        // The time was just blanked on the widget's view, so the wait below passes only after the
        // tick's update writes it again.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        assertTrue(Host.idleUntil(() -> text(id, R.id.tv_date_time).matches("\\d\\d:\\d\\d"), 5000));
    }

    @Test
    public void removingTheLastWidgetOfAKindClearsOnlyThatKindsState() {
        place("Toronto", TORONTO);
        place("Chicago", CHICAGO);
        // Widgets of two different providers, each holding its own address and refresh flag.
        int k = shadowOf(manager).createWidget(KWidgetProvider.class, R.layout.layout_kwidget);
        int t = shadowOf(manager).createWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        assertTrue(Host.idleUntil(() -> text(t, R.id.tv_address_widget).equals("--") && text(k, R.id.tv_address_widget).equals("--"), 5000));
        // t moves to the second address (position 1), and both widgets start refreshing.
        view(t, R.id.iv_next_widget).performClick();
        view(t, R.id.iv_refresh_widget).performClick();
        view(k, R.id.iv_refresh_widget).performClick();
        assertTrue(Host.idleUntil(() -> WidgetStateStore.isRefreshing(t) && WidgetStateStore.isRefreshing(k), 5000));

        // Named for KWidgetProvider, so after setUp only that provider receives it.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(new ComponentName(app, KWidgetProvider.class)));
        // Only k's state may go: its address id becomes empty and its refresh flag is off, while t
        // keeps position 1 and its flag.
        assertTrue(Host.idleUntil(() -> WidgetStateStore.getWidgetAddressId(app, k).isEmpty(), 5000));
        assertEquals(1, WidgetStateStore.getWidgetAddressPosition(app, t));
        assertTrue(WidgetStateStore.isRefreshing(t));
        assertFalse(WidgetStateStore.isRefreshing(k));
    }
}
