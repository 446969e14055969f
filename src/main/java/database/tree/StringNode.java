/*
 * Wraps a string value together with metadata as a tree node. Nodes of this kind order against
 * each other by lexicographic string comparison, and equals and hashCode combine the string with
 * the metadata. hashString builds versioned text: V1 embeds the raw string and V2 embeds
 * TreeUtil.hashText of it. withMetadata returns a new node instead of changing this one.
 */
package database.tree;

import database.util.TreeUtil;

/**
 * A tree node that holds a string value next to its metadata.
 */
public class StringNode extends Node {

    private final String value;

    public StringNode(String value, Tree metadata) {
        super(metadata);
        this.value = value;
    }

    @Override
    protected ValueType valueType() {
        return ValueType.String;
    }

    protected int compareValue(StringNode s) {
        return this.value.compareTo(s.value);
    }

    @Override
    public StringNode withMetadata(Tree metadata) {
        return new StringNode(this.value, metadata);
    }

    /**
     * Callers must pass a StringNode; any other Node makes the cast throw ClassCastException.
     */
    @Override
    protected int compareNode(Node n) {
        return compareValue((StringNode) n);
    }

    @Override
    public String hashString(HashVersion version) {
        switch (version) {
            case V1:
                return hashPrefix(version) + "string:" + this.value;
            case V2:
                return hashPrefix(version) + "string:" + TreeUtil.hashText(this.value);
        }
        // Reached for any version that the switch does not list.
        throw new IllegalArgumentException("Invalid hash version for string node: " + version);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StringNode)) {
            return false;
        } else {
            StringNode other = (StringNode) o;
            return this.value.equals(other.value) && this.metadata.equals(other.metadata);
        }
    }

    @Override
    public Object getValue() {
        return this.value;
    }

    @Override
    public int hashCode() {
        // Agrees with equals: nodes with equal value and equal metadata give equal sums.
        return this.value.hashCode() + this.metadata.hashCode();
    }
}
