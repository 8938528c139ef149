// Stand-in for the app's two outside services, on loopback: the weather proxy
// (GET /api.php?param=<URL-safe Base64 of "version=1&type=N&app_id=...&request=<upstream URL>">;
// type 1 issues an IP-lookup key, 2 forecast, 4 geocode / reverse geocode, 5 time machine) and the
// ipfind IP lookup (GET /me?auth=<key>). Every answer is computed from the request: the forecast
// from latitude, longitude and time, geocoding from places.csv, the IP lookup from ip-table.csv,
// and only for a key this server issued. Answers carry only the keys the app reads. Start:
// StandInServer.start() gives "http://127.0.0.1:PORT" for the system property weather.server.
package weatherserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class StandInServer {

    private static final Gson GSON = new Gson();
    private static final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    private static HttpServer server;
    private static String baseUrl;
    /** name, admin area, country, country code, lat, lng */
    private static List<String[]> places;
    /** client IP -> place name */
    private static final Map<String, String> ipTable = new HashMap<>();

    /** Starts the server once (ephemeral port) and gives its base URL. */
    public static synchronized String start() throws IOException {
        if (server != null) {
            return baseUrl;
        }
        places = readCsv("places.csv");
        for (String[] row : readCsv("ip-table.csv")) {
            ipTable.put(row[0], row[1]);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/api.php", StandInServer::proxy);
        server.createContext("/me", StandInServer::ipLookup);
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        return baseUrl;
    }

    /** Reads stubs/server/NAME from the working directory, else NAME from the class path. */
    private static List<String[]> readCsv(String name) throws IOException {
        Path path = Paths.get("stubs", "server", name);
        InputStream in = Files.exists(path) ? Files.newInputStream(path) : StandInServer.class.getResourceAsStream("/" + name);
        if (in == null) {
            throw new IOException("not found: " + path);
        }
        List<String[]> rows = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            reader.readLine(); // header
            for (String line; (line = reader.readLine()) != null; ) {
                if (!line.trim().isEmpty()) {
                    String[] cells = line.split(",");
                    for (int i = 0; i < cells.length; i++) {
                        cells[i] = cells[i].trim();
                    }
                    rows.add(cells);
                }
            }
        }
        return rows;
    }

    private static Map<String, String> query(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void proxy(HttpExchange exchange) throws IOException {
        String param = query(exchange.getRequestURI().getRawQuery()).get("param");
        try {
            String request = new String(Base64.getUrlDecoder().decode(param.trim()), StandardCharsets.UTF_8);
            int at = request.indexOf("request=");
            String type = query(request.substring(0, at)).get("type");
            String upstream = request.substring(at + "request=".length());
            if ("1".equals(type)) {
                String key = UUID.randomUUID().toString().replace("-", "");
                issuedKeys.add(key);
                send(exchange, 200, "text/plain", key);
            } else if ("2".equals(type) || "5".equals(type)) {
                String path = upstream.replaceFirst("\\?.*", "");
                String[] parts = path.substring(path.lastIndexOf('/') + 1).split(",");
                double lat = Double.parseDouble(parts[0]);
                double lng = Double.parseDouble(parts[1]);
                boolean timeMachine = "5".equals(type);
                long time = timeMachine ? Long.parseLong(parts[2]) : System.currentTimeMillis() / 1000;
                send(exchange, 200, "application/json", GSON.toJson(forecast(lat, lng, time, timeMachine)));
            } else if ("4".equals(type)) {
                send(exchange, 200, "application/json", GSON.toJson(geocode(query(upstream.substring(upstream.indexOf('?') + 1)))));
            } else {
                send(exchange, 400, "text/plain", "unknown request type: " + type);
            }
        } catch (RuntimeException e) {
            send(exchange, 400, "text/plain", "bad request: " + e);
        }
    }

    private static void ipLookup(HttpExchange exchange) throws IOException {
        String key = query(exchange.getRequestURI().getRawQuery()).get("auth");
        if (key == null || !issuedKeys.contains(key)) {
            send(exchange, 401, "application/json", "{\"error\":\"Invalid or missing auth key\"}");
            return;
        }
        String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
        String[] place = null;
        for (String[] p : places) {
            if (p[0].equals(ipTable.get(ip))) {
                place = p;
            }
        }
        if (place == null) {
            send(exchange, 404, "application/json", "{\"error\":\"No location for " + ip + "\"}");
            return;
        }
        // The keys the app reads: LocationNetwork's, and "country_code", whose presence marks an answer.
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("country", place[2]);
        answer.put("country_code", place[3]);
        answer.put("city", place[0]);
        answer.put("latitude", Double.parseDouble(place[4]));
        answer.put("longitude", Double.parseDouble(place[5]));
        send(exchange, 200, "application/json", GSON.toJson(answer));
    }

    // ---- geocoding (Google geocoding JSON shape) ----

    private static Map<String, Object> geocode(Map<String, String> params) {
        // Search keeps only places.csv rows whose name starts with the query or whose address
        // contains it, and reverse geocoding answers the nearest row however far away it is, where
        // the Google geocoder resolves any address or point.
        List<String[]> found = new ArrayList<>();
        boolean reverse = params.containsKey("latlng");
        if (reverse) {
            String[] ll = params.get("latlng").split(",");
            double lat = Double.parseDouble(ll[0].trim());
            double lng = Double.parseDouble(ll[1].trim());
            String[] nearest = null;
            double best = Double.MAX_VALUE;
            for (String[] p : places) {
                double dLat = Double.parseDouble(p[4]) - lat;
                double dLng = (Double.parseDouble(p[5]) - lng) * Math.cos(Math.toRadians(lat));
                double d = dLat * dLat + dLng * dLng;
                if (d < best) {
                    best = d;
                    nearest = p;
                }
            }
            found.add(nearest);
        } else {
            // Names that start with the query first, then addresses that contain it.
            String q = params.getOrDefault("address", "").trim().toLowerCase(Locale.ROOT);
            List<String[]> contains = new ArrayList<>();
            for (String[] p : places) {
                if (q.isEmpty()) {
                    break;
                } else if (p[0].toLowerCase(Locale.ROOT).startsWith(q)) {
                    found.add(p);
                } else if (formatted(p).toLowerCase(Locale.ROOT).contains(q)) {
                    contains.add(p);
                }
            }
            found.addAll(contains);
        }
        // What the app reads: a reverse answer's "region, country" components and address
        // (LocationService), a search answer's address and place (SearchLocationActivity).
        List<Object> results = new ArrayList<>();
        for (String[] p : found) {
            Map<String, Object> result = new LinkedHashMap<>();
            if (reverse) {
                result.put("address_components", List.of(
                        component(p[1], "administrative_area_level_1"),
                        component(p[2], "country")));
            }
            result.put("formatted_address", formatted(p));
            if (!reverse) {
                Map<String, Object> location = new LinkedHashMap<>();
                location.put("lat", Double.parseDouble(p[4]));
                location.put("lng", Double.parseDouble(p[5]));
                result.put("geometry", Map.of("location", location));
            }
            results.add(result);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("results", results);
        return answer;
    }

    private static String formatted(String[] p) {
        return p[0].equals(p[1]) ? p[0] + ", " + p[2] : p[0] + ", " + p[1] + ", " + p[2];
    }

    private static Map<String, Object> component(String longName, String type) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("long_name", longName);
        c.put("types", List.of(type));
        return c;
    }

    // ---- forecast (forecast.io JSON shape: °F, mph, in/h, hPa, fractions, epoch seconds) ----

    private static final String[] KINDS = {"clear", "clear", "partly", "partly", "cloudy", "rain", "wind", "fog"};

    private static String timezone(int offset) {
        // Etc/GMT zones have the sign reversed: Etc/GMT-7 is UTC+7.
        return offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset);
    }

    /**
     * Whole-zone forecast now (49 hours from this hour, 8 days), or one day's hours (time machine).
     * The hours page reads only the time machine's zone and hours, and that it has "currently".
     */
    private static Map<String, Object> forecast(double lat, double lng, long time, boolean timeMachine) {
        // The zone is the whole-hour band nearest the longitude, named as an Etc/GMT zone, where
        // the real forecast gives the place's IANA zone and its true offset, which can be a
        // fraction of an hour: longitude 77.2 gives 77.2 / 15 = 5.15, so offset 5 and Etc/GMT-5.
        int offset = (int) Math.round(lng / 15);
        long today = dayStart(time, offset);
        List<Map<String, Object>> hours = new ArrayList<>();
        long first = timeMachine ? today : time - Math.floorMod(time, 3600);
        for (int i = 0; i < (timeMachine ? 24 : 49); i++) {
            hours.add(point(lat, lng, offset, first + i * 3600L));
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        // Time machine answers leave out latitude and longitude, which the real service includes
        // in them too.
        if (!timeMachine) {
            answer.put("latitude", lat);
            answer.put("longitude", lng);
        }
        answer.put("timezone", timezone(offset));
        answer.put("offset", offset);
        // A time machine answer gets an empty currently, where the real one holds the conditions
        // at the requested moment.
        answer.put("currently", timeMachine ? Map.of() : point(lat, lng, offset, time));
        answer.put("hourly", block(hours));
        // Only the forecast gets a daily block; the real time machine answer also carries one
        // daily point for the requested day.
        if (!timeMachine) {
            List<Map<String, Object>> days = new ArrayList<>();
            for (int i = 0; i < 8; i++) {
                days.add(day(lat, lng, offset, today + i * 86400L));
            }
            answer.put("daily", block(days));
        }
        return answer;
    }

    private static Map<String, Object> block(List<Map<String, Object>> data) {
        Map<String, Object> block = new LinkedHashMap<>();
        block.put("data", data);
        return block;
    }

    private static long dayStart(long time, int offset) {
        return Math.floorDiv(time + offset * 3600L, 86400) * 86400 - offset * 3600L;
    }

    /** Sunrise and sunset (epoch seconds) of the local day starting at dayStart. */
    private static long[] sun(double lat, double lng, int offset, long dayStart) {
        double decl = declination(dayStart + offset * 3600L);
        double cosW = -Math.tan(Math.toRadians(lat)) * Math.tan(Math.toRadians(decl));
        // Clamping cosW to ±0.95 gives every day a sunrise and sunset, even in polar day or night,
        // where the real daily data leaves them out: acos(0.95) is about 18.2°, so half a day is
        // at least 1.21 h, and every day here lasts from about 2.4 h to 21.6 h.
        double halfDay = Math.toDegrees(Math.acos(Math.max(-0.95, Math.min(0.95, cosW)))) / 15;
        double noon = 12 + (offset * 15 - lng) / 15;
        return new long[]{dayStart + Math.round((noon - halfDay) * 3600), dayStart + Math.round((noon + halfDay) * 3600)};
    }

    private static double declination(long localTime) {
        int doy = LocalDate.ofEpochDay(Math.floorDiv(localTime, 86400)).getDayOfYear();
        return 23.44 * Math.sin(2 * Math.PI * (284 + doy) / 365);
    }

    /** A deterministic number in [0, 1) from the place, a counter and a salt. */
    private static double rnd(double lat, double lng, long n, int salt) {
        long h = Math.round(lat * 1e4) * 0x9E3779B97F4A7C15L ^ Math.round(lng * 1e4) * 0xC2B2AE3D27D4EB4FL
                ^ (n * 31 + salt) * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53;
    }

    /** A day's deterministic number, blended into the next day's over the hours so midnight has no jump. */
    private static double smooth(double lat, double lng, long day, double hour, int salt) {
        return rnd(lat, lng, day, salt) * (1 - hour / 24) + rnd(lat, lng, day + 1, salt) * hour / 24;
    }

    private static double round(double value, int digits) {
        double f = Math.pow(10, digits);
        return Math.round(value * f) / f;
    }

    private static double fahrenheit(double celsius) {
        return round(celsius * 9 / 5 + 32, 2);
    }

    /** The weather at one moment: temperature from latitude, season and hour; the sky by a hash. */
    private static Map<String, Object> point(double lat, double lng, int offset, long time) {
        long local = time + offset * 3600L;
        long day = Math.floorDiv(local, 86400);
        long block = Math.floorDiv(local, 6 * 3600);
        double hour = Math.floorMod(local, 86400) / 3600.0;
        int doy = LocalDate.ofEpochDay(day).getDayOfYear();
        String kind = KINDS[(int) (rnd(lat, lng, block, 1) * KINDS.length)];

        double season = -Math.cos(2 * Math.PI * (doy - 15) / 365.25) * Math.signum(lat == 0 ? 1 : lat);
        double tempC = 30 - 0.4 * Math.abs(lat) + season * 15 * Math.min(Math.abs(lat), 60) / 60
                + 4.5 * Math.cos(2 * Math.PI * (hour - 15) / 24)
                + (smooth(lat, lng, day, hour, 2) - 0.5) * 6 + (rnd(lat, lng, Math.floorDiv(time, 3600), 3) - 0.5);
        if (kind.equals("rain")) {
            tempC -= 2;
            if (tempC <= 0) {
                kind = "snow";
            }
        }
        boolean wet = kind.equals("rain") || kind.equals("snow");
        long[] sun = sun(lat, lng, offset, day * 86400 - offset * 3600L);
        boolean daylight = time >= sun[0] && time < sun[1];

        double humidity = 0.6 + (smooth(lat, lng, day, hour, 4) - 0.5) * 0.3 + 0.1 * Math.cos(2 * Math.PI * (hour - 5) / 24)
                + (wet ? 0.3 : kind.equals("fog") ? 0.35 : kind.equals("cloudy") ? 0.1 : kind.equals("partly") ? 0 : -0.1);
        humidity = round(Math.max(0.15, Math.min(1, humidity)), 2);
        double cloud = (wet || kind.equals("fog") ? 0.95 : kind.equals("cloudy") ? 0.85 : kind.equals("partly") ? 0.45 : kind.equals("wind") ? 0.3 : 0.05)
                + (rnd(lat, lng, block, 5) - 0.5) * 0.1;
        cloud = round(Math.max(0, Math.min(1, cloud)), 2);
        double precipProbability = wet ? 0.55 + 0.4 * rnd(lat, lng, block, 6)
                : kind.equals("cloudy") || kind.equals("fog") ? 0.1 + 0.15 * rnd(lat, lng, block, 6) : 0.03 * rnd(lat, lng, block, 6);
        double precipIntensity = kind.equals("rain") ? 0.01 + 0.15 * rnd(lat, lng, block, 7)
                : kind.equals("snow") ? 0.005 + 0.05 * rnd(lat, lng, block, 7) : 0;
        double windSpeed = 2 + 10 * rnd(lat, lng, block, 8) + (kind.equals("wind") ? 14 : 0) + (wet ? 4 : 0);
        double apparentC = tempC >= 26 ? tempC + (humidity - 0.4) * 8 : tempC <= 10 ? tempC - 0.3 * windSpeed : tempC;
        double uv = daylight ? 11 * Math.max(0, Math.cos(Math.toRadians(lat - declination(local))))
                * Math.sin(Math.PI * (time - sun[0]) / (sun[1] - sun[0])) * (1 - 0.75 * cloud) : 0;

        String summary;
        String icon;
        switch (kind) {
            case "clear": summary = "Clear"; icon = daylight ? "clear-day" : "clear-night"; break;
            case "partly": summary = "Partly Cloudy"; icon = daylight ? "partly-cloudy-day" : "partly-cloudy-night"; break;
            case "cloudy": summary = "Mostly Cloudy"; icon = "cloudy"; break;
            case "rain": summary = precipIntensity > 0.1 ? "Rain" : "Light Rain"; icon = "rain"; break;
            case "snow": summary = precipIntensity > 0.03 ? "Snow" : "Light Snow"; icon = "snow"; break;
            case "wind": summary = "Breezy"; icon = "wind"; break;
            default: summary = "Foggy"; icon = "fog"; break;
        }
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("time", time);
        p.put("summary", summary);
        p.put("icon", icon);
        p.put("precipIntensity", round(precipIntensity, 4));
        p.put("precipProbability", round(precipProbability, 2));
        p.put("precipType", tempC <= 0 ? "snow" : "rain");
        p.put("temperature", fahrenheit(tempC));
        p.put("apparentTemperature", fahrenheit(apparentC));
        p.put("dewPoint", fahrenheit(tempC - (1 - humidity) * 20));
        p.put("humidity", humidity);
        p.put("pressure", round(1013 + (smooth(lat, lng, day, hour, 9) - 0.5) * 24 - (wet ? 8 : 0) + 1.5 * Math.sin(4 * Math.PI * hour / 24), 2));
        p.put("windSpeed", round(windSpeed, 2));
        p.put("windBearing", (int) Math.floorMod(Math.round(360 * rnd(lat, lng, day, 10) + 40 * (rnd(lat, lng, block, 11) - 0.5)), 360));
        p.put("cloudCover", cloud);
        p.put("uvIndex", (int) Math.round(uv));
        return p;
    }

    /** One local day: the extremes and means of its 24 hours, the sky of its noon, sunrise and sunset. */
    private static Map<String, Object> day(double lat, double lng, int offset, long dayStart) {
        List<Map<String, Object>> hours = new ArrayList<>();
        for (int h = 0; h < 24; h++) {
            hours.add(point(lat, lng, offset, dayStart + h * 3600L));
        }
        Map<String, Object> noon = hours.get(12);
        Map<String, Object> wettest = hours.get(0);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, apparentMax = -Double.MAX_VALUE;
        double dew = 0, humidity = 0, pressure = 0, wind = 0, cloud = 0, intensity = 0;
        int uv = 0;
        for (Map<String, Object> h : hours) {
            double t = (Double) h.get("temperature");
            double a = (Double) h.get("apparentTemperature");
            min = Math.min(min, t);
            max = Math.max(max, t);
            apparentMax = Math.max(apparentMax, a);
            dew += (Double) h.get("dewPoint") / 24;
            humidity += (Double) h.get("humidity") / 24;
            pressure += (Double) h.get("pressure") / 24;
            wind += (Double) h.get("windSpeed") / 24;
            cloud += (Double) h.get("cloudCover") / 24;
            intensity += (Double) h.get("precipIntensity") / 24;
            uv = Math.max(uv, (Integer) h.get("uvIndex"));
            if ((Double) h.get("precipProbability") > (Double) wettest.get("precipProbability")) {
                wettest = h;
            }
        }
        long[] sun = sun(lat, lng, offset, dayStart);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("time", dayStart);
        d.put("icon", noon.get("icon"));
        d.put("sunriseTime", sun[0]);
        d.put("sunsetTime", sun[1]);
        d.put("precipIntensity", round(intensity, 4));
        d.put("precipProbability", wettest.get("precipProbability"));
        d.put("precipType", wettest.get("precipType"));
        d.put("temperatureMin", min);
        d.put("temperatureMax", max);
        d.put("apparentTemperatureMax", apparentMax);
        d.put("dewPoint", round(dew, 2));
        d.put("humidity", round(humidity, 2));
        d.put("pressure", round(pressure, 2));
        d.put("windSpeed", round(wind, 2));
        d.put("windBearing", noon.get("windBearing"));
        d.put("cloudCover", round(cloud, 2));
        d.put("uvIndex", uv);
        return d;
    }
}
