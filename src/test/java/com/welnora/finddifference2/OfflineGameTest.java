/*
 * Drives GameSingleActivity under Robolectric with native graphics. Each level starts from the
 * intent extras the levels screen sends and is played with MotionEvents built by hand and
 * dispatched to the board container. Shared helpers turn an image pixel into a board position
 * through the picture's screen location and scale, tap there, and step the paused main looper
 * either by a fixed span of fake time or until a condition holds. Every test starts from start(),
 * which resets stats and prefs and records each MediaPlayer created so the sound effects can be
 * listed; tearDown puts back the prefs that outlive the test. Assertions read the level model,
 * view visibility, drawn bitmaps and the intents started.
 */
package com.welnora.finddifference2;

import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.OverScroller;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import game.ui.PointCluster;
import gamestate.GameStatus;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * An offline level on GameSingleActivity, launched as the levels screen launches it and played by
 * taps at the seeded levels' differences (res/raw/offline_levels.sql) and beside them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h800dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the pictures are drawn for real
public class OfflineGameTest {
    /**
     * These are image pixels, not board positions: tap() converts them through onBoard(), so the
     * same point works on either picture at any zoom.
     */
    private static final Point MISS = new Point(450, 480); // beside every difference of levels 0 to 2

    /**
     * Replaced by every start() call, so a test that calls start() again with its own remote
     * config then works with the new application and prefs.
     */
    private Application app;
    private GamePrefs prefs;
    /**
     * Set by each play(), so pause, resume and configuration changes act on the activity from the
     * latest play() call.
     */
    private ActivityController<GameSingleActivity> controller;
    /**
     * Filled by the create listener registered in start(). A new test instance starts it empty, so
     * sounds() lists, in creation order, every player created during that test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        // No remote config values by default; the ad test calls start() again with its own map
        // before playing.
        start(Collections.emptyMap());
    }

    @After
    public void tearDown() { // statics outlive the test
        prefs.setDoubleTap(false, app);
        // The ad test sets this to true, where it stands for "no ads" bought, so it is turned off
        // again here.
        prefs.setAdsEnabled(app, false);
        prefs.setColorModeStored(false, app);
    }

    /**
     * Must run before play(): it builds the application through TestHost with the given remote
     * config, then sets every pref the tests read to a known value before any activity exists.
     */
    private void start(Map<String, Object> remoteConfig) {
        app = TestHost.start(remoteConfig);
        prefs = GamePrefs.getInstance(app);
        // The rating test relies on the count starting here: 19 increments plus one won game must
        // read 20.
        prefs.resetGameStats(app);
        prefs.setDoubleTap(false, app);
        prefs.setAdsEnabled(app, false);
        prefs.setColorMode(true, app);
        prefs.setColorModeStored(true, app); // the average time shows only then
        prefs.setLevelAsked(app, 0);
        // Sound is turned on so the effects that the tests assert on are played through
        // MediaPlayer and reach the players list.
        AudioController.getInstance().setSoundEnabled(true, app);
        // A static field, cleared so that review info left by an earlier test cannot affect the
        // rating flow.
        LevelsDialogs.reviewInfo = null;
        // Gives every data source an empty MediaInfo, so the shadow players accept any sound the
        // game loads instead of failing on sources with no registered info.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    /** Sound effects played, music left out. */
    private List<String> sounds() {
        List<String> names = new ArrayList<>();
        for (ShadowMediaPlayer player : players) {
            // Maps the raw resource id each player was created from back to its entry name, for
            // example def_miss.
            String name = app.getResources().getResourceEntryName(player.getSourceResId());
            // Music tracks are the ones whose names end in _theme. Dropping them lets tests
            // compare against an exact list of effects.
            if (!name.endsWith("_theme")) names.add(name);
        }
        return names;
    }

    /** Runs the main looper until done holds, waiting for what other threads post to it. */
    private static void idleUntil(BooleanSupplier done) {
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // At most 400 rounds. Each round runs whatever is due now and then waits up to 50 ms of
        // real time for posts from other threads, so the limit is about 20 seconds of real
        // waiting.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            // idle() runs only tasks that are already due and does not move the fake clock, so
            // delayed posts still need idle(ms).
            looper.idle();
            if (!done.getAsBoolean()) looper.poll(50);
        }
        // Fails with a message instead of letting the test pass while the condition is still
        // false.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Advances the paused looper's fake clock by ms and runs everything that comes due. This is
     * how the game clock, life regain, hint wait and animations are stepped.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Uses the same extras as the levels screen: the level index, mode 0 and scroll 2, which the
     * back-to-levels tests later read back. setup() takes the activity through create, start and
     * resume.
     */
    private GameSingleActivity play(int level) {
        controller = Robolectric.buildActivity(GameSingleActivity.class, new Intent(app, GameSingleActivity.class)
                .putExtra("LEVEL_SELECTED", level).putExtra("lv_mode", 0).putExtra("lv_scroll", 2)).setup();
        GameSingleActivity game = controller.get();
        // Loading finishes on another thread and posts back to the main looper, so this waits for
        // PLAYING instead of idling for a fixed time.
        idleUntil(() -> game.getStatus() == GameStatus.PLAYING);
        return game;
    }

    /**
     * A region's centre in image pixels, which tap() then converts for either picture.
     */
    private static Point centre(PointCluster region) {
        return new Point(region.getCenterX(), region.getCenterY());
    }

    /** Touches the board with one finger, or two at x -+ half. */
    private static void touch(GameActivity game, int action, float x, float y, float half) {
        // Two pointers are always filled in; the pointer count given to obtain() decides whether
        // the second one is used.
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        // The second finger gets id 1; the first keeps the default id 0.
        props[1].id = 1;
        // With half = -1 the single finger lands at x + 1, one board pixel right of the given
        // point.
        at[0].x = x - half;
        at[1].x = x + half;
        at[0].y = at[1].y = y;
        long now = SystemClock.uptimeMillis();
        // half < 0 means one finger and any other value means two. Coordinates are relative to
        // differencesContainer, because the event goes straight to that view.
        game.differencesContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, action, half < 0 ? 1 : 2, props, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Where an image pixel of a picture lies on the board. */
    private static float[] onBoard(GameActivity game, boolean first, Point p) {
        // The picture is the image's parent, and its scale holds the current zoom, so taps follow
        // zoom and pan.
        View picture = (View) (first ? game.firstImage : game.secondImage).getParent();
        int[] board = new int[2], origin = new int[2];
        game.differencesContainer.getLocationOnScreen(board);
        picture.getLocationOnScreen(origin);
        // Board-relative origin of the picture plus the pixel times its scale. For example, a
        // picture 20 px right of the board at scale 0.3 puts pixel x 540 at 20 + 162 = 182.
        return new float[]{origin[0] - board[0] + p.x * picture.getScaleX(), origin[1] - board[1] + p.y * picture.getScaleY()};
    }

    private static void tap(GameActivity game, boolean first, Point p) {
        float[] at = onBoard(game, first, p);
        // A down and an up at one spot make a tap.
        touch(game, MotionEvent.ACTION_DOWN, at[0], at[1], -1);
        touch(game, MotionEvent.ACTION_UP, at[0], at[1], -1);
        // A following tap then counts as a new tap rather than the second half of a double tap,
        // which would zoom instead.
        idle(310); // past the double-tap timeout
    }

    /**
     * Taps the centre of every region not yet found, on the first picture, so each difference is
     * found exactly once. getRegions() yields plain objects, hence the casts.
     */
    private static void win(GameActivity game) {
        for (Object region : game.getCurrentLevel().getRegions()) {
            if (!((PointCluster) region).isFlagged()) tap(game, true, centre((PointCluster) region));
        }
    }

    /**
     * Misses on the second picture until play ends. With three lives and 310 ms per tap this takes
     * three taps, well inside the seven seconds a life takes to come back.
     */
    private static void lose(GameActivity game) {
        while (game.getStatus() == GameStatus.PLAYING) tap(game, false, MISS);
    }

    /** The drawn part of an image's middle row: found / all for the star counter, lives / 3. */
    private static float fill(ImageView view) {
        // Measures how much of an indicator is drawn from the bitmap it currently shows, not from
        // the model.
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int drawn = 0;
        // Takes 60 samples, each in the middle of its sixtieth of the row. A pixel of 0 is fully
        // transparent, so it counts as undrawn; for example, 40 drawn samples give 0.667, which
        // reads as 2 of 3 lives.
        for (int i = 0; i < 60; i++) {
            if (b.getPixel((int) ((i + 0.5f) * b.getWidth() / 60), b.getHeight() / 2) != 0) drawn++;
        }
        return drawn / 60f;
    }

    private static void assertFill(float expected, ImageView view) {
        // Polls until the drawable is a bitmap and its fill is within 0.05 (three samples of 60),
        // because the indicator picture is replaced only after the change.
        idleUntil(() -> view.getDrawable() instanceof BitmapDrawable && Math.abs(fill(view) - expected) < 0.05f);
    }

    /** Their middle pixels match. */
    private void assertShows(int drawable, int imageId, GameActivity game) {
        ImageView view = game.findViewById(imageId);
        // Decoded from the same resources the app uses. Only the centre pixels are compared, so
        // the two bitmaps may differ in size.
        Bitmap expected = BitmapFactory.decodeResource(app.getResources(), drawable);
        // Waits until a bitmap is shown, because the finish image is set only after the finish
        // screen appears.
        idleUntil(() -> view.getDrawable() instanceof BitmapDrawable);
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        assertEquals(expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2), shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));
    }

    private static boolean stickerOn(ViewGroup container, PointCluster region) {
        // A sticker is a child whose top-left sits radius / 2 up and left of the region's centre
        // and whose width equals the radius. For example, centre (300, 200) and radius 80 give
        // (260, 160). Positions are compared exactly.
        float x = region.getCenterX() - region.getRadius() / 2, y = region.getCenterY() - region.getRadius() / 2;
        for (int i = 0; i < container.getChildCount(); i++) {
            View child = container.getChildAt(i);
            if (child.getX() == x && child.getY() == y && child.getLayoutParams().width == region.getRadius()) return true;
        }
        return false;
    }

    private static int icon(ImageView view) {
        // The resource id the drawable was inflated from, read through its shadow, so the medal
        // and star icons can be checked by id.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        TextView view = root.findViewById(id);
        // Returns null when the root has no view with that id, so an assertion shows a missing
        // view rather than throwing.
        return view == null ? null : view.getText().toString();
    }

    private static int shown(GameActivity game, int id) {
        // Returns the visibility constant, which the tests compare with VISIBLE or GONE.
        return game.findViewById(id).getVisibility();
    }

    @Test
    public void levelLoadsWithBothPicturesCounterLivesAndClock() {
        GameSingleActivity game = play(0);
        GameModel level = game.getCurrentLevel();
        assertEquals(0, level.getLevelNumber());
        assertEquals(VISIBLE, game.differencesContainer.getVisibility());
        assertEquals(GONE, shown(game, R.id.game_loading));
        // one picture plain, the other with the differences drawn over it
        Bitmap first = ((BitmapDrawable) game.firstImage.getDrawable()).getBitmap();
        Bitmap second = ((BitmapDrawable) game.secondImage.getDrawable()).getBitmap();
        assertEquals(1080, first.getWidth());
        // The point (50, 50) lies outside every difference, so both pictures match there, while
        // (200, 175) lies inside one that is drawn only on the second picture.
        assertEquals(first.getPixel(50, 50), second.getPixel(50, 50));
        assertNotEquals(first.getPixel(200, 175), second.getPixel(200, 175));
        // A new level starts with the star counter empty and the lives indicator full.
        assertFill(0, game.starView);
        assertFill(1, game.livesImage);
        assertEquals(3, level.getLives());

        // Three seconds of looper time give exactly three clock ticks.
        idle(3000);
        assertEquals(3, level.getElapsedSeconds());
    }

    @Test
    public void tapInsideADifferenceFindsItOnBothPictures() {
        GameSingleActivity game = play(0);
        GameModel level = game.getCurrentLevel();
        PointCluster square = level.findRegionById(0);

        // A tap on the first picture must place a sticker on both pictures, and both containers
        // are checked.
        tap(game, true, centre(square));
        assertTrue(square.isFlagged());
        assertTrue(stickerOn(game.boardController.firstContainer, square));
        assertTrue(stickerOn(game.boardController.secondContainer, square));
        // Gives the star counter time to redraw before its fill is read; after the tap the looper
        // has already run 310 ms.
        idle(600);
        // One of level 0's three differences found.
        assertFill(1 / 3f, game.starView);
        assertEquals(Collections.singletonList("def_difference"), sounds());

        tap(game, false, new Point(760, 580)); // in the circle, off its centre, on the other picture
        assertTrue(level.findRegionById(2).isFlagged());
        // Tapping an already found difference again changes nothing: the count stays at 2 and no
        // life is taken.
        tap(game, true, centre(square));
        assertEquals(2, level.countFound());
        assertEquals(3, level.getLives());
    }

    @Test
    public void withTwoTapConfirmationASecondTapCloseByConfirms() {
        // Set before play(), so the activity reads it when it is built.
        prefs.setDoubleTap(true, app);
        GameSingleActivity game = play(0);
        PointCluster square = game.getCurrentLevel().findRegionById(0);

        // With two-tap confirmation, the first tap only marks the spot.
        tap(game, true, centre(square));
        assertFalse(square.isFlagged());
        // A second tap 10 px from the mark confirms it and finds the difference.
        tap(game, true, new Point(square.getCenterX() + 10, square.getCenterY()));
        assertTrue(square.isFlagged());
        // a second tap far from the mark confirms nothing
        tap(game, true, MISS);
        // The far tap confirmed nothing and cost no life, and this tap only marks region 1, so the
        // count stays at 1 and the lives at 3.
        tap(game, true, centre(game.getCurrentLevel().findRegionById(1)));
        assertEquals(3, game.getCurrentLevel().getLives());
        assertEquals(1, game.getCurrentLevel().countFound());
    }

    @Test
    public void tapBesideCostsALifeAndNoLivesLoseTheLevel() {
        GameSingleActivity game = play(0);
        GameModel level = game.getCurrentLevel();
        List<View> added = new ArrayList<>();
        // Records every child added to the board, so the test can tell which views a miss creates.
        game.differencesContainer.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            public void onChildViewAdded(View parent, View child) {
                added.add(child);
            }

            public void onChildViewRemoved(View parent, View child) {
            }
        });
        // A miss costs one life, plays def_miss and shrinks the lives fill to two thirds.
        tap(game, true, MISS);
        assertEquals(2, level.getLives());
        assertEquals(Collections.singletonList("def_miss"), sounds());
        assertFill(2 / 3f, game.livesImage);
        // the tap mark, kept for the next tap, and the miss sticker, faded out and removed
        assertEquals(2, added.size());
        assertNull(added.get(1).getParent());

        // Two more misses, on either picture, reach zero lives. Play ends with the result LOOSED,
        // the enum constant's own spelling.
        tap(game, false, MISS);
        tap(game, true, MISS);
        assertEquals(GameStatus.END, game.getStatus());
        assertEquals(GameModel.GameResult.LOOSED, level.getResult());
    }

    @Test
    public void aLostLifeComesBackEverySevenSecondsUpToThree() {
        GameSingleActivity game = play(0);
        tap(game, true, MISS);
        tap(game, true, MISS);
        GameModel level = game.getCurrentLevel();
        assertEquals(1, level.getLives());
        // Both lives were lost about 310 ms apart before this point, so the first regain is
        // already partly timed. The loop waits for it in 100 ms steps for at most 8 seconds.
        long lost = SystemClock.uptimeMillis();
        while (level.getLives() == 1 && SystemClock.uptimeMillis() - lost < 8000) idle(100);
        assertEquals(2, level.getLives());
        // The next life comes seven seconds after the first regain: still 2 after 6.8 s, then 3 by
        // 7.1 s.
        idle(6800);
        assertEquals(2, level.getLives());
        idle(300);
        assertEquals(3, level.getLives());
        assertFill(1, game.livesImage);
        // Regain stops at three, so another seven seconds add nothing.
        idle(7000);
        assertEquals(3, level.getLives());
    }

    @Test
    public void hintCirclesADifferenceLeftAndCountsIt() {
        GameSingleActivity game = play(0);
        GameModel level = game.getCurrentLevel();
        // With regions 0 and 1 found, the hint can only point at region 2, which makes its
        // position checkable.
        tap(game, true, centre(level.findRegionById(0)));
        tap(game, true, centre(level.findRegionById(1)));
        ViewGroup first = game.boardController.firstContainer, second = game.boardController.secondContainer;
        // The hint view is appended to the first picture's container, so it becomes the child at
        // index before.
        int before = first.getChildCount();

        game.hintButton.performClick();
        assertEquals(1, level.getHintsUsed());
        assertTrue(sounds().contains("def_hint"));
        assertEquals(before + 1, first.getChildCount());
        View hint = first.getChildAt(before);
        PointCluster left = level.findRegionById(2);
        // The hint is centred on the remaining region within half its radius, on both axes.
        assertEquals(left.getCenterX(), hint.getX() + hint.getLayoutParams().width / 2f, left.getRadius() / 2f);
        assertEquals(left.getCenterY(), hint.getY() + hint.getLayoutParams().height / 2f, left.getRadius() / 2f);
        // The second picture gets a matching hint at the same x, as its last child.
        assertEquals(hint.getX(), second.getChildAt(second.getChildCount() - 1).getX(), 0f);

        // the next hint waits 15 seconds of play
        assertFalse(game.hintButton.isEnabled());
        game.hintButton.performClick();
        assertEquals(1, level.getHintsUsed());
        // 15.5 s of looper time passes the 15 s wait, so the button is enabled again.
        idle(15500);
        assertTrue(game.hintButton.isEnabled());
    }

    @Test
    public void doubleTapDragFlingZoomButtonAndPinchMoveBothPictures() {
        GameSingleActivity game = play(0);
        View first = game.boardController.firstContainer, second = game.boardController.secondContainer;
        float base = first.getScaleX();
        // A point near the middle of level 0's first picture, converted once; the same board
        // position is reused for every gesture.
        float[] at = onBoard(game, true, new Point(540, 435));

        // Two taps 100 ms apart form a double tap, which zooms in around that point.
        for (int i = 0; i < 2; i++) {
            touch(game, MotionEvent.ACTION_DOWN, at[0], at[1], -1);
            touch(game, MotionEvent.ACTION_UP, at[0], at[1], -1);
            idle(100);
        }
        idle(1000);
        assertTrue(first.getScaleX() > base * 1.5f);
        assertEquals(first.getScaleX(), second.getScaleX(), 0f);
        // The zoom label shows the scale as a percent of the starting scale; a scale twice the
        // base reads "200%".
        assertEquals(Math.round(first.getScaleX() / base * 100) + "%", game.zoomText.getText().toString());
        assertEquals(VISIBLE, game.zoomText.getVisibility());
        assertEquals(R.drawable.zoom_minus, shadowOf(game.zoomButton.getBackground()).getCreatedFromResId());

        // x is read from the first picture and y from the second; both pictures pan together, so
        // either one serves as the reference.
        float x = first.getTranslationX(), y = second.getTranslationY();
        touch(game, MotionEvent.ACTION_DOWN, at[0], at[1], -1);
        // Five moves of (20, 10) each and an up further along make a fling, which keeps the board
        // moving after release.
        for (int i = 1; i <= 5; i++) touch(game, MotionEvent.ACTION_MOVE, at[0] + 20 * i, at[1] + 10 * i, -1);
        touch(game, MotionEvent.ACTION_UP, at[0] + 100, at[1] + 50, -1); // a fling
        idle(2000);
        assertTrue(first.getTranslationX() > x);
        assertEquals(first.getTranslationX(), second.getTranslationX(), 0f);
        // Vertical motion matches within 1 px, measured from the same starting y.
        assertEquals(first.getTranslationY() - y, second.getTranslationY() - y, 1f);

        // The button shows zoom minus while zoomed in; clicking it returns to the base scale and
        // hides the label.
        game.zoomButton.performClick();
        idle(1000);
        assertEquals(base, first.getScaleX(), 0.001f);
        assertEquals(GONE, game.zoomText.getVisibility());

        int second1 = MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(game, MotionEvent.ACTION_DOWN, at[0] - 100, at[1], -1);
        // The second finger goes down at pointer index 1, so the fingers sit at x - 100 and x +
        // 100.
        touch(game, MotionEvent.ACTION_POINTER_DOWN | (1 << second1), at[0], at[1], 100);
        // The finger spread widens from 240 to 360 px, which is a pinch out.
        for (int half = 120; half <= 180; half += 20) touch(game, MotionEvent.ACTION_MOVE, at[0], at[1], half);
        touch(game, MotionEvent.ACTION_POINTER_UP | (1 << second1), at[0], at[1], 180);
        // The first finger lifts at x - 180, where the last move left it.
        touch(game, MotionEvent.ACTION_UP, at[0] - 180, at[1], -1);
        idle(1000);
        assertTrue(first.getScaleX() > base * 1.5f);
        assertEquals(first.getScaleX(), second.getScaleX(), 0f);
    }

    @Test
    public void flingWhileZoomedInMovesAsFarAsTheScroller() {
        GameSingleActivity game = play(0);
        View first = game.boardController.firstContainer;
        // From the base scale the zoom button zooms in, so the board has room to move.
        game.zoomButton.performClick();
        idle(1000);
        float x = first.getTranslationX();
        // A reference OverScroller with the same velocity, -400 on x, and wide bounds gives the
        // distance a fling should cover; the board must move that far within 1 px.
        OverScroller expected = new OverScroller(game);
        expected.fling(0, 0, -400, 0, -100000, 100000, 0, 0);
        // Called directly with the activity as context, so no touch event is involved.
        game.boardController.startFling(game, -400, 0);
        idle(3000);
        assertEquals(expected.getFinalX(), first.getTranslationX() - x, 1f);
    }

    @Test
    public void clockStoppedAndStartedWithinASecondTicksOnceASecond() {
        List<Float> ticks = new ArrayList<>();
        GameTimer clock = new GameTimer(ticks::add);
        // The clock is stopped at 500 ms and restarted at once. In the next 3 s it must tick
        // exactly three times, so a restart within a second neither adds a tick nor drops one.
        idle(500);
        clock.stop();
        clock.start();
        idle(3000);
        assertEquals(3, ticks.size());
        // Releases the clock so it stops posting ticks after the test.
        clock.release();
    }

    @Test
    public void premarkShownAfterAMarkAnimatesItself() {
        GameSingleActivity game = play(0);
        StickerAnimator stickers = new StickerAnimator();
        int before = game.differencesContainer.getChildCount();
        // The premark is the first child added, so it sits at index before in the board.
        stickers.showPremark(game, game.differencesContainer, 100, 100);
        stickers.hide();
        stickers.showMark(game, game.differencesContainer, 200, 200);
        idle(300);
        // A premark shown again after a mark must be visible once its 300 ms animation has run.
        stickers.showPremark(game, game.differencesContainer, 100, 100);
        idle(300);
        assertEquals(VISIBLE, game.differencesContainer.getChildAt(before).getVisibility());
    }

    @Test
    public void markShowsAgainAfterCleanUp() {
        GameSingleActivity game = play(0);
        StickerAnimator stickers = new StickerAnimator();
        stickers.showMark(game, game.differencesContainer, 200, 200);
        // cleanUp() comes between two marks; the newest child, the second mark, must still be
        // visible.
        stickers.cleanUp();
        stickers.showMark(game, game.differencesContainer, 200, 200);
        ViewGroup board = game.differencesContainer;
        assertEquals(VISIBLE, board.getChildAt(board.getChildCount() - 1).getVisibility());
    }

    @Test
    public void pausePanelReattachedToARecreatedScreenActsOnIt() {
        GameSingleActivity old = play(0);
        // A second activity is built while the first one still exists, which stands in for a
        // recreated screen.
        GameSingleActivity recreated = play(1);
        // After the panel is reattached, its back button acts on the recreated activity, which is
        // the one that must finish.
        old.pausePanel.reattach(recreated, recreated);
        recreated.findViewById(R.id.game_pause_button_back_levels).performClick();
        idle(100);
        assertTrue(recreated.isFinishing());
    }

    @Test
    public void pausePanelTogglesSettingsShowsCreditsAndLeads() {
        GameSingleActivity game = play(0);
        View panel = game.findViewById(R.id.game_pause_container);
        game.findViewById(R.id.game_button_pause).performClick();
        assertEquals(VISIBLE, panel.getVisibility());
        assertEquals(GameStatus.PAUSED, game.getStatus());
        // The credit texts come from the seeded level data.
        assertEquals("Placeholder art", text(panel, R.id.game_pause_photography_by_text));
        assertEquals("Licensed under CC BY 4.0", text(panel, R.id.game_pause_photography_license_text));
        // While paused the clock does not move: three seconds pass and the elapsed time stays the
        // same.
        int seconds = game.getCurrentLevel().getElapsedSeconds();
        idle(3000);
        assertEquals(seconds, game.getCurrentLevel().getElapsedSeconds());

        // Each toggle flips its setting and shows a toast. Music and sound start on, so they turn
        // off; vibration starts off, so it turns on.
        panel.findViewById(R.id.game_pause_toggleButton_music).performClick();
        assertEquals(app.getString(R.string.settings_music_inactive), ShadowToast.getTextOfLatestToast());
        assertFalse(AudioController.getInstance().isMusicEnabled(app));
        panel.findViewById(R.id.game_pause_toggleButton_sound).performClick();
        assertEquals(app.getString(R.string.settings_sound_inactive), ShadowToast.getTextOfLatestToast());
        assertFalse(AudioController.getInstance().isSoundEnabled(app));
        panel.findViewById(R.id.game_pause_toggleButton_vibration).performClick();
        assertEquals(app.getString(R.string.settings_vibration_active), ShadowToast.getTextOfLatestToast());
        assertTrue(VibrationHelper.isVibrationEnabled());
        // Clicking each toggle once more puts the settings back for the tests that follow.
        for (int id : new int[]{R.id.game_pause_toggleButton_music, R.id.game_pause_toggleButton_sound, R.id.game_pause_toggleButton_vibration}) {
            panel.findViewById(id).performClick();
        }

        panel.findViewById(R.id.game_pause_button_help).performClick();
        // Help opens TutorialActivity.
        assertEquals(TutorialActivity.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());
        // Continue hides the panel and restarts the clock: two seconds later the elapsed time is
        // two seconds higher.
        panel.findViewById(R.id.game_pause_continue_touch_area).performClick();
        assertEquals(GONE, panel.getVisibility());
        idle(2000);
        assertEquals(seconds + 2, game.getCurrentLevel().getElapsedSeconds());

        // Leaving the app while playing shows the pause panel again.
        controller.pause(); // leaving the app
        assertEquals(VISIBLE, panel.getVisibility());
        controller.resume();
        panel.findViewById(R.id.game_pause_button_back_levels).performClick();
        idle(100);
        Intent levels = shadowOf(game).getNextStartedActivity();
        assertEquals(LevelsActivity.class.getName(), levels.getComponent().getClassName());
        // The levels screen gets back the scroll position 2 that play() passed in.
        assertEquals(2, levels.getIntExtra("lv_scroll", -1));
        assertTrue(game.isFinishing());
    }

    @Test
    public void winShowsTheFinishScreenAndNextLoadsTheNextLevelAfterTheAd() {
        // Starts again with an interstitial interval of 1, so this game's next button shows an ad
        // first.
        start(Collections.singletonMap("interstitial_games_played_interval", 1));
        GameSingleActivity game = play(0);
        // Lets four seconds pass first, so the clock text checked below is not 00:00.
        idle(4000);
        win(game);
        PointCluster square = game.getCurrentLevel().findRegionById(0);
        assertEquals(GameModel.GameResult.WON, game.getCurrentLevel().getResult());
        assertTrue(sounds().contains("def_win"));
        // The finish screen appears 2100 ms after the win.
        idle(2100);
        View screen = game.findViewById(R.id.game_finish_container);
        assertEquals(VISIBLE, screen.getVisibility());
        // No misses, no hints and a short time give gold.
        assertShows(R.drawable.medal_gold, R.id.game_finish_image, game);
        int seconds = game.getCurrentLevel().getElapsedSeconds();
        assertEquals(String.format("00:%02d", seconds), text(screen, R.id.game_stats_text_clock));
        assertEquals("0", text(screen, R.id.game_stats_text_hint));
        assertEquals("0", text(screen, R.id.game_stats_text_lives));
        // The level is shown one-based: index 0 reads "#1".
        assertEquals("#1", text(screen, R.id.game_finish_text_level));
        assertEquals(GONE, shown(game, R.id.game_finish_button_replay));
        // The average time shows only with color mode stored, as set in start(). This is the only
        // game played, so the average equals this game's time.
        idleUntil(() -> shown(game, R.id.game_finish_average_time) == VISIBLE);
        assertEquals(app.getString(R.string.game_finish_average_score) + String.format(" 00:%02d", seconds),
                text(screen, R.id.game_finish_average_time));

        game.findViewById(R.id.game_finish_button_next).performClick();
        idleUntil(() -> game.getStatus() == GameStatus.PLAYING);
        assertTrue(game.getLastAdTimeMs() > 0); // the interstitial showed first
        assertEquals(1, game.getLevelNumber());
        assertEquals(GONE, screen.getVisibility());
        // The toast is one-based too: index 1 reads "Level 2".
        assertEquals("Level 2", ShadowToast.getTextOfLatestToast());
        // Moving on removes the stickers of level 0.
        assertFalse(stickerOn(game.boardController.firstContainer, square));
        assertFalse(stickerOn(game.boardController.secondContainer, square));

        prefs.setAdsEnabled(app, true); // "no ads" bought
        // With ads removed, next still loads level 3 from level 2, but no ad time is recorded.
        GameSingleActivity noAds = play(2);
        win(noAds);
        idle(2100);
        noAds.findViewById(R.id.game_finish_button_next).performClick();
        idleUntil(() -> noAds.getStatus() == GameStatus.PLAYING);
        assertEquals(3, noAds.getLevelNumber());
        assertEquals(0, noAds.getLastAdTimeMs());
    }

    @Test
    public void backFromTheWinShowsTheLevelWonOnTheLevelsScreenWhichAsksToResetIt() {
        GameSingleActivity game = play(0);
        win(game);
        idle(2100);
        game.findViewById(R.id.game_finish_button_back).performClick();
        idle(100);
        Intent back = shadowOf(game).getNextStartedActivity();
        assertEquals(LevelsActivity.class.getName(), back.getComponent().getClassName());
        // The levels screen is reopened with the scroll and mode that play() passed.
        assertEquals(2, back.getIntExtra("lv_scroll", -1));
        assertEquals(0, back.getIntExtra("lv_mode", -1));
        assertTrue(game.isFinishing());

        // The levels screen is opened with exactly the intent the game started.
        LevelsActivity levels = Robolectric.buildActivity(LevelsActivity.class, back).setup().get();
        ViewGroup grid = levels.findViewById(R.id.levels_recycle_view);
        idleUntil(() -> grid.getChildCount() > 0);
        levels.findViewById(R.id.levels_text_selector_won).performClick();
        // In the won filter, child 0 is a header and child 1 the first level card, so the list
        // must show both.
        idleUntil(() -> grid.getChildCount() > 1 && "Won".equals(text(grid.getChildAt(0), R.id.levels_slot_header_text)));
        View cell = grid.getChildAt(1);
        // The card shows the one-based number, and its icons show the gold medal and three of
        // three stars.
        assertEquals("1", text(cell, R.id.levels_slot_item_preview_thumbnail_id));
        assertEquals(R.drawable.medal_icon_preview_gold, icon(cell.findViewById(R.id.levels_slot_item_preview_medal)));
        assertEquals(R.drawable.star_icon_preview_3_3, icon(cell.findViewById(R.id.levels_slot_item_preview_stars)));

        // Tapping a won level opens a dialog; its positive button starts level 0 again from
        // scratch.
        cell.performClick();
        idle(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(levels).peekNextStartedActivity() != null);
        assertEquals(0, shadowOf(levels).getNextStartedActivity().getIntExtra("LEVEL_SELECTED", -1));
        GameSingleActivity replay = play(0);
        // The replay starts with nothing found and no result.
        assertEquals(0, replay.getCurrentLevel().countFound());
        assertEquals(GameModel.GameResult.NONE, replay.getCurrentLevel().getResult());
    }

    @Test
    public void nextAfterTheLastInstalledLevelOffersMoreLevels() throws Exception {
        GameSingleActivity game = play(0);
        // The five installed levels are won one after another, indexes 0 to 4.
        for (int level = 0; level < 5; level++) {
            assertEquals(level, game.getLevelNumber());
            win(game);
            idle(2100);
            // Blocks on an empty task sent to the game's executor before the next click.
            game.getExecutor().submit(() -> { }).get(); // the result recorded
            game.findViewById(R.id.game_finish_button_next).performClick();
            // After the last installed level, next finishes the activity instead of loading
            // another level.
            idleUntil(() -> game.getStatus() == GameStatus.PLAYING || game.isFinishing());
        }
        assertTrue(game.isFinishing());
        assertEquals("Level 5", ShadowToast.getTextOfLatestToast());
        Intent back = shadowOf(game).getNextStartedActivity();
        assertEquals(LevelsActivity.class.getName(), back.getComponent().getClassName());
        assertEquals(0, back.getIntExtra("lv_mode", -1));

        LevelsActivity levels = Robolectric.buildActivity(LevelsActivity.class, back).setup().get();
        // The levels screen offers more levels as soon as it opens.
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.levels_download_more_levels), text(offer.getWindow().getDecorView(), android.R.id.message));
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> prefs.getDeviceLevel(app) == 300); // apack300 installed, as the "More levels" card does
    }

    @Test
    public void lossShowsReplayAndNext() {
        GameSingleActivity game = play(0);
        PointCluster square = game.getCurrentLevel().findRegionById(0);
        // One difference is found before losing, so the replay can show whether it is kept.
        tap(game, true, centre(square));
        lose(game);
        assertTrue(sounds().contains("def_loose"));
        // The loss screen appears 1100 ms after the loss, with replay and next buttons and no
        // stats.
        idle(1100);
        assertEquals(VISIBLE, shown(game, R.id.game_finish_container));
        assertEquals(VISIBLE, shown(game, R.id.game_finish_button_replay));
        assertEquals(VISIBLE, shown(game, R.id.game_finish_button_next));
        assertEquals(GONE, shown(game, R.id.game_stats_container));
        assertShows(R.drawable.icon_loose, R.id.game_finish_image, game);

        game.findViewById(R.id.game_finish_button_replay).performClick();
        idleUntil(() -> game.getStatus() == GameStatus.PLAYING);
        assertEquals(0, game.getLevelNumber());
        // A replay restores all three lives.
        assertEquals(3, game.getCurrentLevel().getLives());
        assertTrue(square.isFlagged()); // a replay goes on from the differences found
        assertEquals(GONE, shown(game, R.id.game_finish_container));

        // A second loss, then next moves on to level 1 instead of replaying.
        lose(game);
        idle(1100);
        game.findViewById(R.id.game_finish_button_next).performClick();
        idleUntil(() -> game.getStatus() == GameStatus.PLAYING);
        assertEquals(1, game.getLevelNumber());
    }

    @Test
    public void leavingSavesTheLevelAndOpeningItRestoresIt() {
        GameSingleActivity game = play(1);
        GameModel level = game.getCurrentLevel();
        // The saved state includes one find, one miss and one hint, taken after three seconds of
        // play.
        tap(game, true, centre(level.findRegionById(1)));
        tap(game, false, MISS);
        game.hintButton.performClick();
        idle(3000);
        int seconds = level.getElapsedSeconds();
        // The time left until a lost life comes back, which must survive leaving and reopening the
        // level.
        float livesTimer = game.livesIndicator.getTimeRemaining();
        // Back saves the level and finishes the activity.
        game.onBackPressed();
        idle(100);
        assertTrue(game.isFinishing());
        // Tears the old activity down fully before the level is opened again.
        controller.pause().stop().destroy();

        GameSingleActivity again = play(1);
        GameModel back = again.getCurrentLevel();
        assertTrue(back.findRegionById(1).isFlagged());
        assertTrue(stickerOn(again.boardController.secondContainer, back.findRegionById(1)));
        assertEquals(1, back.countFound());
        assertEquals(2, back.getLives());
        assertEquals(1, back.getHintsUsed());
        assertEquals(seconds, back.getElapsedSeconds());
        // An exact match: the reopened level continues from the time remaining read before
        // leaving.
        assertEquals(livesTimer, again.livesIndicator.getTimeRemaining(), 0f);
        assertFill(2 / 3f, again.livesImage);
        // the hint wait goes on from where it was
        assertFalse(again.hintButton.isEnabled());
        // The hint wait is 15 s. Three seconds passed before leaving, so 12.1 s more enables the
        // button.
        idle(12100);
        assertTrue(again.hintButton.isEnabled());
    }

    @Test
    public void ratingFlowRunsAfterASpecialGameCount() {
        // With 19 games already played, this win makes 20, and the in-app review runs once.
        for (int i = 0; i < 19; i++) prefs.incrementGamesPlayed(app);
        // Clears earlier logs so that only this run's ReviewManager entries are counted.
        ShadowLog.clear();
        GameSingleActivity game = play(0);
        win(game);
        idle(2100);
        game.findViewById(R.id.game_finish_button_next).performClick();
        idleUntil(() -> game.getStatus() == GameStatus.PLAYING);
        assertEquals(20, prefs.getGamesPlayed(app));
        assertEquals(1, ShadowLog.getLogsForTag("ReviewManager").size()); // the in-app review ran
        assertEquals(1, game.getLevelNumber());
    }

    @Test
    public void turningTheDeviceLaysTheLevelOutAgainInPlace() {
        GameSingleActivity game = play(0);
        PointCluster square = game.getCurrentLevel().findRegionById(0);
        tap(game, true, centre(square));
        // Paused before turning, so the level is checked to come back to PLAYING afterwards.
        game.findViewById(R.id.game_button_pause).performClick();

        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        // The same activity instance survives the configuration change and lays the level out
        // again, keeping the same region objects and stickers.
        idleUntil(() -> game.getStatus() == GameStatus.PLAYING);
        assertSame(game, controller.get());
        assertSame(square, game.getCurrentLevel().findRegionById(0));
        assertTrue(stickerOn(game.boardController.secondContainer, square));
        View first = game.findViewById(R.id.game_diff_frame_first), second = game.findViewById(R.id.game_diff_frame_second);
        // In landscape the pictures sit side by side: same top, second to the right.
        assertEquals(first.getY(), second.getY(), 0f); // side by side
        assertTrue(second.getX() > first.getX());
        assertFill(1 / 3f, game.starView);

        win(game);
        idle(2100);
        // Turning back while the finish screen shows keeps the ended state and the finish screen.
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(app.getResources().getConfiguration());
        idleUntil(() -> shown(game, R.id.game_finish_container) == VISIBLE);
        assertEquals(GameStatus.END, game.getStatus());
        assertEquals("#1", text(game.findViewById(R.id.game_finish_container), R.id.game_finish_text_level));
    }

    /** Time, hints and misses each give 3 to 0 points; 9 is gold, 7 or 8 silver, less bronze. */
    @Test
    public void medalAddsTimeHintsAndMisses() {
        // Each row gives misses, hints and seconds, then the medal: 3 gold, 2 silver, 1 bronze.
        // The one-hint rows at 119 and 120 seconds fall on either side of a time step, and 89
        // versus 180 seconds with no misses or hints drops gold to bronze.
        int[][] missesHintsSecondsMedal = {{0, 0, 89, 3}, {1, 0, 89, 2}, {0, 1, 119, 2}, {0, 2, 89, 2}, {2, 0, 89, 2},
                {0, 0, 180, 1}, {0, 3, 89, 1}, {3, 0, 89, 1}, {0, 1, 120, 1}};
        for (int[] c : missesHintsSecondsMedal) {
            assertEquals(c[3], MedalUtils.medalForScore(c[0], c[1], c[2]));
        }
    }
}
