/*
 * Builds the app's side drawer: a list of rows that navigate, share, send email or open store
 * pages, plus settings toggles that save to preferences and start or stop alarms, services and
 * widget refreshes. The host must be a MainActivity that also implements
 * NavigationDrawerCallbacks. It must call setUp to attach the DrawerLayout and setListener before
 * the lock screen toggle is used. onCreate registers a broadcast receiver that onDestroy removes,
 * and onCreateView builds the views that every later callback touches. The ignoreChanges flag lets
 * code set the lock screen toggle without running that toggle's start or stop logic.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.fragments;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.FeatureFlags;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.NotificationSetting;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.SettingActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.lib.EmailSender;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.news.WeatherNewsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AppLinkHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.NotificationChecker;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.PermissionHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.Settings;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.AlarmService;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.NotificationService;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.ServiceLockScreen;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnResultListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.KWidgetProvider;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.NewWidgetProviderTrans;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetProvider;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetProviderTrans;
import com.utility.SharedPreference;
import com.utility.RuntimePermissions;

import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

public class NavigationDrawerFragment extends BaseWeatherFragment implements View.OnClickListener, OnResultListener {

    /**
     * Static, so it is shared by every instance. It stays null until setUp assigns it, and
     * closeDrawer checks for that.
     */
    public static DrawerLayout drawerLayout;
    /**
     * The drawer's own view, found by id in setUp. Both closeDrawer and selectItem pass it to
     * closeDrawer.
     */
    public static View drawerView;
    /**
     * Created in setUp and read by onOptionsItemSelected, so setUp has to run before any menu item
     * is handled.
     */
    private static ActionBarDrawerToggle drawerToggle;
    /**
     * Starts at 1, which selectItem treats as the home row. It is saved in onSaveInstanceState and
     * read back in onCreate, so it survives recreation.
     */
    private int selectedPosition = 1;
    private NavigationDrawerCallbacks callbacks;
    /**
     * Set to true on the first drawer open and saved under navigation_drawer_learned, so the write
     * happens only once.
     */
    private boolean learned;
    /**
     * A one-shot flag that only the lock screen toggle listener reads. When that listener sees it
     * set, it clears it and returns without acting. Code that sets it around setChecked therefore
     * skips exactly one lock screen change.
     */
    private boolean ignoreChanges = false;
    private ToggleButton temperatureToggle, distanceToggle, timeFormatToggle, lockScreenToggle, dailyNotificationToggle, ongoingNotificationToggle, weatherNewsToggle;
    private ToggleButton autoChangeBgToggle;
    private TextView weatherNewsText;
    private LinearLayout dailyWeatherNewsLayout, notificationLayout, unitSettingsLayout;
    /**
     * The lock screen listener and the turn-off dialog call this without a null check, so it must
     * be set before either can run.
     */
    private OnResultListener listener;
    /**
     * Boolean keys are read and written through this instance. String keys go through
     * PreferenceHelper's static methods.
     */
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private TextView changeBgText;
    /**
     * Cached in onCreate so that onDestroy can unregister the receiver on the same activity.
     */
    private MainActivity hostActivity;
    private NotificationChecker notificationChecker;
    /**
     * Holds the last source string passed to onResult.
     */
    private String lockSource;
    private View rootView;
    /**
     * Registered in onCreate for the app's unlock action and unregistered in onDestroy.
     */
    private BroadcastReceiver unlockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Raised and cleared around setChecked, as in onResult. Reflecting the stored value
            // here therefore neither starts nor stops the lock screen, nor swallows a later change.
            ignoreChanges = true;
            lockScreenToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_LOCK_SCREEN", getActivity())));
            ignoreChanges = false;
            dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        }
    };

    /**
     * Supplies the listener that receives lock screen results tagged LOCK_SETTINGS.
     */
    public void setListener(OnResultListener listener) {
        this.listener = listener;
    }

    /**
     * Reloads the toggles from preferences each time the fragment returns, for example from
     * NotificationSetting or the overlay permission screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Only the lock screen listener honours this flag. The two notification setChecked calls
        // below still run their listeners, scheduling or cancelling work, whenever the stored
        // value differs from the toggle.
        ignoreChanges = true;
        dailyNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", getActivity())));
        ongoingNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", getActivity()));
        lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
        // Weather News
        weatherNewsToggle.setChecked(WeatherNewsHelper.isWeatherNewsEnabled(getContext()));
        // Swaps the background toggle's listener out while it sets the state, so the stored value
        // is shown without being saved or applied again.
        refreshAutoChangeBg();
        ignoreChanges = false;
    }

    /**
     * getActivity is cast to MainActivity here, so any other host fails with ClassCastException.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationChecker = new NotificationChecker(getContext());
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The stored flag defaults to false when the key is absent, which a fresh install shows.
        learned = sp.getBoolean("navigation_drawer_learned", false);
        if (savedInstanceState != null) {
            // The position is restored only after a recreation. On a first start the default of 1
            // stays.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
        }
        hostActivity = (MainActivity) getActivity();
        // Matched by the unregisterReceiver call in onDestroy. Without that call the receiver
        // would outlive the fragment.
        hostActivity.registerReceiver(unlockReceiver, new IntentFilter("com.talmedex.weather.today.app.forecast.radar.clock.widget.unlock"));
        setHasOptionsMenu(true);
    }

    @Override
    public void onDestroy() {
        hostActivity.unregisterReceiver(unlockReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
    }

    /**
     * setupViews looks every view up on rootView, so it must run after the inflate.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        setHasOptionsMenu(true);
        setupViews();
        // Registers this fragment as the target that MainActivity's lock screen results go to
        // through onResult.
        hostActivity.setLockListener(this);
        return rootView;
    }

    /**
     * Finds the drawer rows and toggles and gives each an initial state. Listeners for units, time
     * format and notifications are attached only after the initial setChecked calls, so loading
     * values does not write them back.
     */
    public void setupViews() {
        TextView versionTextView = rootView.findViewById(R.id.tv_version);
        try {
            // A failure here is ignored and the version text keeps whatever the layout shows.
            PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionTextView.setText(getResources().getString(R.string.app_version) + " " + packageInfo.versionName);
        } catch (Exception e) {
            //do nothing
        }

        LinearLayout navigationLayout = rootView.findViewById(R.id.llNavigation);
        LinearLayout homeLayout = rootView.findViewById(R.id.llHome);
        LinearLayout shareLayout = rootView.findViewById(R.id.llShare);
        LinearLayout feedbackLayout = rootView.findViewById(R.id.llfeedback);
        LinearLayout reportProblemLayout = rootView.findViewById(R.id.llReportProblem);
        LinearLayout rateLayout = rootView.findViewById(R.id.llRate);
        LinearLayout moreAppLayout = rootView.findViewById(R.id.llMoreApp);
        LinearLayout locationLayout = rootView.findViewById(R.id.llLocation);
        LinearLayout removeAdsLayout = rootView.findViewById(R.id.llRemoveAds);
        LinearLayout weatherRadarLayout = rootView.findViewById(R.id.llWeatherRadar);
        LinearLayout webSiteLayout = rootView.findViewById(R.id.ll_website);
        temperatureToggle = rootView.findViewById(R.id.tgTemperature);
        distanceToggle = rootView.findViewById(R.id.tgDistance);
        timeFormatToggle = rootView.findViewById(R.id.tg_time_format_menu);
        lockScreenToggle = rootView.findViewById(R.id.tg_lock_screen);
        dailyNotificationToggle = rootView.findViewById(R.id.tg_alarm);
        ongoingNotificationToggle = rootView.findViewById(R.id.tg_notifi_ongoing);
        weatherNewsText = rootView.findViewById(R.id.tv_weather_news);
        dailyWeatherNewsLayout = rootView.findViewById(R.id.ll_daily_weather_news);
        // Auto Change BG
        changeBgText = rootView.findViewById(R.id.tv_change_bg);
        changeBgText.setSelected(true);

        weatherNewsToggle = rootView.findViewById(R.id.tg_daily_weather_news);
        autoChangeBgToggle = rootView.findViewById(R.id.tg_backround_by_weather);
        // Attached before the rememberSettings branch, so the setChecked on this toggle there runs
        // the listener when the stored value differs from the layout default. onResume later
        // replaces this listener through refreshAutoChangeBg.
        autoChangeBgToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked) {
                    try {
                        MainActivity activity = ((MainActivity) getActivity());
                        // Returns early when the fragment is detached, before any preference is
                        // written.
                        if (activity == null) return;
                        preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, activity);
                        activity.applyAutoChangeBg();
                    } catch (Exception ignored) {

                    }
                } else {
                    disableAutoChangeBg();
                }
            }
        });

        notificationLayout = rootView.findViewById(R.id.ll_notifi);
        notificationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the notification settings screen. onResume re-reads the toggles when the
                // user comes back.
                Intent intent = new Intent(getActivity(), NotificationSetting.class);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        unitSettingsLayout = rootView.findViewById(R.id.ll_unit_settings);
        unitSettingsLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), SettingActivity.class);
                // The extra tells SettingActivity that this launch is for re-setting units.
                intent.putExtra("key_resetting_unit", true);
                getActivity().startActivity(intent);
                getActivity().overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
            }
        });
        webSiteLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Appends the device's language code, for example en, as the last path segment of
                // the site address.
                String locale = Locale.getDefault().getLanguage();
                Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://website.example/" + locale));
                startActivity(webIntent);
            }
        });
        locationLayout.setOnClickListener(this);
        navigationLayout.setOnClickListener(this);
        homeLayout.setOnClickListener(this);
        shareLayout.setOnClickListener(this);
        feedbackLayout.setOnClickListener(this);
        reportProblemLayout.setOnClickListener(this);
        rateLayout.setOnClickListener(this);
        moreAppLayout.setOnClickListener(this);
        removeAdsLayout.setOnClickListener(this);
        // The row keeps its click listener but is removed from the layout when ads are already
        // removed.
        if (FeatureFlags.isAdsRemoved) {
            removeAdsLayout.setVisibility(View.GONE);
        }
        weatherRadarLayout.setOnClickListener(this);

        boolean rememberSettings;
        // Uses stored Settings when present, otherwise a fresh Settings, so defaultSettings is
        // never null.
        final Settings settings = (Settings) PreferenceHelper.getObjectSPR("KEY_SETTINGS", new TypeToken<Settings>() {
        }.getType(), getContext());
        final Settings defaultSettings = settings != null ? settings : new Settings();

        // Boolean.parseBoolean returns false for null or for any text other than true, ignoring
        // case. A missing key therefore selects the defaults branch. The unit listeners below
        // capture this value once, so they never write unless it was true at setup.
        rememberSettings = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", getActivity()));

        // The daily toggle can be tapped only while the system allows notifications. The ongoing
        // toggle starts checked to match that permission, unless the remember branch below
        // overwrites it.
        if (notificationChecker.isNotificationEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setChecked(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setChecked(false);
        }

        // With remembered settings each toggle shows its stored key. Otherwise it shows the
        // Settings object, and the background toggle keeps its layout state.
        if (rememberSettings) {
            timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
            temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
            distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
            dailyNotificationToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_DAILY_NOTIFICATION", getActivity()));
            ongoingNotificationToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_NOTIFICATION_ONGOING", getActivity())));
            lockScreenToggle.setChecked(preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", getActivity()));
            // Defaults to true when the key was never written.
            autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        } else {
            timeFormatToggle.setChecked(defaultSettings.isTimeFormat12);
            temperatureToggle.setChecked(defaultSettings.isTemperatureF);
            distanceToggle.setChecked(defaultSettings.isDistanceKm);
            dailyNotificationToggle.setChecked(defaultSettings.isDailyNotification);
            ongoingNotificationToggle.setChecked(defaultSettings.isOngoingNotification);
            lockScreenToggle.setChecked(defaultSettings.isLockScreen);
        }
        // Saves the unit as the text true or false. If the ongoing notification is on, it is
        // cancelled and rescheduled so the service redraws it.
        temperatureToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (rememberSettings) {
                    if (b) {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", Boolean.toString(true), getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", Boolean.toString(false), getActivity());
                        }
                    if (ongoingNotificationToggle.isChecked()) {
                        cancelNotifications();
                        scheduleNotifications();
                    }
                    // Refreshes the shared preference store so the other views pick up the new
                    // unit.
                    AppData.prefsStore.refresh();
                }
            }
        });

        distanceToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (rememberSettings) {
                    if (b) {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", Boolean.toString(true), getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", Boolean.toString(false), getActivity());
                    }
                    // The pages show distance in the wind speed (key_wind_speed_unit 0 km/h, 1 mph;
                    // m/s counts as km), which the store's onLoadStart redraws.
                    if (b == (PreferenceHelper.getIntSPR("key_wind_speed_unit", getActivity(), 0) == 1)) {
                        PreferenceHelper.saveIntSPR("key_wind_speed_unit", b ? 0 : 1, getActivity());
                    }
                    AppData.resourceStore.refresh();
                }
            }
        });
        // Saves the 12-hour flag, reloads the config store and asks every placed widget to redraw.
        timeFormatToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (rememberSettings) {
                    if (b) {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", Boolean.toString(true), getActivity());
                    } else {
                        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", Boolean.toString(false), getActivity());
                    }
                    AppData.configStore.refresh();
                    updateWidgets();
                    if (ongoingNotificationToggle.isChecked()) {
                        // No cancel comes first here: setRepeating with an equal intent replaces
                        // the earlier alarm, and FLAG_CANCEL_CURRENT replaces the old
                        // PendingIntent.
                        scheduleNotifications();
                    }
                }
            }
        });

        lockScreenToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton compoundButton, final boolean b) {
                // The flag is consumed on the first change it blocks, so it cannot swallow a later
                // tap by the user.
                if (ignoreChanges) {
                    ignoreChanges = false;
                    return;
                }
                if (!b) {
                    // The toggle stays unchecked while the dialog is shown. Only Keep puts it
                    // back.
                    confirmLockScreenOff();
                } else {
                    if (RuntimePermissions.checkOverlayPermission(getActivity())) {
                        // The preference is saved and the listener told before the service starts,
                        // so observers see the new state first.
                        preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", true, getActivity());
                        listener.onResult(true, "LOCK_SETTINGS");
                        startLockScreen();
                    } else {
                        // Without the overlay permission only its screen opens; MainActivity's
                        // result 1102 saves, starts the service and sets the toggle.
                        WeatherUtils.requestOverlayPermission(getActivity());
                    }
                }
            }
        });
        // When notifications are off, a toast is shown. The toggle keeps the state it was given,
        // and the preference is left unwritten.
        dailyNotificationToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (notificationChecker.isNotificationEnabled()) {
                    if (b) {
                        // scheduleDailyAlarms cancels the three alarms itself first, so checking
                        // the toggle twice never leaves duplicates.
                        scheduleDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", Boolean.toString(true), getActivity());
                    } else {
                        cancelDailyAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", Boolean.toString(false), getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Same guard as the daily toggle. On success it starts or cancels the half-hourly alarm
        // and saves a boolean.
        ongoingNotificationToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (notificationChecker.isNotificationEnabled()) {
                    if (b) {
                        scheduleNotifications();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", true, getActivity());
                    } else {
                        cancelNotifications();
                        preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", false, getActivity());
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Weather news
        weatherNewsToggle.setOnCheckedChangeListener((compoundButton, checked) -> {
            // The isWeatherNewsEnabled checks make the listener do nothing when the toggle only
            // mirrors the stored value, for example in onResume or inside showTurnOffNewsDialog.
            if (checked) {
                if (!WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    // Enabling daily weather news
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), true);
                    ((MainActivity) getContext()).showOverlayPermissionDialog(false);

                }
            } else {
                if (WeatherNewsHelper.isWeatherNewsEnabled(getContext())) {
                    // When MainActivity has flagged a settings request, news is turned off without
                    // a dialog and the flag is cleared. The setChecked(false) that follows changes
                    // nothing, because the toggle is already off.
                    if (((MainActivity) getContext()).openSettingsRequested) {
                        WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                        weatherNewsToggle.setChecked(false);
                        ((MainActivity) getContext()).openSettingsRequested = false;
                    } else {
                        showTurnOffNewsDialog();
                    }
                }
            }
        });

    }

    /**
     * Puts the toggle back on first. The listener sees checked while news is still enabled and
     * does nothing. Turn off then disables news and unchecks the toggle, and the listener again
     * sees matching state. Keep leaves both on.
     */
    public void showTurnOffNewsDialog() {
        weatherNewsToggle.setChecked(true);
        new MaterialDialog.Builder(getContext())
                .title(R.string.lbl_daily_weather_news)
                .content(R.string.lbl_confirm_turn_off_weather_news)
                .positiveText(R.string.txt_turn_off)
                .onPositive((dialog, which) -> {
                    WeatherNewsHelper.setWeatherNewsEnabled(getContext(), false);
                    weatherNewsToggle.setChecked(false);
                })
                .negativeText(R.string.txt_keep)
                .build()
                .show();
    }

    /**
     * After starting the lock screen service, asks for the phone state permission if it has not
     * been granted.
     */
    private void startLockScreen() {
        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        Intent lockIntent = new Intent(getActivity(), ServiceLockScreen.class);
        getActivity().startService(lockIntent);
        if (!PermissionHelper.getInstance().hasPhoneStatePermission(getContext())) {
            PermissionHelper.getInstance().requestPhoneStatePermission(getContext());
        }

    }

    /**
     * The dialog cannot be cancelled, so the user must pick Turn off or Keep, and the toggle ends
     * in a consistent state.
     */
    private void confirmLockScreenOff() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Stops the service before saving false and telling the listener, the reverse of
                // the turn-on order.
                Intent lockIntent = new Intent(getActivity(), ServiceLockScreen.class);
                getActivity().stopService(lockIntent);
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", false, getActivity());
                listener.onResult(false, "LOCK_SETTINGS");
            }
        });
        builder.setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The toggle is unchecked at this point, so setChecked(true) does change it. The
                // listener then sees the flag, clears it and returns, and the service and
                // preference are left untouched.
                ignoreChanges = true;
                lockScreenToggle.setChecked(true);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Saves false, then reads it back with a default of true, which now yields false.
     * setChecked(false) on the already unchecked toggle fires nothing, so this does not re-enter.
     */
    private void disableAutoChangeBg() {
        preferenceHelper.saveBooleanSPR("key_auto_change_bg", false, getActivity());
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", getActivity(), true));
        ((MainActivity) getActivity()).applyAutoChangeBg();
    }

    /**
     * Skips the close when setUp has not yet given a layout.
     */
    private void closeDrawer() {
        if (drawerLayout != null) {
            drawerLayout.closeDrawer(drawerView);
        }
    }

    /**
     * Each provider class gets its own list of widget ids, and each list is told that the flipper
     * view's data changed. getAppWidgetIds returns an empty array for a provider with no placed
     * widgets.
     */
    private void updateWidgets() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getContext());
        int id[] = appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), WidgetProvider.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(id, R.id.adapter_view_flipper);
        int id_dash[] = appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), NewWidgetProviderTrans.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(id_dash, R.id.adapter_view_flipper);
        int id_k[] = appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), KWidgetProvider.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(id_k, R.id.adapter_view_flipper);
        int id_k_trans[] = appWidgetManager.getAppWidgetIds(new ComponentName(getContext(), WidgetProviderTrans.class));
        appWidgetManager.notifyAppWidgetViewDataChanged(id_k_trans, R.id.adapter_view_flipper);
    }


    /**
     * Most rows close the drawer before acting, so the next screen or chooser opens over a closed
     * drawer.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llLocation:
                closeDrawer();
                // Locks the drawer closed while the location page, position 0, is shown.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                selectItem(0, true);
                break;
            case R.id.llRemoveAds:
                closeDrawer();
                showGetProDialog();
                break;
            case R.id.llMoreApp:
                closeDrawer();
                AppLinkHelper.openDeveloperPage(getContext());
                break;
            case R.id.llReportProblem:
                closeDrawer();
                // The subject is the report label, then the literal bggraph, then the version code
                // string, sent to AppData.supportEmail.
                String subject = getString(R.string.report_incorrect_st) + " bggraph" + getString(R.string.version_code);
                String content = getString(R.string.report_hint_str);
                EmailSender.sendEmail(getContext(), AppData.supportEmail, subject, content);
                break;
            case R.id.llShare:
                closeDrawer();
                AppLinkHelper.shareApp(getActivity());
                break;
            case R.id.llRate:
                closeDrawer();
                AppLinkHelper.openAppStorePage(getContext());
                break;
            case R.id.llfeedback:
                closeDrawer();
                String feedbackTitle = getString(R.string.feedback_mail_sub_str) + " bggraph" + getString(R.string.version_code);
                String feedbackContent = getString(R.string.feedback_hint_str);
                EmailSender.sendEmail(getContext(), AppData.supportEmail, feedbackTitle, feedbackContent);
                break;
            // selectItem already closes the drawer when asked to, so the closeDrawer after it
            // finds nothing left to do.
            case R.id.llHome:
                selectItem(1, true);
                closeDrawer();
                break;
            case R.id.llWeatherRadar:
                closeDrawer();
                // The radar opens only when the context really is MainActivity; otherwise the row
                // just closes the drawer.
                if (getContext() instanceof MainActivity) {
                    ((MainActivity) getContext()).openRadarForCurrentPage();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Both OK and No thanks save GET_PRO_APP_VERSION_DISABLE as true, and OK also opens the pro
     * app. Later leaves the flag as it was.
     */
    public void showGetProDialog() {
        new MaterialDialog.Builder(getActivity())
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
                })
                .build().show();
    }

    /**
     * Assigns the static drawer fields through this, so every instance sees the latest layout.
     */
    public void setUp(int fragmentId, final DrawerLayout drawerLayout, Toolbar toolbar) {
        drawerView = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;

        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                // The drawer can close or open after the fragment is detached, when getActivity
                // would return null. Returning early avoids that.
                if (!isAdded()) {
                    return;
                }

                // Rebuilds the options menu so it matches the drawer's new state.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (!isAdded()) {
                    return;
                }

                if (!learned) {
                    learned = true;
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getActivity());
                    // apply writes in the background. learned is already true in memory, so later
                    // opens skip this.
                    sp.edit().putBoolean("navigation_drawer_learned", true).apply();
                }
                getActivity().supportInvalidateOptionsMenu();
            }
        };
        // Posted so that it runs after the layout pass. The drawer icon is hidden, and the toggle
        // is synced to the drawer's current open state.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.setDrawerIndicatorEnabled(false);
                drawerToggle.syncState();
            }
        });
    }

    /**
     * Turns a host that lacks NavigationDrawerCallbacks into an exception with a clear message at
     * attach time.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement " + "NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that selectItem skips the callback while the fragment is detached.
        callbacks = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the item first. Only items it does not consume go to the default
        // handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Records the position, closes the drawer when asked and a layout exists, then reports the
     * position to the host.
     */
    public void selectItem(int position, boolean turnDrawerOff) {
        selectedPosition = position;
        if (drawerLayout != null && turnDrawerOff) {
            drawerLayout.closeDrawer(drawerView);
        }
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Sets the toggle without running its listener. If the state changes, the listener consumes
     * the flag. If not, the next line clears it. Either way the flag ends false.
     */
    @Override
    public void onResult(boolean result, String source) {
        ignoreChanges = true;
        lockScreenToggle.setChecked(result);
        ignoreChanges = false;
        lockSource = source;
    }

    /**
     * Syncs the distance toggle from the stored key. If the state differs and rememberSettings was
     * true at setup, its listener runs and writes that same value back.
     */
    @Override
    public void onLoadStart() {
        super.onLoadStart();
        distanceToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_KM_DISTANCE", getActivity())));
    }

    /**
     * Syncs the temperature toggle from the stored key. Its listener runs only when the state
     * changes.
     */
    @Override
    public void onLoadCancel() {
        super.onLoadCancel();
        temperatureToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getActivity())));
    }

    /**
     * Syncs the time format toggle from the stored key, with the same listener rule as the other
     * sync methods.
     */
    @Override
    public void onLoadFinish() {
        super.onLoadFinish();
        timeFormatToggle.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getActivity())));
    }

    /**
     * Fires at once and then repeats every (60 * 60 * 1000) / 2 = 1,800,000 ms, half an hour. The
     * service is also started directly, so the notification shows without waiting for the alarm.
     */
    private void scheduleNotifications() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(),
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                (60 * 60 * 1000) / 2, pendingIntent);
        getActivity().startService(new Intent(getActivity(), NotificationService.class));
    }

    /**
     * Builds the same intent with request code 0 that scheduleNotifications uses, so the cancel
     * matches that alarm. It then removes the notification with id 1122.
     */
    private void cancelNotifications() {
        Intent intent = new Intent(getActivity(), NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(),
                0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(pendingIntent);
        NotificationManagerCompat mNotificationManagerCompat = NotificationManagerCompat.from(getContext());
        mNotificationManagerCompat.cancel(1122);
    }

    /**
     * The three alarms share one random offset of 0 to 4 minutes and 0 to 59 seconds. For example,
     * minutes 3 and seconds 20 give 05:56:20, 11:56:20 and 17:56:20.
     */
    private void scheduleDailyAlarms() {
        cancelDailyAlarms();
        int seconds = new Random().nextInt(60);
        int minutes = new Random().nextInt(5);

        // Request codes 111, 112 and 113 keep the three alarms apart, and cancelDailyAlarms
        // cancels by those same codes.
        scheduleAlarm(111, 5, 59 - minutes, seconds);
        scheduleAlarm(112, 11, 59 - minutes, seconds);
        scheduleAlarm(113, 17, 59 - minutes, seconds);
    }

    /**
     * The start is today at the given time. A time that has already passed stays as the start, and
     * AlarmManager delivers an alarm with a past start at once. It then repeats every 86,400,000
     * ms, one day.
     */
    private void scheduleAlarm(int id, int hourOfDay, int minutes, int seconds) {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        // The service receives the scheduled hour through this extra.
        intent.putExtra("HOUR_OF_DAY", hourOfDay);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(getActivity(),
                id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                1000 * 60 * 60 * 24, pendingIntent);
    }

    /**
     * These intents carry no HOUR_OF_DAY extra, but PendingIntent matching ignores extras. Request
     * codes 111 to 113 alone pick the alarms to cancel.
     */
    private void cancelDailyAlarms() {
        Intent intent = new Intent(getActivity(), AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getActivity(), 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(getActivity(), 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * Returns early when the fragment is detached. It removes the listener before setChecked so
     * loading the stored value does not save or apply it.
     */
    public void refreshAutoChangeBg() {
        Context context = getContext();
        if (context == null) return;
        autoChangeBgToggle.setOnCheckedChangeListener(null);
        autoChangeBgToggle.setChecked(preferenceHelper.getBooleanSPR("key_auto_change_bg", context, true));
        // Replaces the listener attached in setupViews with one that behaves the same on check and
        // uncheck.
        autoChangeBgToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                if (checked) {
                    preferenceHelper.saveBooleanSPR("key_auto_change_bg", true, getActivity());
                    ((MainActivity) getActivity()).applyAutoChangeBg();
                } else {
                    disableAutoChangeBg();
                }
            }
        });
    }

    /**
     * The host learns of row selections through this: position 0 for the location row, 1 for home.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }
}
