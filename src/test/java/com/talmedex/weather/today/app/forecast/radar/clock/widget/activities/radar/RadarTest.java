package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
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
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RadarTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    private static void save(String name, double lat, double lng) {
        Address a = new Address(name, false);
        a.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(ApplicationProvider.getApplicationContext(), a);
    }

    static void webViews(View v, java.util.List<WebView> out) {
        if (v instanceof WebView) out.add((WebView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) webViews(((ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void probe() {
        save("Paris, Ile-de-France, France", 48.8566, 2.3522);
        save("Tokyo, Japan", 35.6762, 139.6503);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> false, 3000);
        java.util.List<WebView> wvs = new java.util.ArrayList<>();
        webViews(main.getWindow().getDecorView(), wvs);
        for (WebView w : wvs) System.out.println("PROBE home wv " + shadowOf(w).getLastLoadedUrl());
        ViewPager pager = main.findViewById(R.id.pager);
        try {
            Class<?> hf = Class.forName("com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments.HomeFragment");
            java.lang.reflect.Field f = hf.getDeclaredField("radarLocation"); f.setAccessible(true);
            System.out.println("PROBE radarLocation " + f.get(null));
            for (android.support.v4.app.Fragment fr : main.getSupportFragmentManager().getFragments()) {
                if (!hf.isInstance(fr)) continue;
                java.lang.reflect.Field a = hf.getDeclaredField("radarLoading"); a.setAccessible(true);
                java.lang.reflect.Field b = hf.getDeclaredField("weatherEntity"); b.setAccessible(true);
                java.lang.reflect.Field c = hf.getDeclaredField("pageCount"); c.setAccessible(true);
                System.out.println("PROBE frag " + a.get(fr) + " " + (b.get(fr) != null) + " " + c.get(fr) + " " + fr.getUserVisibleHint());
            }
        } catch (Exception e) { e.printStackTrace(); }
        pager.setCurrentItem(2);
        Host.idleUntil(() -> { java.util.List<WebView> l = new java.util.ArrayList<>(); webViews(main.getWindow().getDecorView(), l); return l.size() > 0; }, 8000);
        wvs.clear();
        webViews(main.getWindow().getDecorView(), wvs);
        for (WebView w : wvs) System.out.println("PROBE home wv2 " + shadowOf(w).getLastLoadedUrl());
        main.openRadarForCurrentPage();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("PROBE started " + started.intent.getExtras() + " " + started.requestCode);
        RadarActivity radar = Robolectric.buildActivity(RadarActivity.class, started.intent).setup().get();
        WebView wv = radar.findViewById(R.id.web_view_radar);
        System.out.println("PROBE url " + shadowOf(wv).getLastLoadedUrl() + " vis " + wv.getVisibility());
        System.out.println("PROBE texts " + Host.visibleTexts(radar.getWindow().getDecorView()));
        shadowOf(wv).performSuccessfulPageLoadClientCallbacks();
        Host.idleUntil(() -> true, 0);
        Host.idleUntil(() -> true, 0);
        System.out.println("PROBE after load vis " + wv.getVisibility() + " prog " + radar.findViewById(R.id.rl_progress).getVisibility());
        radar.findViewById(R.id.iv_drop_menu).performClick();
        RecyclerView menu = radar.findViewById(R.id.rv_drop_menu);
        Host.idleUntil(() -> true, 0);
        System.out.println("PROBE menu " + Host.visibleTexts(menu) + " type " + PreferenceHelper.getRadarType(radar));
        menu.getChildAt(2).performClick();
        System.out.println("PROBE chosen type " + PreferenceHelper.getRadarType(radar) + " js " + shadowOf(wv).getLastLoadedUrl() + " texts " + Host.visibleTexts(radar.getWindow().getDecorView()));
        radar.findViewById(R.id.btn_radar_reload).performClick();
        System.out.println("PROBE reload js " + shadowOf(wv).getLastLoadedUrl());
        shadowOf(radar).setIsTaskRoot(false);
        radar.findViewById(R.id.btn_back_radar).performClick();
        System.out.println("PROBE back " + radar.isFinishing() + " " + shadowOf(radar).getResultCode());
    }
}
