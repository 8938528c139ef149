/*
 * Holds the current-conditions block of the forecast answer, filled by field name and read only
 * through getters, so the values stay as parsed; DataHour extends it, so each hour carries the
 * same fields.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather;

import java.io.Serializable;

/**
 * Current conditions of the forecast: times in epoch seconds, °F, mph, in/h, hPa, fractions 0..1.
 */
public class Currently implements Serializable {
    private long time;
    private String summary;
    /**
     * An icon name such as clear-day; WeatherUtils maps null or unknown names to a default icon
     * and background.
     */
    private String icon;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    /**
     * Degrees clockwise from north, as WeatherUtils.getWindDirection reads it: 90 gives E.
     */
    private double windBearing;
    private double cloudCover;
    private int uvIndex;
    private double precipIntensity;
    private double precipProbability;
    /**
     * WeatherUtils.isNoPrecipitation treats null, empty and none all as no precipitation.
     */
    private String precipType;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public int getUvIndex() {
        return uvIndex;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }
}
