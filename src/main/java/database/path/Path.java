/*
 * An ordered list of ChildNames from the root. A path is built from plain strings or names and
 * extended one name at a time by child, which copies the list rather than changing it. covers
 * tests ancestry and compareTo gives the order.
 */
package database.path;

import java.util.ArrayList;
import java.util.List;

import database.tree.ChildName;

/**
 * A path of child names from the root of a tree. Paths sort name by name, an ancestor before its
 * descendants.
 */
public class Path implements Comparable<Path> {

    private static final Path ROOT = new Path(new ArrayList<>());

    private final List<ChildName> names = new ArrayList<>();

    /**
     * segments: the names, as strings or ChildNames.
     */
    public Path(List segments) {
        for (Object s : segments) {
            // An element that is neither a ChildName nor a String fails the cast with
            // ClassCastException.
            names.add(s instanceof ChildName ? (ChildName) s : new ChildName((String) s));
        }
    }

    public static Path root() {
        return ROOT;
    }

    public Path child(ChildName name) {
        List<ChildName> longer = new ArrayList<>(names);
        longer.add(name);
        return new Path(longer);
    }

    /**
     * True when this path is other or one of its ancestors.
     */
    public boolean covers(Path other) {
        // Root covers every path, since its empty list equals the empty prefix of any path; /a
        // covers /a/b but not /ab.
        return names.size() <= other.names.size() && names.equals(other.names.subList(0, names.size()));
    }

    @Override
    public int compareTo(Path other) {
        for (int i = 0; i < names.size() && i < other.names.size(); i++) {
            int c = names.get(i).compareKey(other.names.get(i));
            if (c != 0) {
                return c;
            }
        }
        // When one path is a prefix of the other, the shorter sorts first, so /a comes before
        // /a/b; equal paths give 0.
        return Integer.compare(names.size(), other.names.size());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        for (ChildName name : names) {
            text.append('/').append(name);
        }
        // The root has no names and prints as "/".
        return names.isEmpty() ? "/" : text.toString();
    }
}
