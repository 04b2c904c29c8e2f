/* Stand-in for the Carto mobile map SDK (not served): the margins of a balloon popup's part. */
package com.carto.styles;

public class BalloonPopupMargins {
    private final int left, top, right, bottom;

    public BalloonPopupMargins(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
