/* Stand-in for the app's server (not available): a small HTTP server on 127.0.0.1 for the start
 * command and the tests. Its port is the setting stub.port (0, the default, takes a free port).
 * Its answers are computed from the request and the data file stubs/stubserver/data.json (the
 * setting stub.data). Endpoints: GET /ping answers "pong" and the server's time in milliseconds;
 * /road (the nearest road within 100 m of x, y), /poi/images (a place's image ids), /capacity (a
 * place's live capacity), /realtime (a realtime layer's items), POST
 * /panorama/GetPanoDataInLayers (the nearest panorama of the layers within 50 m), and the images
 * /panorama/PanoSphereProvider.ashx and /app/Image/<id>/getImage (a plain picture in a colour of
 * its own), and /bus/locations (the live buses of a line in one direction, placed along the line
 * by the time of the request). */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class StubServer {
    private final HttpServer server;

    public StubServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.getInteger("stub.port", 0)), 0);
        server.createContext("/ping", exchange -> answer(exchange, "pong " + System.currentTimeMillis()));
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(System.getProperty("stub.data", "stubs/stubserver/data.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
        server.createContext("/road", exchange -> {
            Map<String, String> query = query(exchange);
            double x = Double.parseDouble(query.get("x")), y = Double.parseDouble(query.get("y"));
            JsonObject nearest = null;
            double best = 100;
            for (JsonElement road : data.getAsJsonArray("roads")) {
                JsonArray line = road.getAsJsonObject().getAsJsonArray("line");
                for (int i = 1; i < line.size(); i++) {
                    double distance = Line2D.ptSegDist(line.get(i - 1).getAsJsonArray().get(0).getAsDouble(), line.get(i - 1).getAsJsonArray().get(1).getAsDouble(),
                            line.get(i).getAsJsonArray().get(0).getAsDouble(), line.get(i).getAsJsonArray().get(1).getAsDouble(), x, y);
                    if (distance <= best) {
                        best = distance;
                        nearest = road.getAsJsonObject();
                    }
                }
            }
            if (nearest == null)
                answer(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
            else
                answer(exchange, nearest.toString());
        });
        server.createContext("/poi/images", exchange -> {
            JsonObject answer = new JsonObject();
            JsonElement images = data.getAsJsonObject("images").get(query(exchange).get("id"));
            answer.add("images", images == null ? new JsonArray() : images);
            answer(exchange, answer.toString());
        });
        server.createContext("/capacity", exchange -> {
            JsonElement capacity = data.getAsJsonObject("capacity").get(query(exchange).get("id"));
            answer(exchange, capacity == null ? "{}" : capacity.toString());
        });
        server.createContext("/realtime", exchange -> {
            JsonElement items = data.getAsJsonObject("realtime").get(query(exchange).get("layer"));
            answer(exchange, items == null ? "[]" : items.toString());
        });
        server.createContext("/panorama/GetPanoDataInLayers", exchange -> {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            double lng = request.get("lng").getAsDouble(), lat = request.get("lat").getAsDouble();
            JsonObject answer = new JsonObject();
            double best = 50;
            for (JsonElement element : data.getAsJsonArray("panoramas")) {
                JsonObject panorama = element.getAsJsonObject();
                double distance = Math.hypot((panorama.get("lng").getAsDouble() - lng) * Math.cos(Math.toRadians(lat)), panorama.get("lat").getAsDouble() - lat) * 111320;
                if (request.getAsJsonArray("layers").contains(panorama.get("layer")) && distance <= best) {
                    best = distance;
                    JsonObject feature = new JsonObject();
                    feature.add("CenterX", panorama.get("lng"));
                    feature.add("CenterY", panorama.get("lat"));
                    feature.add("CD", panorama.get("cd"));
                    answer.add("feature", feature);
                    answer.addProperty("panoProvider", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/panorama/");
                }
            }
            answer(exchange, answer.toString());
        });
        server.createContext("/panorama/PanoSphereProvider.ashx", exchange -> answer(exchange, 200, picture(query(exchange).get("cd"))));
        server.createContext("/app/Image/", exchange -> answer(exchange, 200, picture(exchange.getRequestURI().getPath())));
        server.createContext("/bus/locations", exchange -> {
            Map<String, String> query = query(exchange);
            JsonArray answer = new JsonArray();
            double seconds = System.currentTimeMillis() / 1000.0;
            for (JsonElement element : data.getAsJsonArray("buses")) {
                JsonObject line = element.getAsJsonObject();
                if (line.get("line").getAsDouble() != Double.parseDouble(query.get("line")) || !line.get("direction").getAsString().equals(query.get("direction")))
                    continue;
                JsonArray vehicles = line.getAsJsonArray("vehicles");
                for (int i = 0; i < vehicles.size(); i++) {
                    // Each bus goes round the line in lap seconds, the line's buses evenly spaced.
                    double[] pos = along(line.getAsJsonArray("path"), (seconds / line.get("lap").getAsDouble() + (double) i / vehicles.size()) % 1);
                    JsonObject bus = vehicles.get(i).getAsJsonObject().deepCopy();
                    bus.addProperty("x", pos[0]);
                    bus.addProperty("y", pos[1]);
                    answer.add(bus);
                }
            }
            answer(exchange, answer.toString());
        });
        server.start();
    }

    /** The base URL, with a slash at the end, that config.Settings.SERVER_URL takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The point at the fraction (0 to 1) of the path's length. */
    private static double[] along(JsonArray path, double fraction) {
        double[][] points = new double[path.size()][];
        double length = 0;
        for (int i = 0; i < path.size(); i++) {
            points[i] = new double[]{path.get(i).getAsJsonArray().get(0).getAsDouble(), path.get(i).getAsJsonArray().get(1).getAsDouble()};
            if (i > 0)
                length += Math.hypot(points[i][0] - points[i - 1][0], points[i][1] - points[i - 1][1]);
        }
        double rest = fraction * length;
        for (int i = 1; i < points.length; i++) {
            double segment = Math.hypot(points[i][0] - points[i - 1][0], points[i][1] - points[i - 1][1]);
            if (rest <= segment && segment > 0)
                return new double[]{points[i - 1][0] + (points[i][0] - points[i - 1][0]) * rest / segment, points[i - 1][1] + (points[i][1] - points[i - 1][1]) * rest / segment};
            rest -= segment;
        }
        return points[points.length - 1];
    }

    /** A plain 64 x 64 PNG in a colour taken from the key. */
    private static byte[] picture(String key) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(key.hashCode() & 0xffffff));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        answer(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
