/*
 * Drives a home-screen weather widget. onUpdate first reads the time and unit preferences; then,
 * for each widget, it resolves the stored place, loads its weather on an AsyncTask and binds date,
 * time, place, summary, icon and temperature into a RemoteViews. The current reading is shown when
 * it falls in the present hour at the place's offset; otherwise the matching hourly entry is
 * shown. Missing weather, or hourly data older than 30 minutes, enqueues a reload on
 * WidgetTransService. The next, previous and refresh buttons broadcast back to this class, and
 * onReceive turns them into moves through the address list or a forced reload, with
 * WidgetStateStore holding the per-widget position and refreshing flags.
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
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {

    /**
     * Display settings read by bindWeatherViews and createEmptyViews. They keep these defaults
     * until updateUnitSettings runs, which onUpdate does before drawing.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    /**
     * Created lazily by both updateWidget and onReceive, so either path works whichever runs first
     * on this instance.
     */
    private WidgetLocationManager locationManager;

    public WidgetProviderTrans() {
    }

    private PreferenceHelper prefs = new PreferenceHelper();

    /**
     * Splits a widget update across threads. doInBackground reads the weather off the main thread,
     * and onPostExecute, which AsyncTask runs on the main thread, builds and pushes the views
     * using everything captured in the constructor.
     */
    private class WeatherLoadTask extends AsyncTask {
        private Context context;
        private AppWidgetManager manager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherLoadTask(Context context, AppWidgetManager manager, int appWidgetId,
                               RemoteViews remoteViews, Address address, String addressId) {
            this.context = context;
            this.manager = manager;
            this.widgetId = appWidgetId;
            this.views = remoteViews;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadWeather((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyWeather((WeatherEntity) o);
        }

        protected WeatherEntity loadWeather(String... position) {
            return locationManager.fetchWeather(context, addressId);
        }

        protected void applyWeather(WeatherEntity entity) {
            bindWeatherViews(context, manager, widgetId, views, address, addressId, entity);
        }
    }

    /**
     * Holds only the most recently started task; each updateWidget call replaces it.
     */
    private WeatherLoadTask loadTask = null;

    public void updateWidget(Context context, AppWidgetManager manager, int appWidgetId) {
        if (locationManager == null)
            locationManager = new WidgetLocationManager();

        prefs.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // Reads the widget's stored index and lets loadAddress clamp and save it, so the -1 of a
        // widget with no entry yet starts it on the first place.
        Address address = locationManager.loadAddress(context, WidgetStateStore.getWidgetAddressPosition(context, appWidgetId), appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        // Null means no places are saved, so the empty layout with its settings link is pushed
        // instead of loading weather.
        if (address == null) {
            RemoteViews emptyView = createEmptyViews(context, appWidgetId);
            manager.updateAppWidget(appWidgetId, emptyView);
        } else {
            String addressId = WeatherUtils.buildAddressId(
                    address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());

            loadTask = new WeatherLoadTask(context, manager, appWidgetId, views, address, addressId);
            // The update finishes asynchronously; this method returns before the views are pushed.
            loadTask.execute(new String[]{""});
        }
    }

    private void bindWeatherViews(Context context, AppWidgetManager manager, int appWidgetId,
                                  RemoteViews views, Address address, String addressId, WeatherEntity entity) {

        String day = TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context);
        // Device offset from UTC in milliseconds, including daylight saving when it is in force
        // now. It drives the clock and is the fallback when the weather's offset can't be parsed.
        int timeZone = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            timeZone += TimeZone.getDefault().getDSTSavings();
        }
        String dateFormat12 = "hh:mm a";
        String dateFormat24 = "HH:mm";
        String time = TimeFormatter.formatCurrentTime(timeZone, "HH:mm");
        // Only the exact value "12h" selects the 12-hour pattern; any other value shows 24-hour
        // time.
        if (timeFormat.equals("12h")) {
            time = TimeFormatter.formatCurrentTime(timeZone, "hh:mm a");
        }

        views.setTextViewText(R.id.tv_date_time, time);
        views.setTextViewText(R.id.tv_day_widget, day);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        boolean enableLoadWeather = false;
        if (entity != null) {
            int offset = timeZone;
            try {
                // The weather's offset is in hours and may be fractional: "5.5" gives 5.5 ×
                // 3,600,000 = 19,800,000 ms. The hour keys below use the place's own offset, not
                // the device's.
                offset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception ex) {
                DebugLog.loge(ex);
                offset = timeZone;
            }
            String time2 = TimeFormatter.formatCurrentTime(offset, dateFormat24);
            if (timeFormat.equals("12h")) {
                time2 = TimeFormatter.formatCurrentTime(offset, dateFormat12);
            }
            // Keys in yyMMddHH form compare two instants by calendar hour: readings at 10:05 and
            // 10:55 on the same day share a key, while 10:55 and 11:05 don't.
            String currentHour = TimeFormatter.formatCurrentTime(offset, "yyMMddHH");

            // The reading's time is in seconds and is scaled to milliseconds before formatting.
            String timeUpdate = TimeFormatter.formatTime(entity.getCurrently().getTime() * 1000L,
                    offset, "yyMMddHH");
            // A current reading from this very hour is shown directly; a null key counts as stale.
            if (timeUpdate != null && currentHour.equals(timeUpdate)) {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(entity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(entity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // For Celsius, the temperature is rounded, passed to
                    // WeatherUtils.fahrenheitToCelsius and rounded again; for Fahrenheit it is
                    // only rounded. The unit label goes in a separate view.
                    String value = "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(entity.getCurrently().getTemperature())));
                    views.setTextViewText(R.id.tv_temperature_widget, value);
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    String value = "" + Math.round(entity.getCurrently().getTemperature());
                    views.setTextViewText(R.id.tv_temperature_widget, value);
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                // Clears any bitmap background set on this view.
                views.setImageViewBitmap(R.id.iv_background_widget, null);

            } else {
                // Current data is stale: look for the hourly entry of the current hour
                ArrayList<DataHour> hourlyData = entity.getHourly().getData();
                boolean hasDataUpdate = false;
                DataHour lastHour = null;
                // Takes the first hourly entry whose hour key matches the present hour, skipping
                // null entries. If none matches, only the date, time and address set above are
                // written.
                for (int i = 0; i < hourlyData.size(); i++) {
                    DataHour hour = hourlyData.get(i);
                    if (hour != null && currentHour.equals(TimeFormatter.formatTime(hour.getTime() * 1000L,
                            offset, "yyMMddHH"))) {
                        lastHour = hour;
                        hasDataUpdate = true;
                        break;
                    }
                }
                if (hasDataUpdate) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(lastHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(lastHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        String value = "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(lastHour.getTemperature())));
                        views.setTextViewText(R.id.tv_temperature_widget, value);
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        String value = "" + Math.round(lastHour.getTemperature());
                        views.setTextViewText(R.id.tv_temperature_widget, value);
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                    // Stored data older than 30 minutes: request a reload
                    if (System.currentTimeMillis() - entity.getUpdatedTime() >= 1800000L) {
                        // Sends the place rather than an id, and the widget still shows this
                        // hour's values while the service reloads.
                        WidgetProviderTrans.this.requestRefresh(context, address, null);
                    }
                }
            }
        }

        // No stored weather: a load is requested unless the address id is in pendingAddressIds,
        // and only then is the spinner forced on below. Placeholders fill the text, and the
        // default icon and background come from an empty icon key.
        if (entity == null) {
            if (!WidgetStateStore.pendingAddressIds.contains(addressId)) {
                WidgetProviderTrans.this.requestRefresh(context, address, null);
                enableLoadWeather = true;
            }

            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget,
                    WeatherUtils.getWeatherIcon(""));

            views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackground(""));

            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");

        }

        // Each button broadcasts back to this class with the widget id and action as extras.
        // createActionIntent also puts the widget id into the intent action, so buttons of
        // different widgets don't collapse into one PendingIntent.
        PendingIntent piNext = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent piPrevious = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent piRefresh = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, piNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, piPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, piRefresh);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isRefreshing(appWidgetId));
        // A widget counts as refreshing while WidgetStateStore holds a non-empty address id for
        // it, and the spinner image then replaces the refresh button.
        if (WidgetStateStore.isRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // A load just requested here shows the spinner even if the widget isn't flagged as
        // refreshing.
        if (enableLoadWeather) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }


        Intent intent = new Intent(context, SettingActivity.class);
        // Setting the widget id as the action makes each widget's settings PendingIntent distinct.
        // PendingIntent matching ignores extras, so without it FLAG_UPDATE_CURRENT would overwrite
        // another widget's address extra.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.ll_widget, pIntent);


        // Pushes the finished views; all the earlier setters only changed the local RemoteViews.
        manager.updateAppWidget(appWidgetId, views);
    }

    public void updateUnitSettings(Context context) {
        // Both settings are strings read with parseBoolean, so only a case-insensitive "true"
        // turns them on; any other value gives 24-hour time or Celsius.
        boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        if (is12Hour) {
            this.timeFormat = "12h";
        } else {
            this.timeFormat = "24h";
        }

        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        if (isFahrenheit) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }
    }

    /**
     * Layout for a widget with no saved places: date and time, plus a tap target that opens
     * SettingActivity with the widget id. It uses timeFormat as last set by updateUnitSettings.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String dayName = TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context);
        views.setTextViewText(R.id.tv_day_widget_empty, dayName);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        views.setOnClickPendingIntent(R.id.ll_widget_empty, pIntent);

        return views;
    }

    /**
     * Builds a button broadcast. Appending the widget id to the intent action keeps each widget's
     * buttons separate, while the bare action travels in the extra that onReceive reads; for
     * example, WIDGET_NEXT for widget 12 has the action WIDGET_NEXT12.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, this.getClass());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Enqueues a reload on WidgetTransService. Callers here pass either a place with a null id or
     * an id with a null place.
     */
    public void requestRefresh(Context context, Address address, String addressId) {
        Intent intent = new Intent(context, WidgetTransService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetTransService.enqueue(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            // When the first widget of this kind is added, background work starts with a plain
            // intent that carries no refresh extras.
            WidgetTransService.enqueue(context, new Intent(context, WidgetTransService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }

    }

    @Override
    public void onDisabled(Context context) {
        try {
            // Drops stored state only for widgets of this kind, then stops the service if it is
            // running. Errors are logged so that super.onDisabled still runs.
            WidgetStateStore.clearAll(context, getClass());
            if (WeatherUtils.isServiceRunning(context, WidgetTransService.class))
                context.stopService(new Intent(context, WidgetTransService.class));
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        super.onDisabled(context);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Unit and clock settings are read once, before any widget is drawn.
        this.updateUnitSettings(context);
        int N = appWidgetIds.length;
        for (int i = 0; i < N; i++) {
            int appWidgetId = appWidgetIds[i];
            // A failure on one widget is swallowed so the rest still update.
            try {
                this.updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ex) {
            }
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class dispatches standard widget broadcasts such as updates; the code below
        // handles only the button intents.
        super.onReceive(context, intent);
        if (intent == null || intent.getExtras() == null)
            return;

        Bundle bundle = intent.getExtras();
        String widgetAction = "";
        int appWidgetId = -1;

        if (bundle.containsKey("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION")) {
            widgetAction = String.valueOf(bundle.getString("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION", ""));
        }

        if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        }

        // Intents without the action extra stop here, including system widget broadcasts that
        // carry other extras.
        if (widgetAction.isEmpty()) {
            return;
        }

        DebugLog.loge("[" + appWidgetId + "]: " + widgetAction);

        if (locationManager == null) {
            locationManager = new WidgetLocationManager();
        }

        // Both moves save the new index and redraw all widgets through
        // WeatherUtils.refreshWidgets.
        if (widgetAction.equals("WIDGET_NEXT")) {
            locationManager.nextAddress(context, appWidgetId);
        }
        if (widgetAction.equals("WIDGET_PREVIOUS")) {
            locationManager.previousAddress(context, appWidgetId);
        }
        if (widgetAction.equals("WIDGET_REFRESH")) {


            // Reloads the place the widget last saved; an id missing from storage comes back as an
            // empty string.
            String addressId = WidgetStateStore.getWidgetAddressId(context, appWidgetId);

            // Removing the id from pendingAddressIds lets a later bind with no stored weather
            // request a load again.
            if (WidgetStateStore.pendingAddressIds.contains(addressId)) {
                WidgetStateStore.pendingAddressIds.remove(addressId);
            }
            // Flags the widget and redraws first, so the spinner shows before the reload is
            // enqueued.
            WidgetStateStore.setRefreshingAddress(appWidgetId, addressId);
            WeatherUtils.refreshWidgets(context);

            requestRefresh(context, null, addressId);
        }
    }

}
