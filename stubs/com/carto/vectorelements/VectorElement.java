/* Stand-in for the Carto mobile map SDK (not served): an element of a vector data source, with metadata. */
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.Variant;
import com.carto.geometry.Geometry;
import com.carto.styles.Style;

import java.util.HashMap;
import java.util.Map;

public abstract class VectorElement {
    private final Geometry geometry;
    protected Style style;
    private final Map<String, Variant> metaData = new HashMap<>();

    protected VectorElement(MapPosVector poses, Style style) {
        geometry = new Geometry(poses);
        this.style = style;
    }

    protected static MapPosVector single(MapPos pos) {
        MapPosVector poses = new MapPosVector();
        poses.add(pos);
        return poses;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    /** A missing key gives an empty value. */
    public Variant getMetaDataElement(String key) {
        Variant value = metaData.get(key);
        return value == null ? new Variant("") : value;
    }

    public void setMetaDataElement(String key, Variant value) {
        metaData.put(key, value);
    }

    public Map<String, Variant> getMetaData() {
        return metaData;
    }
}
