/*
 * Serializable wrapper around a list of AddressLocation results with a getter and a setter; the
 * list stays null until setResults is called.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.address;

import java.io.Serializable;
import java.util.ArrayList;

public class CurrentLocation implements Serializable {

    ArrayList<AddressLocation> results;

    public ArrayList<AddressLocation> getResults() {
        return results;
    }

    public void setResults(ArrayList<AddressLocation> results) {
        this.results = results;
    }
}
