/*
 * Holds one geocoding result's address parts, a list that starts empty rather than null, and its
 * full formatted text.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.address;

import java.util.ArrayList;

/**
 * One result of the geocoding answer.
 */
public class AddressLocation {
    public ArrayList<Components> address_components = new ArrayList<>();
    private String formatted_address;

    public String getFormatted_address() {
        return formatted_address;
    }
}
