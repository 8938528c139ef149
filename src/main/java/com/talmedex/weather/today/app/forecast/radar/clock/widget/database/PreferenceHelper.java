/*
 * Typed access to the default SharedPreferences. Booleans and objects are stored as strings and
 * ints as real ints. So a key must always be read with a getter of the kind it was written with: a
 * string getter on an int key throws ClassCastException. The boolean methods are instance methods,
 * but the class holds no state, so any new PreferenceHelper() behaves the same.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings in the default SharedPreferences. Booleans are kept as the text "true" or
 * "false", so a key saved with saveBooleanSPR reads back through getStringKey and the other way
 * round (KEY_LOCK_SCREEN, KEY_NOTIFICATION_ONGOING, KEY_DAILY_NOTIFICATION are used both ways).
 * Objects are kept as Gson JSON.
 */
public class PreferenceHelper {

    /**
     * The default file of PreferenceManager, which is shared with anything else in the app that
     * uses it.
     */
    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        // Unset gives the default; any stored text other than "true", ignoring case, reads as
        // false.
        String value = prefs(context).getString(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void saveBooleanSPR(String key, boolean value, Context context) {
        // String.valueOf writes the same text that Boolean.toString does.
        saveStringSPR(key, String.valueOf(value), context);
    }

    /** "" when unset. */
    public static String getStringKey(String key, Context context) {
        return prefs(context).getString(key, "");
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        // Returns the default only when the key is unset.
        return prefs(context).getInt(key, defaultValue);
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /** The stored object of the given type, or null when unset. */
    public static Object getObjectSPR(String key, Type type, Context context) {
        // Gson returns null for a null string; stored text that does not match the type makes Gson
        // throw JsonSyntaxException.
        return new Gson().fromJson(prefs(context).getString(key, null), type);
    }

    public static void saveObjectSPR(Object object, String key, Context context) {
        // A null object is written as the JSON text null, which reads back as null.
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /** Marks which stored weather has to be loaded again (written when the current address changes). */
    public static void saveKeyWeatherDataCurAllChange(Context context, int value) {
        // An int key, so it must be read with getIntSPR; for example IS_NEED_UPDATE_CURRENT is 1.
        saveIntSPR("KEY_WEATHER_DATA_CUR_ALL_CHANGE", value, context);
    }

    /** The key that the proxy issued for the IP lookup; "" when none. */
    public static String getApiKeyFindLocation(Context context) {
        return getStringKey("KEY_API_KEY_FIND_LOCATION", context);
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        // Stored as plain text in the same file as the other settings.
        saveStringSPR("KEY_API_KEY_FIND_LOCATION", apiKey, context);
    }

    /** The radar type chosen in the radar menu; "" when none was chosen yet. */
    public static String getRadarType(Context context) {
        return getStringKey("KEY_RADAR_TYPE", context);
    }

    public static void setRadarType(Context context, String type) {
        saveStringSPR("KEY_RADAR_TYPE", type, context);
    }

    /** JSON of the widgets' addresses (WidgetStateStore); "" when none. */
    public static String getWidgetIDUpdateDate(Context context) {
        return getStringKey("KEY_WIDGET_ID_UPDATE_DATE", context);
    }

    public static void saveWidgetIDUpdateDate(Context context, String data) {
        saveStringSPR("KEY_WIDGET_ID_UPDATE_DATE", data, context);
    }
}
