/*
 * Runs the app once outside the test suite. main runs the Launch class through JUnit so that
 * Robolectric provides the Android environment. Launch starts the level server and the app's host
 * configuration, builds LevelsActivity and waits for background image loads. It then prints every
 * visible text and draws the window into a PNG.
 */
package com.welnora.finddifference2;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;


import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app in its host, Robolectric, with the level server stand-in on this machine:
 * launches LevelsActivity as Android launches the app,
 * prints the texts the screen shows and saves a screenshot to target/app-screen.png.
 * Run with: mvn -B -ntp -q test-compile exec:java
 */
public class AppRunner {
    public static void main(String[] args) {
        // as surefire's argLine sets for the tests: the game screen reads its activity's display
        System.setProperty("robolectric.createActivityContexts", "true");
        // Running the Robolectric-annotated class through JUnit is what gives this plain Java
        // entry point an Android environment.
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit status is 0 only when the launch test passed, so a calling script can check the
        // run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {
        @Test
        public void launch() throws Exception {
            // the level server on this machine, serving the daily and online level files
            levelserver.LevelServer server = levelserver.LevelServer.start(new File("src/test/resources"), 0);
            // The configured URLs are built from baseUrl, so they follow whatever address the
            // server actually took.
            TestHost.start(java.util.Map.of("daily_api", server.baseUrl() + "/daily/daily.xml",
                    "online_url", server.baseUrl() + "/online"));
            // the store's listing of the no-ads product, as Play would serve it
            com.android.billingclient.api.BillingClient.setStoreListing(LevelsActivity.NO_ADS_PRODUCT, "Plays without ads", "1,99 EUR");
            LevelsActivity activity = Robolectric.buildActivity(LevelsActivity.class).setup().get();
            for (int i = 0; i < 20; i++) { // the thumbnails arrive from Glide's threads
                // Twenty rounds of 50 ms give background loads about a second of real time, and
                // each round then runs what they posted to the main looper.
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("The screen shows:");
            printTexts(root);
            // The bitmap matches the laid-out decor view, so the PNG shows the whole window at its
            // measured size.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File out = new File("target/app-screen.png");
            try (FileOutputStream stream = new FileOutputStream(out)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            System.out.println("Screenshot: " + out.getAbsolutePath());
            server.stop();
        }

        private static void printTexts(View view) {
            // An invisible view hides its whole subtree, so the recursion stops there; empty texts
            // are skipped.
            if (view.getVisibility() != View.VISIBLE) return;
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                System.out.println("  " + ((TextView) view).getText());
            }
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
            }
        }
    }
}
