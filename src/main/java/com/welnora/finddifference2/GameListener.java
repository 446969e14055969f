/*
 * Callbacks that report changes to the game's mode, title, message text and lock state.
 */
package com.welnora.finddifference2;

public interface GameListener {
    void onModeChanged(GameModel.GameMode mode);
    void onTitleChanged(String title);
    void onMessageChanged(String text);
    void onLockChanged(boolean locked);
}
