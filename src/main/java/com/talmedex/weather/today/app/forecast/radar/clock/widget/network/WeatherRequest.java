/*
 * Fetches forecast JSON through the proxy URLs from UrlBuilder and reports it to a ResultCallback,
 * allowing one main request and one hourly request per instance at a time. Each kind keeps its own
 * busy flag, timeout Runnable and Handler. Starting a request sets its flag, sends it through
 * VolleyRequestHelper under a queue tag and arms a 10-second timeout that cancels that tag and
 * reports error -101. A response clears the flag and passes the body on only when it contains both
 * timezone and hourly. getWeatherData and getWeatherDataIfStale put 15-minute and 30-minute
 * freshness checks in front of the main request.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.network;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WeatherRequest {

    /**
     * Every callback reports one of these types, so the receiver can tell which request answered;
     * the main type can be set through the constructor.
     */
    private RequestType requestType = RequestType.WEATHER_REQUEST;
    private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;


    private ResultCallback callback;
    /**
     * Blocks a second concurrent main request; it is cleared by the response, by the timeout or by
     * setRequesting.
     */
    private boolean requesting = false;
    private boolean hourlyRequesting = false;
    /**
     * Echoed back in the main request's callbacks.
     */
    private String tag = "";
    // Queue tag of the running request: one per request type and place, so a request only
    // replaces (and its timeout only cancels) an earlier one for the same place.
    private String queueTag = "GET_WEATHER_DATA";

    private Handler timeoutHandler;
    private Handler hourlyTimeoutHandler;

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // The response listener does not remove this task, so this check is what keeps the
            // timeout silent once a response has cleared the flag.
            if (requesting) {
                requesting = false;
                DebugLog.loge("Cancel get weather data");
                BaseApplication.getInstance().getRequestQueue().cancelAll(queueTag);
                if (callback != null) {
                    // Reports the current tag field, which a setTag call after sending may have
                    // changed, whereas the response path reports the captured requestTag.
                    callback.onError(requestType, -101, tag);
                }
            }
        }
    };

    Runnable hourlyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (hourlyRequesting) {
                hourlyRequesting = false;
                DebugLog.loge("Cancel get weather data hourly");
                // Matches the fixed tag used in requestHourlyWeather.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_WEATHER_DATA" + hourlyRequestType.toString());
                if (callback != null) {
                    callback.onError(hourlyRequestType, -101, "");
                }
            }
        }
    };

    public WeatherRequest(ResultCallback callback) {
        this.callback = callback;
    }

    public WeatherRequest(RequestType requestType, ResultCallback callback) {
        this.callback = callback;
        this.requestType = requestType;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setRequesting(boolean requesting) {
        this.requesting = requesting;
    }

    public void getWeatherData(double latitude, double longitude, long lastUpdated) {
        DebugLog.loge("getWeatherData");
        // Example: an update 10 minutes ago is 600000 ms, below 900000, so no request is made and
        // the callback gets -101 with an empty message; a lastUpdated of 0 or less always
        // requests.
        if (lastUpdated > 0 && System.currentTimeMillis() - lastUpdated < 1000 * 60 * 15) {
            Log.d(this.getClass().getSimpleName(), "\nRETURN WHEN request lower 15 minutes:: \nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdated, "HH:mm:ss"));
            if (callback != null) {
                callback.onError(requestType, -101, "");
            }
            return;
        }
        requestWeather(latitude, longitude);
    }

    public void getWeatherDataIfStale(double latitude, double longitude, long lastUpdated) {
        // Same gate with 30 minutes (1800000 ms); an update 20 minutes old is refused here but
        // would pass getWeatherData.
        if (lastUpdated > 0 && System.currentTimeMillis() - lastUpdated < 1000 * 60 * 30) {
            Log.e(this.getClass().getSimpleName(), "\nRETURN WHEN request lower 30 minutes:: \nCurrent Time: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\nUpdated Time: " + UtilsLib.getDateTime(lastUpdated, "HH:mm:ss"));
            if (callback != null) {
                callback.onError(requestType, -101, "");
            }
            return;
        }
        requestWeather(latitude, longitude);
    }

    private void requestWeather(double latitude, double longitude) {
        // A request already in flight is not queued; the caller gets an immediate error carrying
        // the current tag.
        if (requesting) {
            if (callback != null) {
                callback.onError(requestType, -101, tag);
            }
            return;
        }
        requesting = true;
        // The place key (setTag) of this request, reported with its answer.
        final String requestTag = tag;
        final String url = UrlBuilder.buildForecastUrl(latitude, longitude);
        // Example: WEATHER_REQUEST at 10.5,-3.25 gives the tag
        // GET_WEATHER_DATAWEATHER_REQUEST10.5,-3.25. The field is overwritten here, so the timeout
        // cancels only the latest request's tag.
        queueTag = "GET_WEATHER_DATA" + requestType.toString() + latitude + "," + longitude;

        new VolleyRequestHelper().getStringWithCallback(url, queueTag, true, new ResponseListener() {
            @Override
            public void onResponse(boolean success, Object responseString) {
                // The flag clears before the body is checked, so a bad body still frees the
                // instance for the next request.
                requesting = false;
                if (success) {
                    final String response = String.valueOf(responseString);
                    // A body missing timezone or hourly falls through to onError, as a failed
                    // request does.
                    if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                        if (callback != null) {
                            callback.onSuccess(requestType, response, requestTag);
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(requestType, -101, requestTag);
                }
            }
        });

        if (timeoutHandler == null) {
            // The main thread's: job services ask from a thread without a looper.
            timeoutHandler = new Handler(Looper.getMainLooper());
        }
        // Removing the pending task first keeps one timeout per instance, timed from the latest
        // request.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, 10000);

    }

    public void requestHourlyWeather(double latitude, double longitude, final long timeExtraction) {
        if (hourlyRequesting) {
            if (callback != null) {
                callback.onError(hourlyRequestType, -101, "");
            }
            return;
        }
        hourlyRequesting = true;
        final String url = UrlBuilder.buildTimeMachineForecastUrl(latitude, longitude, timeExtraction);

        // All hourly requests share one fixed tag, so the hourly timeout cancels every hourly
        // request in the queue.
        new VolleyRequestHelper().getStringWithCallback(url, "GET_WEATHER_DATA" + hourlyRequestType.toString(), true, new ResponseListener() {
            @Override
            public void onResponse(boolean success, Object responseString) {
                hourlyRequesting = false;
                if (success) {
                    final String response = String.valueOf(responseString);
                    if (response != null && !response.isEmpty() && response.contains("timezone") && response.contains("hourly")) {
                        if (callback != null) {
                            // optionalInfo is lat,lon,time, for example 10.5,-3.25,1500000000, so
                            // the receiver can match the data to the request it answers.
                            callback.onSuccess(hourlyRequestType, response, latitude + "," + longitude + "," + timeExtraction);
                        }
                        return;
                    }
                }
                if (callback != null) {
                    callback.onError(hourlyRequestType, -101, "");
                }
            }
        });

        if (hourlyTimeoutHandler == null) {
            // Unlike the main handler, this one binds to the calling thread's looper, so
            // requestHourlyWeather must first be called on a thread that has one.
            hourlyTimeoutHandler = new Handler();
        }
        hourlyTimeoutHandler.removeCallbacks(hourlyTimeoutTask);
        hourlyTimeoutHandler.postDelayed(hourlyTimeoutTask, 10000);

    }

}
