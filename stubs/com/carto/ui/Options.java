/* Stand-in for the Carto mobile map SDK (not served): the map view's options. */
package com.carto.ui;

import com.carto.core.ScreenPos;

public class Options {
    private boolean rotatable = true;
    private ScreenPos focusPointOffset = new ScreenPos(0, 0);

    /**
     * Only keeps the flag in this stub, unlike Carto, where false stops users rotating the map.
     */
    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public ScreenPos getFocusPointOffset() {
        return focusPointOffset;
    }

    public void setFocusPointOffset(ScreenPos focusPointOffset) {
        this.focusPointOffset = focusPointOffset;
    }
}
