/* Stand-in for the Carto mobile map SDK's map view (not served; the real one is an OpenGL renderer).
 * A plain View that keeps the camera (focus, zoom, tilt, rotation, animated over the given seconds)
 * and the layers, turns touches into pans, taps and long presses, hands taps to the vector layers'
 * element listeners, and draws nothing more than a plain background. Camera calls from other
 * threads run on the main thread, as the SDK's camera calls may come from any thread. */
package com.carto.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.carto.layers.Layer;
import com.carto.layers.Layers;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

public class MapView extends View {
    private static final double WORLD_SIZE = 2 * Math.PI * 6378137.0;
    private static final float TILE_SIZE_DP = 256;
    private static final float HIT_RADIUS_DP = 16;
    private static final int FOCUS_X = 0, FOCUS_Y = 1, ZOOM = 2, TILT = 3, ROTATION = 4;

    private final double[] camera = {0, 0, 0, 90, 0};
    private final ValueAnimator[] animators = new ValueAnimator[camera.length];
    private final Layers layers = new Layers();
    private final Options options = new Options();
    private final GestureDetector gestures;
    private MapEventListener mapEventListener;
    private boolean paused;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xfff2efe9);
        // Only one-finger pans, taps and long presses are recognised here; the SDK's map view also
        // zooms, rotates and tilts with two-finger gestures, which this stub never does.
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setFocusPos(screenToMap(new ScreenPos(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY)), 0);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                click(ClickType.CLICK_TYPE_SINGLE, new ScreenPos(e.getX(), e.getY()));
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                click(ClickType.CLICK_TYPE_LONG, new ScreenPos(e.getX(), e.getY()));
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event) || super.onTouchEvent(event);
    }

    /** A single tap goes to the elements under it, top layer first, until a listener consumes it; then to the map. */
    private void click(ClickType type, ScreenPos screenPos) {
        if (type == ClickType.CLICK_TYPE_SINGLE) {
            for (int i = layers.count() - 1; i >= 0; i--) {
                Layer layer = layers.get(i);
                if (!(layer instanceof VectorLayer) || !layer.isVisible() || ((VectorLayer) layer).getVectorElementEventListener() == null)
                    continue;
                VectorElementVector elements = ((VectorLayer) layer).getDataSource().getAll();
                for (int j = elements.size() - 1; j >= 0; j--) {
                    if (isHit(elements.get(j), screenPos)
                            && ((VectorLayer) layer).getVectorElementEventListener().onVectorElementClicked(new VectorElementClickInfo(elements.get(j))))
                        return;
                }
            }
        }
        if (mapEventListener != null)
            mapEventListener.onMapClicked(new MapClickInfo(type, screenToMap(screenPos)));
    }

    /**
     * A hit here is any point in the element's screen bounding box widened by 16 dp, not the drawn
     * shape the SDK tests against, so a tap in a polygon's concave gap or beside a diagonal line
     * still counts.
     */
    private boolean isHit(VectorElement element, ScreenPos screenPos) {
        float radius = HIT_RADIUS_DP * getResources().getDisplayMetrics().density;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (MapPos pos : element.getGeometry().getPoses()) {
            ScreenPos p = mapToScreen(pos);
            minX = Math.min(minX, p.getX());
            minY = Math.min(minY, p.getY());
            maxX = Math.max(maxX, p.getX());
            maxY = Math.max(maxY, p.getY());
        }
        return screenPos.getX() >= minX - radius && screenPos.getX() <= maxX + radius
                && screenPos.getY() >= minY - radius && screenPos.getY() <= maxY + radius;
    }

    /** Map units a screen pixel covers at the given zoom. */
    private double scale(double zoom) {
        return WORLD_SIZE / (TILE_SIZE_DP * getResources().getDisplayMetrics().density * Math.pow(2, zoom));
    }

    /**
     * This conversion and mapToScreen ignore tilt, so they treat the map as flat; the SDK projects
     * with the camera's tilt and gives other positions whenever tilt is below 90.
     */
    public MapPos screenToMap(ScreenPos screenPos) {
        double s = scale(camera[ZOOM]), r = Math.toRadians(camera[ROTATION]);
        double dx = (screenPos.getX() - getWidth() / 2.0) * s, dy = (getHeight() / 2.0 - screenPos.getY()) * s;
        return new MapPos(camera[FOCUS_X] + dx * Math.cos(r) + dy * Math.sin(r), camera[FOCUS_Y] - dx * Math.sin(r) + dy * Math.cos(r));
    }

    public ScreenPos mapToScreen(MapPos mapPos) {
        double s = scale(camera[ZOOM]), r = Math.toRadians(camera[ROTATION]);
        double x = mapPos.getX() - camera[FOCUS_X], y = mapPos.getY() - camera[FOCUS_Y];
        return new ScreenPos((float) (getWidth() / 2.0 + (x * Math.cos(r) - y * Math.sin(r)) / s),
                (float) (getHeight() / 2.0 - (x * Math.sin(r) + y * Math.cos(r)) / s));
    }

    private void animate(int index, double target, float durationSeconds) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> animate(index, target, durationSeconds));
            return;
        }
        if (animators[index] != null)
            animators[index].cancel();
        double start = camera[index];
        if (durationSeconds <= 0 || paused) {
            camera[index] = target;
            onCameraChanged();
            return;
        }
        animators[index] = ValueAnimator.ofFloat(0f, 1f).setDuration((long) (durationSeconds * 1000));
        animators[index].addUpdateListener(a -> {
            camera[index] = start + (target - start) * a.getAnimatedFraction();
            onCameraChanged();
        });
        animators[index].start();
    }

    private void onCameraChanged() {
        invalidate();
        if (mapEventListener != null)
            mapEventListener.onMapMoved();
    }

    public void setMapEventListener(MapEventListener listener) {
        mapEventListener = listener;
    }

    public Layers getLayers() {
        return layers;
    }

    public Options getOptions() {
        return options;
    }

    public MapPos getFocusPos() {
        return new MapPos(camera[FOCUS_X], camera[FOCUS_Y]);
    }

    public void setFocusPos(MapPos pos, float durationSeconds) {
        animate(FOCUS_X, pos.getX(), durationSeconds);
        animate(FOCUS_Y, pos.getY(), durationSeconds);
    }

    public float getZoom() {
        return (float) camera[ZOOM];
    }

    /** Zoom runs from 0 (the whole world in one tile) to 24. */
    public void setZoom(float zoom, float durationSeconds) {
        animate(ZOOM, Math.max(0, Math.min(24, zoom)), durationSeconds);
    }

    public void zoom(float delta, float durationSeconds) {
        setZoom(getZoom() + delta, durationSeconds);
    }

    public float getTilt() {
        return (float) camera[TILT];
    }

    /** Tilt runs from 30 to 90 degrees, 90 looking straight down. */
    public void setTilt(float tilt, float durationSeconds) {
        animate(TILT, Math.max(30, Math.min(90, tilt)), durationSeconds);
    }

    /** The rotation in degrees, from -180 up to 180. */
    public float getMapRotation() {
        double rotation = camera[ROTATION] % 360;
        return (float) (rotation >= 180 ? rotation - 360 : rotation < -180 ? rotation + 360 : rotation);
    }

    /** Turns the shorter way round to the given rotation. */
    public void setMapRotation(float rotation, float durationSeconds) {
        double current = getMapRotation();
        camera[ROTATION] = current;
        double delta = ((rotation - current) % 360 + 540) % 360 - 180;
        animate(ROTATION, current + delta, durationSeconds);
    }

    public void moveToFitBounds(MapBounds mapBounds, ScreenBounds screenBounds, boolean integerZoom, float durationSeconds) {
        moveToFitBounds(mapBounds, screenBounds, integerZoom, false, false, durationSeconds);
    }

    /** Moves the camera so that mapBounds fills screenBounds; the zoom is rounded down with integerZoom. */
    public void moveToFitBounds(MapBounds mapBounds, ScreenBounds screenBounds, boolean integerZoom, boolean resetRotation, boolean resetTilt, float durationSeconds) {
        if (resetRotation)
            setMapRotation(0, durationSeconds);
        if (resetTilt)
            setTilt(90, durationSeconds);
        float width = screenBounds.getMax().getX() - screenBounds.getMin().getX();
        float height = screenBounds.getMax().getY() - screenBounds.getMin().getY();
        double needed = Math.max((mapBounds.getMax().getX() - mapBounds.getMin().getX()) / width,
                (mapBounds.getMax().getY() - mapBounds.getMin().getY()) / height);
        double zoom = needed > 0 ? Math.log(scale(0) / needed) / Math.log(2) : 24;
        if (integerZoom)
            zoom = Math.floor(zoom);
        zoom = Math.max(0, Math.min(24, zoom));
        // The middle of screenBounds shows the middle of mapBounds.
        double s = scale(zoom);
        double offsetX = ((screenBounds.getMin().getX() + screenBounds.getMax().getX()) / 2 - getWidth() / 2.0) * s;
        double offsetY = (getHeight() / 2.0 - (screenBounds.getMin().getY() + screenBounds.getMax().getY()) / 2) * s;
        MapPos center = mapBounds.getCenter();
        setZoom((float) zoom, durationSeconds);
        setFocusPos(new MapPos(center.getX() - offsetX, center.getY() - offsetY), durationSeconds);
    }

    /** Pausing the renderer ends the camera animations; while paused, camera changes apply at once. */
    public void onPause() {
        paused = true;
        for (ValueAnimator animator : animators)
            if (animator != null)
                animator.end();
    }

    public void onResume() {
        paused = false;
    }
}
