/*
 * Pressure units, each carrying a short code string; getList turns them into localized display
 * names.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

import android.content.Context;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    public String getValue() {
        return this.value;
    }

    private Pressure(String str) {
        this.value = str;
    }

    /**
     * Follows declaration order, so list position i matches values()[i]; for example, index 2 is
     * the name for hPa. Reordering the constants changes the index of each unit.
     */
    public static List<String> getList(Context context) {
        List<String> arrayList = new ArrayList<>();
        for (Pressure pressure : values()) {
            arrayList.add(WeatherUtils.getPressureUnitName(context, pressure));
        }
        return arrayList;
    }
}
