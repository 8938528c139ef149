/*
 * Plain holder for the chosen temperature and wind-speed unit labels, defaulting to "C" and "Kmh"
 * when the no-argument constructor is used.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = "Kmh";

    public AppSettings() {
    }

    /**
     * Stores both arguments as given, with no check, so null or unknown labels pass through.
     */
    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
