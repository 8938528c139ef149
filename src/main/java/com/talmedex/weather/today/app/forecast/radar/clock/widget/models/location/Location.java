/*
 * An immutable latitude and longitude pair: the constructor sets it, and there are getters and no
 * setters.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location;

import java.io.Serializable;

public class Location implements Serializable {
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
