/*
 * Holds the main activity's MapLayerManager and adds the user's layers to it. showLayer builds a
 * UserLayer from the config's file id and adds it under the config's name, replacing any layer
 * already shown under that name.
 */
package ba;

import ca.LayerConfig;

import org.zenvevex.neshan.activities.MainActivity2;

/**
 * The map state of the main activity: its layer manager and the user's layers.
 */
public class MapManager {
    private static MapManager instance;
    private final MainActivity2 activity;
    private final MapLayerManager layerManager = new MapLayerManager();

    private MapManager(MainActivity2 activity) {
        this.activity = activity;
    }

    public static MapManager getInstance(MainActivity2 activity) {
        // A cached instance is returned only to the same activity object. Another activity
        // instance gets a new MapManager with an empty MapLayerManager, so layers recorded earlier
        // don't carry over.
        if (instance == null || instance.activity != activity)
            instance = new MapManager(activity);
        return instance;
    }

    public MapLayerManager getLayerManager() {
        return layerManager;
    }

    public void showLayer(LayerConfig config, boolean focus) {
        layerManager.addLayer(new UserLayer(activity, config.fileId), config.name, focus);
    }
}
