/*
 * Refreshes the weather shown by the home-screen widgets on request and redraws them every 30
 * minutes. onHandleWork resolves an Address from the job extras and passes it to refreshAddress.
 * When the device is online and the screen is on, refreshAddress either starts location detection
 * for a current address with no coordinates, or runs CoordWeatherTask, which reuses cached weather
 * younger than 30 minutes or requests fresh data. Results come back through onSuccess, where
 * RefreshTask parses and saves them, and through onError, where WeatherLoadTask falls back to
 * stored data; each path clears WidgetStateStore's refreshing mark and redraws the widgets. A
 * Handler message, armed in onCreate and re-armed each time it fires, drives the periodic redraw
 * until onStopCurrentWork or onDestroy removes it.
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

public class WidgetTransService extends MyJobIntentService implements
		Handler.Callback, ResultCallback {
	private Context context;
	private WeatherRequest weatherRequester;
	private LocationDetector locationRequester;
	private Handler handler;
	private final int refreshWhat = 22;

	public WidgetTransService() {

	}

	public static void enqueue(Context context, Intent intent) {
		try {
			// Any exception from enqueueing is only printed, so the work is dropped.
			enqueueWork(context, WidgetTransService.class, 103230, intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		locationRequester = new LocationDetector(this);
		weatherRequester = new WeatherRequest(this);
		// The first periodic redraw fires 1,800,000 ms, that is 30 minutes, after creation.
		scheduleRefresh(1_800_000L);
		try {
			DebugLog.logd("register ACTION_TIME_TICK");
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	@Override
	protected void onHandleWork(Intent intent) {
		// Only extras carrying the WIDGET_REFRESH key lead to any work; every other intent returns
		// without effect.
		if (intent == null || intent.getExtras() == null) {
			return;
		}
		try {
			Bundle bundle = intent.getExtras();
			String action = null;
			if (bundle.containsKey("WIDGET_REFRESH")) {
				action = "WIDGET_REFRESH";
				Address address = (Address) bundle.getSerializable("ADDRESS_ENTITY");
				// A serialized Address takes priority; otherwise the ID string is looked up, and
				// an ID with no match ends the work without a refresh.
				if (address == null) {
					String addressId = bundle.getString("ADDRESS_ENTITY_ID");
					address = WeatherUtils.getAddressById(context,addressId);
				}
				if (address != null) {
					DebugLog.logd(action + " MANUAL: " + address.getFormatted_address());
					refreshAddress(address);
				}
			}
		} catch (Exception e) {
			DebugLog.loge(e);
		}
	}

	@Override
	public boolean onStopCurrentWork() {
		cancelRefresh();
		return true;
	}
	@Override
	public void onDestroy() {
		try {
			cancelRefresh();
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
	public void refreshAddress(Address address) {
		// Offline counts as a failed request: the widgets fall back to stored data and drop the spinner.
		if (!UtilsLib.isNetworkConnect(context) && address != null && address.getGeometry() != null) {
			onError(RequestType.WEATHER_REQUEST, -1, ApplicationModules.getAddressId(address));
		}
		// This also returns right after the offline error above, so no request is made without a
		// network.
		if (!UtilsLib.isNetworkConnect(context) || address == null) {
			return;
		}
		DebugLog.logd("address_id: " + address.getFormatted_address());
		// If the power-service query throws, the screen counts as on and the refresh goes ahead;
		// with the screen off nothing is refreshed at all.
		boolean isScreenOn = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // isInteractive takes over from isScreenOn from API 21.
            if (Build.VERSION.SDK_INT >= 21 ? pm.isInteractive() : pm.isScreenOn()) {
                isScreenOn = true;
            } else
                isScreenOn = false;
        }
        catch (Exception ignored) {
        }
        if (!isScreenOn) {
            return;
        }
        // A current address without coordinates cannot be looked up yet, so location detection
        // starts instead, plus LocationService when location permission is granted.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationRequester.detectLocation(context);
            if (PermissionHelper.getInstance().hasLocationPermissions(context)) {
                Intent serviceIntent = new Intent(context,LocationService.class);
                LocationService.startWork(context,serviceIntent);
            }
        } else {
			double lat = address.getGeometry().getLocation().getLat();
			double lng = address.getGeometry().getLocation().getLng();
			// The coordinates form the cache key with Java's default double formatting, e.g. lat
			// 21.5 and lng 105.25 give "21.5,105.25".
			String coordKey = lat + "," + lng;
			coordTask = new CoordWeatherTask(this, coordKey, lat, lng);
			coordTask.execute(new String[]{""});
		}
	}
	/**
	 * Reads the cached weather for one coordinate key on a background thread. Back on the main
	 * thread it either redraws from that cache or starts a network request.
	 */
	private class CoordWeatherTask extends AsyncTask {
		private String coordKey;
		private Context context;
		double latitude, longitude;
		WeatherEntity weather;

		public CoordWeatherTask(Context context, String coordKey, double latitude, double longitude) {
			this.context = context;
			this.coordKey = coordKey;
			this.latitude = latitude;
			this.longitude = longitude;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadWeather((String[]) params);
		}

		@Override
		protected void onPostExecute(Object i) {
			onWeatherLoaded((WeatherEntity) i);
		}

		protected WeatherEntity loadWeather(String... args) {
			weather = ApplicationModules.getInstants().getWeatherData(context,coordKey);
			return weather;
		}

		protected void onWeatherLoaded(WeatherEntity weather) {
			// A coordinate of exactly 0 on either axis makes this step do nothing: no redraw and
			// no request.
			if (latitude != 0 && longitude != 0) {
				// Cached data counts as fresh under 30 minutes. E.g. data saved 10 minutes ago is
				// 600,000 ms old, below 1,800,000, so the widgets redraw after 1 s and nothing is
				// fetched.
				if (weather != null && System.currentTimeMillis()
						- weather.getUpdatedTime() < 1_800_000L) {
					String id = WeatherUtils.buildAddressId(latitude,longitude);
					WidgetStateStore.clearRefreshingFor(id);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							WeatherUtils.refreshWidgets(WidgetTransService.this.context);
						}
					}, 1000);
				} else {
					// One WeatherRequest per place: a shared one refuses a second place while the
					// first is under way.
					weatherRequester = new WeatherRequest(WidgetTransService.this);
					weatherRequester.setTag(latitude + "," + longitude);
					weatherRequester.getWeatherDataIfStale(latitude, longitude, 0);
				}
			}
		}
	}
	/**
	 * Parses in two steps, text to JsonObject and then to LocationNetwork; any parse error prints
	 * and returns null.
	 */
	private LocationNetwork parseLocation(String json) {
		try {
			Gson gsonLocation = new Gson();
			JsonObject jObject = gsonLocation.fromJson(json,JsonObject.class);
			return gsonLocation.fromJson(jObject,new TypeToken<LocationNetwork>() { }.getType());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	public void onSuccess(RequestType
								  requestType, String response,
						  String addressKey) {
		// Each response gets its own RefreshTask. The redraw's loads run after it on AsyncTask's
		// serial executor, so they find the saved data.
		refreshTask = new RefreshTask(requestType, this, response, addressKey);
		refreshTask.execute(new String[]{""});
		WeatherUtils.refreshWidgets(context);
	}
	@Override public void onError(RequestType requestType,int errorCode, String addressKey) {
		// Only weather failures are handled; other request types are ignored. The stored weather
		// for the address is loaded so the widgets can still show something.
		if (requestType.equals(RequestType.WEATHER_REQUEST)) {
			weatherTask = new WeatherLoadTask(this, addressKey);
			weatherTask.execute(new String[]{""});
		}
	}
	private RefreshTask refreshTask;
	/**
	 * Handles one response on a background thread. Weather is parsed, stamped, saved and its
	 * widget flags cleared. An IP-based location is turned into the current address, which is then
	 * refreshed.
	 */
	private class RefreshTask extends AsyncTask {
		private String response;
		private String addressKey;
		private Context context;
		private RequestType requestType;
		private WeatherEntity weather = null;
		RefreshTask(RequestType requestType,
					Context context, String response,String addressKey) {
			this.response = response;
			this.addressKey = addressKey;
			this.context = context;
			this.requestType = requestType;
		}
		@Override
		protected Object doInBackground(Object[] params) {
			return refreshInBackground((String[]) params);
		}
		protected Boolean refreshInBackground(String... args) {
			if (requestType.equals(RequestType.WEATHER_REQUEST)) {
				weather = WeatherUtils.parseWeather(response);
				if (weather != null) {
					// The save time stamped here is what CoordWeatherTask later checks against its
					// 30-minute freshness window.
					weather.setUpdatedTime(System.currentTimeMillis());
					// With a null key the weather is parsed but not saved, and the flag clearing
					// below runs with that null key.
					if (addressKey != null) {
						ApplicationModules
								.getInstants()
								.saveWeatherData(WidgetTransService.this.context,addressKey, weather);
					}
					WidgetStateStore.clearRefreshingFor(addressKey);
					// An address whose earlier load found nothing leaves the pending set once real
					// data arrives.
					if (WidgetStateStore.pendingAddressIds.contains(addressKey)) {
						WidgetStateStore.pendingAddressIds.remove(addressKey);
					}
				}
			} else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
				LocationNetwork locNet = parseLocation(response);
				Address addressObj = new Address();
                addressObj.isCurrentAddress = true;
                // If the response did not parse, locNet is null and the catch gives the address a
                // placeholder name and no geometry, so refreshAddress treats it as an unresolved
                // current address and starts location detection.
                try {
                    addressObj.setFormatted_address(locNet.getCity() + "," + locNet.getCountry());
                    Geometry geo = new Geometry(new Location(locNet.getLatitude(),locNet.getLongitude()));
					addressObj.setGeometry(geo);
					PreferenceHelper.saveObjectSPR(addressObj, "KEY_OBJECT_ADDRESS",context);
					PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
					addressObj.setFormatted_address(context.getString(R.string.txt_current_location));
				}
				refreshAddress(addressObj);
			}
			return true;
		}
		protected void onRefreshed(Boolean i) {
		}
		@Override
		protected void onPostExecute(Object i) {
			onRefreshed((Boolean) i);
		}
	}
	WeatherLoadTask weatherTask = null;
	private class WeatherLoadTask extends AsyncTask {
		private Context context;
		private String addressId;

		public WeatherLoadTask(Context context, String addressId) {
			this.context = context;
			this.addressId = addressId;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadWeather((String[]) params);
		}

		protected WeatherEntity loadWeather(String... args) {
			WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(context, addressId);
			return weather;
		}

		@Override
		protected void onPostExecute(Object i) {
			updateWidgets((WeatherEntity) i);
		}

		/**
		 * A missing cache entry puts the address in pendingAddressIds; either way the refreshing
		 * mark is cleared and the widgets redraw.
		 */
		protected void updateWidgets(WeatherEntity weather) {
			if (weather == null) {
				WidgetStateStore.pendingAddressIds.add(addressId);
			}
			WidgetStateStore.clearRefreshingFor(addressId);
			WeatherUtils.refreshWidgets(WidgetTransService.this.context);
		}
	}
	CoordWeatherTask coordTask = null;
	public void scheduleRefresh(long delay) {
		if (handler == null)
			handler = new Handler(this);
		// Removing the pending message first keeps at most one periodic redraw queued, so each
		// call restarts the countdown.
		handler.removeMessages(refreshWhat);
		Message msg = new Message();
		msg.what = refreshWhat;
		handler.sendMessageDelayed(msg, delay);
	}

	public void cancelRefresh() {
		if (handler != null)
			handler.removeMessages(refreshWhat);
	}

	@Override
	public boolean handleMessage(Message message) {
		// Redraws, then re-arms for another 30 minutes while a context exists. Returning false
		// leaves the message to the Handler's own handling as well.
		if (message.what == refreshWhat) {
			WeatherUtils.refreshWidgets(context);
			if (context != null)
				scheduleRefresh(1_800_000);
		}
		return false;
	}
}
