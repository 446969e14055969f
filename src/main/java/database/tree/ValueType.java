/*
 * The kinds of leaf value; Node.compareTo orders leaves of different kinds by this declaration
 * order.
 */
package database.tree;

/**
 * The kinds of leaf value, in their sort order.
 */
public enum ValueType {
    String
}
