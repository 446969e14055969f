/*
 * Drives LevelsActivity under Robolectric through the asset-pack download flow: the more-levels
 * card, a tap on a pack level whose pack is missing, the storage, fetch and network errors, and
 * pack images loaded in play. Each test starts from setUp's state: preferences read on the test
 * thread, TestHost started with an empty remote config, the device level forced to 200 and a Wi-Fi
 * network active. tearDown puts back the static factory overrides and GamePrefs fields, which
 * would otherwise leak into later tests. A download that succeeds is seen through
 * assertRestartedWithMessage and a fresh LevelsActivity built from the intent the restart queued.
 * The main looper is paused, so the helpers idle it by hand to run what clicks and other threads
 * post.
 */
package com.welnora.finddifference2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;

import app.download.LevelDownloader;

import java.io.File;
import java.lang.ref.SoftReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * More levels from the asset pack apack300 (src/main/packs, levels 200 and 201) on the Play Asset
 * Delivery stand-in: the "more levels" card, the download dialog and its error paths, a pack
 * level tapped before its pack is installed, and the pack levels played from the pack's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1500dp")
public class DownloadTest {
    /**
     * The application TestHost.start returns; the tests use it for system services, strings and
     * GamePrefs.
     */
    private Application app;
    /**
     * The factory's pack folder as found at setup. tearDown restores it after tests switch to an
     * empty temp folder, and laterQueryFetchesOnlyItsOwnPacks links its apack300 folder into a
     * temp one.
     */
    private File packSource;

    @Before
    public void setUp() {
        // read the preferences now, not on the thread GamePrefs' first use starts
        GamePrefs.loadPreferences(RuntimeEnvironment.getApplication());
        app = TestHost.start(Collections.emptyMap());
        packSource = AssetPackManagerFactory.getSourceFolder();
        // With the device level at 200, the first grid stops below level 200 and apack300 is the
        // next pack; one installed pack makes deviceLevel() read 300.
        ReflectionHelpers.setStaticField(GamePrefs.class, "deviceLevel", 200);
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // The factory and GamePrefs keep these values in static fields that outlive a test, so
        // each override is reset here. The -1 free space is the same value the storage test uses
        // to drop its override.
        AssetPackManagerFactory.setSourceFolder(packSource);
        AssetPackManagerFactory.setFreeSpaceBytes(-1);
        AssetPackManagerFactory.setCellularLimitBytes(AssetPackManagerFactory.DEFAULT_CELLULAR_LIMIT_BYTES);
        ReflectionHelpers.setStaticField(GamePrefs.class, "deviceLevel", null);
        ReflectionHelpers.setStaticField(GamePrefs.class, "tutorialDone", null);
    }

    /** A connected network of the type, or none for -1. */
    private void network(int type) {
        ConnectivityManager manager = app.getSystemService(ConnectivityManager.class);
        // A negative type clears the active network, which the card treats as offline. Any other
        // type gives a connected, available network of that type with subtype 0.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until done, waiting for what other threads post (level loads, the restart timer). */
    private static void runUntil(BooleanSupplier done) {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        // There are at most 30 rounds: idle runs everything queued, and poll(1000) then waits up
        // to a second for a message posted from another thread. A condition still false after
        // about 30 seconds fails the assert below.
        for (int i = 0; i < 30 && !done.getAsBoolean(); i++) {
            main.idle();
            if (!done.getAsBoolean()) main.poll(1000);
        }
        assertTrue(done.getAsBoolean());
    }

    private ActivityController<LevelsActivity> levels(Intent intent) {
        // setup() takes the activity through create, start and resume. The grid fills
        // asynchronously, so the helper waits for more than one child, since a lone header row is
        // not a filled grid.
        ActivityController<LevelsActivity> levels = Robolectric.buildActivity(LevelsActivity.class, intent).setup();
        RecyclerView grid = levels.get().findViewById(R.id.levels_recycle_view);
        runUntil(() -> grid.getChildCount() > 1);
        return levels;
    }

    /** The grid tile showing the level (shown 1-based), or null. */
    private static View tile(LevelsActivity levels, int level) {
        // Only attached children are searched, so a level scrolled off screen also gives null; the
        // h1500dp qualifier keeps the grid tall enough. Tiles show the level plus one, so level
        // 200 is matched by the text "201".
        RecyclerView grid = levels.findViewById(R.id.levels_recycle_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView number = grid.getChildAt(i).findViewById(R.id.levels_slot_item_preview_thumbnail_id);
            if (number != null && number.getText().toString().equals(String.valueOf(level + 1))) return grid.getChildAt(i);
        }
        return null;
    }

    private static void tap(View view) {
        view.performClick();
        // Idling runs what the click posted, such as a dialog, a toast or the start of a download.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapMoreLevels(LevelsActivity levels) {
        tap(levels.findViewById(R.id.levels_slot_more_levels_container));
    }

    private int deviceLevel() {
        // Read through the GamePrefs instance, so it reflects both the static value forced in
        // setUp and any raise made by an installed pack.
        return GamePrefs.getInstance(app).getDeviceLevel(app);
    }

    private void assertToast(int text) {
        assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
    }

    private void assertRestartedWithMessage(LevelsActivity levels, int message) throws Exception {
        // Finishing is how the restart shows. The message is then read from the finishing screen's
        // text view, and peek leaves the restart intent queued for a caller's
        // getNextStartedActivity.
        runUntil(levels::isFinishing);
        // the list reload that the restart starts reads the shared level caches: it ends within the test
        ((LevelsFragment) levels.getSupportFragmentManager().findFragmentById(R.id.levels_fragment_container)).executor.submit(() -> { }).get();
        assertEquals(app.getString(message), ((TextView) levels.findViewById(R.id.levels_text_message)).getText().toString());
        assertEquals(LevelsActivity.class.getName(), shadowOf(levels).peekNextStartedActivity().getComponent().getClassName());
    }

    private AssetPackManager packs() {
        // getPackLocation on this manager stays null until a pack has been fetched.
        return AssetPackManagerFactory.getInstance(app);
    }

    @Test
    public void moreLevelsCardDownloadsTheNextPack() throws Exception {
        // At device level 200 level 200 has no tile yet.
        LevelsActivity levels = levels(null).get();
        assertNull(tile(levels, 200));

        // Without a network the card only shows a toast, and nothing is fetched.
        network(-1);
        tapMoreLevels(levels);
        assertToast(R.string.error_connection);
        assertNull(packs().getPackLocation("apack300"));

        network(ConnectivityManager.TYPE_WIFI);
        tapMoreLevels(levels);
        // On Wi-Fi the card opens the download dialog. The asserts see it with a full bar and the
        // transferring text, and with the device level already raised to 300 while it still shows.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ContentLoadingProgressBar bar = dialog.findViewById(R.id.levels_slot_download_level_progressBar);
        assertEquals(100, bar.getProgress());
        assertEquals(app.getString(R.string.dlmlv_message_text_transferring),
                ((TextView) dialog.findViewById(R.id.levels_slot_download_level_text)).getText().toString());
        assertEquals(300, deviceLevel());

        // The restart closes the dialog. The screen rebuilt from the queued intent then lists
        // levels 200 and 201 from the pack.
        assertRestartedWithMessage(levels, R.string.dlmlv_toast_pack_installed);
        assertFalse(dialog.isShowing());
        LevelsActivity back = levels(shadowOf(levels).getNextStartedActivity()).get();
        assertNotNull(tile(back, 200));
        assertNotNull(tile(back, 201));
    }

    @Test
    public void packLevelsPlayWithTheImagesOfThePack() {
        // Installing the pack first and raising the device level to 300 puts level 200 on the
        // grid. With the tutorial marked done, a tap starts the game directly.
        packs().fetch(Collections.singletonList("apack300"));
        shadowOf(Looper.getMainLooper()).idle();
        GamePrefs.getInstance(app).increaseDeviceLevel(app);
        GamePrefs.getInstance(app).setTutorialDone(true, app);
        LevelsActivity levels = levels(null).get();
        ImageView thumbnail = tile(levels, 200).findViewById(R.id.levels_slot_item_preview_thumbnail);
        // The thumbnail is loaded off the main thread; it is ready once it holds a BitmapDrawable.
        runUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable);

        tap(tile(levels, 200));
        Intent play = shadowOf(levels).getNextStartedActivity();
        // LEVEL_SELECTED carries the zero-based level, so tile "201" sends 200.
        assertEquals(200, play.getIntExtra("LEVEL_SELECTED", -1));
        GameSingleActivity game = Robolectric.buildActivity(GameSingleActivity.class, play).setup().get();
        ImageView first = game.findViewById(R.id.game_diff_image_first);
        ImageView second = game.findViewById(R.id.game_diff_image_second);
        runUntil(() -> first.getDrawable() != null && second.getDrawable() != null);
        // level 200 has no bundled drawable: its pictures can only come from the pack's files
        assertEquals(1080, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        assertEquals(870, ((BitmapDrawable) second.getDrawable()).getBitmap().getHeight());
    }

    @Test
    public void failedFetchAndFullStorageShowTheirErrors() throws Exception {
        LevelsActivity levels = levels(null).get();

        // With only 10 bytes free the card stops with a storage toast and closes its dialog before
        // any fetch.
        AssetPackManagerFactory.setFreeSpaceBytes(10);
        tapMoreLevels(levels);
        assertToast(R.string.error_storage_error);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        AssetPackManagerFactory.setFreeSpaceBytes(-1);
        // An empty temp folder as the pack source leaves the fetch with no pack to find. The
        // failure shows a toast, installs nothing and leaves the device level at 200.
        AssetPackManagerFactory.setSourceFolder(Files.createTempDirectory("packs").toFile());
        tapMoreLevels(levels);
        assertToast(R.string.error_downloading_pack);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(packs().getPackLocation("apack300"));
        assertEquals(200, deviceLevel());
    }

    @Test
    public void packLevelWithoutItsPackStartsTheDownload() throws Exception {
        // The device level is raised to 300, so tiles for 200 to 299 show although apack300 is not
        // installed.
        GamePrefs.getInstance(app).increaseDeviceLevel(app);
        GamePrefs.getInstance(app).setTutorialDone(true, app);
        LevelsActivity levels = levels(null).get();

        // Tile 201, shown as "202", starts no game while its pack is missing and opens the
        // download dialog instead.
        tap(tile(levels, 201));
        assertNull(shadowOf(levels).peekNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        assertRestartedWithMessage(levels, R.string.dlmlv_toast_pack_installed);
        assertNotNull(packs().getPackLocation("apack300"));
        // the level lies below the device level: the pack it came from is already counted
        assertEquals(300, deviceLevel());
    }

    /** A pack bigger than the mobile data limit waits for Wi-Fi until the user answers the question. */
    @Test
    public void waitingForWifiAsksForMobileData() throws Exception {
        // On mobile data with a 1-byte limit any pack is over the limit, so the card asks before
        // it downloads.
        network(ConnectivityManager.TYPE_MOBILE);
        AssetPackManagerFactory.setCellularLimitBytes(1);
        ActivityController<LevelsActivity> waiting = levels(null);
        tapMoreLevels(waiting.get());
        // This question is an android.app.AlertDialog, not the androidx dialog the download uses.
        // Its negative answer ends with the online-connection toast and no pack.
        tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertToast(R.string.error_online_connection);
        assertNull(packs().getPackLocation("apack300"));

        // the dialog stays until the screen goes; the card is tapped again on a new one
        waiting.pause().stop().destroy();
        LevelsActivity levels = levels(null).get();
        tapMoreLevels(levels);
        // On the new screen the positive answer lets the pack download over mobile data, and the
        // restart follows as on Wi-Fi.
        tap(((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertRestartedWithMessage(levels, R.string.dlmlv_toast_pack_installed);
        assertNotNull(packs().getPackLocation("apack300"));
        assertEquals(300, deviceLevel());
    }

    /** A second query on the same screen fetches only its own packs, not those a failed first query left. */
    @Test
    public void laterQueryFetchesOnlyItsOwnPacks() throws Exception {
        // Device level 300 and an empty source folder: the card's query fails with the downloading
        // error.
        GamePrefs.getInstance(app).increaseDeviceLevel(app);
        GamePrefs.getInstance(app).setTutorialDone(true, app);
        File source = Files.createTempDirectory("packs").toFile();
        AssetPackManagerFactory.setSourceFolder(source);
        LevelsActivity levels = levels(null).get();
        tapMoreLevels(levels);
        assertToast(R.string.error_downloading_pack);

        // Both links lead to apack300's real folder, so apack400 would now be fetchable too. Its
        // staying uninstalled after the tile tap shows that the tap's query asked only for its own
        // pack.
        Files.createSymbolicLink(new File(source, "apack300").toPath(), packSource.getAbsoluteFile().toPath().resolve("apack300"));
        Files.createSymbolicLink(new File(source, "apack400").toPath(), packSource.getAbsoluteFile().toPath().resolve("apack300"));
        // Level 201 lies in apack300, so tapping it starts a query of its own on the same screen.
        tap(tile(levels, 201));
        assertRestartedWithMessage(levels, R.string.dlmlv_toast_pack_installed);
        assertNotNull(packs().getPackLocation("apack300"));
        assertNull(packs().getPackLocation("apack400"));
    }

    /** The waiting-for-Wi-Fi state after the download's activity was collected asks nothing and does not crash. */
    @Test
    public void waitingForWifiWithTheActivityCollected() {
        network(ConnectivityManager.TYPE_MOBILE);
        AssetPackManagerFactory.setCellularLimitBytes(1);
        LevelsActivity levels = levels(null).get();
        // performClick without idling leaves the downloader's posted work queued. The reference
        // below is cleared before that work runs, as if the activity had been collected.
        levels.findViewById(R.id.levels_slot_more_levels_container).performClick();
        LevelsFragment fragment = (LevelsFragment) levels.getSupportFragmentManager().findFragmentById(R.id.levels_fragment_container);
        ((SoftReference<?>) ReflectionHelpers.getField(fragment.downloader, "activityRef")).clear();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog can be the androidx download dialog or null; neither is the
        // android.app.AlertDialog the Wi-Fi question would use.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
    }

    @Test
    public void packNamesAndImagePaths() throws Exception {
        // Levels below 200 are early levels and have no pack.
        assertTrue(LevelDownloader.isEarlyPack(199));
        assertFalse(LevelDownloader.isEarlyPack(200));
        // Pack names round the level up to the next hundred: 200 and 299 give apack300, and 999
        // gives apack1000.
        assertEquals("apack300", LevelDownloader.packName(200));
        assertEquals("apack300", LevelDownloader.packName(299));
        assertEquals("apack1000", LevelDownloader.packName(999));
        // At device level 200 only apack300 is wanted. At 400 the list runs newest first, down to
        // apack300.
        assertEquals(Collections.singletonList("apack300"), LevelDownloader.buildPackNames(app));
        ReflectionHelpers.setStaticField(GamePrefs.class, "deviceLevel", 400);
        assertEquals(Arrays.asList("apack500", "apack400", "apack300"), LevelDownloader.buildPackNames(app));

        try {
            // A path is only resolved for an installed pack; before the fetch this throws
            // NameNotFoundException.
            LevelDownloader.levelImagePath(packs(), 200, "a");
            fail("pack not installed");
        } catch (PackageManager.NameNotFoundException expected) {
        }
        packs().fetch(Collections.singletonList("apack300"));
        shadowOf(Looper.getMainLooper()).idle();
        String assets = packs().getPackLocation("apack300").assetsPath();
        // The path is the pack's assetsPath plus level_<level><suffix>, with a .jpg for "a" and a
        // .png for "b". The last assert checks that the "b" file is really there.
        assertEquals(assets + "/level_201a.jpg", LevelDownloader.levelImagePath(packs(), 201, "a"));
        assertEquals(assets + "/level_201b.png", LevelDownloader.levelImagePath(packs(), 201, "b"));
        assertTrue(new File(LevelDownloader.levelImagePath(packs(), 201, "b")).isFile());
    }

    /** Each pack raises the device level by 100 up to 1000, where the "more levels" card goes. */
    @Test
    public void deviceLevelStepsUpToTheLastPack() {
        GamePrefs prefs = GamePrefs.getInstance(app);
        // One raise goes from 200 to 300 and is stored in preferences under "lvdevice".
        prefs.increaseDeviceLevel(app);
        assertEquals(300, GamePrefs.getPrefs(app).getInt("lvdevice", 0));
        ReflectionHelpers.setStaticField(GamePrefs.class, "deviceLevel", 900);
        // From 900 the first raise gives 1000 and the second one adds nothing more.
        prefs.increaseDeviceLevel(app);
        prefs.increaseDeviceLevel(app);
        assertEquals(1000, deviceLevel());
        // At device level 1000 the adapter has no more-levels position, even for an empty list.
        assertNull(new LevelListAdapter(new ArrayList(), app, LevelListSource.Filter.ALL).getMoreLevelsPosition());
    }
}
