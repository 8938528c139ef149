/*
 * Static helpers that keep the weather-news feature's saved state. PreferenceHelper stores the
 * enabled flag and the show count that hides the turn-off hint. The last show date goes to its own
 * SharedPreferences file. Changing the flag posts an event and also schedules or cancels the alarm
 * broadcast aimed at ScreenStateReceiver.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.Event;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class WeatherNewsHelper {

  private static String weatherNewsPrefsName = "FLAG_SHOW_WEATHER_NEWS_KEY";

  public static void saveShowNewsDate(Context context) {
    // The date is stored as day/month/year text, and commit writes it synchronously before
    // returning.
    String showDate = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
    SharedPreferences sharedPreferences = context.getSharedPreferences(weatherNewsPrefsName, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sharedPreferences.edit();
    editor.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", showDate);
    editor.commit();
  }

  public static void incrementTurnOffCount(Context context) {
    // A missing count reads as 0, so the first show stores 1.
    PreferenceHelper.saveIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context, 0) + 1, context);
  }

  public static boolean isTurnOffDescriptionAvailable(Context context) {
    int count = PreferenceHelper.getIntSPR("com.utilityCOUNT_TURN_OFF_DESCRIPTION", context, 0);
    // Counts 0 through 9 return true; from 10 on the hint stays hidden.
    if (count >= 10) {
      return false;
    }
    return true;
  }

  public static void setWeatherNewsEnabled(Context context, boolean isEnable) {
    new PreferenceHelper().saveBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", isEnable, context);
    // The event is posted for both true and false, before the alarm is changed.
    EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
    if (isEnable) {
      WeatherUtils.setWeatherNewsAlarm(context);
    } else {
      AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      // Cancelling works only if this matches the scheduled PendingIntent: request code 1 and an
      // equal intent for ScreenStateReceiver. Extras are ignored in that comparison.
      PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, new Intent(context, ScreenStateReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
      alarmManager.cancel(pendingIntent);
    }
  }

  public static boolean isWeatherNewsEnabled(Context context) {
    // The default is true when nothing is saved.
    return new PreferenceHelper().getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", context, true);
  }
}
