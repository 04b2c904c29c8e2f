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

    /** 0 when the value is not a number. */
    public long getLong() {
        try {
            return Long.parseLong(getString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
