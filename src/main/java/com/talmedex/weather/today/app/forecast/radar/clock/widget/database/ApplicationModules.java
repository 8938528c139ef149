/*
 * Builds the list of pages from the current location and the saved places, and stores forecasts as
 * Gson JSON in two private SharedPreferences files. One file holds full forecasts and the other
 * the per-day hourly answers. All reads and writes go through read and write, which differ only in
 * the file name. The instance holds no fields, so getInstants only hands out one lazily created
 * object.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.database;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;

import java.util.ArrayList;

/**
 * The places the pages show and the stored forecasts. A forecast is stored as JSON under its
 * place key "lat,lng" (getAddressId); a day's hours (time-machine answer) under "lat,lng,time".
 */
public class ApplicationModules {

    /** Value of saveKeyWeatherDataCurAllChange when the current address changed. */
    public static final int IS_NEED_UPDATE_CURRENT = 1;
    /**
     * Name of the SharedPreferences file for full forecasts, separate from the default settings
     * file.
     */
    public static final String WEATHER_DATA = "weather_data";
    /**
     * A separate file, so clearOldDataOfHourlyWeather can wipe it without touching full forecasts.
     */
    private static final String HOURLY_WEATHER_DATA = "hourly_weather_data";

    private static ApplicationModules instance;

    /**
     * Synchronized, so two threads calling it at once still create only one instance.
     */
    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /** The current location first (while KEY_CURRENT_LOCATION is on, even before it is known), then the saved places. */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> list = new ArrayList<>();
        // getBooleanSPR defaults to false, so with the key unset only saved places are listed.
        if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                // An empty Address, so the current-location page exists before a location has been
                // stored.
                current = new Address();
            }
            // The flag is set only on the object returned here; it is not written back to
            // KEY_OBJECT_ADDRESS.
            current.isCurrentAddress = true;
            list.add(current);
        }
        // Saved places always follow the current location, so with the current page present a
        // saved place's index here is one more than in Preference.
        list.addAll(Preference.getAddressList(context));
        return list;
    }

    /** The stored current location (KEY_OBJECT_ADDRESS), or null. */
    public static Address getCurrentAddress(Context context) {
        return (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
        }.getType(), context);
    }

    /** "lat,lng", the key the stored forecast of a place is kept under. */
    public static String getAddressId(Address address) {
        // Requires the address to have geometry and a location.
        return WeatherUtils.buildAddressId(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng());
    }

    public WeatherEntity getWeatherData(Context context, String key) {
        // Gson returns null for a null string, so a key with no stored forecast reads as null.
        return read(context, WEATHER_DATA, key);
    }

    public void saveWeatherData(Context context, String key, WeatherEntity weatherEntity) {
        write(context, WEATHER_DATA, key, weatherEntity);
    }

    public WeatherEntity getHourlyWeatherData(Context context, String key) {
        return read(context, HOURLY_WEATHER_DATA, key);
    }

    /**
     * Despite its name, time is the full key, for example "lat,lng,time", and the value is stored
     * exactly under it.
     */
    public void saveHourlyWeatherData(Context context, String time, WeatherEntity weatherEntity) {
        write(context, HOURLY_WEATHER_DATA, time, weatherEntity);
    }

    /** The days' hours are kept for one run of the app: dropped when it starts. */
    public void clearOldDataOfHourlyWeather(Context context) {
        // apply updates the in-memory copy at once and writes to disk later, so reads right after
        // see an empty file.
        context.getSharedPreferences(HOURLY_WEATHER_DATA, Context.MODE_PRIVATE).edit().clear().apply();
    }

    private WeatherEntity read(Context context, String file, String key) {
        String json = context.getSharedPreferences(file, Context.MODE_PRIVATE).getString(key, null);
        return new Gson().fromJson(json, WeatherEntity.class);
    }

    private void write(Context context, String file, String key, WeatherEntity weatherEntity) {
        // Replaces any forecast stored under the same key.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString(key, new Gson().toJson(weatherEntity)).apply();
    }
}
