/*
 * Abstract base for click-aware data sources fixed to MapView.projection; subclasses add the
 * elements and decide in onElementClicked whether a click stops at them.
 */
package ba;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.vectorelements.VectorElement;

import org.zenvevex.carto.map.android.view.MapView;

/**
 * A data source in the map projection whose elements answer clicks, once its layer is added
 * through MapView.getHelper().addLayer.
 */
public abstract class VectorElementListener extends LocalVectorDataSource {
    public VectorElementListener() {
        super(MapView.projection);
    }

    /**
     * Returns true when the click is consumed.
     */
    public abstract boolean onElementClicked(VectorElement element);
}
