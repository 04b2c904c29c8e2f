/*
 * A LocalVectorDataSource in the given projection that adds no click handling; elements go in
 * through the inherited add.
 */
package b9;

import com.carto.datasources.LocalVectorDataSource;
import com.carto.projections.Projection;

/**
 * A data source of elements drawn over the map that don't answer clicks.
 */
public class PopupLayer extends LocalVectorDataSource {
    public PopupLayer(Projection projection) {
        super(projection);
    }
}
