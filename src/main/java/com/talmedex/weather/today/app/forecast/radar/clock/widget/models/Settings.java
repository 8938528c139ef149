/*
 * Serializable bundle of display and notification preferences, with the precipitation, wind-speed
 * and pressure units stored as integers.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

import java.io.Serializable;

public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    /**
     * Unlike the other unit fields, pressureUnit starts at 1, not 0.
     */
    public int pressureUnit = 1;
}
