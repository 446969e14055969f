/*
 * Drives LevelsActivity through Robolectric launches and checks the debug menu it shows: the
 * menu's three toggles and the build info toast behind its positive button. The menu's state lives
 * in static fields of DebugMenu and BuildConfig.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.welnora.finddifference2.GamePrefs;
import com.welnora.finddifference2.LevelsActivity;
import com.welnora.finddifference2.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import config.BuildConfig;

/** The hidden debug menu that the levels screen opens on every seventh launch. */
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {

    @After
    public void tearDown() {
        // Static fields outlive a test, so each is put back to its start value; otherwise the next
        // test would begin partway through the count with toggles already on.
        DebugMenu.launchCount = 0;
        DebugMenu.altScreen = false;
        DebugMenu.overrideNoAds = false;
        BuildConfig.DEBUG = false;
    }

    private static Dialog launch() {
        // setup takes the activity through create, start and resume, and idling the main looper
        // lets anything it posted, such as a dialog, appear.
        Robolectric.buildActivity(LevelsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void seventhLaunchShowsTheTogglesThenTheBuildInfo() throws Exception {
        Context ctx = TestHost.start(Collections.emptyMap());
        // Starting from 5, the next two launches are the sixth and the seventh.
        DebugMenu.launchCount = 5;
        Dialog sixth = launch();
        AlertDialog menu = (AlertDialog) launch();
        assertNotSame(sixth, menu);
        assertTrue(menu.isShowing());

        ListView toggles = menu.getListView();
        // Clicking rows 0, 1 and 2 once each turns DEBUG and altScreen on and leaves ads enabled.
        for (int i = 0; i < 3; i++) toggles.performItemClick(null, i, i);
        assertTrue(BuildConfig.DEBUG);
        assertTrue(DebugMenu.altScreen);
        assertTrue(GamePrefs.getInstance(ctx).isAdsEnabled(ctx));

        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("TEST: true DEBUG: true SDK: " + Build.VERSION.SDK_INT + " BUILD: "
                + ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode, ShadowToast.getTextOfLatestToast());
    }
}
