/*
 * Gets one location fix from Google Play services, turns it into an address and stores that
 * address, then signals the app with a broadcast. onHandleWork connects the client and waits on a
 * latch. onConnected asks for a single fix, and onLocationChanged stores it in lastLocation and
 * starts FetchAddressIntentService. The result comes back through AddressResultReceiver into
 * SaveLocationTask. That task either saves the address or falls back to a Volley reverse-geocode
 * request, whose response GeocodeTask parses and saves. The overridden sendBroadcast releases the
 * latch, so any path that broadcasts ends the wait early; a path that does not broadcast ends only
 * when the 60-second wait runs out.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.MyJobIntentService;
import android.support.v4.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.PlaceStore;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.ApplicationModules;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.GeoPlace;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.address.AddressLocation;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.address.Components;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.address.CurrentLocation;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Address;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Geometry;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.UrlBuilder;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.ResultCallback;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.RequestType;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.network.VolleyRequestHelper;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class LocationService extends MyJobIntentService implements Response.ErrorListener,
        ResultCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener,
        LocationSource.OnLocationChangedListener {

    /**
     * Set by requestAddress and cleared when SaveLocationTask handles the receiver result. While
     * it stays set, each onConnected starts the address lookup again.
     */
    protected boolean addressPending = false;
    /**
     * The newest fix. The address service, SaveLocationTask and GeocodeTask all read it to build
     * the saved coordinates, so it must be set before requestAddress is called.
     */
    protected Location lastLocation;
    private GoogleApiClient apiClient;
    private Context appContext;
    private AddressResultReceiver resultReceiver;
    private PreferenceHelper prefs = new PreferenceHelper();
    private SaveLocationTask saveTask;
    private GeocodeTask geocodeTask;
    /**
     * A new latch is made on the work thread in onHandleWork, and sendBroadcast counts it down
     * from main-thread callbacks and AsyncTask threads. It is volatile so those threads see the
     * current latch.
     */
    private volatile CountDownLatch lookupDone;

    /**
     * Queues the intent under the fixed job id 104654. Any exception from queueing is printed and
     * swallowed, so callers never see it.
     */
    public static void startWork(Context context, Intent intent) {
        try {
            enqueueWork(context, LocationService.class, 104654, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = LocationService.this;
        // The Handler is created on the thread running onCreate, which is the service's main
        // thread, so address results are delivered there.
        resultReceiver = new AddressResultReceiver(new Handler());
        buildApiClient();

        // Lets the service react when location providers are switched on or off while it runs.
        // onDestroy unregisters this receiver.
        IntentFilter filter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        registerReceiver(providerReceiver, filter);
    }

    /**
     * The client is built only when Play services reports SUCCESS; otherwise apiClient stays null
     * and onHandleWork skips its wait. An exception during the check sends the status broadcast,
     * which releases the latch.
     */
    protected synchronized void buildApiClient() {
        try {
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(appContext);
            if (result == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception e) {
            sendBroadcast(new Intent("com.droidteam.weather.location.service"));
        }
    }

    /**
     * Disconnects any live connection first, so every call starts a fresh connect and leads to a
     * new onConnected. If an earlier build produced no client, it tries to build one again.
     */
    private void connectClient() {
        disconnectClient();
        if (apiClient == null) buildApiClient();
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    private void disconnectClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    /**
     * Starts connecting, then waits (at most a minute) until the lookup ends in the broadcast, so
     * the service lives until the fix and its address have arrived through the callbacks. Without
     * Play services (no client) no fix can come, so it does not wait.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        // Each work item gets its own latch with a count of one, so the first broadcast sent after
        // this point ends the wait.
        lookupDone = new CountDownLatch(1);
        connectClient();
        try {
            if (apiClient != null) lookupDone.await(60, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Every broadcast this service sends, including each success and failure notice, also counts
     * down the current latch. That is how the callbacks end onHandleWork's wait.
     */
    @Override
    public void sendBroadcast(Intent intent) {
        super.sendBroadcast(intent);
        if (lookupDone != null) lookupDone.countDown();
    }

    @Override
    public void onDestroy() {
        // Undoes the registration from onCreate before the client is closed.
        unregisterReceiver(providerReceiver);
        disconnectClient();
        super.onDestroy();
    }

    /**
     * Runs after connectClient succeeds. Both the fix request and the pending address retry start
     * from here; any exception is swallowed.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        if (appContext == null) {
            return;
        }
        try {
            if (hasLocationPermission(appContext)) {
                LocationRequest request = LocationRequest.create();
                // High accuracy with setNumUpdates(1) means the listener receives one fix and then
                // the request ends. The 10000 ms interval and 1000 ms fastest interval only bound
                // how soon that fix can arrive.
                request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                request.setInterval(10000);
                request.setFastestInterval(1000);
                request.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }

            // A lookup whose result has not come back yet is started again on each reconnect, even
            // when permission is missing and no new fix is requested.
            if (addressPending) {
                requestAddress();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when both the fine and the coarse permission are granted; missing either
     * one gives false.
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int locationPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseAccessPermission = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);

        return locationPermission == PackageManager.PERMISSION_GRANTED && coarseAccessPermission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reconnects the same client at once instead of building a new one.
     */
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    /**
     * Sends the status broadcast so a waiting onHandleWork returns now instead of after the full
     * minute.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        disconnectClient();
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * Null fixes are ignored. A non-null fix replaces lastLocation before the lookup reads it.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocation = location;
            requestAddress();
        }
    }

    /**
     * Used when providers change but GPS is off; it reuses the stored fix and does nothing if
     * there is none yet.
     */
    private void retryAddress() {
        if (lastLocation != null) {
            requestAddress();
        }
    }

    /**
     * When GPS is on after a provider change, it reconnects to get a new fix; otherwise it looks
     * up the address of the last known fix again.
     */
    BroadcastReceiver providerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                connectClient();
            } else {
                retryAddress();
            }
        }
    };

    /**
     * Any exception, such as a missing system service, counts as GPS being off.
     */
    public boolean isGpsEnabled() {
        try {
            final LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The network fallback for turning coordinates into an address. Its answer arrives in
     * onSuccess, onError or onErrorResponse tagged ADDRESS_DETAILS. Without a network nothing is
     * sent and nothing is broadcast, so the wait ends only by its timeout.
     */
    private void requestAddressFor(double latitude, double longitude) {
        try {
            if (UtilsLib.isNetworkConnect(LocationService.this)) {
                VolleyRequestHelper volleyHelper = new VolleyRequestHelper();
                volleyHelper.getWithErrorCodes(UrlBuilder.buildReverseGeocodeUrl(latitude, longitude), "GET_ADDRESS_FROM_LAT_LNG", true, LocationService.this, RequestType.ADDRESS_DETAILS);
            }

        } catch (Exception e) {
        }
    }

    public void onErrorResponse(VolleyError error) {
        // Any Volley error for this service counts as a failed lookup and releases the wait.
        notifyLocationFailure();
    }

    public void onSuccess(RequestType requestType, String response, String module) {
        // Only non-empty ADDRESS_DETAILS responses are parsed; anything else is dropped without a
        // broadcast. A task still running from an earlier response is cancelled and replaced.
        if ((requestType == RequestType.ADDRESS_DETAILS)
                && (response != null) && (!response.isEmpty())) {
            if (geocodeTask != null) {
                geocodeTask.cancel(true);
                geocodeTask = null;
            }
            geocodeTask = new GeocodeTask(this, response);
            // The argument is a placeholder; geocode reads the response given to the constructor.
            geocodeTask.execute(new String[]{""});
        }
    }

    /**
     * Builds "region, country" from the administrative_area_level_1 and country components, in
     * list order. For example, "California" then "United States" gives "California, United
     * States"; with no region it is the country alone. A null input gives "", and an exception
     * falls back to the formatted address.
     */
    private String buildAddressString(AddressLocation addressLocation) {
        if (addressLocation == null) return "";

        try {
            StringBuilder builder = new StringBuilder();
            ArrayList<Components> components = addressLocation.address_components;
            for (int i = 0; i < components.size(); i++) {
                if (components.get(i).types.contains("administrative_area_level_1")) {
                    builder.append(components.get(i).long_name);
                }
                if (components.get(i).types.contains("country")) {
                    if (builder.length() > 0) builder.append(", ");
                    builder.append(components.get(i).long_name);
                }
            }
            return builder.toString().trim();
        } catch (Exception e) {
            DebugLog.loge(e);
            return addressLocation.getFormatted_address();
        }
    }

    public void onError(RequestType requestType, int errorCode, String message) {
        // Errors for other request types are ignored.
        if (requestType == RequestType.ADDRESS_DETAILS) {
            notifyLocationFailure();
        }
    }

    private void notifyLocationFailure() {
        sendBroadcast(new Intent("com.droidteam.weather.location.service"));
    }

    /**
     * Bridges FetchAddressIntentService back to this service. Each result cancels the previous
     * SaveLocationTask and hands the result to a new one, so the saving runs off the main thread.
     */
    class AddressResultReceiver extends ResultReceiver {
        public AddressResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (saveTask != null) {
                saveTask.cancel(true);
                saveTask = null;
            }
            saveTask = new SaveLocationTask(resultCode, resultData);
            saveTask.execute(new String[]{""});
        }
    }

    /**
     * Decides from the address service's result whether to save that address or fall back to the
     * network lookup.
     */
    private class SaveLocationTask extends AsyncTask {
        int resultCode;
        Bundle resultData;
        SaveLocationTask(int code, Bundle data) {
            resultCode = code;
            resultData = data;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveAddress((String[]) params);
        }

        protected Boolean saveAddress(String... addresses) {
            // Cleared first so a later onConnected does not start the same lookup again.
            addressPending = false;
            String addressOutput = resultData.getString("com.talmedex.weather.today.app.forecast.radar.clock.widget.RESULT_DATA_KEY");

            // Without a fix there are no coordinates to save or look up, so the result is dropped.
            if (lastLocation == null) return true;

            // Code 0 is treated as success. Success with an empty text, or any other code, falls
            // back to requestAddressFor. For example, code 0 with "" goes to the network lookup,
            // and code 1 with an error text is logged and also goes there.
            if (resultCode == 0) {
                if (addressOutput == null || addressOutput.isEmpty()) {
                    requestAddressFor(lastLocation.getLatitude(), lastLocation.getLongitude());
                } else {

                    Address address = new Address();
                    address.setFormatted_address(addressOutput);
                    address.setGeometry(new Geometry(new com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude())));
                    // Stores the address together with the fix's coordinates and flags current
                    // weather for an update. The broadcast that follows releases the wait.
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", appContext);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                    refreshNotification();
                }
            } else {
                DebugLog.loge("ERROR: " + addressOutput);
                requestAddressFor(lastLocation.getLatitude(), lastLocation.getLongitude());
            }

            return true;
        }

        protected void onSaved(Boolean saved) {

        }

        @Override
        protected void onPostExecute(Object result) {
            onSaved((Boolean) result);
        }
    }

    /**
     * Marks the lookup as pending before starting it, so a failed start can be retried on the next
     * onConnected.
     */
    public void requestAddress() {
        addressPending = true;
        startAddressService();
    }

    /**
     * Passes the receiver and lastLocation as extras. An exception is swallowed, which leaves
     * addressPending set.
     */
    protected void startAddressService() {
        try {
            Intent intent = new Intent(LocationService.this, FetchAddressIntentService.class);
            intent.putExtra("com.talmedex.weather.today.app.forecast.radar.clock.widget.RECEIVER", resultReceiver);
            intent.putExtra("com.talmedex.weather.today.app.forecast.radar.clock.widget.LOCATION_DATA_EXTRA", lastLocation);
            appContext.startService(intent);
        } catch (Exception e) {

        }
    }

    /**
     * Reads the text into a JsonObject first and then maps it to CurrentLocation. Malformed JSON
     * or any mapping error returns null.
     */
    private CurrentLocation parseCurrentLocation(String jsonString) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObj = gson.fromJson(jsonString, JsonObject.class);
            return gson.fromJson(jsonObj, new TypeToken<CurrentLocation>() {
            }.getType());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Parses the reverse-geocode response off the main thread and saves the first result as the
     * current address and as a stored place.
     */
    private class GeocodeTask extends AsyncTask {
        private String addressQuery;
        private Context context;

        @Override
        protected Object doInBackground(Object[] params) {
            return geocode((String[]) params);
        }

        protected void onGeocoded(Boolean result) {

        }

        @Override
        protected void onPostExecute(Object result) {
            onGeocoded((Boolean) result);
        }

        GeocodeTask(Context c, String text) {
            addressQuery = text;
            context = c;
        }

        protected Boolean geocode(String... params) {
            CurrentLocation data = parseCurrentLocation(addressQuery);
            // A response that cannot be parsed, or that has no results, still broadcasts so the
            // wait ends, and returns false.
            if (data == null || data.getResults().isEmpty()) {
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                return false;
            }

            String address, shortName;
            try {
                // Only the first result is used. When the full-address setting is off, the saved
                // address becomes the short "region, country" form.
                address = data.getResults().get(0).getFormatted_address();
                shortName = buildAddressString(data.getResults().get(0));
                if (!WeatherUtils.isFullAddressEnabled(context)) {
                    address = shortName;
                }

                Geometry mGeometry = new Geometry(new com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));
                Address mAddress = new Address();
                mAddress.setFormatted_address(address);
                mAddress.setGeometry(mGeometry);
                // Saves, flags and broadcasts in the same order as SaveLocationTask, then also
                // refreshes widgets with the task's context.
                PreferenceHelper.saveObjectSPR(mAddress, "KEY_OBJECT_ADDRESS", context);
                PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                refreshNotification();
                WeatherUtils.refreshWidgets(context);

                // The pattern keeps at most four decimals and drops trailing zeros: 37.774929
                // becomes "37.7749", -122.419416 becomes "-122.4194", and 10.5 stays "10.5".
                DecimalFormat format = new DecimalFormat("#.####");
                GeoPlace place = new GeoPlace();
                place.latitude = format.format(lastLocation.getLatitude());
                place.longitude = format.format(lastLocation.getLongitude());
                place.full_address_name = address;
                place.short_address_name = shortName;
                PlaceStore.savePlace(context, place);
            } catch (Exception e) {

            }
            // Any exception inside the block is swallowed and true is still returned; work done
            // before the exception is kept.
            return true;
        }
    }


    /**
     * Widgets are always refreshed; the notification alarm is set up only when
     * KEY_NOTIFICATION_ONGOING is true.
     */
    public void refreshNotification() {
        WeatherUtils.refreshWidgets(LocationService.this);
        if (prefs.getBooleanSPR("KEY_NOTIFICATION_ONGOING", LocationService.this)) {
            scheduleNotificationAlarm();
        }
    }

    /**
     * FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, so the
     * repeating alarm is reset each time. It first fires now and then every 1000*60*30 = 1,800,000
     * ms, which is 30 minutes. The service is also started directly.
     */
    private void scheduleNotificationAlarm() {
        Intent alarmIntent = new Intent(LocationService.this, NotificationService.class);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(LocationService.this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        manager.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 1000 * 60 * 30, pendingIntent);

        Intent serviceIntent = new Intent(LocationService.this, NotificationService.class);
        startService(serviceIntent);
    }
}
