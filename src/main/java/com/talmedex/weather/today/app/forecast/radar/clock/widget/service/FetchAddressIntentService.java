/*
 * Reverse-geocodes a Location taken from the intent and returns an address string through a
 * ResultReceiver that is also passed in the intent. Code 0 carries an address and code 1 carries
 * "No address found". After a successful lookup, a GeoPlace keyed by coordinates formatted to at
 * most four decimals is saved through PlaceStore. When geocoding gives nothing or fails,
 * sendCachedAddress looks up that saved place instead. WeatherUtils.isFullAddressEnabled decides
 * whether the full or the short text is sent.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.PlaceStore;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
    /**
     * Taken from the intent before geocoding; sendResult reports every outcome through it.
     */
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            Location location = intent.getParcelableExtra("com.talmedex.weather.today.app.forecast.radar.clock.widget.LOCATION_DATA_EXTRA");
            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                resultReceiver = intent.getParcelableExtra("com.talmedex.weather.today.app.forecast.radar.clock.widget.RECEIVER");

                List<android.location.Address> addresses = null;

                try {
                    // Asks for at most one result; an IOException or IllegalArgumentException
                    // leaves addresses null, which leads to the cached lookup.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                } catch (IOException | IllegalArgumentException ioException) {

                }
                // Formats to at most four decimals and drops trailing zeros, so 21.02851 becomes
                // "21.0285" and 105.85 stays "105.85". sendCachedAddress uses the same pattern, so
                // the keys match.
                final DecimalFormat df = new DecimalFormat("#.####");
                if (addresses == null || addresses.size() == 0) {
                    sendCachedAddress(location);
                } else {
                    android.location.Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> shortAddressFragments = new ArrayList<>();
                    try {
                        // getMaxAddressLineIndex returns -1 when there are no lines, so the loop
                        // is skipped; an exception keeps the lines already collected.
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception e) {

                    }

                    // Only with three or more lines does the short form take the last two, so [A,
                    // B, C] gives "B, C"; with fewer lines the short text is empty.
                    if (addressFragments.size() > 2) {
                        shortAddressFragments.add(addressFragments.get(addressFragments.size() - 2));
                        shortAddressFragments.add(addressFragments.get(addressFragments.size() - 1));
                    }
                    String addressFull = TextUtils.join(", ", addressFragments);

                    String addressShort = TextUtils.join(", ", shortAddressFragments);

                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        sendResult(0, addressShort);
                    } else {
                        sendResult(0, addressFull);
                    }

                    // The place is saved after the result is sent, so later failed lookups at the
                    // same rounded coordinates can reuse it.
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = df.format(location.getLatitude());
                    geoPlace.longitude = df.format(location.getLongitude());
                    geoPlace.full_address_name = addressFull;
                    geoPlace.short_address_name = addressShort;
                    PlaceStore.savePlace(this, geoPlace);
                }
            } catch (Exception e) {
                // Any other failure during geocoding falls back to the saved place.
                sendCachedAddress(location);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Looks up the saved place by the same four-decimal coordinate strings. If one is found, it
     * sends code 0 with the short or full name according to the setting; otherwise it sends code
     * 1.
     */
    private void sendCachedAddress(Location location) {
        final DecimalFormat df = new DecimalFormat("#.####");
        GeoPlace geoPlace = PlaceStore.getPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
        if (geoPlace != null) {

            if (!WeatherUtils.isFullAddressEnabled(this)) {
                sendResult(0, geoPlace.short_address_name);
            } else {
                sendResult(0, geoPlace.full_address_name);
            }

        } else {
            sendResult(1, "No address found");
        }

    }

    /**
     * The message is stored under the RESULT_DATA_KEY extra so the receiver can read it from the
     * bundle.
     */
    private void sendResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.talmedex.weather.today.app.forecast.radar.clock.widget.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
