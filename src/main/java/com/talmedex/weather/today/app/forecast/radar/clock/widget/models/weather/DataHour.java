package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather;

/**
 * One hour of the forecast: the same fields and units as Currently.
 */
public class DataHour extends Currently {
}
