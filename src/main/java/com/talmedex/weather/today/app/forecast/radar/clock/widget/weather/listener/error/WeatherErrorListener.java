/*
 * A refresh of AppData.resourceStore calls these in the order onLoadStart, onRequestFailed,
 * onDataError. An implementation that overrides none of them does nothing on refresh.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.weather.listener.error;

/**
 * Called by AppData.resourceStore when the distance unit changed. Implementers override the
 * names they use; the store calls each.
 */
public interface WeatherErrorListener {
    default void onLoadStart() {
    }

    default void onRequestFailed() {
    }

    default void onDataError() {
    }
}
