/*
 * An immutable pair of a child name and its subtree, as produced when iterating a tree.
 */
package database.tree;

/**
 * A child of a tree: its name and its subtree.
 */
public class Entry {

    private final ChildName key;
    private final Tree value;

    public Entry(ChildName key, Tree value) {
        this.key = key;
        this.value = value;
    }

    public ChildName getKey() {
        return key;
    }

    public Tree getValue() {
        return value;
    }
}
