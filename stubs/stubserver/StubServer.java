/* Stand-in for the app's server (not available): a small HTTP server on 127.0.0.1 for the start
 * command and the tests. Its port is the setting stub.port (0, the default, takes a free port).
 * Its answers are computed from the request and the data file stubs/stubserver/data.json (the
 * setting stub.data). Endpoints: GET /ping answers "pong" and the server's time in milliseconds;
 * /road (the nearest road within 100 m of x, y), /poi/images (a place's image ids), /capacity (a
 * place's live capacity), /realtime (a realtime layer's items), POST
 * /panorama/GetPanoDataInLayers (the nearest panorama of the layers within 50 m), and the images
 * /panorama/PanoSphereProvider.ashx, /app/Image/<id>/getImage and /camera/<id>/image (a plain
 * picture in a colour of its own); the account: POST /login (user name and password), /account
 * (by token), /avatar/<id>;
 * /review/points and /review/roads (the reported places and roads within 2 km, for a signed-in
 * token); /whereis/status, /whereis/locations, /whereis/follow, /whereis/location_request,
 * /whereis/remove_following and /whereis/remove_follower (a signed-in user's follow lists, kept
 * per user while the server runs; 404 for an unknown player or one not in the list); /routing
 * (from origin to destination, each "x,y": north or south to the east-west road nearest the
 * origin, along it, then north or south to the destination, timed by the type's speed in metres a
 * second; each leg is a step named after the road it runs on, with the road's speed limit and the
 * speed cameras on it); POST /crowd_report (a report of a known type, numbered while the server
 * runs); POST /rpc (the RPC calls, form fields module, method and its values; method
 * getGraveYard gives the graves of the data file matching the names given, within DafnDateFrom
 * and DafnDateTo, yyyymmdd, under the key resName: {"data": {"Persons": "<JSON array>"}});
 * /bus/locations (the live buses of a line in one direction, placed along the line by the time of
 * the request). */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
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
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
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
        server.createContext("/camera/", exchange -> answer(exchange, 200, picture(exchange.getRequestURI().getPath())));
        JsonArray users = data.getAsJsonArray("users");
        server.createContext("/login", exchange -> {
            Map<String, String> form = form(exchange);
            JsonObject user = find(users, "username", form.get("username"));
            if (user == null || !user.get("password").getAsString().equals(form.get("password")))
                answer(exchange, 401, new byte[0]);
            else
                answer(exchange, account(user));
        });
        server.createContext("/account", exchange -> {
            JsonObject user = find(users, "token", query(exchange).get("token"));
            if (user == null)
                answer(exchange, 401, new byte[0]);
            else
                answer(exchange, account(user));
        });
        server.createContext("/avatar/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (find(users, "id", path.substring(path.lastIndexOf('/') + 1)) == null)
                answer(exchange, 404, new byte[0]);
            else
                answer(exchange, 200, picture(path));
        });
        for (String[] review : new String[][]{{"/review/points", "reviews"}, {"/review/roads", "road_errors"}})
            server.createContext(review[0], exchange -> {
                Map<String, String> query = query(exchange);
                if (find(users, "token", query.get("token")) == null)
                    answer(exchange, 401, new byte[0]);
                else
                    answer(exchange, near(data.getAsJsonArray(review[1]), Double.parseDouble(query.get("x")), Double.parseDouble(query.get("y"))));
            });
        server.createContext("/whereis/", exchange -> {
            Map<String, String> query = query(exchange);
            JsonObject user = find(users, "token", query.get("token"));
            if (user == null || !user.get("id").getAsString().equals(query.get("user")) || !user.get("key").getAsString().equals(query.get("key"))) {
                answer(exchange, 401, new byte[0]);
                return;
            }
            String action = exchange.getRequestURI().getPath().substring("/whereis/".length());
            if (action.equals("status")) {
                JsonObject status = new JsonObject();
                status.addProperty("code", 200);
                status.addProperty("time", System.currentTimeMillis());
                for (String list : new String[]{"followings", "followers"}) {
                    JsonArray players = new JsonArray();
                    for (JsonElement id : user.getAsJsonArray(list)) {
                        JsonObject player = new JsonObject();
                        player.add("player_id", id);
                        player.add("name", find(users, "id", id.getAsString()).get("name"));
                        player.addProperty("always", user.getAsJsonArray("always").contains(id));
                        players.add(player);
                    }
                    status.add(list, players);
                }
                answer(exchange, status.toString());
                return;
            }
            if (action.equals("locations")) {
                JsonObject locations = new JsonObject();
                for (String list : new String[]{"followings", "followers"})
                    for (JsonElement id : user.getAsJsonArray(list)) {
                        JsonObject location = find(users, "id", id.getAsString()).getAsJsonObject("location");
                        if (location == null)
                            continue;
                        JsonObject answer = location.deepCopy();
                        answer.addProperty("time", System.currentTimeMillis() - answer.remove("minutes_ago").getAsLong() * 60000);
                        locations.add(id.getAsString(), answer);
                    }
                answer(exchange, locations.toString());
                return;
            }
            JsonObject player = find(users, "id", query.get("id"));
            JsonPrimitive playerId = new JsonPrimitive(Integer.parseInt(query.get("id")));
            boolean done = player != null;
            if (done && action.equals("follow")) {
                if (!user.getAsJsonArray("followings").contains(playerId))
                    user.getAsJsonArray("followings").add(playerId);
            } else if (done && action.equals("location_request")) {
                done = user.getAsJsonArray("followings").contains(playerId);
            } else if (done && action.equals("remove_following")) {
                done = user.getAsJsonArray("followings").remove(playerId);
            } else if (done && action.equals("remove_follower")) {
                done = user.getAsJsonArray("followers").remove(playerId);
                user.getAsJsonArray("always").remove(playerId);
            }
            answer(exchange, done ? 200 : 404, new byte[0]);
        });
        server.createContext("/routing", exchange -> {
            Map<String, String> query = query(exchange);
            JsonElement speed = data.getAsJsonObject("routing").get(query.get("type"));
            if (speed == null) {
                answer(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String[] from = query.get("origin").split(","), to = query.get("destination").split(",");
            double[] origin = {Double.parseDouble(from[0]), Double.parseDouble(from[1])}, destination = {Double.parseDouble(to[0]), Double.parseDouble(to[1])};
            double roadY = origin[1], nearest = Double.MAX_VALUE;
            for (JsonElement road : data.getAsJsonArray("roads")) {
                double[][] line = line(road.getAsJsonObject().getAsJsonArray("line"));
                double fromRoad = Line2D.ptSegDist(line[0][0], line[0][1], line[1][0], line[1][1], origin[0], origin[1]);
                if (line[0][1] == line[1][1] && fromRoad < nearest) {
                    nearest = fromRoad;
                    roadY = line[0][1];
                }
            }
            double[][] corners = {origin, {origin[0], roadY}, {destination[0], roadY}, destination};
            JsonArray points = new JsonArray(), steps = new JsonArray();
            points.add(JsonParser.parseString("[" + corners[0][0] + "," + corners[0][1] + "]"));
            double distance = 0;
            for (int i = 1; i < corners.length; i++) {
                double length = Math.hypot(corners[i][0] - corners[i - 1][0], corners[i][1] - corners[i - 1][1]);
                if (length == 0)
                    continue;
                JsonArray leg = new JsonArray();
                leg.add(JsonParser.parseString("[" + corners[i - 1][0] + "," + corners[i - 1][1] + "]"));
                leg.add(JsonParser.parseString("[" + corners[i][0] + "," + corners[i][1] + "]"));
                points.add(leg.get(1));
                // The road under the leg's middle, and the cameras within 20 m of the leg.
                JsonObject road = null, step = new JsonObject();
                for (JsonElement candidate : data.getAsJsonArray("roads")) {
                    double[][] line = line(candidate.getAsJsonObject().getAsJsonArray("line"));
                    if (Line2D.ptSegDist(line[0][0], line[0][1], line[1][0], line[1][1], (corners[i - 1][0] + corners[i][0]) / 2, (corners[i - 1][1] + corners[i][1]) / 2) <= 20)
                        road = candidate.getAsJsonObject();
                }
                JsonArray cameras = new JsonArray();
                for (JsonElement item : data.getAsJsonObject("realtime").getAsJsonArray("city")) {
                    JsonArray xy = item.getAsJsonObject().getAsJsonArray("coords").get(0).getAsJsonArray();
                    if ("camera".equals(item.getAsJsonObject().get("kind").getAsString())
                            && Line2D.ptSegDist(corners[i - 1][0], corners[i - 1][1], corners[i][0], corners[i][1], xy.get(0).getAsDouble(), xy.get(1).getAsDouble()) <= 20)
                        cameras.add(xy);
                }
                step.addProperty("name", road != null && road.has("name") ? road.get("name").getAsString() : "");
                step.addProperty("distance", length);
                step.addProperty("duration", length / speed.getAsDouble());
                step.add("maxspeed", data.getAsJsonObject("maxspeed").get(road == null ? "default" : road.get("highway").getAsString()));
                step.add("points", leg);
                step.add("cameras", cameras);
                steps.add(step);
                distance += length;
            }
            JsonObject route = new JsonObject();
            route.addProperty("distance", distance);
            route.addProperty("duration", distance / speed.getAsDouble());
            route.add("points", points);
            route.add("steps", steps);
            JsonObject answer = new JsonObject();
            answer.add("routes", new JsonArray());
            answer.getAsJsonArray("routes").add(route);
            answer(exchange, answer.toString());
        });
        server.createContext("/rpc", exchange -> {
            Map<String, String> fields = form(exchange);
            if (!"getGraveYard".equals(fields.get("method"))) {
                answer(exchange, 404, "{}".getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonArray persons = new JsonArray();
            for (JsonElement element : data.getAsJsonArray("graves")) {
                JsonObject grave = element.getAsJsonObject();
                int date = Integer.parseInt(grave.get("DafnDate").getAsString().replace("/", ""));
                boolean matches = date >= Integer.parseInt(fields.get("DafnDateFrom")) && date <= Integer.parseInt(fields.get("DafnDateTo"));
                for (String name : new String[]{"FirstName", "LastName", "FatherName"})
                    matches &= grave.get(name).getAsString().contains(fields.getOrDefault(name, ""));
                if (matches)
                    persons.add(grave);
            }
            JsonObject result = new JsonObject();
            result.add("data", new JsonObject());
            result.getAsJsonObject("data").addProperty("Persons", persons.toString());
            JsonObject answer = new JsonObject();
            answer.add(fields.get("resName"), result);
            answer(exchange, answer.toString());
        });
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
        JsonArray crowdReports = new JsonArray();
        server.createContext("/crowd_report", exchange -> {
            Map<String, String> form = form(exchange);
            if (!data.getAsJsonArray("crowd_report_types").contains(new JsonPrimitive(String.valueOf(form.get("type")))) || form.get("x") == null) {
                answer(exchange, 400, new byte[0]);
                return;
            }
            JsonObject report = new JsonObject();
            synchronized (crowdReports) {
                report.addProperty("id", crowdReports.size() + 1);
                report.addProperty("type", form.get("type"));
                crowdReports.add(report);
            }
            answer(exchange, report.toString());
        });
        server.start();
    }

    /** The first and the last point of a road's line. */
    private static double[][] line(JsonArray line) {
        JsonArray first = line.get(0).getAsJsonArray(), last = line.get(line.size() - 1).getAsJsonArray();
        return new double[][]{{first.get(0).getAsDouble(), first.get(1).getAsDouble()}, {last.get(0).getAsDouble(), last.get(1).getAsDouble()}};
    }

    /** The base URL, with a slash at the end, that config.Settings.SERVER_URL takes. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        return parse(exchange.getRequestURI().getRawQuery());
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        return parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** The name and value pairs of a query or a form. */
    private static Map<String, String> parse(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    /** The item whose field has the value, or null. */
    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement item : items) {
            JsonElement found = item.getAsJsonObject().get(field);
            if (found != null && found.getAsString().equals(value))
                return item.getAsJsonObject();
        }
        return null;
    }

    /** What the app keeps of a signed-in user. */
    private static String account(JsonObject user) {
        JsonObject account = new JsonObject();
        for (String field : new String[]{"id", "name", "level", "level_title", "token", "key", "needs_password", "whereis"})
            account.add(field, user.get(field));
        return account.toString();
    }

    /** The items within 2 km of x, y, nearest first. */
    private static String near(JsonArray items, double x, double y) {
        List<JsonElement> near = new ArrayList<>();
        for (JsonElement item : items)
            if (Math.hypot(item.getAsJsonObject().get("x").getAsDouble() - x, item.getAsJsonObject().get("y").getAsDouble() - y) <= 2000)
                near.add(item);
        near.sort(Comparator.comparingDouble(item -> Math.hypot(item.getAsJsonObject().get("x").getAsDouble() - x, item.getAsJsonObject().get("y").getAsDouble() - y)));
        JsonArray answer = new JsonArray();
        near.forEach(answer::add);
        return answer.toString();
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
