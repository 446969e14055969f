/*
 * An abstract child ordering: a Comparator that also filters the trees it accepts and builds the
 * entries it sorts, down to a lowest one.
 */
package database.tree;

import java.util.Comparator;

/**
 * A way of ordering the children of a tree.
 */
public abstract class Index implements Comparator<Object> {

    public abstract String getSuffix();

    public abstract boolean accepts(Tree node);

    public abstract Entry createEntry(ChildName key, Tree node);

    public abstract Entry minEntry();
}
