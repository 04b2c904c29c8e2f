/*
 * Immutable holder of a point id, set once in the constructor.
 */
package b9;

/**
 * A place found by the search, by its point id.
 */
public class SearchResult {
    private final int id;

    public SearchResult(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
