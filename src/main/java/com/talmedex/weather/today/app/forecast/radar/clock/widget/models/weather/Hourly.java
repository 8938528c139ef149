/*
 * Wraps the list of forecast hours; the list is null when the answer had no hourly block.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The forecast's "hourly" block.
 */
public class Hourly implements Serializable {
    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
