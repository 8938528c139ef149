/*
 * Drives a home-screen weather widget. For each widget id it loads the address assigned to that
 * widget, fetches weather for it on a background AsyncTask, and fills RemoteViews with time, date,
 * summary, icon and temperature; when there is no address it shows a simpler empty layout. Button
 * taps come back as broadcasts to this same provider carrying an action extra and the widget id,
 * which onReceive reads to switch addresses or start a refresh through WidgetService. The 12h/24h
 * and Celsius/Fahrenheit choices live in instance fields that loadPreferences fills before views
 * are built, and refresh state is shared through static members of WidgetStateStore.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.activities.SettingActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.TimeFormatter;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataHour;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Created lazily in both updateWidget and onReceive, so either entry point can run first;
     * WeatherTask reads it from its worker thread.
     */
    private WidgetLocationManager locationNavigator;

    /**
     * Defaults until loadPreferences runs. Only the exact strings "C" and "12h" are checked, so
     * any other value selects the Fahrenheit or 24-hour branch.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";

    /**
     * Replaced on every updateWidget call. Only the latest task is referenced; earlier ones are
     * not cancelled and still bind their own widget when they finish.
     */
    private WeatherTask refreshTask = null;
    private PreferenceHelper preferences = new PreferenceHelper();

    // --------------------------------------------------------------------------------------------
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (locationNavigator == null) {
            locationNavigator = new WidgetLocationManager();
        }
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // A null result means this widget has no address, and it gets the empty layout instead of
        // weather.
        Address address = locationNavigator.loadAddress(context, 0, appWidgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget);

        if (null == address) {
            // Preferences are loaded before buildEmptyViews because that method picks its time
            // pattern from the timeFormat field.
            loadPreferences(context);
            appWidgetManager.updateAppWidget(appWidgetId, buildEmptyViews(context, appWidgetId));
            return;
        }

        // The same key is used to fetch cached weather and to check
        // WidgetStateStore.pendingAddressIds when there is no data.
        final String locationKey = WeatherUtils.buildAddressId(
                address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng()
        );

        refreshTask = new WeatherTask(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
        // The string argument is passed on to fetchWeather but never read there.
        refreshTask.execute("");
    }

    // Task to get weather data by latitude, longitude
    private class WeatherTask extends AsyncTask<String, String, WeatherEntity> {

        /**
         * Captured per task so the result is bound to the same widget, views and address that were
         * current when the task was created.
         */
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        /**
         * Runs on a worker thread. Preferences are reloaded here, so the unit and format fields
         * are set before onPostExecute binds the views.
         */
        protected WeatherEntity doInBackground(String... data) {
            return fetchWeather(data);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread. The entity may be null, and bindWidgetViews handles that by
            // requesting a refresh and showing placeholders.
            applyWeather(weatherEntity);
        }

        public WeatherTask(Context context,
                           AppWidgetManager appWidgetManager,
                           int appWidgetId,
                           RemoteViews remoteViews,
                           Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = appWidgetId;
            this.views = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }

        // load preferences, then weather data for the location key
        protected WeatherEntity fetchWeather(String... data) {
            loadPreferences(context);
            return locationNavigator.fetchWeather(context, locationKey);
        }

        // update widget
        protected void applyWeather(WeatherEntity weatherEntity) {
            bindWidgetViews(context, appWidgetManager, widgetId, views, address, locationKey, weatherEntity);
        }
    }

    /**
     * bind weather data into widget's
     *
     * @param context          context
     * @param appWidgetManager widget manager
     * @param appWidgetId      widget id to update content
     * @param remoteViews      views to update
     * @param address          address to display on wiget
     * @param locationKey      key of the address location
     * @param weatherEntity    weather data
     */
    private void bindWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                 RemoteViews remoteViews, Address address, String locationKey, WeatherEntity weatherEntity) {

        String day = TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context);

        // get TimeZone on Devie
        int timeZone = TimeZone.getDefault().getRawOffset();

        // getRawOffset excludes daylight saving, so the DST amount is added while it is in effect.
        // For example, a raw offset of 3600000 plus 3600000 DST savings gives 7200000.
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timeZone += TimeZone.getDefault().getDSTSavings();
        }

        String shortTime = TimeFormatter.formatCurrentTime(timeZone, "HH:mm");

        if (timeFormat.equals("12h")) {
            shortTime = TimeFormatter.formatCurrentTime(timeZone, "hh:mm a");
        }

        // This header time uses the device offset, not the weather location's offset.
        remoteViews.setTextViewText(R.id.tv_date_time, shortTime);
        remoteViews.setTextViewText(R.id.tv_day_widget, day);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        // Default background set first; the weather branches overwrite it once matching data is
        // found.
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        // Set only in the no-data branch when a refresh is actually sent, so the spinner shows at
        // once.
        boolean forcingRefresh = false;

        if (null != weatherEntity) {
            // Starts from the device offset so a missing or unparsable location offset still
            // yields a usable time.
            int weatherTimeZone = timeZone;
            try {
                // The offset arrives as hours in a string and is turned into milliseconds, e.g.
                // "5.5" gives 5.5 * 3600000 = 19800000. If parsing fails the device's offset stays.
                weatherTimeZone = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60
                        * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            String currentTime = TimeFormatter.formatCurrentTime(weatherTimeZone, "HH:mm");

            if (timeFormat.equals("12h")) {
                currentTime = TimeFormatter.formatCurrentTime(weatherTimeZone, "hh:mm a");
            }

            // The "yyMMddHH" pattern keeps only the clock hour, so two instants give equal keys
            // exactly when they fall in the same hour at weatherTimeZone.
            String currentHour = TimeFormatter.formatCurrentTime(weatherTimeZone, "yyMMddHH");
            // The API time is in seconds and is multiplied by 1000L to get milliseconds; the long
            // literal keeps the product from overflowing int.
            String weatherTime = TimeFormatter.formatTime(
                    weatherEntity.getCurrently().getTime() * 1000L,
                    weatherTimeZone,
                    "yyMMddHH");

            DataHour hour = null;

            // The current-conditions block is used only when its timestamp falls in the present
            // hour; otherwise the matching entry is searched for in the hourly list.
            if (weatherTime != null && currentHour.equals(weatherTime)) {
                // current data belongs to the current hour
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

                remoteViews.setTextViewText(R.id.tv_summary_widget,
                        WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));

                remoteViews.setImageViewResource(R.id.iv_weather_status_widget,
                        WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget,
                        WeatherUtils.getWidgetBackground(weatherEntity.getCurrently().getIcon()));

                // The stored temperature is passed through fahrenheitToCelsius for Celsius and
                // shown as-is for Fahrenheit. In the Celsius case it is rounded both before and
                // after conversion.
                if (temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, ""
                            + Math.round(WeatherUtils.fahrenheitToCelsius(Math
                            .round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, ""
                            + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }

                // Clears any bitmap earlier set on iv_background_widget.
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // FOR Hourly data
                ArrayList<DataHour> hourlyData = weatherEntity.getHourly().getData();

                // Linear search that takes the first non-null hourly entry whose hour key equals
                // the current one. If none matches, the views keep the address and default
                // background set above, and no refresh is requested.
                for (int i = 0; i < hourlyData.size(); i++) {
                    DataHour hourItem = hourlyData.get(i);
                    if (hourItem != null) {
                        String hourKey = TimeFormatter.formatTime(hourItem.getTime() * 1000L,
                                weatherTimeZone, "yyMMddHH");

                        if (currentHour.equals(hourKey)) {
                            hour = hourItem;
                            break;
                        }
                    }
                }

                if (hour != null) {

                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

                    remoteViews.setTextViewText(R.id.tv_summary_widget,
                            WeatherUtils.translateSummary(hour.getSummary(), context));

                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget,
                            WeatherUtils.getWeatherIcon(hour.getIcon()));
                    remoteViews.setImageViewResource(R.id.iv_default_background_widget,
                            WeatherUtils.getWidgetBackground(hour.getIcon()));

                    if (temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, ""
                                + Math.round(WeatherUtils.fahrenheitToCelsius(Math
                                .round(hour.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, ""
                                + Math.round((hour.getTemperature())));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);

                    // data older than 30 minutes
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 1800000L) {
                        requestRefresh(context, address, null);
                    }
                }
            }
        } else {
            // No cached weather. A refresh is sent unless this location key is already pending, so
            // repeated redraws do not queue duplicate requests.
            if (!WidgetStateStore.pendingAddressIds.contains(locationKey)) {
                requestRefresh(context, address, null);
                forcingRefresh = true;
            }
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");

            remoteViews.setImageViewResource(R.id.iv_weather_status_widget,
                    WeatherUtils.getWeatherIcon(""));

            remoteViews.setImageViewResource(R.id.iv_default_background_widget,
                    WeatherUtils.getWidgetBackground(""));

            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }

        // BIND EVENT FOR WIDGET'S BUTTONS
        PendingIntent pendingIntent = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        // createActionIntent appends the widget id to each action string, so these three
        // PendingIntents stay distinct per button and per widget even though all use request code
        // 0.
        PendingIntent pendingPreviousIntent = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingRefreshIntent = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget,
                pendingPreviousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget,
                pendingRefreshIntent);

        // The next and previous buttons are hidden although their click intents are bound above.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isRefreshing(appWidgetId));
        // Swaps the refresh button for its animation while WidgetStateStore marks this widget as
        // refreshing.
        if (WidgetStateStore.isRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A refresh sent a few lines up also forces the animation, whatever isRefreshing reported
        // for this widget.
        if (forcingRefresh) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // The widget id is used as the action so each widget gets its own activity PendingIntent
        // instead of sharing one under FLAG_UPDATE_CURRENT.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(com.talmedex.weather.today.app.forecast.radar.clock.widget.R.id.ll_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Both settings are stored as strings and read with Boolean.parseBoolean, so a missing value
     * or anything other than "true" (any case) gives 24-hour time and Celsius.
     */
    public void loadPreferences(Context context) {
        if (Boolean
                .parseBoolean(PreferenceHelper.getStringKey(
                        "KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (Boolean
                .parseBoolean(PreferenceHelper.getStringKey(
                        "KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Reads the timeFormat field, so callers should run loadPreferences first. The time shown here
     * is the device's current time formatted by UtilsLib.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String shortDay = TimeFormatter.formatDate(context, "EEE");
        String date = TimeFormatter.getCurrentDate(context);
        String showDate = shortDay + " " + date;

        remoteViews.setTextViewText(R.id.tv_day_widget_empty, showDate);
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);
        String timeFormat;
        if (this.timeFormat.equals("12h")) {
            timeFormat = "hh:mm a";
        } else {
            timeFormat = "HH:mm";
        }

        String currentTime = UtilsLib.getDateTime(System
                .currentTimeMillis(), timeFormat);

        remoteViews.setTextViewText(R.id.tv_time_widget_empty, currentTime);

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(widgetId));
        // This layout's intent carries the widget id extra, while the full layout's intent carries
        // the formatted address instead.
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        remoteViews.setOnClickPendingIntent(com.talmedex.weather.today.app.forecast.radar.clock.widget.R
                        .id.ll_widget_empty,
                PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }

    /**
     * Targets this provider's own class, so the broadcast returns to onReceive, and the extra key
     * matches the one onReceive reads.
     */
    private PendingIntent createActionIntent(Context context, int widgetId, String action) {
        Intent intent = new Intent(context, getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION", action);
        // Intent equality, which PendingIntent matching uses, includes the action, so appending
        // the widget id keeps one widget's intent from replacing another's.
        intent.setAction(action + String.valueOf(widgetId));

        return PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Callers pass either an address (from bindWidgetViews) or only an address id (from
     * onReceive), leaving the other null.
     */
    public void requestRefresh(Context context, Address address, String addressId) {
        Intent startWidgetService = new Intent(context, WidgetService.class);
        startWidgetService.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        startWidgetService.putExtra("ADDRESS_ENTITY", address);
        startWidgetService.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueue(context, startWidgetService);
    }

    /**
     * Runs when the first instance of this widget is added and starts WidgetService; any exception
     * is swallowed.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            WidgetService.enqueue(context, new Intent(context, WidgetService.class));
        } catch (Exception e) {
        }
    }

    /**
     * Runs when the last instance is removed. Stored widget state is cleared before the service is
     * stopped, and exceptions are swallowed so super.onDisabled still runs.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateStore.clearAll(context, getClass());
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
        }

        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget is updated inside its own try, so a failure for one id does not stop the
        // others from updating.
        for (int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != intent && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String action = "";
            // Stays -1 when the intent has no widget id extra.
            int widgetId = -1;

            if (bundle.containsKey("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION", ""));
            }

            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);
            }

            // Broadcasts without the action extra, such as the system's own widget broadcasts,
            // skip this block and are handled only by super.onReceive.
            if (!action.isEmpty()) {

                DebugLog.loge("[" + widgetId + "]: " + action);
                if (locationNavigator == null) {
                    locationNavigator = new WidgetLocationManager();
                }

                // WIDGET_NEXT
                if (action.equals("WIDGET_NEXT")) {
                    locationNavigator.nextAddress(context, widgetId);
                }

                // WIDGET_PREVIOUS
                if (action.equals("WIDGET_PREVIOUS")) {
                    locationNavigator.previousAddress(context, widgetId);
                }

                // WIDGET_REFRESH
                if (action.equals("WIDGET_REFRESH")) {
                    final String addressId = WidgetStateStore
                            .getWidgetAddressId(
                                    context, widgetId);

                    // Removing the id from the pending set lets a later redraw send a new refresh
                    // if data is still missing.
                    if (WidgetStateStore.pendingAddressIds.contains(addressId)) {
                        WidgetStateStore.pendingAddressIds.remove(addressId);
                    }
                    // The widget is marked refreshing and redrawn before the service request, so
                    // the animation appears before any data returns.
                    WidgetStateStore.setRefreshingAddress(widgetId, addressId);

                    WeatherUtils.refreshWidgets(context);

                    requestRefresh(context, null, addressId);
                }
            }

        }
        // Always called, so AppWidgetProvider still dispatches its standard actions such as
        // onUpdate, onEnabled and onDisabled.
        super.onReceive(context, intent);
    }

}
