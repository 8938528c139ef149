package com.talmedex.weather.today.app.forecast.radar.clock.widget.network;

import android.content.Context;

import com.google.gson.Gson;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.Host;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.database.PreferenceHelper;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.LocationNetwork;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.address.CurrentLocation;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.models.weather.WeatherEntity;
import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The network data layer against the stand-in server: forecast, IP lookup, geocoding. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /** "ok BODY" or "error CODE", in the order the callbacks came. */
    private final List<String> answers = new ArrayList<>();
    private final ResultCallback callback = new ResultCallback() {
        @Override
        public void onSuccess(RequestType requestType, String body, String info) {
            answers.add("ok " + body);
        }

        @Override
        public void onError(RequestType requestType, int code, String info) {
            answers.add("error " + code);
        }
    };

    @Before
    public void setUp() throws Exception {
        Host.startServer();
    }

    private String next() {
        assertTrue(Host.idleUntil(() -> !answers.isEmpty(), 10000));
        return answers.remove(0);
    }

    private String body() {
        String answer = next();
        assertTrue(answer, answer.startsWith("ok "));
        return answer.substring(3);
    }

    @Test
    public void forecastsOfTwoPlacesDifferAndAFreshOneIsNotAskedAgain() {
        WeatherRequest request = new WeatherRequest(callback);
        request.getWeatherData(48.8566, 2.3522, 0);
        WeatherEntity paris = WeatherUtils.parseWeather(body());
        request.getWeatherData(35.6762, 139.6503, 0);
        WeatherEntity tokyo = WeatherUtils.parseWeather(body());
        assertNotEquals(paris.getCurrently().getTemperature(), tokyo.getCurrently().getTemperature(), 0.001);
        assertNotEquals(paris.getHourly().getData().get(0).getTemperature(), tokyo.getHourly().getData().get(0).getTemperature(), 0.001);
        assertNotEquals(paris.getDaily().getData().get(0).getTemperatureMax(), tokyo.getDaily().getData().get(0).getTemperatureMax(), 0.001);
        assertTrue(paris.getHourly().getData().size() >= 48 && paris.getDaily().getData().size() >= 8);

        // Updated 14 minutes ago: answered at once, without a request.
        request.getWeatherData(48.8566, 2.3522, System.currentTimeMillis() - 14 * 60 * 1000);
        assertEquals("error -101", answers.remove(0));
        Host.idleUntil(() -> false, 500);
        assertTrue(answers.isEmpty());
    }

    @Test
    public void ipLookupAsksForAKeyThenNamesTheTablesCityAndFailsWithAKeyNotIssued() {
        new LocationDetector(callback).detectLocation(app);
        LocationNetwork place = new Gson().fromJson(body(), LocationNetwork.class);
        assertEquals("Hanoi", place.getCity());
        assertEquals(21.0285, place.getLatitude(), 1e-9);
        assertFalse(PreferenceHelper.getApiKeyFindLocation(app).isEmpty());

        PreferenceHelper.saveApiKeyFindLocation(app, "0123456789abcdef");
        new LocationDetector(callback).detectLocation(app);
        assertEquals("error -101", next());
    }

    @Test
    public void geocodeAndReverseGeocodeThroughTheProxyGiveThePlaceListsEntries() {
        VolleyRequestHelper helper = new VolleyRequestHelper();
        helper.getWithErrorCodes(UrlBuilder.buildGeocodeUrl("Paris"), "GEOCODE", true, callback, RequestType.LOCATION_REQUEST);
        assertEquals("Paris, Ile-de-France, France", new Gson().fromJson(body(), CurrentLocation.class).getResults().get(0).getFormatted_address());
        helper.getWithErrorCodes(UrlBuilder.buildReverseGeocodeUrl(35.68, 139.65), "REVERSE", true, callback, RequestType.ADDRESS_DETAILS);
        assertEquals("Tokyo, Japan", new Gson().fromJson(body(), CurrentLocation.class).getResults().get(0).getFormatted_address());
    }
}
