/*
 * Robolectric tests that drive MainActivity, NotificationService and AlarmService as the system
 * would, then read back the shadow NotificationManager and AlarmManager. A test switches a feature
 * on with a stored flag or a toggle click. It then checks the alarms aimed at the service through
 * alarmsOf, fires one, and runs the service through runStarted. runStarted takes the last start
 * request the app queued, so the app must have asked for a start first. The shown text is compared
 * with expected, which rebuilds the line from the forecast stored for the place, and every wait
 * goes through Host.idleUntil. setUp stores the Chicago address before each test.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.Currently;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The ongoing notification (NotificationService) and the daily alarms (AlarmService), from the drawer.
 * AlarmService reads the device clock: it is instrumented so that the test can set the clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.talmedex.weather.today.app.forecast.radar.clock.widget.service.AlarmService")
public class NotificationsTest {

    /**
     * Saved as the address's formatted name: both the ongoing notification's address line and the
     * daily notification's title must equal it exactly.
     */
    private static final String PLACE = "Chicago, Illinois, United States";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        Address place = new Address(PLACE, false);
        place.setGeometry(new Geometry(new Location(41.8781, -87.6298)));
        // expected(false) reads the forecast keyed "41.8781,-87.6298", the lat,lng of this
        // geometry, so these coordinates and that key must stay in step.
        Preference.addAddress(app, place);
    }

    @Test
    public void ongoingNotificationShowsThePlaceInTheChosenUnitAndGoesWhenSwitchedOff() {
        // Saved before the activity is built, so its setup already finds the ongoing notification
        // on; saving it later would leave no alarm for the checks below.
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Kept on at start: the 30-minute alarm, and the service at once.
        List<ScheduledAlarm> set = alarmsOf(NotificationService.class);
        // Exactly one alarm may aim at NotificationService, repeating every 30 * 60 * 1000 =
        // 1,800,000 ms.
        assertEquals(1, set.size());
        assertEquals(30 * 60 * 1000L, set.get(0).getIntervalMs());
        // Consumes the start request the activity queued; without it no notification is built.
        runStarted(NotificationService.class);
        // False while no forecast is stored (expected gives "nothing stored") or while no
        // notification is shown (shownTemperature gives null); with a stored 50 °F forecast the
        // line must read "10°C (summary)".
        assertTrue(Host.idleUntil(() -> expected(false).equals(shownTemperature()), 10000));
        assertEquals(PLACE, shownText(R.id.tv_address_second));

        // Fahrenheit is kept as the string "true", unlike the boolean flag above; the alarm then
        // makes the app ask for another start, and runStarted runs it so the notification is
        // redrawn in °F.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        shadowOf(alarms).fireAlarm(set.get(0));
        runStarted(NotificationService.class);
        assertTrue(Host.idleUntil(() -> expected(true).equals(shownTemperature()), 10000));
        // 1122 is the ongoing notification's id, the same one shownText reads; tapping it must
        // open MainActivity.
        Notification shown = shadowOf(notifications).getNotification(1122);
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // The toggle starts on from the saved flag, so this click switches it off: the
        // notification must be cancelled and the repeating alarm removed.
        main.findViewById(R.id.tg_notifi_ongoing).performClick();
        assertNull(shadowOf(notifications).getNotification(1122));
        assertTrue(alarmsOf(NotificationService.class).isEmpty());
    }

    @Test
    public void ongoingServiceWithNothingStoredFetchesTheCurrentPlacesWeather() {
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        // With this flag on, the service must use the address object saved under
        // KEY_OBJECT_ADDRESS (Toronto) instead of setUp's Chicago; no forecast is stored for it
        // yet.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        Address current = new Address("Toronto, Ontario, Canada", false);
        current.setGeometry(new Geometry(new Location(43.6532, -79.3832)));
        PreferenceHelper.saveObjectSPR(current, "KEY_OBJECT_ADDRESS", app);
        // Started directly, with no activity or alarm, so the fetch must come from the service
        // itself; the wait passes once Toronto's forecast, keyed "43.6532,-79.3832", is stored and
        // shown.
        Robolectric.buildService(NotificationService.class, new Intent(app, NotificationService.class)).create().startCommand(0, 1);
        assertTrue(Host.idleUntil(() -> expected("43.6532,-79.3832", false).equals(shownTemperature()), 10000));
        assertEquals("Toronto, Ontario, Canada", shownText(R.id.tv_address_second));
    }

    @Test
    public void dailyAlarmsAreSetFireANotificationForThePlaceAndAreCancelled() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tg_alarm).performClick();
        List<ScheduledAlarm> set = alarmsOf(AlarmService.class);
        // Three repeating alarms aim at AlarmService, one per hour extra.
        assertEquals(3, set.size());
        List<Integer> hours = new ArrayList<>();
        for (ScheduledAlarm alarm : set) {
            // -1 marks a missing extra; it can never equal a calendar hour, so such an alarm fails
            // the next check.
            int hour = shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1);
            hours.add(hour);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.getTriggerAtMs());
            // Each trigger lies in the hour its extra names, at minute 55 or later (for 5, between
            // 05:55 and 05:59), and repeats once a day.
            assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
            assertTrue(at.get(Calendar.MINUTE) >= 55);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        }
        assertTrue(hours.containsAll(Arrays.asList(5, 11, 17)));

        // The 11 o'clock alarm fires at its time.
        ScheduledAlarm eleven = set.get(hours.indexOf(11));
        // AlarmService reads the clock, so the clock is moved to the trigger time before the alarm
        // fires.
        SystemClock.setCurrentTimeMillis(eleven.getTriggerAtMs());
        shadowOf(alarms).fireAlarm(eleven);
        runStarted(AlarmService.class);
        // The daily notification uses id 1100, apart from the ongoing 1122, and its text must be
        // the Celsius line of the Chicago forecast.
        assertTrue(Host.idleUntil(() -> shadowOf(notifications).getNotification(1100) != null
                && expected(false).equals(shadowOf(notifications).getNotification(1100).extras.getString(Notification.EXTRA_TEXT)), 10000));
        Notification shown = shadowOf(notifications).getNotification(1100);
        assertEquals(PLACE, shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());

        // A second click switches the alarms off, and all three must be cancelled.
        main.findViewById(R.id.tg_alarm).performClick();
        assertTrue(alarmsOf(AlarmService.class).isEmpty());
    }

    private static WeatherEntity stored(String place) {
        // Read afresh on every call, so expected sees a forecast as soon as the service stores
        // one; null while none is stored.
        return ApplicationModules.getInstants().getWeatherData(RuntimeEnvironment.getApplication(), place);
    }

    private String expected(boolean fahrenheit) {
        return expected("41.8781,-87.6298", fahrenheit);
    }

    /** "<t>°C (summary)" or "<t>°F (summary)" of the place's stored forecast. */
    private String expected(String place, boolean fahrenheit) {
        if (stored(place) == null) {
            return "nothing stored";
        }
        Currently now = stored(place).getCurrently();
        // The stored temperature is taken as °F and turned into °C by (t - 32) * 5 / 9: 68 gives
        // 20, so the line is "20°C (summary)"; Math.round rounds halves up.
        double t = fahrenheit ? now.getTemperature() : (now.getTemperature() - 32) * 5 / 9;
        return Math.round(t) + (fahrenheit ? "°F (" : "°C (") + now.getSummary() + ")";
    }

    private String shownTemperature() {
        return shownText(R.id.tv_temperature_second);
    }

    /** A text of the ongoing notification's view, null when none is shown. */
    private String shownText(int id) {
        Notification shown = shadowOf(notifications).getNotification(1122);
        // Applying the RemoteViews inflates a real view tree, and the TextView with this id is
        // read from it; this relies on the notification having a custom contentView.
        return shown == null ? null : ((TextView) shown.contentView.apply(app, null).findViewById(id)).getText().toString();
    }

    private List<ScheduledAlarm> alarmsOf(Class<?> service) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            // An alarm belongs to a service when the component of its PendingIntent's saved intent
            // names that class.
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** The last start of this service that the app asked for. */
    private Intent started(Class<?> service) {
        Intent found = null;
        // getNextStartedService removes each intent it returns, so the loop empties the queue:
        // earlier starts and other services' starts are dropped, and a second call gives null
        // until the app asks again.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                found = intent;
            }
        }
        return found;
    }

    /** Runs the service as the system would on the app's start request. */
    private void runStarted(Class<? extends android.app.Service> service) {
        // startCommand(0, 1) passes no flags and start id 1, as for a first start; the intent is
        // the app's own, so its extras reach the service.
        Robolectric.buildService(service, started(service)).create().startCommand(0, 1);
    }
}
