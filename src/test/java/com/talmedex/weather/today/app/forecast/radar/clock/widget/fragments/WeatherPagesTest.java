/*
 * Robolectric tests of the main screen's weather pages: the first start, paging between saved
 * places, the day and hour detail screens, when a stored forecast is reloaded, the page's buttons
 * and prompts, the back and exit flow, and the no-network dialog. Places are saved through
 * Preference before each start. The weather the app stores per place is read back through
 * ApplicationModules to compute what each page should show. start() builds MainActivity step by
 * step, loaded() polls until the current page is filled, and settle() drives animations by
 * advancing the main looper in small steps. controller, main and pager hold the current screen,
 * and every start() replaces them.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.SettingActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.WeatherPagerAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataDay;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.utility.SharedPreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The weather pages, detail screens and exit flow. */
@RunWith(RobolectricTestRunner.class)
public class WeatherPagesTest {
    /**
     * Latitude,longitude strings. Each one builds a saved address and is also the key under which
     * the app stores that place's weather.
     */
    static final String PARIS = "48.8566,2.3522", LONDON = "51.5074,-0.1278", TOKYO = "35.6762,139.6503";
    Application app;
    /**
     * Kept so a test can pause, stop, restart and resume the same activity.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;
    ViewPager pager;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    private void save(String name, String latLng) {
        // Split at the comma, so "48.8566,2.3522" gives latitude 48.8566 and longitude 2.3522.
        String[] ll = latLng.split(",");
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]))));
        Preference.addAddress(app, address);
    }

    /** A cold start: as on a device, what onCreate posts runs before the first layout. */
    private MainActivity start(Intent intent) {
        // Only create() runs first, then the main looper is idled. This way the tasks onCreate
        // posted run before start, resume and the first layout.
        controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        shadowOf(Looper.getMainLooper()).idle();
        // postCreate(null) passes no saved state, as on a first launch.
        main = controller.start().postCreate(null).resume().visible().get();
        pager = main.findViewById(R.id.pager);
        return main;
    }

    private HomeFragment page() {
        return (HomeFragment) ((WeatherPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }

    private String text(int id) {
        View root = page().getView();
        // Returns an empty string while the fragment has no view yet, so waits can poll it.
        return root == null ? "" : ((TextView) root.findViewById(id)).getText().toString();
    }

    private String title() {
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Waits until the current page shows a place's weather under this title. */
    private void loaded(String title) {
        // The current title is the assertion message. Both conditions must hold, because a
        // matching title alone doesn't show the page has its weather. The wait lasts up to 20
        // seconds.
        assertTrue(title(), Host.idleUntil(() -> pager.getAdapter() != null && title.equals(title())
                && text(R.id.tvTemperature).length() > 0, 20000));
    }

    private WeatherEntity stored(String latLng) {
        return ApplicationModules.getInstants().getWeatherData(app, latLng);
    }

    /** Lets an animation (pager settling, drawer sliding) run to its end, as the frames would. */
    private void settle(View view) {
        // Twenty steps of 50 ms give the animation a full second. Calling computeScroll after each
        // step moves the scroller on, as a drawn frame would.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            view.computeScroll();
        }
    }

    private void swipeLeft() {
        pager.beginFakeDrag();
        // A drag of 70 percent of the width to the left, for example 336 pixels on a 480-pixel
        // pager. The tests after each swipe expect the pager to settle on the next item.
        pager.fakeDragBy(-0.7f * pager.getWidth());
        pager.endFakeDrag();
        settle(pager);
    }

    /**
     * Formats a UTC time in seconds as HH:mm in the place's own zone. The offset in hours, which
     * may be fractional, is added in milliseconds, and the result is formatted as GMT so the JVM's
     * zone plays no part. With offset 9, a sunrise at 21:00 UTC shows as 06:00.
     */
    private static String hhmm(long seconds, String offsetHours) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(seconds * 1000 + (long) (Float.parseFloat(offsetHours) * 3600000)));
    }

    @Test
    public void startShowsTheCurrentPlaceWithTheStandInsWeather() throws Exception {
        // Before a main screen exists (a fresh process) there is none to hand out.
        MainActivity.instance = null;
        // getInstance hands out the current main screen, and returns null while none has been
        // created.
        assertNull(MainActivity.getInstance());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        settings.findViewById(R.id.btn_done_setting).performClick();
        start(shadowOf(settings).getNextStartedActivity());
        // With no places saved, the current place after the first settings shows Hanoi,Vietnam as
        // its title.
        loaded("Hanoi,Vietnam");
        assertSame(main, MainActivity.getInstance());
        // The forecast the stand-in computed for the place, as the app stored it.
        WeatherEntity expected = stored(ApplicationModules.getAddressId(ApplicationModules.getCurrentAddress(app)));
        // The key is the current address's id, the key the page's weather is stored under.
        assertEquals(expected.getCurrently().getSummary(), text(R.id.tvSummary));
        // The stored temperature is in Fahrenheit and the page shows Celsius by default. So the
        // expected value is converted, with a tolerance of 1 for rounding.
        assertEquals(WeatherUtils.fahrenheitToCelsius(expected.getCurrently().getTemperature()),
                Integer.parseInt(text(R.id.tvTemperature)), 1);
        // The place's own clock, not the device's.
        assertEquals(hhmm(expected.getDaily().getData().get(0).getSunriseTime(), expected.getOffset()), text(R.id.tvSunrise));
    }

    @Test
    public void eachPageShowsItsPlaceAndSwipingLoadsAndLoops() {
        save("Paris", PARIS);
        save("London", LONDON);
        // Twelve-hour times, pressure unit 0 (mmHg), Fahrenheit and KEY_REMEMBER are all stored
        // before the start, so the first render already uses them.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        PreferenceHelper.saveIntSPR("key_pressure_unit", 0, app);
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        start(null);
        loaded("Paris");
        DataDay today = stored(PARIS).getDaily().getData().get(0);
        // Pressure is stored in hPa and shown in mmHg. For example, 1013 hPa × 0.750062 = 759.8,
        // which rounds to 760.
        assertEquals(Math.round(today.getPressure() * 0.750062) + " mmHg", text(R.id.tvPressure));
        assertTrue(text(R.id.tvSunset), text(R.id.tvSunset).matches("\\d\\d:\\d\\d [AP]M"));
        // The page's hourly list holds 25 rows and its daily list 8. The hour detail screen shows
        // 49.
        assertEquals(25, ((RecyclerView) page().getView().findViewById(R.id.rvHour)).getAdapter().getItemCount());
        assertEquals(8, ((RecyclerView) page().getView().findViewById(R.id.rvDay)).getAdapter().getItemCount());

        // The units reach the top of the page too.
        assertEquals("°F", text(R.id.current_temp_unit_symbol));
        // The daily high is rounded and shown with a degree sign but no unit letter.
        assertEquals(Math.round(today.getTemperatureMax()) + "°", text(R.id.max_temp_top));
        // London's page, not loaded yet, shows no made-up weather.
        View london = ((WeatherPagerAdapter) pager.getAdapter()).getItem(2).getView();
        assertEquals("", ((TextView) london.findViewById(R.id.tvTemperature)).getText().toString());

        swipeLeft();
        loaded("London");
        // With Fahrenheit chosen, the stored value is only rounded, not converted.
        assertEquals(Math.round(stored(LONDON).getCurrently().getTemperature()) + "", text(R.id.tvTemperature));
        swipeLeft();
        // Item 3 is the page after London.
        assertEquals(3, pager.getCurrentItem());
        // Past the last page the pager loops to the first place.
        swipeLeft();
        assertEquals(1, pager.getCurrentItem());
        loaded("Paris");
    }

    private String header() {
        ImageView header = main.findViewById(R.id.ivHome);
        // A fingerprint of the header: the background's drawable id, the title and the navigation
        // icon's drawable id, joined so one assertEquals compares all three before and after a
        // detail screen.
        return shadowOf(header.getBackground()).getCreatedFromResId() + " " + title()
                + shadowOf(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId();
    }

    private void openDayHours(int day) {
        ((RecyclerView) page().getView().findViewById(R.id.rvDay)).getChildAt(day).findViewById(R.id.rl_day_of_week).performClick();
        // Waits up to five seconds for the day's hour list to exist. Its rows are checked in
        // dayHours.
        Host.idleUntil(() -> main.findViewById(R.id.lvHour) != null, 5000);
    }

    private ListView dayHours() {
        ListView list = main.findViewById(R.id.lvHour);
        // More than one row means the day's hours arrived. The wait allows 15 seconds for that
        // request.
        assertTrue(Host.idleUntil(() -> list.getCount() > 1, 15000));
        return list;
    }

    @Test
    public void detailScreensOpenFromThePageAndBackRestoresIt() {
        save("Paris", PARIS);
        save("London", LONDON);
        start(null);
        loaded("Paris");
        String home = header();
        // Paired by index: llMoreDay opens lvDay and llMoreHour opens lvHour.
        int[] opens = {R.id.llMoreDay, R.id.llMoreHour};
        int[] lists = {R.id.lvDay, R.id.lvHour};
        for (int i = 0; i < 2; i++) {
            page().getView().findViewById(opens[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // A detail screen hides the pager. Back must show the pager again and restore the same
            // header.
            assertEquals(View.GONE, pager.getVisibility());
            ListView list = main.findViewById(lists[i]);
            // Header rows are subtracted, leaving 8 day rows and 49 hour rows.
            assertEquals(i == 0 ? 8 : 49, list.getCount() - list.getHeaderViewsCount());
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(View.VISIBLE, pager.getVisibility());
            assertEquals(home, header());
        }
        // A day's hours come from the time-machine request, per place: London's are not Paris's.
        openDayHours(1);
        String paris = Host.visibleTexts(dayHours()).toString();
        // Up navigation from the toolbar restores the header, as back does.
        main.onSupportNavigateUp();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home, header());
        swipeLeft();
        loaded("London");
        openDayHours(1);
        assertNotEquals(paris, Host.visibleTexts(dayHours()).toString());
    }

    @Test
    public void emptyDayHoursHideTheListAndBackRestoresTheHeader() {
        save("Tokyo", TOKYO);
        start(null);
        loaded("Tokyo");
        Host.idleUntil(() -> false, 1000); // the page's second load (after the IP lookup) ends too
        String home = header();
        // Tokyo's stored weather is emptied of hours and saved as the second day's hours, under
        // the latLng,dayTime key that a day's hour list is read from. Opening day 1 then finds no
        // hours.
        WeatherEntity noHours = stored(TOKYO);
        noHours.getHourly().getData().clear();
        ApplicationModules.getInstants().saveHourlyWeatherData(app, TOKYO + "," + noHours.getDaily().getData().get(1).getTime(), noHours);
        openDayHours(1);
        // With no hours the list is hidden and the header takes bg_search_location as its
        // background. Back must put the page's own header back.
        assertEquals(View.GONE, main.findViewById(R.id.lvHour).getVisibility());
        assertEquals(R.drawable.bg_search_location, shadowOf(((ImageView) main.findViewById(R.id.ivHome)).getBackground()).getCreatedFromResId());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(home, header());
    }

    /** True when the page asked the network: the loading dialog shows while a request runs. */
    private boolean requested(Runnable action) {
        // Clears earlier dialogs so only one opened by this action counts. The loading dialog is
        // looked for, by its text, for one second.
        ShadowDialog.reset();
        action.run();
        return Host.idleUntil(() -> dialog(R.string.alert_loading_data) != null, 1000);
    }

    private MaterialDialog dialog(int content) {
        // Matches only MaterialDialogs whose content is exactly the given string resource. Returns
        // null when none is shown.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getContentView().getText().toString()
                    .equals(app.getString(content))) {
                return (MaterialDialog) dialog;
            }
        }
        return null;
    }

    /** Leaves the app and comes back a minute later (the clock the app reads can't be advanced here). */
    private void returnAfterAMinute() {
        // lastResumeTime is moved back 61 seconds between stop and restart. This makes the resume
        // count as a return after more than a minute away.
        controller.pause().stop();
        try {
            java.lang.reflect.Field resumed = MainActivity.class.getDeclaredField("lastResumeTime");
            resumed.setAccessible(true);
            resumed.setLong(main, resumed.getLong(main) - 61000);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test here instead of letting it pass without the shift.
            throw new AssertionError(e);
        }
        controller.restart().resume();
    }

    /** Makes the stored copy of Tokyo's weather this many minutes old. */
    private long age(int minutes) {
        WeatherEntity copy = stored(TOKYO);
        // Sets the stored update time back; 16 minutes, for example, is 960000 ms. The returned
        // value lets later checks tell whether a reload replaced this copy.
        copy.setUpdatedTime(System.currentTimeMillis() - minutes * 60000L);
        ApplicationModules.getInstants().saveWeatherData(app, TOKYO, copy);
        return copy.getUpdatedTime();
    }

    @Test
    public void refreshAndReturnReloadOnlyAStaleCopy() {
        save("Tokyo", TOKYO);
        start(null);
        loaded("Tokyo");
        // Pull-to-refresh asks the network from 15 minutes on, the return to the app from 30.
        long fresh = age(14);
        // At 14 minutes old no request starts and the stored time is unchanged. At 16, one starts
        // and a newer copy is saved.
        assertFalse(requested(() -> page().onRefresh()));
        assertEquals(fresh, stored(TOKYO).getUpdatedTime());
        long stale = age(16);
        assertTrue(requested(() -> page().onRefresh()));
        assertTrue(Host.idleUntil(() -> stored(TOKYO).getUpdatedTime() > stale, 15000));
        // On a return, a copy 29 minutes old is not reloaded and one 31 minutes old is. The minute
        // away only makes the return count as a return.
        age(29);
        assertFalse(requested(this::returnAfterAMinute));
        long old = age(31);
        assertTrue(requested(this::returnAfterAMinute));
        assertTrue(Host.idleUntil(() -> stored(TOKYO).getUpdatedTime() > old, 15000));
    }

    @Test
    public void pageButtonsAndPromptsWithNoAds() {
        save("Tokyo", TOKYO);
        // A count of 2, set before the start, makes the pro-version prompt appear on this start.
        SharedPreference.setInt(app, "GET_PRO_APP_VERSION", 2);
        // A mail app on the device, for the share chooser.
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = mail.activityInfo.name = "com.example.gmail";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("*/*"), mail);
        start(null);
        loaded("Tokyo");
        // The prompt comes after a delay, so one second of looper time passes before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, main.findViewById(R.id.iv_gift_home).getVisibility());
        dialog(R.string.lbl_get_pro_version_title).getActionButton(DialogAction.POSITIVE).performClick();
        // Accepting opens a store page for a package ending in .pro and sets
        // GET_PRO_APP_VERSION_DISABLE.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().endsWith(".pro"));
        assertTrue(SharedPreference.getBoolean(app, "GET_PRO_APP_VERSION_DISABLE", false));

        // Paired by index with buttons: share starts a chooser, rate opens a market details URI
        // and the website row opens the site.
        String[] starts = {Intent.ACTION_CHOOSER, "market://details", "http://site.example/"};
        int[] buttons = {R.id.iv_share_home, R.id.iv_rate_home, R.id.ll_website};
        for (int i = 0; i < 3; i++) {
            page().getView().findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            // The whole intent URI is searched and used as the message, so the match works whether
            // the expected text is in the action or the data.
            assertTrue(intent.toUri(0), intent.toUri(0).contains(starts[i]));
        }
        main.findViewById(R.id.llTitleToolbar).performClick();
        assertEquals(110, shadowOf(main).getNextStartedActivityForResult().requestCode);

        ImageView auto = main.findViewById(R.id.auto_change_bg);
        auto.performClick();
        assertEquals(R.drawable.ic_auto_change_bg_on, shadowOf(auto.getDrawable()).getCreatedFromResId());
        assertFalse(new PreferenceHelper().getBooleanSPR("key_auto_change_bg", app, true));
        // After the second click the header background again follows the current weather icon, as
        // mapped by WeatherUtils.getBackground.
        auto.performClick();
        assertEquals(WeatherUtils.getBackground(stored(TOKYO).getCurrently().getIcon()),
                shadowOf(((ImageView) main.findViewById(R.id.ivHome)).getBackground()).getCreatedFromResId());
    }

    private Dialog back() {
        ShadowDialog.reset();
        main.onBackPressed();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void backClosesTheDrawerThenAsksForFeedbackOrToExit() {
        save("Tokyo", TOKYO);
        start(null);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Clicks each ImageButton in the toolbar, which opens the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        // With the drawer open, back only closes it and shows no dialog.
        assertNull(back());
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // The feedback prompt comes once; answered, the app closes.
        back().findViewById(android.R.id.button2).performClick();
        // button2 is the dialog's negative button. The finish comes after a short delay, so 300 ms
        // pass before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(main.isFinishing());

        // On this new start the feedback prompt is not shown again, so back brings up the exit
        // dialog with its never-show-again box.
        start(null);
        AlertDialog exit = (AlertDialog) back();
        exit.findViewById(R.id.cb_never_show_again).performClick();
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(main.isFinishing());
        // "Never show again" is remembered: back closes the app at once.
        start(null);
        assertNull(back());
        assertTrue(main.isFinishing());
    }

    @Test
    public void leavingDuringTheSplashRunsNoStartupLater() {
        save("Tokyo", TOKYO);
        // Back or a rotation during the splash destroys the screen before its timer ends.
        controller = Robolectric.buildActivity(MainActivity.class).create().destroy();
        // Eight seconds of looper time let any timer posted in onCreate run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // No startup step (here the pro-version count) runs on the destroyed screen.
        assertEquals(0, SharedPreference.getInt(app, "GET_PRO_APP_VERSION", 0));
    }

    @Test
    public void withoutNetworkTheNoNetworkDialogLeadsToTheSettings() {
        save("Tokyo", TOKYO);
        // With no active network, the start shows the network_not_found dialog.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        start(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.network_not_found), Host.visibleTexts(dialog.getWindow().getDecorView()).get(0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the settings for a result with request code 115.
        assertEquals(115, shadowOf(main).getNextStartedActivityForResult().requestCode);
    }
}
