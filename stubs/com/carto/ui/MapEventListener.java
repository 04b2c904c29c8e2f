/* Stand-in for the Carto mobile map SDK (not served): told of camera moves and of clicks on the map. */
package com.carto.ui;

public abstract class MapEventListener {
    public void onMapMoved() {
    }

    public void onMapClicked(MapClickInfo clickInfo) {
    }
}
