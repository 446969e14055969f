/*
 * Unit tests for the tree model. They cover RangeMerger splicing a snapshot into a node between
 * two keys, the V1 and V2 hash strings of a StringNode, ValueIndex ordering, Path ordering and
 * coverage, and how a Tree keeps children and metadata. The map and tree helpers build nodes from
 * alternating key and value arguments, so each expected tree is written the same way as its input.
 */
package database.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import database.path.Path;
import database.spec.RangeSpec;

public class TreeTest {

    private static Map<String, Object> map(Object... keysAndValues) {
        // LinkedHashMap keeps the arguments' order. Even positions are keys and must be Strings;
        // an odd argument count throws ArrayIndexOutOfBoundsException on the last key.
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    private static Tree tree(Object... keysAndValues) {
        return TreeConverter.fromValue(map(keysAndValues));
    }

    // Jobs

    @Test
    public void mergeReplacesWhatLiesAfterStartUpToEnd() {
        Tree node = tree("a", "1", "b", "2", "c", "3", "d", "4");
        // The range runs after "a" up to and including "c", and the snapshot supplies the new
        // children for that stretch.
        RangeSpec spec = new RangeSpec(Arrays.asList("a"), Arrays.asList("c"), map("b", "B", "c", "C"));

        Tree merged = new RangeMerger(spec).merge(node);

        assertEquals(tree("a", "1", "b", "B", "c", "C", "d", "4"), merged);
        // Children outside the range are the very same objects as before, not copies.
        assertSame(node.childOf(new ChildName("a")), merged.childOf(new ChildName("a")));
        assertSame(node.childOf(new ChildName("d")), merged.childOf(new ChildName("d")));
    }

    @Test
    public void stringNodeHashStringV1AndV2() {
        StringNode plain = new StringNode("hello", Tree.EMPTY);
        StringNode withMeta = new StringNode("hello", new StringNode("m", Tree.EMPTY));

        assertEquals("string:hello", plain.hashString(HashVersion.V1));
        // V2's expected string is fixed here, so any change to that encoding fails the test.
        assertEquals("string:qvTGHdzF6KLavt4PO0gs2a6pQ00=", plain.hashString(HashVersion.V2));
        // V1 puts "meta:" and the metadata's own hash string before the value's.
        assertEquals("meta:string:m:string:hello", withMeta.hashString(HashVersion.V1));
        // Metadata takes part in equality, while two separate nodes with the same value and
        // metadata are equal.
        assertFalse(plain.equals(withMeta));
        assertEquals(new StringNode("hello", Tree.EMPTY), plain);
    }

    @Test
    public void valueIndexOrdersByValueThenKey() {
        ValueIndex index = ValueIndex.getInstance();
        List<Entry> entries = new ArrayList<>(Arrays.asList(
                index.createEntry(new ChildName("b"), new StringNode("x", Tree.EMPTY)),
                index.createEntry(new ChildName("a"), new StringNode("x", Tree.EMPTY)),
                index.createEntry(new ChildName("c"), new StringNode("a", Tree.EMPTY)),
                index.minEntry()));

        // The minimum entry sorts first. Other entries follow by value ("a" before "x"), and equal
        // values by key ("a" before "b").
        Collections.sort(entries, index);

        assertEquals("[[MIN_NAME], c, a, b]", keys(entries));
    }

    private static String keys(List<Entry> entries) {
        List<String> names = new ArrayList<>();
        for (Entry e : entries) {
            names.add(e.getKey().toString());
        }
        return names.toString();
    }

    // Rules

    @Test
    public void mergeRangeBounds() {
        Tree node = tree("a", "1", "b", "2", "c", "3");
        // Keys in range that the snapshot lacks go; the end's own leaf is replaced, the start's kept.
        assertEquals(tree("a", "1", "c", "C"),
                new RangeMerger(new RangeSpec(Arrays.asList("a"), Arrays.asList("c"), map("c", "C"))).merge(node));
        // No bounds: the snapshot replaces everything.
        assertEquals(tree("z", "Z"), new RangeMerger(new RangeSpec(null, null, map("z", "Z"))).merge(node));
        // A range over nothing returns the node itself.
        assertSame(node, new RangeMerger(new RangeSpec(Arrays.asList("x"), Arrays.asList("y"), null)).merge(node));
        // Below the end path lies outside the range.
        Tree nested = tree("c", map("x", "1"));
        assertSame(nested, new RangeMerger(new RangeSpec(null, Arrays.asList("c"), map("c", map("x", "2"))))
                .merge(nested));
    }

    @Test
    public void pathOrder() {
        Path a = new Path(Arrays.asList("a"));
        Path ab = new Path(Arrays.asList("a", "b"));
        // The root sorts before any path and a path before its extensions; otherwise segments
        // compare in order.
        assertTrue(Path.root().compareTo(a) < 0);
        assertTrue(a.compareTo(ab) < 0);
        assertTrue(ab.compareTo(new Path(Arrays.asList("b"))) < 0);
        // covers holds for a path itself and its descendants, never its ancestors.
        assertTrue(a.covers(ab) && a.covers(a) && !ab.covers(a));
        assertEquals("/a/b", a.child(new ChildName("b")).toString());
    }

    @Test
    public void treeChildrenAndMetadata() {
        Tree t = tree("b", "2", "a", "1", ".value", "m");
        // Children iterate in key order whatever the insertion order, and the ".value" key is kept
        // as metadata instead of being listed.
        assertEquals("[a, b]", keys(toList(t)));
        assertEquals(new StringNode("m", Tree.EMPTY), t.metadata());
        assertSame(t.metadata(), t.childOf(ChildName.valueKey()));
        // Setting each child to EMPTY removes it, which leaves an empty tree.
        assertTrue(t.withChild(new ChildName("a"), Tree.EMPTY).withChild(new ChildName("b"), Tree.EMPTY).isEmpty());
        // A leaf given a child becomes a branch that keeps the leaf's metadata.
        Tree leaf = new StringNode("v", new StringNode("m", Tree.EMPTY));
        Tree branch = leaf.withChild(new ChildName("k"), leaf);
        assertFalse(branch.isLeaf());
        assertEquals(leaf.metadata(), branch.metadata());
        // EMPTY < leaves (by value) < branches.
        assertTrue(Tree.EMPTY.compareTo(leaf) < 0 && leaf.compareTo(branch) < 0);
        assertTrue(new StringNode("a", Tree.EMPTY).compareTo(new StringNode("b", Tree.EMPTY)) < 0);
    }

    private static List<Entry> toList(Tree t) {
        List<Entry> list = new ArrayList<>();
        for (Entry e : t) {
            list.add(e);
        }
        return list;
    }
}
