/*
 * Marker interface extending MvpView, with no members of its own.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.base;

public interface BaseView extends MvpView {
}
