/*
 * Root of the forecast answer: the place's coordinates and zone plus the current, hourly and daily
 * blocks, all Serializable so the whole entity can be serialized in one piece. Only the fields the
 * app sets have setters.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather;

import java.io.Serializable;

/**
 * The forecast answer (Gson target). offset is the zone offset in hours; updatedTime (ms) and
 * addressFormatted are set by the app when it stores the answer.
 */
public class WeatherEntity implements Serializable {
    /**
     * Coordinates are kept as the answer's text, not as numbers.
     */
    private String latitude;
    private String longitude;
    /**
     * A zone id, usable with WeatherUtils.formatDateTime.
     */
    private String timezone;
    /**
     * Text, so it must be parsed before any arithmetic.
     */
    private String offset;
    private Currently currently;
    private Hourly hourly;
    private Daily daily;
    /**
     * Stays 0 until setUpdatedTime is called.
     */
    private long updatedTime;
    private String addressFormatted;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }
}
