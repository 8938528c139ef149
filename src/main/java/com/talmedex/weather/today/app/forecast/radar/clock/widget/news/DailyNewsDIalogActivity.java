/*
 * Shows current weather for the first saved address in a floating overlay window rather than in
 * the activity's own window. onCreate inflates the layout and adds it through WindowManager as an
 * overlay that takes no focus and lets outside touches pass through. It then binds views, sets up
 * the settings link and may start a banner ad. onResume fills the views from stored weather data
 * and closes the screen if anything is missing or throws. The ad result and the turn-off
 * description together decide the background height, and onDestroy takes the overlay back off the
 * WindowManager.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.news;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.d.a.a.a_2;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.FeatureFlags;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.Currently;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataDay;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.BaseApplication;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.AdsHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.customview.TextViewIos;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class DailyNewsDIalogActivity extends Activity {

    private static ArrayList<Activity> openActivities = new ArrayList<>();
    private Context context;

    private Address address;
    private WeatherEntity weatherEntity;
    private Currently currently;
    /**
     * Offset from UTC in milliseconds, used for the displayed date and clock; recomputed on every
     * updateWeatherUi.
     */
    private int utcOffsetMillis = 0;

    /**
     * Kept in a field so the ad's load callback can find it and attach it once it has loaded.
     */
    private AdView adView;

    ImageView ivBackground;
    TextView tvAddressName;
    TextView tvDate;
    TextView tvHour;
    TextView tvHourType;
    TextViewIos tvTemperature;
    TextView tvTemperatureUnit;

    ImageView ivPrecipType;
    TextView tvSummary;

    TextView tvWind;
    TextView tvRainChance;
    TextView tvMaxTemperature;
    TextView tvMinTemperature;
    TextView tvSettingsLink;

    LinearLayout adsContainer;
    LinearLayout turnOffContainer;
    LinearLayout contentContainer;
    TextView btnGotIt;
    TextView btnMoreDetails;
    View rootView;
    WindowManager windowManager;
    boolean overlayGranted;
    /**
     * Background heights in dp: standard 326 − 41 = 285 with the turn-off description shown,
     * compact 326 − 71 = 255 without it, and 90 + 13 = 103 added for an ad row.
     */
    final int heightTall = 326;
    final int heightStandard = heightTall - 41;
    final int heightCompact = heightTall - 71;
    final int heightSmall = 160;
    final int heightMedium = heightSmall + 20;
    final int heightAdRow = 90 + 13;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("CheckAct", "onCreate " + BaseApplication.isEnabled());
        // Checked before anything is inflated, so when it is true no overlay exists, and the
        // exception onDestroy then meets while removing it is caught there.
        if (BaseApplication.isEnabled()) {
            finish();
            return;
        }
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        this.context = this;
        // Inflated with no parent because it becomes the root of its own window, not part of the
        // activity's content.
        rootView = layoutInflater.inflate(R.layout.view_weather_news, null);

        int wrapContent = WindowManager.LayoutParams.WRAP_CONTENT;
        int windowType;
        // From API 26, overlay windows must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            windowType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            windowType = WindowManager.LayoutParams.TYPE_PHONE;
        }

        // NOT_FOCUSABLE keeps key input away from the overlay, NOT_TOUCH_MODAL lets touches
        // outside its bounds reach the windows behind it, WATCH_OUTSIDE_TOUCH still reports those
        // touches as outside events, and SHOW_WHEN_LOCKED lets the window appear over the lock
        // screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                wrapContent,
                wrapContent,
                windowType,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        // Before API 23 the overlay permission is granted at install time. Without it the view is
        // not added and nothing can be shown, so the activity closes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            overlayGranted = Settings.canDrawOverlays(this);
        } else {
            overlayGranted = true;
        }
        if (overlayGranted) {
            windowManager.addView(rootView, params);
        } else {
            // finish() only schedules the close; the rest of onCreate still runs against the view
            // that was never added.
            finish();
        }
        bindViews();
        a_2 htmlBuilder = new a_2();
        htmlBuilder.a().a(Color.WHITE).b(context.getString(R.string.lbl_turn_off_feature_description)).b().b(" ");
        htmlBuilder.b().a().a(Color.parseColor("#42A8D0")).b(context.getString(R.string.lbl_app_settings)).b();
        // The text built above is parsed as HTML; API 24 and later need the overload that takes
        // flags, where 0 is the legacy mode.
        String html = htmlBuilder.toString();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tvSettingsLink.setText(Html.fromHtml(html, 0));
        } else {
            tvSettingsLink.setText(Html.fromHtml(html));
        }
        // The same check picks the base height in adjustHeight, so the shown description and the
        // background height stay in step.
        if (WeatherNewsHelper.isTurnOffDescriptionAvailable(context)) {
            turnOffContainer.setVisibility(View.VISIBLE);
        } else {
            turnOffContainer.setVisibility(View.GONE);
        }
        loadAds();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so coming back to the screen shows the latest stored data and
        // the current clock time.
        updateWeatherUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The overlay was added to WindowManager directly, so it is removed here by hand; if
            // it was never added, the exception is caught and printed.
            windowManager.removeView(rootView);
            windowManager.removeViewImmediate(rootView);
            rootView = null;
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Back does nothing; the screen closes only through its buttons, the settings link, a double
     * tap on the background, or a failed data load.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Puts the loaded banner in the ad row and grows the background by heightAdRow, 103 dp; a null
     * ad changes nothing.
     */
    public void showAdView(AdView adView) {
        if (adView != null) {
            AdsHelper.attachAdView(adsContainer, adView);
            adjustHeight(heightAdRow);
        }
    }

    private void loadAds() {
        // Requested only when the feature flag is on and a network is connected; otherwise
        // adjustHeight is never called from here and the background keeps its height from the
        // layout.
        if (FeatureFlags.isFeatureThreeEnabled && UtilsLib.isNetworkConnect(context)) {
            adView = AdsHelper.createWeatherNewsBannerAd(context, new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        showAdView(adView);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    // With no ad, the background drops to the base height alone, 285 or 255 dp.
                    adjustHeight(0);
                }
            });
        }
    }

    /**
     * extraDp is extra dp added on top of the base. For example, with the description shown and
     * an ad: 285 + 103 = 388 dp. With no description and no ad: 255 dp.
     */
    public void adjustHeight(int extraDp) {
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) ivBackground.getLayoutParams();
        int baseDp;
        if (!WeatherNewsHelper.isTurnOffDescriptionAvailable(context)) {
            baseDp = heightCompact;
        } else {
            baseDp = heightStandard;
        }
        // For example, the compact base with an ad gives 255 + 103 = 358 dp, which is converted to
        // pixels for the screen's density.
        layoutParams.height = UtilsLib.convertDPtoPixel(context, baseDp + extraDp);
        ivBackground.setLayoutParams(layoutParams);
    }

    /**
     * Must run after rootView is inflated and before updateWeatherUi or adjustHeight, which read
     * these fields.
     */
    public void bindViews() {
        ivBackground = rootView.findViewById(R.id.iv_background_weather_news);
        tvAddressName = rootView.findViewById(R.id.tv_address_name);
        tvDate = rootView.findViewById(R.id.tvDate);
        tvHour = rootView.findViewById(R.id.tvHour);
        tvHourType = rootView.findViewById(R.id.tvHourType);
        tvTemperature = rootView.findViewById(R.id.tvTemperature);
        tvTemperatureUnit = rootView.findViewById(R.id.tvTypeTemperature);
        ivPrecipType = rootView.findViewById(R.id.ivPrecipType);
        tvSummary = rootView.findViewById(R.id.tvSummary);
        tvWind = rootView.findViewById(R.id.tvWind);
        tvRainChance = rootView.findViewById(R.id.tv_rain_probability);
        tvMaxTemperature = rootView.findViewById(R.id.tvMaxTemperature);
        tvMinTemperature = rootView.findViewById(R.id.tvMinTemperature);
        tvSettingsLink = rootView.findViewById(R.id.tv_link_app_settings);
        adsContainer = rootView.findViewById(R.id.ll_ads_weather_news);
        turnOffContainer = rootView.findViewById(R.id.ll_turn_off_feature);
        contentContainer = rootView.findViewById(R.id.ll_content_news);
        btnGotIt = rootView.findViewById(R.id.btn_got_it);
        btnMoreDetails = rootView.findViewById(R.id.btn_more_details);

        ivBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tapCount belongs to this instance and is never reset, so any two taps on the
                // background, however far apart, open the main screen.
                tapCount++;
                if (tapCount >= 2) {
                    openMainScreen();
                    finish();
                }

            }
        });
        tvSettingsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The app settings screen opens only when isEnabled() is false; the overlay closes
                // either way.
                if (!BaseApplication.isEnabled()) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("OPEN_APP_SETTINGS", "OPEN_APP_SETTINGS");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    context.startActivity(intent);
                }
                finish();
            }
        });
        btnGotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnMoreDetails.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // onDestroy is called directly so the overlay leaves the screen before the main
                // screen starts; a repeat removal when the system later calls onDestroy is caught
                // inside it.
                onDestroy();
                finish();
                openMainScreen();
            }
        });
    }

    private int tapCount = 0;

    private void updateWeatherUi() {
        // Only the first saved address is shown; with none saved there is nothing to display, so
        // the screen closes.
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList == null || addressList.isEmpty()) {
            finish();
            return;
        }
        try {
            address = addressList.get(0);
            String addressId = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
            // Stored data is looked up by "lat,lng", such as "40.7,-74.0"; a missing entry makes
            // getCurrently throw, and the outer catch turns that into finish().
            weatherEntity = ApplicationModules.getInstants().getWeatherData(context, addressId);
            currently = weatherEntity.getCurrently();
            DataDay dataDay = weatherEntity.getDaily().getData().get(0);

            // Get timezone
            try {
                // The offset comes in hours and may be fractional: "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000 ms. A value that does not parse leaves the previous offset in place.
                utcOffsetMillis = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (NumberFormatException e) {
            }
            // Both branches end with the offset equal to the zone's raw offset, plus its DST
            // savings when DST is in effect now. The device zone is used for the current-location
            // address and the forecast's own zone otherwise; a raw +1 h zone in summer with 1 h of
            // DST gives 7,200,000 ms.
            if (address.isCurrentAddress) {
                int offsetDevice = TimeZone.getDefault().getRawOffset();
                if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                    offsetDevice += TimeZone.getDefault().getDSTSavings();
                if (utcOffsetMillis != offsetDevice) {
                    utcOffsetMillis = offsetDevice;
                }
            } else {
                // An ID that TimeZone does not recognise yields GMT, so the offset becomes 0.
                TimeZone timeZone = TimeZone.getTimeZone(weatherEntity.getTimezone());
                //set offset
                int offsetDevice = timeZone.getRawOffset();
                if (timeZone.inDaylightTime(Calendar.getInstance().getTime()))
                    offsetDevice += timeZone.getDSTSavings();
                if (utcOffsetMillis != offsetDevice) {
                    utcOffsetMillis = offsetDevice;
                }
            }

            int iconId = WeatherUtils.getWeatherIcon(currently.getIcon());
            // A summary containing "Humid" swaps only the small icon; the background still follows
            // the icon code.
            if (currently.getSummary().contains("Humid")) {
                iconId = R.drawable.humidity;
            }
            ivBackground.setImageResource(WeatherUtils.getBackground(currently.getIcon()));
            ivPrecipType.setImageResource(iconId);

            tvDate.setText(TimeFormatter.formatDate(context, utcOffsetMillis));
            // 24-hour time is written first; with the 12-hour setting it is replaced by "hh:mm"
            // and the AM/PM marker goes into tvHourType, which is otherwise blank.
            tvHour.setText(TimeFormatter.formatCurrentTime(utcOffsetMillis, "HH:mm"));
            tvHourType.setText("");
            if (WeatherUtils.is12HourFormat(context)) {
                tvHour.setText(TimeFormatter.formatCurrentTime(utcOffsetMillis, "hh:mm"));
                tvHourType.setText(TimeFormatter.formatCurrentTime(utcOffsetMillis,"a"));
            }

            tvSummary.setText(WeatherUtils.translateSummary(currently.getSummary(), context));

            tvAddressName.setText(address.getFormatted_address());

            // Stored temperatures are in Fahrenheit and are converted only for Celsius display,
            // then rounded: 68.4 °F shows as 68 F, or as 20 C.
            if (WeatherUtils.isFahrenheit(context)) {
                tvTemperature.setText("" + Math.round(currently.getTemperature()));
                tvMinTemperature.setText("" + Math.round(dataDay.getTemperatureMin()));
                tvMaxTemperature.setText("" + Math.round(dataDay.getTemperatureMax()));
                tvTemperatureUnit.setText("F");
            } else {
                tvTemperature.setText(WeatherUtils.formatTemperature(Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()))));
                tvMinTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMin())));
                tvMaxTemperature.setText("" + Math.round(WeatherUtils.fahrenheitToCelsius(dataDay.getTemperatureMax())));
                tvTemperatureUnit.setText("C");
            }

            String speed = WeatherUtils.formatWindSpeed(context, currently.getWindSpeed());
            String dir = WeatherUtils.getWindDirection(currently.getWindBearing(), context);
            tvWind.setText(speed + ", " + dir);
            StringBuilder stringBuilder = new StringBuilder();
            // The precipitation type appears in brackets only when there is one; a probability of
            // 0.35 becomes 35, so the text reads "(type) 35%", or just "35%" after the trim.
            if (!WeatherUtils.isNoPrecipitation(context, currently.getPrecipType())) {
                stringBuilder.append("(");
                stringBuilder.append(WeatherUtils.getPrecipTypeName(context, currently.getPrecipType()));
                stringBuilder.append(")");
            }
            stringBuilder.append(" ").append(Math.round(currently.getPrecipProbability() * 100.0)).append("%");
            tvRainChance.setText(stringBuilder.toString().trim());
        } catch (Exception ex) {
            finish();
            ex.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        Log.d("CheckAct", "finish");
    }

    private void openMainScreen() {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK clears any existing task for MainActivity, so it
        // starts as the only activity in a fresh task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }


}
