/*
 * Wraps a place's position; being Serializable requires its Location to be Serializable too, which
 * it is.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location;

import java.io.Serializable;

public class Geometry implements Serializable {
    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
