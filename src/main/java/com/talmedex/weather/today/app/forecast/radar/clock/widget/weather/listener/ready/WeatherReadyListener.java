/*
 * A refresh of AppData.configStore runs these in the order onLoadFinish, onDataChanged,
 * onDataReady, updateTime. An implementation that overrides none of them does nothing.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.ready;

/**
 * Called by AppData.configStore when the time format changed and every minute. Implementers
 * override the names they use; the store calls each.
 */
public interface WeatherReadyListener {
    default void onLoadFinish() {
    }

    default void onDataChanged() {
    }

    default void onDataReady() {
    }

    default void updateTime() {
    }
}
