/*
 * Serializable record describing one city by name, country and coordinates, plus a selection flag.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

import java.io.Serializable;

public class FamousCity implements Serializable {
    public boolean selected = false;
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    /**
     * Coordinates default to 0.0 rather than null, so an unset city reads as 0,0.
     */
    public double latitude = 0.0d;
    public double longitude = 0.0d;

}
