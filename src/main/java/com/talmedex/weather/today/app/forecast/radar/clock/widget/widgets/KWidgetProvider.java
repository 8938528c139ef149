/*
 * Draws an Android home-screen weather widget for one saved address per widget. onUpdate reads the
 * time and unit preferences into fields, then calls updateWidget for each id. updateWidget either
 * pushes an empty layout at once or starts a WeatherLoadTask, which fetches weather on a worker
 * thread and hands the result to bindViews on the main thread. bindViews fills and pushes the
 * views, and wires button taps as broadcasts back to this provider with the action in an extra.
 * onReceive handles those actions; a refresh marks the widget as refreshing, redraws, and queues
 * WidgetService by address id.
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
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataDay;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.DataHour;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class KWidgetProvider extends AppWidgetProvider {
  /**
   * Created lazily by updateWidget and onReceive. It loads a widget's address, fetches its weather
   * and steps between addresses.
   */
  private WidgetLocationManager navigator;
  /**
   * Either "C" or "F", set by loadPreferences. If bindViews runs on an instance where
   * loadPreferences was never called, the default is Celsius.
   */
  private String temperatureUnit = "C";
  /**
   * Either "12h" or "24h", set by loadPreferences. It defaults to 12-hour output in the same way
   * as the unit above.
   */
  private String timeFormat = "12h";
  /**
   * Each updateWidget call replaces this reference without cancelling the earlier task, so several
   * tasks can be running at once.
   */
  private KWidgetProvider.WeatherLoadTask loadTask = null;
  private PreferenceHelper preferenceHelper = new PreferenceHelper();

  /**
   * Resolves the address for widget id with navigator.loadAddress, passing 0 as the first index.
   * The placeholder path finishes at once; the weather path finishes later, when the task calls
   * bindViews.
   */
  public void updateWidget(Context context, AppWidgetManager appWidgetManager, int id) {
    if (this.navigator == null) {
      this.navigator = new WidgetLocationManager();
    }
    this.preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
    Address address = this.navigator.loadAddress(context, 0, id);
    // Built before the task starts and carried inside it, so bindViews fills this same RemoteViews
    // instance.
    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_kwidget);
    // With no address there is nothing to fetch. The empty layout is pushed and no task starts.
    if (address == null) {
      appWidgetManager.updateAppWidget(id, createEmptyViews(context, id));
      return;
    }
    double lat = address.getGeometry().getLocation().getLat();
    double lng = address.getGeometry().getLocation().getLng();
    // This key is used both for the weather lookup in fetchWeather and for the pendingAddressIds
    // check in bindViews.
    String locationKey = WeatherUtils.buildAddressId(lat, lng);
    this.loadTask = new KWidgetProvider.WeatherLoadTask(context, appWidgetManager, id, remoteViews, address, locationKey);
    // The single empty-string argument is never read, because loadWeather takes its location from
    // the key field.
    this.loadTask.execute(new String[]{""});
  }

  /**
   * Uses a raw AsyncTask. doInBackground runs fetchWeather off the main thread, and onPostExecute
   * passes the result, which may be null, to bindViews. The constructor captures every argument
   * because bindViews is reached through the outer instance.
   */
  private class WeatherLoadTask extends AsyncTask {
    private Context context;
    private AppWidgetManager manager;
    private Address address;
    private String key;
    private int widgetId;
    private RemoteViews views;

    public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int id, RemoteViews view, Address mAddress, String locationKey) {
      this.context = context;
      this.manager = appWidgetManager;
      this.widgetId = id;
      this.views = view;
      this.address = mAddress;
      this.key = locationKey;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      return loadWeather((String[]) params);
    }

    protected WeatherEntity loadWeather(String... placeId) {
      return KWidgetProvider.this.navigator.fetchWeather(this.context, this.key);
    }

    @Override
    protected void onPostExecute(Object weather) {
      // A null result passes straight through the cast and selects the placeholder branch in
      // bindViews.
      showWeather((WeatherEntity) weather);
    }

    protected void showWeather(WeatherEntity weatherEntity) {
      KWidgetProvider.this.bindViews(this.context, this.manager, this.widgetId, this.views, this.address, this.key, weatherEntity);
    }
  }

  /**
   * Sets the header first. Then it shows either the weather or placeholders, and after that the
   * click intents and refresh-icon state. The views are pushed to appWidgetManager only as the
   * very last step.
   */
  private void bindViews(Context context, AppWidgetManager appWidgetManager, int id, RemoteViews views, Address address, String key, WeatherEntity weatherEntity) {
    boolean isRefresh = false;
    // The header is the short weekday name, then a space, then the current date, for example "Mon
    // " followed by the date.
    String day = TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context);
    TimeZone timeZone = TimeZone.getDefault();
    // The device offset is the zone's raw offset plus the DST savings when DST is active. For
    // example, a raw offset of 3,600,000 ms with 3,600,000 ms savings gives 7,200,000 ms.
    int deviceOffset = timeZone.getRawOffset();
    boolean inDaylightTime = timeZone.inDaylightTime(Calendar.getInstance().getTime());
    if (inDaylightTime) {
      deviceOffset += timeZone.getDSTSavings();
    }
    TimeFormatter.formatCurrentTime(deviceOffset, "HH:mm");
    views.setTextViewText(R.id.tv_day_widget, day);
    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
    if (weatherEntity != null) {
      // Both keys are formatted only to the hour, so a reading taken at 14:05 matches a clock of
      // 14:50 on the same day. The reading's time is in seconds and is multiplied by 1000 to get
      // milliseconds.
      String nowKey = TimeFormatter.formatCurrentTime(deviceOffset, "yyMMddHH");
      String currentlyKey = TimeFormatter.formatTime(weatherEntity.getCurrently().getTime() * 1000L, deviceOffset, "yyMMddHH");
      // Humidity is a fraction: 0.63 becomes "63%".
      views.setTextViewText(R.id.hudimity, Math.round(weatherEntity.getCurrently().getHumidity() * 100.0) + "%");
      // Unit preference 0 shows millimetres converted from the stored inch value, with
      // DecimalFormat keeping up to six decimals and no trailing zeros (12.7 shows as "12.7"). Any
      // other value appends the inch string directly to the raw value.
      int precipitationIn = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
      if (precipitationIn == 0) {
        String value = new DecimalFormat("#.######").format(WeatherUtils.inchToMm(weatherEntity.getCurrently().getPrecipIntensity())) + " " + context.getString(R.string.mm_str);
        views.setTextViewText(R.id.precipitation, value);
      } else {
        views.setTextViewText(R.id.precipitation, weatherEntity.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str));
      }
      int offset = 0;
      try {
        // The offset string is in hours: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms. A parse
        // failure is logged and leaves 0.
        offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
      } catch (Exception e) {
        DebugLog.loge(e);
      }
      // Whether or not the parsed value matched, the offset used from here on equals deviceOffset.
      if (offset != deviceOffset) {
        offset = deviceOffset;
      }
      if (this.timeFormat.equals("12h")) {
        views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "hh:mm a").toUpperCase());
      } else {
        views.setTextViewText(R.id.updated_time, UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "HH:mm").toUpperCase());
      }
      // The six-hour strip is filled before the branch below, so it is set whether the current
      // block or the hourly fallback is used.
      bindHourlyViews(views, weatherEntity, offset);
      // When the current reading falls in the device's current hour, its summary, icon and
      // temperature are shown, along with the min and max from the first daily entry.
      if (currentlyKey != null && nowKey.equals(currentlyKey)) {
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
        views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(weatherEntity.getCurrently().getIcon()));
        if (this.temperatureUnit.equals("C")) {
          // The Fahrenheit reading is rounded before conversion, and the converted result is
          // rounded again. For example, 71.6 becomes 72, which is then converted and rounded.
          views.setTextViewText(R.id.tv_temperature_widget, String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature())))));
          views.setTextViewText(R.id.tv_temperature_type, "° C");
          ArrayList<DataDay> dataDay = weatherEntity.getDaily().getData();
          // Index 0 of the daily list is treated as today, so the list must hold at least one
          // entry.
          DataDay day1 = dataDay.get(0);
          views.setTextViewText(R.id.min_temp, Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(day1.getTemperatureMin()))) + "°C");
          views.setTextViewText(R.id.max_temp, Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(day1.getTemperatureMax()))) + "°C");
        } else {
          views.setTextViewText(R.id.tv_temperature_widget, String.valueOf(Math.round(weatherEntity.getCurrently().getTemperature())));
          views.setTextViewText(R.id.tv_temperature_type, "° F");
          ArrayList<DataDay> dataDay = weatherEntity.getDaily().getData();
          DataDay day1 = dataDay.get(0);
          views.setTextViewText(R.id.min_temp, Math.round(day1.getTemperatureMin()) + "°F");
          views.setTextViewText(R.id.max_temp, Math.round(day1.getTemperatureMax()) + "°F");
        }
      } else {
        // Current conditions belong to another hour: use the hourly entry for the current hour
        DataHour hour = null;
        // A linear scan for the hourly entry whose hour key equals nowKey, skipping null entries.
        // If nothing matches, the summary, icon and temperature are not set on this pass.
        int index = 0;
        while (true) {
          if (index >= weatherEntity.getHourly().getData().size()) {
            break;
          }
          DataHour hourItem = weatherEntity.getHourly().getData().get(index);
          if (hourItem != null && nowKey.equals(TimeFormatter.formatTime(hourItem.getTime() * 1000L, offset, "yyMMddHH"))) {
            hour = hourItem;
            break;
          }
          index++;
        }
        if (hour != null) {
          views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
          views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(hour.getSummary(), context));
          views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(hour.getIcon()));
          if (this.temperatureUnit.equals("C")) {
            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.fahrenheitToCelsius(Math.round(hour.getTemperature()))));
            views.setTextViewText(R.id.tv_temperature_type, "° C");
          } else {
            views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(hour.getTemperature()));
            views.setTextViewText(R.id.tv_temperature_type, "° F");
          }
          // Only in this fallback branch, data whose updated time is at least 1,800,000 ms (30
          // minutes) old queues a service refresh for the Address.
          if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= 30 * 60 * 1000) {
            startWidgetService(context, address,null);
          }
        }
      }
    } else {
      // The service is queued only when this key is not already pending, so a waiting location is
      // not queued twice. isRefresh then forces the spinner to show further down.
      if (!WidgetStateStore.pendingAddressIds.contains(key)) {
        startWidgetService(context, address, null);
        isRefresh = true;
      }
      views.setTextViewText(R.id.tv_address_widget, "--");
      views.setTextViewText(R.id.tv_summary_widget, "--");
      views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIcon(""));
      views.setTextViewText(R.id.tv_temperature_widget, "");
      views.setTextViewText(R.id.tv_temperature_type, "");
    }
    // Each intent broadcasts back to this provider, and onReceive reads the plain action from the
    // extra.
    PendingIntent nextIntent = createActionIntent(context, id, "WIDGET_NEXT");
    PendingIntent prevIntent = createActionIntent(context, id, "WIDGET_PREVIOUS");
    PendingIntent refIntent = createActionIntent(context, id, "WIDGET_REFRESH");
    views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
    views.setOnClickPendingIntent(R.id.iv_previous_widget, prevIntent);
    views.setOnClickPendingIntent(R.id.iv_refresh_widget, refIntent);
    // Next and previous are hidden in this layout, though their click intents stay attached.
    views.setViewVisibility(R.id.iv_next_widget, View.GONE);
    views.setViewVisibility(R.id.iv_previous_widget, View.GONE);
    DebugLog.loge("isWidgetRefreshing: " + WidgetStateStore.isRefreshing(id));
    // The refresh button and its animation take opposite visibilities based on the stored
    // per-widget flag. A service queued just above overrides this and shows the animation.
    if (WidgetStateStore.isRefreshing(id)) {
      views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
      views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
    } else {
      views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
      views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
    }
    if (isRefresh) {
      views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
      views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
    }
    Intent intent = new Intent(context, SettingActivity.class);
    // Every activity PendingIntent here uses request code 0, and intent equality ignores extras.
    // Setting the action to the widget id keeps each widget's intent separate, and
    // FLAG_UPDATE_CURRENT refreshes the location extra.
    intent.setAction(String.valueOf(id));
    intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    views.setOnClickPendingIntent(R.id.main_view, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    appWidgetManager.updateAppWidget(id, views);
  }

  public void loadPreferences(Context context) {
    // Both flags are stored as strings. Boolean.parseBoolean returns false for null or anything
    // other than "true" (any case), which selects 24-hour time and Celsius.
    boolean timeformat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    if (timeformat) {
      this.timeFormat = "12h";
    } else {
      this.timeFormat = "24h";
    }
    boolean tempFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    if (tempFormat) {
      this.temperatureUnit = "F";
    } else {
      this.temperatureUnit = "C";
    }
  }

  /**
   * Builds a separate empty layout showing today's date and the current time in the chosen format.
   * A tap opens SettingActivity with the widget id as an extra. Unlike bindViews, it does not add
   * FLAG_ACTIVITY_CLEAR_TASK.
   */
  public RemoteViews createEmptyViews(Context context, int id) {
    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
    views.setTextViewText(R.id.tv_day_widget_empty, TimeFormatter.formatDate(context, "EEE") + " " + TimeFormatter.getCurrentDate(context));
    if (this.timeFormat.equals("12h")) {
      views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
    } else {
      views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
    }
    Intent intent = new Intent(context, SettingActivity.class);
    intent.setAction(String.valueOf(id));
    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    views.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    return views;
  }

  /**
   * The extra carries the plain action, while the Intent action is the action plus the id, for
   * example "WIDGET_REFRESH7". Since every broadcast uses request code 0, this keeps each button
   * of each widget a distinct PendingIntent.
   */
  private PendingIntent createActionIntent(Context context, int mAppWidgetId, String action) {
    Intent mIntent = new Intent(context, getClass());
    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
    mIntent.putExtra("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION", action);
    mIntent.setAction(action + String.valueOf(mAppWidgetId));
    return PendingIntent.getBroadcast(context, 0, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Callers pass either an Address (from bindViews, with a null id) or an address id (from a
   * refresh tap, with a null Address).
   */
  public void startWidgetService(Context context, Address address, String addressId) {
    Intent intent = new Intent(context, WidgetService.class);
    intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
    intent.putExtra("ADDRESS_ENTITY", address);
    intent.putExtra("ADDRESS_ENTITY_ID", addressId);
    WidgetService.enqueue(context, intent);
  }

  @Override
  public void onEnabled(Context context) {
    super.onEnabled(context);
    try {
      WidgetService.enqueue(context, new Intent(context, WidgetService.class));
    } catch (Exception e) {
    }
  }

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
    loadPreferences(context);
    for (int id : appWidgetIds) {
      try {
        updateWidget(context, appWidgetManager, id);
      } catch (Exception e) {
      }
    }
    super.onUpdate(context, appWidgetManager, appWidgetIds);
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    // The superclass call comes first so the standard widget broadcasts still dispatch to
    // onUpdate, onEnabled and onDisabled. Only intents with a non-empty action extra are handled
    // below.
    super.onReceive(context, intent);
    if (intent != null && intent.getExtras() != null) {
      Bundle bundle = intent.getExtras();
      String action = "";
      // Stays -1 when the id extra is absent. getInt returns 0 if the key exists but does not hold
      // an int.
      int mAppWidgetId = -1;
      if (bundle.containsKey("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION")) {
        action = String.valueOf(bundle.getString("com.talmedex.weather.today.app.forecast.radar.clock.widgetWIDGET_ACTION", ""));
      }
      if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
        mAppWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
      }
      if (!action.isEmpty()) {
        DebugLog.loge("[" + mAppWidgetId + "]: " + action);
        if (this.navigator == null) {
          this.navigator = new WidgetLocationManager();
        }
        if (action.equals("WIDGET_NEXT")) {
          this.navigator.nextAddress(context, mAppWidgetId);
        }
        if (action.equals("WIDGET_PREVIOUS")) {
          this.navigator.previousAddress(context, mAppWidgetId);
        }
        if (action.equals("WIDGET_REFRESH")) {
          // Removing the address id from the pending set lets bindViews queue it again later. The
          // widget is then marked as refreshing for that address.
          String addressId = WidgetStateStore.getWidgetAddressId(context, mAppWidgetId);
          if (WidgetStateStore.pendingAddressIds.contains(addressId)) {
            WidgetStateStore.pendingAddressIds.remove(addressId);
          }
          WidgetStateStore.setRefreshingAddress(mAppWidgetId, addressId);
          // The redraw shows the spinner before the service is queued, and the refresh is keyed by
          // address id rather than an Address object.
          WeatherUtils.refreshWidgets(context);
          startWidgetService(context, null, addressId);
        }
      }
    }
  }

  /**
   * Fills six fixed slots from hourly entries 0 to 5, so the hourly list needs at least six items.
   * For 12-hour time, dots are stripped before uppercasing, so "p.m." becomes "PM". Unlike the
   * current temperature, each hourly Celsius value is converted without rounding first.
   */
  private void bindHourlyViews(RemoteViews views, WeatherEntity weatherEntity, int offset) {
    int[] images = {R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6};
    int[] time = {R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4, R.id.time_5, R.id.time_6};
    int[] temp = {R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6};
    ArrayList<DataHour> hourlyData = weatherEntity.getHourly().getData();
    for (int i = 0; i < images.length; i++) {
      if (this.timeFormat.equals("12h")) {
        views.setTextViewText(time[i], TimeFormatter.formatTime(hourlyData.get(i).getTime() * 1000L, offset, "hh:mma").replaceAll("\\.", "").toUpperCase());
      } else {
        views.setTextViewText(time[i], TimeFormatter.formatTime(hourlyData.get(i).getTime() * 1000L, offset, "HH:mm").toUpperCase());
      }
      if (this.temperatureUnit.equals("C")) {
        views.setTextViewText(temp[i], String.valueOf(Math.round(WeatherUtils.fahrenheitToCelsius(hourlyData.get(i).getTemperature()))) + "°C");
      } else {
        views.setTextViewText(temp[i], String.valueOf(Math.round(hourlyData.get(i).getTemperature())) + "°F");
      }
      views.setImageViewResource(images[i], WeatherUtils.getWeatherIcon(hourlyData.get(i).getIcon()));
    }
  }
}
