/*
 * Wraps one step of a parsed route together with its drawn polyline and gives the navigation what
 * it needs per step: the bearing where the line starts or near a position, the name, the turn icon
 * relative to the previous step, and the step's distance, duration, speed limit and speed cameras.
 * It holds the whole step list, so the name and icon can look at the last step and the one before.
 * The static helpers project a position onto one part of a line and measure bearings in the map's
 * x/y coordinates.
 */
package org.zenvevex.neshan.model;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.vectorelements.Line;

import ha.RouteSegment;

import org.zenvevex.neshan.yazd.R;

import java.util.ArrayList;
import java.util.List;

import utils.GeoUtils;

/**
 * One drawn line of a route, its step and how the driver enters it. Degrees are compass bearings,
 * clockwise from north.
 */
public class LineData {
    private final int index;
    private final MapPosVector poses;
    private final List<RouteSegment> route;
    private final String destination;
    private final List<MapPos> speedCameras;

    /**
     * The line of the route's step at index; destination names an unnamed last step.
     */
    public LineData(int index, Line line, List<RouteSegment> route, String destination) {
        this.index = index;
        this.poses = line.getPoses();
        this.route = route;
        this.destination = destination;
        // Copied, so sorting reorders only this list and not the step's own.
        speedCameras = new ArrayList<>(route.get(index).getSpeedCameras());
    }

    /**
     * Nearest the start of the line first.
     */
    public void sortSpeedCameraByDistance() {
        // Distances are measured from the line's first point.
        speedCameras.sort((a, b) -> Double.compare(GeoUtils.distance(getFirstPoint(), a), GeoUtils.distance(getFirstPoint(), b)));
    }

    public List<MapPos> getSpeedCamera() {
        return speedCameras;
    }

    public MapPos getFirstPoint() {
        return poses.get(0);
    }

    public MapPosVector getPoses() {
        return poses;
    }

    public float getLineFirstDegree() {
        // Needs at least two points; the service only builds lines that have them.
        return bearing(poses.get(0), poses.get(1));
    }

    /**
     * The bearing of the part of the line nearest the position.
     */
    public float getTangentDegree(MapPos pos) {
        // Starts at the first part; a later part wins only when strictly nearer, so of two equally
        // near parts the first is kept.
        int nearest = 1;
        for (int i = 1; i < poses.size(); i++) {
            if (distanceToPart(pos, poses.get(i - 1), poses.get(i)) < distanceToPart(pos, poses.get(nearest - 1), poses.get(nearest)))
                nearest = i;
        }
        return bearing(poses.get(nearest - 1), poses.get(nearest));
    }

    public String getLineName() {
        String name = route.get(index).getName();
        // An unnamed step gets the destination only when it is the last one; other empty names
        // stay empty.
        return name.isEmpty() && index == route.size() - 1 ? destination : name;
    }

    /**
     * The manoeuvre onto the line: straight on at the start, else a turn by more than 30 degrees
     * to the right or the left.
     */
    public int getIconResId() {
        // The first step, or one after a step with no drawn line, has no previous direction to
        // compare with.
        if (index == 0 || route.get(index - 1).getDarkLine() == null)
            return R.drawable.ic_straight;
        MapPosVector previous = route.get(index - 1).getDarkLine().getPoses();
        // The turn is the new line's first bearing minus the bearing of the previous line's last
        // part.
        float turn = getLineFirstDegree() - bearing(previous.get(previous.size() - 2), previous.get(previous.size() - 1));
        // Brought into -180..180: a previous bearing of 350 and a new one of 10 give -340, then
        // (200 % 360) - 180 = 20, straight on; 350 to 80 gives 90, a right turn.
        turn = (turn + 540) % 360 - 180;
        return turn > 30 ? R.drawable.ic_turn_right : turn < -30 ? R.drawable.ic_turn_left : R.drawable.ic_straight;
    }

    /**
     * Metres.
     */
    public double getLineDistance() {
        return route.get(index).getDistance();
    }

    /**
     * Seconds.
     */
    public double getDuration() {
        return route.get(index).getDuration();
    }

    public int getMaxSpeed() {
        return route.get(index).getMaxSpeed();
    }

    public static float bearing(MapPos from, MapPos to) {
        // atan2 of dx over dy measures clockwise from the y axis, which is north; adding 360 and
        // taking % 360 puts it into 0..360, so dx=1, dy=0 gives 90 and dx=-1, dy=0 gives 270.
        return (float) ((Math.toDegrees(Math.atan2(to.getX() - from.getX(), to.getY() - from.getY())) + 360) % 360);
    }

    /**
     * The point of the part from a to b nearest the position.
     */
    public static MapPos nearestOnPart(MapPos pos, MapPos a, MapPos b) {
        double dx = b.getX() - a.getX(), dy = b.getY() - a.getY();
        // t is where the projection falls along a to b, 0 at a and 1 at b; a part of zero length
        // gives a.
        double t = dx == 0 && dy == 0 ? 0 : ((pos.getX() - a.getX()) * dx + (pos.getY() - a.getY()) * dy) / (dx * dx + dy * dy);
        // Clamped so the point stays on the part: a=(0,0), b=(10,0), pos=(4,3) gives t=0.4 and
        // (4,0), while pos=(15,2) gives 1.5, clamped to b.
        t = Math.max(0, Math.min(1, t));
        return new MapPos(a.getX() + t * dx, a.getY() + t * dy);
    }

    private static double distanceToPart(MapPos pos, MapPos a, MapPos b) {
        return GeoUtils.distance(pos, nearestOnPart(pos, a, b));
    }
}
