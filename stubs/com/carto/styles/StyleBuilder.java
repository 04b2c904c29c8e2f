/* Stand-in for the Carto mobile map SDK (not served): the settings shared by the style builders. */
package com.carto.styles;

import com.carto.graphics.Color;

public class StyleBuilder {
    protected Color color = new Color(0xffffffff);

    public void setColor(Color color) {
        this.color = color;
    }
}
