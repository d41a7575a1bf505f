/*
 * Stands in for the app's web servers, which can't be reached here: share.php and bugreport.php
 * (https://app.example/minitasker/), market.php (https://market.example/minitasker/) and the
 * reverse geocoding address (http://maps.googleapis.com/maps/api/geocode/json). It listens on
 * 127.0.0.1 only, keeps what is posted in memory and reaches no other host.
 *
 * Run: java -cp target/classes server.StandInServer PORT [CATALOGUE_JSON]
 * The app reads the addresses from the settings SHARE_URL, BUGREPORT_URL, MARKET_URL and
 * GEOCODE_URL; point them at http://127.0.0.1:PORT/minitasker/share.php and so on.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
    /** The share link opens the market on the one shared entry (MarketActivity reads ?id=). */
    public static final String LINK = "https://market.example/minitasker/importer.php?id=";

    /** Bug reports as posted, oldest first. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /** Shared task lists by id: the posted JSON array, each entry given its market "contents". */
    public final Map<String, String> shared = new ConcurrentHashMap<String, String>();

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final String catalogue;
    private final HttpServer http;

    /**
     * @param port port on 127.0.0.1, 0 for any free one
     * @param cataloguePath JSON object of groups of market entries; a missing file gives an empty market
     */
    public StandInServer(int port, String cataloguePath) throws IOException {
        File file = new File(cataloguePath);
        catalogue = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "{}";
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/minitasker/share.php", new Handler() {
            String answer(Map<String, String> form) {
                Object tasks;
                try {
                    tasks = parse(String.valueOf(form.get("tasks")), new int[1]);
                } catch (RuntimeException e) {
                    tasks = null;
                }
                // exportTasks gives a JSON array of entries; an empty upload has nothing to share
                if (!(tasks instanceof List) || ((List) tasks).isEmpty())
                    return error("nothing to share");
                for (Object entry : (List) tasks) {
                    // the market lists an entry by its "contents": a shared task shows its description
                    if (entry instanceof Map && !((Map) entry).containsKey("contents"))
                        ((Map<String, Object>) entry).put("contents", ((Map) entry).get("description"));
                }
                String id = Integer.toString(nextId.getAndIncrement());
                shared.put(id, write(tasks));
                return "{\"result\":\"ok\",\"link\":" + quote(LINK + id) + "}";
            }
        });
        http.createContext("/minitasker/bugreport.php", new Handler() {
            String answer(Map<String, String> form) {
                String report = form.get("report");
                if (report == null || report.isEmpty())
                    return error("empty report");
                reports.add(report);
                return "{\"result\":\"ok\"}";
            }
        });
        http.createContext("/minitasker/market.php", new Handler() {
            String answer(Map<String, String> form) {
                String id = form.get("importer_id");
                if (id == null)
                    return catalogue;
                String tasks = shared.get(id);
                // one group holding the entries shared under that id
                return tasks == null ? error("no shared tasks with id " + id) : "{\"Shared\":" + tasks + "}";
            }
        });
        http.createContext("/maps/api/geocode/json", new Handler() {
            String answer(Map<String, String> form) {
                String[] latlng = String.valueOf(form.get("latlng")).split(",");
                try {
                    double lat = Double.parseDouble(latlng[0].trim());
                    double lng = Double.parseDouble(latlng[1].trim());
                    // no map data here: the address is the point itself
                    String address = String.format(java.util.Locale.US, "%.5f %s, %.5f %s",
                            Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E");
                    return "{\"results\":[{\"formatted_address\":" + quote(address) + "}],\"status\":\"OK\"}";
                } catch (RuntimeException e) {
                    return "{\"results\":[],\"status\":\"INVALID_REQUEST\"}";
                }
            }
        });
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    static String error(String message) {
        return "{\"result\":\"error\",\"error\":" + quote(message) + "}";
    }

    static String quote(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** Reads one JSON value at pos[0]: Map, List, String, BigDecimal, Boolean or null. */
    static Object parse(String s, int[] pos) {
        skip(s, pos);
        char c = s.charAt(pos[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            List<Object> list = new ArrayList<Object>();
            pos[0]++;
            skip(s, pos);
            if (s.charAt(pos[0]) == (c == '{' ? '}' : ']')) {
                pos[0]++;
            } else {
                do {
                    if (c == '{') {
                        String key = (String) parse(s, pos);
                        skip(s, pos);
                        if (s.charAt(pos[0]++) != ':') throw new IllegalArgumentException("':' expected");
                        map.put(key, parse(s, pos));
                    } else {
                        list.add(parse(s, pos));
                    }
                    skip(s, pos);
                } while (s.charAt(pos[0]++) == ',');
                if (s.charAt(pos[0] - 1) != (c == '{' ? '}' : ']')) throw new IllegalArgumentException("bad JSON");
            }
            return c == '{' ? map : list;
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            pos[0]++;
            while ((c = s.charAt(pos[0]++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(pos[0]++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(pos[0], pos[0] + 4), 16);
                        pos[0] += 4;
                    } else {
                        int i = "bfnrt".indexOf(c);
                        if (i >= 0) c = "\b\f\n\r\t".charAt(i);
                    }
                }
                b.append(c);
            }
            return b.toString();
        }
        int start = pos[0];
        while (pos[0] < s.length() && ",}] \t\r\n".indexOf(s.charAt(pos[0])) < 0) pos[0]++;
        String literal = s.substring(start, pos[0]);
        if (literal.equals("null")) return null;
        if (literal.equals("true") || literal.equals("false")) return Boolean.valueOf(literal);
        return new BigDecimal(literal);
    }

    static void skip(String s, int[] pos) {
        while (Character.isWhitespace(s.charAt(pos[0]))) pos[0]++;
    }

    static String write(Object value) {
        if (value instanceof String) return quote((String) value);
        if (!(value instanceof Map) && !(value instanceof List)) return String.valueOf(value);
        StringBuilder b = new StringBuilder();
        if (value instanceof Map) {
            for (Map.Entry e : ((Map<?, ?>) value).entrySet())
                b.append(b.length() == 0 ? "" : ",").append(quote((String) e.getKey())).append(':').append(write(e.getValue()));
            return "{" + b + "}";
        }
        for (Object item : (List) value)
            b.append(b.length() == 0 ? "" : ",").append(write(item));
        return "[" + b + "]";
    }

    /** Reads the query and the form body into one map and writes the JSON answer. */
    abstract static class Handler implements HttpHandler {
        abstract String answer(Map<String, String> form);

        public void handle(HttpExchange exchange) throws IOException {
            Map<String, String> form = new HashMap<String, String>();
            decode(exchange.getRequestURI().getRawQuery(), form);
            decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), form);
            byte[] body = answer(form).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }

        static void decode(String encoded, Map<String, String> form) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = new StandInServer(port, args.length > 1 ? args[1] : "stubs/server/catalogue.json");
        System.out.println("stand-in server on http://127.0.0.1:" + server.getPort() + "/");
    }
}
