/*
 * Sets up process-wide state at start: it creates the analytics singleton and registers one base
 * map layer whose tile URLs sit under the server's tiles path, with zoom, x and y placeholders.
 */
package org.zenvevex.neshan.core;

import android.app.Application;

import analytics.internal.AnalyticsApp;

import config.Settings;

import org.zenvevex.neshan.model.core.LayerItem;

import java.util.ArrayList;
import java.util.List;

public class NeshanApplication extends Application {
    /**
     * Filled once in onCreate; getLayers hands out this same list.
     */
    private final List<LayerItem> layers = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        AnalyticsApp.instance = new AnalyticsApp(this);
        layers.add(new LayerItem(Settings.SERVER_URL + "tiles/{zoom}/{x}/{y}.png"));
    }

    /**
     * The base maps; the first is the default.
     */
    public List<LayerItem> getLayers() {
        return layers;
    }
}
