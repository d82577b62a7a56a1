/*
 * Stands in for the Open-Meteo daily forecast API (api.open-meteo.com) that the customer display's
 * WeatherPanel reads.
 *
 *   java stubs/weather/WeatherStandIn.java [port]
 *
 * Listens on 127.0.0.1 (port 0 picks a free one; the first line printed names it). Point the POS at
 * it with weatherHost=http://127.0.0.1:<port>/ in PIMConfig.ini.
 *   GET /v1/forecast?latitude=&longitude=&daily=<fields>&timezone=&start_date=&end_date=
 * answers, for every date from start_date to end_date, the requested daily fields
 * (temperature_2m_max, temperature_2m_min, weathercode, windspeed_10m_max), worked out from the
 * date's season at that latitude plus a day-to-day swing drawn from the date and place. Errors come
 * back as {"error":true,"reason":...} with HTTP 400, like the real service.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class WeatherStandIn {
    private static final List<String> FIELDS = List.of("temperature_2m_max", "temperature_2m_min", "weathercode", "windspeed_10m_max");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8092;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.createContext("/", WeatherStandIn::handle);
        server.start();
        System.out.println("WeatherStandIn listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            if (!ex.getRequestURI().getPath().equals("/v1/forecast")) { send(ex, 404, error("Not found")); return; }
            Map<String, String> q = new LinkedHashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String part : raw == null ? new String[0] : raw.split("&")) {
                String[] pair = part.split("=", 2);
                q.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
            double lat, lon;
            LocalDate start, end;
            try {
                lat = Double.parseDouble(q.get("latitude"));
                lon = Double.parseDouble(q.get("longitude"));
                start = LocalDate.parse(q.get("start_date"));
                end = LocalDate.parse(q.get("end_date"));
            } catch (RuntimeException bad) {
                send(ex, 400, error("latitude, longitude, start_date and end_date are required (" + bad.getMessage() + ")"));
                return;
            }
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) { send(ex, 400, error("Latitude must be in range of -90 to 90°. Longitude in -180 to 180°.")); return; }
            if (end.isBefore(start) || ChronoUnit.DAYS.between(start, end) > 92) { send(ex, 400, error("end_date must be 0 to 92 days after start_date")); return; }
            String[] daily = q.getOrDefault("daily", "").isEmpty() ? new String[0] : q.get("daily").split(",");
            // Only these four daily variables are accepted here, while Open-Meteo offers many
            // more, such as precipitation sums; any other name is refused with HTTP 400.
            for (String field : daily) if (!FIELDS.contains(field)) { send(ex, 400, error("Cannot initialize WeatherVariable from invalid String value " + field)); return; }
            StringBuilder time = new StringBuilder();
            Map<String, StringBuilder> values = new LinkedHashMap<>();
            for (String field : daily) values.put(field, new StringBuilder());
            for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
                // The values are synthetic rather than model forecasts as Open-Meteo gives: the
                // seed depends only on the date and on the coordinates rounded to hundredths, so
                // repeating a request returns the same numbers.
                Random swing = new Random(day.toEpochDay() * 31 + Math.round(lat * 100) * 7 + Math.round(lon * 100));
                // Yearly mean falls with latitude; the season peaks mid-July in the north, mid-January in the south.
                double season = Math.cos(2 * Math.PI * (day.getDayOfYear() - 196) / 365.25) * (lat >= 0 ? 1 : -1);
                double max = 27 - 0.45 * Math.abs(lat) + 5 + season * (4 + 0.3 * Math.abs(lat)) + swing.nextGaussian() * 4;
                double min = max - 5 - swing.nextDouble() * 6;
                boolean wet = swing.nextDouble() < 0.35;
                int code = !wet ? new int[] {0, 1, 2, 3}[swing.nextInt(4)] : max < 1 ? new int[] {71, 73, 75}[swing.nextInt(3)]
                        : max > 24 && swing.nextDouble() < 0.3 ? 95 : new int[] {51, 61, 63, 80}[swing.nextInt(4)];
                double wind = 6 + swing.nextDouble() * 24 + (wet ? 8 : 0);
                time.append(time.length() == 0 ? "" : ",").append('"').append(day).append('"');
                for (Map.Entry<String, StringBuilder> v : values.entrySet()) {
                    String value = v.getKey().equals("temperature_2m_max") ? String.format(Locale.ROOT, "%.1f", max)
                            : v.getKey().equals("temperature_2m_min") ? String.format(Locale.ROOT, "%.1f", min)
                            : v.getKey().equals("weathercode") ? String.valueOf(code) : String.format(Locale.ROOT, "%.1f", wind);
                    v.getValue().append(v.getValue().length() == 0 ? "" : ",").append(value);
                }
            }
            // The reply holds only the coordinates, the timezone and the daily arrays; Open-Meteo
            // also sends fields such as daily_units, elevation and generationtime_ms, which this
            // stub leaves out.
            StringBuilder json = new StringBuilder(String.format(Locale.ROOT, "{\"latitude\":%.2f,\"longitude\":%.2f,\"timezone\":\"%s\",\"daily\":{\"time\":[%s]",
                    lat, lon, q.getOrDefault("timezone", "GMT").replace("\"", ""), time));
            for (Map.Entry<String, StringBuilder> v : values.entrySet()) json.append(",\"").append(v.getKey()).append("\":[").append(v.getValue()).append(']');
            json.append("}}");
            System.out.println("forecast " + start + ".." + end + " at " + lat + "," + lon + " fields=" + String.join(",", daily));
            send(ex, 200, json.toString());
        } finally {
            ex.close();
        }
    }

    private static String error(String reason) {
        return "{\"error\":true,\"reason\":\"" + reason.replace("\\", "\\\\").replace("\"", "'") + "\"}";
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
