// Part of the replacement server: stand-ins for Google's geocoding and directions services, answered
// from the places in stubs/places.json and from straight lines.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Builds Google-shaped geocoding and directions JSON replies from great-circle distances: geocode
 * rereads places.json on each call and keeps the nearest entry, and directions joins the two
 * points with one encoded straight polyline.
 */
final class Geo {
    static final double EARTH_RADIUS = 6371000;

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static double[] point(String latlng) {
        String[] p = latlng.split(",");
        return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
    }

    private static JsonObject component(String name, String... types) {
        JsonObject c = new JsonObject();
        c.addProperty("long_name", name);
        c.addProperty("short_name", name);
        JsonArray t = new JsonArray();
        for (String type : types)
            t.add(type);
        c.add("types", t);
        return c;
    }

    /** The nearest place within 50 km; street and number follow from the point itself. */
    static StubServer.Reply geocode(String latlng) throws IOException {
        double[] p = point(latlng);
        JsonObject best = null;
        double bestDistance = 50000;
        JsonArray places = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(StubServer.DIR, "places.json")), StandardCharsets.UTF_8)).getAsJsonArray();
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            double d = distance(p[0], p[1], place.get("lat").getAsDouble(), place.get("lng").getAsDouble());
            if (d <= bestDistance) {
                bestDistance = d;
                best = place;
            }
        }
        JsonObject o = new JsonObject();
        JsonArray results = new JsonArray();
        o.add("results", results);
        if (best == null) {
            o.addProperty("status", "ZERO_RESULTS");
            return new StubServer.Reply(200, o);
        }
        // Google returns the real address, often among several results; here the single result's
        // street and number come from the coordinates' digits, e.g. lng 13.4050 gives 13405 % 90 =
        // 85, so "Street 86".
        String street = "Street " + (1 + (int) Math.floor(Math.abs(p[1]) * 1000) % 90);
        String number = String.valueOf(1 + (int) Math.floor(Math.abs(p[0]) * 10000) % 150);
        String city = best.get("city").getAsString(), district = best.get("district").getAsString();
        String region = best.get("region").getAsString(), country = best.get("country").getAsString();
        JsonArray components = new JsonArray();
        components.add(component(number, "street_number"));
        components.add(component(street, "route"));
        components.add(component(city, "locality", "political"));
        components.add(component(district, "administrative_area_level_2", "political"));
        components.add(component(region, "administrative_area_level_1", "political"));
        components.add(component(country, "country", "political"));
        JsonObject location = new JsonObject();
        location.addProperty("lat", p[0]);
        location.addProperty("lng", p[1]);
        JsonObject geometry = new JsonObject();
        geometry.add("location", location);
        JsonObject result = new JsonObject();
        result.addProperty("formatted_address", street + " " + number + ", " + city + ", " + country);
        result.add("address_components", components);
        result.add("geometry", geometry);
        results.add(result);
        o.addProperty("status", "OK");
        return new StubServer.Reply(200, o);
    }

    /** One straight route from origin to destination. */
    static StubServer.Reply directions(String origin, String destination) {
        double[] a = point(origin), b = point(destination);
        int metres = (int) Math.round(distance(a[0], a[1], b[0], b[1]));
        JsonObject polyline = new JsonObject();
        polyline.addProperty("points", encode(new double[][] { a, b }));
        JsonObject distance = new JsonObject();
        distance.addProperty("text", metres < 1000 ? metres + " m" : String.format(Locale.ROOT, "%.1f km", metres / 1000.0));
        distance.addProperty("value", metres);
        // Google's leg also carries duration, addresses and steps along roads; this one holds only
        // the straight-line distance.
        JsonObject leg = new JsonObject();
        leg.add("distance", distance);
        JsonArray legs = new JsonArray();
        legs.add(leg);
        JsonObject route = new JsonObject();
        route.add("overview_polyline", polyline);
        route.add("legs", legs);
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject o = new JsonObject();
        o.addProperty("status", "OK");
        o.add("routes", routes);
        return new StubServer.Reply(200, o);
    }

    /** Google's polyline encoding of the points. */
    static String encode(double[][] points) {
        StringBuilder s = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            for (long delta : new long[] { lat - lastLat, lng - lastLng }) {
                long v = delta < 0 ? ~(delta << 1) : delta << 1;
                while (v >= 0x20) {
                    s.append((char) ((0x20 | (v & 0x1f)) + 63));
                    v >>= 5;
                }
                s.append((char) (v + 63));
            }
            lastLat = lat;
            lastLng = lng;
        }
        return s.toString();
    }
}
