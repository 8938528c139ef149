/*
 * Robolectric tests of the radar screen: opening it from the drawer for whichever weather page is
 * shown, its overlay-type menu, and the radar inside a home page. Each test saves Paris, then
 * Tokyo, and builds MainActivity or RadarActivity directly. Results are checked through the URL
 * last loaded into the WebView, because the shadow WebView only records loads. The radar type
 * lives in PreferenceHelper and is shared state. A type set before opening shows up in the query
 * string, and menu clicks write the choice back.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The radar screen (drawer or home page, request 888), its type menu, and the home page's radar. */
@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    /**
     * Base of every radar-screen URL. The tests append the query string the activity should build,
     * and they pass this base to the WebViewClient callbacks as the page being loaded.
     */
    private static final String RADAR = "https://radar.weatherapp.example/en/radar-mobile";
    private final Context app = ApplicationProvider.getApplicationContext();
    /**
     * Set by startMain and read by openRadar, so openRadar only works after startMain.
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
        // ButterKnife re-enables clicks from a task on the main looper, which Robolectric drops
        // between tests: a click at the end of an earlier test would disable every later one.
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
        // Saved in this order, Paris is the page shown when the main screen starts and Tokyo is
        // pager item 2. The radar tests below rely on that order.
        save("Paris, Ile-de-France, France", 48.8566, 2.3522);
        save("Tokyo, Japan", 35.6762, 139.6503);
    }

    private void save(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(app, address);
    }

    private void startMain() {
        // setup() drives create, start, resume and visible. The Host.idleUntil that follows has an
        // already-true condition and a zero wait, the idiom these tests use after a step that
        // posts work.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> true, 0);
    }

    /** The drawer's Radar item, for the page shown. */
    private RadarActivity openRadar() {
        main.findViewById(R.id.llWeatherRadar).performClick();
        // The drawer item only starts RadarActivity for a result, and Robolectric just records
        // that intent. So the activity is built from the recorded intent, which checks the extras
        // it carries.
        IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(888, started.requestCode);
        return Robolectric.buildActivity(RadarActivity.class, started.intent).setup().get();
    }

    private static String url(RadarActivity radar) {
        // The shadow keeps the last URL given to the WebView, javascript: URLs included. That is
        // how overlay switches become visible in the menu test.
        return shadowOf((WebView) radar.findViewById(R.id.web_view_radar)).getLastLoadedUrl();
    }

    /** The WebView engine's part: one page start and finish. */
    private static void pageLoads(RadarActivity radar) {
        WebView web = radar.findViewById(R.id.web_view_radar);
        // The client the activity installed is taken from the shadow and called by hand in the
        // order of a real load: start, then finish.
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, RADAR, null);
        // While a page loads, the WebView is hidden as INVISIBLE, which keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, web.getVisibility());
        client.onPageFinished(web, RADAR);
        // The WebView is shown again within a second of onPageFinished rather than at once, so the
        // check waits for it. The progress overlay must be gone by then.
        assertTrue(Host.idleUntil(() -> web.getVisibility() == View.VISIBLE, 1000));
        assertEquals(View.GONE, radar.findViewById(R.id.rl_progress).getVisibility());
    }

    @Test
    public void radarOpensForCurrentPageWithSavedType() {
        startMain();
        RadarActivity radar = openRadar();
        // Paris is the current page. With no saved type the overlay is radar and no metric
        // parameter is added.
        assertEquals(RADAR + "?lat=48.8566&lng=2.3522&overlay=radar", url(radar));
        assertEquals("[Paris, Ile-de-France, France, Radar]",
                Host.visibleTexts(radar.findViewById(R.id.view_title_radar)).toString());
        pageLoads(radar);
        // A page that navigates again is shown again when it finishes.
        pageLoads(radar);

        // Storing rain before the second open shows that the screen reads the preference on every
        // open. The rain overlay also adds metric=mm.
        PreferenceHelper.setRadarType(app, "rain");
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        Host.idleUntil(() -> true, 0);
        // Pager item 2 is now current, so this open carries Tokyo's coordinates.
        radar = openRadar();
        assertEquals(RADAR + "?lat=35.6762&lng=139.6503&overlay=rain&metric=mm", url(radar));
        assertEquals("[Tokyo, Japan, Rain]", Host.visibleTexts(radar.findViewById(R.id.view_title_radar)).toString());
    }

    @Test
    public void typeMenuSavesChoiceAndSwitchesOverlay() {
        // The name and the two coordinates are all the screen needs to open without going through
        // MainActivity.
        Intent intent = new Intent(app, RadarActivity.class).putExtra("ADDRESS_NAME", "Tokyo, Japan")
                .putExtra("ADDRESS_LAT", 35.6762).putExtra("ADDRESS_LNG", 139.6503);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        radar.findViewById(R.id.iv_drop_menu).performClick();
        Host.idleUntil(() -> true, 0);
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        assertEquals("[Radar, Rain, Wind, Temperature]", Host.visibleTexts(menu).toString());

        // Row 2 is Wind. The change is pushed into the loaded page through a javascript: URL
        // instead of a reload. It is also saved as the preference, relabels the header and closes
        // the menu.
        menu.getChildAt(2).performClick();
        assertEquals("wind", PreferenceHelper.getRadarType(app));
        assertEquals("javascript:W.overlays.wind.setMetric('km/h')", url(radar));
        assertEquals("Wind", ((TextView) radar.findViewById(R.id.tv_type_radar)).getText().toString());
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        radar.findViewById(R.id.iv_drop_menu).performClick();
        Host.idleUntil(() -> true, 0);
        ((RecyclerView) radar.findViewById(R.id.rv_drop_menu)).getChildAt(0).performClick();
        assertEquals("radar", PreferenceHelper.getRadarType(app));
        assertEquals("javascript:W.store.set('overlay', 'radar')", url(radar));

        // Offline, the menu doesn't open.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the click only shows the network_not_found toast, and the menu
        // stays closed.
        radar.findViewById(R.id.iv_drop_menu).performClick();
        Host.idleUntil(() -> true, 0);
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, radar.findViewById(R.id.fr_drop_menu_radar).getVisibility());

        radar.findViewById(R.id.btn_back_radar).performClick();
        assertTrue(radar.isFinishing());
    }

    /**
     * Depth-first search of the view tree for the WebView whose last URL contains lat=<lat>. This
     * picks one page's radar out of the several pages the pager keeps, and returns null while none
     * matches.
     */
    private static WebView homeRadar(View view, String lat) {
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadedUrl().contains("lat=" + lat)) {
            return (WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = homeRadar(((ViewGroup) view).getChildAt(i), lat);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void homePageRadarLoadsUrlForItsPlace() {
        // The type is stored before the main screen starts, so the home-page radar builds its
        // first URL from it.
        PreferenceHelper.setRadarType(app, "temp");
        startMain();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        View pager = main.findViewById(R.id.pager);
        // Item 2 is Tokyo's page. Its radar loads only after the page is built, so the search is
        // retried for up to ten seconds.
        assertTrue(Host.idleUntil(() -> homeRadar(pager, "35.6762") != null, 10000));
        // The home-page radar uses its own base rather than RADAR, and the temp overlay adds the
        // temperature unit, encoded, as its metric.
        assertEquals("http://maps.example/en/radar-mobile?lat=35.6762&lng=139.6503&overlay=temp&metric=%C2%B0C",
                shadowOf(homeRadar(pager, "35.6762")).getLastLoadedUrl());
    }
}
