/*
 * Serializable location record holding an id, a formatted address string, a Geometry, a country
 * and a city. It also carries two flags: one marks the entry as the current address and the other
 * marks it as an ad entry rather than a real place. The two-argument constructor builds an entry
 * from only its text and the ad flag, leaving geometry null. Country and city default to empty
 * strings, while formatted_address and geometry stay null until set.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.location;

import java.io.Serializable;

public class Address implements Serializable {
    private int id;
    private boolean isAdView = false;
    private String formatted_address;
    private Geometry geometry;
    public boolean isCurrentAddress = false;
    public String country = "";
    public String city = "";

    public Address() {
    }

    public Address(String formatted_address, boolean isAdView) {
        this.formatted_address = formatted_address;
        this.isAdView = isAdView;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isAdView() {
        return isAdView;
    }

    public void setAdView(boolean adView) {
        this.isAdView = adView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }
}
