package database.tree;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import database.path.Path;
import database.spec.RangeSpec;
import database.util.TreeUtil;

/**
 * Merges a snapshot tree into a node tree, but only for the paths that lie within the range
 * between oStart and oEnd.
 */
public class RangeMerger {
   
    /**
     * A null start means the range has no lower bound.
     */
    private final Path oStart; // can be null
    /**
     * A null end means the range has no upper bound.
     */
    private final Path oEnd; // can be null
    private final Tree snap;

    
    public RangeMerger(RangeSpec spec) {
        List start = spec.getStart();
        if (start != null) {
            this.oStart = new Path(start);
        } else {
            this.oStart = null;
        }

        List end = spec.getEnd();
        if (end != null) {
            this.oEnd = new Path(end);
        } else {
            this.oEnd = null;
        }

        this.snap = TreeConverter.fromValue(spec.getSnap());
    }

    
    private Tree mergeRange(Path at, Tree node, Tree snap) {
        // A missing bound counts as already passed: cStart 1 means "after start" and cEnd -1 means
        // "before end". Only cStart > 0 counts as inside, so the start path itself is excluded.
        int cStart = (this.oStart == null) ? 1 : at.compareTo(this.oStart);
        int cEnd = (this.oEnd == null) ? -1 : at.compareTo(this.oEnd);

        // True when this path lies on the way down to a bound, so the bound sits in this subtree.
        boolean startInSnap = (this.oStart != null) && at.covers(this.oStart);
        boolean endInSnap = (this.oEnd != null) && at.covers(this.oEnd);

        // The whole path lies inside the range: take the snapshot as it is.
        if ((cStart > 0) && (cEnd < 0) && !endInSnap) {
            return snap;
        } else if ((cStart > 0) && endInSnap && snap.isLeaf()) {
            return snap;
        } else if ((cStart > 0) && (cEnd == 0)) {
            TreeUtil.require(endInSnap);
            TreeUtil.require(!snap.isLeaf());
            // The end path's own value is in range and the snapshot has none there: drop it.
            if (node.isLeaf()) {
                return Tree.EMPTY;
            } else {
                return node;
            }
        }

        // Outside the range and not on the way to one of its bounds: keep the node.
        if (!startInSnap && !endInSnap) {
            // Any path reaching here must lie before the start or after the end.
            TreeUtil.require(((cEnd > 0) || (cStart <= 0)));
            return node;
        }

        // On the way to a bound: collect the keys of both sides and merge them child by child.
        List<ChildName> mergedKeys = new ArrayList<ChildName>();
        // The set removes keys present in both trees, so each child is merged once. Its order does
        // not matter because every key is merged on its own.
        Set<ChildName> names = new HashSet<ChildName>();

        for (Entry ent : node) {
            names.add(ent.getKey());
        }
        for (Entry ent : snap) {
            names.add(ent.getKey());
        }

        mergedKeys.addAll(names);

        // The value key is also visited when either tree has metadata.
        if (!snap.metadata().isEmpty() || !node.metadata().isEmpty()) {
            mergedKeys.add(ChildName.valueKey());
        }

        
        Tree merged = node;
        for (ChildName key : mergedKeys) {
            Tree oldChild = node.childOf(key);
            Tree newChild = this.mergeRange(at.child(key), node.childOf(key), snap.childOf(key));
            // Comparing references keeps unchanged children, and returns the original node itself
            // when nothing changed.
            if (newChild != oldChild) {
                merged = merged.withChild(key, newChild);
            }
        }

        
        return merged;
    }

    
    public Tree merge(Tree node) {
        return this.mergeRange(Path.root(), node, this.snap);
    }

    @Override
    public String toString() {
        String start = (this.oStart == null) ? "null" : "" + this.oStart;
        String end = (this.oEnd == null) ? "null" : "" + this.oEnd;

        return "RangeMerge{" + "optExclusiveStart=" + start + ", optInclusiveEnd=" + end + ", snap=" + this.snap
                + '}';
    }

}
