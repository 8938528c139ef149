/*
 * Finds the device's location from its IP address in two steps. First it fetches an API key once
 * through the proxy and caches it in PreferenceHelper; then it calls the IP lookup with that key
 * and hands the raw response to the ResultCallback. detectLocation chooses which step to run, and
 * requestApiKey calls detectLocation again after a usable key arrives. Each step arms a 10-second
 * timeout on the Handler that cancels its tagged Volley request and reports an error, and each
 * response removes both timeouts. The volatile locating, keyRequestDone and addressRequestDone
 * flags are shared between the response listeners and the timeout tasks.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.network;

import android.content.Context;
import android.os.Handler;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {

    /**
     * Timeout in milliseconds, used for both the key request and the address request.
     */
    private static int TIMEOUT_MS = 10000;

    /**
     * Set once the key has been asked for, so a detector requests the key at most once; after
     * that, detectLocation goes straight to the lookup with whatever key is stored.
     */
    private boolean apiKeyRequested = false;
    private RequestType requestType = RequestType.CURRENT_LOCATION_IP;
    private volatile boolean locating = false;
    /**
     * Both flags start true, so a timeout task that runs before any request has been sent does
     * nothing.
     */
    private volatile boolean keyRequestDone = true;
    private volatile boolean addressRequestDone = true;

    private Handler handler;
    private ResultCallback callback;

    public LocationDetector(ResultCallback callback) {
        this.callback = callback;
        // new Handler() binds to the calling thread's looper, so the detector must be built on a
        // thread that has one, and its timeouts then run on that thread.
        handler = new Handler();
    }

    Runnable addressTimeoutTask = new Runnable() {
        @Override
        public void run() {
            // Acts only when no response has arrived within TIMEOUT_MS; the response listener sets
            // addressRequestDone and removes this task, so the timeout and the response do not
            // both report.
            if (!addressRequestDone) {
                locating = false;
                DebugLog.loge("Cancel get location from network");
                // The tag matches the one given to getWithContext in detectLocation, so only the
                // address request is cancelled.
                BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");
                if (callback != null) {
                    callback.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    Runnable keyTimeoutTask = new Runnable() {
        @Override
        public void run() {
            if (!keyRequestDone) {
                locating = false;
                DebugLog.loge("Cancel get API key");
                // The tag matches the one given to getStringWithCallback in requestApiKey.
                BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");
                if (callback != null) {
                    callback.onError(requestType, -101, "Detect current location failed.");
                }
            }
        }
    };

    public boolean isLocating() {
        return this.locating;
    }

    /**
     * Returns silently on a null context, without calling the callback.
     */
    public void detectLocation(final Context context) {
        if (context == null) {
            return;
        }

        String apiKeyFindLocation = PreferenceHelper.getApiKeyFindLocation(context);

        // Example: on the first call with nothing stored, this branch requests a key; that
        // request's success saves the key and calls back here, and the stored key now leads to the
        // else branch.
        if (apiKeyFindLocation.isEmpty() && !apiKeyRequested) {
            requestApiKey(context);
        } else {
            DebugLog.logd("getAddressFromNetwork");

            final String url = UrlBuilder.buildIpFindUrl(apiKeyFindLocation);

            addressRequestDone = false;
            locating = true;

            // Every response first clears the locating flag and both timeouts, before its content
            // is inspected.
            new VolleyRequestHelper().getWithContext(context, url, "GET_ADDRESS_FROM_NETWORK", true, new ResponseListener() {
                @Override
                public void onResponse(boolean success, Object responseString) {
                    locating = false;
                    addressRequestDone = true;
                    handler.removeCallbacks(addressTimeoutTask);
                    handler.removeCallbacks(keyTimeoutTask);

                    if (success) {
                        DebugLog.logd("response: " + responseString);
                        // A successful response that is empty or lacks the text country_code is
                        // treated as a failure.
                        if (responseString == null || String.valueOf(responseString).isEmpty() || !String.valueOf(responseString).contains("country_code")) {
                            if (callback != null) {
                                callback.onError(requestType, -101, "Detect current location failed.");
                            }
                            return;
                        }
                        // Passes the raw response text on, with an empty optionalInfo.
                        callback.onSuccess(requestType, String.valueOf(responseString), "");
                    } else {
                        if (callback != null) {
                            callback.onError(requestType, -101, "Detect current location failed.");
                        }
                    }
                }
            });

            try {
                handler.removeCallbacks(addressTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);
                // Any pending timeout is removed before arming, so only this latest address
                // request can time out.
                handler.postDelayed(addressTimeoutTask, TIMEOUT_MS);
            } catch (Exception ignored) {
            }
        }
    }

    private void requestApiKey(final Context context) {
        // Set before sending, so later detectLocation calls never ask for the key again, whatever
        // this request's outcome.
        apiKeyRequested = true;
        final String url = UrlBuilder.buildIpFindKeyUrl();

        keyRequestDone = false;
        locating = true;

        new VolleyRequestHelper().getStringWithCallback(url, "REQUEST_TAG_GET_KEY", true, new ResponseListener() {
            @Override
            public void onResponse(boolean success, Object responseString) {
                keyRequestDone = true;
                handler.removeCallbacks(addressTimeoutTask);
                handler.removeCallbacks(keyTimeoutTask);

                if (success) {
                    final String responseApiKey = String.valueOf(responseString);
                    DebugLog.logd("apiKey received");
                    // A reply that is empty or reads like Volley error or exception text is not
                    // used as a key.
                    if (responseApiKey.isEmpty() || responseApiKey.contains("com.android.volley") || responseApiKey.contains("Exception")) {
                        if (callback != null) {
                            locating = false;
                            callback.onError(requestType, -101, "Detect current location failed.");
                        }
                        return;
                    }
                    // The key is written only when it differs from the stored one; the retry then
                    // reads it back from preferences.
                    if (!responseApiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                        PreferenceHelper.saveApiKeyFindLocation(context, responseApiKey);
                    }
                    detectLocation(context);
                } else {
                    locating = false;
                    if (callback != null) {
                        callback.onError(requestType, -101, "Detect current location failed.");
                    }
                }
            }
        });

        try {
            handler.removeCallbacks(addressTimeoutTask);
            handler.removeCallbacks(keyTimeoutTask);
            // Arms only the key timeout, after clearing both, so a stale address timeout cannot
            // fire during the key fetch.
            handler.postDelayed(keyTimeoutTask, TIMEOUT_MS);
        } catch (Exception ignored) {
        }
    }

}
