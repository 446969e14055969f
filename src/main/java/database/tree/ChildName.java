/*
 * Wraps a string as a child name, with equality and hash taken from the text and ordering done by
 * compareKey. Two shared instances stand for the reserved metadata name and the smallest possible
 * name.
 */
package database.tree;

/**
 * The name of a child in a tree. Names sort as text, after {@link #minKey()}.
 */
public class ChildName {

    private static final ChildName MIN = new ChildName("[MIN_NAME]");
    private static final ChildName VALUE = new ChildName(".value");

    private final String name;

    public ChildName(String name) {
        this.name = name;
    }

    /**
     * The reserved name under which a node keeps its metadata.
     */
    public static ChildName valueKey() {
        return VALUE;
    }

    public static ChildName minKey() {
        return MIN;
    }

    public int compareKey(ChildName other) {
        if (this == other) {
            return 0;
        }
        // MIN is recognised by identity, so only the instance from minKey sorts first; another
        // ChildName with the same text compares as text.
        if (this == MIN || other == MIN) {
            return this == MIN ? -1 : 1;
        }
        // String.compareTo orders by UTF-16 code units, so "B" comes before "a".
        return name.compareTo(other.name);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ChildName && name.equals(((ChildName) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
