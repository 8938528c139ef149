/*
 * Precipitation units, each carrying a short code string; getList turns them into localized
 * display names.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.models;

import android.content.Context;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;

    public String getValue() {
        return this.value;
    }

    private Precipitation(String str) {
        this.value = str;
    }

    /**
     * Iterates values() in declaration order, so entry i of the result is the name for
     * values()[i]; for example, index 0 is the name for mm and index 1 is the name for in. Keep
     * this order when adding units.
     */
    public static List<String> getList(Context context) {
        List<String> arrayList = new ArrayList<>();
        for (Precipitation precipitation : values()) {
            arrayList.add(WeatherUtils.getPrecipitationUnitName(context, precipitation));
        }
        return arrayList;
    }
}
