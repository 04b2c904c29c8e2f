/* Stand-in for the Carto mobile map SDK (not served): an ARGB colour. */
package com.carto.graphics;

public class Color {
    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public int getARGB() {
        return argb;
    }
}
