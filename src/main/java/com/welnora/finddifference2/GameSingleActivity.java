/*
 * Picks the level for single-player play from the launch intent; all game behaviour is inherited
 * from GameActivity, and this class only maps the extras onto its fields.
 */
package com.welnora.finddifference2;

import android.content.Intent;

/**
 * The game screen for Offline and Daily levels. Started with "LEVEL_SELECTED" (the level or
 * daily level id), "lv_mode" (0 Offline, 1 Daily) and, optionally, "lv_scroll" (the levels
 * screen's scroll position, handed back when returning to it).
 */
public class GameSingleActivity extends GameActivity {

    @Override
    protected void readExtras(Intent intent) {
        // When lv_mode is missing, Offline's code is used.
        gameMode = GameModel.GameMode.fromCode(intent.getIntExtra("lv_mode", GameModel.GameMode.Offline.getCode()));
        levelNumber = intent.getIntExtra("LEVEL_SELECTED", 0);
        scrollPosition = intent.getIntExtra("lv_scroll", 0);
    }
}
