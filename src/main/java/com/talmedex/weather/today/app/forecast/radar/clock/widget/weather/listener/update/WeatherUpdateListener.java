/*
 * A refresh of AppData.prefsStore runs these in the order onLoadCancel, onRequestComplete,
 * onDataUpdated. An implementation that overrides none of them ignores the refresh.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.update;

/**
 * Called by AppData.prefsStore when the temperature unit changed. Implementers override the
 * names they use; the store calls each.
 */
public interface WeatherUpdateListener {
    default void onLoadCancel() {
    }

    default void onRequestComplete() {
    }

    default void onDataUpdated() {
    }
}
