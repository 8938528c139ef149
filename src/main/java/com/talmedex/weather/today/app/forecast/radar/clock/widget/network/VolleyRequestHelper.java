/*
 * Builds GET requests on the app's shared Volley queue and reports each outcome through one of two
 * callback styles. Every method makes a StringRequest whose body is read as UTF-8, turns caching
 * off, can first cancel queued requests with the same tag, and then queues the request under that
 * tag. ResponseListener receives a success flag plus an Object that holds either text or an error.
 * ResultCallback receives onSuccess, or onError with a numeric code, along with a request type.
 * The methods differ in whether the body goes through WeatherUtils.decodeResponse, in how null and
 * errors are reported, and in the timeout they use.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Holds no fields, so each call stands alone; all requests reach the network through
 * BaseApplication's queue.
 */
public class VolleyRequestHelper {

    /**
     * Success reports `true` to the listener with the decoded text, with null replaced by "".
     * Failure reports `false` with the VolleyError object itself.
     */
    public void getStringWithCallback(String url, String requestTag, boolean isClearPreviousRequest,
                                      final ResponseListener listener) {
        // A null listener is allowed: the request is still sent and logged, and its result is
        // simply dropped.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body is decoded before it is logged, so the log line shows what the
                        // listener receives, apart from the null substitution below.
                        response = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + response);
                        if (listener != null) {
                            if (response == null) {
                                response = "";
                            }
                            listener.onResponse(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                        if (listener != null) {
                            // The error goes out as the Object argument, so a listener must check
                            // the boolean before treating the value as a String.
                            listener.onResponse(false, error);
                        }

                    }
                }) {

            // Replaces StringRequest's own parsing so the body is always decoded as UTF-8,
            // whatever charset the Content-Type header names, while the cache headers still come
            // from the response.
            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                try {
                    String resultString = new String(response.data, "UTF-8");

                    return Response.success(
                            resultString,
                            HttpHeaderParser.parseCacheHeaders(response));

                } catch (Exception ex) {
                    return null;
                }
            }
        };
        // DefaultRetryPolicy(5000, 0, 0.0f) means a 5,000 ms socket timeout, zero retries and no
        // backoff, so a slow server produces one TimeoutError after about 5 s and no further
        // attempts.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0f));

        // With caching off, every call goes to the network and no response is served from Volley's
        // cache.
        stringRequest.setShouldCache(false);

        // Adding request to request queue
        try {
            // With isClearPreviousRequest set, requests still pending under the same tag are
            // cancelled first; Volley delivers nothing for a cancelled request, so earlier calls
            // for that tag that have not finished never report back.
            if (isClearPreviousRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            }
            // Any exception while reaching the queue is swallowed; the request is then never sent
            // and neither listener runs.
            BaseApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
        } catch (Exception ex) {
        }
        // Logged when the request is queued, not when it completes.
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
    }

    /**
     * Maps Volley error subclasses to numeric codes. The message is always "Network Error". A
     * plain VolleyError matching none of these types reports -101.
     */
    public void getWithErrorCodes(final String url, String requestTag, boolean isClearPreviousRequest,
                                  final ResultCallback callback, final RequestType requestType) {

        // Unlike getStringWithCallback, success passes the decoded body exactly as returned, null
        // included, and always sends an empty tag.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        response = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + response);
                        if (callback != null) {
                            callback.onSuccess(requestType, response, "");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", error.toString());
                        if (callback != null) {
                            // Order matters. NoConnectionError is a subclass of NetworkError, so
                            // it must be tested first to get 201 and not 102. Codes: timeout 408,
                            // no connection 201, auth failure 401, server 100, other network 102,
                            // parse 103, any other -101.
                            if (error instanceof com.android.volley.TimeoutError) {
                                callback.onError(requestType, 408, "Network Error");
                            } else if (error instanceof com.android.volley.NoConnectionError) {
                                callback.onError(requestType, 201, "Network Error");
                            } else if (error instanceof com.android.volley.AuthFailureError) {
                                callback.onError(requestType, 401, "Network Error");
                            } else if (error instanceof com.android.volley.ServerError) {
                                callback.onError(requestType, 100, "Network Error");
                            } else if (error instanceof com.android.volley.NetworkError) {
                                callback.onError(requestType, 102, "Network Error");
                            } else if (error instanceof com.android.volley.ParseError) {
                                callback.onError(requestType, 103, "Network Error");
                            } else {
                                callback.onError(requestType, -101, "Network Error");
                            }
                        }

                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                try {
                    String resultString = new String(response.data, "UTF-8");

                    return Response.success(
                            resultString,
                            HttpHeaderParser.parseCacheHeaders(response));

                } catch (Exception ex) {
                    return null;
                }
            }
        };
        // The same single 5 s attempt as above, so a server that does not answer in time reaches
        // the error listener as a TimeoutError and is reported as 408.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0f));

        stringRequest.setShouldCache(false);

        // Adding request to request queue
        try {
            if (isClearPreviousRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            }
            // If queuing throws, the exception is dropped and the callback never fires, so the
            // caller gets neither onSuccess nor onError.
            BaseApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
        } catch (Exception ex) {
        }
    }

    /**
     * Same request and error codes as getWithErrorCodes, but the caller's tag is handed back in
     * onSuccess, so one ResultCallback can tell apart several requests of the same RequestType;
     * requestTag is used only with the queue.
     */
    public void getWithErrorCodesAndTag(String url, String requestTag, boolean isClearPreviousRequest,
                                        final ResultCallback callback, final RequestType requestType, final String tag) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The body is decoded separately for the log and for the callback;
                        // onSuccess gets the decoded value, which may be null.
                        DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));
                        if (callback != null) {
                            callback.onSuccess(requestType, WeatherUtils.decodeResponse(response), tag);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("VolleyError", error.toString());
                        DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                        if (callback != null) {
                            // Keep this chain in the same order as the one in getWithErrorCodes,
                            // since callers read the same codes from both methods.
                            if (error instanceof com.android.volley.TimeoutError) {
                                callback.onError(requestType, 408, "Network Error");
                            } else if (error instanceof com.android.volley.NoConnectionError) {
                                callback.onError(requestType, 201, "Network Error");
                            } else if (error instanceof com.android.volley.AuthFailureError) {
                                callback.onError(requestType, 401, "Network Error");
                            } else if (error instanceof com.android.volley.ServerError) {
                                callback.onError(requestType, 100, "Network Error");
                            } else if (error instanceof com.android.volley.NetworkError) {
                                callback.onError(requestType, 102, "Network Error");
                            } else if (error instanceof com.android.volley.ParseError) {
                                callback.onError(requestType, 103, "Network Error");
                            } else {
                                callback.onError(requestType, -101, "Network Error");
                            }
                        }

                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                try {
                    String resultString = new String(response.data, "UTF-8");

                    return Response.success(
                            resultString,
                            HttpHeaderParser.parseCacheHeaders(response));

                } catch (Exception ex) {
                    return null;
                }
            }
        };
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0.0f));

        stringRequest.setShouldCache(false);

        // Adding request to request queue
        try {
            if (isClearPreviousRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
            // Here the queue-time log sits inside the try, so it is skipped when queuing throws.
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
        } catch (Exception ex) {
        }
    }

    /**
     * Passes the raw body without decodeResponse, and on failure the error's toString text instead
     * of the VolleyError object, so the listener gets a String in place of an error object.
     */
    public void getWithContext(Context context, String url, String requestTag, boolean isClearPreviousRequest,
                               final ResponseListener listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (listener != null) {
                            listener.onResponse(true, response);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (listener != null) {
                            listener.onResponse(false, String.valueOf(error));
                        }
                    }
                }) {

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {

                try {
                    String resultString = new String(response.data, "UTF-8");

                    return Response.success(
                            resultString,
                            HttpHeaderParser.parseCacheHeaders(response));

                } catch (Exception ex) {
                    return null;
                }
            }
        };

        // No retry policy is set here, so Volley's default timeout and retry count apply instead
        // of the single 5 s attempt the other methods use.
        stringRequest.setShouldCache(false);

        // Adding request to request queue
        try {
            if (isClearPreviousRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(requestTag);
            }
            BaseApplication.getInstance().addToRequestQueue(stringRequest, requestTag);
        } catch (Exception ex) {
        }
    }
}
