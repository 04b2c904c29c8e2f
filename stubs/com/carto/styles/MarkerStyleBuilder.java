/* Stand-in for the Carto mobile map SDK (not served): builds a marker style. */
package com.carto.styles;

import com.carto.graphics.Bitmap;

public class MarkerStyleBuilder extends StyleBuilder {
    private Bitmap bitmap;
    private float size = 20;
    private boolean hideIfOverlapped = true;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setHideIfOverlapped(boolean hideIfOverlapped) {
        this.hideIfOverlapped = hideIfOverlapped;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(color, bitmap, size, hideIfOverlapped);
    }
}
