/*
 * Enum of event kinds, currently holding a single news-status change event.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED;
}
