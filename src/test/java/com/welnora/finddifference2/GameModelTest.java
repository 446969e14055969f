/*
 * Checks GameModel.findRegionAt, which picks the difference region under a board point. It is run
 * on level 0 as SqliteLevelStore loads it and on models built by hand from PointCluster polygons
 * added with addRegion. The cases are the seeded level's polygon and circle regions, a concave
 * polygon whose notch must miss, and the choice between an unfound region and the found ones it
 * overlaps, where setFlagged marks a region as found.
 */
package com.welnora.finddifference2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Point;

import game.ui.PointCluster;
import store.SqliteLevelStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * GameModel's hit test: which difference a tap at a board point finds.
 */
@RunWith(RobolectricTestRunner.class)
public class GameModelTest {

    private static PointCluster region(int id, int... xy) {
        // Coordinates come as flat x, y pairs; integer division drops an odd trailing value.
        Point[] points = new Point[xy.length / 2];
        for (int i = 0; i < points.length; i++) points[i] = new Point(xy[2 * i], xy[2 * i + 1]);
        return new PointCluster(points, id, 0);
    }

    @Test
    public void hitTestFindsSeededPolygonAndCircle() throws Exception {
        GameModel level = new SqliteLevelStore()
                .loadLevelData(0, RuntimeEnvironment.getApplication(), GameModel.GameMode.Offline);

        // (200, 175) lies in region 0 of the seeded level.
        assertEquals(0, level.findRegionAt(200, 175).getId());
        // the circle of centre (820, 650) and radius 100, outside the diamond of its four points
        assertEquals(2, level.findRegionAt(760, 580).getId());
        // inside the circle's box, outside the circle
        assertNull(level.findRegionAt(730, 560));
        // (50, 50) lies in no region of the seeded level.
        assertNull(level.findRegionAt(50, 50));
    }

    @Test
    public void concavePolygonMissesItsNotch() {
        GameModel model = new GameModel();
        // The polygon is the square 0..100 less its top-right corner above x 40 and y 40, an L
        // shape.
        model.addRegion(region(7, 0, 0, 100, 0, 100, 40, 40, 40, 40, 100, 0, 100));

        // (20, 70) is in the L's vertical arm and (70, 20) in its horizontal arm. (70, 70) is
        // inside the bounding box but in the notch, so a box test alone would wrongly hit it.
        assertEquals(7, model.findRegionAt(20, 70).getId());
        assertEquals(7, model.findRegionAt(70, 20).getId());
        assertNull(model.findRegionAt(70, 70));
    }

    @Test
    public void unfoundRegionWinsOverFoundOnesItOverlaps() {
        GameModel model = new GameModel();
        PointCluster found = region(1, 0, 0, 100, 0, 100, 100, 0, 100);
        PointCluster open = region(2, 50, 50, 150, 50, 150, 150, 50, 150);
        PointCluster foundToo = region(3, 60, 60, 90, 60, 90, 90, 60, 90);
        found.setFlagged(true);
        foundToo.setFlagged(true);
        model.addRegion(found);
        model.addRegion(open);
        model.addRegion(foundToo);

        // (75, 75) lies in all three squares; the unfound region 2 is returned although it was
        // added between the two found ones.
        assertSame(open, model.findRegionAt(75, 75));
        // (25, 25) lies only in region 1, so a found region is still returned when nothing else
        // covers the point.
        assertSame(found, model.findRegionAt(25, 25));
    }
}
