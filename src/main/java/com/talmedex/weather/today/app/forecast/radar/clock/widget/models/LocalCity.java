/*
 * Serializable city record with address, search and display names, coordinates and a selection
 * flag.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

import java.io.Serializable;

public class LocalCity implements Serializable {
    public String address_name = "";
    public String search_name = "";
    public String city_name = "";
    public String country_name = "";
    /**
     * Unset coordinates stay 0.0, so callers cannot tell them apart from a real point at 0,0.
     */
    public double latitude = 0.0d;
    public double longitude = 0.0d;
    public boolean selected = false;
}
