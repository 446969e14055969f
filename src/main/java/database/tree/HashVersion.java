/*
 * Selects which of the two hash string formats Node.hashString and Node.hashPrefix produce.
 */
package database.tree;

public enum HashVersion {
    V1, V2
}
