/*
 * Shows one saved location's weather page inside the main activity, or an ad page when the address
 * is flagged as an ad view. updateAddress starts StoredWeatherTask, which reads stored weather by
 * a "lat,lng" key. Data under 30 minutes old goes straight to updateUi. Older or missing data goes
 * through loadWeatherData, CachedWeatherTask and a WeatherRequest, and onSuccess passes the
 * response to WeatherFetchTask to parse, store and show. updateUi fills weatherEntity, currently,
 * today, hourlyData, dailyData and timezoneOffset, which the click handlers and onLoad callbacks
 * read later, and may start the radar WebView under a 15-second timeout.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.FeatureFlags;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.BarChartAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.DailyForecastAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.HourlyAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.custom.ChartValueFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.custom.view.CircularSeekBar;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.BarChartItem;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.Currently;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataDay;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataHour;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.WeatherRequest;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AdsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AppLinkHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.radar.RadarUrlHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnItemSelectListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnItemStateChangeListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnViewToggleListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own refresh, click, toggle, item-state and item-select listener; the hourly and
 * daily adapters are given this instance as their listener when they are built.
 */
public class HomeFragment extends BaseWeatherFragment
        implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, OnItemStateChangeListener, OnViewToggleListener, OnItemSelectListener {

    /**
     * Replaced in onCreateView by the localized string with its "{rain}" token removed; being
     * static, the value set by the most recently created page is what every page's updateUi puts
     * in the precipitation label.
     */
    public static String chanceRainLabel = "Chance of Rain";
    public static String chanceSnowLabel = "Chance of Snow";
    /**
     * Shared by all pages and never reset in this file: the first showRadarMap call that gets past
     * its checks only stores "lat,lng", and every later such call, from any page, builds and loads
     * a radar WebView.
     */
    static String radarLocation;

    /**
     * The three argument keys ("Load", "Address", "IsPageCount") are read back in onCreateView, so
     * a HomeFragment made any other way has no arguments and fails there; the address travels in
     * the bundle as a Serializable.
     */
    @SuppressLint("SetTextI18n")
    public static HomeFragment newInstance(Address address, boolean saveToDatabase, int pageCount) {
        HomeFragment fragment = new HomeFragment();

        Bundle arguments = new Bundle();
        arguments.putBoolean("Load", saveToDatabase);
        arguments.putSerializable("Address", address);
        arguments.putInt("IsPageCount", pageCount);
        fragment.setArguments(arguments);

        return fragment;
    }

    /**
     * Set in onCreateView before initViews, which resolves every view field through it; updateUi
     * and the list setups also look up views here.
     */
    private View rootView;

    private ScrollView weatherScroll;
    private ScrollView adsScroll;

    private TextView dateText;
    private TextView hourText;
    private TextView timeTypeText;
    private TextView temperatureText;
    private TextView temperatureUnitText;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView windSpeedText;
    private TextView speedText;
    private TextView windText;
    private TextView summaryText;
    private ImageView weatherIcon;
    private ImageView shareButton;
    private ImageView rateButton;
    private ImageView precipTypeIcon;
    private WebView radarWebView;
    private FrameLayout radarFrame;
    private TextView radarLabel;
    private ImageView radarPlaceholder;
    private TextView radarOverlayText;
    private ImageView radarAddressButton;
    private ImageView mapTypeSwitch;

    private TextView sunriseText;
    private TextView sunsetText;
    private TextView humidityText;
    private TextView humidityBottomText;
    private TextView pressureText;
    private TextView precipitationText;
    private TextView uvIndexText;
    private TextView precipProbabilityText;
    private TextView apparentTempText;
    private TextView dewPointText;
    private TextView cloudCoverText;

    TextView precipLabel;
    private ProgressBar radarProgress;
    private LineChart hourlyChart;
    private RecyclerView dailyChart;

    private RecyclerView dailyList;
    private RecyclerView hourlyList;

    private LinearLayout nativeAdLayout;
    private LinearLayout bottomAdLayout;
    private LinearLayout nativeHomeAdLayout;
    private LinearLayout adsTwoLayout;
    private LinearLayout locationLayout;

    private LinearLayout websiteLayout;
    private LinearLayout radarContainer;
    private LinearLayout radarLayout;
    private LinearLayout bottomNativeAdLayout;

    private TextView topSunriseText;
    private TextView topSunsetText;
    private TextView topMinTempText;
    private TextView topMaxTempText;
    private TextView tempUnitSymbolText;
    private TextView topTimeText;
    private CircularSeekBar sunProgress;
    private TextView topWindSpeedText;

    private RelativeLayout adsLayout;
    private LinearLayout weatherLayout;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Created lazily on the thread that first schedules the radar timeout or finishes the radar
     * page, and used only to post and cancel radarTimeoutTask.
     */
    private Handler handler;
    /**
     * Start as empty objects so code that runs before the first updateUi, such as the hourlyData
     * size checks in onClick or updateBackgroundIcon, has something to read.
     */
    private Address address = new Address();
    private Currently currently = new Currently();
    private DataDay today = new DataDay();
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();

    /**
     * Created in onCreateView with this fragment passed in; onError releases it through
     * setRequesting(false).
     */
    private WeatherRequest weatherRequester;
    /**
     * Each of these three task fields holds the latest task of its kind; starting a new one
     * cancels the one before, and a cancelled AsyncTask does not reach onPostExecute, so an older
     * result cannot overwrite the page.
     */
    private WeatherFetchTask weatherTask;
    CachedWeatherTask cacheTask;
    StoredWeatherTask dbTask;

    private boolean destroyed = false;
    /**
     * The two radar flags gate every automatic showRadarMap call: loading is set when a WebView is
     * created, loaded when its page finishes, and the timeout clears both so a later updateUi or
     * visibility hint can try again.
     */
    private boolean radarLoaded = false;
    private boolean radarLoading = false;
    private String timezone;
    /**
     * Milliseconds used when formatting every time for the place, parsed in updateUi from the
     * entity's hour offset; stays 0 until a parse succeeds.
     */
    private int timezoneOffset = 0;
    /**
     * Position of this page from the arguments; pages at 4 or more hide the radar frame and never
     * load the map automatically.
     */
    int pageCount = 0;
    /**
     * Set in initViews on API level 19, where the radar area is hidden; it blocks the showRadarMap
     * calls made from updateUi and setUserVisibleHint.
     */
    boolean radarDisabled = false;

    // Gives up on the radar page if it has not finished loading in time
    private Runnable radarTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Nothing to undo when the page already finished, no load is running, or the WebView
            // was never made or was already dropped.
            if (radarLoaded || !radarLoading || radarWebView == null) {
                return;
            }
            radarLoading = false;
            radarLoaded = false;
            // The WebView is stopped, its cache cleared and it is taken out of the container
            // before destroy; nulling the field then makes onResume, onPause and onDestroy skip
            // it, and the placeholder image takes its place.
            radarWebView.stopLoading();
            radarWebView.clearCache(true);
            radarContainer.removeView(radarWebView);
            radarWebView.destroy();
            radarWebView = null;
            radarPlaceholder.setVisibility(View.VISIBLE);
            radarProgress.setVisibility(View.GONE);
        }
    };
    boolean stateFlag = false;
    boolean extraStateFlag = false;
    private HourlyAdapter hourlyAdapter;
    private WeatherEntity weatherEntity;
    private DailyForecastAdapter dailyAdapter;
    private boolean resumedVisible = false;
    private boolean pendingVisible = false;
    private boolean visibilityHinted = false;
    /**
     * Copied from the "Load" argument through updateAddress; when true, updateUi also writes the
     * entity and the place's offset into shared preferences.
     */
    private boolean saveToDatabase;

    public HomeFragment() {
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the container adds the returned view itself.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        this.initViews();

        // With more than three stored addresses the activity's add-location view is hidden: four
        // addresses hide it, three or a null list show it. updateAddress repeats this check each
        // time it runs.
        List<Address> listAds = Preference.getAddressList(getContext());

        if (listAds != null && listAds.size() > 3) {
            this.mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            this.mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }

        address = (Address) getArguments().getSerializable("Address");
        pageCount = getArguments().getInt("IsPageCount");
        // Pages at position 4 or later drop the radar frame and turn the label into underlined
        // italic text, still handled by onClick; the margins are raw pixels. Any exception here is
        // printed and the layout left as it was.
        if (pageCount >= 4) {
            try {
                radarFrame.setVisibility(View.GONE);
                radarLabel.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(10, 20, 10, 20);
                radarLayout.setLayoutParams(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.weatherRequester = new WeatherRequest(this);
        TextView tvRainChanceExplain = (TextView) rootView.findViewById(R.id.tvRainChanceExplain);
        TextView tvSnowChanceExplain = (TextView) rootView.findViewById(R.id.tvSnowChanceExplain);

        // Both labels come from resources each time a page is created, and the "{rain}" or
        // "{snow}" token is stripped before the explanation texts show them.
        chanceRainLabel = getString(R.string.ChanceRain);
        chanceSnowLabel = getString(R.string.ChanceSnow);
        if (chanceRainLabel != null & tvRainChanceExplain != null) {
            chanceRainLabel = chanceRainLabel.replace("{rain}", "");
            tvRainChanceExplain.setText(chanceRainLabel);
        }
        if (chanceSnowLabel != null & tvSnowChanceExplain != null) {
            chanceSnowLabel = chanceSnowLabel.replace("{snow}", "");
            tvSnowChanceExplain.setText(chanceSnowLabel);
        }
        // The page shown when the pager first lays out is created after setupPager's reload.
        if (getUserVisibleHint()) {
            // A page not visible at creation loads nothing here and waits until updateAddress is
            // called on it.
            updateAddress(address, getArguments().getBoolean("Load"));
        }
        return rootView;

    }

    /**
     * Entry point for showing an address: it stores the address and save flag, sets the activity
     * title, then either shows the ad layout or starts reading stored weather. mainActivity is
     * used without a null check, so it must already be set.
     */
    @SuppressLint("SetTextI18n")
    public void updateAddress(Address address, boolean saveToDatabase) {
        this.address = address;

        this.saveToDatabase = saveToDatabase;
        boolean isAdverView = this.address.isAdView();

        assert this.mainActivity != null;

        List<Address> listAds = Preference.getAddressList(getContext());
        if (listAds != null && listAds.size() > 3) {
            this.mainActivity.getAddLocationView().setVisibility(View.GONE);
        } else {
            this.mainActivity.getAddLocationView().setVisibility(View.VISIBLE);
        }

        // A current-location entry without a name gets the localized current-location text, which
        // then becomes the title and later the name passed to detail screens.
        if ((this.address.getFormatted_address() == null || this.address.getFormatted_address().isEmpty()) && this.address.isCurrentAddress) {
            this.address.setFormatted_address(this.getString(R.string.txt_current_location));
        }
        this.mainActivity.setTitleText(this.address.getFormatted_address());
        // Ad pages attach the bottom and top ad views, scroll to the top and load no weather at
        // all.
        if (isAdverView) {
            this.weatherLayout.setVisibility(View.GONE);
            this.adsLayout.setVisibility(View.VISIBLE);
            AdsHelper.attachAdView(this.adsTwoLayout, AppData.bottomAd);
            AdsHelper.attachAdView(this.nativeHomeAdLayout, AppData.topAd);
            this.adsScroll.fullScroll(View.FOCUS_UP);
        } else {
            this.weatherLayout.setVisibility(View.VISIBLE);
            this.adsLayout.setVisibility(View.GONE);
            this.weatherScroll.fullScroll(View.FOCUS_UP);
            // Without geometry nothing is loaded and the page keeps its previous content.
            if (this.address != null && this.address.getGeometry() != null) {
                // Key format shared with loadWeatherData and WeatherFetchTask: latitude and
                // longitude joined by a comma as Java prints doubles, so 21.03 and 105.85 give
                // "21.03,105.85" and stored data is found under the same key it was saved with.
                String locationInfor = this.address.getGeometry().getLocation().getLat() + "," + this.address.getGeometry().getLocation().getLng();
                // cancel(true) keeps an older read for a previous address from reaching
                // onPostExecute and filling this page with its result.
                if (this.dbTask != null) {
                    this.dbTask.cancel(true);
                }

                dbTask = new HomeFragment.StoredWeatherTask(this.getContext(), locationInfor);
                this.dbTask.execute("");
            }
        }

    }

    /**
     * Does nothing when ads are off or the device is offline. An ad page is switched to its ad
     * layout with top and bottom ads attached; a weather page only gets the bottom ad view
     * attached to its banner slot.
     */
    public void refreshAdsVisibility() {
        if (FeatureFlags.adsEnabled) {
            if (!UtilsLib.isNetworkConnect(this.getContext())) {
                return;
            }

            if (address.isAdView()) {
                weatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdsHelper.attachAdView(this.nativeHomeAdLayout, AppData.topAd);
                AdsHelper.attachAdView(this.adsTwoLayout, AppData.bottomAd);
                this.adsScroll.fullScroll(View.FOCUS_UP);
            } else {
                AdsHelper.attachAdView(this.bottomAdLayout, AppData.bottomAd);
            }
        }
    }

    /**
     * First look at stored weather when an address is shown: the read runs off the main thread,
     * and onStoredWeatherLoaded picks between showing it and loading again.
     */
    private class StoredWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String locationKey;


        public StoredWeatherTask(Context context, String locationKey) {
            this.context = context;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... string) {
            return this.loadStoredWeather(string);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            this.onStoredWeatherLoaded(weatherEntity);
        }

        /**
         * Reads by location key only; the string arguments passed to execute are ignored.
         */
        protected WeatherEntity loadStoredWeather(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(HomeFragment.this.getContext(), this.locationKey);
        }

        protected void onStoredWeatherLoaded(WeatherEntity weatherEntity) {
            // The background follows the stored icon at once, even when the data turns out to be
            // stale.
            if (weatherEntity != null) {
                HomeFragment.this.mainActivity.setBackgroundId(WeatherUtils.getBackground(weatherEntity.getCurrently().getIcon()));
                // Stored data older than 30 minutes is reloaded
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 1800000L) {
                    // For data 40 minutes old, 2400000 exceeds 1800000, so loadWeatherData runs;
                    // CachedWeatherTask then reads the same record again and, as it is older than
                    // 15 minutes, requests new data. Data 20 minutes old goes straight to
                    // updateUi.
                    HomeFragment.this.loadWeatherData();
                } else {
                    HomeFragment.this.updateUi(weatherEntity);
                }
            } else {
                // Nothing stored for this key yet, so the normal load path starts.
                HomeFragment.this.loadWeatherData();
            }
        }
    }

    /**
     * Second read of stored weather, on the load and pull-to-refresh path, deciding whether a
     * network request is needed. Its constructor takes longitude before latitude, the reverse of
     * the getWeatherData call below.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String locationKey;
        double longitude, latitude;

        public CachedWeatherTask(Context context, String locationKey, double longitude, double latitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return this.loadCachedWeather(strings);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            this.onCachedWeatherLoaded(weatherEntity);
        }

        protected WeatherEntity loadCachedWeather(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(this.context, this.locationKey);
        }

        protected void onCachedWeatherLoaded(WeatherEntity weatherEntity) {
            // Stored data younger than 15 minutes is used without a new request
            if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 900000L) {
                // Data saved 10 minutes ago (600000 ms) is reused, while data exactly 900000 ms
                // old or missing leads here; a request is only made with a connection.
                if (UtilsLib.isNetworkConnect(context)) {
                    WeatherUtils.showLoadingDialog(this.context, this.context.getString(R.string.alert_loading_data));
                    // Latitude goes first here; the loading dialog and spinner are closed again in
                    // onSuccess or onError.
                    weatherRequester.getWeatherData(this.latitude, this.longitude, 0L);
                } else {
                    // Offline: the default background, a stopped spinner and a toast, while the
                    // page keeps whatever it already shows.
                    mainActivity.setBackgroundId(R.drawable.bg1);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(this.context, this.context.getString(R.string.network_not_found));
                }
            } else {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(Long.valueOf(weatherEntity.getUpdatedTime()), "dd-MM-yyyy HH:mm:ss"));
                // Fresh stored data only fills the page when it has shown nothing yet; on a
                // pull-to-refresh with data under 15 minutes old, the spinner just stops.
                if (HomeFragment.this.weatherEntity == null) {
                    HomeFragment.this.updateUi(weatherEntity);
                }

                swipeRefresh.setRefreshing(false);
                mainActivity.setLocationClickable(true);
            }
        }
    }

    /**
     * Does nothing unless the address has geometry and a location. Any previous CachedWeatherTask
     * is cancelled first, and an exception while starting the new one is swallowed.
     */
    private void loadWeatherData() {
        if (this.address != null && this.address.getGeometry() != null && this.address.getGeometry().getLocation() != null) {
            double longitude = this.address.getGeometry().getLocation().getLng();
            double latitude = this.address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
            try {
                if (this.cacheTask != null) {
                    this.cacheTask.cancel(true);
                }
                String locationKey = latitude + "," + longitude;
                this.cacheTask = new HomeFragment.CachedWeatherTask(this.getContext(), locationKey, longitude, latitude);
                this.cacheTask.execute("");
            } catch (Exception e) {

            }


        }
    }

    @Override
    public void onRefresh() {
        // The spinner is turned off later by whichever of CachedWeatherTask, onSuccess, onError,
        // onErrorResponse or WeatherFetchTask ends the load path.
        swipeRefresh.setRefreshing(true);
        this.loadWeatherData();
        this.mainActivity.setLocationClickable(true);
    }

    /**
     * Resolves every view field from rootView and wires listeners, so it must run after inflation
     * and before updateAddress or updateUi touch those fields.
     */
    public void initViews() {
        locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HomeFragment.this.mainActivity.openMyLocation();
            }
        });
        nativeHomeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adsTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        nativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);
        bottomAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        bottomNativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        weatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);

        weatherLayout.setVisibility(View.VISIBLE);

        websiteLayout = (LinearLayout) rootView.findViewById(R.id.ll_website);

        radarContainer = (LinearLayout) rootView.findViewById(R.id.web_radar_address);
        radarLayout = (LinearLayout) rootView.findViewById(R.id.ll_bg_map);
        radarFrame = (FrameLayout) rootView.findViewById(R.id.fr_radar_map);
        radarLabel = (TextView) rootView.findViewById(R.id.tv_radar);
        // On API level 19 the radar area is hidden, and radarDisabled blocks the automatic map
        // loads.
        if (Build.VERSION.SDK_INT == 19) {
            radarLayout.setVisibility(View.GONE);
            radarDisabled = true;
        }

        radarPlaceholder = (ImageView) rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = (ImageView) rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        dailyChart = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        radarOverlayText = (TextView) rootView.findViewById(R.id.tv_overlay_web_radar);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        this.swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);

        weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        this.adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);

        assert this.mainActivity != null;

        this.timeTypeText = (TextView) this.rootView.findViewById(R.id.tv_type_time);
        this.dateText = (TextView) this.rootView.findViewById(R.id.tvDate);
        this.hourText = (TextView) this.rootView.findViewById(R.id.tvHour);
        this.temperatureText = (TextView) this.rootView.findViewById(R.id.tvTemperature);
        this.temperatureUnitText = (TextView) this.rootView.findViewById(R.id.tvTypeTemperature);
        this.maxTempText = (TextView) this.rootView.findViewById(R.id.tvMaxTemperature);
        this.minTempText = (TextView) this.rootView.findViewById(R.id.tvMinTemperature);
        this.windSpeedText = (TextView) this.rootView.findViewById(R.id.tvWindSpeed);
        this.windText = (TextView) this.rootView.findViewById(R.id.tvWind);
        this.speedText = (TextView) this.rootView.findViewById(R.id.tvSpeed);
        this.summaryText = (TextView) this.rootView.findViewById(R.id.tvSummary);
        this.precipTypeIcon = (ImageView) this.rootView.findViewById(R.id.ivPrecipType);
        this.rateButton = (ImageView) this.rootView.findViewById(R.id.iv_rate_home);
        this.shareButton = (ImageView) this.rootView.findViewById(R.id.iv_share_home);

        this.humidityText = (TextView) this.rootView.findViewById(R.id.tvHumidity);
        this.humidityBottomText = (TextView) this.rootView.findViewById(R.id.tvHumidity_bot);
        this.precipitationText = (TextView) this.rootView.findViewById(R.id.tvPrecipitation);
        this.uvIndexText = (TextView) this.rootView.findViewById(R.id.tvUvIndex);
        this.precipProbabilityText = (TextView) this.rootView.findViewById(R.id.tvPreciProbability);
        this.apparentTempText = (TextView) this.rootView.findViewById(R.id.tvWillHome);
        this.sunriseText = (TextView) this.rootView.findViewById(R.id.tvSunrise);
        this.dewPointText = (TextView) this.rootView.findViewById(R.id.tvDewPoint);

        mapTypeSwitch = (ImageView) rootView.findViewById(R.id.switch_map_type);
        TextView tvDewPoint = (TextView) this.rootView.findViewById(R.id.lbDewPoint);
        tvDewPoint.setText(this.getContext().getString(R.string.DewPoint) + ":");

        this.cloudCoverText = (TextView) this.rootView.findViewById(R.id.tvCloudCover);
        this.pressureText = (TextView) this.rootView.findViewById(R.id.tvPressure);
        this.sunsetText = (TextView) this.rootView.findViewById(R.id.tvSunset);
        this.weatherIcon = (ImageView) this.rootView.findViewById(R.id.ivWeatherHome);
        this.dailyList = (RecyclerView) this.rootView.findViewById(R.id.rvDay);
        this.hourlyList = (RecyclerView) this.rootView.findViewById(R.id.rvHour);

        TextView moreHourlyButton = (TextView) this.rootView.findViewById(R.id.llMoreHour);
        TextView moreDailyButton = (TextView) this.rootView.findViewById(R.id.llMoreDay);

        topSunriseText = (TextView) this.rootView.findViewById(R.id.tv_sunrise_top);
        topSunsetText = (TextView) this.rootView.findViewById(R.id.tv_sunset_top);
        topMinTempText = (TextView) this.rootView.findViewById(R.id.min_temp_top);
        topMaxTempText = (TextView) this.rootView.findViewById(R.id.max_temp_top);
        tempUnitSymbolText = (TextView) this.rootView.findViewById(R.id.current_temp_unit_symbol);
        topTimeText = (TextView) this.rootView.findViewById(R.id.current_time_top);
        sunProgress = (CircularSeekBar) this.rootView.findViewById(R.id.sun_progress);
        topWindSpeedText = (TextView) this.rootView.findViewById(R.id.wind_speed);

        final FrameLayout layoutParent = (FrameLayout) this.rootView.findViewById(R.id.layout_parent);
        // Makes the parent layout square once its width is known
        layoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so the height change below does not call it again;
                // the frame then becomes square, a width of 1080 px giving a height of 1080 px.
                // The cast needs a LinearLayout parent.
                layoutParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                int layout_width = layoutParent.getMeasuredWidth();
                layoutParent.getMeasuredHeight();

                LinearLayout.LayoutParams parent_layout = (LinearLayout.LayoutParams) layoutParent.getLayoutParams();
                parent_layout.height = layout_width;
                layoutParent.setLayoutParams(parent_layout);
            }
        });

        // The native and bottom banner slots start hidden; refreshAdsVisibility later attaches ad
        // views to the bottom one.
        this.nativeAdLayout.setVisibility(View.GONE);
        this.bottomNativeAdLayout.setVisibility(View.GONE);
        this.bottomAdLayout.setVisibility(View.GONE);

        this.radarProgress.setVisibility(View.GONE);
        this.radarContainer.setBackgroundColor(Color.TRANSPARENT);
        this.radarLayout.setOnClickListener(this);
        moreHourlyButton.setOnClickListener(this);
        moreDailyButton.setOnClickListener(this);
        hourlyList.setOnClickListener(this);
        dailyList.setOnClickListener(this);
        dailyList.setOnClickListener(this);
        radarLabel.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        radarOverlayText.setOnClickListener(this);

        this.weatherScroll.fullScroll(View.FOCUS_UP);
        this.adsScroll.fullScroll(View.FOCUS_UP);


        // Returning false lets the scroll view still handle the touch; this listener lasts only
        // until updateUi sets its own.
        this.weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HomeFragment.this.swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Pull-to-refresh is enabled only while the page is scrolled to its very top, so dragging
        // down inside the page scrolls it instead of refreshing.
        this.weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (HomeFragment.this.weatherScroll.getScrollY() == 0) {
                    HomeFragment.this.swipeRefresh.setEnabled(true);
                } else {
                    HomeFragment.this.swipeRefresh.setEnabled(false);
                }

            }
        });

        this.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinkHelper.shareApp(HomeFragment.this.getActivity());
            }
        });
        this.rateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppLinkHelper.openAppStorePage(HomeFragment.this.getContext());
            }
        });

        this.websiteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device language code, for example "de", is appended to the site path and
                // opened with a view intent.
                String lang = Locale.getDefault().getLanguage();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://site.example/" + lang));
                HomeFragment.this.startActivity(intent);
            }
        });
    }

    /**
     * Margins are 16 dp with a 12-hour clock and 7 dp with a 24-hour clock; setupHourlyList
     * likewise sizes hourly items at 60 dp and 50 dp in those modes.
     */
    public void updateChartMargins() {
        LinearLayout.LayoutParams linearLayoutParams = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (isTimeFormat12H()) {
            linearLayoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            linearLayoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            linearLayoutParams.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            linearLayoutParams.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(linearLayoutParams);
    }

    /**
     * Closes the dialog and spinner, then for a weather response parses the body in a fresh
     * WeatherFetchTask; the previous task is cancelled so only the latest response can update the
     * page. The base class is told afterwards.
     */
    @Override
    public void onSuccess(RequestType requestType, String forecast, String tag) {
        Log.e(this.getClass().getSimpleName(), "onSuccess: " + this.address.getFormatted_address());
        WeatherUtils.hideLoadingDialog();
        this.swipeRefresh.setRefreshing(false);
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (this.weatherTask != null) {
                this.weatherTask.cancel(true);
                this.weatherTask = null;
            }

            this.weatherTask = new HomeFragment.WeatherFetchTask(forecast);
            this.weatherTask.execute("");
        }

        super.onSuccess(requestType, forecast, tag);
    }

    /**
     * Central render step for both stored and fetched data. It sets weatherEntity early because
     * onLoadStart, onLoadCancel, showRadarMap and the item handlers check it, and it relies on a
     * non-empty daily list.
     */
    @SuppressLint("SetTextI18n")
    private void updateUi(WeatherEntity weatherEntity) {
        if (this.saveToDatabase) {
            PreferenceHelper.saveObjectSPR(weatherEntity, "KEY_ADD_DATABASE_WEATHER", this.getContext());
        }
        if (weatherEntity == null) {
            return;
        }
        DebugLog.loge("updateUI");

        this.weatherEntity = weatherEntity;

        try {
            // The offset string is in hours and becomes milliseconds: "7" gives 25200000 and
            // "-4.5" gives -16200000. An unparsable value leaves the previous offset, 0 on a new
            // page.
            this.timezoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 3600000f);
        } catch (NumberFormatException e) {

        }

        weatherScroll.fullScroll(View.FOCUS_UP);
        adsScroll.fullScroll(View.FOCUS_UP);
        currently = weatherEntity.getCurrently();
        this.timezone = weatherEntity.getTimezone();

        if (this.saveToDatabase) {
            // The page keeps the place's offset (the device's zone may be another place's).
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", this.timezoneOffset, this.getContext());
        }

        // Forecast times are in seconds and are multiplied by 1000L into milliseconds before
        // formatting with the place's offset, as every time on this page is.
        dateText.setText(TimeFormatter.formatTime(currently.getTime() * 1000L, timezoneOffset, "EEE") + " " +
                TimeFormatter.formatDate(currently.getTime() * 1000L, timezoneOffset, this.getContext()));
        hourText.setText(TimeFormatter.formatTime(this.currently.getTime() * 1000L, this.timezoneOffset, "HH:mm"));
        topTimeText.setText(TimeFormatter.formatTime(this.currently.getTime() * 1000L, this.timezoneOffset, "HH:mm"));
        summaryText.setText(WeatherUtils.translateSummary(this.currently.getSummary(), this.getContext()));
        summaryText.setSelected(true);


        this.hourlyData = weatherEntity.getHourly().getData();
        this.dailyData = weatherEntity.getDaily().getData();
        // The first daily entry is treated as today; its sunrise, sunset, minimum, maximum and
        // pressure feed the page, and an empty daily list throws here.
        this.today = this.dailyData.get(0);

        if (!isTimeFormat12H()) {
            String sunRise = TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm");
            String sunset = TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm");

            sunriseText.setText(sunRise);
            sunsetText.setText(sunset);
            topSunriseText.setText(sunRise);
            topSunsetText.setText(sunset);
        } else {
            // Periods are removed from the 12-hour texts, and the top copies are
            // upper-cased.
            String sunRise = TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "");
            String sunset = TimeFormatter.formatTime(weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a").replaceAll("\\.", "");

            // A 12-hour text such as "06:12 a.m." becomes "06:12 am" here and "06:12 AM" in the
            // top copy.
            sunriseText.setText(sunRise);
            sunsetText.setText(sunset);

            topSunriseText.setText(sunRise.toUpperCase());
            topSunsetText.setText(sunset.toUpperCase());
        }

        // Runs after timezoneOffset is set, so the top clock shows the place's current time rather
        // than the forecast time.
        this.onDataChanged();

        // With the Fahrenheit preference the values are rounded as stored, otherwise they go
        // through fahrenheitToCelsius first; Math.round turns 71.6 into 72 and 71.4 into 71.
        if (this.isFahrenheitTemperature()) {
            String Sym = "°" + this.getContext().getString(R.string.F);
            this.temperatureText.setText(Math.round(this.currently.getTemperature()) + "");
            this.tempUnitSymbolText.setText(Sym);
            this.topMinTempText.setText(Math.round(this.today.getTemperatureMin()) + "°");
            this.topMaxTempText.setText(Math.round(this.today.getTemperatureMax()) + "°");
        } else {
            String Sym = "°" + this.getContext().getString(R.string.C);
            this.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getTemperature())) + "");
            this.tempUnitSymbolText.setText(Sym);
            this.topMinTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.today.getTemperatureMin())) + "°");
            this.topMaxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.today.getTemperatureMax())) + "°");
        }

        // Wind unit preference: 0, the default, shows km/h, 1 shows mph and any other value m/s.
        // onLoadStart repeats this block.
        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this.getContext(), 0);

        if (windUnit == 0) {
            this.windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(this.currently.getWindSpeed())) + " " + this.getContext().getString(R.string.distance_km));
            this.topWindSpeedText.setText(Math.round(WeatherUtils.mphToKmh(this.currently.getWindSpeed())) + " " + this.getContext().getString(R.string.distance_km));
        } else if (windUnit == 1) {
            this.windSpeedText.setText(Math.round(this.currently.getWindSpeed()) + " " + this.getContext().getString(R.string.MPH));
            this.topWindSpeedText.setText(Math.round(this.currently.getWindSpeed()) + " " + this.getContext().getString(R.string.MPH));
        } else {
            this.windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(this.currently.getWindSpeed()))) + " " + this.getContext().getString(R.string.distance_mpers));
            this.topWindSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(this.currently.getWindSpeed()))) + " " + this.getContext().getString(R.string.distance_mpers));
        }

        // Cloud cover and humidity are fractions shown as whole percentages: 0.634 becomes 63%.
        this.cloudCoverText.setText(Math.round(this.currently.getCloudCover() * 100.0) + "%");
        this.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(this.currently.getIcon()));
        this.humidityText.setText(Math.round(this.currently.getHumidity() * 100.0) + "%");

        this.humidityBottomText.setText(Math.round(this.currently.getHumidity() * 100.0) + "%");

        updatePressure();

        if (this.isFahrenheitTemperature()) {
            this.apparentTempText.setText(Math.round(this.currently.getApparentTemperature()) + "");
            this.dewPointText.setText(Math.round(this.currently.getDewPoint()) + "");
        } else {
            this.apparentTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getApparentTemperature())) + "");
            this.dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getDewPoint())) + "");
        }

        int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", this.getContext(), 0);

        // Precipitation unit 0, the default, shows millimetres with up to six decimals and no
        // trailing zeros, so 0.5 stays "0.5"; any other value shows inches with exactly four
        // decimals in the default locale, 0.02 becoming "0.0200", with the unit text attached
        // directly.
        if (precipUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            this.precipitationText.setText(String.valueOf(df.format(WeatherUtils.inchToMm(this.currently.getPrecipIntensity())) + " " + this.getContext().getString(R.string.mm_str)));
        } else {
            this.precipitationText.setText(String.format("%.4f", this.currently.getPrecipIntensity()) + this.getContext().getString(R.string.inch_str));
        }

        this.precipProbabilityText.setText(Math.round(this.currently.getPrecipProbability() * 100.0) + "%");
        this.uvIndexText.setText(this.currently.getUvIndex() + "");
        // The label is looked up again on each update; only a precipitation type equal to "snow"
        // ignoring case switches to the snow text, and a null type keeps the rain text.
        this.precipLabel = (TextView) this.rootView.findViewById(R.id.lbPreciProbability);
        try {
            if (this.currently.getPrecipType() != null && this.currently.getPrecipType().toLowerCase().equals("snow")) {
                this.precipLabel.setText(chanceSnowLabel);
            } else {
                this.precipLabel.setText(chanceRainLabel);
            }
        } catch (Exception e) {
            if (this.precipLabel != null) {
                this.precipLabel.setText(R.string.precip_probability_str);
            }
        }

        // Both lists get fresh adapters on every update, built with the current unit and clock
        // preferences.
        this.setupHourlyList();
        this.setupDailyList();

        this.windText.setText(WeatherUtils.getWindDirection(this.currently.getWindBearing(), this.getContext()));
        WeatherUtils.getWindDirection(this.currently.getWindBearing(), this.getContext());

        this.precipTypeIcon.setImageResource(WeatherUtils.getWeatherIcon(this.currently.getIcon()));
        this.mainActivity.setBackgroundId(WeatherUtils.getBackground(this.currently.getIcon()));

        //swipe refresh layout
        this.weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HomeFragment.this.swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });
        // A view keeps one touch listener, so this replaces the one set just above and the one
        // from initViews: once data is shown, touches in the scroll view ask the swipe layout not
        // to intercept.
        this.weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                HomeFragment.this.swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Each updateUi adds one more scroll listener beside the one from initViews; all of them
        // apply the same top-of-page rule.
        this.weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (HomeFragment.this.weatherScroll.getScrollY() == 0) {
                    HomeFragment.this.swipeRefresh.setEnabled(true);
                } else {
                    HomeFragment.this.swipeRefresh.setEnabled(false);
                }

            }
        });

        // Position of the current time between sunrise and sunset, in percent
        DataDay today = dailyData.get(0);
        // Sunrise at 1000 s and sunset at 44200 s give a length of 43200; a current time of 22600
        // gives 21600 × 100 / 43200 = 50. Before sunrise the result is negative and the arc shows
        // 0; after sunset it exceeds 100 and shows 100.
        int length = (int) (today.getSunsetTime() - today.getSunriseTime());
        int progres = (int) (((this.weatherEntity.getCurrently().getTime() - today.getSunriseTime()) * 100L) / length);
        this.sunProgress.setMax(100);

        if (progres < 0 || progres > 100) {
            if (progres > 100)
                this.sunProgress.setProgress(100);
            if (progres < 0)
                this.sunProgress.setProgress(0);
        } else
            this.sunProgress.setProgress(progres);
        // The radar loads automatically only on pages before position 4, when no load has run or
        // finished and the API level allows it; any exception is printed and the page stays as it
        // is.
        if (this.pageCount < 4) {
            if (!radarLoaded && !radarLoading) {
                try {
                    if (!radarDisabled) {
                        this.showRadarMap();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The radar WebView, when present, is resumed and paused with the fragment; on pause it is
        // paused before the fragment itself.
        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    public void showRadarMap() {
        // Without a connection or weather data only a log line is written. Coordinates come from
        // the entity's strings, so a bad string throws NumberFormatException to the caller, which
        // catches it.
        if (!UtilsLib.isNetworkConnect(getContext()) || weatherEntity == null)
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weatherEntity);
        else {
            Log.d("showRadarMap", "showRadarMap");
            final double latitude = Double.parseDouble(this.weatherEntity.getLatitude());
            final double longitude = Double.parseDouble(this.weatherEntity.getLongitude());
            String radarLocationCompare = latitude + "," + longitude;
            // The first call only remembers the location; the map is loaded on later calls
            if (radarLocation == null) {
                radarLocation = latitude + "," + longitude;
            } else {
                // Marked as loading first, so repeat calls from updateUi and setUserVisibleHint
                // are refused while the page loads.
                radarLoading = true;
                this.radarWebView = null;
                this.radarWebView = new WebView(this.getContext());
                LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                this.radarWebView.setLayoutParams(webViewParams);
                // The container keeps exactly one child: whatever was in it is removed before the
                // new WebView is added.
                this.radarContainer.removeAllViews();
                this.radarContainer.addView(radarWebView);

                WeatherUtils.prepareRadar(getContext());

                // The saved radar type, lower-cased, picks the overlay and the unit parameter of
                // the radar address through RadarUrlHelper.
                String overLay = PreferenceHelper.getRadarType(getContext()).toLowerCase();
                String radarUrl = "http://maps.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude + "&overlay=" + RadarUrlHelper.getOverlay(overLay) + RadarUrlHelper.getMetricParam(this.getContext(), overLay);
                this.radarPlaceholder.setVisibility(View.VISIBLE);
                // The timeout is armed before loadUrl, so a page that never finishes is torn down
                // by radarTimeoutTask 15 seconds later.
                this.scheduleRadarTimeout();

                // JavaScript is enabled for the radar page, and zoom and content access are set on
                // the same settings object right after the load starts.
                this.radarWebView.getSettings().setJavaScriptEnabled(true);

                this.radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                this.radarWebView.loadUrl(radarUrl);
                this.radarWebView.getSettings().setBuiltInZoomControls(true);
                this.radarWebView.getSettings().setSupportZoom(true);
                this.radarWebView.getSettings().setAllowContentAccess(true);

                this.radarWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public void onProgressChanged(WebView view, int newProgress) {
                        DebugLog.loge(newProgress + "%");

                    }


                });
                this.radarWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        // The spinner stays visible from the start of the page until
                        // onPageFinished or the timeout hides it.
                        HomeFragment.this.radarProgress.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);

                        // Cancelling the pending timeout here is what keeps a loaded map from
                        // being torn down; the flags then block further automatic loads for this
                        // fragment.
                        if (HomeFragment.this.handler == null) {
                            HomeFragment.this.handler = new Handler();
                        }
                        HomeFragment.this.handler.removeCallbacks(HomeFragment.this.radarTimeoutTask);
                        HomeFragment.this.radarLoaded = true;
                        HomeFragment.this.radarLoading = false;
                        HomeFragment.this.radarPlaceholder.setVisibility(View.GONE);
                        if (HomeFragment.this.radarProgress != null) {
                            HomeFragment.this.radarProgress.setVisibility(View.GONE);
                        }
                    }



                });
            }
        }
    }

    private void scheduleRadarTimeout() {
        // Only one timeout is pending at a time: an earlier copy is removed before the new one is
        // posted for 15000 ms.
        if (this.handler == null) {
            this.handler = new Handler();
        }
        this.handler.removeCallbacks(this.radarTimeoutTask);
        this.handler.postDelayed(this.radarTimeoutTask, 15000L);
    }

    /**
     * One bar per daily entry: its length is the spread between maximum and minimum, and every bar
     * gets the largest spread as progressMax so all share one scale; spreads of 8, 12 and 5 give
     * each bar progressMax 12. In Celsius the converted values are cut by an int cast, so 22.8
     * becomes 22, not 23.
     */
    @SuppressLint("SetTextI18n")
    public void setupDailyBars() {
        if (this.weatherEntity != null && this.weatherEntity.getDaily() != null && !this.weatherEntity.getDaily().getData().isEmpty()) {
            ArrayList<BarChartItem> data = new ArrayList<BarChartItem>();

            int maxLength = 0;

            for (DataDay today : this.weatherEntity.getDaily().getData()) {
                double tempMax = today.getTemperatureMax();
                double tempMin = today.getTemperatureMin();

                if (!this.isFahrenheitTemperature()) {
                    tempMax = (int) WeatherUtils.fahrenheitToCelsius(today.getTemperatureMax());

                    tempMin = (int) WeatherUtils.fahrenheitToCelsius(today.getTemperatureMin());
                }

                int length = (int) Math.abs((tempMax) - (tempMin));

                if (maxLength < length) {
                    maxLength = length;
                }

                data.add(new BarChartItem(length, (int) tempMin, (int) tempMax));
            }

            for (int i = 0; i < data.size(); i++) {
                data.get(i).progressMax = maxLength;
            }

            this.setupDailyChart(data);
        }
    }

    public void setupDailyChart(ArrayList<BarChartItem> data) {

        // A new horizontal adapter on each call; on API level 24 and higher the list is at least
        // 56 dp per day wide, 448 dp for 8 days.
        BarChartAdapter barChartAdapter = new BarChartAdapter(this.getContext(), data);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.HORIZONTAL, false);

        this.dailyChart.setLayoutManager(mLayoutManager);
        this.dailyChart.setItemAnimator(new DefaultItemAnimator());
        this.dailyChart.setAdapter(barChartAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.dailyChart.setMinimumWidth(this.dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Hourly temperatures are rounded to whole degrees in the chosen unit before charting, 71.5
     * giving 72.
     */
    public void setHourlyTemperatures(ArrayList<DataHour> data) {
        ArrayList<Integer> temperatures = new ArrayList<Integer>();
        for (DataHour hour : data) {
            int temp = (int) Math.round(hour.getTemperature());
            if (!this.isFahrenheitTemperature())
                temp = (int) Math.round(WeatherUtils.fahrenheitToCelsius(hour.getTemperature()));
            temperatures.add(temp);
        }

        this.setupHourlyChart(temperatures);
    }

    /**
     * Sorts a copy, so the caller's list keeps hour order for the chart. The axis runs from 5
     * below the lowest to 2 above the highest value: temperatures from 18 to 27 give an axis from
     * 13 to 29. An empty list leaves the axis unchanged.
     */
    private void setAxisRange(ArrayList<Integer> data, YAxis axis) {

        ArrayList<Integer> new_data = new ArrayList<>(data);
        Collections.sort(new_data);

        if (!new_data.isEmpty()) {
            float maxValue = (float) (new_data.get(new_data.size() - 1) + 2);
            float minValue = (float) (new_data.get(0) - 5);
            axis.setAxisMaximum(maxValue);
            axis.setAxisMinimum(minValue);
        }
    }

    public void setupHourlyChart(ArrayList<Integer> temperatureData) {
        Log.d("initChartHourly", "" + temperatureData.size());
        // Skipped without a chart or data. Touch, zoom and drag are all off, so the chart only
        // displays.
        if (hourlyChart != null && !temperatureData.isEmpty()) {
            this.updateChartMargins();
            this.hourlyChart.getDescription().setEnabled(false);
            this.hourlyChart.setDragEnabled(false);
            this.hourlyChart.setScaleEnabled(false);
            this.hourlyChart.setPinchZoom(false);
            this.hourlyChart.setTouchEnabled(false);
            this.hourlyChart.setDrawGridBackground(false);
            this.hourlyChart.setDragDecelerationEnabled(false);

            // In right-to-left layouts the values are reversed, [20, 21, 22] becoming [22, 21,
            // 20], so the first hour is drawn on the right.
            if (this.isRtl()) {
                ArrayList<Integer> reverseList = new ArrayList<Integer>();
                for (int i = temperatureData.size() - 1; i >= 0; i--) {
                    reverseList.add(temperatureData.get(i));
                }
                this.updateHourlyChartData(reverseList);
            } else {
                this.updateHourlyChartData(temperatureData);
            }

            hourlyChart.getLegend().setEnabled(false);
            XAxis xAxis = hourlyChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            // Colour 0 is fully transparent, and the axis is disabled right after, so no x labels
            // show.
            xAxis.setTextColor(0);
            hourlyChart.getXAxis().setEnabled(false);
        }
    }

    /**
     * Point i is placed at x = i. A chart that already holds a dataset only gets new values and
     * change notifications, keeping the styling from when it was first built; otherwise a styled
     * dataset is created. invalidate redraws in both cases.
     */
    public void updateHourlyChartData(ArrayList<Integer> temperatureData) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        this.setAxisRange(temperatureData, leftAxis);
        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);

        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        ArrayList<Entry> values = new ArrayList<Entry>();
        for (int i = 0; i < temperatureData.size(); i++) {
            float val = (temperatureData.get(i));
            values.add(new Entry(i, val, null));
        }

        if (hourlyChart.getData() != null &&
                hourlyChart.getData().getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) hourlyChart.getData().getDataSetByIndex(0);
            set1.setValues(values);
            hourlyChart.getData().notifyDataChanged();
            hourlyChart.notifyDataSetChanged();

        } else {
            LineDataSet set1 = new LineDataSet(values, "");

            set1.setDrawCircles(false);

            set1.setDrawFilled(true);

            set1.setColor(Color.parseColor("#ead709"));

            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);


            set1.setValueTextColor(Color.WHITE);

            set1.setValueFormatter(new ChartValueFormatter(getContext()));

            // set the filled area
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // API level 18 and higher fill the area under the line with a fading drawable,
                // older versions with plain white.
                set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
            dataSets.add(set1);

            LineData data = new LineData(dataSets);
            data.setHighlightEnabled(false);
            hourlyChart.setData(data);

        }
        hourlyChart.invalidate();
    }

    /**
     * Uses the first 25 hourly entries. With fewer than 25, get throws, the exception is logged
     * and neither adapter nor chart is rebuilt, so the previous list stays.
     */
    public void setupHourlyList() {
        try {
            ArrayList<DataHour> data = new ArrayList<DataHour>();
            for (int i = 0; i < 25; i++) {
                data.add(this.hourlyData.get(i));
            }
            // The adapter receives the offset, unit and clock settings once, so a change of these
            // needs a rebuild, as onLoadCancel and onLoadFinish do.
            this.hourlyAdapter = new HourlyAdapter(this.getContext(), data, this.timezoneOffset, this.isFahrenheitTemperature(), this.isTimeFormat12H(), this, this);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.HORIZONTAL, false);

            this.hourlyList.setLayoutManager(mLayoutManager);
            this.hourlyList.setItemAnimator(new DefaultItemAnimator());
            this.hourlyList.setAdapter(this.hourlyAdapter);

            this.setHourlyTemperatures(data);
            // On API level 24 and higher the list is at least 25 items wide: 60 dp each with a
            // 12-hour clock, 50 dp each otherwise, so 25 × 50 dp = 1250 dp.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                if (isTimeFormat12H()) {
                    this.hourlyList.setMinimumWidth(data.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else {
                    this.hourlyList.setMinimumWidth(data.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView scroll = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);
            // Right-to-left pages are scrolled to their right end 100 ms later, where the first
            // hour sits; failures in this block are ignored.
            if (isRtl()) {

                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scroll.fullScroll(View.FOCUS_RIGHT);

                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
        }

    }

    public boolean isRtl() {
        // Reads the layout direction from the resources' configuration rather than from a view.
        return this.getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public void setupDailyList() {

        try {
            // The daily adapter gets the timezone id, not the millisecond offset the hourly
            // adapter gets; building the daily bars and sizing the list at 56 dp per day follow.
            this.dailyAdapter = new DailyForecastAdapter(this.getContext(), this.dailyData, this.timezone, this);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(this.getContext(), LinearLayoutManager.HORIZONTAL, false);

            this.dailyList.setLayoutManager(mLayoutManager);
            this.dailyList.setItemAnimator(new DefaultItemAnimator());
            this.dailyList.setAdapter(this.dailyAdapter);
            this.setupDailyBars();
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                this.dailyList.setMinimumWidth(this.dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }

        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView scroll = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);
            if (isRtl()) {

                scroll.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scroll.fullScroll(View.FOCUS_RIGHT);

                        } catch (Exception e) {
                        }
                    }
                }, 100);
            }
        } catch (Exception e) {
        }

    }

    /**
     * Re-renders every temperature for the current unit, including the lower min and max texts
     * that updateUi does not set, and then rebuilds both lists.
     */
    @Override
    public void onLoadCancel() {
        super.onLoadCancel();
        // A page that has shown no weather yet (or the ad page) keeps its empty fields.
        if (this.weatherEntity == null) {
            return;
        }
        if (this.isFahrenheitTemperature()) {
            this.apparentTempText.setText(Math.round(this.currently.getApparentTemperature()) + "");
            this.dewPointText.setText(Math.round(this.currently.getDewPoint()) + "");

            this.temperatureText.setText(Math.round(this.currently.getTemperature()) + "");
            this.minTempText.setText(Math.round(this.today.getTemperatureMin()) + "");
            this.maxTempText.setText(Math.round(this.today.getTemperatureMax()) + "");
            this.temperatureUnitText.setText("F");
            this.tempUnitSymbolText.setText("°" + this.getContext().getString(R.string.F));
            this.topMinTempText.setText(Math.round(this.today.getTemperatureMin()) + "°");
            this.topMaxTempText.setText(Math.round(this.today.getTemperatureMax()) + "°");
        } else {
            this.apparentTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getApparentTemperature())) + "");
            this.dewPointText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getDewPoint())) + "");

            this.minTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.today.getTemperatureMin())) + "");
            this.maxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.today.getTemperatureMax())) + "");
            this.temperatureUnitText.setText("C");
            this.tempUnitSymbolText.setText("°" + this.getContext().getString(R.string.C));
            this.topMinTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.today.getTemperatureMin())) + "°");
            this.topMaxTempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.today.getTemperatureMax())) + "°");
            // In Celsius, current temperatures from 1 to 9 get a leading zero, 5 becoming "05"; 0,
            // negatives and 10 or more are shown as they are. The Fahrenheit branch pads nothing.
            if (Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getTemperature())) > 0) {
                this.temperatureText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getTemperature())));
            } else {
                this.temperatureText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(this.currently.getTemperature())) + "");
            }
        }
        this.setupHourlyList();
        this.setupDailyList();
    }

    /**
     * Re-renders precipitation, wind and pressure for the current unit preferences; it returns
     * early until the page has shown weather.
     */
    @Override
    public void onLoadStart() {
        super.onLoadStart();
        if (this.weatherEntity == null) {
            return;
        }
        int precipUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", this.getContext(), 0);

        if (precipUnit == 0) {
            DecimalFormat df = new DecimalFormat("#.######");
            this.precipitationText.setText(String.valueOf(df.format(WeatherUtils.inchToMm(this.currently.getPrecipIntensity())) + " " + this.getContext().getString(R.string.mm_str)));
        } else {
            // In inches the value is shown as Java prints the double, 0.02 as "0.02", where
            // updateUi prints four decimals.
            this.precipitationText.setText(this.currently.getPrecipIntensity() + this.getContext().getString(R.string.inch_str));
        }

        int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this.getContext(), 0);

        if (windUnit == 0) {
            this.windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(this.currently.getWindSpeed())) + " " + this.getContext().getString(R.string.distance_km));
            this.topWindSpeedText.setText(Math.round(WeatherUtils.mphToKmh(this.currently.getWindSpeed())) + " " + this.getContext().getString(R.string.distance_km));
        } else if (windUnit == 1) {
            this.windSpeedText.setText(Math.round(this.currently.getWindSpeed()) + " " + this.getContext().getString(R.string.MPH));
            this.topWindSpeedText.setText(Math.round(this.currently.getWindSpeed()) + " " + this.getContext().getString(R.string.MPH));
        } else {
            this.windSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(this.currently.getWindSpeed()))) + " " + this.getContext().getString(R.string.distance_mpers));
            this.topWindSpeedText.setText(String.valueOf(Math.round(WeatherUtils.mphToMps(this.currently.getWindSpeed()))) + " " + this.getContext().getString(R.string.distance_mpers));
        }
        updatePressure();
    }

    private void updatePressure() {
        // The default is 1. Values outside 0 to 3 leave the previous text.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this.getContext(), 1);
        // Pressure comes from today's daily entry, not the current conditions. Units 1 and 3 use
        // the same conversion and differ only in their label.
        if (pressureUnit == 0) {
            this.pressureText.setText(WeatherUtils.hpaToMmHg(this.today.getPressure()) + " " + this.getContext().getString(R.string.mmhg_str));
        } else if (pressureUnit == 1) {
            this.pressureText.setText(WeatherUtils.hpaToMbar(this.today.getPressure()) + " " + this.getContext().getString(R.string.hpa_str));
        } else if (pressureUnit == 2) {
            this.pressureText.setText(WeatherUtils.hpaToAtm(this.today.getPressure()) + " " + this.getContext().getString(R.string.atm_str));
        } else if (pressureUnit == 3) {
            this.pressureText.setText(WeatherUtils.hpaToMbar(this.today.getPressure()) + " " + this.getContext().getString(R.string.mbar_str));
        }
    }

    /**
     * The timezone is set by updateUi, so nothing happens before the first data arrives. Only the
     * lower sunrise and sunset texts are redone here, in the current clock format, followed by the
     * top clock and the hourly list.
     */
    @SuppressLint("SetTextI18n")
    @Override
    public void onLoadFinish() {
        super.onLoadFinish();
        if (this.timezone != null) {
            if (!isTimeFormat12H()) {

                this.sunriseText.setText(TimeFormatter.formatTime(this.weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "HH:mm"));
                this.sunsetText.setText(TimeFormatter.formatTime(this.weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "HH:mm"));
            } else {

                this.sunriseText.setText(TimeFormatter.formatTime(this.weatherEntity.getDaily().getData().get(0).getSunriseTime() * 1000L, timezoneOffset, "hh:mm a"));
                this.sunsetText.setText(TimeFormatter.formatTime(this.weatherEntity.getDaily().getData().get(0).getSunsetTime() * 1000L, timezoneOffset, "hh:mm a"));
            }

            onDataChanged();

            this.setupHourlyList();
        }
    }

    /**
     * Weather failures close the dialog and spinner, release the requester and re-enable the
     * location button; the background is reset to the default for every error code except -101,
     * and a non-empty description is shown as a toast.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String errorDescription) {
        WeatherUtils.hideLoadingDialog();
        this.swipeRefresh.setRefreshing(false);
        Log.e(this.getClass().getSimpleName(), "onError: " + this.address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            this.weatherRequester.setRequesting(false);
            this.mainActivity.setLocationClickable(true);
            if (errorCode != -101) {
                this.mainActivity.setBackgroundId(R.drawable.bg1);
            }

            this.swipeRefresh.setRefreshing(false);

            if (!errorDescription.isEmpty()) {
                this.showToast(errorDescription);
            }

        }
        super.onError(requestType, errorCode, errorDescription);

    }

    /**
     * A Volley error resets the background to the default and stops the spinner after the base
     * class handles it.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        this.mainActivity.setBackgroundId(R.drawable.bg1);
        this.swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onClick(View v) {
        // All four radar views open the radar screen through the activity when the fragment is
        // hosted by MainActivity.
        switch (v.getId()) {
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarForCurrentPage();
                }
                break;
            case R.id.btn_radar_address:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarForCurrentPage();
                }
                break;
            case R.id.tv_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarForCurrentPage();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarForCurrentPage();
                }
                break;
            case R.id.llMoreDay:
                // Both "more" buttons check hourlyData, so the daily list also waits until hourly
                // data is loaded. The drawer is locked closed before the detail screen is shown.
                if (this.hourlyData.size() != 0) {
                    this.mainActivity.dailyFragment = new DailyForecastFragment();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", this.dailyData);
                    bundle.putString("KEY_TIMEZONE", this.timezone);
                    bundle.putInt("KEY_OFFSET", this.timezoneOffset);
                    bundle.putString("KEY_ADDRESS_NAME", this.address.getFormatted_address());
                    this.mainActivity.dailyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    this.mainActivity.showFragment(this.mainActivity.dailyFragment, true);
                }
                break;
            case R.id.llMoreHour:
                if (this.hourlyData.size() != 0) {
                    this.mainActivity.hourlyFragment = new HourlyListFragment();

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", this.hourlyData);
                    bundle.putString("KEY_TIMEZONE", this.timezone);
                    bundle.putInt("KEY_OFFSET", this.timezoneOffset);
                    bundle.putString("KEY_ADDRESS_NAME", this.address.getFormatted_address());
                    this.mainActivity.hourlyFragment.setArguments(bundle);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    this.mainActivity.showFragment(this.mainActivity.hourlyFragment, true);
                }
                break;

        }

    }

    @SuppressWarnings("SameReturnValue")
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Same detail screens as the "more" buttons, opened from the adapters' views without the
     * emptiness check, so an empty list may be passed on.
     */
    @Override
    public void onToggled(View view, boolean fullScale) {
        switch (view.getId()) {
            case R.id.ll_hour:
                this.mainActivity.hourlyFragment = new HourlyListFragment();

                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_HOURLY", this.hourlyData);
                bundle.putString("KEY_TIMEZONE", this.timezone);
                bundle.putInt("KEY_OFFSET", this.timezoneOffset);
                bundle.putString("KEY_ADDRESS_NAME", this.address.getFormatted_address());
                this.mainActivity.hourlyFragment.setArguments(bundle);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                this.mainActivity.showFragment(this.mainActivity.hourlyFragment, true);
                break;
            case R.id.ll_day:
                this.mainActivity.dailyFragment = new DailyForecastFragment();

                Bundle daily = new Bundle();
                daily.putSerializable("KEY_DAY", this.dailyData);
                daily.putString("KEY_TIMEZONE", this.timezone);
                daily.putInt("KEY_OFFSET", this.timezoneOffset);
                daily.putString("KEY_ADDRESS_NAME", this.address.getFormatted_address());
                this.mainActivity.dailyFragment.setArguments(daily);
                NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                this.mainActivity.showFragment(this.mainActivity.dailyFragment, true);
                break;
        }


    }

    /**
     * Tapping a day row opens an hourly view for that day: the index picks the daily entry whose
     * time is passed along with the address name, timezone and coordinates. Missing geometry or an
     * index outside the list throws, and the exception is logged.
     */
    @Override
    public void onItemStateChanged(View view, int index, boolean extend) {
        if (view.getId() == R.id.rl_day_of_week) {
            try {
                if (this.weatherEntity != null) {
                    String name = this.address.getFormatted_address();
                    double latitude = this.address.getGeometry().getLocation().getLat();
                    double longitude = this.address.getGeometry().getLocation().getLng();
                    long time = this.weatherEntity.getDaily().getData().get(index).getTime();
                    this.mainActivity.hourlyWeatherFragment = HourlyWeatherFragment.newInstance(name, this.timezone, latitude, longitude, time);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    this.mainActivity.showFragment(this.mainActivity.hourlyWeatherFragment, true);
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }

        }

    }

    /**
     * Stops the pager from taking over the gesture when an hourly or daily item is selected, so
     * the horizontal lists can scroll.
     */
    @Override
    public void onItemSelected(View view, int index) {
        switch (view.getId()) {
            case R.id.ll_hour:
                this.mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_day:
                this.mainActivity.getViewPager().requestDisallowInterceptTouchEvent(true);
                break;
        }

    }

    /**
     * The radar WebView is stopped, cleared and destroyed only when a load ran or finished; the
     * flags are reset, and any exception is printed so super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {
        try {
            if (this.radarWebView != null && (radarLoading || radarLoaded)) {
                this.radarWebView.stopLoading();
                this.radarWebView.clearCache(true);
                this.radarWebView.destroy();

            }
            this.destroyed = true;
            this.radarLoading = false;
            this.radarLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Uses the current clock moved by the place's offset, not the forecast time. In 12-hour mode a
     * marker such as "p.m." becomes "PM", giving for example "03:05 PM"; a formatting failure
     * leaves the previous text.
     */
    @Override
    public void onDataChanged() {
        try {
            if (!isTimeFormat12H()) {

                this.topTimeText.setText(TimeFormatter.formatCurrentTime(this.timezoneOffset, "HH:mm"));
            } else {

                String am_pm = TimeFormatter.formatCurrentTime(this.timezoneOffset, "a").replaceAll("\\.", "");
                this.topTimeText.setText(TimeFormatter.formatCurrentTime(this.timezoneOffset, "hh:mm") + " " + am_pm.toUpperCase());
            }
        } catch (Exception e) {

        }
    }

    public void updateBackgroundIcon() {
        // Does nothing without an activity; without an icon the default background is used.
        if (this.mainActivity == null) {
            return;
        }
        if (currently == null || currently.getIcon() == null) {
            this.mainActivity.setBackgroundId(R.drawable.bg1);
        } else {
            this.mainActivity.setBackgroundId(WeatherUtils.getBackground(currently.getIcon()));
        }
    }

    /**
     * Visible while resumed: the flags are set and the radar started under the same rules as in
     * updateUi. Visible before resume: only marked pending. Hidden after an earlier hint: both
     * flags cleared.
     */
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible && this.isResumed()) {
            this.resumedVisible = true;
            this.pendingVisible = false;
            this.visibilityHinted = true;
            if (this.pageCount < 4) {
                if (!radarLoaded && !radarLoading) {
                    try {
                        if (!radarDisabled) {
                            this.showRadarMap();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } else {
            if (visible) {
                this.resumedVisible = false;
                this.pendingVisible = true;
                this.visibilityHinted = true;
            } else if (!visible && this.visibilityHinted) {
                this.pendingVisible = false;
                this.resumedVisible = false;
            }

        }
    }


    /**
     * Parses a raw response off the main thread, stores the result and passes it to updateUi on
     * the main thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weatherResult = null;
        private String response;

        WeatherFetchTask(String response) {
            this.response = response;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            return this.fetchWeather(strings);
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            this.onWeatherFetched(aBoolean);
        }

        protected Boolean fetchWeather(String... strings) {
            this.weatherResult = WeatherUtils.parseWeather(this.response);
            if (this.weatherResult != null) {
                this.weatherResult.setAddressFormatted(HomeFragment.this.address.getFormatted_address());
                // This timestamp is what StoredWeatherTask and CachedWeatherTask later compare
                // against their 30- and 15-minute limits.
                this.weatherResult.setUpdatedTime(System.currentTimeMillis());
                if (HomeFragment.this.address != null) {
                    try {

                        double latitude = HomeFragment.this.address.getGeometry().getLocation().getLat();
                        double longitude = HomeFragment.this.address.getGeometry().getLocation().getLng();
                        String locationKey = latitude + "," + longitude;
                        // Saved under the same "lat,lng" key the two read tasks use; a failure is
                        // printed and the parsed result still reaches the page.
                        ApplicationModules.getInstants().saveWeatherData(HomeFragment.this.getContext(), locationKey, this.weatherResult);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                WeatherUtils.notifyDataUpdated(HomeFragment.this.getContext());
            }

            // Returns true on every completed run; success is judged in onWeatherFetched by
            // whether weatherResult is set.
            return true;
        }

        protected void onWeatherFetched(Boolean fetched) {
            // When parsing produced nothing the page is left unchanged, but the spinner still
            // stops and the location button is re-enabled.
            if (this.weatherResult != null) {
                HomeFragment.this.updateUi(this.weatherResult);
            }

            HomeFragment.this.swipeRefresh.setRefreshing(false);
            HomeFragment.this.mainActivity.setLocationClickable(true);
        }
    }
}
