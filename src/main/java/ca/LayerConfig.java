/*
 * Holds an imported file's id and a layer name together, both set once in the constructor.
 */
package ca;

/**
 * A user layer to show: the imported file and the layer name.
 */
public class LayerConfig {
    public final int fileId;
    public final String name;

    public LayerConfig(int fileId, String name) {
        this.fileId = fileId;
        this.name = name;
    }
}
