/*
 * Serializable place record whose full and short address names and coordinates are all held as
 * strings.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

import java.io.Serializable;

public class GeoPlace implements Serializable {
    public String full_address_name = "";
    /**
     * Coordinates are text that defaults to "0", so callers must parse them before doing
     * arithmetic.
     */
    public String latitude = "0";
    public String longitude = "0";
    public String short_address_name = "";

}
