/*
 * Checks GamePrefs' offline-level rules under Robolectric against the app's seeded level data.
 * Each test takes the application context, loads the preferences and then the GamePrefs instance.
 * The helpers build a seeded level with some regions flagged through TestHost and save it with
 * saveGame, so that later calls to getNextLevelId, getStatistics and the loaders read back only
 * what the test wrote. offered() applies the same device-level cut-off as the offline list, so the
 * assertions follow whichever seeded ids are actually offered.
 */
package com.welnora.finddifference2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.welnora.finddifference2.data.LevelInfo;
import com.welnora.finddifference2.data.LevelStatistics;

import exceptions.LevelException;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The offline levels' rules through GamePrefs on the real seeded database: next level, resetting
 * all levels, statistics and unknown levels.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineLevelsTest {
    private static final GameModel.GameMode OFFLINE = GameModel.GameMode.Offline;
    /**
     * Seeded ids the tests may touch; ids at or above the device level are dropped by offered()
     * and never saved here.
     */
    private static final int[] SEEDED = {0, 1, 2, 3, 4, 200, 201};

    private Context ctx;
    private GamePrefs prefs;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // Preferences are loaded before the instance is taken, and in that order, for every test.
        GamePrefs.loadPreferences(ctx);
        prefs = GamePrefs.getInstance(ctx);
    }

    /** A seeded level with its first found regions flagged; won when all are found. */
    private GameModel level(int id, int found, int medal, int seconds) throws LevelException {
        // found is the number of leading regions flagged, so Integer.MAX_VALUE flags them all and
        // makes the level won, while 1 or 2 leaves it unfinished.
        GameModel level = TestHost.level(ctx, OFFLINE, id, found, medal);
        level.setElapsedSeconds(seconds);
        return level;
    }

    /** The seeded ids the offline list offers: those below the device level. */
    private List<Integer> offered() {
        List<Integer> ids = new ArrayList<>();
        for (int id : SEEDED) {
            // The cut-off is strict, so a seeded id equal to the device level is not offered.
            if (id < prefs.getDeviceLevel(ctx)) ids.add(id);
        }
        return ids;
    }

    private int next(int id) throws LevelException {
        return prefs.getNextLevelId(ctx, id, OFFLINE);
    }

    /** Unplayed after the current level, then unfinished after it, then any unplayed, then any unfinished. */
    @Test
    public void nextLevelIdFallsBackInOrder() throws Exception {
        List<Integer> offered = offered();
        int last = offered.get(offered.size() - 1);
        // With nothing saved, the first unplayed level after 0 is 1.
        assertEquals(1, next(0));
        // nothing offered after the last level (the pack levels lie at or above the device level)
        assertEquals(0, next(last));

        // Level 3 becomes unfinished and every offered level above 3 becomes won. From 2 nothing
        // after it is unplayed, so the second rule picks the unfinished 3.
        prefs.saveGame(level(3, 1, 0, 0), ctx);
        for (int id : offered) {
            if (id > 3) prefs.saveGame(level(id, Integer.MAX_VALUE, 0, 0), ctx);
        }
        assertEquals(3, next(2));

        // Once every offered level is won, no rule matches and -1 comes back.
        for (int id : offered) prefs.saveGame(level(id, Integer.MAX_VALUE, 0, 0), ctx);
        assertEquals(-1, next(0));

        // Level 1 is reset and then saved unfinished. From 3 nothing after it is unplayed or
        // unfinished, and no level is unplayed, so the last rule wraps round to 1.
        prefs.resetLevel(1, ctx, true, OFFLINE);
        prefs.saveGame(level(1, 1, 0, 0), ctx);
        assertEquals(1, next(3));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void resettingAllLevelsClearsProgressAndCounters() throws Exception {
        // Partial progress, a won level with medal 3, saved times and a played-game count, all of
        // which resetGameStats must clear.
        prefs.saveGame(level(1, 2, 0, 30), ctx);
        prefs.saveGame(level(2, Integer.MAX_VALUE, 3, 60), ctx);
        prefs.incrementGamesPlayed(ctx);

        prefs.resetGameStats(ctx);

        // getOfflinePuzzles is cast to List<LevelInfo>, which is why the method suppresses
        // unchecked warnings.
        for (LevelInfo info : (List<LevelInfo>) prefs.getOfflinePuzzles(ctx)) {
            assertTrue(info.isNotPlayed());
            assertEquals(0, info.getMedal());
        }
        // Loading the won level again shows that the reset clears stored progress and not only the
        // summary.
        assertEquals(0, prefs.loadGame(2, ctx, OFFLINE).countFound());
        assertEquals(0, prefs.getGamesPlayed(ctx));
        assertEquals(0, prefs.getLastPlayedLevel(ctx));
    }

    @Test
    public void statisticsSumTheOfflineLevels() throws Exception {
        // Starts from cleared statistics so that the sums below come only from this test's saves.
        prefs.resetGameStats(ctx);
        prefs.incrementGamesLost(ctx);
        GameModel gold = level(0, Integer.MAX_VALUE, 3, 40);
        gold.recordHintUsed();
        gold.recordWrong();
        prefs.saveGame(gold, ctx);
        prefs.saveGame(level(2, Integer.MAX_VALUE, 1, 120), ctx);
        // unfinished: its medal does not count
        prefs.saveGame(level(1, 2, 2, 40), ctx);

        LevelStatistics stats = prefs.getStatistics(ctx);
        // Three levels were saved, and games played equals the two won ones.
        assertEquals(3, stats.getTotalTried());
        assertEquals(2, stats.getGamesPlayed());
        assertEquals(1, stats.getGamesLost());
        assertEquals(10, stats.getGamesTotalFound());
        assertEquals(1, stats.getTotalHintUsed());
        assertEquals(1, stats.getTotalLivesUsed());
        // Averages over the two played games: the saved times 40 + 120 + 40 = 200 s give 100, one
        // hint gives 0.5 and one wrong tap gives 0.5 lives.
        assertEquals(100f, stats.getAvgTime(), 0.001f);
        assertEquals(0.5f, stats.getAvgHints(), 0.001f);
        assertEquals(25f, stats.getAvgTimePerDiff(), 0.001f);
        assertEquals(0.5f, stats.getAvgLives(), 0.001f);
        // Gold (medal 3) and the medal-1 level count. The unfinished level's medal 2 leaves rank2
        // at 0.
        assertEquals(1, stats.getRank3());
        assertEquals(0, stats.getRank2());
        assertEquals(1, stats.getRank1());
    }

    @Test
    public void unknownLevelThrowsLevelException() {
        // Id 99 is not seeded. Each loader must throw, and fail runs only if the call returns
        // normally.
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
