/*
 * onStartCommand shows the ongoing notification, builds the step lines of the chosen route, loads
 * the zone polygons on a worker thread and starts one location provider. Every fix goes to
 * onLocation, which projects it onto the lines and then asks for a new route, ends the navigation,
 * or writes the step, distances, time, speeds and bearings into the shared state before
 * broadcasting each change. A reroute answer replaces the lines in place. onDestroy closes the
 * provider, and the null provider makes late fixes and answers do nothing.
 */
package org.zenvevex.neshan.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import api.ApiClient;

import ba.ZoneLayer;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.google.gson.JsonObject;

import ha.RouteSegment;

import ia.RoutingService;

import na.LocationProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.zenvevex.carto.map.android.view.MapView;
import org.zenvevex.neshan.activities.MainActivity2;
import org.zenvevex.neshan.handler.NavigatorDataSaverHandler;
import org.zenvevex.neshan.model.LineData;
import org.zenvevex.neshan.yazd.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import utils.GeoUtils;

import y9.NavigationHelper;

/**
 * The car navigation, started by the navigator screen with the extras toX, toY and to (the
 * destination), route (the routing answer) and index (its route followed), fromX and fromY (the
 * start, when given), zone and zoneName (the zone tables and their names). It follows the location
 * fixes along the route, keeps the state in NavigatorDataSaverHandler and tells the screen through
 * "navigatorBroadcast" intents, their extra "action" naming what changed. A fix more than 50 m off
 * the route asks the server for a new route from there; within 20 m of the destination the
 * navigation ends.
 */
public class NavigatorService extends Service {
    private NavigatorDataSaverHandler dataSaver;
    private LocationProvider locationProvider;
    private final List<LineData> lines = new ArrayList<>();
    private MapPos destination;
    private String destinationName;
    private String[] zoneNames;
    /**
     * Swapped whole by the zone loader thread and read on fixes; volatile makes the new list
     * visible, and the list is never changed in place.
     */
    private volatile List<List<Geometry>> zones = new ArrayList<>();
    /**
     * Cameras already told; a camera is told only when add() reports it as new.
     */
    private final Set<MapPos> warnedCameras = new HashSet<>();
    /**
     * Set while a route request is in flight, so further off-route fixes don't start another.
     */
    private boolean rerouting;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Missing extras give 0, 0.
        destination = new MapPos(intent.getDoubleExtra("toX", 0), intent.getDoubleExtra("toY", 0));
        destinationName = intent.getStringExtra("to");
        // Promotes the service with an ongoing notification whose tap reopens the navigator screen
        // through MainActivity2; recent Android versions require a mutability flag such as
        // FLAG_IMMUTABLE on pending intents.
        startForeground(1, new NotificationCompat.Builder(this, createChannel()).setSmallIcon(R.drawable.ic_directions_white_24dp)
                .setContentTitle(getString(R.string.navigating_to, destinationName)).setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(this, MainActivity2.class).setAction("OPEN_NAVIGATOR"), PendingIntent.FLAG_IMMUTABLE)).build());
        // Created before the provider starts, since every fix writes to it.
        dataSaver = new NavigatorDataSaverHandler(this);
        loadRoute(intent.getStringExtra("route"), intent.getIntExtra("index", 0));
        String[] tables = intent.getStringArrayExtra("zone");
        zoneNames = intent.getStringArrayExtra("zoneName");
        // Zones are read off the main thread; until the read ends, zones is empty and every fix
        // reports no zone.
        new Thread(() -> loadZones(tables)).start();
        // A second start command reloads the route and zones but keeps the running provider.
        if (locationProvider == null) {
            locationProvider = new LocationProvider(this, MapView.projection);
            locationProvider.setOnLocationListener(this::onLocation);
            locationProvider.start();
        }
        // The system does not restart the service after killing it; the screen has to start it
        // again with fresh extras.
        return START_NOT_STICKY;
    }

    private String createChannel() {
        // Channels exist from Android O on; creating one that already exists keeps it, so this can
        // run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel("navigation", getString(R.string.navigation), NotificationManager.IMPORTANCE_LOW));
        return "navigation";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared after closing; onLocation and the reroute answer test it to ignore
        // calls that arrive late.
        if (locationProvider != null)
            locationProvider.close();
        locationProvider = null;
    }

    /**
     * The lines of the route alternative, as the navigator screen draws them.
     */
    private void loadRoute(String route, int index) {
        // Cleared first, so a parse failure leaves no lines and fixes are ignored.
        lines.clear();
        try {
            List<RouteSegment> segments = RoutingService.parse(this, new JSONObject(route), RoutingService.RoutingType.ROUTING_TYPE_CAR).getRoutes().get(index);
            for (int i = 0; i < segments.size(); i++) {
                // Steps without a drawn line, or with a single point, are skipped because bearings
                // need two points; each kept line still knows its step index in segments.
                if (segments.get(i).getDarkLine() != null && segments.get(i).getDarkLine().getPoses().size() > 1) {
                    LineData line = new LineData(i, segments.get(i).getDarkLine(), segments, destinationName);
                    line.sortSpeedCameraByDistance();
                    lines.add(line);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadZones(String[] tables) {
        List<List<Geometry>> found = new ArrayList<>();
        try {
            // Tables are read in order, so zone list i matches zoneNames[i]; an SQL error keeps
            // the tables read before it.
            for (String table : tables)
                found.add(ZoneLayer.readPolygons(this, table));
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Published in one assignment, so a fix never sees a half-built list.
        zones = found;
    }

    /**
     * The polyline's length as the sum of its parts.
     */
    private static double length(MapPosVector poses) {
        double length = 0;
        for (int i = 1; i < poses.size(); i++)
            length += GeoUtils.distance(poses.get(i - 1), poses.get(i));
        return length;
    }

    private boolean onLocation(Location location, MapPos position) {
        // No lines means there is no route to follow; a null provider means the service is
        // shutting down.
        if (lines.isEmpty() || locationProvider == null)
            return false;
        // The nearest point of the route; of two as near, the later one, so that a manoeuvre
        // point belongs to the line after it.
        int current = 0;
        MapPos onRoute = null;
        double offRoute = Double.MAX_VALUE, along = 0;
        for (int i = 0; i < lines.size(); i++) {
            MapPosVector poses = lines.get(i).getPoses();
            double length = 0;
            for (int j = 1; j < poses.size(); j++) {
                MapPos nearest = LineData.nearestOnPart(position, poses.get(j - 1), poses.get(j));
                if (GeoUtils.distance(position, nearest) <= offRoute) {
                    offRoute = GeoUtils.distance(position, nearest);
                    current = i;
                    onRoute = nearest;
                    // along is how far the projected point lies from the start of its line: the
                    // full parts before it plus the piece of this part.
                    along = length + GeoUtils.distance(poses.get(j - 1), nearest);
                }
                length += GeoUtils.distance(poses.get(j - 1), poses.get(j));
            }
        }
        // More than 50 m from every part: the state is left as it is and a new route is asked for.
        if (offRoute > 50) {
            reroute(position);
            return false;
        }
        LineData line = lines.get(current);
        double left = length(line.getPoses()) - along;
        // Time left on this line scales its duration by the share still ahead: 300 m left of 400 m
        // at 120 s gives 90 s. Later lines add their whole distance and duration.
        double remaining = left, time = line.getDuration() * left / length(line.getPoses());
        for (int i = current + 1; i < lines.size(); i++) {
            remaining += lines.get(i).getLineDistance();
            time += lines.get(i).getDuration();
        }
        // The screen is told before the service stops itself.
        if (remaining < 20) {
            send(new Intent().putExtra("action", "stopNavigator"));
            NavigationHelper.stopService(this);
            return false;
        }
        boolean last = current == lines.size() - 1;
        // Reloaded first, so time, which is not set here, keeps the value setTime last wrote when
        // everything is saved below.
        dataSaver.load();
        dataSaver.currentLineNumber = current;
        dataSaver.pos = onRoute;
        dataSaver.markerDegree = line.getTangentDegree(onRoute);
        // The map rotation follows from the marker bearing: a bearing of 30 gives 150.
        dataSaver.degree = 180 - dataSaver.markerDegree;
        dataSaver.distance = (int) Math.round(left);
        // The next manoeuvre is the start of the following line; on the last line it is the
        // destination.
        dataSaver.nextLocation = last ? destinationName : lines.get(current + 1).getLineName();
        dataSaver.icon = last ? R.drawable.ic_end : lines.get(current + 1).getIconResId();
        // Metres to kilometres: 2500 gives 2.5.
        dataSaver.remainingDistance = remaining / 1000;
        dataSaver.remainingTime = (long) time;
        dataSaver.maxSpeed = line.getMaxSpeed();
        // The location's speed is in m/s; times 3.6 gives km/h, so 10 m/s shows as 36.
        dataSaver.speed = Math.round(location.getSpeed() * 3.6f);
        dataSaver.location = line.getLineName();
        // Saved before the broadcasts, so a screen that reads the state on a message sees this
        // fix.
        dataSaver.save();
        // Each value goes in its own broadcast, named by the action extra.
        send(new Intent().putExtra("action", "setMapStatus").putExtra("x", onRoute.getX()).putExtra("y", onRoute.getY()).putExtra("degree", dataSaver.degree).putExtra("markerDegree", dataSaver.markerDegree));
        send(new Intent().putExtra("action", "setDegree").putExtra("degree", dataSaver.markerDegree));
        send(new Intent().putExtra("action", "distance").putExtra("distance", dataSaver.distance));
        send(new Intent().putExtra("action", "setIcon").putExtra("resId", dataSaver.icon));
        send(new Intent().putExtra("action", "nextLocation").putExtra("location", dataSaver.nextLocation));
        send(new Intent().putExtra("action", "remainingDistance").putExtra("distance", dataSaver.remainingDistance));
        send(new Intent().putExtra("action", "remainingTime").putExtra("time", dataSaver.remainingTime));
        send(new Intent().putExtra("action", "maxSpeed").putExtra("speed", dataSaver.maxSpeed));
        send(new Intent().putExtra("action", "setSpeed").putExtra("speed", dataSaver.speed));
        send(new Intent().putExtra("action", "location").putExtra("location", dataSaver.location));
        // A speed camera ahead on this line, within 300 m, is told once.
        for (MapPos camera : line.getSpeedCamera()) {
            // Ahead means farther from the line's first point than the position is; add() returns
            // false for a camera already told.
            if (GeoUtils.distance(onRoute, camera) <= 300 && GeoUtils.distance(line.getFirstPoint(), camera) > GeoUtils.distance(line.getFirstPoint(), onRoute) && warnedCameras.add(camera))
                send(new Intent().putExtra("action", "showSpeedCameraIcon"));
        }
        // The zone is told on every fix, so that a screen built anew shows it too.
        send(new Intent().putExtra("action", "message").putExtra("message", zoneAt(position)).putExtra("transparent", false));
        return false;
    }

    /**
     * The name of the first zone the position is in, else "".
     */
    private String zoneAt(MapPos position) {
        // Read once into a local, so the loop uses one list even if the loader swaps it meanwhile.
        List<List<Geometry>> zones = this.zones;
        Geometry point = new GeometryFactory().createPoint(new Coordinate(position.getX(), position.getY()));
        for (int i = 0; i < zones.size(); i++) {
            for (Geometry zone : zones.get(i)) {
                // JTS contains() is false for a point on the boundary, so such a point counts as
                // outside that zone.
                if (zone.contains(point))
                    return zoneNames[i];
            }
        }
        return "";
    }

    /**
     * Asks for a route from the position to the destination, and follows it.
     */
    private void reroute(MapPos position) {
        // A request already in flight makes later off-route fixes return at once.
        if (rerouting)
            return;
        rerouting = true;
        // Locale.US keeps a dot as the decimal separator; %f gives six decimals, so 1.5 becomes
        // "1.500000".
        ApiClient.getService().getRoute("car", String.format(Locale.US, "%f,%f", position.getX(), position.getY()),
                String.format(Locale.US, "%f,%f", destination.getX(), destination.getY())).enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                // Cleared first, so even an ignored answer allows the next request.
                rerouting = false;
                // A destroyed service, an empty body or an answer with no routes changes nothing,
                // and the old lines stay.
                if (locationProvider == null || response.body() == null || response.body().getAsJsonArray("routes").size() == 0)
                    return;
                String route = response.body().toString();
                // The new answer is kept with index 0 and the current time, so a rebuilt screen
                // draws the same route the service follows.
                dataSaver.setRoute(route);
                dataSaver.setIndex(0);
                dataSaver.setTime(System.currentTimeMillis());
                // Lines are rebuilt before the screen is told, so the next fix already measures
                // against the new route.
                loadRoute(route, 0);
                send(new Intent().putExtra("action", "reroute").putExtra("route", route));
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                rerouting = false;
            }
        });
    }

    private void send(Intent intent) {
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(intent.setAction("navigatorBroadcast").setPackage(getPackageName()));
    }
}
