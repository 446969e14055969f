/*
 * Drives the screens reached from LevelsActivity under Robolectric. Each test builds the levels
 * screen, taps a button, takes the Intent it started and builds the target activity from that
 * Intent. It then checks what the screen writes to GamePrefs, to the audio and vibration settings,
 * and to toasts, dialogs and started intents. Background loading runs on each screen's executor,
 * so await shuts that executor down and waits before draining the main looper. Rows of a
 * RecyclerView only exist after layout gives the list a size. Static settings and singletons
 * outlive a test, so defaults() resets them before and after every test.
 */
package com.welnora.finddifference2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedLooper;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import app.ui.DebugMenu;
import config.BuildConfig;

/**
 * The screens opened from the levels screen: stats, settings, tutorial, shop and the debug menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Context ctx;
    private GamePrefs prefs;

    @Before
    public void setUp() throws Exception {
        ctx = TestHost.start(Collections.emptyMap());
        prefs = GamePrefs.getInstance(ctx);
        // Called here as well as after the test, so each test starts from fresh-install settings
        // whatever ran before it.
        defaults();
    }

    /** The static settings the tests change, back to a fresh install's. */
    @After
    public void defaults() throws Exception {
        // every seventh levels screen launch opens the debug menu (counter private to its package)
        java.lang.reflect.Field launches = DebugMenu.class.getDeclaredField("launchCount");
        launches.setAccessible(true);
        // Zeroing the counter makes the launch count start over in each test, so which levels
        // screen launch opens the debug menu doesn't depend on earlier tests.
        launches.setInt(null, 0);
        AudioController.getInstance().setMusicEnabled(true, ctx);
        AudioController.getInstance().setSoundEnabled(true, ctx);
        VibrationHelper.saveVibrationSetting(false, ctx);
        prefs.setDoubleTap(false, ctx);
        prefs.setColorMode(true, ctx);
        prefs.setColorModeStored(false, ctx);
        prefs.setMusicTheme(0, ctx);
        prefs.setSoundTheme(0, ctx);
        prefs.setTutorialDone(true, ctx);
        prefs.setAdsEnabled(ctx, false);
        // Purchases answer as unpaid unless a test switches this on.
        BillingClient.setPurchasesPaidForTests(false);
        DebugMenu.altScreen = false;
        DebugMenu.overrideNoAds = false;
        BuildConfig.DEBUG = false;
    }

    private static void idle() {
        // Runs every message already due on the paused main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(ExecutorService executor) throws InterruptedException {
        executor.shutdown();
        // Shutting down first lets awaitTermination return once the queued jobs finish, and the
        // idle afterwards delivers the results they posted to the main thread. The assertion fails
        // if loading takes more than ten seconds.
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after the click lets posted work, such as starting a screen, happen before the
        // test looks.
        idle();
    }

    private LevelsActivity levels() {
        LevelsActivity activity = Robolectric.buildActivity(LevelsActivity.class).setup().get();
        idle();
        return activity;
    }

    /** Opens the screen that a tap on the levels screen's button starts. */
    private <T extends Activity> T open(int button, Class<T> screen) {
        LevelsActivity levels = levels();
        click(levels, button);
        // The levels screen only records the Intent; the target activity is built from it next, so
        // the extras arrive as the app sent them.
        Intent intent = shadowOf(levels).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    private static List<String> texts(View view, List<String> into) {
        // Collects texts depth-first, so each row's label comes just before its value;
        // statsListTheOfflineStatistics relies on that order.
        if (view instanceof TextView) into.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), into);
        }
        return into;
    }

    private static void layout(View view) {
        // An exact size of 480 by 4000 pixels lets the RecyclerView lay out and bind enough rows
        // for the items the tests look for.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /** Waits for the screen's music service binding (made on a thread of its own). */
    private static void bound(BaseMusicActivity activity) {
        // Runs up to 200 rounds of 50 ms, about ten seconds at most. Each poll waits for the
        // binding's callback to reach the main looper, and idle runs it.
        for (int i = 0; i < 200 && activity.getMusicService() == null; i++) {
            ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).poll(50);
            idle();
        }
        assertNotNull(activity.getMusicService());
    }

    @Test
    public void statsListTheOfflineStatistics() throws Exception {
        prefs.resetGameStats(ctx);
        // After a reset, one lost game makes the value under "Games lost" exactly 1.
        prefs.incrementGamesLost(ctx);
        StatsActivity stats = open(R.id.levels_button_stats, StatsActivity.class);
        await(stats.executor);
        RecyclerView list = stats.findViewById(R.id.stats_recycle_view);
        layout(list);

        List<String> shown = texts(list, new ArrayList<>());
        // The first text is the first row's label.
        assertEquals("Levels", shown.get(0));
        int lost = shown.indexOf("Games lost");
        // The value sits in the TextView right after its label.
        assertEquals("1", shown.get(lost + 1));
        assertTrue(shown.contains("Gold medals"));
    }

    @Test
    public void settingsAreReadBackByTheirUsers() throws Exception {
        prefs.incrementGamesPlayed(ctx);
        // colour mode turned on in an earlier run, as the start reads it back
        prefs.setColorModeStored(true, ctx);
        SettingsActivity settings = open(R.id.levels_button_settings, SettingsActivity.class);
        AudioController audio = AudioController.getInstance();

        // Each click toggles a setting away from its value in defaults(): music and sound go from
        // on to off, vibration and double tap from off to on, and colour mode from on to off.
        click(settings, R.id.settings_switch_music);
        click(settings, R.id.settings_switch_sound);
        click(settings, R.id.settings_switch_vibration);
        click(settings, R.id.settings_switch_double_tap);
        click(settings, R.id.settings_switch_color_mode);
        assertFalse(audio.isMusicEnabled(ctx));
        assertFalse(audio.isSoundEnabled(ctx));
        assertTrue(VibrationHelper.isVibrationEnabled());
        assertTrue(prefs.isDoubleTap(ctx));
        // Turning colour mode off clears both the live flag and the stored one.
        assertFalse(prefs.isColorMode(ctx) || prefs.isColorModeStored(ctx));

        click(settings, R.id.settings_button_reset);
        assertEquals(0, prefs.getGamesPlayed(ctx));
        // Reset zeroes the games-played count raised before the screen opened, and confirms with a
        // toast.
        assertEquals("Statistics reset", ShadowToast.getTextOfLatestToast());

        click(settings, R.id.settings_button_rate);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        click(settings, R.id.settings_button_feedback);
        Intent mail = shadowOf(settings).getNextStartedActivity();
        // Feedback starts a chooser, and the mail intent it offers is carried in EXTRA_INTENT.
        Intent sendTo = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, sendTo.getAction());
        assertEquals("mailto", sendTo.getData().getScheme());
    }

    @Test
    public void themeSelectorChangesThemesAndTheMusicTrack() throws Exception {
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every source gets an empty MediaInfo, so the shadow players accept any resource; the
        // create listener records each player in creation order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        SettingsActivity settings = open(R.id.levels_button_settings, SettingsActivity.class);
        // The music switch works through the bound service, so the binding must be in place before
        // the clicks.
        bound(settings);
        click(settings, R.id.settings_switch_music);
        // Switching off then on makes the service create the first player, on the default track,
        // and start it.
        click(settings, R.id.settings_switch_music);
        assertEquals(R.raw.def_background_theme, players.get(0).getSourceResId());
        assertTrue(players.get(0).isReallyPlaying());

        click(settings, R.id.settings_button_theme);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.settings_theme_music_selector_next).performClick();
        // Music moves from theme 0 to 1, while sound steps back from 0 and wraps to 2.
        dialog.findViewById(R.id.settings_theme_sound_selector_previous).performClick();
        assertEquals(1, prefs.getMusicTheme(ctx));
        assertEquals(2, prefs.getSoundTheme(ctx));
        assertEquals("Kids", ((TextView) dialog.findViewById(R.id.settings_theme_sound_selector_text)).getText());
        // The newest player holds the track of music theme 1, and the first player has been
        // released.
        ShadowMediaPlayer track = players.get(players.size() - 1);
        assertEquals(R.raw.rel_background_theme, track.getSourceResId());
        assertTrue(track.isReallyPlaying());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }

    /** The levels screen with its grid loaded, and the tap on the first level's cell. */
    private LevelsActivity tapFirstLevel() throws Exception {
        LevelsActivity levels = levels();
        // The grid loads on the fragment's executor. Loading must finish, and the list must be
        // laid out, before any cell exists to tap.
        LevelsFragment grid = (LevelsFragment) levels.getSupportFragmentManager().findFragmentById(R.id.levels_fragment_container);
        await(grid.executor);
        RecyclerView list = levels.findViewById(R.id.levels_recycle_view);
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView number = list.getChildAt(i).findViewById(R.id.levels_slot_item_preview_thumbnail_id);
            // Cells are matched by the number they show, since which child holds level 1 depends
            // on the layout.
            if (number != null && "1".contentEquals(number.getText())) {
                list.getChildAt(i).findViewById(R.id.level_slot_item_preview_container).performClick();
            }
        }
        idle();
        return levels;
    }

    @Test
    public void tutorialOnTheFirstLevelThenTheLevel() throws Exception {
        prefs.setTutorialDone(false, ctx);
        LevelsActivity levels = tapFirstLevel();
        Intent start = shadowOf(levels).getNextStartedActivityForResult().intent;
        assertEquals(TutorialActivity.class.getName(), start.getComponent().getClassName());
        // The grid is hidden while the tutorial is open.
        assertEquals(View.INVISIBLE, levels.findViewById(R.id.levels_recycle_view).getVisibility());

        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, start).setup().get();
        idle();
        assertTrue(texts(tutorial.pager, new ArrayList<>()).contains(tutorial.getString(R.string.tutorial_text_1)));
        // Three taps on next go past the last page and finish the tutorial with RESULT_OK.
        for (int page = 0; page < 3; page++) click(tutorial, R.id.tutorial_button_next);
        assertTrue(tutorial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tutorial).getResultCode());

        // The two activities are built separately, so the tutorial's result is handed to the
        // levels screen by hand.
        shadowOf(levels).receiveResult(start, Activity.RESULT_OK, shadowOf(tutorial).getResultIntent());
        idle();
        Intent game = shadowOf(levels).getNextStartedActivity();
        assertEquals(GameSingleActivity.class.getName(), game.getComponent().getClassName());
        // Level 1 in the grid is index 0 in the LEVEL_SELECTED extra.
        assertEquals(0, game.getIntExtra("LEVEL_SELECTED", -1));
        // The levels screen closes once the game starts.
        assertTrue(levels.isFinishing());
    }

    @Test
    public void backingOutOfTheTutorialShowsTheGridAgain() throws Exception {
        prefs.setTutorialDone(false, ctx);
        LevelsActivity levels = tapFirstLevel();
        Intent start = shadowOf(levels).getNextStartedActivityForResult().intent;
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, start).setup().get();
        tutorial.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(tutorial.isFinishing());

        // Whatever result code the back press left on the tutorial is passed back, with no data.
        shadowOf(levels).receiveResult(start, shadowOf(tutorial).getResultCode(), null);
        idle();
        assertEquals(View.VISIBLE, levels.findViewById(R.id.levels_recycle_view).getVisibility());
        // The grid shows again and its buttons take taps again.
        assertTrue(levels.findViewById(R.id.levels_button_stats).isEnabled());
        assertFalse(levels.isFinishing());
    }

    @Test
    public void shopAnswersUnpaidUntilATestPays() {
        // The store listing that the shop dialog shows for the no-ads product.
        BillingClient.setStoreListing(LevelsActivity.NO_ADS_PRODUCT, "Plays without ads", "1,99 EUR");
        LevelsActivity levels = levels();
        click(levels, R.id.levels_button_shop);
        // The shop is a dialog fragment, found by its "shop" tag.
        DialogFragment shop = (DialogFragment) levels.getSupportFragmentManager().findFragmentByTag("shop");
        View view = shop.requireView();
        assertEquals("1,99 EUR", ((TextView) view.findViewById(R.id.shop_no_ads_price)).getText().toString());
        assertEquals("Plays without ads", ((TextView) view.findViewById(R.id.shop_no_ads_description)).getText().toString());

        view.findViewById(R.id.shop_no_ads_button).performClick();
        idle();
        assertEquals(levels.getString(R.string.levels_purchase_failed), ShadowToast.getTextOfLatestToast());
        // An unpaid purchase leaves the flag as it was and reports failure.
        assertFalse(prefs.isAdsEnabled(ctx));

        BillingClient.setPurchasesPaidForTests(true);
        view.findViewById(R.id.shop_no_ads_button).performClick();
        idle();
        assertEquals(levels.getString(R.string.levels_purchase_done), ShadowToast.getTextOfLatestToast());
        // A paid purchase sets the flag read by isAdsEnabled, reports success and dismisses the
        // shop.
        assertTrue(prefs.isAdsEnabled(ctx));
        assertNull(levels.getSupportFragmentManager().findFragmentByTag("shop"));
    }
}
