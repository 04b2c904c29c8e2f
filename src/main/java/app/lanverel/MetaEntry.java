/*
 * The private fields have no setters or constructor, so the getters return null unless the fields
 * are set directly by some other means.
 */
package app.lanverel;

/**
 * One detail of a realtime layer's item: its key, the name to show and the value.
 */
public class MetaEntry {
    private String key;
    private String name;
    private String value;

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
