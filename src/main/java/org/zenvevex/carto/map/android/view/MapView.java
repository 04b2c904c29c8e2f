/*
 * Sets one MapEventListener in the constructor and dispatches the map's events from it to at most
 * one listener of each kind, each replaced by its setter. The projection and instance are static,
 * so code without a view reference, such as RouteRequest, can convert coordinates or reach the
 * map; each view constructed sets instance to itself. Helper is an inner class, so its addLayer
 * works on this view's layers.
 */
package org.zenvevex.carto.map.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.carto.core.MapPos;
import com.carto.layers.Layer;
import com.carto.layers.VectorElementEventListener;
import com.carto.layers.VectorLayer;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;
import com.carto.ui.ClickType;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.VectorElementClickInfo;

import ba.VectorElementListener;

/**
 * The app's map view: the Carto view with the map projection, a camera move in one call, layers
 * whose element clicks reach their VectorElementListener, and tap, long-press and move listeners.
 */
public class MapView extends com.carto.ui.MapView {
    /**
     * EPSG3857 is the web Mercator projection, with positions in metres.
     */
    public static final Projection projection = new EPSG3857();
    /**
     * The map view created last.
     */
    public static MapView instance;

    private final Helper helper = new Helper();
    private OnMapClickListener onLongPressListener;
    private OnMapClickListener onTapListener;
    private OnMapMovedListener onMapMovedListener;

    public interface OnMapClickListener {
        boolean onMapClick(MapPos pos, MapView view);
    }

    public interface OnMapMovedListener {
        void onMapMoved(MapView view);
    }

    public class Helper {
        /**
         * Adds the layer on top. Clicks on the elements of a VectorElementListener source reach its
         * onElementClicked.
         */
        public void addLayer(Layer layer) {
            if (layer instanceof VectorLayer && ((VectorLayer) layer).getDataSource() instanceof VectorElementListener) {
                VectorElementListener source = (VectorElementListener) ((VectorLayer) layer).getDataSource();
                ((VectorLayer) layer).setVectorElementEventListener(new VectorElementEventListener() {
                    @Override
                    public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
                        // The source's answer goes back to Carto as whether the click was handled.
                        return source.onElementClicked(clickInfo.getVectorElement());
                    }
                });
            }
            getLayers().add(layer);
        }
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        instance = this;
        // The listener fields are read at each event, so setters called after construction still
        // take effect.
        setMapEventListener(new MapEventListener() {
            @Override
            public void onMapMoved() {
                if (onMapMovedListener != null)
                    onMapMovedListener.onMapMoved(MapView.this);
            }

            @Override
            public void onMapClicked(MapClickInfo clickInfo) {
                // Every click type other than a long press goes to the tap listener.
                OnMapClickListener listener = clickInfo.getClickType() == ClickType.CLICK_TYPE_LONG ? onLongPressListener : onTapListener;
                if (listener != null)
                    listener.onMapClick(clickInfo.getClickPos(), MapView.this);
            }
        });
    }

    public Helper getHelper() {
        return helper;
    }

    public void moveTo(MapPos pos, float zoom, float durationSeconds) {
        // Focus and zoom animate over the same duration, so the pan and the zoom run side by side.
        setFocusPos(pos, durationSeconds);
        setZoom(zoom, durationSeconds);
    }

    public void setOnLongPressListener(OnMapClickListener listener) {
        onLongPressListener = listener;
    }

    public void setOnTapListener(OnMapClickListener listener) {
        onTapListener = listener;
    }

    public void setOnMapMovedListener(OnMapMovedListener listener) {
        onMapMovedListener = listener;
    }
}
