/*
 * Runs an online match on top of GameActivity's play loop and mirrors both players' progress
 * through a shared Realtime Database room. onCreate spends a life, wires the emoticon button and
 * subscribes to the room at rooms/<matchKey>. Every room change is folded into the current level's
 * ProgressInfo by onRoomChanged. This player's own entry, keyed by the signed-in uid, is rewritten
 * by publishProgress after a level starts and after every board tap. onDestroy detaches the
 * listener and deletes that entry, which is what the opponent's screen reads as this player
 * leaving.
 */
package com.welnora.finddifference2;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.HashMap;
import java.util.Map;

import gamestate.GameStatus;

/**
 * The game screen for an online match. Started with "lv_mode" = Online, "PLAYER_ID" (the online
 * level number the match plays) and "MATCH_SELECTED" (the room key). Starting a match uses one
 * online life. The emoticon button opens the emoticon picker; the chosen emoticon shows by the
 * button. Each player keeps its progress (name, found, lives used) at rooms/<room key>/<uid> in the
 * database; the opponent's entry fills the ProgressInfo the finish screen reads.
 */
public class GameOnlineActivity extends GameActivity {
    /**
     * Room key from the MATCH_SELECTED extra; both players write their entries under rooms/<this
     * key>.
     */
    String matchKey;
    EmoticonOverlay emoticonOverlay;
    /**
     * Signed-in user's id; it names this player's child in the room and is how onRoomChanged tells
     * the opponent's entry apart.
     */
    String uid;
    DatabaseReference room;
    /**
     * Kept so that onRoomChanged and onDestroy can detach exactly the listener that was
     * registered.
     */
    ValueEventListener roomListener;

    @Override
    protected void readExtras(Intent intent) {
        // The mode is fixed to Online here, and the PLAYER_ID extra is read as the level number
        // the match plays.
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
        // One online life is spent every time onCreate runs.
        LifeTimer.consumeLife(this);
        setUpEmoticonButton();
        uid = FirebaseAuth.getInstance().getUid();
        room = FirebaseDatabase.getInstance().getReference("rooms/" + matchKey);
        // addValueEventListener returns the listener it was given, and that listener is kept for
        // removal; it fires once with the current room and again on every change.
        roomListener = room.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                onRoomChanged(snapshot);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    /**
     * The opponent's entry: a higher found count plays the opponent sound; an entry that was seen
     * and is gone while this player still plays means the opponent left.
     */
    private void onRoomChanged(DataSnapshot snapshot) {
        // Until a level with progress exists there is nothing to fill, so snapshots that arrive
        // earlier are dropped.
        GameModel.ProgressInfo progress = currentLevel == null ? null : currentLevel.getProgress();
        if (progress == null) return;
        DataSnapshot opponent = null;
        // Every child whose key differs from uid is taken in turn, so with two players the single
        // other entry is the opponent.
        for (DataSnapshot player : snapshot.getChildren()) {
            if (!player.getKey().equals(uid)) opponent = player;
        }
        if (opponent == null) {
            // Only onRoomChanged sets the subtitle, and it sets it from an opponent entry, so a
            // non-empty subtitle proves an opponent was seen. A match that has just started, with
            // no opponent yet, is therefore not treated as one the opponent left.
            if (!progress.subtitle.isEmpty() && status != GameStatus.END) {
                // Detached first so that later room changes cannot raise the dialog a second time.
                room.removeEventListener(roomListener);
                ErrorDialogs.showUserLeftError(this, (dialog, which) -> returnToLevels());
            }
            return;
        }
        int found = opponent.child("found").getValue(Integer.class);
        // This is compared before setCompleted overwrites the old count: a change from 3 found to
        // 4 plays the sound once, and a repeated snapshot still showing 4 does not.
        if (found > progress.completed) AudioController.getInstance().playOpponentSound(this);
        progress.setSubtitle(opponent.child("name").getValue(String.class));
        progress.setCompleted(found);
        // The total receives the opponent's "lives" field, which publishProgress fills with the
        // wrong-tap count.
        progress.setTotal(opponent.child("lives").getValue(Integer.class));
    }

    /**
     * setValue replaces the whole node, so the name, found count and wrong-tap count always come
     * from the same moment. This write also fires this screen's own listener, where the uid check
     * skips it.
     */
    private void publishProgress() {
        if (currentLevel == null || currentLevel.getProgress() == null) return;
        Map<String, Object> player = new HashMap<>();
        player.put("name", currentLevel.getProgress().title);
        player.put("found", currentLevel.countFound());
        player.put("lives", currentLevel.getWrongTotal());
        room.child(uid).setValue(player);
    }

    @Override
    public void onLevelStarted() {
        super.onLevelStarted();
        publishProgress();
    }

    @Override
    void onBoardTap(int x, int y) {
        super.onBoardTap(x, y);
        // Published after every tap, whether it hits or misses, because a tap can change either
        // the found count or the wrong-tap count.
        publishProgress();
    }

    private void setUpEmoticonButton() {
        final View button = findViewById(R.id.game_button_emoticons);
        button.setVisibility(View.VISIBLE);
        // The picker calls back into showEmoticon with the emoticon that was chosen.
        button.setOnClickListener(v -> emoticonOverlay.showEmoticonsBox(this, gameLayout, button, this::showEmoticon));
    }

    private void showEmoticon(int emoticon) {
        View button = findViewById(R.id.game_button_emoticons);
        int[] position = new int[2];
        button.getLocationOnScreen(position);
        // The sticker is centred horizontally on the button, and its y is two button heights below
        // the button's top. For example, a button at y 100 that is 40 tall places the sticker at
        // 180, which is 40 below the button's bottom edge.
        emoticonOverlay.showEmoticonSticker(true, this, gameLayout, position[0] + button.getWidth() / 2, position[1] + button.getHeight() * 2, emoticon);
    }

    /**
     * The finish screen reads the match's progress: this player's name in its title, the
     * opponent's name, found count and lives used from the room.
     */
    @Override
    public void setCurrentLevel(GameModel level) {
        // Only a level without progress gets a new ProgressInfo, so setting the same level again
        // keeps the opponent data already collected.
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
        room.removeEventListener(roomListener);
        // Deleting this entry makes the opponent's onRoomChanged find no opponent, which it
        // reports as this player having left.
        room.child(uid).removeValue();
        emoticonOverlay.cleanUp();
        super.onDestroy();
    }
}
