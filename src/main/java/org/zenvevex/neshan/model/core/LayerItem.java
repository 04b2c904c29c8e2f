/*
 * Holds one immutable tile URL template; filling in its placeholders is left to the caller.
 */
package org.zenvevex.neshan.model.core;

/**
 * A base map, by its tile URL template with {zoom}, {x} and {y}.
 */
public class LayerItem {
    private final String url;

    public LayerItem(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
