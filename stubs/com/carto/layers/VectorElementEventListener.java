/* Stand-in for the Carto mobile map SDK (not served): told of clicks on a vector layer's elements. */
package com.carto.layers;

import com.carto.ui.VectorElementClickInfo;

public abstract class VectorElementEventListener {
    /** Returns true when the click is consumed, so that layers below and the map don't get it. */
    public abstract boolean onVectorElementClicked(VectorElementClickInfo clickInfo);
}
