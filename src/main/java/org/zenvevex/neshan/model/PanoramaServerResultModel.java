/*
 * Gson fills the fields by their names, so they must match the answer's keys as written. parse
 * turns a missing or empty answer, or one without a feature, into null.
 */
package org.zenvevex.neshan.model;

import com.google.gson.Gson;

/**
 * The panorama server's answer: the nearest panorama (its centre in WGS84 and its code) and the
 * address of its image provider.
 */
public class PanoramaServerResultModel {
    public Feature feature;
    public String panoProvider;

    public static class Feature {
        public double CenterX;
        public double CenterY;
        public String CD;
    }

    /**
     * Null when the answer holds no panorama.
     */
    public static PanoramaServerResultModel parse(String json) {
        PanoramaServerResultModel model = new Gson().fromJson(json, PanoramaServerResultModel.class);
        return model == null || model.feature == null ? null : model;
    }
}
