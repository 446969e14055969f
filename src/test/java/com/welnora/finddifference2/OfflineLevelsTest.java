package com.welnora.finddifference2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Point;

import com.welnora.finddifference2.data.LevelInfo;
import com.welnora.finddifference2.data.LevelStatistics;

import exceptions.LevelException;
import game.ui.PointCluster;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The offline levels through GamePrefs on the real seeded database: load, save, summaries, next
 * level, resets and statistics.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineLevelsTest {
    private static final GameModel.GameMode OFFLINE = GameModel.GameMode.Offline;
    private static final int[] SEEDED = {0, 1, 2, 3, 4, 200, 201};

    private Context ctx;
    private GamePrefs prefs;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        GamePrefs.loadPreferences(ctx);
        prefs = GamePrefs.getInstance(ctx);
    }

    /** A seeded level with its first found regions flagged; won when all are found. */
    private GameModel level(int id, int found, int medal, int seconds) throws LevelException {
        GameModel level = prefs.loadGame(id, ctx, OFFLINE);
        for (int i = 0; i < Math.min(found, level.getRegionCount()); i++) {
            ((PointCluster) level.getRegions().get(i)).setFlagged(true);
        }
        level.setBonus(medal);
        level.setElapsedSeconds(seconds);
        level.checkWin();
        return level;
    }

    /** The seeded ids the offline list offers: those below the device level. */
    private List<Integer> offered() {
        List<Integer> ids = new ArrayList<>();
        for (int id : SEEDED) {
            if (id < prefs.getDeviceLevel(ctx)) ids.add(id);
        }
        return ids;
    }

    private int next(int id) throws LevelException {
        return prefs.getCompletedCount(ctx, id, OFFLINE);
    }

    @Test
    public void seededLevelLoadsWithItsRegions() throws Exception {
        GameModel level = prefs.loadGame(0, ctx, OFFLINE);

        assertEquals(OFFLINE, level.getMode());
        assertEquals("Placeholder art", level.getTitle());
        assertEquals(3, level.getRegionCount());
        assertEquals(0, level.countFound());
        assertEquals(3, level.getLives());
        PointCluster circle = level.findRegionById(2);
        assertEquals(1, circle.getCount());
        assertEquals(new Point(720, 650), circle.getPoints()[0]);
        assertEquals(new Point(820, 750), circle.getPoints()[3]);
    }

    @Test
    public void offlineProgressReadsBack() throws Exception {
        GameModel level = level(1, 2, 0, 42);
        level.decrementLives();
        level.recordWrong();
        level.recordCorrect();
        level.setTimerMs(3000);
        prefs.saveGame(level, ctx);

        GameModel back = prefs.loadGame(1, ctx, OFFLINE);
        assertTrue(back.findRegionById(1).isFlagged());
        assertFalse(back.findRegionById(2).isFlagged());
        assertEquals(2, back.countFound());
        assertEquals(2, back.getLives());
        assertEquals(1, back.getWrongTotal());
        assertEquals(1, back.getCorrectTotal());
        assertEquals(42, back.getElapsedSeconds());
        assertEquals(3000f, back.getTimerMs(), 0f);
        assertEquals(1, prefs.getLastPlayedLevel(ctx));
        LevelInfo info = prefs.loadRecord(1, ctx, OFFLINE);
        assertTrue(info.isIncomplete());
        assertEquals(2, info.getStars());
        assertEquals(4, info.getMaxStars());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void summariesListTheLevelsBelowTheDeviceLevel() throws Exception {
        prefs.saveGame(level(1, 2, 0, 10), ctx);

        List<LevelInfo> list = prefs.getOfflinePuzzles(ctx);
        List<Integer> ids = new ArrayList<>();
        for (LevelInfo info : list) ids.add(info.getNumber());
        assertEquals(offered(), ids);
        assertTrue(list.get(0).isNotPlayed());
        assertEquals(3, list.get(0).getMaxStars());
        assertTrue(list.get(1).isIncomplete());
        assertEquals(2, list.get(1).getStars());
    }

    /** Unplayed after the current level, then unfinished after it, then any unplayed, then any unfinished. */
    @Test
    public void nextLevelIdFallsBackInOrder() throws Exception {
        List<Integer> offered = offered();
        int last = offered.get(offered.size() - 1);
        assertEquals(1, next(0));
        // nothing offered after the last level (the pack levels lie at or above the device level)
        assertEquals(0, next(last));

        prefs.saveGame(level(3, 1, 0, 0), ctx);
        for (int id : offered) {
            if (id > 3) prefs.saveGame(level(id, Integer.MAX_VALUE, 0, 0), ctx);
        }
        assertEquals(3, next(2));

        for (int id : offered) prefs.saveGame(level(id, Integer.MAX_VALUE, 0, 0), ctx);
        assertEquals(-1, next(0));

        prefs.startLoading(1, ctx, true, OFFLINE);
        prefs.saveGame(level(1, 1, 0, 0), ctx);
        assertEquals(1, next(3));
    }

    @Test
    public void resettingOneLevelClearsOnlyIt() throws Exception {
        GameModel lost = level(1, 2, 0, 30);
        lost.decrementLives();
        prefs.saveGame(lost, ctx);
        prefs.saveGame(level(2, Integer.MAX_VALUE, 3, 60), ctx);

        prefs.startLoading(1, ctx, true, OFFLINE);

        GameModel back = prefs.loadGame(1, ctx, OFFLINE);
        assertEquals(0, back.countFound());
        assertEquals(3, back.getLives());
        assertEquals(0, back.getElapsedSeconds());
        assertTrue(prefs.loadRecord(1, ctx, OFFLINE).isNotPlayed());
        assertTrue(prefs.loadRecord(2, ctx, OFFLINE).isFinished());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resettingAllLevelsClearsProgressAndCounters() throws Exception {
        prefs.saveGame(level(1, 2, 0, 30), ctx);
        prefs.saveGame(level(2, Integer.MAX_VALUE, 3, 60), ctx);
        prefs.incrementGamesPlayed(ctx);

        prefs.resetGameStats(ctx);

        for (LevelInfo info : (List<LevelInfo>) prefs.getOfflinePuzzles(ctx)) {
            assertTrue(info.isNotPlayed());
            assertEquals(0, info.getMedal());
        }
        assertEquals(0, prefs.loadGame(2, ctx, OFFLINE).countFound());
        assertEquals(0, prefs.getGamesPlayed(ctx));
        assertEquals(0, prefs.getLastPlayedLevel(ctx));
    }

    @Test
    public void statisticsSumTheOfflineLevels() throws Exception {
        prefs.resetGameStats(ctx);
        prefs.incrementGamesLost(ctx);
        GameModel gold = level(0, Integer.MAX_VALUE, 3, 40);
        gold.recordCorrect();
        gold.recordWrong();
        prefs.saveGame(gold, ctx);
        prefs.saveGame(level(2, Integer.MAX_VALUE, 1, 120), ctx);
        // unfinished: its medal does not count
        prefs.saveGame(level(1, 2, 2, 40), ctx);

        LevelStatistics stats = prefs.getStatistics(ctx);
        assertEquals(3, stats.getTotalTried());
        assertEquals(2, stats.getGamesPlayed());
        assertEquals(1, stats.getGamesLost());
        assertEquals(10, stats.getGamesTotalFound());
        assertEquals(1, stats.getTotalHintUsed());
        assertEquals(1, stats.getTotalLivesUsed());
        assertEquals(100f, stats.getAvgTime(), 0.001f);
        assertEquals(0.5f, stats.getAvgHints(), 0.001f);
        assertEquals(25f, stats.getAvgTimePerDiff(), 0.001f);
        assertEquals(0.5f, stats.getAvgLives(), 0.001f);
        assertEquals(1, stats.getRank3());
        assertEquals(0, stats.getRank2());
        assertEquals(1, stats.getRank1());
    }

    @Test
    public void unknownLevelThrowsLevelException() {
        try {
            prefs.loadGame(99, ctx, OFFLINE);
            fail("level");
        } catch (LevelException expected) {
        }
        try {
            prefs.loadRecord(99, ctx, OFFLINE);
            fail("summary");
        } catch (LevelException expected) {
        }
        try {
            prefs.loadPuzzle(99, ctx);
            fail("credits");
        } catch (LevelException expected) {
        }
    }
}
