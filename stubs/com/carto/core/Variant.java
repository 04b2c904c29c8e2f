/* Stand-in for the Carto mobile map SDK (not served): a metadata value. */
package com.carto.core;

public class Variant {
    private final String value;

    public Variant(String value) {
        this.value = value;
    }

    public String getString() {
        return value == null ? "" : value;
    }
}
