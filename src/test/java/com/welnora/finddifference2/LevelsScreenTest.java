/*
 * Launches LevelsActivity under Robolectric and checks what it shows and starts. This covers the
 * offline grid and its tabs, the picture-credit dialog, the tutorial round trip, the daily,
 * online, stats, settings and shop buttons, the music service, and LevelListAdapter on its own.
 * setUp puts colour mode on, the tutorial back to not done and music on. launch starts TestHost
 * with a remote config, then builds the activity. After each launch and click, settle waits for
 * background threads and the fragment's executor, then idles the main looper. The last three tests
 * build LevelListAdapter directly after TestHost.start, without a screen.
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
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.welnora.finddifference2.data.LevelInfo;
import com.welnora.finddifference2.services.MusicService;

import levelserver.LevelServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start screen, LevelsActivity, as Android launches it: the offline grid with its tabs,
 * the picture info dialog, the mode, stats, settings and shop buttons, and the music service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // tall enough for the whole grid
public class LevelsScreenTest {
    /**
     * These are the threads alive when the test instance is built; settle joins only threads
     * started after it.
     */
    private final Set<Thread> threadsBefore = new HashSet<>(Thread.getAllStackTraces().keySet());
    private Application app;
    private GamePrefs prefs;
    private ActivityController<LevelsActivity> controller;
    private LevelsActivity activity;
    private LevelServer server;

    @Before
    public void setUp() {
        app = org.robolectric.RuntimeEnvironment.getApplication();
        prefs = GamePrefs.getInstance(app);
        prefs.setColorMode(true, app);
        prefs.setTutorialDone(false, app);
        AudioController.getInstance().setMusicEnabled(true, app);
    }

    @After
    public void tearDown() {
        // The server is only started by the buttons test, which needs the daily list served.
        if (server != null) server.stop();
    }

    private void launch(Map<String, Object> remoteConfig) throws Exception {
        TestHost.start(remoteConfig);
        controller = Robolectric.buildActivity(LevelsActivity.class).setup();
        activity = controller.get();
        settle();
    }

    /** Lets the screen's work off the main thread end, and runs what it posts back. */
    private void settle() throws Exception {
        // Three rounds, because what one round posts back can start further background work.
        for (int round = 0; round < 3; round++) {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // New threads with the default "Thread-" prefix are joined for up to 10 seconds
                // each.
                if (!threadsBefore.contains(thread) && thread.getName().startsWith("Thread-")) thread.join(10000);
            }
            Fragment mode = activity.getSupportFragmentManager().findFragmentById(R.id.levels_fragment_container);
            // Only LevelsFragment and DailyLevelsFragment own a loader executor. Waiting on an
            // empty task submitted to it blocks until the executor has run that task, and a
            // shut-down executor is skipped because submit would throw.
            ExecutorService loader = mode instanceof LevelsFragment ? ((LevelsFragment) mode).executor
                    : mode instanceof DailyLevelsFragment ? ((DailyLevelsFragment) mode).executor : null;
            if (loader != null && !loader.isShutdown()) loader.submit(() -> { }).get();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Section titles, level numbers, "+" for the more-levels card and "*" for the more-games icon. */
    private List<String> rows() {
        RecyclerView grid = activity.findViewById(R.id.levels_recycle_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            // A row's label is its header text, else its level number. Rows with neither are "+"
            // when they hold the more-levels container, or "*" otherwise.
            TextView text = row.findViewById(R.id.levels_slot_header_text);
            if (text == null) text = row.findViewById(R.id.levels_slot_item_preview_thumbnail_id);
            rows.add(text != null ? text.getText().toString()
                    : row.findViewById(R.id.levels_slot_more_levels_container) != null ? "+" : "*");
        }
        return rows;
    }

    private View cell(String number) {
        RecyclerView grid = activity.findViewById(R.id.levels_recycle_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView text = grid.getChildAt(i).findViewById(R.id.levels_slot_item_preview_thumbnail_id);
            if (text != null && text.getText().toString().equals(number)) return grid.getChildAt(i);
        }
        // Throwing here names the missing level in the failure instead of a later null pointer.
        throw new AssertionError("no level " + number);
    }

    /** The drawable a level's star or medal icon shows, 0 when hidden. */
    private int icon(String number, int id) {
        ImageView view = cell(number).findViewById(id);
        // The shadow records the resource id the drawable was made from, so the test can compare
        // it with R.drawable constants.
        return view.getVisibility() == View.VISIBLE ? shadowOf(view.getDrawable()).getCreatedFromResId() : 0;
    }

    private void assertTabs(boolean unsolved, boolean won, int bold) {
        // Only one tab may be bold, the one passed in; a null typeface counts as not bold.
        assertEquals(unsolved, activity.findViewById(R.id.levels_text_selector_unsolved).getVisibility() == View.VISIBLE);
        assertEquals(won, activity.findViewById(R.id.levels_text_selector_won).getVisibility() == View.VISIBLE);
        for (int tab : new int[]{R.id.levels_text_selector_all, R.id.levels_text_selector_unsolved, R.id.levels_text_selector_won}) {
            TextView view = activity.findViewById(tab);
            assertEquals(tab == bold, view.getTypeface() != null && view.getTypeface().getStyle() == Typeface.BOLD);
        }
    }

    private void save(int id, int found, int medal) throws Exception {
        // The game is built by TestHost.level for the zero-based id, with the given found count
        // and medal, and saved in offline mode.
        prefs.saveGame(TestHost.level(app, GameModel.GameMode.Offline, id, found, medal), app);
    }

    @Test
    public void startsAtTheOfflineLevelsWithTheirTabs() throws Exception {
        launch(Collections.emptyMap());
        // With nothing saved every level is unsolved: one "Not played" section, then the
        // more-levels card and the more-games row.
        assertEquals("1000 remaining", text(R.id.levels_text_title));
        assertEquals(Arrays.asList("Not played", "1", "2", "3", "4", "5", "+", "More games", "*"), rows());
        assertTabs(true, false, R.id.levels_text_selector_unsolved);
        assertEquals(R.drawable.star_icon_preview_3_0, icon("1", R.id.levels_slot_item_preview_stars));
        assertEquals(0, icon("1", R.id.levels_slot_item_preview_medal));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.levels_button_stats).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.levels_progress).getVisibility());

        // Zero-based level 1, shown as "2", is saved with found count Integer.MAX_VALUE and medal
        // 3 and then lists as won. Level 3, shown as "4", is saved with one found and lists as
        // started, which leaves 999 remaining.
        save(1, Integer.MAX_VALUE, 3);
        save(3, 1, 0);
        // Pressing the offline button reloads the list, so the saves above show up.
        click(R.id.levels_button_offline);
        assertEquals("999 remaining", text(R.id.levels_text_title));
        assertEquals(Arrays.asList("Started", "4", "Not played", "1", "3", "5", "+", "More games", "*"), rows());
        assertTabs(true, true, R.id.levels_text_selector_unsolved);
        assertEquals(R.drawable.star_icon_preview_6_1, icon("4", R.id.levels_slot_item_preview_stars));
        assertEquals(R.drawable.medal_icon_preview_unknown, icon("4", R.id.levels_slot_item_preview_medal));

        click(R.id.levels_text_selector_won);
        // The Won list has no more-levels card, only the more-games row.
        assertEquals(Arrays.asList("Won", "2", "More games", "*"), rows());
        assertTabs(true, true, R.id.levels_text_selector_won);
        assertEquals(R.drawable.star_icon_preview_4_4, icon("2", R.id.levels_slot_item_preview_stars));
        assertEquals(R.drawable.medal_icon_preview_gold, icon("2", R.id.levels_slot_item_preview_medal));

        click(R.id.levels_text_selector_all);
        // The All tab puts the more-levels card back.
        assertEquals(Arrays.asList("All", "1", "2", "3", "4", "5", "+", "More games", "*"), rows());
        assertTabs(true, true, R.id.levels_text_selector_all);
    }

    @Test
    public void longPressShowsThePictureCreditsAndItsButtons() throws Exception {
        launch(Collections.emptyMap());
        String[][] buttons = {{"View license", "https://creativecommons.org/licenses/by/4.0/"},
                {"View picture", "https://pictures.example/level_0"}, {"Play", null}};
        // Each round long-presses tile "1" and presses one button of the dialog: neutral opens the
        // license, negative opens the picture and positive plays.
        int[] which = {AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE};
        for (int i = 0; i < which.length; i++) {
            cell("1").performLongClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // Title and message are built from level 0's credits.
            assertEquals("Level 1", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            assertEquals("Author: Placeholder art\n\nBlue field\nLicensed under CC BY 4.0\n\n"
                    + "The picture was changed to add the differences.",
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals(buttons[i][0], dialog.getButton(which[i]).getText().toString());
            dialog.getButton(which[i]).performClick();
            settle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (buttons[i][1] != null) {
                // The license and picture buttons fire ACTION_VIEW intents with the address as
                // data.
                assertEquals(Intent.ACTION_VIEW, started.getAction());
                assertEquals(buttons[i][1], started.getDataString());
            } else {
                // the first level ever played opens the tutorial; cancelling it shows the grid again
                assertEquals(TutorialActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(0, started.getIntExtra("LEVEL_SELECTED", -1));
                assertEquals(View.INVISIBLE, activity.findViewById(R.id.levels_recycle_view).getVisibility());
                shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
                settle();
                assertEquals(View.VISIBLE, activity.findViewById(R.id.levels_recycle_view).getVisibility());
                assertTrue(activity.findViewById(R.id.levels_button_daily).isEnabled());
            }
        }
    }

    @Test
    public void finishedTutorialStartsTheChosenLevel() throws Exception {
        launch(Collections.emptyMap());
        // Tile "3" is zero-based level 2; with the tutorial not done, the tap starts the tutorial
        // first.
        cell("3").performClick();
        settle();
        Intent tutorial = shadowOf(activity).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        // A finished tutorial returns the chosen level. The screen then starts the offline game
        // for it and finishes itself.
        shadowOf(activity).receiveResult(tutorial, Activity.RESULT_OK, new Intent().putExtra("LEVEL_SELECTED", 2));
        settle();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameSingleActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(2, game.getIntExtra("LEVEL_SELECTED", -1));
        assertEquals(GameModel.GameMode.Offline.getCode(), game.getIntExtra("lv_mode", -1));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void buttonsOpenTheModesStatsSettingsAndShop() throws Exception {
        // The server serves the folder above the test resources' daily folder, on port 0, so it
        // takes any free port. The daily_api remote config value points the app at its daily.xml.
        File daily = new File(getClass().getResource("/daily/daily.xml").toURI()).getParentFile();
        server = LevelServer.start(daily.getParentFile(), 0);
        // The listing gives the shop's no-ads product the description and price the shop dialog
        // asserts.
        BillingClient.setStoreListing(LevelsActivity.NO_ADS_PRODUCT, "Play without ads", "$1.99");
        launch(Collections.singletonMap("daily_api", server.baseUrl() + "/daily/daily.xml"));

        click(R.id.levels_button_daily);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.levels_fragment_container) instanceof DailyLevelsFragment);
        // The daily list starts with "Today", shows 3 remaining in the message line and hides the
        // stats button.
        assertEquals("Today", rows().get(0));
        assertEquals("3 remaining", text(R.id.levels_text_message));
        assertEquals(View.GONE, activity.findViewById(R.id.levels_button_stats).getVisibility());

        click(R.id.levels_button_online);
        // Online mode shows its own button and clears the message line.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.levels_fragment_container) instanceof OnlineModeFragment);
        assertEquals("", text(R.id.levels_text_message));
        assertNotNull(activity.findViewById(R.id.levels_online_button));

        click(R.id.levels_button_offline);
        // Back in offline mode the second row is level "1", and the stats button shows again.
        assertEquals("1", rows().get(1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.levels_button_stats).getVisibility());

        click(R.id.levels_button_stats);
        assertEquals(StatsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.levels_button_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.levels_button_shop);
        // The shop is a dialog fragment found by its "shop" tag, and its views are looked up in
        // its dialog.
        View shop = ((ShopFragment) activity.getSupportFragmentManager().findFragmentByTag("shop")).getDialog()
                .findViewById(R.id.shop_no_ads_button);
        assertEquals("$1.99", ((TextView) shop.findViewById(R.id.shop_no_ads_price)).getText().toString());
        assertEquals("Play without ads", ((TextView) shop.findViewById(R.id.shop_no_ads_description)).getText().toString());
    }

    @Test
    public void musicIsBoundStartedAndFollowsTheSetting() throws Exception {
        List<MediaPlayer> players = new ArrayList<>();
        // The provider gives every source the same media info, so ShadowMediaPlayer accepts
        // whatever the service plays. The listener collects every player made, and the last one is
        // taken as the service's.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        launch(Collections.emptyMap());
        MusicService music = activity.getMusicService();
        assertNotNull(music);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MusicService.class.getName(), start.getComponent().getClassName());
        music.onStartCommand(start, 0, 1); // as Android does for a started service
        MediaPlayer player = players.get(players.size() - 1);
        assertTrue(player.isPlaying());

        // The home-key broadcast pauses the music, and pause then resume starts it again.
        activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.isPlaying());
        controller.pause().resume();
        assertTrue(player.isPlaying());

        // With music off the player stays stopped even across a resume, and turning it on starts
        // it at once.
        activity.setMusicEnabled(false);
        assertFalse(player.isPlaying());
        controller.pause().resume();
        assertFalse(player.isPlaying());
        activity.setMusicEnabled(true);
        assertTrue(player.isPlaying());
    }

    /** The offline list behind the grid: row kinds, places within a section, empty filters, resets. */
    @Test
    public void offlineListRowsFallbackAndReset() throws Exception {
        TestHost.start(Collections.emptyMap());
        // The four LevelInfo entries are listed by the UNSOLVED filter as below.
        List<LevelInfo> levels = Arrays.asList(new LevelInfo(0, true, false, 1, 3, 0),
                new LevelInfo(1, false, false, 0, 3, 0), new LevelInfo(2, false, false, 0, 3, 0),
                new LevelInfo(3, true, true, 3, 3, 2));
        LevelListAdapter list = new LevelListAdapter(levels, app, LevelListSource.Filter.UNSOLVED);
        StringBuilder kinds = new StringBuilder();
        for (int p = 0; p < list.getItemCount(); p++) {
            // H is a header, L<n> is a level with its place in its section, + is the more-levels
            // card and * is the more-games row. A ! would mark a subheader; the expected string
            // has none.
            kinds.append(list.isHeader(p) ? "H" : list.isLevelItem(p) ? "L" + list.getIndexInSection(p)
                    : list.isMoreLevels(p) ? "+" : list.isMoreGames(p) ? "*" : "?");
            if (list.isSubheader(p)) kinds.append("!");
        }
        // One header with one level and another with two, then the card at 5, a header and the
        // more-games row at 7.
        assertEquals("HL0HL0L1+H*", kinds.toString());
        assertEquals(Integer.valueOf(5), list.getMoreLevelsPosition());
        assertEquals(Integer.valueOf(7), list.getMoreGamesPosition());

        // After the reset level 3 reads as not played and keeps its max of 3 stars.
        list.resetLevel(3);
        assertTrue(list.findLevel(3).isNotPlayed());
        assertEquals(3, list.findLevel(3).getMaxStars());

        // A filter that would leave the list with no levels falls back to ALL. This holds both
        // when the filter is given to the constructor and when it is set later.
        LevelListAdapter allWon = new LevelListAdapter(Collections.singletonList(new LevelInfo(3, true, true, 3, 3, 2)),
                app, LevelListSource.Filter.UNSOLVED);
        assertEquals(LevelListSource.Filter.ALL, allWon.getMode());
        LevelListAdapter noneWon = new LevelListAdapter(levels.subList(0, 2), app, LevelListSource.Filter.ALL);
        noneWon.setMode(app, LevelListSource.Filter.WON);
        assertEquals(LevelListSource.Filter.ALL, noneWon.getMode());
    }

    /** The offline list switched from All to Won: no more-levels card there, and an unsolved level still resets. */
    @Test
    public void offlineListSwitchedToWonDropsTheCardAndResetsAnyLevel() throws Exception {
        TestHost.start(Collections.emptyMap());
        LevelListAdapter list = new LevelListAdapter(Arrays.asList(new LevelInfo(0, true, false, 1, 3, 0),
                new LevelInfo(3, true, true, 3, 3, 2)), app, LevelListSource.Filter.ALL);
        // Two levels under one header put the card at position 3.
        assertEquals(Integer.valueOf(3), list.getMoreLevelsPosition());
        list.setMode(app, LevelListSource.Filter.WON);
        assertNull(list.getMoreLevelsPosition());
        // Level 0 is reset although the Won filter does not list it; findLevel still finds it.
        list.resetLevel(0);
        assertTrue(list.findLevel(0).isNotPlayed());
    }

    /** A level tapped on a rating turn with in-app review on but no review fetched yet still starts. */
    @Test
    public void ratingTurnWithNoReviewFetchedStillStartsTheLevel() throws Exception {
        prefs.setTutorialDone(true, app);
        // Twenty played games make a rating turn under the default settings.
        for (int i = 0; i < 20; i++) prefs.incrementGamesPlayed(app); // a rating turn by the defaults
        try {
            launch(Collections.emptyMap());
            // Tile "3" starts zero-based level 2 even though the rating step had no review to
            // show.
            cell("3").performClick();
            settle();
            Intent game = shadowOf(activity).getNextStartedActivity();
            assertEquals(GameSingleActivity.class.getName(), game.getComponent().getClassName());
            assertEquals(2, game.getIntExtra("LEVEL_SELECTED", -1));
        } finally { // the counts are kept in static fields, which later tests share
            prefs.resetGameStats(app);
            prefs.setLevelAsked(app, 0);
        }
    }
}
