/*
 * Parses one step object of a routing answer into plain values, camera positions and ready-made
 * map elements. The constructor reads "points" as [x, y] arrays, builds four lines over the same
 * positions and adds one end marker. The getters hand out these objects, and the line getters
 * return null when the step had fewer than two points.
 */
package ha;

import android.content.Context;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.graphics.Color;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyleBuilder;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zenvevex.neshan.yazd.R;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of a route, along one street: its name, length in metres, time in seconds, speed limit
 * in km/h and speed cameras, drawn as a wide base line under a narrower top line, each in a night
 * (dark) and a day (light) colour, with a marker where the step ends. A step of fewer than two
 * points has no lines.
 */
public class RouteSegment {
    private final String name;
    private final double distance;
    private final double duration;
    private final int maxSpeed;
    private final List<MapPos> speedCameras = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private Line darkBaseLine, lightBaseLine, darkLine, lightLine;

    public RouteSegment(Context context, JSONObject step) throws JSONException {
        // name, maxspeed and cameras are optional and give "", 0 and an empty list when absent;
        // distance, duration and points are required, and their absence throws JSONException.
        name = step.optString("name");
        distance = step.getDouble("distance");
        duration = step.getDouble("duration");
        maxSpeed = step.optInt("maxspeed");
        MapPosVector poses = toPoses(step.getJSONArray("points"));
        speedCameras.addAll(toPoses(step.optJSONArray("cameras") == null ? new JSONArray() : step.getJSONArray("cameras")));
        // Each base line is 14 wide under an 8-wide top line, so 3 of the base shows on each side
        // as a border.
        if (poses.size() > 1) {
            darkBaseLine = line(context, poses, R.color.navigator_route_base_dark, 14);
            lightBaseLine = line(context, poses, R.color.navigator_route_base_light, 14);
            darkLine = line(context, poses, R.color.navigator_route_dark, 8);
            lightLine = line(context, poses, R.color.navigator_route_light, 8);
        }
        // One point gives a marker but no lines, and an empty array gives neither; for example,
        // points [[x, y]] leaves one marker and all four lines null.
        if (poses.size() > 0)
            markers.add(new Marker(poses.get(poses.size() - 1), new MarkerStyleBuilder().buildStyle()));
    }

    private static MapPosVector toPoses(JSONArray points) throws JSONException {
        MapPosVector poses = new MapPosVector();
        for (int i = 0; i < points.length(); i++)
            poses.add(new MapPos(points.getJSONArray(i).getDouble(0), points.getJSONArray(i).getDouble(1)));
        return poses;
    }

    private static Line line(Context context, MapPosVector poses, int colorRes, float width) {
        LineStyleBuilder builder = new LineStyleBuilder();
        builder.setColor(new Color(context.getColor(colorRes)));
        builder.setWidth(width);
        return new Line(poses, builder.buildStyle());
    }

    public String getName() {
        return name;
    }

    public double getDistance() {
        return distance;
    }

    public double getDuration() {
        return duration;
    }

    public int getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * The internal list is returned, so changes made by the caller alter this segment.
     */
    public List<MapPos> getSpeedCameras() {
        return speedCameras;
    }

    /**
     * The marker where the step ends.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public Line getDarkBaseLine() {
        return darkBaseLine;
    }

    public Line getLightBaseLine() {
        return lightBaseLine;
    }

    public Line getDarkLine() {
        return darkLine;
    }

    public Line getLightLine() {
        return lightLine;
    }
}
