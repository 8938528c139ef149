/*
 * Shows the forecast hours as a list screen: onCreateView builds the view, styles it, makes its
 * toolbar the activity's action bar, attaches the banner and reads the hours, zone and offset from
 * the arguments before showHours fills the list. showHours always builds a fresh
 * HourlyWeatherAdapter, because the unit and time-format flags are passed in when the adapter is
 * constructed. The load callbacks from the base class rebuild the adapter. shown12H remembers the
 * format of the current adapter, so the repeated onLoadFinish calls redraw only when that format
 * changed.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.HourlyWeatherAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataHour;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AdsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;

import java.util.ArrayList;

/**
 * The home page's hours as a list, from the arguments HomeFragment puts in its Bundle (KEY_HOURLY,
 * KEY_TIMEZONE, KEY_OFFSET in ms, KEY_ADDRESS_NAME).
 */
public class HourlyListFragment extends BaseWeatherFragment {

    private View rootView;
    private ListView listView;
    private LinearLayout bannerContainer;
    /**
     * Starts empty but is replaced by the KEY_HOURLY argument in onCreateView.
     */
    private ArrayList<DataHour> hours = new ArrayList<>();
    private String timeZone;
    private int offset = 0;
    /**
     * Time format the current adapter was built with; onLoadFinish compares the setting against
     * it.
     */
    private boolean shown12H;
    private PreferenceHelper prefs = new PreferenceHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_hourly_list, container, false);
        View mainView = rootView.findViewById(R.id.main_view);
        // The background is swapped only when the host is a MainActivity with a nonzero background
        // id and the preference, true by default, allows it; otherwise the layout's own background
        // stays.
        if (getActivity() != null && prefs.getBooleanSPR("key_auto_change_bg", getActivity(), true)
                && ((MainActivity) getActivity()).getBackgroundId() != 0)
            mainView.setBackgroundResource(((MainActivity) getActivity()).getBackgroundId());

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar_hourly);
        ((AppCompatActivity) getContext()).setSupportActionBar(toolbar);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayShowTitleEnabled(true);
        ((AppCompatActivity) getContext()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        listView = (ListView) rootView.findViewById(R.id.lvHour);
        bannerContainer = (LinearLayout) rootView.findViewById(R.id.ll_banner_bottom);
        // Runs after bannerContainer is found, because the ad view is attached to it.
        showAd();

        // The arguments must be set: a missing Bundle fails here, and a missing KEY_OFFSET reads
        // as 0.
        Bundle bundle = getArguments();
        hours = (ArrayList<DataHour>) bundle.getSerializable("KEY_HOURLY");
        timeZone = bundle.getString("KEY_TIMEZONE");
        offset = bundle.getInt("KEY_OFFSET");
        ((TextView) rootView.findViewById(R.id.tv_address_name)).setText(bundle.getString("KEY_ADDRESS_NAME"));
        showHours();
        return rootView;
    }

    public void showAd() {
        AdsHelper.attachAdView(bannerContainer, AppData.sideAd);
    }

    /**
     * A new adapter, so the current units and time format apply.
     */
    private void showHours() {
        // Recorded before the adapter is built so that both use the same value.
        shown12H = isTimeFormat12H();
        listView.setAdapter(new HourlyWeatherAdapter(getActivity(), hours, timeZone, offset,
                isFahrenheitTemperature(), isKmDistance(), shown12H));
    }

    // The stores report a unit or time format change (see NavigationDrawerFragment's toggles).
    @Override
    public void onLoadStart() {
        // Start and cancel both rebuild, so a changed unit or format shows at once.
        super.onLoadStart();
        showHours();
    }

    @Override
    public void onLoadCancel() {
        super.onLoadCancel();
        showHours();
    }

    // configStore also calls this every minute: only a changed time format redraws the list.
    @Override
    public void onLoadFinish() {
        super.onLoadFinish();
        if (isTimeFormat12H() != shown12H) {
            showHours();
        }
    }
}
