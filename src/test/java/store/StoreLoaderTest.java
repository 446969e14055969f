/*
 * Robolectric tests for StoreLoader.loadLevel, which takes a level file's URL as a string and
 * builds a GameModel from its XML. One test parses a classpath fixture and checks the size, title,
 * hint text and regions of the result. The other writes a malformed file to a temporary folder and
 * expects the parse to fail.
 */
package store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Point;

import com.welnora.finddifference2.GameModel;

import game.ui.PointCluster;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParserException;

/**
 * StoreLoader reading a level file (level_<n>.dat) into a GameModel.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLoaderTest {
    /**
     * Gives each test a fresh directory that JUnit deletes afterwards, so the written level file
     * does not outlive the test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void parsesADailyLevelFile() throws Exception {
        // The loader takes a URL string rather than a path, so the fixture's classpath URL is
        // passed as is.
        String url = getClass().getResource("/daily/level_0.dat").toString();

        // The level number comes from the argument (5), not from the 0 in the file name.
        GameModel level = StoreLoader.loadLevel(RuntimeEnvironment.getApplication(), 5, url);

        assertEquals(5, level.getLevelNumber());
        assertEquals(540, level.getImageWidth());
        assertEquals(435, level.getImageHeight());
        assertEquals("Placeholder art", level.getTitle());
        assertEquals("Licensed under CC BY 4.0", level.getHintText());
        assertEquals(3, level.getRegionCount());
        // A freshly loaded level has none of its regions found.
        assertEquals(0, level.countFound());
        // Region 1 is a polygon whose four points keep the file's order; Point equality compares x
        // and y.
        assertEquals(Arrays.asList(new Point(300, 60), new Point(400, 60), new Point(400, 180), new Point(300, 180)),
                Arrays.asList(level.findRegionById(1).getPoints()));
        PointCluster circle = level.findRegionById(2);
        // The region types are compared as raw ints: 1 for region 2 and 0 for region 0.
        assertEquals(1, circle.getType());
        assertEquals(0, level.findRegionById(0).getType());
    }

    @Test
    public void badNumberIsAParseError() throws Exception {
        File file = folder.newFile("level_9.dat");
        // "wide" is not a number, and the test expects the loader to report it as an
        // XmlPullParserException; any other exception, such as a NumberFormatException, fails the
        // test.
        Files.write(file.toPath(), "<level width=\"wide\" height=\"10\"/>".getBytes(StandardCharsets.UTF_8));
        try {
            // A file: URI string reaches the loader the same way the classpath URL does.
            StoreLoader.loadLevel(RuntimeEnvironment.getApplication(), 9, file.toURI().toString());
            fail();
        } catch (XmlPullParserException expected) {
        }
    }
}
