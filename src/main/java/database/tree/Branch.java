/*
 * An immutable tree node: every change builds a new Branch and leaves this one as it was. Named
 * children sit in a map, and the reserved value key reaches the metadata instead of a child. A
 * branch that loses its last child collapses to EMPTY, so empty subtrees are never stored.
 */
package database.tree;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A tree of named children in key order, with its metadata. Without children it is EMPTY.
 */
final class Branch implements Tree {

    private final TreeMap<ChildName, Tree> children;
    private final Tree metadata; // null only for EMPTY

    Branch(TreeMap<ChildName, Tree> children, Tree metadata) {
        this.children = children;
        this.metadata = metadata;
    }

    @Override
    public boolean isEmpty() {
        return children.isEmpty();
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public Tree metadata() {
        // A null field, which only EMPTY has, makes the branch its own metadata.
        return metadata == null ? this : metadata;
    }

    @Override
    public Tree childOf(ChildName key) {
        // The value key never looks in the map; it returns the metadata.
        if (key.equals(ChildName.valueKey())) {
            return metadata();
        }
        Tree child = children.get(key);
        // An absent child comes back as EMPTY, never null, so callers can chain childOf calls.
        return child == null ? EMPTY : child;
    }

    @Override
    public Tree withChild(ChildName key, Tree child) {
        if (key.equals(ChildName.valueKey())) {
            // Metadata cannot be attached to a branch without children: setting it on one gives
            // EMPTY. The new branch shares this map, which no method here changes.
            return isEmpty() ? EMPTY : new Branch(children, child);
        }
        // The map is copied so this branch keeps its children; an empty child removes the key
        // instead of being stored.
        TreeMap<ChildName, Tree> copy = new TreeMap<>(children);
        if (child.isEmpty()) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        // Removing the last child gives EMPTY, and the metadata goes with it.
        return copy.isEmpty() ? EMPTY : new Branch(copy, metadata());
    }

    @Override
    public Iterator<Entry> iterator() {
        // The returned iterator keeps Iterator's default remove, which throws
        // UnsupportedOperationException, so the children cannot be changed through it.
        Iterator<Map.Entry<ChildName, Tree>> it = children.entrySet().iterator();
        return new Iterator<Entry>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Entry next() {
                Map.Entry<ChildName, Tree> e = it.next();
                return new Entry(e.getKey(), e.getValue());
            }
        };
    }

    /**
     * EMPTY sorts first, then the leaves; two branches compare equal.
     */
    @Override
    public int compareTo(Tree o) {
        if (isEmpty()) {
            return o.isEmpty() ? 0 : -1;
        }
        return o.isLeaf() || o.isEmpty() ? 1 : 0;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Branch && children.equals(((Branch) o).children)
                && java.util.Objects.equals(metadata, ((Branch) o).metadata);
    }

    @Override
    public int hashCode() {
        // The metadata is left out of the hash; equal branches still hash alike, because equality
        // needs equal children.
        return children.hashCode();
    }

    @Override
    public String toString() {
        return children.toString();
    }
}
