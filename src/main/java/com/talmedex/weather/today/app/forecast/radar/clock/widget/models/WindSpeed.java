/*
 * Wind-speed units, each carrying a short code string; getList turns them into localized display
 * names.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

import android.content.Context;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    public String getValue() {
        return this.value;
    }

    private WindSpeed(String str) {
        this.value = str;
    }

    /**
     * Builds names in values() order, so list index i corresponds to values()[i]; for example,
     * index 1 is the name for Kmh and index 4 is the name for Fts.
     */
    public static List<String> getList(Context context) {
        List<String> arrayList = new ArrayList<>();
        for (WindSpeed speed : values()) {
            arrayList.add(WeatherUtils.getWindSpeedUnitName(context, speed));
        }
        return arrayList;
    }
}
