package com.welnora.finddifference2;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import game.ui.PointCluster;
import gamestate.GameStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Game1ScratchTest {
    @Test
    public void plays() throws Exception {
        System.setProperty("robolectric.createActivityContexts", "true");
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, com.welnora.finddifference2.services.MusicService.class),
                Robolectric.setupService(com.welnora.finddifference2.services.MusicService.class).onBind(new Intent()));
        com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        GamePrefs.loadPreferences(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameSingleActivity.class);
        intent.putExtra("LEVEL_SELECTED", 0);
        intent.putExtra("lv_mode", 0);
        ActivityController<GameSingleActivity> c = Robolectric.buildActivity(GameSingleActivity.class, intent).setup();
        GameSingleActivity a = c.get();
        for (int i = 0; i < 100 && a.getStatus() != GameStatus.PLAYING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("status " + a.getStatus() + " level " + a.getCurrentLevel());
        assertEquals(GameStatus.PLAYING, a.getStatus());
        View board = a.differencesContainer;
        System.out.println("board " + board.getWidth() + "x" + board.getHeight() + " vis " + board.getVisibility());
        View f1 = a.findViewById(R.id.game_diff_frame_first);
        System.out.println("frame1 " + f1.getX() + "," + f1.getY() + " " + f1.getWidth() + "x" + f1.getHeight());
        View c1 = a.findViewById(R.id.game_diff_container_first);
        System.out.println("cont1 " + c1.getWidth() + "x" + c1.getHeight() + " scale " + c1.getScaleX() + " tr " + c1.getTranslationX() + "," + c1.getTranslationY());
        GameModel level = a.getCurrentLevel();
        PointCluster r = (PointCluster) level.getRegions().get(0);
        System.out.println("region centre " + r.getCenterX() + "," + r.getCenterY() + " lives " + level.getLives());
        // tap at the region centre on the first image
        float s = c1.getScaleX();
        float x = f1.getX() + c1.getTranslationX() + r.getCenterX() * s;
        float y = f1.getY() + c1.getTranslationY() + r.getCenterY() * s;
        tap(board, x, y);
        System.out.println("found " + level.countFound() + " flagged " + r.isFlagged());
        tap(board, f1.getX() + 2 + c1.getTranslationX(), f1.getY() + 2 + c1.getTranslationY());
        System.out.println("lives " + level.getLives() + " wrong " + level.getWrongTotal());
        a.findViewById(R.id.game_button_hint).performClick();
        System.out.println("hints " + level.getCorrectTotal());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        System.out.println("lives after 8s " + level.getLives() + " time " + level.getElapsedSeconds());
        // double tap zoom
        long t = SystemClock.uptimeMillis();
        float cx = board.getWidth() / 2f, cy = board.getHeight() / 4f;
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, cx, cy, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, cx, cy, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 130, MotionEvent.ACTION_UP, cx, cy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        System.out.println("scale after double tap " + a.getBoardController().getScale() + " zoomText " + a.zoomText.getText() + " vis " + a.zoomText.getVisibility());
        a.zoomButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        System.out.println("scale after zoom button " + a.getBoardController().getScale());
        // rotate
        android.content.res.Configuration conf = new android.content.res.Configuration(a.getResources().getConfiguration());
        conf.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        org.robolectric.RuntimeEnvironment.setQualifiers("land");
        c.configurationChange(conf);
        for (int i = 0; i < 100 && a.getStatus() != GameStatus.PLAYING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        board = a.differencesContainer;
        f1 = a.findViewById(R.id.game_diff_frame_first);
        c1 = a.findViewById(R.id.game_diff_container_first);
        System.out.println("after rotate " + a.getStatus() + " board " + board.getWidth() + "x" + board.getHeight() + " frame1 " + f1.getX() + "," + f1.getY() + " " + f1.getWidth() + "x" + f1.getHeight() + " found " + level.countFound() + " same level " + (level == a.getCurrentLevel()));
        // find all remaining on the second image
        View f2 = a.findViewById(R.id.game_diff_frame_second);
        View c2 = a.findViewById(R.id.game_diff_container_second);
        for (Object o : level.getRegions()) {
            PointCluster pc = (PointCluster) o;
            if (pc.isFlagged()) continue;
            float s2 = c2.getScaleX();
            tap(board, f2.getX() + c2.getTranslationX() + pc.getCenterX() * s2, f2.getY() + c2.getTranslationY() + pc.getCenterY() * s2);
        }
        System.out.println("won? " + level.getResult() + " status " + a.getStatus());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View finish = a.findViewById(R.id.game_finish_container);
        System.out.println("finish vis " + finish.getVisibility());
        a.finishWithAction(gamestate.LoadAction.NEXT);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 100 && a.getStatus() != GameStatus.PLAYING; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("after next " + a.getStatus() + " level " + a.getLevelNumber() + " finish vis " + finish.getVisibility());
        c.pause();
        System.out.println("status after pause " + a.getStatus());
        a.onContinue();
        a.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("next activity " + shadowOf(a).getNextStartedActivity() + " finishing " + a.isFinishing());
        c.pause().stop().destroy();
    }

    private void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
