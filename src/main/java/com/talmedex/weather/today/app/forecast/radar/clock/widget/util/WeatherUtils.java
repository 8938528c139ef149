/*
 * Collects stateless helpers for the weather screens: request encoding, conversions from the
 * forecast's own units, text formatting, icon and background lookup by icon name, preference
 * reads, and system tasks such as widget refresh, alarms and service checks. The only shared state
 * is loadingDialog, a single loading dialog that showLoadingDialog replaces and hideLoadingDialog
 * clears. The preference helpers read through PreferenceHelper, so the settings screens and these
 * readers must use the same keys. notifyDataUpdated is the one call that passes a data change on
 * to the widgets and the ongoing notification.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.ImageView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.Precipitation;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.Pressure;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.WindSpeed;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.news.ScreenStateReceiver;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.LockScreen;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.NotificationService;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.KWidgetProvider;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.NewWidgetProviderTrans;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetProvider;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetProviderTrans;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Helpers of the weather screens. The forecast's units are °F, mph, in/h and hPa; times are epoch
 * seconds unless a parameter says millis.
 */
public class WeatherUtils {

    /**
     * Eight compass points in clockwise order, 45 degrees apart, indexed by getWindDirection.
     */
    private static final String[] DIRECTIONS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    /**
     * One dialog at a time across all callers; null when none is showing.
     */
    private static MaterialDialog loadingDialog;

    /** The proxy's param: URL-safe Base64 (no wrapping) of the UTF-8 request. */
    public static String encodeParam(String request) {
        // URL_SAFE swaps + and / for - and _, and NO_WRAP drops the line breaks Base64 adds by
        // default, so the result fits one query value; the = padding is kept.
        return Base64.encodeToString(request.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The proxy answers in plain text. */
    public static String decodeResponse(String body) {
        return body;
    }

    public static String encodeUrl(String text) {
        try {
            // Form encoding: a b&c becomes a+b%26c. UTF-8 is always supported, so the fallback to
            // the raw text is not reached in practice.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return text;
        }
    }

    /** The forecast answer parsed, or null when it is no forecast. */
    public static WeatherEntity parseWeather(String json) {
        return JsonUtils.fromJson(json, WeatherEntity.class);
    }

    public static double fahrenheitToCelsius(double fahrenheit) {
        // 50 °F gives (50 - 32) * 5 / 9 = 10 °C; the argument is a double, so no integer division
        // happens.
        return (fahrenheit - 32) * 5 / 9;
    }

    public static double mphToKmh(double mph) {
        // 1.609344 km per mile: 10 mph is about 16.09 km/h.
        return mph * 1.609344;
    }

    public static double mphToMps(double mph) {
        // 0.44704 m/s per mph: 10 mph is about 4.47 m/s.
        return mph * 0.44704;
    }

    public static double inchToMm(double inch) {
        return inch * 25.4;
    }

    public static long hpaToMmHg(double hpa) {
        // 1013 hPa * 0.750062 = 759.81, which rounds to 760 mmHg.
        return Math.round(hpa * 0.750062);
    }

    public static double hpaToAtm(double hpa) {
        // Kept to two decimals: 1013 hPa gives 0.99975, times 100 rounds to 100, so the result is
        // 1.0 atm.
        return Math.round(hpa * 0.000986923 * 100) / 100.0;
    }

    /** 1 hPa is 1 mbar: the value rounded. */
    public static long hpaToMbar(double hpa) {
        return Math.round(hpa);
    }

    /** 1 to 9 get a leading zero, as on the home page. */
    public static String formatTemperature(long temperature) {
        // 12 stays 12; 0 and negatives get no zero, so -3 stays -3.
        return (temperature > 0 && temperature < 10 ? "0" : "") + temperature;
    }

    /** In the unit of key_wind_speed_unit: 0 km/h, 1 mph, else m/s. */
    public static String formatWindSpeed(Context context, double mph) {
        // The stored unit defaults to 0, km/h, when it is not set.
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 0) {
            // Rounded after converting: 10 mph becomes 16.09 and shows as 16 with the km label.
            return Math.round(mphToKmh(mph)) + " " + context.getString(R.string.distance_km);
        } else if (unit == 1) {
            return Math.round(mph) + " " + context.getString(R.string.MPH);
        }
        return Math.round(mphToMps(mph)) + " " + context.getString(R.string.distance_mpers);
    }

    public static String getWindDirection(double bearing, Context context) {
        // bearing / 45 rounded picks the nearest point, and % 8 folds 360 back to N. For example,
        // 350 gives 7.78, rounded 8, index 0, N; 100 gives 2.22, index 2, E. Expects bearings from
        // 0 to 360.
        return DIRECTIONS[(int) Math.round(bearing / 45) % 8];
    }

    /** The forecast's summary; no translations are shipped, so it is shown as sent. */
    public static String translateSummary(String summary, Context context) {
        return summary == null ? "" : summary;
    }

    public static boolean isNoPrecipitation(Context context, String precipType) {
        return precipType == null || precipType.isEmpty() || precipType.equals("none");
    }

    /** "rain" gives "Rain". */
    public static String getPrecipTypeName(Context context, String precipType) {
        // Needs a non-empty string; toUpperCase uses the default locale.
        return precipType.substring(0, 1).toUpperCase() + precipType.substring(1);
    }

    /** A time in the zone of the forecast (its timezone id). */
    public static String formatDateTime(long millis, String timezoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        // No id means the device zone; an id TimeZone does not know makes it fall back to GMT.
        format.setTimeZone(timezoneId == null ? TimeZone.getDefault() : TimeZone.getTimeZone(timezoneId));
        return format.format(new Date(millis));
    }

    public static String getPrecipitationUnitName(Context context, Precipitation unit) {
        // Each unit name is the unit's own getValue text; the Context is not used.
        return unit.getValue();
    }

    public static String getPressureUnitName(Context context, Pressure unit) {
        return unit.getValue();
    }

    public static String getWindSpeedUnitName(Context context, WindSpeed unit) {
        return unit.getValue();
    }

    /** The icon of the forecast's icon name (clear-day, rain, ...). */
    public static int getWeatherIcon(String icon) {
        // Switching on a null String throws, so null is mapped to the empty string, which falls to
        // the default like any unknown name, including cloudy.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "rain":
                return R.drawable.ic_weather_rain;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "sleet":
                return R.drawable.ic_weather_sleet;
            case "wind":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            default:
                return R.drawable.ic_weather_cloudy;
        }
    }

    /** The page background of the forecast's icon name. */
    public static int getBackground(String icon) {
        // cloudy, fog, wind and partly-cloudy-day share one background, while unknown names and
        // null get bg1 instead.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
            case "partly-cloudy-night":
                return R.drawable.bg_night;
            case "rain":
            case "sleet":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            case "cloudy":
            case "fog":
            case "wind":
            case "partly-cloudy-day":
                return R.drawable.bg_cloudy;
            default:
                return R.drawable.bg1;
        }
    }

    /** The widget background of the forecast's icon name. */
    public static int getWidgetBackground(String icon) {
        // Cloudy, fog, wind, unknown names and null all use the partly-cloudy-day background.
        switch (icon == null ? "" : icon) {
            case "clear-day":
                return R.drawable.clear_day_widget_bg;
            case "clear-night":
            case "partly-cloudy-night":
                return R.drawable.clear_night_widget_bg;
            case "rain":
            case "sleet":
                return R.drawable.rain_widget_bg;
            case "snow":
                return R.drawable.snow_widget_bg;
            default:
                return R.drawable.partly_cloudy_day_widget_bg;
        }
    }

    /** "lat,lng": the key of a place's stored forecast. */
    public static String buildAddressId(double latitude, double longitude) {
        // Uses Java's double text, so (10, 20.5) gives 10.0,20.5; ids compared against it must use
        // the same form.
        return latitude + "," + longitude;
    }

    /** The stored place (current location or saved) whose key is id, or null. */
    public static Address getAddressById(Context context, String id) {
        for (Address address : ApplicationModules.getAddressList(context)) {
            // Places without geometry are skipped before their id is built; the first match wins.
            if (address.getGeometry() != null && ApplicationModules.getAddressId(address).equals(id)) {
                return address;
            }
        }
        return null;
    }

    public static boolean isFahrenheit(Context context) {
        // Stored as text: only true, in any letter case, parses to true, so a missing key reads as
        // false.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    public static boolean is12HourFormat(Context context) {
        // Same text parsing: a missing key gives the 24-hour form.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /** The geocoded address in full; otherwise the short "region, country". */
    public static boolean isFullAddressEnabled(Context context) {
        return new PreferenceHelper().getBooleanSPR("KEY_FULL_ADDRESS", context);
    }

    /** The overlay permission screen for the lock screen; the answer comes back with code 1102. */
    public static void requestOverlayPermission(Activity activity) {
        // Below Android 6.0 apps hold the overlay right from install, so nothing is started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), 1102);
        }
    }

    public static void stopLockScreen(Context context) {
        // Stopping a service that is not running does nothing.
        context.stopService(new Intent(context, LockScreen.class));
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares full class names; on recent Android versions this list holds only the app's own
        // services, which is enough for checking its own classes.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 asks for the basic info only; a missing package throws
            // NameNotFoundException, which means false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Either GPS or the network provider counts as on.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /** The daily news at 7:00 (ScreenStateReceiver, request code 1, as WeatherNewsHelper cancels it). */
    public static void setWeatherNewsAlarm(Context context) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // If 7:00 today has passed, for example at 8:30, the first run moves to 7:00 tomorrow; at
        // 6:00 it stays today.
        if (calendar.getTimeInMillis() < System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // FLAG_UPDATE_CURRENT with the fixed code 1 reuses one PendingIntent, so calling this
        // again replaces the alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1,
                new Intent(context, ScreenStateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP wakes the device; the alarm then repeats every 24 hours from the first time.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /** Told whether a detail screen covers the pages; nothing here needs it. */
    public static void setFragmentShown(Context context, boolean shown) {
    }

    /** Asks the four widget kinds to redraw. */
    public static void refreshWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        // Each provider gets its own explicit broadcast with only its ids; a kind with no widgets
        // placed gets an empty id array.
        Class<?>[] providers = {WidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class, KWidgetProvider.class};
        for (Class<?> provider : providers) {
            Intent intent = new Intent(context, provider);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(new ComponentName(context, provider)));
            context.sendBroadcast(intent);
        }
    }

    /** Places or forecasts changed: the widgets and the ongoing notification show them again. */
    public static void notifyDataUpdated(Context context) {
        refreshWidgets(context);
        // The ongoing notification service is started only when that option is on; widgets are
        // refreshed either way.
        if (new PreferenceHelper().getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }

    /** The radar page keeps its settings in cookies. */
    public static void prepareRadar(Context context) {
        // CookieManager is process-wide, so this turns cookies on for every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(true);
    }

    public static MaterialDialog createMaterialDialog(Context context) {
        // Indeterminate progress with the generic loading text; showLoadingDialog replaces that
        // text.
        return new MaterialDialog.Builder(context)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .build();
    }

    public static void showLoadingDialog(Context context, String message) {
        // Closes any dialog left from an earlier call first, so at most one is open.
        hideLoadingDialog();
        loadingDialog = createMaterialDialog(context);
        loadingDialog.setContent(message);
        loadingDialog.show();
    }

    public static void hideLoadingDialog() {
        // Only a showing dialog is dismissed, but the reference is cleared either way.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        loadingDialog = null;
    }

    public static void setColorBackground(Context context, int colorRes, ImageView view) {
        // Resolves the color resource to its value before setting it; colorRes must be a color,
        // not a drawable.
        view.setBackgroundColor(ContextCompat.getColor(context, colorRes));
    }

    /** Sizes a dialog's view in percent of the screen; -1 leaves that side as it is. */
    public static void setViewSize(Context context, View view, int widthPercent, int heightPercent) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // The view must already have layout params, or setting the width fails.
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Multiplying before dividing keeps precision: 1080 px wide at 90 % gives 972. Zero or
        // negative percents leave that side unchanged.
        if (widthPercent > 0) {
            params.width = metrics.widthPixels * widthPercent / 100;
        }
        if (heightPercent > 0) {
            params.height = metrics.heightPixels * heightPercent / 100;
        }
        view.setLayoutParams(params);
    }
}
