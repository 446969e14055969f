/*
 * Drives the online mode end to end under Robolectric. A LevelServer serves level files from the
 * test resources, and its URL reaches the app as online_url through TestHost. The tests then go
 * through LevelsActivity's online screen and GameOnlineActivity, writing the matchmaking and
 * opponent entries straight into the database and reading them back with single-value listeners.
 * The main looper is paused, so almost every action is followed by idle or idleFor before
 * asserting. Energy lives in the "online" preferences under rm_matches and rm_time. Lives are
 * static in LifeTimer and are cleared before each test.
 */
package com.welnora.finddifference2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import game.ui.PointCluster;
import gamestate.GameStatus;
import levelserver.LevelServer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The online mode from the levels screen on the stand-ins; the test writes the other player's side. */
@RunWith(RobolectricTestRunner.class)
public class OnlineModeTest {
    private Application app;
    private LevelServer server;
    private SharedPreferences online;
    private Activity a;
    private ActivityController<GameOnlineActivity> gameController;

    @Before
    public void setUp() throws Exception {
        // Goes two directories up from online/level_7.dat, so the server root holds the online
        // folder that the app reaches at baseUrl + "/online".
        File root = new File(getClass().getResource("/online/level_7.dat").toURI()).getParentFile().getParentFile();
        server = LevelServer.start(root, 0);
        app = TestHost.start(Map.of("online_url", server.baseUrl() + "/online"));
        online = app.getSharedPreferences("online", Context.MODE_PRIVATE);
        // The static lives would otherwise carry over from a previous test run in the same
        // process.
        resetLives();
    }

    @After
    public void tearDown() {
        // Each setUp starts a new server, so each test stops its own.
        server.stop();
    }

    /** LifeTimer keeps the lives in a static over the preferences. */
    static void resetLives() throws Exception {
        // Nulls the private static through reflection and stops the timer, leaving LifeTimer as if
        // it had never run.
        Field lives = LifeTimer.class.getDeclaredField("lives");
        lives.setAccessible(true);
        lives.set(null, null);
        LifeTimer.setRunning(false);
    }

    static void idle() {
        // Runs every task already due on the paused main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Moves the clock forward, which fires delayed work such as energy countdowns and
        // finish-screen delays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static Object read(String path) {
        // A one-element array lets the anonymous listener store the value. idle() delivers the
        // callback before returning, and the result stays null when the path holds nothing or the
        // read is cancelled.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return value[0];
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).isShown();
    }

    private void click(int... ids) {
        for (int id : ids) {
            // Idling after each click lets the next id be found in whatever that click opened,
            // such as a dialog's form.
            a.findViewById(id).performClick();
            idle();
        }
    }

    private void openOnline() {
        // setup() takes the screen through create, start and resume before the online button is
        // clicked.
        a = Robolectric.buildActivity(LevelsActivity.class).setup().get();
        click(R.id.levels_button_online);
    }

    private void submit(String email, String password) {
        ((TextView) a.findViewById(R.id.levels_online_dialog_email)).setText(email);
        ((TextView) a.findViewById(R.id.levels_online_dialog_password)).setText(password);
        click(R.id.levels_online_dialog_button_ok);
    }

    private static String email() {
        return FirebaseAuth.getInstance().getCurrentUser().getEmail();
    }

    private String str(int id) {
        return app.getString(id);
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent started() {
        // Removes and returns the next started intent, or null when nothing was started since the
        // last call.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openingSignsInAndShowsProfileCountersAndEnergy() {
        // Four games played, one won, two of three energy points, the last used a minute ago. The
        // countdown pattern accepts 01 or 02 minutes to allow for timing.
        online.edit().putInt("onGamesPlayed", 4).putInt("onGamesWon", 1).putInt("rm_matches", 2)
                .putLong("rm_time", System.currentTimeMillis() - 60_000).apply();
        openOnline();
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertEquals("none", text(R.id.levels_online_profile_name));
        assertTrue(shown(R.id.levels_online_profile_imageView) && shown(R.id.levels_online_button));
        assertEquals("4 games played", text(R.id.levels_online_gamesPlayed_textView));
        assertEquals("1 games won", text(R.id.levels_online_gamesWon_textView));
        assertEquals("2/3", text(R.id.levels_online_gameplay_textView));
        assertTrue(shown(R.id.levels_online_remainingSeconds_textView));
        assertTrue(text(R.id.levels_online_remainingSeconds_textView).matches("Next energy in 0[12]:\\d\\d"));

        // After 125 s the missing point refills, giving 3/3 and hiding the countdown.
        idleFor(125);
        assertEquals("3/3", text(R.id.levels_online_gameplay_textView));
        assertFalse(shown(R.id.levels_online_remainingSeconds_textView));
    }

    @Test
    public void accountDialogCreatesLogsOutLogsInAndRecovers() {
        openOnline();
        click(R.id.levels_online_profile_name);
        assertTrue(shown(R.id.levels_online_dialog_button_create) && shown(R.id.levels_online_dialog_button_login));
        assertFalse(shown(R.id.levels_online_dialog_button_logout));
        click(R.id.levels_online_dialog_button_create);
        // A malformed address is rejected with the app's own message. A 5+ char address with a
        // 3-char password is rejected with the auth library's length message.
        submit("ann@", "secret1");
        assertEquals(str(R.string.levels_online_auth_create_error_mail), toast());
        submit("ann@example.com", "abc");
        assertTrue(toast().contains("Password should be at least 6 characters"));
        // The dialog and its create form are opened again before the valid attempt.
        click(R.id.levels_online_profile_name, R.id.levels_online_dialog_button_create);
        submit("ann@example.com", "secret1");
        assertEquals(str(R.string.levels_online_auth_create), toast());
        assertEquals("ann@example.com", email());

        // After logging out, the play button stays enabled.
        click(R.id.levels_online_profile_name, R.id.levels_online_dialog_button_logout);
        assertNull(email());
        assertTrue(a.findViewById(R.id.levels_online_button).isEnabled());

        click(R.id.levels_online_profile_name, R.id.levels_online_dialog_button_login);
        submit("ann@example.com", "wrong11");
        assertEquals(str(R.string.levels_online_auth_failed), toast());
        assertNull(email());

        // Recovery for a known address only toasts. For an unknown address it shows an error
        // dialog instead.
        click(R.id.levels_online_profile_name, R.id.levels_online_dialog_button_login, R.id.levels_online_dialog_button_recovery);
        submit("ann@example.com", "");
        assertEquals(str(R.string.levels_online_auth_recovery), toast());
        submit("bob@example.com", "");
        assertEquals(str(R.string.levels_online_auth_recovery_fail), dialogMessage());

        click(R.id.levels_online_profile_name, R.id.levels_online_dialog_button_login);
        submit("ann@example.com", "secret1");
        assertEquals("ann@example.com", email());
    }

    /** With no user signed in the dialog offers create and login; a failed reset shows its dialog in the screen's window. */
    @Test
    public void accountDialogWithNoUserAndAFailedReset() {
        openOnline();
        FirebaseAuth.getInstance().signOut();
        click(R.id.levels_online_profile_name);
        assertTrue(shown(R.id.levels_online_dialog_button_create) && shown(R.id.levels_online_dialog_button_login));
        assertFalse(shown(R.id.levels_online_dialog_button_logout));

        click(R.id.levels_online_dialog_button_login, R.id.levels_online_dialog_button_recovery);
        submit("bob@example.com", "");
        assertEquals(str(R.string.levels_online_auth_recovery_fail), dialogMessage());
        // A non-null window token shows the failure dialog is attached to the screen's window.
        assertNotNull(ShadowDialog.getLatestDialog().getWindow().getAttributes().token);
    }

    @Test
    public void accountDialogEditsNameAndPasswordAndDeletesAfterThePassword() {
        // The account exists and is signed in before the screen opens, so the profile shows it
        // from the start.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@example.com", "secret1");
        openOnline();
        // The edit form takes a new name and password with an empty email. Both updates toast, and
        // the profile shows the new name.
        click(R.id.levels_online_profile_imageView, R.id.levels_online_dialog_button_edit);
        ((TextView) a.findViewById(R.id.levels_online_dialog_name)).setText("Ann");
        submit("", "secret2");
        assertTrue(ShadowToast.showedToast(str(R.string.levels_online_auth_updated_password)));
        assertTrue(ShadowToast.showedToast(str(R.string.levels_online_auth_updated_name)));
        assertEquals("Ann", text(R.id.levels_online_profile_name));

        // Deleting with the old password fails and keeps the user signed in. Only the updated
        // password deletes the account and resets the profile to "none".
        click(R.id.levels_online_profile_name, R.id.levels_online_dialog_button_delete);
        submit("ann@example.com", "secret1");
        assertEquals("ann@example.com", email());
        click(R.id.levels_online_profile_name, R.id.levels_online_dialog_button_delete);
        submit("ann@example.com", "secret2");
        assertEquals(str(R.string.levels_online_auth_deleted), toast());
        assertNull(email());
        assertEquals("none", text(R.id.levels_online_profile_name));
    }

    @Test
    public void playWaitsForTheMatchAndOpensTheOnlineGame() {
        openOnline();
        // The matchmaking entry is keyed by the current uid. Play writes "placeholder" there and
        // cancel removes it.
        String entry = "matchmaking/" + FirebaseAuth.getInstance().getUid();
        click(R.id.levels_online_button);
        assertEquals(str(R.string.levels_online_lookingForOpponent), text(R.id.levels_matching_textView));
        assertTrue(shown(R.id.levels_matching_textView));
        assertEquals("placeholder", read(entry));
        click(R.id.levels_matching_cancelButton);
        assertFalse(shown(R.id.levels_matching_textView));
        assertNull(read(entry));

        click(R.id.levels_online_button);
        // The entry's value "7-room1" becomes PLAYER_ID 7 and MATCH_SELECTED "room1" in the game
        // intent. The levels screen finishes and the entry is removed.
        FirebaseDatabase.getInstance().getReference(entry).setValue("7-room1");
        idle();
        Intent game = started();
        assertEquals(GameOnlineActivity.class.getName(), game.getComponent().getClassName());
        assertEquals("room1", game.getStringExtra("MATCH_SELECTED"));
        assertEquals(7, game.getIntExtra("PLAYER_ID", -1));
        assertEquals(GameModel.GameMode.Online.getCode(), game.getIntExtra("lv_mode", -1));
        assertTrue(a.isFinishing());
        assertNull(read(entry));
    }

    @Test
    public void aMatchArrivingAfterTheScreenIsGoneOpensNothing() {
        openOnline();
        // Switching to offline removes the online fragment. Calling its callback afterwards must
        // start nothing and leave the screen open.
        OnlineModeFragment screen = (OnlineModeFragment) ((LevelsActivity) a).getSupportFragmentManager()
                .findFragmentById(R.id.levels_fragment_container);
        ((LevelsActivity) a).onModeChanged(GameModel.GameMode.Offline);
        idle();
        new OnlineModeFragment.MatchCallback(screen).onMatchFound("room1", 7);
        assertNull(started());
        assertFalse(a.isFinishing());
    }

    @Test
    public void withNoEnergyLeftAMatchOnlyShowsTheWaitMessage() {
        // Zero energy used just now, so a found match shows the wait message instead of opening
        // the game.
        online.edit().putInt("rm_matches", 0).putLong("rm_time", System.currentTimeMillis()).apply();
        openOnline();
        assertEquals("0/3", text(R.id.levels_online_gameplay_textView));
        click(R.id.levels_online_button);
        FirebaseDatabase.getInstance().getReference("matchmaking/" + FirebaseAuth.getInstance().getUid()).setValue("7-room1");
        idle();
        assertNull(started());
        assertEquals(str(R.string.levels_online_wait_time), text(R.id.levels_text_message));
    }

    private GameOnlineActivity startGame() {
        FirebaseAuth.getInstance().signInAnonymously();
        Intent intent = new Intent(app, GameOnlineActivity.class).putExtra("lv_mode", 2)
                .putExtra("MATCH_SELECTED", "room1").putExtra("PLAYER_ID", 7);
        gameController = Robolectric.buildActivity(GameOnlineActivity.class, intent).setup();
        GameOnlineActivity game = gameController.get();
        a = game;
        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // Up to 200 rounds of running due tasks and polling 50 ms, until the level loads and the
        // status becomes PLAYING; the assert then reports a timeout.
        for (int i = 0; i < 200 && game.getStatus() != GameStatus.PLAYING; i++) {
            looper.idle();
            looper.poll(50);
        }
        assertEquals(GameStatus.PLAYING, game.getStatus());
        return game;
    }

    /** Taps a point of the first picture (in picture pixels), as a finger would. */
    private static void tap(GameActivity game, int x, int y) {
        // The picture's offset inside the board plus the scaled pixel gives the touch point. For
        // example, an offset of 20 with scale 2 and x = 10 gives tx = 40.
        View picture = (View) game.firstImage.getParent();
        int[] board = new int[2], origin = new int[2];
        game.differencesContainer.getLocationOnScreen(board);
        picture.getLocationOnScreen(origin);
        float tx = origin[0] - board[0] + x * picture.getScaleX(), ty = origin[1] - board[1] + y * picture.getScaleY();
        long now = SystemClock.uptimeMillis();
        // Down and up are 50 ms apart at the same spot, and idleFor(1) lets the tap's handling
        // run.
        game.differencesContainer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tx, ty, 0));
        game.differencesContainer.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tx, ty, 0));
        idleFor(1);
    }

    private static void tap(GameActivity game, Object region) {
        Point[] points = ((PointCluster) region).getPoints();
        // Taps midway between the cluster's first and third points. For example, (100,50) and
        // (140,90) give (120,70).
        tap(game, (points[0].x + points[2].x) / 2, (points[0].y + points[2].y) / 2);
    }

    @Test
    public void onlineGamePlaysTheServerLevelAndSyncsThePlayersThroughTheRoom() {
        List<DataSource> sounds = new ArrayList<>();
        // Records every media source the game plays, so the opponent sound can be checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo();
        });
        GameOnlineActivity game = startGame();
        assertEquals(540, ((BitmapDrawable) game.secondImage.getDrawable()).getBitmap().getWidth());

        DatabaseReference opponent = FirebaseDatabase.getInstance().getReference("rooms/room1/opponent");
        // Writing the opponent node plays the opponent sound.
        opponent.setValue(Map.of("name", "Bob", "found", 1, "lives", 2));
        idle();
        assertTrue(sounds.contains(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.all_opponent_sound)));
        tap(game, game.getCurrentLevel().getRegions().get(0));
        // One found region is mirrored to the player's own room node. The database returns the
        // numbers as Long.
        assertEquals(Map.of("name", "none", "found", 1L, "lives", 0L), read("rooms/room1/" + FirebaseAuth.getInstance().getUid()));

        ViewGroup layout = game.findViewById(R.id.game_layout);
        int[] views = new int[2];
        // Two emoticons are sent in turn. The same child count after each shows the second adds no
        // view beyond the first.
        for (int i = 0; i < 2; i++) {
            click(R.id.game_button_emoticons);
            assertTrue(shown(R.id.game_emoticons_box_linear));
            click(i == 0 ? R.id.game_emoticons_box_emoticon_3 : R.id.game_emoticons_box_emoticon_5);
            assertFalse(shown(R.id.game_emoticons_box_linear));
            views[i] = layout.getChildCount();
        }
        assertEquals(views[0], views[1]);

        // Removing the opponent node shows the user-left dialog, and its positive button returns
        // to LevelsActivity.
        opponent.removeValue();
        idle();
        assertEquals(str(R.string.error_online_userLeft), dialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LevelsActivity.class.getName(), started().getComponent().getClassName());
    }

    @Test
    public void playAfterTheRatingPromptGoesBackToTheOnlineScreen() {
        GamePrefs prefs = GamePrefs.getInstance(app);
        prefs.resetGameStats(app);
        prefs.setLevelAsked(app, 0);
        // With the prompt marked as not yet asked, twenty played games make the rating prompt due.
        // Play on the finish screen must still open the online levels screen.
        for (int i = 0; i < 20; i++) prefs.incrementGamesPlayed(app); // a special count: the prompt is due
        GameOnlineActivity game = startGame();
        for (Object region : game.getCurrentLevel().getRegions()) tap(game, region);
        idleFor(3);
        click(R.id.game_finish_button_play);
        Intent levels = started();
        assertEquals(LevelsActivity.class.getName(), levels.getComponent().getClassName());
        assertEquals(GameModel.GameMode.Online.getCode(), levels.getIntExtra("lv_mode", -1));
    }

    @Test
    public void finishScreenShowsBothPlayersCountsTheGameAndGatesPlayByEnergy() throws Exception {
        // One energy point left. Starting the game spends it, leaving 0.
        online.edit().putInt("rm_matches", 1).putLong("rm_time", System.currentTimeMillis()).apply();
        GameOnlineActivity game = startGame();
        assertEquals(0, online.getInt("rm_matches", -1));
        FirebaseDatabase.getInstance().getReference("rooms/room1/opponent").setValue(Map.of("name", "Bob", "found", 2, "lives", 1));
        idle();
        // The test expects this tap to miss every region, costing a life, so both players end with
        // one life.
        tap(game, 500, 10);
        for (Object region : game.getCurrentLevel().getRegions()) tap(game, region);
        idleFor(3);

        assertTrue(shown(R.id.game_finish_container));
        assertEquals("ON#8", text(R.id.game_finish_text_level));
        assertEquals("none", text(R.id.game_stats_text_playerOne));
        assertEquals("Bob", text(R.id.game_stats_text_playerTwo));
        assertEquals("1", text(R.id.game_stats_text_lives1));
        assertEquals("1", text(R.id.game_stats_text_lives2));
        assertTrue(text(R.id.game_stats_text_clock).matches("\\d\\d:\\d\\d"));
        game.getExecutor().submit(() -> { }).get(); // the counts are kept on the game's worker thread
        assertEquals(1, UserRepository.getGamesPlayed(app));
        assertEquals(1, UserRepository.getGamesWon(app));

        assertTrue(text(R.id.game_finish_seconds_counter).startsWith("Next energy in "));
        assertTrue(shown(R.id.game_finish_seconds_counter));
        // With no energy, play only toasts the wait message. After 181 s the countdown is gone and
        // play opens the levels screen in online mode.
        click(R.id.game_finish_button_play);
        assertEquals(str(R.string.levels_online_wait_time), toast());
        assertNull(started());
        idleFor(181);
        assertFalse(shown(R.id.game_finish_seconds_counter));
        click(R.id.game_finish_button_play);
        Intent levels = started();
        assertEquals(LevelsActivity.class.getName(), levels.getComponent().getClassName());
        assertEquals(GameModel.GameMode.Online.getCode(), levels.getIntExtra("lv_mode", -1));
    }

    @Test
    public void leavingTheFinishScreenStopsItsEnergyCountdown() {
        online.edit().putInt("rm_matches", 1).putLong("rm_time", System.currentTimeMillis()).apply();
        GameOnlineActivity game = startGame();
        for (Object region : game.getCurrentLevel().getRegions()) tap(game, region);
        idleFor(3);
        TextView counter = game.findViewById(R.id.game_finish_seconds_counter);
        // Destroying the game and then advancing 2 s must leave the counter text unchanged, which
        // shows the countdown stopped with the screen.
        gameController.pause().stop().destroy();
        String left = counter.getText().toString();
        idleFor(2);
        assertEquals(left, counter.getText().toString());
    }
}
