/*
 * Handles queued widget refresh jobs. Each job names one address, either as a serialized Address
 * or as an id that WeatherUtils resolves. refreshAddress then chooses between location detection
 * and a cache-first refresh. WidgetRefreshTask reads the cache under the "lat,lng" key and
 * requests new data only when none is stored or it is at least 30 minutes old. Answers reach
 * onSuccess, where WeatherRequestTask parses and saves them; failed weather requests reach
 * onError, where WidgetCacheTask falls back to stored data. The tasks keep WidgetStateStore's
 * refreshing flags and pending ids in step, and a Handler message redraws the widgets every 30
 * minutes for as long as the service lives.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.MyJobIntentService;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.R;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.LocationNetwork;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.LocationDetector;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.ResultCallback;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.WeatherRequest;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.PermissionHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.widgets.WidgetStateStore;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

/**
 * Refreshes the weather data shown by the widgets in the background.
 */
public class WidgetService extends MyJobIntentService implements Handler.Callback, ResultCallback {
    /**
     * Message code for the periodic redraw; scheduleRefresh removes messages with this code before
     * sending, so at most one is queued.
     */
    private final int REFRESH_WHAT = 22;
    /**
     * Used when a current-location address has no coordinates yet.
     */
    private LocationDetector networkManager;
    /**
     * Created in onCreate, then replaced by a new instance for each place in WidgetRefreshTask.
     */
    private WeatherRequest weatherLoader;
    private Handler handler;
    /**
     * Only the most recent task of each kind is referenced; starting a new one drops the old
     * reference without cancelling that task.
     */
    WidgetRefreshTask refreshTask = null;
    WidgetCacheTask cacheTask = null;
    /**
     * Set only when a job carries an id instead of a serialized Address.
     */
    String addressId;
    /**
     * The service itself, kept so that inner tasks and callbacks can reach it.
     */
    private Context context;
    private WeatherRequestTask requestTask;

    public static void enqueue(Context context, Intent intent) {
        try {
            // Every enqueue for this class uses the fixed job id 103400; any failure to enqueue is
            // printed and the request is lost.
            WidgetService.enqueueWork(context, WidgetService.class, 103400,
                    intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public WidgetService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        networkManager = new LocationDetector(this);
        weatherLoader = new WeatherRequest(this);
        // Arms the first periodic redraw 30 minutes (1,800,000 ms) after the service is created.
        scheduleRefresh(1800000L);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Only jobs with a WIDGET_REFRESH key in their extras do anything; the key's value itself
        // is not read.
        if (intent != null && intent.getExtras() != null) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle.containsKey("WIDGET_REFRESH")) {
                    // A serialized Address takes precedence; the id lookup runs only when none is
                    // attached.
                    Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                    if (address == null) {
                        addressId = bundle.getString("ADDRESS_ENTITY_ID");
                        address = WeatherUtils.getAddressById(context, addressId);
                    }
                    if (address != null) {
                        DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                        refreshAddress(address);
                    }
                }
            } catch (Exception ex) {
                // Any failure in the job, including a value of the wrong type under
                // ADDRESS_ENTITY, is logged and the job ends.
                DebugLog.loge(ex);
            }
        }
    }

    @Override
    public boolean onStopCurrentWork() {
        // Only the pending periodic redraw is removed; returning true asks the system to run the
        // stopped job again later.
        cancelRefresh();
        return true; // false for drop the job.
    }

    @Override
    public void onDestroy() {
        try {
            cancelRefresh();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Does nothing without an address or while the screen is off; without a network connection it
     * only falls back to the stored data, as on a failed request. A current-location address with
     * no geometry starts location detection instead of a weather lookup.
     */
    public void refreshAddress(Address address) {
        if (!UtilsLib.isNetworkConnect(context)) {
            // As a failed request: the widgets drop the refresh spinner.
            if (address != null && address.getGeometry() != null) {
                // The fallback looks up stored data under
                // ApplicationModules.getAddressId(address), which onError hands to
                // WidgetCacheTask.
                onError(RequestType.WEATHER_REQUEST, -1, ApplicationModules.getAddressId(address));
            }
            return;
        }
        if (address == null) {
            return;
        }

        DebugLog.logd("address_id: " + address.getFormatted_address());

        // Defaults to awake, so the refresh still goes ahead if the power-service query throws.
        boolean isAwake = true;
        try {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isScreenOn is used before Lollipop, and isInteractive from API 21 onward.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                isAwake = powerManager.isScreenOn();
            } else {
                isAwake = powerManager.isInteractive();
            }
        } catch (Exception e) {
        }
        if (!isAwake) {
            return;
        }
        // Detection starts in either case; LocationService is started only when location
        // permission is held.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            networkManager.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermissions(context)) {
                Intent intent = new Intent(context, LocationService.class);
                LocationService.startWork(context, intent);
            }
        } else {

            // Example: 21.03 and 105.85 give the key "21.03,105.85", the same string
            // NotificationService builds for a place.
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            String locationKey = latitude + "," + longitude;

            // The key doubles as the address id.
            refreshTask = new WidgetRefreshTask(this, locationKey, latitude, longitude);
            refreshTask.execute("");
        }
    }

    @Override
    public void onSuccess(RequestType requestType, String result, String addressId) {
        // One task per answer (each place's is saved). The widgets' redraw loads run after it on
        // AsyncTask's serial executor, so they find the new data.
        requestTask = new WeatherRequestTask(requestType, this, result, addressId);
        // Handles every request type; WeatherRequestTask decides what to do based on requestType.
        requestTask.execute("");
        WeatherUtils.refreshWidgets(context);
    }

    /**
     * Parsing resultString as LocationNetwork
     */
    private LocationNetwork parseLocation(String json) {
        // Parses in two steps: first into a JsonObject, so a body that is not a JSON object throws
        // and yields null, then maps that tree onto LocationNetwork.
        try {
            Gson gson = new Gson();
            JsonObject jsonLocation = gson.fromJson(json, JsonObject.class);
            Type listType = new TypeToken<LocationNetwork>() {
            }.getType();
            return gson.fromJson(jsonLocation, listType);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    @Override
    public void onError(RequestType requestType, int errorCode, String address) {
        // Only weather request failures fall back to the cache; the third argument carries the
        // address id that serves as the cache key.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            cacheTask = new WidgetCacheTask(this, address);
            cacheTask.execute("");
        }
    }

    /**
     * Looks up stored weather for a failed request's address id on a worker thread, then updates
     * the widget state on the main thread.
     */
    private class WidgetCacheTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String address;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadCachedWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onCachedWeather(result);
        }

        public WidgetCacheTask(Context context, String address) {
            this.context = context;
            this.address = address;
        }

        protected WeatherEntity loadCachedWeather(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, address);
        }

        protected void onCachedWeather(WeatherEntity result) {
            // With nothing stored, the id goes into pendingAddressIds; WeatherRequestTask removes
            // it once a parse for that id succeeds.
            if (result == null) {
                WidgetStateStore.pendingAddressIds.add(address);
            }
            // The refreshing flag is cleared whether or not data was found, and the widgets are
            // redrawn from whatever is stored.
            WidgetStateStore.clearRefreshingFor(address);
            WeatherUtils.refreshWidgets(WidgetService.this.context);
        }
    }

    /**
     * Schedule the next refresh.
     */
    public void scheduleRefresh(long delayMillis) {
        if (handler == null) {
            // Created lazily on the calling thread's looper; onCreate runs on the main thread, so
            // the handler is bound there.
            handler = new Handler(this);
        }
        // Removing first means a new call replaces any pending redraw instead of adding a second
        // one.
        handler.removeMessages(REFRESH_WHAT);
        Message msg = new Message();
        msg.what = REFRESH_WHAT;
        handler.sendMessageDelayed(msg, delayMillis);
    }

    /**
     * Cancel the pending refresh.
     */
    public void cancelRefresh() {
        if (handler != null) {
            handler.removeMessages(REFRESH_WHAT);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == REFRESH_WHAT) {
            // Each delivery redraws the widgets and re-arms itself for another 30 minutes, so the
            // cycle continues until cancelRefresh; returning false lets the Handler's own
            // handleMessage run as well.
            WeatherUtils.refreshWidgets(context);
            if (context != null) {
                scheduleRefresh(1800000L);
            }
        }
        return false;
    }

    /**
     * Handles one network answer on a worker thread. Weather answers are parsed, stamped and
     * saved. An IP-location answer becomes the current-location address, which is then refreshed.
     */
    private class WeatherRequestTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity result = null;
        private Context context;
        private RequestType requestType;
        private String response;
        private String address;

        @Override
        protected Boolean doInBackground(String... params) {
            return fetchWeather(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onResult(result);
        }

        WeatherRequestTask(RequestType requestType, Context context, String response, String address) {
            this.requestType = requestType;
            this.response = response;
            this.address = address;
            this.context = context;
        }

        protected Boolean fetchWeather(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                result = WeatherUtils.parseWeather(response);
                if (result != null) {
                    // The save time is what WidgetRefreshTask compares against its 30-minute
                    // window.
                    result.setUpdatedTime(System.currentTimeMillis());
                    // Without an address id the parsed data is not saved.
                    if (address != null) {
                        ApplicationModules.getInstants().saveWeatherData(
                                WidgetService.this.context
                                , address
                                , result);
                    }
                    // Cleared only after a successful parse; a null parse leaves both the
                    // refreshing flag and the pending entry unchanged.
                    WidgetStateStore.clearRefreshingFor(address);

                    if (WidgetStateStore.pendingAddressIds.contains(address)) {
                        WidgetStateStore.pendingAddressIds.remove(address);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // If reading the result throws, the catch gives the address the localized
                // current-location name instead of "city,country".
                LocationNetwork locationNetwork = parseLocation(response);
                Address currentAddress = new Address();
                currentAddress.isCurrentAddress = true;
                try {
                    currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(locationNetwork.getLatitude(),
                            locationNetwork.getLongitude())));
                    // Saved under KEY_OBJECT_ADDRESS, the same key NotificationService reads in
                    // current-location mode; the update flag is then set.
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS",  context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception ex) {
                    currentAddress.setFormatted_address(context.getString(R.string.txt_current_location));
                }
                // The new address goes through the same steps as a queued job: the network check,
                // the screen check, then detection or a cache-first refresh.
                refreshAddress(currentAddress);
            }
            return true;
        }

        protected void onResult(Boolean success) {
        }
    }

    /**
     * Cache-first refresh for one place: reads stored weather under the "lat,lng" key, then either
     * redraws from it or sends a request.
     */
    private class WidgetRefreshTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String location;
        private double latitude;
        private double longitude;

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return loadCachedWeather(params);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            onCachedWeather(result);
        }

        public WidgetRefreshTask(Context context, String location, double latitude,
                                 double longitude) {
            this.context = context;
            this.location = location;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        protected WeatherEntity loadCachedWeather(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, location);
        }

        protected void onCachedWeather(WeatherEntity currentWeather) {
            // If either coordinate is exactly 0, this ends with no request and no redraw.
            if (latitude == 0 || longitude == 0) {
                return;
            }

            // Example: data saved 20 minutes ago (1,200,000 ms) is used as is; data saved 40
            // minutes ago (2,400,000 ms) falls through to a request.
            if (currentWeather != null) {
                // Cache younger than 30 minutes (1,800,000 ms) is used as is. The flag is cleared
                // under the buildAddressId key and the widgets redraw after 1 second.
                if (System.currentTimeMillis() - currentWeather.getUpdatedTime() < 1800000L) {
                    WidgetStateStore.clearRefreshingFor(WeatherUtils.buildAddressId(latitude, longitude));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.refreshWidgets(WidgetService.this.context);
                        }
                    }, 1000);
                    return;
                }
            }

            // The tag is the same "lat,lng" string used as the cache key. One WeatherRequest per
            // place: a shared one refuses a second place while the first is under way.
            weatherLoader = new WeatherRequest(WidgetService.this);
            weatherLoader.setTag(latitude + "," + longitude);
            // The answer comes back to this service's onSuccess or onError; the request is made
            // with 0L as its last argument.
            weatherLoader.getWeatherDataIfStale(latitude, longitude, 0L);
        }
    }
}
