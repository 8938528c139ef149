/*
 * Single-method callback for one network call, receiving a success flag and the raw response
 * object.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.network;

public interface ResponseListener {
    void onResponse(boolean success, Object responseString);
}
