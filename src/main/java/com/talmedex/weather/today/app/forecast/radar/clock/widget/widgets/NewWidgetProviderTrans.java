/*
 * Draws a weather widget on the home screen for each widget instance, showing the time, date,
 * address, summary, icon and temperature. When Android asks for an update, onUpdate reads the time
 * and temperature preferences, then updateWidget loads the widget's address and starts a
 * WeatherLoaderTask. That task reads the stored forecast off the main thread and hands it to
 * populateViews, which fills the RemoteViews and pushes them. Button taps come back as broadcasts
 * to onReceive, which moves between addresses or asks WidgetService to refresh. Refresh progress
 * and addresses awaiting data live in WidgetStateStore, which this class and the service both use.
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

public class NewWidgetProviderTrans extends AppWidgetProvider {

    /**
     * Created lazily by updateWidget or onReceive, whichever runs first; WeatherLoaderTask reads
     * it from a background thread.
     */
    private WidgetLocationManager locationManager;
    /**
     * "C" or "F", and timeFormat is "12h" or "24h". Only loadPreferences changes them, so any draw
     * on an instance where it has not run uses these defaults.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";

    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private WeatherLoaderTask loaderTask = null;

    public NewWidgetProviderTrans() {
    }

    /**
     * Slot 0 of the widget's saved addresses is loaded. With no address the empty layout is pushed
     * at once; otherwise drawing waits for WeatherLoaderTask, so the widget changes only when that
     * task finishes.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        if (locationManager == null) {
            locationManager = new WidgetLocationManager();
        }

        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        Address address = locationManager.loadAddress(context, 0, widgetId);

        RemoteViews updateViews = new RemoteViews(context.getPackageName(),
            R.layout.view_widget_new_trans);

        if (address == null) {
            updateViews = createEmptyViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, updateViews);
            return;
        }

        // The id is built from latitude and longitude, so the same place always gets the same key,
        // whichever widget shows it.
        String addressId = WeatherUtils.buildAddressId(
            address.getGeometry().getLocation().getLat(),
            address.getGeometry().getLocation().getLng());

        // A new task replaces the one held in loaderTask; an earlier task is not cancelled and
        // still draws when it finishes.
        loaderTask = new WeatherLoaderTask(context, appWidgetManager, widgetId,
            updateViews, address, addressId);
        loaderTask.execute("");
    }

    private void populateViews(Context context, AppWidgetManager appWidgetManager, int widgetId,
                               RemoteViews updateViews, Address address, String addressId,
                               WeatherEntity weatherEntity) {

        String day = TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context);
        // Raw offset plus daylight saving when it applies: a raw offset of +1 h (3,600,000 ms)
        // during summer time with 3,600,000 ms savings gives 7,200,000 ms.
        int currentGmtOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            currentGmtOffset += TimeZone.getDefault().getDSTSavings();
        }
        String currentTime24 = TimeFormatter.formatCurrentTime(currentGmtOffset, "HH:mm");
        String currentTime12H = timeFormat.equals("12h") ? TimeFormatter.formatCurrentTime(currentGmtOffset, "hh:mm a") : currentTime24;
        boolean needRefreshData = false;

        // The clock text uses the device's offset, not the forecast location's.
        updateViews.setTextViewText(R.id.tv_date_time, timeFormat.equals("12h") ? currentTime12H : currentTime24);
        updateViews.setTextViewText(R.id.tv_day_widget, day);
        updateViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        if (weatherEntity != null) {
            int weatherGmtOffset;
            try {
                // The forecast offset is a string of hours and may be fractional: "5.5" becomes
                // 5.5 * 3,600,000 = 19,800,000 ms. A null or unparsable value falls back to the
                // device's offset.
                float offsetHours = Float.parseFloat(weatherEntity.getOffset());
                offsetHours = offsetHours * 60 * 60 * 1000;
                weatherGmtOffset = (int) offsetHours;
            } catch (Exception ex) {
                DebugLog.loge(ex);
                weatherGmtOffset = currentGmtOffset;
            }

            currentTime24 = TimeFormatter.formatCurrentTime(weatherGmtOffset, "HH:mm");
            currentTime12H = timeFormat.equals("12h") ? TimeFormatter.formatCurrentTime(weatherGmtOffset, "hh:mm a") : currentTime24;

            // Both keys stop at the hour, so two times within the same hour give equal strings. A
            // mismatch means the "currently" entry is from another hour and the hourly list is
            // used.
            String hour = TimeFormatter.formatCurrentTime(weatherGmtOffset, "yyMMddHH");
            String timeHour = TimeFormatter.formatTime(weatherEntity.getCurrently().getTime() * 1000L, weatherGmtOffset, "yyMMddHH");

            // This is true when timeHour is null or differs from hour, so a missing time also goes
            // to the hourly search.
            if (timeHour == null || timeHour != null && !hour.equals(timeHour)) {
                // Lay index hien tai trong danh sach theo gio
                DataHour hourEntity = null;
                ArrayList<DataHour> hourEntities = new ArrayList<>();
                boolean foundHour = false;

                hourEntities = weatherEntity.getHourly().getData();

                // Null entries are skipped and the first entry in the same hour wins. If none
                // matches, only the address is set here and the other weather views keep what the
                // layout gives them.
                for (int i = 0; i < hourEntities.size(); i++) {
                    DataHour item = hourEntities.get(i);
                    if (item != null) {
                        String itemHour = TimeFormatter.formatTime(item.getTime() * 1000L, weatherGmtOffset, "yyMMddHH");
                        if (hour.equals(itemHour)) {
                            foundHour = true;
                            hourEntity = hourEntities.get(i);
                            break;
                        }
                    }
                }

                if (foundHour) {
                    updateViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    updateViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(hourEntity.getSummary(), context));
                    updateViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(hourEntity.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        // The temperature is rounded, passed to fahrenheitToCelsius and rounded
                        // again. For example, 71.6 becomes 72 before conversion. In "F" mode it is
                        // only rounded once.
                        updateViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(hourEntity.getTemperature()))));
                        updateViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        updateViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(hourEntity.getTemperature()));
                        updateViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    // 30 * 60 * 1000 = 1,800,000 ms. Data shown from the hourly list that is at
                    // least half an hour old triggers a refresh by address, with no id.
                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
                        startRefreshService(context, address, null);
                    }
                }
            } else {
                updateViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                updateViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                updateViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    updateViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    updateViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    updateViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    updateViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }
            }
        } else {
            // With no stored forecast, a refresh is enqueued only when no request for this address
            // id is already pending. Only then is the spinner forced on below, so repeated redraws
            // do not queue duplicate requests.
            if (!WidgetStateStore.pendingAddressIds.contains(addressId)) {
                startRefreshService(context, address, null);
                needRefreshData = true;
            }
            updateViews.setTextViewText(R.id.tv_address_widget, "--");
            updateViews.setTextViewText(R.id.tv_summary_widget, "--");
            updateViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(""));
            updateViews.setTextViewText(R.id.tv_temperature_widget, "");
            updateViews.setTextViewText(R.id.tv_temperature_type, "");
        }

        // All three use request code 0. They stay separate PendingIntents because each action
        // string includes the widget id, and FLAG_UPDATE_CURRENT refreshes their extras on every
        // draw.
        PendingIntent pendingIntentRight = createActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent pendingIntentLeft = createActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh = createActionIntent(context, widgetId, "WIDGET_REFRESH");

        updateViews.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentRight);
        updateViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentLeft);
        updateViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);

        // The next and previous buttons keep their click intents but are hidden.
        updateViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        updateViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isRefreshing(widgetId));
        // The spinner replaces the refresh button while WidgetStateStore reports this widget as
        // refreshing. It is also shown when this draw has just enqueued a fetch.
        if (WidgetStateStore.isRefreshing(widgetId)) {
            updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            updateViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (needRefreshData) {
            updateViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            updateViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intentConfigure = new Intent(context, SettingActivity.class);
        // The widget id is used as the action so each widget gets its own activity PendingIntent
        // despite the shared request code 0. Otherwise FLAG_UPDATE_CURRENT would overwrite one
        // widget's address extra with another's.
        intentConfigure.setAction(String.valueOf(widgetId));
        intentConfigure.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intentConfigure.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntentRoot = PendingIntent.getActivity(context, 0,
            intentConfigure, PendingIntent.FLAG_UPDATE_CURRENT);
        updateViews.setOnClickPendingIntent(R.id.ll_widget, pendingIntentRoot);

        appWidgetManager.updateAppWidget(widgetId, updateViews);
    }

    /**
     * Both values are stored as strings and parsed with Boolean.parseBoolean. A missing key or any
     * text other than "true" selects "24h" and "C".
     */
    public void loadPreferences(Context context) {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Uses the device clock through UtilsLib rather than the offset math in populateViews. Unlike
     * the full layout, the settings intent carries the widget id instead of an address.
     */
    public RemoteViews createEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String day = TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context);
        views.setTextViewText(R.id.tv_day_widget_empty, day);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent intentConfigure = new Intent(context, SettingActivity.class);
        intentConfigure.setAction(String.valueOf(widgetId));
        intentConfigure.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intentConfigure.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK |
            Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntentRoot = PendingIntent.getActivity(context, 0,
            intentConfigure, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntentRoot);
        return views;
    }

    private PendingIntent createActionIntent(Context context, int widgetId, String action) {
        // The broadcast targets this class, so taps arrive in onReceive. The action string is read
        // back from the custom extra, not from the intent action.
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION", action);
        // Appending the widget id keeps the PendingIntents of different widgets and buttons
        // distinct, for example "WIDGET_REFRESH" plus 5 gives "WIDGET_REFRESH5".
        intent.setAction(action + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an address (automatic refreshes from populateViews) or only an id (the
     * refresh button), and the other argument is null.
     */
    public void startRefreshService(Context context, Address address, String addressId) {
        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        serviceIntent.putExtra("ADDRESS_ENTITY", address);
        serviceIntent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueue(context, serviceIntent);
    }

    @Override
    public void onEnabled(Context context) {
        // A service request with no extras is enqueued when the first widget of this provider is
        // placed; any failure is ignored.
        super.onEnabled(context);
        try {
            Intent widgetServiceIntent = new Intent(context, WidgetService.class);
            WidgetService.enqueue(context, widgetServiceIntent);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // Widget state is cleared before the service is stopped, and the base class is called
            // only after both. Errors are swallowed so the base call always runs.
            WidgetStateStore.clearAll(context, getClass());
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                Intent widgetServiceIntent = new Intent(context, WidgetService.class);
                context.stopService(widgetServiceIntent);
            }
        } catch (Exception ex) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Preferences are read once per batch, so every widget in the batch uses the same units
        // and clock format.
        loadPreferences(context);
        for (int id : appWidgetIds) {
            // Each widget is wrapped separately so a failure on one id does not stop the rest from
            // updating.
            try {
                updateWidget(context, appWidgetManager, id);
            } catch (Exception ex) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class sends standard widget broadcasts on to onUpdate, onEnabled and onDisabled
        // first. The custom handling below runs only for intents that carry the action extra.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            String action = "";
            // -1 stays when the id extra is absent. If the key is present, a non-int value reads
            // as 0.
            int widgetId = -1;
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION", ""));
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }
            // An empty action means a standard broadcast, already handled by the base class.
            if (!action.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + action);
                if (locationManager == null) {
                    locationManager = new WidgetLocationManager();
                }
                if (action.equals("WIDGET_NEXT")) {
                    // Next and previous change which address the widget points to; they do not
                    // redraw it here.
                    locationManager.nextAddress(context, widgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    locationManager.previousAddress(context, widgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // Dropping the address from the pending set lets the next populate enqueue
                    // again. The widget is marked refreshing and redrawn (spinner) before the
                    // service is asked for fresh data by id only.
                    String addressId = WidgetStateStore.getWidgetAddressId(context, widgetId);
                    if (WidgetStateStore.pendingAddressIds.contains(addressId)) {
                        WidgetStateStore.pendingAddressIds.remove(addressId);
                    }
                    WidgetStateStore.setRefreshingAddress(widgetId, addressId);
                    WeatherUtils.refreshWidgets(context);
                    startRefreshService(context, null, addressId);
                }
            }
        }
    }

    /**
     * Holds what populateViews needs so the forecast can be read off the main thread and the
     * widget drawn once the read completes.
     */
    private class WeatherLoaderTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherLoaderTask(Context context, AppWidgetManager appWidgetManager, int widgetId,
                                RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // The "" argument from execute is ignored. A null result goes to populateViews, which
            // shows placeholders and may enqueue a fetch.
            return locationManager.fetchWeather(context, addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread once doInBackground returns.
            onWeatherLoaded(weatherEntity);
        }

        protected void onWeatherLoaded(WeatherEntity weatherEntity) {
            populateViews(context, appWidgetManager, widgetId, views, address, addressId, weatherEntity);
        }
    }
}
