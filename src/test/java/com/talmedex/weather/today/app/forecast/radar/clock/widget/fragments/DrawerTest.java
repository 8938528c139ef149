/*
 * Robolectric tests of the main screen's navigation drawer: the unit toggles that redraw the open
 * weather page, the unit settings reopened from the drawer, a widget tap routed through the
 * settings screen, the lock-screen toggle, notification settings, and the feedback and location
 * items. Most tests reach MainActivity as the launcher does, through SettingActivity's done
 * button. They keep the controller in main and the drawer fragment's view in nav for the helpers.
 * Page contents are read from the current HomeFragment's views. Effects are checked on
 * Robolectric's records of started activities, started and stopped services, and scheduled alarms.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.NotificationSetting;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.SettingActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.WeatherPagerAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.AlarmService;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.NotificationService;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.ServiceLockScreen;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;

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

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The navigation drawer's items and toggles, the unit settings and the notification settings. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    Application app;
    /**
     * Kept as a controller rather than the activity alone, so a test can pause and resume the same
     * main screen.
     */
    ActivityController<MainActivity> main;
    /**
     * Root view of the drawer fragment. click() looks items up here, so openMain must run first.
     */
    View nav;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /** As the launcher starts the app: the first unit settings, confirmed, open the main screen. */
    private MainActivity openMain() {
        SettingActivity first = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // Confirming the first unit settings starts MainActivity. The main screen is built from
        // that recorded intent, so it gets whatever extras SettingActivity adds.
        first.findViewById(R.id.btn_done_setting).performClick();
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(first).getNextStartedActivity()).setup();
        nav = main.get().getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        return main.get();
    }

    private HomeFragment loadedPage() {
        ViewPager pager = main.get().findViewById(R.id.pager);
        // Sunrise text is the sign that the page has weather, because the adapter appears before
        // the fields are filled. text() returns an empty string while the fragment has no view, so
        // the condition can be polled safely for up to 15 seconds.
        assertTrue(Host.idleUntil(() -> pager.getAdapter() != null && text(page(pager), R.id.tvSunrise).length() > 0, 15000));
        return page(pager);
    }

    private static HomeFragment page(ViewPager pager) {
        // The adapter's item at the pager's current index is the page on screen.
        return (HomeFragment) ((WeatherPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private static String text(HomeFragment page, int id) {
        View root = page.getView();
        return root == null ? "" : ((TextView) root.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        nav.findViewById(id).performClick();
    }

    /**
     * Counts the scheduled alarms whose PendingIntent targets the given service, matched by the
     * component's class name.
     */
    private int alarms(Class<?> service) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        int n = 0;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                n++;
            }
        }
        return n;
    }

    private String nextService() {
        // Pops the next recorded service start, or null once none is left. Looping on it drains
        // the starts made before the step under test.
        Intent intent = shadowOf(app).getNextStartedService();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void drawerUnitTogglesReRenderTheOpenPage() {
        openMain();
        HomeFragment page = loadedPage();
        // Baseline read before any toggle, while the temperature is still shown in Celsius as a
        // whole number.
        int celsius = Integer.parseInt(text(page, R.id.tvTemperature));

        click(R.id.tgTemperature);
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        // Converted as C × 1.8 + 32, with 1.5 allowed for rounding on both displays. For example,
        // 21 shown in Celsius gives 69.8, so any shown value from 68.3 to 71.3 passes.
        assertEquals(celsius * 1.8 + 32, Integer.parseInt(text(page, R.id.tvTemperature)), 1.5);
        // The toggle stores its state under KEY_FAHRENHEIT_TEMPERATURE as the string "true".
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", app));

        click(R.id.tgDistance);
        // The displayed wind text is also the assertion message, so a failure shows what the page
        // printed.
        assertTrue(text(page, R.id.tvWindSpeed), text(page, R.id.tvWindSpeed).endsWith(app.getString(R.string.MPH)));

        click(R.id.tg_time_format_menu);
        // The 12-hour format ends the sunrise time with a space and AM or PM.
        assertTrue(text(page, R.id.tvSunrise), text(page, R.id.tvSunrise).matches(".* [AP]M"));
    }

    @Test
    public void unitSettingsFromTheDrawerReachThePage() {
        openMain();
        HomeFragment page = loadedPage();
        // The distance toggle is switched on first. The check of tgDistance after the settings
        // screen shows that the new units keep it on.
        click(R.id.tgDistance);
        click(R.id.ll_unit_settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        // key_resetting_unit marks the start as a change to existing settings. Pressing done then
        // finishes the settings screen, and the already open page redraws in place.
        assertTrue(intent.getBooleanExtra("key_resetting_unit", false));

        // Spinner positions: temperature 1 and time format 1 give F and 12-hour times, wind speed
        // 2 gives m/s, and pressure 0 gives mmHg, as the assertions below check.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        ((Spinner) settings.findViewById(R.id.sp_temperature)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.sp_time_format)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.sp_wind_speed)).setSelection(2);
        ((Spinner) settings.findViewById(R.id.sp_pressure)).setSelection(0);
        settings.findViewById(R.id.btn_done_setting).performClick();

        assertTrue(settings.isFinishing());
        assertEquals("F", text(page, R.id.tvTypeTemperature));
        assertTrue(text(page, R.id.tvSunrise).matches(".* [AP]M"));
        // m/s counts as km: the drawer's distance toggle follows without turning it into km/h.
        assertTrue(text(page, R.id.tvWindSpeed).endsWith(app.getString(R.string.distance_mpers)));
        assertTrue(text(page, R.id.tvPressure).endsWith(app.getString(R.string.mmhg_str)));
        // The drawer's own toggles follow the values chosen in the settings screen.
        assertTrue(((CompoundButton) nav.findViewById(R.id.tgTemperature)).isChecked());
        assertTrue(((CompoundButton) nav.findViewById(R.id.tgDistance)).isChecked());
    }

    @Test
    public void widgetTapThroughSettingsOpensThatPlace() {
        // Two places are saved, so the widget's place, Tokyo, is not the one shown first.
        for (Object[] place : new Object[][]{{"Paris, Ile-de-France, France", 48.8566, 2.3522}, {"Tokyo, Japan", 35.6762, 139.6503}}) {
            Address address = new Address((String) place[0], false);
            address.setGeometry(new Geometry(new Location((Double) place[1], (Double) place[2])));
            Preference.addAddress(app, address);
        }
        // With KEY_REMEMBER set, SettingActivity skips its form when launched. It finishes at once
        // and starts the main screen.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        // The widgets' tap intent carries the place's name.
        Intent tap = new Intent(app, SettingActivity.class).putExtra("KEY_LOCATION_WIDGET", "Tokyo, Japan");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, tap).setup().get();
        assertTrue(settings.isFinishing());

        main = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        TextView title = main.get().findViewById(R.id.tvTitle);
        // The title turning to the widget's place shows that the extra reached MainActivity
        // through the forwarded intent.
        assertTrue(Host.idleUntil(() -> "Tokyo, Japan".equals(title.getText().toString()), 15000));
        assertTrue(text(loadedPage(), R.id.tvTemperature).length() > 0);
    }

    @Test
    public void lockToggleStartsItsServiceAndStopsItAfterConfirmation() {
        // The alarm and ongoing-notification toggles are tested with their services (NotificationsTest).
        ShadowSettings.setCanDrawOverlays(true);
        // Overlay drawing is allowed before the main screen opens, so the lock toggle is expected
        // to start its service directly.
        openMain();
        while (nextService() != null) ;
        click(R.id.tg_lock_screen);
        assertEquals(ServiceLockScreen.class.getName(), nextService());
        while (shadowOf(app).getNextStoppedService() != null) ;
        // Stop records were drained just before. Turning the toggle off asks for confirmation
        // first, so the service stop and the stored "false" appear only after the positive button
        // is clicked and the looper runs.
        click(R.id.tg_lock_screen);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ServiceLockScreen.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals("false", PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", app));
    }

    @Test
    public void notificationSettingsApplyWhenTheMainScreenReturns() {
        openMain();
        click(R.id.ll_notifi);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(NotificationSetting.class.getName(), intent.getComponent().getClassName());
        // Each pass clicks both switches once: the first pass turns them on and the second turns
        // them back off.
        for (boolean on : new boolean[]{true, false}) {
            // The main screen is paused while NotificationSetting is in front, and the choices
            // take effect when it resumes. On leaves three AlarmService alarms and one
            // NotificationService alarm scheduled. Off leaves none.
            main.pause();
            Activity settings = Robolectric.buildActivity(NotificationSetting.class, intent).setup().get();
            settings.findViewById(R.id.sw_notifi_ongoing).performClick();
            settings.findViewById(R.id.sw_daily_notification).performClick();
            settings.finish();
            main.resume();
            assertEquals(on ? 3 : 0, alarms(AlarmService.class));
            assertEquals(on ? 1 : 0, alarms(NotificationService.class));
        }
    }

    @Test
    public void mailAndLocationItems() {
        MainActivity activity = openMain();
        click(R.id.llfeedback);
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + AppData.supportEmail, mail.getDataString());
        // Only the start of the subject is checked, since more text may follow the
        // feedback_mail_sub_str prefix.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith(app.getString(R.string.feedback_mail_sub_str)));

        click(R.id.llLocation);
        // The location item opens the place list for a result with request code 110. A cancelled
        // result must leave the drawer unlocked on the start side.
        ShadowActivity.IntentForResult locations = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(110, locations.requestCode);
        shadowOf(activity).receiveResult(locations.intent, Activity.RESULT_CANCELED, null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.START));
    }
}
