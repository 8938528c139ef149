/*
 * Runs the app's main weather screen. It shows a splash image and an optional open-app
 * interstitial, then a swipeable pager of saved addresses with an advertisement page kept last,
 * plus a toolbar and navigation drawer. onCreate registers receivers and starts locating; the
 * splash timer then calls showSplashAdOrFinish, which runs continueStartup at once or after the
 * splash ad closes. Location results arrive through the location broadcast or the IP-lookup
 * callback in onNetworkResponse; both refill the shared addresses list in place, call
 * ensureAdCard, and rebuild or notify the pager. Back presses first pop detail fragments shown by
 * showFragment, then close the drawer, then go through the feedback, exit-ad and exit-dialog
 * steps.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.BaseActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.MyLocationActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.radar.RadarActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters.WeatherPagerAdapter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.custom.CustomViewPager;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments.DailyForecastFragment;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments.HomeFragment;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments.HourlyListFragment;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments.HourlyWeatherFragment;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments.NavigationDrawerFragment;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.lib.EmailSender;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.LocationNetwork;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.BaseApplication;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.LocationDetector;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.news.WeatherNewsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.LocationService;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.NotificationService;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.ServiceLockScreen;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AdsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AppLinkHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.DisplayUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.PermissionHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.PlaceStore;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.CirclePageIndicator;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.DebouncedClickListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnResultListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.customview.WeatherPageChangeListener;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Besides the permission and drawer callbacks, it acts as an OnResultListener whose onResult only
 * swaps the lock icon between locked and unlocked.
 */
public class MainActivity extends BaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback, NavigationDrawerFragment.NavigationDrawerCallbacks, OnResultListener {
    /**
     * Assigned partway through onCreate, after the receivers are registered and the lock-screen
     * service is updated, but before initViews.
     */
    public static MainActivity instance;
    /**
     * Minimum splash time in milliseconds; startSplashTimer adds 5000 ms to it while ads are not
     * removed.
     */
    private static int splashDelay = 2000;
    /**
     * Found in initViews; lockReceiver and applyAutoChangeBg check it for null before use.
     */
    public static NavigationDrawerFragment drawerFragment;
    /**
     * Set to true at the end of onCreate and to false in onStop.
     */
    public static boolean isActivityRunning = false;

    /**
     * Told true or false with "LOCK_HOME" by the lock toggle, by showLockOffDialog and by
     * onActivityResult for request code 1102; those paths call it without a null check, so
     * setLockListener must run first.
     */
    private OnResultListener lockListener;

    public void setLockListener(OnResultListener listener) {
        this.lockListener = listener;
    }

    /** The main screen created last, or null before onCreate has set it. */
    public static MainActivity getInstance() {
        return instance;
    }
    private ConnectivityManager connectivityManager;
    private CustomViewPager viewPager;
    private WeatherPagerAdapter pagerAdapter;
    private CirclePageIndicator pageIndicator;
    private Toolbar toolbar;
    private LinearLayout locationLayout;
    private LinearLayout titleLayout;
    private ProgressDialog loadingDialog;
    private AlertDialog gpsDialog;
    private AlertDialog exitDialog;
    /**
     * Loaded from the "KEY_FIRT_SETTINGS" preference; once the GPS-settings prompt has been shown,
     * the flag is cleared and saved as false so the prompt is not shown again on later launches.
     */
    private boolean firstSettings;
    /**
     * Set to true when the user taps the location icon. The next location result that leaves at
     * least two pages clears it and moves to page 1, and while it is true, cancelling the GPS
     * dialog starts an IP lookup instead of the location service.
     */
    private boolean lowAccuracyMode;
    /**
     * Last background resource handed in; 0 means none yet, and applyHeaderBackground then uses
     * bg1.
     */
    private int backgroundId;
    /**
     * Kept by setTitleText so that leaving a detail fragment can restore the header title.
     */
    private String titleText;
    /**
     * Address name passed in by a widget launch; it is selected after each pager rebuild while
     * fromWidget is true.
     */
    private String widgetLocation;
    private int pendingState = 0;

    /**
     * Holds the pager's pages in order, with the advertisement entry kept last by ensureAdCard. It
     * is refilled in place with clear and addAll, and the same list object is passed to the
     * adapter and to the page change listener.
     */
    private ArrayList<Address> addresses = new ArrayList<Address>();
    public HourlyWeatherFragment hourlyWeatherFragment;
    /**
     * Progress overlay that stays up until startup continues after the splash.
     */
    FrameLayout loadingContainer;
    /**
     * Set in loadAddressesAndLocate; most other methods read the "KEY_CURRENT_LOCATION" preference
     * again into a local variable instead.
     */
    private boolean useCurrentLocation;
    private boolean fromWidget;

    /**
     * Looks up the location from the network address; requestIpLocation skips a new lookup while
     * one is running, and the CURRENT_LOCATION_IP result type is handled in onNetworkResponse and
     * onNetworkError.
     */
    private LocationDetector ipLocator;
    private ImageView locationIcon, giftIcon, lockIcon;
    /**
     * Full-screen interstitial shown on some back presses from a detail fragment; its listener
     * reloads it after each close.
     */
    private InterstitialAd fullScreenAd;
    private LinearLayout lockLayout;
    private TextView lockTextView;
    private RelativeLayout optionLayout;
    /**
     * Re-read from the "KEY_LOCK_SCREEN" preference on each tap of the lock layout.
     */
    private boolean lockEnabled = false;
    private PreferenceHelper prefs;
    private TextView titleView;
    private ImageView homeIcon;
    private View splashView;
    /**
     * Open-app interstitial used for both the splash and the exit path. It is null when ads are
     * off or its load failed, and the splash timer treats null as no ad coming.
     */
    private InterstitialAd splashAd;
    /**
     * Cancelled in onDestroy so its ticks do not touch the finished activity's views.
     */
    private CountDownTimer splashTimer;
    /**
     * Cleared at the start of onDestroy; the IP-lookup callbacks ignore results once it is false.
     */
    public volatile boolean isActive = true;
    private Handler delayHandler = new Handler();
    /**
     * Polls every 100 ms until the feedback sender reports it is finished, then resets that flag
     * and finishes the activity. The handler and runnable references are dropped after that.
     */
    private Runnable exitRunnable = new Runnable() {
        @Override
        public void run() {
            if (EmailSender.isFinished()) {
                EmailSender.setFinished(false);
                delayHandler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                delayHandler = null;
                finish();
            } else {
                delayHandler.postDelayed(this, 100);
            }

        }
    };
    /**
     * Network state taken once in onCreate; the delayed ad loads and loadAddressesAndLocate use
     * this snapshot rather than checking again.
     */
    private boolean hasNetwork;
    /**
     * Created on the first startTitleMarquee call and reused after that, so pending marquee posts
     * can be removed.
     */
    Handler titleHandler;
    /**
     * Receives the location service's broadcast. It closes the loading dialog and rebuilds the
     * page list from the stored addresses, the same way onNetworkResponse does for an IP lookup.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            dismissLoading();
            ApplicationModules.getInstants();
            List<Address> adds = ApplicationModules.getAddressList(c);
            addresses.clear();
            addresses.addAll(adds);
            // Appending the advertisement entry before the adapter update keeps it as the last
            // page.
            ensureAdCard(addresses);
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.notifyDataSetChanged();
            }
            // Page 1 holds the first address, as selectAddressByName's index plus one shows; two
            // or more entries means at least one real address besides the advertisement. The jump
            // happens only after a locate the user asked for.
            if (viewPager != null && addresses.size() >= 2 && lowAccuracyMode) {
                lowAccuracyMode = false;
                viewPager.setCurrentItem(1);
            }
            // Rebinds page 1 even when it is already showing, so it picks up the new location's
            // data.
            if (viewPager.getCurrentItem() == 1) {
                pagerAdapter.rebindFragment(1);
            }
        }
    };
    /**
     * Set by the locale broadcast; onRestoreInstanceState then relaunches the screen so that
     * resources load in the new language.
     */
    public volatile boolean localeChanged = false;
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
            localeChanged = true;
        }
    };
    /**
     * Set when a connectivity change arrives while the app is in the background; the next return
     * to the foreground then runs checkLocationOnResume.
     */
    boolean networkLost = false;
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // A sticky CONNECTIVITY_ACTION is delivered right away on registration; skipping it
            // keeps onCreate from starting a second reload.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean connected;
            try {
                connected = UtilsLib.isNetworkConnect(MainActivity.this);
            } catch (Exception ex) {
                connected = false;
            }
            try {
                // While the app is in the background, only the flag is recorded, and onResume acts
                // on it later.
                if (!BaseApplication.isEnabled()) {
                    networkLost = true;
                    return;
                }
                if (connected) {
                    networkLost = false;
                    if (gpsDialog != null && gpsDialog.isShowing()) {
                        gpsDialog.dismiss();
                    }
                    // With current-location mode on but no stored current address, an IP lookup
                    // runs; otherwise the pager is rebuilt from the stored list.
                    boolean useCurrentLocation = prefs.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                    if ((ApplicationModules.getCurrentAddress(getContext()) == null) && useCurrentLocation) {
                        requestIpLocation(true);
                    } else {
                        ArrayList<Address> listAddress = new ArrayList<>(ApplicationModules.getAddressList(getContext()));
                        setAddresses(listAddress);
                    }
                } else {
                    // On loss of network, any running locate is abandoned visually by closing the
                    // loading dialog.
                    dismissLoading();
                    Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
            }
        }
    };
    /**
     * Keeps the lock icon and drawer in step when the lock-screen setting is changed from
     * elsewhere and this broadcast is sent.
     */
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            boolean lockEnabled = prefs.getBooleanSPR("KEY_LOCK_SCREEN", c);
            if (lockEnabled) {
                lockIcon.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockIcon.setImageResource(R.drawable.ic_unlock_home);
            }
            if (drawerFragment != null) {
                drawerFragment.onResume();
            }
        }
    };
    /**
     * ACTION_TIME_TICK is sent once a minute, so the config store is refreshed each minute while
     * the receiver is registered.
     */
    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppData.configStore.refresh();
        }
    };
    /**
     * Set when the exit path shows splashAd; that ad's onAdOpened then opens the exit dialog
     * behind it.
     */
    private volatile boolean showExitAdOnOpen = false;
    /**
     * Set only when splashAd is shown as the splash, so that closing it continues startup; closing
     * it on the exit path does not run startup again.
     */
    private volatile boolean closeAdPending = false;
    /**
     * continueStartup shows the GPS-settings dialog only while this is true, and clears it when it
     * does.
     */
    private boolean firstSettingsPending = false;
    /**
     * When true, showSplashAdOrFinish skips the splash ad and continues startup right away.
     */
    public volatile boolean adsDisabled = false;
    /**
     * Once a back-navigation interstitial has been shown, the exit path no longer shows splashAd
     * and goes straight to the exit dialog.
     */
    private volatile boolean interstitialShown = false;
    /**
     * Set from the "OPEN_APP_SETTINGS" launch extra; checkOpenSettingsExtra then opens the drawer.
     */
    public boolean openSettingsRequested = false;
    /**
     * Null until assigned elsewhere; when the side banner loads, it is told to set up its banner.
     */
    public DailyForecastFragment dailyFragment;
    /**
     * Null until assigned elsewhere; when the side banner loads, it is told to show the ad.
     */
    public HourlyListFragment hourlyFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state keeps the fragment manager from restoring old
        // fragments, so the pager and drawer fragments are built fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);
        prefs = new PreferenceHelper();

        splashView = findViewById(R.id.rl_splash);
        // The splash covers the screen until showSplashAdOrFinish hides it.
        splashView.setVisibility(View.VISIBLE);
        loadingContainer = (FrameLayout) findViewById(R.id.progress_loading);
        hasNetwork = UtilsLib.isNetworkConnect(this);
        if (FeatureFlags.adsEnabled && !FeatureFlags.isAdsRemoved) {
            // Posted to the main looper with no delay, so the ad starts loading after onCreate
            // returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (hasNetwork) {
                        loadSplashAd();
                    }
                }
            }, 0);
        }
        startSplashTimer();
        try {
            // From API 21 the status bar is made translucent and transparent, and the main view is
            // padded by the status-bar height so the content starts below it.
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(0);
                LinearLayout mainView = (LinearLayout) findViewById(R.id.main_view);
                mainView.setPadding(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        UtilsLib.preventCrashError(MainActivity.this);
        ipLocator = new LocationDetector(this);
        // Must be read before the location branch below, which may clear it.
        firstSettings = prefs.getBooleanSPR("KEY_FIRT_SETTINGS", this);
        // All five receivers registered here are unregistered in onDestroy.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(locationReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.talmedex.weather.today.app.forecast.radar.clock.widget.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        // Location only starts with network. With permission, the GPS-settings prompt appears
        // once, on first run, when GPS is off; otherwise the location service starts. Without
        // permission a request is made, and onRequestPermissionsResult handles the answer.
        if (hasNetwork) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettings) {
                    firstSettings = false;
                    prefs.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockScreen();
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // initViews needs prefs, created above, and must run before loadAds because loadGiftAd
        // uses giftIcon, which initViews finds.
        initViews();
        clearOldWeatherData();
        // Posted so the ad loads run after onCreate has finished and the views exist; it depends
        // on the network snapshot taken in onCreate.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (hasNetwork) {
                    loadAds();
                }
            }
        }, 0);
        isActivityRunning = true;
    }

    /**
     * Counts app starts that reach continueStartup and offers the paid version at count 3 and then
     * at each multiple of 5. Reaching 3 stores 5, so the next offer comes at 10 rather than 5:
     * counts 1 and 2 show nothing, 3 shows and jumps to 5, then 6 to 9 show nothing and 10 shows.
     * It runs 500 ms later and stops for good once the disable flag is set.
     */
    private void checkProVersionPrompt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isDisableGetProVersion = SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false);
                if (!isDisableGetProVersion) {
                    int count = 1 + SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0);
                    SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", count);
                    if (count > 0 && (count == 3 || (count % 5 == 0))) {
                        if (count == 3) {
                            SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                        }
                        showProVersionDialog();
                    }
                }
            }
        }, 500);
    }

    /**
     * Both OK and No thanks set the disable flag for good, and OK also opens the paid app's
     * listing; Later leaves the counter running.
     */
    public void showProVersionDialog() {
        try {
            new MaterialDialog.Builder(this)
                    .content(R.string.lbl_get_pro_version_title)
                    .neutralText(getString(R.string.lbl_later))
                    .positiveText(getString(R.string.lbl_ok))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                            AppLinkHelper.openProApp(getContext());
                        }
                    }).negativeText(getString(R.string.lbl_no_thanks))
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                        }
                    }).build().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * If the GPS provider is on but the location mode is not high accuracy, it only warns and
     * starts the service anyway. It always returns true.
     */
    public boolean startLocationService() {
        if (!isLocationEnabled() && isGpsEnabled()) {
            showLowAccuracyDialog();
        }
        Intent i = new Intent(MainActivity.this, LocationService.class);
        LocationService.startWork(this, i);
        return true;
    }

    /**
     * Posted so that pruning old hourly weather data runs after onCreate instead of during it.
     */
    private void clearOldWeatherData() {
        new Handler().postDelayed(() -> {
            ApplicationModules.getInstants().clearOldDataOfHourlyWeather(getContext());
        }, 0
        );
    }

    /**
     * From API 19 this is true only in high-accuracy mode: battery-saving or device-only mode
     * returns false, and a missing setting leaves 0, which is LOCATION_MODE_OFF. Before API 19,
     * any allowed provider counts.
     */
    public boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = 0;
            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF && (locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        } else {
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Not cancelable. Cancel clears the user-requested locate and closes the loading dialog;
     * Settings opens the location settings under request code 116, which onActivityResult turns
     * into a GPS locate or an IP lookup.
     */
    private void showLowAccuracyDialog() {
        try {
            new MaterialDialog.Builder(getContext())
                    .content(R.string.lbl_alert_gps_low_accuracy_mode)
                    .cancelable(false)
                    .negativeText(R.string.button_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            lowAccuracyMode = false;
                            dismissLoading();
                        }
                    })
                    .positiveText(R.string.settings)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivityForResult(intent, 116);
                        }
                    })
                    .build().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Time of the first resume, then of each reload done by onResume; 0 means the screen has not
     * resumed yet.
     */
    private long lastResumeTime = 0;

    @Override
    protected void onResume() {
        super.onResume();
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }
        // Visibility is checked before BaseApplication.enable(), so this branch runs only when
        // coming back from the background, not on every resume.
        if (!BaseApplication.isEnabled()) {
            if (networkLost) {
                checkLocationOnResume();
            }
            // Reloads the current page at most once a minute on returns to the foreground: 90 s
            // after the last reload it reloads and resets the clock, while 30 s after it does
            // nothing.
            if (System.currentTimeMillis() - lastResumeTime > 60000 && pagerAdapter != null) {
                lastResumeTime = System.currentTimeMillis();
                pagerAdapter.reloadFragment(viewPager.getCurrentItem());
            }
        }
        // Must come after the checks above, which tell a return from the background apart by the
        // disabled state.
        BaseApplication.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the app as in the background, which the connectivity receiver and onResume check.
        BaseApplication.disable();
    }

    @Override
    protected void onStop() {
        WeatherUtils.setFragmentShown(this, false);
        isActivityRunning = false;

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cleared before the receivers are removed, so late network callbacks see the activity as
        // gone.
        isActive = false;
        splashTimer.cancel();
        unregisterReceiver(locationReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        try {
            scheduleNotificationAlarm();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * While the ongoing-notification preference is on, schedules the notification service to run
     * every 1,800,000 ms (30 minutes) starting now, and also starts it at once. This runs on every
     * onStart.
     */
    public void scheduleNotificationAlarm() {
        boolean scheduleNotification = prefs.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (scheduleNotification) {
            Intent myIntent = new Intent(MainActivity.this, NotificationService.class);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getService(MainActivity.this, 0, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 1800000L, pendingIntent);
            startService(new Intent(this, NotificationService.class));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Only a locale change seen by localeReceiver relaunches the screen, in a new cleared
        // task, and closes this one.
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Each loader below is tried only with ads enabled and a network connection at call time.
     */
    private void loadAds() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            loadBottomAd();
            loadGiftAd();
            loadExitAd();
            loadSideAd();
            loadInterstitialAd();
            loadTopAd();
        }
    }

    /**
     * The banner is hidden on failure and shown on load; the null checks cover a callback arriving
     * before the field is assigned.
     */
    private void loadTopAd() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            AppData.topAd = AdsHelper.createBannerAd(getContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AppData.topAd != null) {
                        AppData.topAd.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AppData.topAd != null) {
                        AppData.topAd.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Page banner stored in AppData for other screens, shown on load and hidden on failure.
     */
    private void loadBottomAd() {
        AppData.bottomAd = AdsHelper.createPageBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AppData.bottomAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppData.bottomAd.setVisibility(View.VISIBLE);
            }
        });
    }

    private void loadSideAd() {
        // On load, both list fragments are told to show it.
        AppData.sideAd = AdsHelper.createPageBannerAd(getContext(), new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                AppData.sideAd.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                AppData.sideAd.setVisibility(View.VISIBLE);
                // Either fragment may still be null if it has not been created yet.
                if (hourlyFragment != null) {
                    hourlyFragment.showAd();
                }
                if (dailyFragment != null) {
                    dailyFragment.setupBannerAd();
                }
            }
        });
    }

    /**
     * The gift icon is visible only while a gift interstitial is loaded. Closing it starts the
     * next load and hides the icon until that load finishes, and a failed load keeps it hidden.
     */
    private void loadGiftAd() {
        giftIcon.setVisibility(View.GONE);
        AppData.interstitialAd = AdsHelper.createGiftInterstitialAd(getContext());
        AppData.interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                giftIcon.setVisibility(View.VISIBLE);
                super.onAdLoaded();
            }

            @Override
            public void onAdClosed() {
                giftIcon.setVisibility(View.GONE);
                AppData.interstitialAd.loadAd(AdsHelper.adRequest);
            }

            @Override
            public void onAdFailedToLoad(int i) {
                giftIcon.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Reloading in onAdClosed keeps an ad ready for the next back press that showInterstitialAd
     * counts; a failed load is left alone until loadAds runs again.
     */
    private void loadInterstitialAd() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            fullScreenAd = new InterstitialAd(this);
            fullScreenAd.setAdUnitId(getString(R.string.interstitial_full_screen));
            fullScreenAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdClosed() {
                    try {
                        fullScreenAd.loadAd(AdsHelper.adRequest);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onAdFailedToLoad(int i) {
                }
            });
            fullScreenAd.loadAd(AdsHelper.adRequest);
        }
    }

    /**
     * Checks the GPS provider only; network-based location is not considered.
     */
    public boolean isGpsEnabled() {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean enable = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + enable);
        return enable;
    }

    /**
     * Not cancelable. Settings opens the location settings under request code 116. Cancel starts
     * an IP lookup when the user asked to locate (lowAccuracyMode), and otherwise starts the
     * location service without GPS.
     */
    private void showGpsSettingsDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.title_gps_settings);
        alertDialog.setMessage(R.string.msg_gps_settings);
        alertDialog.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivityForResult(intent, 116);
            }
        });
        alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (lowAccuracyMode) {
                    requestIpLocation(true);
                } else {
                    Intent i = new Intent(MainActivity.this, LocationService.class);
                    LocationService.startWork(MainActivity.this, i);
                }
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);

        alertDialog.show();
    }

    /**
     * Empty grant results, as when the request is cancelled, count as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1004:
                // Granted location with GPS off shows the settings prompt and marks it as shown;
                // denied location falls back to an IP lookup.
                boolean isLocation = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isLocation) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        prefs.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        startLocationService();
                    }
                } else {
                    lowAccuracyMode = false;
                    requestIpLocation(true);
                }
                break;
            case 1010:
                // A phone-state permission refusal only shows a toast; the lock-screen service
                // keeps running.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    UtilsLib.showToast(MainActivity.this,
                            getString(R.string.lbl_alert_phone_state_permission_denied));
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns true only when it opened Wi-Fi settings; onActivityResult handles the return under
     * request code 115.
     */
    public boolean openWifiSettingsIfOffline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null || (!networkInfo.isConnected())) {
            Intent i = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(i, 115);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs in onCreate and again in continueStartup, so the lock-screen service follows the saved
     * setting.
     */
    private void updateLockScreen() {
        boolean lockEnabled = prefs.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (lockEnabled) {
            startLockScreenService();
        } else {
            stopLockScreenService();
        }
    }

    private void startLockScreenService() {
        startService(new Intent(this, ServiceLockScreen.class));
        // The lock-screen service is started first, and the phone-state permission is requested
        // alongside it if missing.
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }
    }

    private void stopLockScreenService() {
        stopService(new Intent(this, ServiceLockScreen.class));
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    /**
     * Any earlier dialog is closed first, so at most one is open. It cannot be cancelled by the
     * user, so dismissLoading must be reached on every success and error path.
     */
    private void showLoading(String message) {
        try {
            dismissLoading();
            loadingDialog = new ProgressDialog(this);
            loadingDialog.setMessage(message);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Without network it asks the user to open settings. With current-location mode on, an IP
     * lookup starts only when no current address with geometry is stored.
     */
    private void loadAddressesAndLocate() {
        List<Address> addressList = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(addressList);
        ensureAdCard(addresses);
        useCurrentLocation = prefs.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (!hasNetwork) {
            showNoNetworkDialog();
        } else if (useCurrentLocation) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null || (currentAddress.getGeometry() == null)) {
                requestIpLocation(true);
            }
        }
    }

    /**
     * Does nothing while a lookup is already running or when there is no network, so no loading
     * dialog can be left open without a request behind it.
     */
    private void requestIpLocation(boolean showLoading) {
        if (ipLocator.isLocating()) {
            return;
        }
        boolean hasNetwork = UtilsLib.isNetworkConnect(this);
        if (hasNetwork) {
            DebugLog.loge("requestLocationIP");
            if (showLoading) {
                showLoading(getString(R.string.alert_detecting_data));
            }
            ipLocator.detectLocation(getContext());
        }
    }

    /**
     * Stored in gpsDialog so that the connectivity receiver, checkLocationOnResume and
     * onActivityResult can close it once the network is back.
     */
    private void showNoNetworkDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.network_not_found);
        alertDialog.setMessage(R.string.msg_network_setttings);
        alertDialog.setPositiveButton(R.string.button_settings, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                openWifiSettingsIfOffline();
                dialog.dismiss();
            }
        });
        alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.setCancelable(false);
        gpsDialog = alertDialog.create();
        gpsDialog.show();
    }

    /**
     * Builds a new adapter on each call over the shared addresses list, keeps up to 4 pages on
     * each side alive, and sets the indicator radius to 5 dp, which is 15 px at density 3. Moves
     * to page 1, the first address, when a real address exists besides the advertisement.
     */
    private void setupPager() {
        try {
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addresses);
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOffscreenPageLimit(4);
            //Set Adapter for PageIndicator
            pageIndicator.setViewPager(viewPager);
            final float density = getResources().getDisplayMetrics().density;
            pageIndicator.setRadius(5 * density);
            pageChangeListener = new WeatherPageChangeListener(viewPager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);

            if (addresses.size() >= 2) {
                viewPager.setCurrentItem(1);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Address index i is shown on page i + 1. Names are compared ignoring case and the first match
     * wins: "paris" stored at index 2 selects page 3. No match, or a null name, leaves the page
     * unchanged.
     */
    private void selectAddressByName(String address) {
        try {
            if (viewPager == null) {
                return;
            }

            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(address)) {
                    viewPager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setAddresses(ArrayList<Address> addresses) {
        // Called before the null check, so the caller's own list also gains the advertisement
        // entry; a null list leaves the pager untouched.
        ensureAdCard(addresses);
        if (addresses != null) {
            this.addresses.clear();
            this.addresses.addAll(addresses);
            setupPager();
            if (fromWidget) {
                selectAddressByName(widgetLocation);
            }
        }
    }

    private void initViews() {
        boolean useCurrentLocation = prefs.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        fromWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);
        viewPager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);
        // Posted so that the list is loaded and the pager built after the toolbar and drawer below
        // are set up; the widget's address is selected only after the pager exists.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddressesAndLocate();
                setupPager();
                if (fromWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
        }, 0);
        locationLayout = (LinearLayout) findViewById(R.id.llLocation);
        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);
        homeIcon = (ImageView) findViewById(R.id.ivHome);
        locationIcon = (ImageView) findViewById(R.id.ivLocation);
        giftIcon = (ImageView) findViewById(R.id.iv_gift_home);
        lockIcon = (ImageView) findViewById(R.id.iv_lock_home);
        lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);
        lockTextView = (TextView) findViewById(R.id.tv_lock_home);
        // A selected TextView can run a marquee ellipsis without focus.
        lockTextView.setSelected(true);
        lockTextView.setHorizontalFadingEdgeEnabled(false);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        autoChangeBgIcon = (ImageView) findViewById(R.id.auto_change_bg);
        applyAutoChangeBg();
        autoChangeBgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The background auto-change setting defaults to on; tapping the icon flips it and
                // then updates the icons.
                boolean isAutoChangeBg = prefs.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
                if (isAutoChangeBg) {
                    disableAutoChangeBg();
                } else {
                    prefs.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    applyAutoChangeBg();
                }
            }
        });
        assert toolbar != null;
        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);
        giftIcon.setVisibility(View.GONE);
        drawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        drawerFragment.setListener(this);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        assert drawerView != null;
        ViewGroup.LayoutParams params = drawerView.getLayoutParams();
        // The drawer takes 80% of the screen width: 1080 px gives 864 px.
        params.width = width * 8 / 10;
        if (useCurrentLocation) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Pager clicks are disabled while the drawer is open and enabled again when it
                // closes.
                viewPager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                viewPager.setClickable(true);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawerOrBack();
            }
        });

        // Ignored while the drawer is open. It opens the locations screen under request code 110
        // and locks the drawer closed until onActivityResult unlocks it.
        titleLayout.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    return;
                }
                boolean hasNetwork = UtilsLib.isNetworkConnect(MainActivity.this);
                if (hasNetwork) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    MainActivity.this.startActivityForResult(intent, 110);
                    MainActivity.this.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    MainActivity.this.showNoNetworkDialog();
                }
            }
        });

        assert locationLayout != null;
        locationIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A user-requested locate cancels the widget's selection and sets lowAccuracyMode
                // so the result moves to the first address page.
                fromWidget = false;
                lowAccuracyMode = true;
                boolean hasNetwork = UtilsLib.isNetworkConnect(MainActivity.this);
                if (hasNetwork) {
                    boolean hasPermission = RuntimePermissions.checkAccessLocationPermission(getContext());
                    if (hasPermission) {
                        boolean locationEnable = isGpsEnabled();
                        if (locationEnable) {
                            showLoading(getString(R.string.alert_detecting_data));
                            startLocationService();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }
                } else {
                    showNoNetworkDialog();
                }
            }
        });
        giftIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean hasNetwork = UtilsLib.isNetworkConnect(getContext());
                if (hasNetwork) {
                    showGiftAd();
                } else {
                    openWifiSettingsIfOffline();
                }
            }
        });
        // Hidden from start, though its click handler is still set.
        lockLayout.setVisibility(View.GONE);
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lockEnabled = prefs.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                AppData.premiumUnlocked = false;
                if (!lockEnabled) {
                    // Turning the lock screen on needs overlay permission; without it, the
                    // permission is requested, and onActivityResult repeats these steps for
                    // request code 1102 once it is granted.
                    boolean hasPermission = RuntimePermissions.checkOverlayPermission(MainActivity.this);
                    if (hasPermission) {
                        prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                        lockIcon.setImageResource(R.drawable.ic_lock_home);
                        lockListener.onResult(true, "LOCK_HOME");
                        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockScreenService();
                    } else {
                        WeatherUtils.requestOverlayPermission(MainActivity.this);
                    }
                } else {
                    showLockOffDialog();
                }
            }

        });
    }

    public TextView getLockTextView() {
        return lockTextView;
    }

    // HomeFragment hides it once more than three addresses are saved.
    public View getAddLocationView() {
        return locationLayout;
    }

    /**
     * Routes the toolbar's up action through the same back handling as the system back key.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    /**
     * Not cancelable; Keep leaves everything as it is, while Turn off saves the setting, swaps the
     * icon, notifies lockListener and stops the service.
     */
    private void showLockOffDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setMessage(R.string.txt_off_lock_screen);
        dialog.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                prefs.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                lockIcon.setImageResource(R.drawable.ic_unlock_home);
                lockListener.onResult(false, "LOCK_HOME");
                stopLockScreenService();
            }
        });
        dialog.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }
    /**
     * Same effect as setHeaderLocked with the opposite flag.
     */
    public void setLocationClickable(boolean clickable) {
        locationLayout.setClickable(clickable);
        titleLayout.setClickable(clickable);
    }

    public void setNavigationIconDrawable(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
        startTitleMarquee();
        titleText = title;
    }

    /**
     * Switches the title to an endless marquee: a repeat limit of -1 means repeat forever.
     */
    Runnable marqueeRunnable = new Runnable() {
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };

    /**
     * Shows the title with an end ellipsis first and starts scrolling 3 s later. Removing the
     * pending post restarts the wait, so two titles set 1 s apart start scrolling 3 s after the
     * second.
     */
    public void startTitleMarquee() {
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (titleHandler == null) {
            titleHandler = new Handler();
        }
        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3000);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundId(int backgroundId) {
        this.backgroundId = backgroundId;
        boolean isAutoChangeBg = prefs.getBooleanSPR("key_auto_change_bg", this, true);
        if (isAutoChangeBg) {
            homeIcon.setBackgroundResource(backgroundId);
        } else {
            WeatherUtils.setColorBackground(this, R.color.blue_background_2, homeIcon);
        }
    }

    /**
     * While searching it uses the search background; otherwise it uses the stored id, or bg1 when
     * none has been set.
     */
    public void applyHeaderBackground(boolean isSearching) {
        if (!isSearching) {
            if (backgroundId != 0) {
                homeIcon.setBackgroundResource(backgroundId);
            } else {
                homeIcon.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeIcon.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    /**
     * Unlike setBackgroundId, it sets the image, and it stores the id only while auto-change is
     * on.
     */
    public void setBackgroundImageId(int backgroundId) {
        boolean isAutoChangeBg = prefs.getBooleanSPR("key_auto_change_bg", this, true);
        if (isAutoChangeBg) {
            this.backgroundId = backgroundId;
            homeIcon.setImageResource(backgroundId);
        } else {
            WeatherUtils.setColorBackground(this, R.color.blue_background_2, homeIcon);
        }
    }


    /**
     * Request codes: 115 Wi-Fi settings, 110 locations screen, 116 location settings, 1102
     * lock-screen overlay permission, 888 radar, 1002 news overlay permission. Each is checked on
     * its own, not with else-if, and super runs last.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        boolean useCurrentLocation = prefs.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(MainActivity.this);
            boolean hasNetwork = UtilsLib.isNetworkConnect(MainActivity.this);
            if (hasNetwork) {
                if (gpsDialog != null && gpsDialog.isShowing()) {
                    gpsDialog.dismiss();
                }
                boolean hasPermission = RuntimePermissions.checkAccessLocationPermission(getContext());
                // Re-offers the GPS prompt only while firstSettings is still true.
                if (hasPermission && useCurrentLocation) {
                    boolean locationEnable = isGpsEnabled();
                    if (!locationEnable && firstSettings) {
                        showGpsSettingsDialog();
                    }
                }
                // With a located current address, or with current-location mode off, the current
                // page is only rebound; otherwise it locates with the service if it can, or falls
                // back to an IP lookup.
                if ((currentAddress != null && currentAddress.getGeometry() != null) || !useCurrentLocation) {
                    if (pagerAdapter != null) {
                        pagerAdapter.rebindFragment(viewPager.getCurrentItem());
                    }
                } else if (WeatherUtils.isLocationServiceEnabled(getContext()) && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                    startLocationService();
                } else {
                    requestIpLocation(true);
                }
            } else {
                showNoNetworkDialog();
            }
        }
        if (requestCode == 110) {
            // Locked closed while the locations screen was open.
            NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (resultCode == RESULT_OK && requestCode == 110) {
            // RESULT_OK from the locations screen is expected to carry an intent; a changed list
            // rebuilds the pager before the chosen address is selected.
            if (intent.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                refreshAddressesChanged();
                setupPager();
                WeatherUtils.notifyDataUpdated(this);
            }
            if (intent.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String name = intent.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddressByName(name);
            }
        }
        if (requestCode == 116) {
            boolean enable = isGpsEnabled();
            if (enable) {
                // GPS now on starts a service locate with a loading dialog; still off falls back
                // to an IP lookup.
                showLoading(getString(R.string.alert_detecting_data));
                startLocationService();
            } else {
                requestIpLocation(true);
            }
        }
        if (requestCode == 1102) {
            boolean grantedPermission = RuntimePermissions.checkOverlayPermission(this);
            if (!grantedPermission) {
                // A still-missing permission only tells lockListener the lock stayed off.
                lockListener.onResult(false, "LOCK_HOME");
            } else {
                prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockIcon.setImageResource(R.drawable.ic_lock_home);
                lockListener.onResult(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockScreenService();
            }
        }
        if (resultCode == RESULT_OK && requestCode == 888) {
            // The radar screen may return a changed list and the address to show; the list is
            // rebuilt first so the selection finds it.
            if (intent.getExtras() != null && intent.getExtras().containsKey("ADDRESS_NAME")) {
                if (intent.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    refreshAddressesChanged();
                    setupPager();
                    WeatherUtils.notifyDataUpdated(this);
                }
                String address = intent.getExtras().getString("ADDRESS_NAME");
                selectAddressByName(address);
            }
        }
        if(requestCode == 1002){
            // Schedules the weather-news alarm only if the overlay permission was actually
            // granted.
            boolean isGranted = RuntimePermissions.checkOverlayPermission(this);
            if(isGranted) {
                WeatherUtils.setWeatherNewsAlarm(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reloads the list after the locations screen changed it; a first entry that is the current
     * address without geometry starts an IP lookup, and the location icon follows the
     * current-location setting.
     */
    private void refreshAddressesChanged() {
        List<Address> listAddress = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(listAddress);
        ensureAdCard(addresses);
        if (!addresses.isEmpty()) {
            Address address = addresses.get(0);
            if (address.isCurrentAddress && (address.getGeometry() == null)) {
                requestIpLocation(true);
            }
        }
        boolean checkCurrent = prefs.getBooleanSPR("KEY_CURRENT_LOCATION", getContext());
        if (checkCurrent) {
            locationIcon.setVisibility(View.VISIBLE);
        } else {
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Safe to call repeatedly: it closes a showing dialog and drops the reference, so a second
     * call does nothing.
     */
    private void dismissLoading() {
        try {
            if (loadingDialog != null) {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads from Preference, not ApplicationModules. A null result keeps the current list, but the
     * advertisement entry is still ensured and the pager rebuilt.
     */
    private void loadSavedAddresses() {
        try {
            dismissLoading();
            ArrayList<Address> adds = Preference.getAddressList(this);
            if (adds != null) {
                addresses.clear();
                addresses.addAll(adds);
            }
            ensureAdCard(addresses);
            setupPager();
        } catch (Exception ex) {

        }
    }

    /**
     * Any request error closes the loading dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissLoading();
    }

    /**
     * For a failed IP lookup, it keeps what is shown if a located address is stored under
     * "KEY_OBJECT_ADDRESS"; otherwise it falls back to the saved list and shows the error message.
     */
    @Override
    public void onNetworkError(RequestType requestType, int code, String message) {
        super.onNetworkError(requestType, code, message);

        if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && isActive) {
            dismissLoading();
            Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), getContext());
            if (address == null || address.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, message);
            }
        }
    }
    private WeatherPageChangeListener pageChangeListener;

    @Override
    public void onNetworkResponse(RequestType requestType, String response, String res) {
        super.onNetworkResponse(requestType, response, res);
        try {
            // A response counts as a location only if it contains "country_code" and the activity
            // is still alive.
            if (requestType.equals(RequestType.CURRENT_LOCATION_IP) && isActive && response.contains("country_code")) {
                locationIcon.setVisibility(View.VISIBLE);
                LocationNetwork ip = parseLocationNetwork(response);
                Address address = ApplicationModules.getCurrentAddress(getContext());
                if (address == null) {
                    address = new Address();
                }
                try {
                    // The name joins city and country with a comma and no space: "Lyon" and
                    // "France" give "Lyon,France". The existing current address is updated if
                    // there is one.
                    address.setFormatted_address(ip.getCity() + "," + ip.getCountry());
                    address.setGeometry(new Geometry(new Location(ip.getLatitude(), ip.getLongitude())));
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getContext());
                } catch (Exception e) {
                    // If building the name or geometry throws, the address is still saved, given
                    // the current-location label when its name is null or empty.
                    if (address.getFormatted_address() == null || address.getFormatted_address().isEmpty()) {
                        address.setFormatted_address(getString(R.string.txt_current_location));
                    }
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", getContext());
                }

                // Marks the current location's weather as needing an update.
                PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);

                List<Address> listAddress = ApplicationModules.getAddressList(getContext());
                addresses.clear();
                addresses.addAll(listAddress);
                ensureAdCard(addresses);
                // Closed only after the list is rebuilt, so the dialog covers the whole update.
                dismissLoading();

                if (pagerAdapter == null) {
                    setupPager();
                } else {
                    pagerAdapter.notifyDataSetChanged();
                }

                if (viewPager != null && addresses.size() >= 2 && lowAccuracyMode) {
                    lowAccuracyMode = false;
                    viewPager.setCurrentItem(1);
                }

                if (viewPager.getCurrentItem() == 1) {
                    pagerAdapter.rebindFragment(1);
                }

                // A widget launch keeps its chosen address selected after the refresh.
                if (fromWidget) {
                    selectAddressByName(widgetLocation);
                }
                PlaceStore.saveCountry(this, ip.getCountry());
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Parses the text into a JsonObject first, then maps it to LocationNetwork; malformed input
     * returns null, and callers catch what follows.
     */
    private LocationNetwork parseLocationNetwork(String response) {
        try {
            Gson gson = new Gson();
            JsonObject locate = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(locate, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public void showFragment(Fragment fragment, boolean isAddToBackStack) {
        try {

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

            // Replaces whatever is in the container; with isAddToBackStack false, back will not
            // return to the previous fragment.
            transaction.replace(R.id.fragment_container, fragment);
            if (isAddToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
            // The "detail shown" state that back (handleBackPress, toggleDrawerOrBack) undoes.
            locationIcon.setVisibility(View.GONE);
            viewPager.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
            setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_back));
            setHeaderLocked(true);
            WeatherUtils.setFragmentShown(this, true);
        } catch (Exception ex) {

        }
    }

    /**
     * Counts back presses made while the ad is loaded and shows it on counts 0, 3, 6 and so on:
     * the first, fourth and seventh loaded presses. Presses while it is not loaded do not advance
     * the count.
     */
    private void showInterstitialAd() {
        if (FeatureFlags.adsEnabled && fullScreenAd != null) {
            if (fullScreenAd.isLoaded()) {
                if (interstitialCount == 0 || interstitialCount % 3 == 0) {
                    fullScreenAd.show();
                    interstitialShown = true;
                }
                interstitialCount++;
            }
        }
    }

    /**
     * Synchronized so that overlapping back calls from the base class run one at a time.
     */
    @Override
    public synchronized void handleBack() {
        handleBackPress();
    }

    private int interstitialCount = 0;

    public void handleBackPress() {
        try {
            // popBackStack is asynchronous, so the count read after it still includes the entry
            // being popped; 1 or less means the pager is coming back, and the header is then
            // restored.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showInterstitialAd();
                WeatherUtils.setFragmentShown(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    applyHeaderBackground(false);
                    setTitleText(titleText);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    resetToolbarState();
                    optionLayout.setVisibility(View.VISIBLE);
                    setHeaderLocked(false);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    // The feedback prompt comes first; if it was shown, the screen closes only
                    // after sending finishes, through scheduleExitCheck.
                    boolean isSendFeedback = EmailSender.showIfNeeded(
                            this,
                            1,
                            AppData.supportEmail,
                            new StringBuilder().append(getString(R.string.app_name)).append(" ").append("bggraph").append(getString(R.string.version_code)).toString()
                    );
                    if (isSendFeedback) {
                        scheduleExitCheck();
                    } else {
                        SharedPreferences preferences = getSharedPreferences(
                                "com.talmedex.weather.today.app.forecast.radar.clock.widget.EXIT_APP_PREF", MODE_PRIVATE);
                        // Once "never show again" is ticked in the exit dialog, back closes the
                        // app at once.
                        if (preferences.getBoolean("EXIT_APP_SEL", false)) {
                            finish();
                        } else {
                            showExitAdOrExit();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Starts the 100 ms polling done by exitRunnable.
     */
    private void scheduleExitCheck() {
        delayHandler.postDelayed(exitRunnable, 100);
    }

    /**
     * Re-enables the title and shows the location icon only while current-location mode is on.
     */
    private void resetToolbarState() {
        titleLayout.setEnabled(true);
        if(prefs.getBooleanSPR("KEY_CURRENT_LOCATION", this)) {
            locationIcon.setEnabled(true);
            locationIcon.setVisibility(View.VISIBLE);
        }else{
            locationIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the banner that showExitDialog places in its layout.
     */
    private void loadExitAd() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            AppData.bannerAd = AdsHelper.createExitAppBanner(getContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (AppData.bannerAd != null) {
                        AppData.bannerAd.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (AppData.bannerAd != null) {
                        AppData.bannerAd.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    private void showExitDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.msg_exit_app);
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.dialog_exit_app_2, null);
        LinearLayout adsContainer = (LinearLayout) v.findViewById(R.id.ll_ads_container_exit);
        AdsHelper.attachAdView(adsContainer, AppData.bannerAd);
        CheckBox checkBox = (CheckBox) v.findViewById(R.id.cb_never_show_again);
        // The choice is saved on each toggle, even if the user then answers No, so a ticked box
        // makes later back presses close the app without the dialog.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences.Editor editor = getSharedPreferences(
                        "com.talmedex.weather.today.app.forecast.radar.clock.widget.EXIT_APP_PREF", MODE_PRIVATE).edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });
        alertDialog.setView(v);

        alertDialog.setPositiveButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        exitDialog.dismiss();
                        // The activity finishes 150 ms after the dialog is dismissed.
                        finishDelayed();
                    }
                });
        alertDialog.setNegativeButton(R.string.btn_no,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        exitDialog = alertDialog.create();

        exitDialog.show();
    }

    private int adShownCount = 0;

    /**
     * Shows the gift ad if it is ready; otherwise it starts a new load, and the gift icon appears
     * when that load finishes.
     */
    public void showGiftAd() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            if (AppData.interstitialAd != null && AppData.interstitialAd.isLoaded()) {
                AppData.interstitialAd.show();
            } else {
                loadGiftAd();
            }
        }
    }

    private void finishDelayed() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                finish();
            }
        }, 150);
    }

    /**
     * Handles the toolbar's navigation icon: like a back press it pops a detail fragment, but it
     * shows no ad. With nothing stacked it toggles the drawer. The count after the asynchronous
     * pop still includes the popped entry, so more than 1 means another detail stays and the back
     * icon is kept.
     */
    public void toggleDrawerOrBack() {
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                viewPager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeIcon.setBackgroundResource(backgroundId);
                WeatherUtils.setFragmentShown(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    applyHeaderBackground(false);
                    setNavigationIconDrawable(getResources().getDrawable(R.drawable.ic_menu));
                    resetToolbarState();
                    setTitleText(titleText);
                    setHeaderLocked(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else {
                if (NavigationDrawerFragment.drawerLayout.isDrawerOpen(Gravity.START)) {
                    NavigationDrawerFragment.drawerLayout.closeDrawer(NavigationDrawerFragment.drawerView);
                } else {
                    NavigationDrawerFragment.drawerLayout.openDrawer(NavigationDrawerFragment.drawerView);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Position 0 opens the locations screen if online, position 1 goes to the first address
        // page, and other positions are ignored.
        switch (position) {
            case 0: {
                boolean hasNetwork = UtilsLib.isNetworkConnect(this);
                if (hasNetwork) {
                    Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

                } else {
                    showNoNetworkDialog();
                }
            }
            break;
            case 1: {
                viewPager.setCurrentItem(1);
            }
            break;
        }
    }

    /**
     * Unlike the drawer and title paths, this opens the locations screen without checking the
     * network.
     */
    public void openMyLocation() {
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    public void setHeaderLocked(boolean locked) {
        if (locked) {
            locationLayout.setClickable(false);
            titleLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleLayout.setClickable(true);
        }
    }


    // Moves the advertisement page to the end of the list, adding one if it is missing.
    private void ensureAdCard(ArrayList<Address> addresses) {
        // Only the first advertisement entry found is moved. [A, Ad, B] becomes [A, B, Ad], and
        // [A] becomes [A, Ad] with a new labelled entry. A null argument is replaced by a local
        // list, so callers see no change.
        try {
            if (addresses == null) {
                addresses = new ArrayList<Address>();
            }
            Address adView = null;
            for (int i = 0; i < addresses.size(); i++) {
                Address item = addresses.get(i);
                if (item.isAdView()) {
                    adView = item;
                    addresses.remove(i);
                    break;
                }
            }
            if (adView != null) {
                addresses.add(adView);
            } else {
                addresses.add(new Address(getString(R.string.txt_advertisement), true));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public void onResult(boolean result, String extra) {
        if (result) {
            lockIcon.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockIcon.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    /**
     * Maps the current page to its address index, reloading the list first if it is empty. An
     * address with no location gets coordinates 0,0 set on that list entry. The radar opens under
     * request code 888.
     */
    public void openRadarForCurrentPage() {
        if (pagerAdapter != null) {
            try {
                int addressIndex = pagerAdapter.getPageAddressIndex(viewPager.getCurrentItem());
                if (addresses != null && addresses.size() == 0) {
                    List<Address> listAddress = ApplicationModules.getAddressList(getContext());
                    addresses.clear();
                    addresses.addAll(listAddress);
                    ensureAdCard(addresses);
                }
                Address address = addresses.get(addressIndex);
                if (address == null || (address.getGeometry() == null) || (address.getGeometry().getLocation() == null)) {
                    if (address == null) {
                        address = new Address();
                    }
                    Location location = new Location(0, 0);
                    address.setGeometry(new Geometry(location));
                }

                String pageTitle = "";
                try {
                    pageTitle = addresses.get(addressIndex).getFormatted_address();
                    int pageSize = addresses.size();
                    // The last page and the advertisement page open the radar for the first address.
                    if (addressIndex == (pageSize - 1) || (address.isAdView() && addresses.size() >= 2)) {
                        address = addresses.get(0);
                        pageTitle = addresses.get(0).getFormatted_address();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                Intent intent = new Intent(getContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", pageTitle);
                intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivityForResult(intent, 888);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }
        }
    }

    /**
     * Runs when returning from the background after the network changed; it repeats the
     * connectivity receiver's reload and clears networkLost only once connected.
     */
    private void checkLocationOnResume() {
        boolean connected;
        try {
            connected = UtilsLib.isNetworkConnect(this);
        } catch (Exception ex) {
            connected = false;
        }

        if (connected) {

            if (gpsDialog != null && gpsDialog.isShowing()) {
                gpsDialog.dismiss();
            }
            boolean useCurrentLocation = prefs.getBooleanSPR("KEY_CURRENT_LOCATION", this);
            if ((ApplicationModules.getCurrentAddress(getContext()) == null) && useCurrentLocation) {
                requestIpLocation(true);
            } else {
                ArrayList<Address> listAddress = new ArrayList<Address>(ApplicationModules.getAddressList(getContext()));
                setAddresses(listAddress);
            }
            networkLost = false;
        } else {
            dismissLoading();
        }
    }

    private ImageView autoChangeBgIcon;

    /**
     * With auto-change on it asks the current HomeFragment page to update its background icon;
     * with it off it fills the header with a plain color. The drawer is refreshed either way.
     */
    public void applyAutoChangeBg() {
        if (autoChangeBgIcon != null) {
            boolean isAutoChangeBg = prefs.getBooleanSPR("key_auto_change_bg", this, true);
            if (isAutoChangeBg) {
                autoChangeBgIcon.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null) {
                    // Explicitly update current fragment background icon
                    if (pagerAdapter.getItem(viewPager.getCurrentItem()) instanceof HomeFragment) {
                        try {
                            ((HomeFragment) pagerAdapter.getItem(viewPager.getCurrentItem())).updateBackgroundIcon();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } else {
                autoChangeBgIcon.setImageResource(R.drawable.ic_auto_change_bg_on);
                WeatherUtils.setColorBackground(this, R.color.blue_background_2, homeIcon);
            }
        }
        if (drawerFragment != null) {
            drawerFragment.refreshAutoChangeBg();
        }
    }

    private void disableAutoChangeBg() {
        prefs.saveBooleanSPR("key_auto_change_bg", false, this);
        applyAutoChangeBg();
    }

    public int getBackgroundId() {
        return backgroundId;
    }

    /**
     * Same ad for the splash and the exit path. A failed load sets it to null, which ends the
     * splash wait at the next timer tick.
     */
    private void loadSplashAd() {
        if (FeatureFlags.adsEnabled && UtilsLib.isNetworkConnect(getContext())) {
            splashAd = AdsHelper.createOpenAppInterstitialAd(getContext(), new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    splashAd = null;
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    if (showExitAdOnOpen) {
                        showExitAdOnOpen = false;
                        showExitDialog();
                    }
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    if (closeAdPending) {
                        closeAdPending = false;
                        loadingContainer.setVisibility(View.GONE);
                        continueStartup();
                    }
                }
            });
        }
    }

    /**
     * The splash view is hidden on both branches; with the ad shown, continueStartup waits for
     * onAdClosed.
     */
    private void showSplashAdOrFinish() {
        if (!adsDisabled && splashAd != null && splashAd.isLoaded()) {
            closeAdPending = true;
            splashAd.show();
        } else {
            continueStartup();
            loadingContainer.setVisibility(View.GONE);
        }
        splashView.setVisibility(View.GONE);
    }

    /**
     * Ticks every 100 ms and ends early when there is no ad or the ad is loaded while in the
     * foreground. Without ads removed it waits up to 2000 + 5000 = 7000 ms: the splash image hides
     * after 2000 ms while the ad still loads, and onFinish ends the wait at 7000 ms. An ad loaded
     * at 3500 ms shows at the next tick.
     */
    private void startSplashTimer() {
        splashView.setVisibility(View.VISIBLE);
        final long delay = splashDelay;
        // Without the pro version the splash waits longer for the ad to load.
        final long total = delay + (FeatureFlags.isAdsRemoved ? 0 : 5000);
        splashTimer = new CountDownTimer(total, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                if ((splashAd == null) || (splashAd.isLoaded() && BaseApplication.isEnabled())) {
                    splashTimer.cancel();
                    showSplashAdOrFinish();
                    return;
                }
                if (total - millisUntilFinished >= delay) {
                    splashView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFinish() {
                showSplashAdOrFinish();
            }
        };
        splashTimer.start();
    }

    /**
     * The exit ad is skipped once a back-navigation interstitial has been shown; otherwise the
     * exit dialog opens from the ad's onAdOpened.
     */
    public void showExitAdOrExit() {
        if (splashAd != null && splashAd.isLoaded() && !interstitialShown) {
            showExitAdOnOpen = true;
            splashAd.show();
        } else {
            showExitDialog();
        }
    }

    /**
     * Runs once the splash ends. It repeats onCreate's location start, guarded by
     * firstSettingsPending, then updates the lock screen, handles the settings extra, checks the
     * news overlay permission and, without ads removed, counts toward the pro-version offer.
     */
    private void continueStartup() {
        boolean hasNetwork = UtilsLib.isNetworkConnect(this);
        if (hasNetwork) {
            boolean hasPermission = RuntimePermissions.checkAccessLocationPermission(getContext());
            if (hasPermission) {
                boolean locationEnable = isGpsEnabled();
                if (!locationEnable && firstSettingsPending) {
                    firstSettingsPending = false;
                    prefs.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    startLocationService();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockScreen();
        checkOpenSettingsExtra();
        showOverlayPermissionDialog(true);
        if (!FeatureFlags.isAdsRemoved) {
            checkProVersionPrompt();
        }
    }

    public void checkOpenSettingsExtra() {
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
                openSettingsRequested = true;
            }
        }
        // After 200 ms toggleDrawerOrBack runs; with nothing stacked, it opens the drawer.
        new Handler().postDelayed(() -> {
            if (openSettingsRequested) {
                toggleDrawerOrBack();
            }
        }, 200);
    }

    /**
     * Asks only when weather news is on and the overlay permission is missing, with one dialog at
     * a time. After two cancels, a call with displayNow set turns weather news off instead of
     * asking again.
     */
    public void showOverlayPermissionDialog(boolean displayNow) {
        if (WeatherNewsHelper.isWeatherNewsEnabled(getContext()) && !RuntimePermissions.checkOverlayPermission(this)) {
            if (newsDialog != null && newsDialog.isShowing()) {
                return;
            }
            boolean overlayDeclined = isOverlayPermissionDeclined();
            if (overlayDeclined && displayNow) {
                WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                return;
            }
            newsDialog = new MaterialDialog.Builder(getContext())
                    .title(R.string.lbl_today_weather_news)
                    .content(R.string.lbl_description_today_weather_news_permission)
                    .negativeText(R.string.button_cancel)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            incrementOverlayDeclineCount();
                        }
                    }).positiveText(R.string.lbl_grant)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            RuntimePermissions.requestOverlayPermission(MainActivity.this);
                        }
                    }).build();
            newsDialog.show();
        }
    }

    /**
     * Two or more cancels of the news permission dialog count as declined.
     */
    private boolean isOverlayPermissionDeclined() {
        int timeDeclined = SharedPreference.getInt(this,
                "com.talmedex.weather.today.app.forecast.radar.clock.widgetCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return timeDeclined >= 2;
    }

    /**
     * Adds one to the stored cancel count each time the news permission dialog is cancelled.
     */
    private void incrementOverlayDeclineCount() {
        int timeDeclined = SharedPreference.getInt(this,
                "com.talmedex.weather.today.app.forecast.radar.clock.widgetCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        SharedPreference.setInt(this,
                "com.talmedex.weather.today.app.forecast.radar.clock.widgetCOUNT_CANCEL_OVERLAY_PERMISSION",
                timeDeclined + 1);
    }

    /**
     * Kept so that showOverlayPermissionDialog does not open a second copy while one is showing.
     */
    private MaterialDialog newsDialog;
}
