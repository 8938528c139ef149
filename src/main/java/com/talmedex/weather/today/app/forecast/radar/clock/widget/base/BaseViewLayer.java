/*
 * Marker interface for view layers, adding nothing to BaseView.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.base;

public interface BaseViewLayer extends BaseView {
}
