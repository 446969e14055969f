/*
 * Turns nested Maps and Strings into trees by recursion, adding each entry through withChild so
 * that the result keeps the tree's ordering and immutability.
 */
package database.tree;

import java.util.Map;

/**
 * Builds a tree from a plain value: null, a String, or a Map of such values (the value key's
 * entry becomes the metadata).
 */
public class TreeConverter {

    public static Tree fromValue(Object value) {
        // A null value becomes EMPTY, and withChild drops empty children, so a map entry whose
        // value is null adds nothing.
        if (value == null) {
            return Tree.EMPTY;
        }
        if (value instanceof String) {
            return new StringNode((String) value, Tree.EMPTY);
        }
        if (!(value instanceof Map)) {
            throw new IllegalArgumentException("Unsupported tree value: " + value.getClass().getName());
        }
        Tree tree = Tree.EMPTY;
        Tree metadata = Tree.EMPTY;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
            ChildName key = new ChildName(String.valueOf(e.getKey()));
            if (key.equals(ChildName.valueKey())) {
                metadata = fromValue(e.getValue());
            } else {
                tree = tree.withChild(key, fromValue(e.getValue()));
            }
        }
        // The metadata is attached after the loop, so the value key's place in the map's iteration
        // order does not matter.
        return tree.withChild(ChildName.valueKey(), metadata);
    }
}
