/*
 * Exercises the daily mode through real activities under Robolectric. Each test starts a local
 * level server over the test resources and points the app's daily_api setting at it. It then
 * drives the levels screen, the daily grid and the game screen with clicks and synthetic touches,
 * waiting on the main looper for work that background threads post. Day ids count from the first
 * date, so 0 is 31 December 2023 and 2 is 2 January 2024. The later tests call GamePrefs,
 * DailyController and LevelListAdapter2 directly.
 */
package com.welnora.finddifference2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.welnora.finddifference2.data.DailyPuzzle;
import com.welnora.finddifference2.data.LevelInfo;

import exceptions.LevelException;

import game.ui.PointCluster;
import gamestate.GameStatus;
import gamestate.LoadAction;
import levelserver.LevelServer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The daily mode as the player reaches it: the levels screen's Daily button, the daily grid and a
 * day's game, with the level server stand-in serving the daily test data (src/test/resources/daily:
 * three days from 31-12-23); then the daily rules through GamePrefs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1200dp")
public class DailyModeTest {
    private static final GameModel.GameMode DAILY = GameModel.GameMode.Daily;

    private Application app;
    private GamePrefs prefs;
    private LevelServer server;

    @Before
    public void setUp() throws Exception {
        // The server root is two levels above daily.xml, so the file is served at baseUrl +
        // "/daily/daily.xml", the address given as daily_api.
        File root = new File(getClass().getResource("/daily/daily.xml").toURI()).getParentFile().getParentFile();
        server = LevelServer.start(root, 0);
        app = TestHost.start(Map.of("daily_api", server.baseUrl() + "/daily/daily.xml"));
        GamePrefs.loadPreferences(app);
        prefs = GamePrefs.getInstance(app);
    }

    @After
    public void tearDown() {
        // Stopping the server in tearDown frees it even when a test fails.
        server.stop();
    }

    /** Runs the main looper until done holds, waiting for what background threads post to it. */
    private static void idleUntil(BooleanSupplier done) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // At most 400 rounds, each running the due tasks and then waiting up to 50 ms for
        // background threads to post more, so a wait gives up after about 20 seconds.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            looper.idle();
            if (!done.getAsBoolean()) looper.poll(50);
        }
        // Once done holds, 100 ms more of looper time runs any delayed follow-up work before the
        // check.
        looper.idleFor(Duration.ofMillis(100));
        assertTrue("timed out", done.getAsBoolean());
    }

    private static List<String> texts(View view, List<String> out) {
        // Empty texts are kept and each view's visibility is checked with isShown, so the list
        // follows the depth-first order of the shown TextViews.
        if (view instanceof TextView && view.isShown()) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private LevelInfo load(int day) {
        try {
            // A LevelException becomes an AssertionError, so callers need not declare it and the
            // test fails with that exception as the cause.
            return prefs.loadRecord(day, app, DAILY);
        } catch (LevelException e) {
            throw new AssertionError(e);
        }
    }

    /** A day with its first found differences flagged, after the daily info the app loads first. */
    private GameModel day(int day, int found) throws Exception {
        // The daily info is loaded before the level is built. A found of Integer.MAX_VALUE flags
        // every difference, which makes the day finished, as the later tests check.
        DailyController.loadDailyInfo(app);
        return TestHost.level(app, DAILY, day, found, 0);
    }

    private int next(int day) throws LevelException {
        return prefs.getNextLevelId(app, day, DAILY);
    }

    /** Taps the Daily button and waits for the daily grid it brings. */
    private static View openDaily(LevelsActivity levels) {
        Fragment before = levels.getSupportFragmentManager().findFragmentById(R.id.levels_fragment_container);
        // the offline grid's load first: the store's threads must not overlap (it closes its database)
        if (before instanceof LevelsFragment) idleUntil(() -> ((LevelsFragment) before).levelsLoaded);
        levels.findViewById(R.id.levels_button_daily).performClick();
        idleUntil(() -> {
            Fragment f = levels.getSupportFragmentManager().findFragmentById(R.id.levels_fragment_container);
            // The fragment must be a new DailyLevelsFragment, so a second call made while the grid
            // already shows waits for the replacement instead of returning the old one.
            return f != before && f instanceof DailyLevelsFragment && ((DailyLevelsFragment) f).levelsLoaded;
        });
        return levels.findViewById(R.id.levels_recycle_view);
    }

    /** Taps a day of the grid; returns the game screen it starts, or null if it started none. */
    private GameSingleActivity tapDay(View grid, int cellId) {
        grid.findViewById(cellId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity consumes the recorded intent; null means the tap started nothing,
        // as when a finished day asks to be reset first.
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : startGame(intent);
    }

    private static GameSingleActivity startGame(Intent intent) {
        assertEquals(GameSingleActivity.class.getName(), intent.getComponent().getClassName());
        // Every daily start is expected to carry lv_mode 1.
        assertEquals(1, intent.getIntExtra("lv_mode", -1));
        GameSingleActivity game = Robolectric.buildActivity(GameSingleActivity.class, intent).setup().get();
        // setup alone is not enough because the level arrives later; waiting for PLAYING means the
        // pictures and regions are in place.
        idleUntil(() -> game.getStatus() == GameStatus.PLAYING);
        return game;
    }

    /** Taps the middle of a difference on the first picture, as a finger does. */
    private static void tap(GameActivity game, PointCluster region) {
        Point p = new Point();
        // Averages the outline points, dividing each coordinate before adding; for example, x
        // values 10, 20, 30 and 41 give 2 + 5 + 7 + 10 = 24 rather than 25.25.
        for (Point q : region.getPoints()) p.offset(q.x / region.getPoints().length, q.y / region.getPoints().length);
        tap(game, p);
    }

    private static void tap(GameActivity game, Point p) {
        View picture = (View) game.firstImage.getParent();
        int[] board = new int[2], origin = new int[2];
        game.differencesContainer.getLocationOnScreen(board);
        picture.getLocationOnScreen(origin);
        // Converts picture coordinates to container coordinates: the picture's offset inside the
        // board plus the point times the picture's scale. For example, offset (100, 100), point
        // (480, 100) and scale 0.5 give (340, 150).
        float x = origin[0] - board[0] + p.x * picture.getScaleX(), y = origin[1] - board[1] + p.y * picture.getScaleY();
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same spot, 50 ms apart, form one tap.
        game.differencesContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        game.differencesContainer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling past the double-tap timeout lets a tap held back in case a second one follows be
        // delivered before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
    }

    @Test
    public void dailyButtonLoadsTheDailyInfoAndShowsTheGrid() {
        LevelsActivity levels = Robolectric.buildActivity(LevelsActivity.class).setup().get();
        View grid = openDaily(levels);

        // Three days, starting at 31-12-23; the daily url equals the daily_api address without its
        // file name.
        assertEquals(3, prefs.getDailyCount(app));
        assertEquals("31-12-23", prefs.getDailyDate(app));
        assertEquals(server.baseUrl() + "/daily", prefs.getDailyUrl(app));
        // the newest day (2 January) highlighted, the others under year and month subheaders
        assertEquals(Arrays.asList("Today", "2", "2024", "January", "1", "2023", "December", "31", "More games"),
                texts(grid, new ArrayList<>()));
        assertEquals("2", text(grid, R.id.levels_slot_item_daily_highlight_thumbnail_id));
        // None of the three days has been played, so all three remain.
        assertEquals("3 remaining", text(levels.getWindow().getDecorView(), R.id.levels_text_message));
        View root = levels.getWindow().getDecorView();
        assertEquals("All", text(root, R.id.levels_text_selector_all));
        assertTrue(root.findViewById(R.id.levels_text_selector_unsolved).isShown());
        // nothing won yet
        assertFalse(root.findViewById(R.id.levels_text_selector_won).isShown());
    }

    @Test
    public void aDayPlaysFromTheServerKeepsItsProgressAndTheNextDayFollows() throws Exception {
        View grid = openDaily(Robolectric.buildActivity(LevelsActivity.class).setup().get());
        GameSingleActivity game = tapDay(grid, R.id.levels_slot_item_daily_highlight);
        // The highlighted cell starts day 2, the newest day.
        assertEquals(2, game.getLevelNumber());
        GameModel day = game.getCurrentLevel();
        assertEquals(DAILY, day.getMode());
        assertEquals(4, day.getRegionCount());
        // the daily pictures (540 x 435) from the daily url, not an offline level's
        Bitmap picture = ((BitmapDrawable) game.firstImage.getDrawable()).getBitmap();
        assertEquals(540, picture.getWidth());
        assertEquals(435, picture.getHeight());

        tap(game, day.findRegionById(0));
        assertEquals(1, day.countFound());
        // Leaving with back starts a screen whose intent carries the daily lv_mode of 1.
        game.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(app).getNextStartedActivity().getIntExtra("lv_mode", -1));

        // Restarting from the same intent reloads day 2 with difference 0 still flagged.
        GameSingleActivity again = startGame(game.getIntent());
        day = again.getCurrentLevel();
        assertTrue(day.findRegionById(0).isFlagged());
        assertEquals(1, day.countFound());
        // Tapping the three remaining differences, ids 1 to 3, ends the game.
        for (int id = 1; id < 4; id++) tap(again, day.findRegionById(id));
        assertEquals(GameStatus.END, again.getStatus());
        // the game's executor has saved the day once a task queued after the save has run
        again.getExecutor().submit(() -> { }).get();
        assertTrue(load(2).isFinished());

        // what the finish screen's Next runs: the next day not finished, from the oldest
        again.finishWithAction(LoadAction.NEXT);
        idleUntil(() -> again.getStatus() == GameStatus.PLAYING);
        // No day follows day 2, so the search wraps to the oldest, day 0 (31 December 2023), whose
        // level has three differences.
        assertEquals(0, again.getLevelNumber());
        assertEquals(3, again.getCurrentLevel().getRegionCount());
        assertEquals("Level December 31, 2023", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDayNeverPlayedRefillsALostLifeAfterSevenSeconds() {
        View grid = openDaily(Robolectric.buildActivity(LevelsActivity.class).setup().get());
        GameSingleActivity game = tapDay(grid, R.id.levels_slot_item_daily_highlight);
        tap(game, new Point(480, 100)); // beside every difference
        // The miss costs one life, taking the count from 3 to 2.
        assertEquals(2, game.getCurrentLevel().getLives());
        // One second in, the life is still missing; after eight seconds in total, past the
        // seven-second refill, it is back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, game.getCurrentLevel().getLives()); // not back at the first tick
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(3, game.getCurrentLevel().getLives());
    }

    @Test
    public void aFinishedDayAsksToBeResetBeforeItIsPlayedAgain() throws Exception {
        // Saving day 2 with every difference found makes it a won day, which leaves two remaining
        // and shows the Won selector.
        prefs.saveGame(day(2, Integer.MAX_VALUE), app);
        LevelsActivity levels = Robolectric.buildActivity(LevelsActivity.class).setup().get();
        View grid = openDaily(levels);
        assertEquals("2 remaining", text(levels.getWindow().getDecorView(), R.id.levels_text_message));
        assertTrue(levels.findViewById(R.id.levels_text_selector_won).isShown());

        // A finished day starts no game and shows a reset dialog instead; accepting it clears the
        // record and starts day 2 with zero found.
        assertNull(tapDay(grid, R.id.levels_slot_item_daily_highlight));
        AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(reset.isShowing());
        reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(load(2).isNotPlayed());
        GameSingleActivity game = startGame(shadowOf(app).getNextStartedActivity());
        assertEquals(2, game.getLevelNumber());
        assertEquals(0, game.getCurrentLevel().countFound());
    }

    @Test
    public void anUnreachableServerIsToldOnTheDailyScreenAndTheDailyLevel() {
        LevelsActivity levels = Robolectric.buildActivity(LevelsActivity.class).setup().get();
        openDaily(levels);
        // Stopping the server after the first load makes the second openDaily fetch fail.
        server.stop();

        // the grid keeps the days last heard of
        View grid = openDaily(levels);
        assertEquals(app.getString(R.string.error_connection), ShadowToast.getTextOfLatestToast());
        assertEquals("2", text(grid, R.id.levels_slot_item_daily_highlight_thumbnail_id));

        // The cell is clicked directly rather than through tapDay, because startGame would wait
        // for PLAYING, which never comes when the level cannot be fetched.
        grid.findViewById(R.id.levels_slot_item_daily_highlight).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        GameSingleActivity game = Robolectric.buildActivity(GameSingleActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>())
                .contains(app.getString(R.string.error_restoring)));
        assertEquals(GameStatus.LOADING, game.getStatus());
    }

    @Test
    public void savedRecordKeepsUnfoundDifferencesUnfound() throws Exception {
        GameModel level = day(2, 0);
        // Region 3 is flagged by hand rather than being among the first found ones, so the reload
        // shows that which region was found is kept, not just how many.
        level.findRegionById(3).setFlagged(true);
        prefs.saveDaily(new DailyPuzzle(level), app);

        GameModel back = prefs.loadGame(2, app, DAILY);
        assertEquals(1, back.countFound());
        assertTrue(back.findRegionById(3).isFlagged());
        // Saving the daily also records day 2 as the last played level.
        assertEquals(2, prefs.getLastPlayedLevel(app));
    }

    /** The next missing or unfinished day after the current one, else from the oldest offered day. */
    @Test
    public void nextDailyIdSkipsFinishedDaysAndWraps() throws Exception {
        DailyController.loadDailyInfo(app);
        // With nothing saved yet, day 1 comes after day 0.
        assertEquals(1, next(0));

        prefs.saveGame(day(1, Integer.MAX_VALUE), app);
        // Day 1 is finished, so from day 0 it is skipped and day 2 follows.
        assertEquals(2, next(0));

        prefs.saveGame(day(2, 1), app);
        // Day 2, with one difference found, is unfinished, so it follows day 1; from day 2 the
        // search wraps to day 0.
        assertEquals(2, next(1));
        assertEquals(0, next(2));
    }

    @Test
    public void resettingAllLevelsKeepsTheDays() throws Exception {
        prefs.saveGame(day(1, Integer.MAX_VALUE), app);
        // Resetting the game stats leaves day 1's finished daily record as it was.
        prefs.resetGameStats(app);
        assertTrue(load(1).isFinished());
    }

    @Test(expected = LevelException.class)
    public void dayMissingOnTheServerThrowsLevelException() throws Exception {
        // The server offers only days 0 to 2, so day 7 cannot be loaded.
        day(7, 0);
    }

    /** The daily list resets a day it does not show as a level row: filtered out under Won, highlighted under All. */
    @Test
    public void dailyListResetsADayOutsideItsLevelRows() throws Exception {
        List<LevelInfo> days = Arrays.asList(new LevelInfo(0, true, true, 3, 3, 0),
                new LevelInfo(1, true, false, 1, 3, 0), new LevelInfo(2, true, false, 1, 3, 0));
        // Day 1 is filtered out under Won, yet resetLevel still marks it as not played.
        LevelListAdapter2 won = new LevelListAdapter2(days, app, LevelListSource.Filter.WON, DailyController.parseDate("31-12-23"), 3);
        won.resetLevel(1);
        assertTrue(won.findLevel(1).isNotPlayed());
        // Under All, day 2 is shown as the highlight rather than as a level row, and it is reset
        // all the same.
        LevelListAdapter2 all = new LevelListAdapter2(days, app, LevelListSource.Filter.ALL, DailyController.parseDate("31-12-23"), 3);
        all.resetLevel(2); // the newest day, shown as the highlight
        assertTrue(all.findLevel(2).isNotPlayed());
    }
}
