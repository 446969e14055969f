/*
 * Immutable tree contract shared by leaves and branches: every edit goes through withChild and
 * returns a new tree, and EMPTY is the common start from which TreeConverter and Node build
 * branches.
 */
package database.tree;

/**
 * An immutable tree: a leaf value ({@link Node}) or a branch of named children, each either of
 * which may carry a metadata tree under {@link ChildName#valueKey()}. Iteration yields the child
 * entries in key order.
 */
public interface Tree extends Iterable<Entry>, Comparable<Tree> {

    /**
     * The children of EMPTY live in a TreeMap ordered by ChildName.compareKey.
     */
    Tree EMPTY = new Branch(new java.util.TreeMap<>(ChildName::compareKey), null);

    boolean isEmpty();

    boolean isLeaf();

    /**
     * The metadata tree of this node (EMPTY when it has none).
     */
    Tree metadata();

    /**
     * The child under key, the metadata for the value key, EMPTY when there is none.
     */
    Tree childOf(ChildName key);

    /**
     * A copy with the child under key replaced; an empty child removes it.
     */
    Tree withChild(ChildName key, Tree child);
}
