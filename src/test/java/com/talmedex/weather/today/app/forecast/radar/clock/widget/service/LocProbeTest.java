package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.app.Application;
import android.support.v4.view.ViewPager;
import android.widget.CompoundButton;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.MyLocationActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocProbeTest {
    @Test
    public void toggle() throws Exception {
        Host.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Address a = new Address("Paris, Ile-de-France, France", false);
        a.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        Preference.addAddress(app, a);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> false, 3000);
        ViewPager pager = main.findViewById(R.id.pager);
        System.out.println("PROBE A pages " + pager.getAdapter().getCount() + " " + Host.visibleTexts(main.findViewById(R.id.toolbar)));
        for (int round = 0; round < 2; round++) {
            org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofSeconds(3));
            main.findViewById(R.id.llTitleToolbar).performClick();
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(main).getNextStartedActivityForResult()).requestCode != 110) System.out.println("PROBE skip " + started.intent + " " + started.requestCode);
            MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
            CompoundButton toggle = my.findViewById(R.id.tg_current_location);
            toggle.performClick();
            System.out.println("PROBE toggle " + toggle.isChecked());
            my.onBackPressed();
            System.out.println("PROBE result " + shadowOf(my).getResultCode() + " " + shadowOf(my).getResultIntent());
            shadowOf(main).receiveResult(started.intent, shadowOf(my).getResultCode(), shadowOf(my).getResultIntent());
            Host.idleUntil(() -> false, 4000);
            System.out.println("PROBE B pages " + pager.getAdapter().getCount() + " cur " + pager.getCurrentItem() + " " + Host.visibleTexts(main.findViewById(R.id.toolbar)));
        }
    }
}
