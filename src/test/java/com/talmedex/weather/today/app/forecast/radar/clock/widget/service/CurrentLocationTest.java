/*
 * Checks how the current place is found and shown: from an IP lookup when there is no fix, and
 * from a GPS fix that LocationService passes on to FetchAddressIntentService. The tests play the
 * device's part by hand. setGps sets both the provider and the location mode, handFix delivers a
 * fix and runs the address service that the fix starts, and the Geocoder shadow answers with a
 * fixed address in the one test that lists it. Each test then waits through Host.idleUntil until
 * the saved current address, the texts on MainActivity's window and the stored forecast agree,
 * while settle keeps one test's AsyncTasks from running into the next.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.provider.Settings;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.ResultCallback;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.UrlBuilder;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.VolleyRequestHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Current location: by IP and by a GPS fix, through MainActivity and LocationService. */
@RunWith(RobolectricTestRunner.class)
public class CurrentLocationTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The device's geocoder, answering a three-line address. */
    @Implements(Geocoder.class)
    public static class ShibuyaGeocoder {
        /**
         * Ignores the coordinates and the limit, and always returns one address with three lines.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            android.location.Address address = new android.location.Address(Locale.US);
            // The test expects "Shibuya City, Tokyo, Japan" on screen, which is built from the
            // second and third lines only.
            address.setAddressLine(0, "2-1 Dogenzaka");
            address.setAddressLine(1, "Shibuya City, Tokyo");
            address.setAddressLine(2, "Japan");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // The locations screen's "current location" toggle, switched on.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
    }

    @After
    public void settle() {
        // This test's background tasks end here, not in the next test's set-up.
        Host.idleUntil(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0, 5000);
    }

    /**
     * Writes an address with coordinates into the preference slot that getCurrentAddress reads, so
     * MainActivity starts with this place as current and the tests can check that it gets
     * replaced.
     */
    private void saveCurrent(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location(lat, lng)));
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", app);
    }

    private String currentName() {
        Address address = ApplicationModules.getCurrentAddress(app);
        // Null until a current address has been saved, so idleUntil conditions can poll it before
        // the first lookup ends.
        return address == null ? null : address.getFormatted_address();
    }

    private static boolean shows(MainActivity main, String text) {
        // Searches every visible text under the window, so the place may appear anywhere on the
        // page.
        return Host.visibleTexts(main.getWindow().getDecorView()).contains(text);
    }

    /** The page shows the temperature (°C) of the forecast stored for the place key "lat,lng". */
    private boolean showsWeatherOf(MainActivity main, String key) {
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, key);
        // False while no forecast is stored for the key. For example, 50°F gives
        // round((50−32)×5/9) = 10, which must appear as a visible text.
        return weather != null && shows(main, String.valueOf(Math.round((weather.getCurrently().getTemperature() - 32) * 5 / 9)));
    }

    private static boolean loadingShown() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Any ProgressDialog that is still showing counts as loading, whichever screen opened
            // it.
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                return true;
            }
        }
        return false;
    }

    private void setGps(boolean on) {
        // Both the provider flag and the secure location mode are set, so GPS reads the same
        // whichever of the two the app checks.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                on ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);
    }

    /** The device's part: Play services hand a fix to the service, the system runs the service it starts. */
    private void handFix(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        while (shadowOf(app).getNextStartedService() != null) ;
        // A fresh LocationService receives the fix directly, in place of Play services.
        Robolectric.buildService(LocationService.class).create().get().onLocationChanged(fix);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), started.getComponent().getClassName());
        // The address service is run by hand with the intent it was started with, because a
        // started service is not run here on its own.
        Robolectric.buildService(FetchAddressIntentService.class, started).create().get().onHandleIntent(started);
    }

    @Test
    public void startWithoutFixNamesThePlaceByIpAndShowsItsWeather() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no fix at startup, the IP lookup names Hanoi, and its coordinates key the forecast
        // that must be on screen.
        assertTrue(Host.idleUntil(() -> "Hanoi,Vietnam".equals(currentName()) && shows(main, "Hanoi,Vietnam")
                && showsWeatherOf(main, "21.0285,105.8542"), 15000));
        // The startup lookup must leave no loading dialog behind.
        assertFalse(loadingShown());
    }

    @Test
    @Config(shadows = ShibuyaGeocoder.class)
    public void fixFromTheLocationIconIsSavedAndShownWithWidgetsAndNotificationRefreshed() {
        // The ongoing notification is switched on, so a new place also has to start
        // NotificationService again.
        new PreferenceHelper().saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, app);
        saveCurrent("Paris, France", 48.8566, 2.3522);
        // With permission granted and GPS on, the location icon goes straight to waiting for a
        // fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setGps(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first fetch has ended, so the services that it starts come before the fix's.
        assertTrue(Host.idleUntil(() -> shows(main, "Paris, France") && showsWeatherOf(main, "48.8566,2.3522"), 10000));
        // The click opens the loading dialog, which must stay until the fix's address and forecast
        // are shown.
        main.findViewById(R.id.ivLocation).performClick();
        assertTrue(loadingShown());
        // Broadcasts are counted now, so only those sent after the click are searched for the
        // widget update.
        int sent = shadowOf(app).getBroadcastIntents().size();

        handFix(35.6595, 139.7005);
        assertTrue(Host.idleUntil(() -> !loadingShown() && shows(main, "Shibuya City, Tokyo, Japan")
                && showsWeatherOf(main, "35.6595,139.7005"), 10000));
        Address current = ApplicationModules.getCurrentAddress(app);
        // The saved current address takes the fix's latitude, 35.6595.
        assertEquals(35.6595, current.getGeometry().getLocation().getLat(), 1e-9);
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertTrue(broadcasts.subList(sent, broadcasts.size()).stream().anyMatch(i -> "android.appwidget.action.APPWIDGET_UPDATE".equals(i.getAction())));
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null && !service.getComponent().getClassName().equals(NotificationService.class.getName())) ;
        assertNotNull("the ongoing notification is refreshed", service);
    }

    @Test
    public void withoutGeocoderResultThePlaceComesFromTheProxysReverseGeocode() {
        // No geocoder shadow here, so per the test's name the place name must come from the
        // reverse-geocode request.
        handFix(52.5201, 13.4049);
        // Besides the name, the location-service broadcast must have been sent.
        assertTrue(Host.idleUntil(() -> "Berlin, Germany".equals(currentName())
                && shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.droidteam.weather.location.service".equals(i.getAction())), 10000));
        // The longitude stored is the fix's own, 13.4049.
        assertEquals(13.4049, ApplicationModules.getCurrentAddress(app).getGeometry().getLocation().getLng(), 1e-9);
    }

    @Test
    public void failedRequestsReachTheCallerAsFailures() {
        // Each slot stays null until its callback runs, so the wait below ends only when both
        // requests have answered; the array lets the lambdas write their results.
        Object[] got = new Object[2];
        // The IP lookup refuses a key that it didn't issue.
        new VolleyRequestHelper().getStringWithCallback(UrlBuilder.buildIpFindUrl("unissued"), "KEY", true,
                (success, response) -> got[0] = success);
        // A URL without a scheme fails in the queue with a plain VolleyError.
        new VolleyRequestHelper().getWithErrorCodes("no-scheme", "ADDRESS", true, new ResultCallback() {
            public void onSuccess(RequestType type, String response, String tag) {
            }

            public void onError(RequestType type, int code, String message) {
                // Any code counts; the test checks only that the error reached the caller.
                got[1] = code;
            }
        }, RequestType.ADDRESS_DETAILS);
        assertTrue(Host.idleUntil(() -> got[0] != null && got[1] != null, 10000));
        // The refused IP lookup reports success as false.
        assertEquals(false, got[0]);
    }

    @Test
    public void locationIconWithoutPermissionAsksAndDenialFallsBackToIp() {
        saveCurrent("Paris, France", 48.8566, 2.3522);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Host.idleUntil(() -> shows(main, "Paris, France"), 10000));
        main.findViewById(R.id.ivLocation).performClick();
        // Without permission, the click asks for location with request code 1004 before any
        // lookup.
        assertEquals(1004, shadowOf(main).getLastRequestedPermission().requestCode);
        // Both permissions are denied, and the result is delivered by hand in place of the system
        // prompt.
        main.onRequestPermissionsResult(1004, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // Loading shows right after the denial and must be gone once Hanoi has replaced Paris.
        assertTrue(loadingShown());
        assertTrue(Host.idleUntil(() -> !loadingShown() && shows(main, "Hanoi,Vietnam") && showsWeatherOf(main, "21.0285,105.8542"), 15000));
        assertEquals("Hanoi,Vietnam", currentName());
    }

    @Test
    public void locationIconWithGpsOffOpensTheSettingsAndAReturnWithoutGpsFallsBackToIp() {
        saveCurrent("Paris, France", 48.8566, 2.3522);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        setGps(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With permission granted but GPS off, the click opens a dialog whose positive button
        // leads to the location settings.
        main.findViewById(R.id.ivLocation).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The settings screen may start only after the main looper runs, so the test waits up to 2
        // s for it.
        assertTrue(Host.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null, 2000));
        ShadowActivity.IntentForResult settings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        // Started for a result with request code 116, which MainActivity's result handling
        // receives below.
        assertEquals(116, settings.requestCode);
        // Result code 0 is RESULT_CANCELED and GPS is still off, so the fallback is the IP lookup
        // along with its loading dialog.
        shadowOf(main).receiveResult(settings.intent, 0, null);
        assertTrue(loadingShown());
        assertTrue(Host.idleUntil(() -> !loadingShown() && shows(main, "Hanoi,Vietnam") && showsWeatherOf(main, "21.0285,105.8542"), 15000));
    }
}
