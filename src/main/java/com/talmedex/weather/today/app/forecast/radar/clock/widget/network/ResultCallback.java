/*
 * Result interface for callers: success delivers the response text and extra info, and failure
 * delivers an error code and a message.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.network;

public interface ResultCallback {
    void onSuccess(RequestType requestType, String responseString, String optionalInfo);

    void onError(RequestType requestType, int errorCode, String message);
}
