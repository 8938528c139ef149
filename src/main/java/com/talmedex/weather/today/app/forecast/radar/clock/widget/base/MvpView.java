/*
 * Empty marker interface that bounds BasePresenter's view type.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.base;

public interface MvpView {
}
