/*
 * Sets up the Robolectric application before a test builds any screens, and builds level models in
 * a chosen state. start must run before any screen binds the music service or reads Remote Config.
 */
package com.welnora.finddifference2;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.welnora.finddifference2.services.MusicService;

import exceptions.LevelException;
import game.ui.PointCluster;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * What Android does for the app before its screens run: binds the music service the manifest
 * declares, and (as the app's start does) sets the Remote Config defaults; overrides point
 * settings such as the level server URLs at this machine.
 */
public final class TestHost {
    private TestHost() {
    }

    public static Application start(Map<String, Object> remoteConfig) {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric answers a bind to the MusicService component with this binder, which comes
        // from a service it creates and binds here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicService.class),
                Robolectric.setupService(MusicService.class).onBind(null));
        FirebaseApp.initializeApp(app);
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        // The test's map is applied after the app's XML defaults, so its entries are the ones set
        // last.
        FirebaseRemoteConfig.getInstance().setDefaultsAsync(remoteConfig);
        return app;
    }

    /** A level of the mode with its first found differences flagged and its medal; won when all are found. */
    static GameModel level(Context ctx, GameModel.GameMode mode, int id, int found, int medal) throws LevelException {
        GameModel level = GamePrefs.getInstance(ctx).loadGame(id, ctx, mode);
        // Flags the first found regions, capped at the region count, so a found larger than the
        // count flags all of them.
        for (int i = 0; i < Math.min(found, level.getRegionCount()); i++) {
            ((PointCluster) level.getRegions().get(i)).setFlagged(true);
        }
        level.setBonus(medal);
        // checkWin runs after the flags and the medal are set, so it sees the level's final state.
        level.checkWin();
        return level;
    }
}
