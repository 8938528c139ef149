/*
 * IntentService that, when started with an HOUR_OF_DAY extra during the last minutes of that hour,
 * refreshes a weather notification for one stored address. refreshWeather picks the address, shows
 * cached weather at once, and sends a NOTIFI_WEATHER request when the cache is older than 15
 * minutes and the network is up. The response reaches onSuccess, which runs WeatherFetchTask to
 * parse, timestamp and cache the data before reposting the notification. The fields weather,
 * address and addressTitle are shared by refreshWeather, showWeatherNotification and the task, and
 * notification id 1100 is used both to post and to cancel.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.Currently;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.WeatherRequest;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.ResultCallback;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, ResultCallback {

    /**
     * Weather shown in the notification
     */
    private WeatherEntity weather;
    /**
     * Holds at most one running parse task; onSuccess cancels the previous one before starting a
     * new one, and a cancelled AsyncTask skips onPostExecute, so it does not repost the
     * notification.
     */
    private WeatherFetchTask fetchTask;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Starts as an empty Address, but refreshWeather sets it to null before each lookup;
     * WeatherFetchTask reads it later to build the cache key.
     */
    private Address address = new Address();
    /**
     * Formatted address of the chosen location, used as the notification title and as the channel
     * name; it is only set when the address has a geometry location.
     */
    private String addressTitle;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without the HOUR_OF_DAY extra are ignored, so no refresh happens.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            // The hour and minute come from the clock formatted as "HH" and "mm" strings, which
            // are parsed to ints.
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int minute = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + minute);
            // Refreshes only within the last minutes of the requested hour, where the alarms are
            // set (hh:55-59). For example, with hour 7, 07:57 refreshes but 07:50 or 08:02 do
            // nothing. Both values are 0–23 because of the "HH" pattern.
            if (hour == currentHour && minute >= 55) {
                refreshWeather();
            }
        }
    }

    /**
     * Posts nothing when weather is null. The text defaults to Celsius through
     * WeatherUtils.fahrenheitToCelsius. It switches to the raw value with °F when the stored
     * string parses as "true", ignoring case; a missing value parses as false. Math.round rounds
     * half up, so 71.6 shows as "72°F".
     */
    private void showWeatherNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        // NEW_TASK is needed to start an activity from a service context; CLEAR_TOP reuses an
        // existing MainActivity by clearing activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (weather != null) {

            Currently currently = weather.getCurrently();
            String content = Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature())) + "°C (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this))) {
                content = Math.round(currently.getTemperature()) + "°F (" + WeatherUtils.translateSummary(currently.getSummary(), this) + ")";
            }

            int notificationIcon = WeatherUtils.getWeatherIcon(currently.getIcon());
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Notification.Builder builder;
            // From API 26 a notification needs a channel. Every channel whose id differs from the
            // current one is deleted, then the current channel is created. Calling
            // createNotificationChannel with an id that already exists is allowed, so this runs on
            // every post.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = addressTitle;
                String description = addressTitle;
                // If listing or deleting channels fails, the error is only printed and the
                // notification is still built and posted.
                try {
                    List<NotificationChannel> channels = notificationManager.getNotificationChannels();
                    for (NotificationChannel channel : channels) {
                        if (!"com.talmedex.weather.today.app.forecast.radar.clock.widget_Notification_weather_1.57.188"
                                .equals(channel.getId())) {
                            notificationManager.deleteNotificationChannel(channel.getId());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // IMPORTANCE_LOW shows the notification without sound on API 26 and later;
                // setDefaults below only takes effect on older versions.
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel mChannel = new NotificationChannel("com.talmedex.weather.today.app.forecast.radar.clock.widget_Notification_weather_1.57.188", name, importance);
                builder = new Notification.Builder(this, "com.talmedex.weather.today.app.forecast.radar.clock.widget_Notification_weather_1.57.188");
                notificationManager.createNotificationChannel(mChannel);
            } else {
                builder = new Notification.Builder(this);
            }

            // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent for this
            // request, so tapping opens MainActivity with the latest intent.
            Notification notification = builder.setContentIntent(PendingIntent.getActivity
                    (this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(addressTitle)
                    .setContentText(content)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(notificationIcon).build();

            // The fixed id 1100 makes each post replace the previous notification; refreshWeather
            // cancels the same id when no address is found.
            notificationManager.notify(1100, notification);
        }
    }

    /**
     * Chooses the address from the KEY_CURRENT_LOCATION flag. When the flag is set, the stored
     * KEY_OBJECT_ADDRESS object is deserialized with the TypeToken; otherwise the first saved
     * address is used. When no address is found, the notification is cancelled.
     */
    private void refreshWeather() {
        boolean current = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type mType = new TypeToken<Address>() {
        }.getType();
        // Reset so that an address from an earlier run is not reused when none is found now.
        address = null;
        if (current) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", mType, this);
        } else {
            List addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() != 0) {
                address = (Address) addressList.get(0);
            }

        }

        if (address == null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(1100);
        }

        if (address != null) {
            // An address without a geometry location does nothing: the notification is neither
            // updated nor cancelled.
            if (address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                addressTitle = address.getFormatted_address();
                double latitude = address.getGeometry().getLocation().getLat();
                double longitude = address.getGeometry().getLocation().getLng();
                // The cache key is "lat,lng" built from the doubles' text, for example 21.0285 and
                // 105.8542 give "21.0285,105.8542". WeatherFetchTask saves under the same format,
                // so the entry is found again.
                String location = latitude + "," + longitude;

                WeatherEntity cacheWeather = ApplicationModules.getInstants().getWeatherData(this, location);
                weather = cacheWeather;
                // Cached weather is shown first even if it is stale; with no cache, weather is
                // null and nothing is posted.
                showWeatherNotification();
                // The limit 15 * 60 * 1000 is 900000 ms. Data updated 10 minutes ago (600000 ms)
                // is used as it is; data 20 minutes old triggers a request.
                if (cacheWeather != null && System.currentTimeMillis() - cacheWeather.getUpdatedTime() < 15 * 60 * 1000) {
                    //Khoang 15p moi update
                    DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(cacheWeather.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                } else {
                    // Without a network connection, the notification keeps whatever cached weather
                    // was just shown.
                    if (UtilsLib.isNetworkConnect(this)) {
                        // The request reports back to this service, and onSuccess only acts on
                        // this request type.
                        WeatherRequest request = new WeatherRequest(RequestType.NOTIFI_WEATHER, this);
                        request.getWeatherData(latitude, longitude, 0L);
                    }
                }
            }
        }
    }

    @Override
    public void onSuccess(RequestType request, String result, String module) {
        // Only NOTIFI_WEATHER responses are parsed, off the main thread, by a new
        // WeatherFetchTask.
        if (request.equals(RequestType.NOTIFI_WEATHER)) {
            if (fetchTask != null) {
                fetchTask.cancel(true);
                fetchTask = null;
            }

            fetchTask = new WeatherFetchTask(this, result);
            // The argument is passed through to fetchWeather, which does not read it.
            fetchTask.execute("");
        }
    }

    /**
     * Request errors are ignored, so the notification keeps the cached content shown earlier.
     */
    @Override
    public void onError(RequestType request, int statusCode, String message) {

    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * Parses a response, stores it in the cache and then refreshes the notification. The field
     * response holds the response text passed from onSuccess; the outer address is reached as
     * AlarmService.this.address.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Context used when saving the parsed weather to the cache.
         */
        Context context;
        String response;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        /**
         * Runs on a background thread; onPostExecute then runs on the main thread with the result.
         */
        protected Boolean doInBackground(String... args) {
            return fetchWeather(args);
        }

        protected void onPostExecute(Boolean result) {
            notifyWeatherLoaded(result);
        }

        /**
         * Overwrites the outer weather field and returns true in every case. When parsing yields
         * null, the field becomes null, so the later showWeatherNotification call posts nothing
         * and the earlier notification stays.
         */
        protected Boolean fetchWeather(String... args) {
            weather = WeatherUtils.parseWeather(response);
            if (weather != null) {
                // The timestamp lets the 15-minute check in refreshWeather treat this data as
                // fresh on later runs.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (AlarmService.this.address != null) {
                    weather.setAddressFormatted(AlarmService.this.address.getFormatted_address());
                    // If reading the geometry throws, the error is only printed and the weather is
                    // shown but not cached.
                    try {
                        double latitude = AlarmService.this.address.getGeometry().getLocation().getLat();
                        double longitude = AlarmService.this.address.getGeometry().getLocation().getLng();
                        String location = latitude + "," + longitude;
                        ApplicationModules.getInstants().saveWeatherData(context, location, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            return true;
        }

        protected void notifyWeatherLoaded(Boolean result) {
            // Reposts the notification from the weather field set by fetchWeather; the result
            // argument is not used.
            showWeatherNotification();
        }
    }
}
