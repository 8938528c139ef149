package com.talmedex.weather.today.app.forecast.radar.clock.widget.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LocationsTest {

    MainActivity main;

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    private static void save(String name, double lat, double lng) {
        Address a = new Address(name, false);
        a.setGeometry(new Geometry(new Location(lat, lng)));
        Preference.addAddress(androidx.test.core.app.ApplicationProvider.getApplicationContext(), a);
    }

    @Test
    public void probe() {
        save("Paris, Ile-de-France, France", 48.8566, 2.3522);
        save("Tokyo, Japan", 35.6762, 139.6503);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> false, 3000);
        System.out.println("PROBE texts " + Host.visibleTexts(main.getWindow().getDecorView()));
        ViewPager pager = main.findViewById(R.id.pager);
        System.out.println("PROBE pager " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount());
        main.findViewById(R.id.llTitleToolbar).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        System.out.println("PROBE started " + started.intent + " " + started.requestCode);
        MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
        RecyclerView list = my.findViewById(R.id.rv_my_location);
        System.out.println("PROBE rows " + list.getChildCount() + " " + Host.visibleTexts(list));
        list.getChildAt(1).findViewById(R.id.ll_my_location).performClick();
        System.out.println("PROBE result " + shadowOf(my).getResultCode() + " " + shadowOf(my).getResultIntent().getExtras() + " " + my.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(my).getResultCode(), shadowOf(my).getResultIntent());
        Host.idleUntil(() -> false, 3000);
        System.out.println("PROBE pager " + pager.getCurrentItem() + " texts " + Host.visibleTexts(main.getWindow().getDecorView()));
    }

    @Test
    public void probe2() {
        save("Paris, Ile-de-France, France", 48.8566, 2.3522);
        save("Tokyo, Japan", 35.6762, 139.6503);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> false, 2000);
        ViewPager pager = main.findViewById(R.id.pager);
        main.openMyLocation();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
        RecyclerView list = my.findViewById(R.id.rv_my_location);
        list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("PROBE dialog " + d);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> false, 500);
        System.out.println("PROBE stored " + Preference.getAddressList(my).size() + " rows " + Host.visibleTexts(list));
        my.onBackPressed();
        System.out.println("PROBE result " + shadowOf(my).getResultCode() + " " + shadowOf(my).getResultIntent().getExtras() + " " + my.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(my).getResultCode(), shadowOf(my).getResultIntent());
        Host.idleUntil(() -> false, 2000);
        System.out.println("PROBE pager " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount() + " title " + ((TextView) main.findViewById(R.id.tvTitle)).getText());
        // search
        my = Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
        my.findViewById(R.id.ll_add_location).performClick();
        ShadowActivity.IntentForResult s2 = shadowOf(my).getNextStartedActivityForResult();
        System.out.println("PROBE search " + s2.intent + " " + s2.requestCode);
        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, s2.intent).setup().get();
        EditText et = search.findViewById(R.id.et_search_location);
        ListView lv = search.findViewById(R.id.lv_search_location);
        search.findViewById(R.id.iv_search_location).performClick();
        System.out.println("PROBE empty toast " + ShadowToast.getTextOfLatestToast());
        et.setText("Atlantis");
        search.findViewById(R.id.iv_search_location).performClick();
        Host.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().contains("enter"), 5000);
        System.out.println("PROBE unknown toast " + ShadowToast.getTextOfLatestToast() + " " + lv.getCount());
        et.setText("lon");
        search.findViewById(R.id.iv_search_location).performClick();
        Host.idleUntil(() -> lv.getCount() > 0, 5000);
        shadowOf(lv).populateItems();
        System.out.println("PROBE lon " + Host.visibleTexts(lv));
        et.setText("Sydney");
        search.findViewById(R.id.iv_search_location).performClick();
        Host.idleUntil(() -> lv.getCount() == 1, 5000);
        shadowOf(lv).populateItems();
        System.out.println("PROBE syd " + Host.visibleTexts(lv));
        lv.getChildAt(0).findViewById(R.id.ll_item_search).performClick();
        System.out.println("PROBE picked " + shadowOf(search).getResultCode() + " " + search.isFinishing() + " stored " + Preference.getAddressList(search).size());
        shadowOf(my).receiveResult(s2.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        RecyclerView list2 = my.findViewById(R.id.rv_my_location);
        Host.idleUntil(() -> false, 500);
        System.out.println("PROBE rows " + Host.visibleTexts(list2));
        my.onBackPressed();
        shadowOf(main).receiveResult(started.intent, shadowOf(my).getResultCode(), shadowOf(my).getResultIntent());
        Host.idleUntil(() -> false, 2000);
        System.out.println("PROBE pager " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount() + " title " + ((TextView) main.findViewById(R.id.tvTitle)).getText());
        pager.setCurrentItem(2);
        Host.idleUntil(() -> false, 2000);
        System.out.println("PROBE pager " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount() + " title " + ((TextView) main.findViewById(R.id.tvTitle)).getText());
    }

    @Test
    public void probe3() {
        save("Paris, Ile-de-France, France", 48.8566, 2.3522);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idleUntil(() -> false, 2000);
        ViewPager pager = main.findViewById(R.id.pager);
        main.openMyLocation();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        MyLocationActivity my = Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
        ((android.widget.ToggleButton) my.findViewById(R.id.tg_current_location)).performClick();
        my.onBackPressed();
        System.out.println("PROBE result " + shadowOf(my).getResultCode() + " " + shadowOf(my).getResultIntent().getExtras() + " " + my.isFinishing());
        shadowOf(main).receiveResult(started.intent, shadowOf(my).getResultCode(), shadowOf(my).getResultIntent());
        Host.idleUntil(() -> false, 4000);
        System.out.println("PROBE pager " + pager.getCurrentItem() + " of " + pager.getAdapter().getCount() + " title " + ((TextView) main.findViewById(R.id.tvTitle)).getText());
        my = Robolectric.buildActivity(MyLocationActivity.class, started.intent).setup().get();
        ((android.widget.ToggleButton) my.findViewById(R.id.tg_current_location)).performClick();
        System.out.println("PROBE toggle " + ((android.widget.ToggleButton) my.findViewById(R.id.tg_current_location)).isChecked());
        RecyclerView list = my.findViewById(R.id.rv_my_location);
        System.out.println("PROBE rows " + Host.visibleTexts(list));
        list.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        AlertDialog dd = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        System.out.println("PROBE dlg " + shadowOf(dd).getTitle() + " " + dd.isShowing() + " " + ShadowAlertDialog.getShownDialogs().size());
        dd.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> true, 0);
        System.out.println("PROBE rows " + Host.visibleTexts(list) + Preference.getAddressList(my).size());
        my.onBackPressed();
        System.out.println("PROBE result " + shadowOf(my).getResultCode() + " " + shadowOf(my).getResultIntent() + " " + my.isFinishing() + " " + ShadowToast.getTextOfLatestToast());
    }
}
