/* Stand-in for the Carto mobile map SDK (not served): the map view's options. */
package com.carto.ui;

public class Options {
    private boolean rotatable = true;

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }
}
