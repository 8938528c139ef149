/*
 * Keeps an ongoing weather notification for one place up to date. Each intent runs
 * loadAddressAndFetch, which picks either the saved current-location address or the first saved
 * address. CachedWeatherTask then reads cached weather under that place's "lat,lng" key into the
 * shared currentWeather field and sends a WeatherRequest when the cache is empty or at least 15
 * minutes old. onSuccess hands the answer to WeatherFetchTask, which parses it, redraws and saves
 * it under the same key. The notification is posted under the fixed id 1122, which is also the id
 * cancelled when no address is found or the ongoing preference is off.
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
import android.util.Log;
import android.widget.RemoteViews;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.MainActivity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.Preference;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.Currently;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.ResultCallback;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.WeatherRequest;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.NotificationChecker;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class NotificationService extends IntentService implements Response.ErrorListener, ResultCallback {
    /**
     * Only the newest parse task is referenced; onSuccess cancels the previous one before storing
     * a new one.
     */
    private WeatherFetchTask weatherFetchTask;
    /**
     * Set from the chosen address and shown as the address text; on Android O and later it is also
     * the channel's visible name.
     */
    private String formattedAddress;
    /**
     * Reassigned on every loadAddressAndFetch; WeatherFetchTask reads it again later to build the
     * cache key it saves under.
     */
    private Address address = new Address();
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Written by CachedWeatherTask from the cache and by WeatherFetchTask after a successful
     * parse, and read by showNotification; a failed parse leaves the previous value in place.
     */
    private WeatherEntity currentWeather;

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The intent's contents are not read; every start repeats the same load.
        loadAddressAndFetch();
    }

    /**
     * Ends without posting when no usable address exists: a null address cancels the notification,
     * while an address lacking geometry or location just returns and leaves any earlier
     * notification up.
     */
    public void loadAddressAndFetch() {
        boolean currentLoc = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Gson type token so the stored JSON is read back as an Address.
        Type type = new TypeToken<Address>() {
        }.getType();
        // Cleared first so a missing preference or an empty list gives null rather than the
        // address from an earlier run.
        address = null;
        if (currentLoc) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            // With current location off, the first saved address is the one shown.
            List<Address> addresses = Preference.getAddressList(this);
            if (addresses != null && addresses.size() > 0) {
                address = addresses.get(0);
            }
        }
        if (address == null) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(1122);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();

            synchronized (this) {
                // Example: latitude 21.03 and longitude 105.85 give "21.03,105.85", the same form
                // WeatherFetchTask saves under, so a later run finds the entry.
                String location = latitude + "," + longitude;
                // The lock only covers creating and queueing the task; the cache read runs later
                // on the AsyncTask executor, and the "" argument is ignored.
                new CachedWeatherTask(NotificationService.this,
                        location, latitude, longitude).execute("");
            }
        }
    }

    /**
     * Cancels and stops when the ongoing preference is off, and leaves things unchanged when no
     * weather is loaded. It draws from currentWeather (the cached or the fetched one). It runs
     * on a worker thread from WeatherFetchTask and on the main thread from CachedWeatherTask.
     */
    public void showNotification() {
        // Checked before the weather, so switching the preference off removes the notification
        // even when nothing is loaded yet.
        if (!preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
            notificationManager.cancel(1122);
            return;
        }
        if (currentWeather == null) {
            return;
        }
        // Current conditions are used directly, so the entity must carry them.
        Currently currently = currentWeather.getCurrently();
        int temperature;
        String tempText;
        // Stored as a string; only "true" in any letter case selects Fahrenheit, and any other
        // value gives Celsius.
        boolean isFah = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
        if (isFah) {
            // The text keeps the signed value; only the icon index is remapped. Example: -5 °F
            // shows "-5°F (…)" and gives index 140 - (-5) = 145, so -130..-1 map to 141..270.
            temperature = (int) Math.round(currently.getTemperature());
            tempText = temperature + "\u00B0F (" + WeatherUtils.translateSummary(currently.getSummary(),this) + ")";
            // Map negative temperatures onto the icon index range
            if (-130 <= temperature && temperature <= -1) temperature = 140 - temperature;

        } else {
            // Celsius is converted from the entity's temperature. Example: a reading that becomes
            // -10 °C shows "-10°C (…)" and gives index 60 - (-10) = 70, so -60..-1 map to 61..120.
            temperature = (int) Math.round(WeatherUtils.fahrenheitToCelsius(currently.getTemperature()));
            tempText = temperature + "\u00B0C (" + WeatherUtils.translateSummary(currently.getSummary(),this) + ")";
            // Map negative temperatures onto the icon index range
            if (-60 <= temperature && temperature <= -1) temperature = 60 - temperature;
        }
        // Built fresh on every call, so each post replaces the whole custom view.
        RemoteViews mSmallContentView = new RemoteViews(getPackageName(), R.layout.custom_layout_notification);

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping opens MainActivity in a new task, clearing any activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        Notification.Builder mBuilder;
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The visible channel name follows the current address; calling
            // createNotificationChannel again with the same id updates that name.
            String channelName = formattedAddress;
            String CHANNEL_ID = "com.talmedex.weather.today.app.forecast.radar.clock.widget_Notification_weather_1.57.188";

            Log.d("ChannelID", CHANNEL_ID);

            // Delete all other notification channels
            try {
                // Every other channel of the app is deleted on each post, so only CHANNEL_ID
                // remains; any failure here is printed and ignored.
                List<NotificationChannel> listChannel = notificationManager.getNotificationChannels();
                for (NotificationChannel channelNotify : listChannel) {
                    if (!CHANNEL_ID.equals(channelNotify.getId())) {
                        notificationManager.deleteNotificationChannel(channelNotify.getId());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }


            // Low importance: the notification is shown without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, channelName, importance);
            mBuilder = new Notification.Builder(this, CHANNEL_ID);
            notificationManager.createNotificationChannel(mChannel);
        } else {
            mBuilder = new Notification.Builder(this);
        }
        // The small icon is chosen from the remapped index, not from the value shown in the text.
        if (isFah) {
            mBuilder.setSmallIcon(NotificationChecker.getFahrenheitIcon(temperature));
        } else {
            mBuilder.setSmallIcon(NotificationChecker.getCelsiusIcon(temperature));
        }

        // small notification
        String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");

        // The default is 24-hour "HH:mm"; the 12-hour preference switches to a form such as "03:45
        // PM".
        if (is12HourFormat()) {
            time = UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a");
        }

        mSmallContentView.setTextViewText(R.id.tv_temperature_second, tempText);

        // set address
        mSmallContentView.setTextViewText(R.id.tv_address_second, formattedAddress);
        // set weather icons
        mSmallContentView.setImageViewResource(R.id.iv_large_weather, WeatherUtils.getWeatherIcon(currently.getIcon()));

        // Both the large and the small image view show the same condition icon.
        mSmallContentView.setImageViewResource(R.id.iv_small_weather, WeatherUtils.getWeatherIcon(currently.getIcon()));

        mSmallContentView.setTextViewText(R.id.tv_time_system, time);

        mBuilder.setAutoCancel(true);

        mBuilder.setContentIntent(pendingIntent);

        // The custom RemoteViews supplies the temperature, address, icons and time drawn above.
        mBuilder.setContent(mSmallContentView);
        mBuilder.setContentTitle("Check Title");
        mBuilder.setContentText("Check");
        mBuilder.setOngoing(true);


        // id allows you to update the notification later on.
        int mNotificationId = 1122;
        final Notification notification = mBuilder.build();
        notification.flags = Notification.FLAG_NO_CLEAR;

        // Posting under 1122 replaces any earlier weather notification; the same id is used for
        // every cancel in this class.
        notificationManager.notify(mNotificationId, notification);
    }

    public boolean is12HourFormat() {
        // Only "true" in any letter case selects the 12-hour format; any other stored value keeps
        // 24-hour.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onSuccess(RequestType requestType, String result, String addressId) {
        // Only NOTIFI_TEMP_WEATHER answers are handled; other types are dropped.
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            // Any earlier parse task is cancelled, with interruption allowed, before the newer
            // response is handed on.
            if (weatherFetchTask != null) {
                weatherFetchTask.cancel(true);
                weatherFetchTask = null;
            }
            weatherFetchTask = new WeatherFetchTask(this, result);
            // execute AsyncTask
            weatherFetchTask.execute("");
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String message) {

    }

    /**
     * Parses one network answer on a worker thread, publishes it through currentWeather, redraws
     * the notification and caches the result.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity result = null;
        private Context context;
        private String response;

        WeatherFetchTask(Context context, String response) {
            this.response = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchWeather(params);
        }

        protected Boolean fetchWeather(String... params) {
            // A null parse leaves currentWeather unchanged, so the redraw below shows the previous
            // data or returns if there is none.
            result = WeatherUtils.parseWeather(response);
            if (result != null) currentWeather = result;
            showNotification();
            if (result != null) {
                // update current time
                result.setUpdatedTime(System.currentTimeMillis());

                // Uses the address chosen by the most recent loadAddressAndFetch, not one captured
                // when this task was created.
                if (address != null) {
                    // update address
                    result.setAddressFormatted(address.getFormatted_address());
                    try {
                        // Same "lat,lng" form that loadAddressAndFetch reads with; missing
                        // geometry throws here, and the exception is printed and the save skipped.
                        String addressId = address.getGeometry().getLocation().getLat()
                                + "," + address.getGeometry().getLocation().getLng();

                        // save weather into db
                        ApplicationModules.getInstants().saveWeatherData(context,
                                addressId,
                                result);


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Always true; onResult does nothing with it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        protected void onResult(Boolean success) {

        }
    }


    /**
     * Reads the cache on a worker thread and stores the result in currentWeather. It then shows
     * the notification on the main thread when something was found, and requests fresh weather
     * when nothing was found or the copy is 15 minutes old.
     */
    private class CachedWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String location;
        /**
         * Passed on to the weather request when the cache is empty or stale.
         */
        double latitude;
        double longitude;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadCachedWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onCachedWeather(result);
        }

        public CachedWeatherTask(Context context, String location, double latitude,
                                 double longitude) {
            this.context = context;
            this.location = location;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        protected WeatherEntity loadCachedWeather(String... params) {
            // Writes the shared field on the worker thread; showNotification reads it afterwards
            // on the main thread.
            currentWeather = ApplicationModules.getInstants().getWeatherData(context, location);
            return currentWeather;
        }

        protected void onCachedWeather(WeatherEntity result) {
            if (result != null) {
                // Cached data is drawn first, whatever its age.
                showNotification();
                // 900000 ms is 15 minutes. Older data is still shown, then fetched again below.
                long dataAgeMillis = System.currentTimeMillis() - result.getUpdatedTime();
                // Example: data saved 10 minutes ago gives 600000 < 900000, so no request is made;
                // 20 minutes gives 1200000, so a new request follows.
                if (dataAgeMillis < 900000L) {
                    DebugLog.loge("\nUse data in DB - Data updated: "
                            + UtilsLib.getDateTime(result.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                    return;
                }
            }
            // Reached when nothing is cached or the copy is at least 15 minutes old; the answer
            // comes back to onSuccess as NOTIFI_TEMP_WEATHER.
            new WeatherRequest(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this).getWeatherData(latitude, longitude, 0L);
        }
    }

}
