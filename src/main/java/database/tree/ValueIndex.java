/*
 * A single shared index that accepts every node and orders entries by node value, breaking ties by
 * key. The constructor is private, so getInstance is the way to obtain it, and equals and hashCode
 * treat every ValueIndex as the same index.
 */
package database.tree;

public class ValueIndex extends Index {

    private static final ValueIndex INSTANCE = new ValueIndex();

    private ValueIndex() {

    }

  
    public static ValueIndex getInstance() {
        return INSTANCE;
    }

    @Override
    public String getSuffix() {
        return ".value";
    }

    @Override
    public int compare(Object one, Object two) {
        return compareEntries((Entry) one, (Entry) two);
    }

    @Override
    public boolean accepts(Tree node) {
        return true;
    }

    @Override
    public Entry createEntry(ChildName key, Tree node) {
        return new Entry(key, node);
    }

    @Override
    public Entry minEntry() {
        // Pairs ChildName.minKey() with Tree.EMPTY to form the starting entry.
        return new Entry(ChildName.minKey(), Tree.EMPTY);
    }

    /**
     * When two entries have equal values, compareKey decides, so entries with equal values keep
     * key order.
     */
    public int compareEntries(Entry one, Entry two) {
        int valueCompare = one.getValue().compareTo(two.getValue());
        if (valueCompare == 0) {
            return one.getKey().compareKey(two.getKey());
        }
        return valueCompare;
    }

    @Override
    public String toString() {
        return "ValueIndex";
    }

    @Override
    public int hashCode() {
        return 4;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ValueIndex;
    }

}
