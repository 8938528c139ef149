/*
 * Stores places and the IP-lookup country in shared preferences through PreferenceHelper. The key
 * joins KEY_PLACE_ with the two coordinate texts, so savePlace and getPlace meet only if the
 * caller formats the coordinates the same way.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.util;

import android.content.Context;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.GeoPlace;

/**
 * Address names found for a position, kept under its "#.####" latitude and longitude, so the
 * name is known again without a lookup.
 */
public class PlaceStore {

    public static void savePlace(Context context, GeoPlace place) {
        // For 21.0285 and 105.8542 the key is KEY_PLACE_21.0285,105.8542; saving the same position
        // again overwrites it.
        PreferenceHelper.saveObjectSPR(place, "KEY_PLACE_" + place.latitude + "," + place.longitude, context);
    }

    /** The saved place at this position, or null. */
    public static GeoPlace getPlace(Context context, String latitude, String longitude) {
        return (GeoPlace) PreferenceHelper.getObjectSPR("KEY_PLACE_" + latitude + "," + longitude, GeoPlace.class, context);
    }

    /** The country of the IP lookup. */
    public static void saveCountry(Context context, String country) {
        PreferenceHelper.saveStringSPR("KEY_COUNTRY", country, context);
    }
}
