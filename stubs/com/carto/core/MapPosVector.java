/* Stand-in for the Carto mobile map SDK (not served): a list of map positions. */
package com.carto.core;

import java.util.ArrayList;

public class MapPosVector extends ArrayList<MapPos> {
    /** Frees the vector; the stand-in only empties it. */
    public void delete() {
        clear();
    }
}
