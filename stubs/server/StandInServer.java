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

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers each request with HTTP 200 and a JSON body built from the query and the form fields
 * together. Its reverse geocoding gives exactly one result that carries only formatted_address,
 * while Google's Geocoding API gives results with address components, geometry and place ids.
 */
public class StandInServer {
    /** The share link opens the market on the one shared entry (MarketActivity reads ?id=). */
    public static final String LINK = "https://market.example/minitasker/importer.php?id=";

    /** Bug reports as posted, oldest first. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<String>());
    /** Shared task lists by id: the posted JSON array, each entry given its market "contents". */
    public final Map<String, String> shared = new ConcurrentHashMap<String, String>();

    private final AtomicInteger nextId = new AtomicInteger(1);
    private final HttpServer http;

    /**
     * @param port port on 127.0.0.1, 0 for any free one
     * @param cataloguePath JSON object of groups of market entries
     */
    public StandInServer(int port, String cataloguePath) throws IOException {
        String catalogue = new String(Files.readAllBytes(Paths.get(cataloguePath)), StandardCharsets.UTF_8);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/minitasker/share.php", new Handler() {
            String answer(Map<String, String> form) {
                String tasks = form.get("tasks");
                // exportTasks gives [] for tasks that are gone: the error reply the app shows
                if (tasks.isEmpty() || tasks.equals("[]"))
                    return "{\"result\":\"error\",\"error\":\"nothing to share\"}";
                String id = Integer.toString(nextId.getAndIncrement());
                // the market lists an entry by its "contents": a shared task shows its description,
                // the first key of each task exportTasks writes
                shared.put(id, tasks.replaceAll("\\{\"description\":(\"(?:[^\"\\\\]|\\\\.)*\")", "{\"contents\":$1,\"description\":$1"));
                return "{\"result\":\"ok\",\"link\":\"" + LINK + id + "\"}";
            }
        });
        http.createContext("/minitasker/bugreport.php", new Handler() {
            String answer(Map<String, String> form) {
                reports.add(form.get("report"));
                return "{\"result\":\"ok\"}";
            }
        });
        http.createContext("/minitasker/market.php", new Handler() {
            String answer(Map<String, String> form) {
                String id = form.get("importer_id");
                // a link's id: one group holding the entries shared under it
                return id == null ? catalogue : "{\"Shared\":" + shared.get(id) + "}";
            }
        });
        http.createContext("/maps/api/geocode/json", new Handler() {
            String answer(Map<String, String> form) {
                // Without a latlng field, this throws before any answer is written, while Google's
                // Geocoding API replies with status INVALID_REQUEST.
                String[] latlng = form.get("latlng").split(",");
                double lat = Double.parseDouble(latlng[0]);
                double lng = Double.parseDouble(latlng[1]);
                // no map data here: the address is the point itself
                return String.format(Locale.US, "{\"results\":[{\"formatted_address\":\"%.5f %s, %.5f %s\"}],\"status\":\"OK\"}",
                        Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lng), lng < 0 ? "W" : "E");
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
                // a null value (android_id on a device without one) comes without "="
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/server/catalogue.json");
        System.out.println("stand-in server on http://127.0.0.1:" + server.getPort() + "/");
    }
}
