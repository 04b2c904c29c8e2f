/*
 * Turns the server's routing JSON into a RoutingResult that holds, for every route, its steps as
 * RouteSegment objects in the order the server sent them.
 */
package ia;

import android.content.Context;

import ha.RouteSegment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the server's routing answer (api.ApiClient.getRoute): each route's "steps", each with its
 * name, distance, duration, maxspeed, points and cameras.
 */
public class RoutingService {
    public enum RoutingType {
        ROUTING_TYPE_CAR
    }

    /**
     * Throws JSONException when "routes" or a route's "steps" is missing or not an array. An empty
     * "routes" array gives a result with no routes. Each step object goes whole to the
     * RouteSegment constructor, together with the context.
     */
    public static RoutingResult parse(Context context, JSONObject json, RoutingType type) throws JSONException {
        List<List<RouteSegment>> routes = new ArrayList<>();
        JSONArray jsonRoutes = json.getJSONArray("routes");
        for (int i = 0; i < jsonRoutes.length(); i++) {
            List<RouteSegment> segments = new ArrayList<>();
            JSONArray steps = jsonRoutes.getJSONObject(i).getJSONArray("steps");
            for (int j = 0; j < steps.length(); j++)
                segments.add(new RouteSegment(context, steps.getJSONObject(j)));
            routes.add(segments);
        }
        return new RoutingResult(routes);
    }
}
