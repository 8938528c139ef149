/*
 * Wraps the list of forecast days; the list is null when the answer had no daily block.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The forecast's "daily" block.
 */
public class Daily implements Serializable {
    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
