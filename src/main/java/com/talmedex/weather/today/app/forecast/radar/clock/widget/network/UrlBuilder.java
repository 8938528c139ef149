/*
 * Builds request URLs for the IP lookup, the key fetch, geocoding by coordinates or by name, and
 * current and time-based forecasts. Apart from the IP lookup, each URL wraps an inner request
 * string made of a version, a type number, the app id and a target URL. That string is encoded
 * with WeatherUtils.encodeParam and appended as the param value of a proxy URL. host lets the
 * weather.server system property swap the scheme and host of the proxy and IP lookup URLs.
 */
package com.talmedex.weather.today.app.forecast.radar.clock.widget.network;

import com.talmedex.weather.today.app.forecast.radar.clock.widget.util.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class UrlBuilder {

    public static String buildIpFindUrl(String apiKey) {
        // The key is appended as it is, without encoding, after host has run, so the rewrite never
        // touches the key.
        return host("https://ipfind.co/me?auth=") + apiKey;
    }

    /** The system property "weather.server" (scheme and host) points the proxy and the IP lookup at another server. */
    private static String host(String url) {
        String server = System.getProperty("weather.server");
        // With the property set, the leading scheme and host up to the first slash are replaced by
        // its value while the path and query are kept; with no property, the URL is returned
        // unchanged.
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }

    public static String buildIpFindKeyUrl() {
        StringBuilder request = new StringBuilder();
        request.append("version=1").append("&");
        request.append("type=1");
        request.append("&app_id=").append("com.talmedex.weather.today.app.forecast.radar.clock.widget");
        request.append("&request=");
        request.append("https://ipfind.co/me?auth=TOH_KEY");
        // Only the inner request is encoded; the proxy prefix stays readable, and the joined
        // result is trimmed.
        String encoded = WeatherUtils.encodeParam(request.toString());
        DebugLog.loge("URL: " + request.toString());
        String url = host("http://api.weather-service.example/api.php?param=") + encoded;
        return url.trim();
    }

    public static String buildReverseGeocodeUrl(double latitude, double longitude) {
        DecimalFormat format = new DecimalFormat("#.####");
        format.format(latitude).replaceAll("\\,", ".");
        format.format(longitude).replaceAll("\\,", ".");

        StringBuilder request = new StringBuilder();
        request.append("version=1").append("&");
        request.append("type=4");
        request.append("&app_id=").append("com.talmedex.weather.today.app.forecast.radar.clock.widget");
        request.append("&request=");
        request.append("https://maps.googleapis.com/maps/api/geocode/json?");
        // Coordinates are appended as Java's default double text; for example, 10.5 and -3.25 give
        // latlng=10.5,-3.25.
        request.append("latlng=").append(latitude).append(",").append(longitude);
        request.append("&key=TOH_KEY");
        String encoded = WeatherUtils.encodeParam(request.toString());
        DebugLog.loge("URL: " + request.toString());
        String url = host("http://api.weather-service.example/api.php?param=") + encoded;
        return url.trim();
    }

    public static String buildGeocodeUrl(String addressName) {
        StringBuilder request = new StringBuilder();
        request.append("version=1").append("&");
        request.append("type=4");
        request.append("&app_id=").append("com.talmedex.weather.today.app.forecast.radar.clock.widget");
        request.append("&request=");
        request.append("https://maps.googleapis.com/maps/api/geocode/json?");
        // The address name passes through WeatherUtils.encodeUrl on its own before the whole
        // request passes through encodeParam.
        request.append("address=").append(WeatherUtils.encodeUrl(addressName));
        request.append("&key=TOH_KEY");
        String encoded = WeatherUtils.encodeParam(request.toString());
        DebugLog.loge("URL: " + request.toString());
        String url = host("http://api.weather-service.example/api.php?param=") + encoded;
        return url.trim();

    }

    public static String buildForecastUrl(double latitude, double longitude) {
        DecimalFormat format = new DecimalFormat("#.00");
        format.format(latitude).replaceAll("\\,", ".");
        format.format(longitude).replaceAll("\\,", ".");

        StringBuilder request = new StringBuilder();
        request.append("version=1").append("&");
        request.append("type=2");
        request.append("&app_id=").append("com.talmedex.weather.today.app.forecast.radar.clock.widget");
        request.append("&request=");
        // Latitude and longitude join the target path as lat,lon in the default double text, for
        // example 10.5,-3.25.
        request.append("https://api.forecast.io/forecast/TOH_KEY/").append(latitude).append(",").append(longitude);
        String encoded = WeatherUtils.encodeParam(request.toString());
        DebugLog.loge("URL: " + request.toString());
        String url = host("http://api.weather-service.example/api.php?param=") + encoded;
        return url.trim();
    }

    public static String buildTimeMachineForecastUrl(double latitude, double longitude, long timeExtraction) {

        StringBuilder request = new StringBuilder();
        request.append("version=1").append("&");
        request.append("type=5");
        request.append("&app_id=").append("com.talmedex.weather.today.app.forecast.radar.clock.widget");
        request.append("&request=");
        // timeExtraction becomes a third comma-separated path segment, for example
        // 10.5,-3.25,1500000000, and the type number differs from the plain forecast.
        request.append("https://api.forecast.io/forecast/TOH_KEY/").append(latitude).append(",").append(longitude).append(",").append(timeExtraction);
        String encoded = WeatherUtils.encodeParam(request.toString());
        DebugLog.loge("URL: " + request.toString());
        String url = host("http://api.weather-service.example/api.php?param=") + encoded;
        return url.trim();
    }
}
