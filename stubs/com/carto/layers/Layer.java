/* Stand-in for the Carto mobile map SDK (not served): a layer of the map. */
package com.carto.layers;

public class Layer {
    private volatile boolean visible = true;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
