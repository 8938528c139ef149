/*
 * Holds one day of the forecast answer, filled by field name and read only through getters. Unlike
 * Currently it has a low and a high temperature and sun times, but no summary and only the high
 * felt temperature.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather;

import java.io.Serializable;

/**
 * One day of the forecast (same units as Currently).
 */
public class DataDay implements Serializable {
    private long time;
    /**
     * Mapped by WeatherUtils.getWeatherIcon; unknown names fall back to the cloudy icon.
     */
    private String icon;
    /**
     * Sunrise and sunset are epoch seconds like time, so they need multiplying by 1000 before a
     * millis formatter such as WeatherUtils.formatDateTime.
     */
    private long sunriseTime;
    private long sunsetTime;
    private double temperatureMin;
    private double temperatureMax;
    private double apparentTemperatureMax;
    private double dewPoint;
    private double humidity;
    private double pressure;
    private double windSpeed;
    /**
     * Degrees from north, read by WeatherUtils.getWindDirection.
     */
    private double windBearing;
    private double cloudCover;
    private int uvIndex;
    private double precipIntensity;
    private double precipProbability;
    /**
     * Null, empty or none mean no precipitation; WeatherUtils.getPrecipTypeName needs a non-empty
     * value.
     */
    private String precipType;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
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
