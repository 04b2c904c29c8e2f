/*
 * Holds the routes, each a list of RouteSegment; the same list object is stored and returned, not
 * a copy.
 */
package ia;

import ha.RouteSegment;

import java.util.List;

/**
 * The routes of a routing answer, each as its steps.
 */
public class RoutingResult {
    private final List<List<RouteSegment>> routes;

    public RoutingResult(List<List<RouteSegment>> routes) {
        this.routes = routes;
    }

    public List<List<RouteSegment>> getRoutes() {
        return routes;
    }
}
