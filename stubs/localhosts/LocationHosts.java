/*
 * Local replacement for two web hosts that the location code calls and that cannot be reached
 * here: the TimezoneDB API (api. and vip.timezonedb.com, /v2.1/get-time-zone?by=position&lat=&lng=)
 * and the flag images of flagcdn.com (/w80/<code>.png). One loopback server answers both from the
 * request: the zone of the position from timeshape's zone boundaries, its offsets from the zone
 * rules, its country and city from ICU; a flag is a PNG striped in colours drawn from the code.
 * start(context) runs it once and points the app's host settings at it.
 */
package localhosts;

import android.content.Context;
import android.icu.text.TimeZoneNames;
import android.icu.util.ULocale;

import com.selrelio.hijricalendar.misc.Settings;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.iakovlev.timeshape.TimeZoneEngine;

import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

public final class LocationHosts {
    private static HttpServer sServer;
    private static CompletableFuture<TimeZoneEngine> sEngine;

    /** Starts the server on the first call; every call points the host settings at it. */
    public static synchronized String start(Context context) throws IOException {
        if (sServer == null) {
            // Reading the zone boundaries takes seconds, so it begins now, before any request.
            sEngine = CompletableFuture.supplyAsync(TimeZoneEngine::initialize);
            sServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            sServer.createContext("/v2.1/get-time-zone", LocationHosts::timeZone);
            sServer.createContext("/w80/", LocationHosts::flag);
            sServer.start();
        }
        String base = "http://127.0.0.1:" + sServer.getAddress().getPort();
        Settings.getPrefs(context).edit()
                .putString("timezonedb_api_url", base)
                .putString("timezonedb_vip_url", base)
                .putString("flag_url", base)
                .apply();
        return base;
    }

    private static void timeZone(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? kv[1] : "");
        }
        JSONObject reply = new JSONObject();
        try {
            Optional<ZoneId> zone = sEngine.join().query(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")));
            if (zone.isEmpty()) {
                reply.put("status", "FAILED").put("message", "Record not found.");
            } else {
                String id = zone.get().getId();
                ZoneRules rules = zone.get().getRules();
                Instant now = Instant.now();
                boolean dst = rules.isDaylightSavings(now);
                ZoneOffsetTransition last = rules.previousTransition(now), next = rules.nextTransition(now);
                String region = android.icu.util.TimeZone.getRegion(id);
                String country = region.length() == 2 ? region : "";
                String city = TimeZoneNames.getInstance(ULocale.ENGLISH).getExemplarLocationName(id);
                TimeZone javaZone = TimeZone.getTimeZone(id);
                reply.put("status", "OK").put("message", "")
                        .put("countryCode", country)
                        .put("countryName", new Locale("", country).getDisplayCountry(Locale.ENGLISH))
                        .put("regionName", "")
                        .put("cityName", city == null ? "" : city)
                        .put("zoneName", id)
                        .put("abbreviation", javaZone.getDisplayName(dst, TimeZone.SHORT, Locale.ENGLISH))
                        .put("gmtOffset", rules.getOffset(now).getTotalSeconds())
                        .put("dst", dst ? 1 : 0)
                        .put("zoneStart", last == null ? 0 : last.toEpochSecond())
                        .put("zoneEnd", next == null ? 0 : next.toEpochSecond())
                        .put("nextAbbreviation", next == null ? "" : javaZone.getDisplayName(!dst, TimeZone.SHORT, Locale.ENGLISH))
                        .put("timestamp", now.getEpochSecond() + rules.getOffset(now).getTotalSeconds())
                        .put("formatted", DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").format(now.atZone(zone.get())));
            }
        } catch (Exception e) {
            reply = new JSONObject(Map.of("status", "FAILED", "message", "Invalid position: " + e));
        }
        send(exchange, 200, reply.toString().getBytes("UTF-8"));
    }

    private static void flag(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/w80/".length());
        if (!name.matches("[a-z]{2}\\.png")) {
            send(exchange, 404, new byte[0]);
            return;
        }
        // Three bands: the first letter's colour, white, the second letter's colour.
        int[] bands = {Color.HSBtoRGB((name.charAt(0) - 'a') / 26f, .8f, .8f), 0xFFFFFF,
                Color.HSBtoRGB((name.charAt(1) - 'a') / 26f, .8f, .6f)};
        BufferedImage image = new BufferedImage(80, 54, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 54; y++)
            for (int x = 0; x < 80; x++)
                image.setRGB(x, y, bands[y / 18]);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, png.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
