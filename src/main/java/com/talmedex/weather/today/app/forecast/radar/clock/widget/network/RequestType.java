/*
 * Labels which kind of request a result belongs to; it is passed back in ResultCallback's
 * onSuccess and onError.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.network;

public enum RequestType {
    ADDRESS_DETAILS,
    WEATHER_REQUEST,
    WEATHER_REQUEST_HOURLY,
    LOCATION_REQUEST,
    CURRENT_LOCATION_IP,
    LOCK_WEATHER,
    NOTIFI_WEATHER,
    WIDGET_WEATHER,
    NOTIFI_TEMP_WEATHER,
}
