/*
 * A leaf holds one typed value plus a metadata tree, which it exposes under the value key; reading
 * any other child gives EMPTY, and setting one turns the leaf into a new branch. Subclasses supply
 * the value, its type, ordering within one type and the hash string. Node builds the cross-type
 * ordering, the metadata hash prefix and the leaf-to-branch conversion on top of them.
 */
package database.tree;

import java.util.Collections;
import java.util.Iterator;

/**
 * A leaf tree: one value of a {@link ValueType}, no children, and its metadata tree.
 */
public abstract class Node implements Tree {

    protected final Tree metadata;

    protected Node(Tree metadata) {
        this.metadata = metadata;
    }

    protected abstract ValueType valueType();

    public abstract Node withMetadata(Tree metadata);

    protected abstract int compareNode(Node n);

    public abstract String hashString(HashVersion version);

    public abstract Object getValue();

    /**
     * The metadata's part of the hash string, "" when there is none.
     */
    protected String hashPrefix(HashVersion version) {
        // Casts the metadata to Node, so non-empty metadata must itself be a leaf; for example,
        // metadata whose hash string is h gives "meta:h:".
        return metadata.isEmpty() ? "" : "meta:" + ((Node) metadata).hashString(version) + ":";
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isLeaf() {
        return true;
    }

    @Override
    public Tree metadata() {
        return metadata;
    }

    @Override
    public Tree childOf(ChildName key) {
        return key.equals(ChildName.valueKey()) ? metadata : EMPTY;
    }

    /**
     * Setting a child other than the value key turns the leaf into a branch (with the same
     * metadata).
     */
    @Override
    public Tree withChild(ChildName key, Tree child) {
        if (key.equals(ChildName.valueKey())) {
            return withMetadata(child);
        }
        // Removing a child that a leaf never had leaves the leaf unchanged.
        if (child.isEmpty()) {
            return this;
        }
        // The new branch gets the child first and then the old metadata under the value key, so
        // the metadata survives the change of shape.
        return EMPTY.withChild(key, child).withChild(ChildName.valueKey(), metadata);
    }

    @Override
    public Iterator<Entry> iterator() {
        return Collections.emptyIterator();
    }

    /**
     * After EMPTY and before the branches; leaves of one type by value, else by type.
     */
    @Override
    public int compareTo(Tree o) {
        if (o.isEmpty()) {
            return 1;
        }
        if (!o.isLeaf()) {
            return -1;
        }
        Node other = (Node) o;
        int byType = valueType().compareTo(other.valueType());
        return byType != 0 ? byType : compareNode(other);
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
