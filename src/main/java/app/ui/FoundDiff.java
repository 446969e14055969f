/*
 * An immutable pair of a difference id and its found flag, set once in the constructor and only
 * read afterwards.
 */
package app.ui;

/**
 * One difference of a saved level: its id and whether it was found (1) or not (0).
 */
public class FoundDiff {
    private final int id;
    private final int found;

    public FoundDiff(int id, int found) {
        this.id = id;
        this.found = found;
    }

    public int getId() {
        return id;
    }

    public int getFound() {
        return found;
    }
}
