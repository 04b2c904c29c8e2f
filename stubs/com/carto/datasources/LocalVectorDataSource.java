/* Stand-in for the Carto mobile map SDK (not served): vector elements kept in memory, in one projection. */
package com.carto.datasources;

import com.carto.core.MapBounds;
import com.carto.core.MapPosVector;
import com.carto.geometry.Geometry;
import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

public class LocalVectorDataSource {
    private final Projection projection;
    private final VectorElementVector elements = new VectorElementVector();

    public LocalVectorDataSource(Projection projection) {
        this.projection = projection;
    }

    public Projection getProjection() {
        return projection;
    }

    public synchronized void add(VectorElement element) {
        elements.add(element);
    }

    public synchronized boolean remove(VectorElement element) {
        return elements.remove(element);
    }

    public synchronized void removeAll(VectorElementVector toRemove) {
        elements.removeAll(toRemove);
    }

    public synchronized VectorElementVector getAll() {
        VectorElementVector copy = new VectorElementVector();
        copy.addAll(elements);
        return copy;
    }

    /** The bounds of all elements; with no elements the minimum is +infinity and the maximum -infinity. */
    public synchronized MapBounds getDataExtent() {
        MapPosVector poses = new MapPosVector();
        for (VectorElement element : elements)
            poses.addAll(element.getGeometry().getPoses());
        return new Geometry(poses).getBounds();
    }

    /** Frees the source; the stand-in only empties it. */
    public synchronized void delete() {
        elements.clear();
    }
}
