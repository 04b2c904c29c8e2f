/* Stand-in for the Carto mobile map SDK (not served): the element that a click hit. */
package com.carto.ui;

import com.carto.vectorelements.VectorElement;

public class VectorElementClickInfo {
    private final VectorElement element;

    public VectorElementClickInfo(VectorElement element) {
        this.element = element;
    }

    public VectorElement getVectorElement() {
        return element;
    }
}
