package com.welnora.finddifference2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;

/**
 * The game screen for an online match. Started with "lv_mode" = Online, "PLAYER_ID" (the online
 * level number the match plays) and "MATCH_SELECTED" (the room key). Starting a match uses one
 * online life. The emoticon button opens the emoticon picker; the chosen emoticon shows by the
 * button.
 */
public class GameOnlineActivity extends GameActivity {
    String matchKey;
    EmoticonOverlay emoticonOverlay;

    @Override
    protected void readExtras(Intent intent) {
        gameMode = GameModel.GameMode.Online;
        levelNumber = intent.getIntExtra("PLAYER_ID", 0);
        matchKey = intent.getStringExtra("MATCH_SELECTED");
    }

    @Override
    protected int getFinishLayout() {
        return R.layout.game_finish_online;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emoticonOverlay = new EmoticonOverlay();
        LifeTimer.consumeLife(this);
        setUpEmoticonButton();
    }

    private void setUpEmoticonButton() {
        final View button = findViewById(R.id.game_button_emoticons);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(v -> emoticonOverlay.showEmoticonsBox(this, gameLayout, button, this::showEmoticon));
    }

    private void showEmoticon(int emoticon) {
        View button = findViewById(R.id.game_button_emoticons);
        int[] position = new int[2];
        button.getLocationOnScreen(position);
        emoticonOverlay.showMissSticker(true, this, gameLayout, position[0] + button.getWidth() / 2, position[1] + button.getHeight() * 2, emoticon);
    }

    /**
     * The finish screen reads the match's progress: this player's name in its title. The
     * opponent's name, found count and lives stay at their defaults.
     */
    @Override
    public void setCurrentLevel(GameModel level) {
        if (level != null && level.getProgress() == null) {
            GameModel.ProgressInfo progress = new GameModel.ProgressInfo();
            progress.setTitle(UserRepository.getUserName(FirebaseAuth.getInstance().getCurrentUser()));
            level.setProgress(progress);
        }
        super.setCurrentLevel(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The picker and the stickers belonged to the old layout.
        emoticonOverlay.cleanUp();
        emoticonOverlay = new EmoticonOverlay();
        setUpEmoticonButton();
    }

    @Override
    protected void onDestroy() {
        emoticonOverlay.cleanUp();
        super.onDestroy();
    }
}
