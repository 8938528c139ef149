/*
 * Runs a two-page lock screen from a Service. The first page shows a live clock, the current
 * conditions, an hourly strip and an unlock slider. The second page shows detailed readings plus
 * hourly and daily lists. Both pages are filled from the one WeatherEntity given at construction;
 * its Fahrenheit, mph and inch values are converted by unit preferences read at bind time. A
 * time-tick receiver registered in the constructor refreshes the clock views that bindClockViews
 * stores in fields, so the owner must later call unregisterTimeReceiver. The clock page's settings
 * dialog toggles the lock screen service and three daily notification alarms, saving each choice.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.adapters;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.FeatureFlags;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.Currently;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataDay;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataHour;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.AlarmService;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.ServiceLockScreen;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.NotificationChecker;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.AppData;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnItemSelectListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnViewToggleListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.OnVisibilityListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.UnlockBar;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.update.WeatherUpdateListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.error.WeatherErrorListener;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.ready.WeatherReadyListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

/**
 * Pager adapter for a fixed two pages. It also listens to the three AppData stores and receives
 * item selection from the hourly strips it creates.
 */
public class LockScreenAdapter extends PagerAdapter implements WeatherUpdateListener, WeatherErrorListener, WeatherReadyListener, OnItemSelectListener {
    /**
     * Clock views of the most recently bound clock page. updateTime writes into this field and
     * ampmText, and does nothing while either is null.
     */
    private TextView timeText;
    private TextView ampmText;
    private Callback callback;
    private Context context;
    private WeatherEntity weather;
    private OnViewToggleListener actionListener;
    private OnVisibilityListener unlockListener;
    private String locationName;
    /**
     * Target of requestDisallowInterceptTouchEvent in onItemSelected.
     */
    private ViewPager pager;
    /**
     * The weather offset, given in hours, converted to milliseconds and passed to the time
     * formatters and the hourly strip. It stays 0 when weather is null or the offset does not
     * parse.
     */
    private int timeOffset = 0;
    /**
     * Instance used only for the boolean KEY_LOCK_SCREEN flag; the other settings go through
     * static PreferenceHelper methods and are stored as strings.
     */
    private PreferenceHelper prefs = new PreferenceHelper();
    /**
     * Consulted each time the settings dialog opens and again on every change of the notification
     * toggle.
     */
    private NotificationChecker notificationChecker;

    /**
     * Receives ACTION_TIME_TICK, which the system sends once a minute, so the clock refreshes
     * without polling.
     */
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LockScreenAdapter.this.updateTime();
        }
    };

    /**
     * Registers with all three stores and for time ticks before any page exists, so updateTime can
     * run while the clock fields are still null. The Service is kept as the context for inflation,
     * preferences, alarms and the dialog.
     */
    public LockScreenAdapter(Service context,
                             WeatherEntity weather,
                             String locationName,
                             OnViewToggleListener actionListener,
                             Callback callback,
                             OnVisibilityListener unlockListener,
                             NotificationChecker notificationChecker,
                             ViewPager pager) {
        super();

        this.context = context;
        this.weather = weather;
        this.actionListener = actionListener;
        this.callback = callback;
        this.unlockListener = unlockListener;
        this.locationName = locationName;
        AppData.prefsStore.addListener(this);
        AppData.resourceStore.addListener(this);
        AppData.configStore.addListener(this);
        this.notificationChecker = notificationChecker;
        this.pager = pager;

        // ACTION_TIME_TICK is delivered only to receivers registered in code, so it is registered
        // here. It stays registered until unregisterTimeReceiver is called.
        context.registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));
        boolean featureThreeEnabled = FeatureFlags.isFeatureThreeEnabled;

        try {
            // The offset string in hours is multiplied by 3,600,000, so "5.5" gives 19,800,000 ms
            // and "-7" gives -25,200,000 ms. A string that fails to parse is swallowed and leaves
            // timeOffset at 0.
            if (null != weather)
                timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 60 * 60 * 1000);
        } catch (NumberFormatException exception) {
        }
    }

    /**
     * The owner must call this when the lock screen goes away. Unregistering twice, or before
     * registration, throws IllegalArgumentException; it is logged here instead of propagating.
     */
    public void unregisterTimeReceiver() {
        try {
            context.unregisterReceiver(timeTickReceiver);
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * This adapter is passed to each HourViewAdapter as its final argument. On selection it stops
     * the pager and its ancestors from intercepting the current gesture, so a horizontal drag in
     * an hourly strip is not taken as a page swipe.
     */
    @Override
    public void onItemSelected(View item, int position) {
        pager.requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Fixed at two, matching the two cases instantiateItem builds.
     */
    @Override
    public int getCount() {
        return 2;
    }

    /**
     * Returns the inflated page itself as the key object, which isViewFromObject compares by
     * identity. Any position other than 0 or 1 returns a blank View that is never added to the
     * container.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = new View(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Position 0 inflates the banner layout and fills it with bindClockViews. Position 1
        // inflates the home layout and fills it with bindDetailsViews. The ids looked up in each
        // bind method must exist in the layout it is actually given.
        switch (position) {
            case 0:
                view = inflater.inflate(R.layout.fragment_lock_screen_banner, null);
                assert view != null;
                container.addView(view, 0);
                // A fresh ViewHolder for each page; only the clock page's holder later caches the
                // settings dialog.
                bindClockViews(view, new ViewHolder());
                break;
            case 1:
                view = inflater.inflate(R.layout.fragment_lock_screen_home, null);
                assert view != null;
                container.addView(view, 1);
                bindDetailsViews(view, new ViewHolder());
                break;
        }
        return view;
    }

    /**
     * Fills the detail page. Nothing is bound while weather is null. Unlike bindClockViews,
     * exceptions here are not caught, so an empty daily list makes get(0) throw out of
     * instantiateItem.
     */
    private void bindDetailsViews(View convertView, final ViewHolder viewHolder) {
        if (weather != null) {
            Currently currently = weather.getCurrently();
            // Both flags are stored as strings. Boolean.parseBoolean gives false for a missing key
            // or any text other than "true" (case ignored), so Celsius and 24-hour time are the
            // defaults.
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            // listDay feeds the daily list and listHour feeds the hourly strip. daySelected is
            // fixed at 0, so the min and max shown are those of the first daily entry.
            ArrayList<DataDay> listDay = weather.getDaily().getData();
            ArrayList<DataHour> listHour = weather.getHourly().getData();
            int daySelected = 0;
            DataDay dataDay = weather.getDaily().getData().get(daySelected);

            viewHolder.topAdContainer = (LinearLayout) convertView.findViewById(R.id.ll_native_adview_lock_top);
            viewHolder.bottomAdContainer = (LinearLayout) convertView.findViewById(R.id.ll_native_adview_lock_botton);
            viewHolder.temperatureDetailsText = (TextView) convertView.findViewById(R.id.tv_temperature_lock_details);
            viewHolder.temperatureUnitDetailsText = (TextView) convertView.findViewById(R.id.tv_type_temperature_details);
            viewHolder.maxTempDetailsText = (TextView) convertView.findViewById(R.id.tv_temperature_max_lock_details);
            viewHolder.minTempDetailsText = (TextView) convertView.findViewById(R.id.tv_temperature_min_lock_details);
            viewHolder.windDetailsText = (TextView) convertView.findViewById(R.id.tv_wind_details);
            viewHolder.windSpeedDetailsText = (TextView) convertView.findViewById(R.id.tv_wind_speed_details);
            viewHolder.summaryDetailsText = (TextView) convertView.findViewById(R.id.tv_summary_details);
            viewHolder.precipIcon = (ImageView) convertView.findViewById(R.id.iv_precip_type_lock_details);
            viewHolder.dayDetailsList = (RecyclerView) convertView.findViewById(R.id.rv_day_lock_details);
            viewHolder.hourDetailsList = (RecyclerView) convertView.findViewById(R.id.rv_hour_lock_details);
            viewHolder.nameText = (TextView) convertView.findViewById(R.id.tv_name_lock);

            viewHolder.humidityText = (TextView) convertView.findViewById(R.id.tvHumidityLock);
            viewHolder.precipText = (TextView) convertView.findViewById(R.id.tvPrecipitationLock);
            viewHolder.windChillText = (TextView) convertView.findViewById(R.id.tvWindChillLock);
            viewHolder.sunriseText = (TextView) convertView.findViewById(R.id.tvSunriseLock);
            viewHolder.dewPointText = (TextView) convertView.findViewById(R.id.tvDewPointLock);
            viewHolder.cloudCoverText = (TextView) convertView.findViewById(R.id.tvCloudCoverLock);
            viewHolder.pressureText = (TextView) convertView.findViewById(R.id.tvPressureLock);
            viewHolder.sunsetText = (TextView) convertView.findViewById(R.id.tvSunsetLock);

            viewHolder.weatherIcon = (ImageView) convertView.findViewById(R.id.iv_weather_details_lock);
            viewHolder.shareButton = (ImageView) convertView.findViewById(R.id.iv_share_details_lock);
            viewHolder.rateButton = (ImageView) convertView.findViewById(R.id.iv_rate_details_lock);

            // The raw timezone goes only to DailyTemperatureAdapter; the hourly strip and
            // sunrise/sunset use timeOffset instead.
            String timeZone = weather.getTimezone();

            viewHolder.nameText.setText(locationName);
            viewHolder.nameText.setSelected(true);
            // The share and rate buttons both report to actionListener with true and do nothing
            // else here. The only difference between the two calls is the view argument.
            viewHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onToggled(v, true);
                }
            });
            viewHolder.rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onToggled(v, true);
                }
            });

            // Cloud cover and humidity arrive as fractions. For example, 0.37 becomes
            // Math.round(37.0) = 37 and shows as "37 %".
            viewHolder.cloudCoverText.setText("" + Math.round(currently.getCloudCover() * 100) + " %");

            // Both image views get the icon of the current condition; precipIcon is not given a
            // separate precipitation image.
            viewHolder.precipIcon.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
            viewHolder.weatherIcon.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));

            viewHolder.humidityText.setText("" + Math.round(currently.getHumidity() * 100) + " %");
            // Pressure unit codes work as follows. Code 0 converts to mmHg, and code 1, the
            // default, shows the raw value rounded with the hPa label. Code 2 converts to atm, and
            // any other code, such as 3, converts to mbar. Only the hPa branch rounds here.
            int pressureType = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
            if (pressureType == 0) {
                viewHolder.pressureText.setText("" + WeatherUtils.hpaToMmHg(currently.getPressure()) + " " + context.getString(R.string.mmhg_str));
            } else if (pressureType == 1) {
                viewHolder.pressureText.setText("" + Math.round(currently.getPressure()) + " " + context.getString(R.string.hpa_str));
            } else if (pressureType == 2) {
                viewHolder.pressureText.setText("" + WeatherUtils.hpaToAtm(currently.getPressure()) + " " + context.getString(R.string.atm_str));
            } else {
                viewHolder.pressureText.setText("" + WeatherUtils.hpaToMbar(currently.getPressure()) + " " + context.getString(R.string.mbar_str));
            }
            // Dew point arrives in Fahrenheit like the other temperatures, and only the Celsius
            // setting converts it. No unit label is appended.
            viewHolder.dewPointText.setText("" + Math.round(isFahrenheit ? currently.getDewPoint() : WeatherUtils.fahrenheitToCelsius(currently.getDewPoint())));
            viewHolder.summaryDetailsText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
            viewHolder.windDetailsText.setText(WeatherUtils.getWindDirection(currently.getWindBearing(), context));
            // Sunrise and sunset come from the first daily entry in seconds. Multiplying by 1000L
            // keeps the millisecond product a long. 24-hour mode formats HH:mm, and 12-hour mode
            // formats hh:mm with the AM/PM marker.
            if (!is12H) {
                viewHolder.sunriseText.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
                viewHolder.sunsetText.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "HH:mm"));
            } else {
                viewHolder.sunriseText.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "hh:mm a"));
                viewHolder.sunsetText.setText(TimeFormatter.formatTime(weather.getDaily().getData().get(0).getSunsetTime() * 1000L, timeOffset, "hh:mm a"));
            }

            // Wind speed arrives in mph. Unit 0, the default, converts to km/h; unit 1 keeps mph
            // under the mi label; any other code converts to m/s. Each result is rounded, so 9.6
            // mph at unit 1 shows 10.
            int windSpeedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
            if (windSpeedType == 0) {
                viewHolder.windSpeedDetailsText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + " " + context.getString(R.string.distance_km));
            } else if (windSpeedType == 1) {
                viewHolder.windSpeedDetailsText.setText(Math.round(currently.getWindSpeed()) + " " + context.getString(R.string.distance_mi));
            } else {
                viewHolder.windSpeedDetailsText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
            }
            // Precipitation intensity arrives in inches. Unit 0, the default, converts to mm, and
            // "#.######" drops trailing zeros and keeps up to six decimals. Other units keep
            // inches with exactly four decimals via %.4f, formatted in the default locale with no
            // space before the label.
            int precipType = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            if (precipType == 0) {
                DecimalFormat df = new DecimalFormat("#.######");
                viewHolder.precipText.setText(df.format(WeatherUtils.inchToMm(currently.getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
            } else {
                viewHolder.precipText.setText(String.format("%.4f", currently.getPrecipIntensity()) + context.getString(R.string.inch_str));
            }
            // Fahrenheit mode shows the raw values, and Celsius mode converts each one.
            // windChillText always receives the apparent temperature.
            if (isFahrenheit) {
                viewHolder.windChillText.setText(Math.round(currently.getApparentTemperature()) + "");
                viewHolder.temperatureUnitDetailsText.setText("f");
                viewHolder.temperatureDetailsText.setText(Math.round(currently.getTemperature()) + "");
                viewHolder.minTempDetailsText.setText(Math.round(dataDay.getTemperatureMin()) + "");
                viewHolder.maxTempDetailsText.setText(Math.round(dataDay.getTemperatureMax()) + "");
            } else {
                viewHolder.windChillText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getApparentTemperature())) + "");
                viewHolder.temperatureUnitDetailsText.setText("c");
                // Celsius readings from 1 to 9 get a leading zero: 41°F converts to 5 and shows
                // "05". Zero, negative values and values of 10 or more show unpadded, and
                // Fahrenheit mode never pads.
                if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                    viewHolder.temperatureDetailsText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                } else {
                    viewHolder.temperatureDetailsText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                }
                viewHolder.minTempDetailsText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())) + "");
                viewHolder.maxTempDetailsText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())) + "");
            }
            // The hourly strip is horizontal and receives this adapter as the OnItemSelectListener
            // whose onItemSelected blocks pager interception.
            HourViewAdapter hourAdapter = new HourViewAdapter(context, listHour, timeOffset, isFahrenheit, is12H, null, this);
            LinearLayoutManager linearLayoutManagerHour = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            viewHolder.hourDetailsList.setLayoutManager(linearLayoutManagerHour);
            viewHolder.hourDetailsList.setItemAnimator(new DefaultItemAnimator());
            viewHolder.hourDetailsList.setAdapter(hourAdapter);
            hourAdapter.notifyDataSetChanged();

            DailyTemperatureAdapter dailyAdapter = new DailyTemperatureAdapter(context, listDay, timeZone, isFahrenheit, null, null);
            LinearLayoutManager linearLayoutManagerDay = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
            viewHolder.dayDetailsList.setLayoutManager(linearLayoutManagerDay);
            viewHolder.dayDetailsList.setItemAnimator(new DefaultItemAnimator());
            // The daily list is vertical with nested scrolling enabled. From API 23 it also gets a
            // minimum height of 600 pixels.
            viewHolder.dayDetailsList.setNestedScrollingEnabled(true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                viewHolder.dayDetailsList.setMinimumHeight(600);
            }
            viewHolder.dayDetailsList.setAdapter(dailyAdapter);
            dailyAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the clock page. The view lookups and click, touch and unlock listeners are bound even
     * when weather is null; only the readings and the hourly strip wait for it. Any exception, for
     * example from an empty daily list, is logged, and the page stays bound only up to the failing
     * step.
     */
    private void bindClockViews(final View convertView, final ViewHolder holder) {
        try {
            boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
            boolean is12H = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));

            holder.leftContainer = (LinearLayout) convertView.findViewById(R.id.ll_native_lock_left);
            holder.summaryText = (TextView) convertView.findViewById(R.id.tv_summary_lock);
            holder.tempUnitText = (TextView) convertView.findViewById(R.id.tv_type_temperate_lock);
            holder.hourText = (TextView) convertView.findViewById(R.id.tv_time_hour_lock);
            holder.ampmText = (TextView) convertView.findViewById(R.id.tv_type_time_lock_home);
            holder.dateText = (TextView) convertView.findViewById(R.id.tv_time_day_lock);
            holder.tempText = (TextView) convertView.findViewById(R.id.tv_temperature_lock);
            holder.maxTempText = (TextView) convertView.findViewById(R.id.tv_temperature_max_lock);
            holder.minTempText = (TextView) convertView.findViewById(R.id.tv_temperature_min_lock);
            holder.windSpeedText = (TextView) convertView.findViewById(R.id.tv_wind_speed);
            holder.weatherIconHome = (ImageView) convertView.findViewById(R.id.iv_thumbnail_weather);
            holder.hourList = (RecyclerView) convertView.findViewById(R.id.rv_hour_weather);
            holder.settingsButton = (ImageView) convertView.findViewById(R.id.iv_setting_lock);
            holder.cameraButton = (ImageView) convertView.findViewById(R.id.iv_camera_lock);
            holder.addressText = (TextView) convertView.findViewById(R.id.tv_address_lock);
            holder.unlockBar = (UnlockBar) convertView.findViewById(R.id.iv_unlock);
            // Storing these views lets the time-tick receiver update them. A later bind of a clock
            // page replaces the stored views.
            timeText = holder.hourText;
            ampmText = holder.ampmText;
            // Puts the slider back at its starting state every time the page is built.
            holder.unlockBar.reset();
            holder.unlockBar.setOnUnlockListener(new UnlockBar.OnUnlockListener() {
                @Override
                public void onUnlock() {
                    if (unlockListener != null) {
                        unlockListener.onHide();
                    }
                }
            });
            // Any touch on the bar calls onShow. Returning false leaves the event to the UnlockBar
            // itself, so sliding still works.
            holder.unlockBar.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    unlockListener.onShow();
                    return false;
                }
            });
            // Notifies the listener first, then opens the dialog through this page's holder, so
            // the dialog is built once per holder and reused.
            holder.settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onToggled(v, true);
                    showSettingsDialog(holder, v);
                }
            });
            holder.cameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    actionListener.onToggled(v, true);
                }
            });
            if (weather != null) {
                Currently currently = weather.getCurrently();
                DataDay dataDay = weather.getDaily().getData().get(0);
                holder.unlockBar.setContentDescription("Gif");
                holder.addressText.setText(locationName);
                // The date comes from the device clock, not from the weather data. Calling
                // updateTime here fills the time at once instead of waiting up to a minute for the
                // first tick.
                holder.dateText.setText(TimeFormatter.getCurrentDate(context));
                holder.summaryText.setText(WeatherUtils.translateSummary(currently.getSummary(), context));
                holder.weatherIconHome.setImageResource(WeatherUtils.getWeatherIcon(currently.getIcon()));
                updateTime();
                // Uses the same unit codes as the detail page. Here km/h has no space before its
                // label, and mph uses the literal " mi/h" rather than a string resource.
                int windSpeedType = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                if (windSpeedType == 0) {
                    holder.windSpeedText.setText(Math.round(WeatherUtils.mphToKmh(currently.getWindSpeed())) + context.getString(R.string.distance_km));
                } else if (windSpeedType == 1) {
                    holder.windSpeedText.setText(Math.round(currently.getWindSpeed()) + " mi/h");
                } else {
                    holder.windSpeedText.setText(Math.round(WeatherUtils.mphToMps(currently.getWindSpeed())) + " " + context.getString(R.string.distance_mpers));
                }
                if (isFahrenheit) {
                    holder.tempText.setText(Math.round(currently.getTemperature()) + "");
                    // The max and min values are prefixed with their resource labels and have no
                    // unit letter.
                    holder.maxTempText.setText(context.getString(R.string.max_temperature) + Math.round(dataDay.getTemperatureMax()));
                    holder.minTempText.setText(context.getString(R.string.min_temperature) + Math.round(dataDay.getTemperatureMin()));
                    holder.tempUnitText.setText("f");
                } else {
                    holder.tempUnitText.setText("c");
                    // Same 1-to-9 leading-zero rule as the detail page.
                    if (Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) < 10 & Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) > 0) {
                        holder.tempText.setText("0" + Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())));
                    } else {
                        holder.tempText.setText(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "");
                    }
                    holder.maxTempText.setText(context.getString(R.string.max_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())));
                    holder.minTempText.setText(context.getString(R.string.min_temperature) + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())));
                }
                ArrayList<DataHour> listHour = weather.getHourly().getData();
                HourViewAdapter hourAdapter = new HourViewAdapter(context, listHour, timeOffset, isFahrenheit, is12H, null, this);
                LinearLayoutManager linearLayoutManagerHour = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
                holder.hourList.setLayoutManager(linearLayoutManagerHour);
                holder.hourList.setItemAnimator(new DefaultItemAnimator());
                holder.hourList.setAdapter(hourAdapter);
                hourAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Builds the dialog only on the first call for a holder. Every call then reloads both toggles
     * from preferences, attaches new listeners and shows the dialog. TYPE_SYSTEM_ALERT gives the
     * dialog its own system window, because the Service context has no activity window; showing it
     * needs the system alert window permission.
     */
    private void showSettingsDialog(final ViewHolder holder, final View convertView) {
        if (holder.settingsDialog == null) {
            holder.settingsDialog = new Dialog(context);
            holder.settingsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_rename, null);
            // requestFeature must be called before setContentView, or the platform throws
            // AndroidRuntimeException.
            holder.settingsDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            holder.settingsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            holder.settingsDialog.setContentView(view);
            holder.settingsDialog.setCancelable(true);
            WeatherUtils.setViewSize(context, view, 90, -1);
        }
        final ToggleButton tg_lock_screen = (ToggleButton) holder.settingsDialog.findViewById(R.id.tg_lock_screen_menu);
        final ToggleButton tg_notification_screen = (ToggleButton) holder.settingsDialog.findViewById(R.id.tg_notifi_screen_menu);
        final TextView tvDone = (TextView) holder.settingsDialog.findViewById(R.id.tvDoneLock);
        // Toggle states are loaded before this call attaches its listeners, so on the first open
        // loading them starts or stops nothing. The notification flag is the string "true" or
        // "false", while the lock flag is a real boolean.
        tg_notification_screen.setChecked(Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", context)));
        tg_lock_screen.setChecked(prefs.getBooleanSPR("KEY_LOCK_SCREEN", context));
        // When notifications are disabled the toggle stops accepting clicks.
        if (notificationChecker.isNotificationEnabled()) {
            tg_notification_screen.setClickable(true);
        } else {
            tg_notification_screen.setClickable(false);
        }
        tg_lock_screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Starting or stopping ServiceLockScreen and saving KEY_LOCK_SCREEN happen
                // together, so the stored flag matches the last request.
                if (isChecked) {
                    startLockService();
                    prefs.saveBooleanSPR("KEY_LOCK_SCREEN", true, context);
                } else {
                    stopLockService();
                    prefs.saveBooleanSPR("KEY_LOCK_SCREEN", false, context);
                }
            }
        });
        tg_notification_screen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // If notifications are disabled at the moment of the change, nothing is scheduled
                // or saved and a toast appears instead. The stored flag then keeps its old value
                // even though the toggle has moved.
                if (notificationChecker.isNotificationEnabled()) {
                    if (isChecked) {
                        scheduleDailyNotifications();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "true", context);
                    } else {
                        cancelAlarms();
                        PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", "false", context);
                    }
                } else {
                    Toast.makeText(context, R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }
            }
        });
        // Done reports false to actionListener, unlike the other buttons. It then dismisses the
        // dialog and broadcasts the app's unlock action.
        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onToggled(v, false);
                holder.settingsDialog.dismiss();
                sendUnlockBroadcast();
            }
        });
        holder.settingsDialog.show();
    }

    private void startLockService() {
        Intent serviceIntent = new Intent(context, ServiceLockScreen.class);
        context.startService(serviceIntent);
    }

    private void stopLockService() {
        Intent serviceIntent = new Intent(context, ServiceLockScreen.class);
        context.stopService(serviceIntent);
    }

    /**
     * Broadcasts an intent that carries only this action string and no extras.
     */
    private void sendUnlockBroadcast() {
        Intent closePopupIntent = new Intent("com.talmedex.weather.today.app.forecast.radar.clock.widget.unlock");
        context.sendBroadcast(closePopupIntent);
    }

    /**
     * Removes the page view and unregisters from all three stores each time either page is
     * destroyed. This reverses the single registration made in the constructor.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
        AppData.prefsStore.removeListener(this);
        AppData.resourceStore.removeListener(this);
        AppData.configStore.removeListener(this);
    }

    /**
     * An identity check, because instantiateItem returns the page view itself as the key.
     */
    @Override
    public boolean isViewFromObject(View arg0, Object objects) {
        return arg0 == (View) objects;
    }

    /**
     * All three alarms share one minute offset (0 to 4) and one second (0 to 59). For example,
     * nextInt(5) = 2 and nextInt(60) = 30 give 05:57:30, 11:57:30 and 17:57:30 daily. Request
     * codes 111, 112 and 113 must match the ones cancelAlarms uses.
     */
    private void scheduleDailyNotifications() {
        int randomMinute = new Random().nextInt(5);
        int randomSecond = new Random().nextInt(60);
        scheduleAlarm(111, 5, 59 - randomMinute, randomSecond);
        scheduleAlarm(112, 11, 59 - randomMinute, randomSecond);
        scheduleAlarm(113, 17, 59 - randomMinute, randomSecond);
    }

    /**
     * The randomMinute parameter receives the final minute (55 to 59), not the offset. Each alarm
     * repeats daily starting from today at that time, and the hour travels to AlarmService as the
     * HOUR_OF_DAY extra. FLAG_CANCEL_CURRENT replaces any pending intent with the same request
     * code, and a time already past today yields a past first trigger, which AlarmManager fires
     * immediately.
     */
    private void scheduleAlarm(int intentId, int time, int randomMinute, int randomSecond) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("HOUR_OF_DAY", time);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        PendingIntent alarmIntent = PendingIntent.getService(context, intentId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, time);
        cal.set(Calendar.MINUTE, randomMinute);
        cal.set(Calendar.SECOND, randomSecond);

        long firstNotification = cal.getTimeInMillis();
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, firstNotification, AlarmManager.INTERVAL_DAY, alarmIntent);
    }

    /**
     * Cancels by rebuilding pending intents for the same component with request codes 111 to 113.
     * Extras play no part in pending intent matching, so the missing HOUR_OF_DAY extra does not
     * prevent a match.
     */
    private void cancelAlarms() {
        Intent intent = new Intent(context, AlarmService.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        // cancel intent
        alarmManager.cancel(PendingIntent.getService(context, 111, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(context, 112, intent, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(context, 113, intent, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    /**
     * The three store callbacks are empty, so store changes do not alter pages that are already
     * bound.
     */
    @Override
    public void onDataUpdated() {
    }

    @Override
    public void onDataError() {
    }

    @Override
    public void onDataReady() {
    }

    /**
     * Runs on every tick and once from bindClockViews. 12-hour mode writes hh:mm and the AM/PM
     * marker separately; 24-hour mode writes HH:mm and clears the marker. The preference is reread
     * on each call, so a format change shows on the next tick.
     */
    @Override
    public void updateTime() {
        // Returns early until bindClockViews has stored the clock views. The time-tick receiver can
        // fire before any page exists.
        if (timeText == null || ampmText == null) return;

        try {
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
                String time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm");
                String am = UtilsLib.getDateTime(System.currentTimeMillis(), "a");
                timeText.setText(time);
                ampmText.setText(am);
            } else {
                timeText.setText(UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
                ampmText.setText("");
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Per-page holder of looked-up views. Each page gets its own instance, so the clock fields
     * stay null on the detail page's holder and the detail fields stay null on the clock page's
     * holder. settingsDialog is created lazily by showSettingsDialog and reused for that holder.
     */
    private class ViewHolder {
        private Dialog settingsDialog;
        LinearLayout leftContainer;
        LinearLayout topAdContainer;
        LinearLayout bottomAdContainer;
        TextView summaryText;
        TextView tempUnitText;
        TextView hourText;
        TextView ampmText;
        TextView dateText;
        TextView tempText;
        TextView maxTempText;
        TextView minTempText;
        TextView windSpeedText;
        ImageView weatherIconHome;
        RecyclerView hourList;
        ImageView settingsButton;
        ImageView cameraButton;
        TextView addressText;
        UnlockBar unlockBar;
        TextView temperatureDetailsText;
        TextView temperatureUnitDetailsText;
        TextView maxTempDetailsText;
        TextView minTempDetailsText;
        TextView windSpeedDetailsText;
        RecyclerView dayDetailsList;
        RecyclerView hourDetailsList;
        TextView windDetailsText;
        TextView summaryDetailsText;
        ImageView precipIcon;
        ImageView shareButton;
        ImageView rateButton;
        TextView nameText;
        TextView humidityText;
        TextView precipText;
        TextView windChillText;
        TextView sunriseText;
        TextView dewPointText;
        TextView cloudCoverText;
        TextView pressureText;
        TextView sunsetText;
        ImageView weatherIcon;
    }

    /**
     * An interface with no members; the instance given to the constructor is only stored.
     */
    public interface Callback {
    }
}
