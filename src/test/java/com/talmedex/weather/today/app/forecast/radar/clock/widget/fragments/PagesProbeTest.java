package com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments;

import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesProbeTest {

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    private static void save(String name, double lat, double lng) {
        Address a = new Address(name, false);
        a.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(androidx.test.core.app.ApplicationProvider.getApplicationContext(), a);
    }

    static void dump(MainActivity main) {
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeFragment && f.getView() != null) {
                System.out.println("PROBE  frag " + f.getArguments().getInt("IsPageCount") + " " + ((Address) f.getArguments().getSerializable("Address")).getFormatted_address()
                    + " temp=" + ((TextView) f.getView().findViewById(R.id.tvTemperature)).getText() + " sum=" + ((TextView) f.getView().findViewById(R.id.tvSummary)).getText() + " sunrise=" + ((TextView) f.getView().findViewById(R.id.tvSunrise)).getText());
            }
        }
    }

    @Test
    public void probe() {
        save("Paris", 48.8566, 2.3522);
        save("Tokyo", 35.6762, 139.6503);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> false, 5000);
        ViewPager pager = main.findViewById(R.id.pager);
        System.out.println("PROBE pager " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount() + " title " + ((TextView) main.findViewById(R.id.tvTitle)).getText());
        System.out.println("PROBE texts " + Host.visibleTexts(main.getWindow().getDecorView()));
        dump(main);
        for (int p : new int[]{2, 3, 4, 0}) {
            long t0 = System.currentTimeMillis();
            if (p == 4) { pager.beginFakeDrag(); pager.fakeDragBy(-pager.getWidth()); pager.endFakeDrag(); } else
            pager.setCurrentItem(p);
            final Thread mainT = Thread.currentThread(); final long t00 = t0; Thread sampler = new Thread(() -> { try { while (true) { Thread.sleep(300); StackTraceElement[] st = mainT.getStackTrace(); StringBuilder sb = new StringBuilder("\nPROBE s=" + (System.currentTimeMillis() - t00)); int n = 0; for (StackTraceElement el : st) if (el.getClassName().startsWith("com.talmedex") && n++ < 4) sb.append(" < " + el.getClassName().replaceAll(".*\\.", "") + "." + el.getMethodName() + ":" + el.getLineNumber()); System.out.println(sb); } } catch (InterruptedException e) { } }); if (p == 2) sampler.start();
            if (p == 2) {  Host.idleUntil(() -> ((TextView) main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof HomeFragment && f.getArguments().getInt("IsPageCount") == 1).findFirst().get().getView().findViewById(R.id.tvTemperature)).getText().length() > 0, 15000); System.out.println("PROBE took " + (System.currentTimeMillis() - t0)); sampler.interrupt(); }
            Host.idleUntil(() -> false, 1000);
            System.out.println("PROBE went " + p + " now " + pager.getCurrentItem() + " title " + ((TextView) main.findViewById(R.id.tvTitle)).getText());
            dump(main);
        }
    }
}
