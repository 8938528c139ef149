/*
 * Pairs a minimum and a maximum temperature; the constructor takes the minimum first, the reverse
 * of the field order.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.radar;

public class RadarModel {

    public int maxTemperature;
    public int minTemperature;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
