/*
 * Holds the city, country and coordinates from an IP lookup, filled by field name; coordinates
 * that are not set read as 0.0.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

/**
 * The IP lookup's answer (Gson target).
 */
public class LocationNetwork {
    private String city;
    private String country;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
