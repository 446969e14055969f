/*
 * An immutable holder for the two bounds and the snapshot of a range merge, passed around as one
 * value.
 */
package database.spec;

import java.util.List;

/**
 * A range merge: the start path (exclusive), the end path (inclusive), each a list of name
 * segments or null for no bound, and the snapshot value that replaces the range.
 */
public class RangeSpec {

    /**
     * A raw list whose elements are kept as given; null means the range is open at that end.
     */
    private final List start;
    private final List end;
    private final Object snap;

    public RangeSpec(List start, List end, Object snap) {
        this.start = start;
        this.end = end;
        this.snap = snap;
    }

    public List getStart() {
        return start;
    }

    public List getEnd() {
        return end;
    }

    public Object getSnap() {
        return snap;
    }
}
