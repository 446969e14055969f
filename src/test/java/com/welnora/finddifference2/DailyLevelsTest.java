package com.welnora.finddifference2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.finddifference2.data.DailyPuzzle;
import com.welnora.finddifference2.data.LevelInfo;

import exceptions.LevelException;
import game.ui.PointCluster;
import levelserver.LevelServer;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The daily levels through GamePrefs, downloaded from the level server stand-in serving the test
 * data (src/test/resources/daily: three days), with their progress in the real database.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyLevelsTest {
    private static final GameModel.GameMode DAILY = GameModel.GameMode.Daily;

    private Context ctx;
    private GamePrefs prefs;
    private LevelServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        File daily = new File(getClass().getResource("/daily/daily.xml").toURI()).getParentFile();
        server = LevelServer.start(daily.getParentFile());
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(
                Collections.singletonMap("daily_api", server.baseUrl() + "/daily/daily.xml"));
        GamePrefs.loadPreferences(ctx);
        prefs = GamePrefs.getInstance(ctx);
        DailyController.loadDailyInfo(ctx);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** A day downloaded with its first found regions flagged; won when all are found. */
    private GameModel day(int day, int found) throws LevelException {
        GameModel level = prefs.loadGame(day, ctx, DAILY);
        for (int i = 0; i < Math.min(found, level.getRegionCount()); i++) {
            ((PointCluster) level.getRegions().get(i)).setFlagged(true);
        }
        level.checkWin();
        return level;
    }

    private int next(int day) throws LevelException {
        return prefs.getCompletedCount(ctx, day, DAILY);
    }

    @Test
    public void dailyProgressReadsBack() throws Exception {
        GameModel level = prefs.loadGame(1, ctx, DAILY);
        assertEquals(DAILY, level.getMode());
        assertEquals(4, level.getRegionCount());
        level.findRegionById(1).setFlagged(true);
        level.decrementLives();
        level.setElapsedSeconds(15);
        prefs.saveGame(level, ctx);

        GameModel back = prefs.loadGame(1, ctx, DAILY);
        assertTrue(back.findRegionById(1).isFlagged());
        assertEquals(1, back.countFound());
        assertEquals(2, back.getLives());
        assertEquals(15, back.getElapsedSeconds());
        LevelInfo info = prefs.loadRecord(1, ctx, DAILY);
        assertTrue(info.isIncomplete());
        assertEquals(1, info.getStars());
        assertEquals(4, info.getMaxStars());
    }

    @Test
    public void savedRecordKeepsUnfoundDifferencesUnfound() throws Exception {
        GameModel level = prefs.loadGame(2, ctx, DAILY);
        level.findRegionById(3).setFlagged(true);
        prefs.saveDaily(new DailyPuzzle(level), ctx);

        GameModel back = prefs.loadGame(2, ctx, DAILY);
        assertEquals(1, back.countFound());
        assertTrue(back.findRegionById(3).isFlagged());
        assertEquals(2, prefs.getLastPlayedLevel(ctx));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void summariesFillTheDaysWithoutProgress() throws Exception {
        prefs.saveDaily(new DailyPuzzle(day(1, 1)), ctx);

        List<LevelInfo> days = prefs.getDailyPuzzles(ctx, 3, 0);
        assertEquals(3, days.size());
        for (int n = 0; n < 3; n++) assertEquals(n, days.get(n).getNumber());
        assertTrue(days.get(1).isIncomplete());
        assertEquals(4, days.get(1).getMaxStars());
        for (int n : new int[]{0, 2}) {
            assertTrue(days.get(n).isNotPlayed());
            assertEquals(-1, days.get(n).getMaxStars());
            assertEquals(-1, days.get(n).getMedal());
        }
    }

    /** The next missing or unfinished day after the current one, else from the oldest offered day. */
    @Test
    public void nextDailyIdSkipsFinishedDaysAndWraps() throws Exception {
        assertEquals(1, next(0));

        prefs.saveGame(day(1, Integer.MAX_VALUE), ctx);
        assertEquals(2, next(0));

        prefs.saveGame(day(2, 1), ctx);
        assertEquals(2, next(1));
        assertEquals(0, next(2));
    }

    @Test
    public void resettingADayClearsItButResettingAllLevelsDoesNot() throws Exception {
        prefs.saveGame(day(1, Integer.MAX_VALUE), ctx);

        prefs.resetGameStats(ctx);
        assertTrue(prefs.loadRecord(1, ctx, DAILY).isFinished());

        prefs.startLoading(1, ctx, true, DAILY);
        assertTrue(prefs.loadRecord(1, ctx, DAILY).isNotPlayed());
        assertEquals(0, prefs.loadGame(1, ctx, DAILY).countFound());
    }

    @Test
    public void dayMissingOnTheServerThrowsLevelException() {
        try {
            prefs.loadGame(7, ctx, DAILY);
            fail();
        } catch (LevelException expected) {
        }
    }
}
