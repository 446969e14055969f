/*
 * Drives the pause overlay inside the game activity's view: show makes it visible and, on its
 * first call, wires the toggles and buttons, while hide makes it gone. The activity and the
 * continue listener are reached only through weak references, so each handler reads the activity
 * at click time. Toggle handlers pass the new setting on and show a toast through the board
 * controller. cleanUp drops the references, and reattach binds the panel to a new activity and
 * rewires the buttons.
 */
package com.welnora.finddifference2;

import android.content.Context;
import android.util.Log;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

import analytics.Analytics;

import java.lang.ref.WeakReference;

public class PausePanel {
    public interface ContinueListener {
        void onContinue();
    }

    /**
     * Weak so the panel does not keep the activity alive after it is gone.
     */
    private WeakReference gameRef;

    private ConstraintLayout pauseContainer;
    private WeakReference selfRef;
    /**
     * Set by initButtons so that show wires the buttons only once; reattach ignores it.
     */
    public boolean initialized = false;
    /**
     * True from show until hide.
     */
    public boolean paused = false;

    public PausePanel(GameActivity gameActivity) {
        gameRef = new WeakReference(gameActivity);
        pauseContainer = gameActivity.getGameView().findViewById(R.id.game_pause_container);
        selfRef = new WeakReference(this);
    }

    /**
     * Passes the new music state to the activity and shows a toast naming it; the sound and
     * vibration handlers follow the same pattern.
     */
    private void onMusicToggled(CompoundButton toggleButton, boolean b) {
        GameActivity game = (GameActivity) gameRef.get();
        game.setMusicEnabled(b);
        game.getBoardController().showInfoToast(game, game.getGameContext().getString(b ? R.string.settings_music_active : R.string.settings_music_inactive));
    }

    private void onSoundToggled(CompoundButton toggleButton, boolean b) {
        GameActivity game = (GameActivity) gameRef.get();
        game.setSoundEnabled(b);
        game.getBoardController().showInfoToast(game, game.getGameContext().getString(b ? R.string.settings_sound_active : R.string.settings_sound_inactive));
    }

    private void onVibrationToggled(CompoundButton toggleButton, boolean b) {
        GameActivity game = (GameActivity) gameRef.get();
        VibrationHelper.saveVibrationSetting(b, game.getGameContext());
        game.getBoardController().showInfoToast(game, game.getGameContext().getString(b ? R.string.settings_vibration_active : R.string.settings_vibration_inactive));
    }

    private void onBackLevelsClicked(View view) {
        GameActivity game = (GameActivity) gameRef.get();
        game.onBackPressed();
    }

    /**
     * The click sound plays only when sound is enabled. The listener is reached through a weak
     * reference, so whoever passed it must keep it alive elsewhere.
     */
    private void onContinueClicked(WeakReference continueListenerRef, View view) {
        GameActivity game = (GameActivity) gameRef.get();
        AudioController ac = AudioController.getInstance();
        if (ac.isSoundEnabled(game.getGameContext())) view.playSoundEffect(SoundEffectConstants.CLICK);
        ((ContinueListener) continueListenerRef.get()).onContinue();
    }

    /**
     * A NullPointerException, such as from an activity that has already been collected, is logged
     * and the click is otherwise ignored.
     */
    private void onHelpClicked(View view) {
        try {
            GameActivity game = ((GameActivity) gameRef.get());
            AudioController ac = AudioController.getInstance();
            if (ac.isSoundEnabled(game.getGameContext())) {
                view.playSoundEffect(SoundEffectConstants.CLICK);
            }

            game.showHelp();
        } catch (NullPointerException e) {
            Analytics.logException(e);
            Log.e("onClick: ", " could not set music");
        }
    }

    /**
     * After one call gameRef is null, so a repeated call throws at once and the exception is only
     * logged.
     */
    void cleanUp() {
        try {
            gameRef.clear();
            gameRef = null;
            selfRef.clear();
            selfRef = null;
            pauseContainer.setOnClickListener(null);
            pauseContainer = null;
        } catch (NullPointerException e) {
            Analytics.logException(e);
            Log.e("cleanUp: ", "error pause");
        }
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPhotographyLicenseText(String text){
        TextView license = pauseContainer.findViewById(R.id.game_pause_photography_license_text);
        license.setText(text);
    }
    /**
     * paused is set even when no container was found; the null checks keep show from touching the
     * view after cleanUp.
     */
    public void show(Context context, ContinueListener continueListener) {
        paused = true;
        if (pauseContainer != null) {
            pauseContainer.setVisibility(View.VISIBLE);
        }
        if (!initialized && pauseContainer != null) {
            initButtons(context, continueListener);
        }
    }

    /**
     * Each toggle gets its stored value before its listener is attached, so restoring the state
     * does not run the handler or its toast on a button that had no listener yet.
     */
    public void initButtons(Context context, ContinueListener continueListener) {
        initialized = true;
        //set listeners
        WeakReference continueListenerRef = new WeakReference(continueListener);


        ToggleButton toggleButton_music = pauseContainer.findViewById(R.id.game_pause_toggleButton_music);
        AudioController ac = AudioController.getInstance();
        toggleButton_music.setChecked(ac.isMusicEnabled(context));
        toggleButton_music.setOnCheckedChangeListener((compoundButton, b) -> onMusicToggled(compoundButton, b));

        ToggleButton toggleButton_sound = pauseContainer.findViewById(R.id.game_pause_toggleButton_sound);
        toggleButton_sound.setChecked(ac.isSoundEnabled(context));
        toggleButton_sound.setOnCheckedChangeListener((compoundButton, b) -> onSoundToggled(compoundButton, b));

        ToggleButton toggleButton_vibration = pauseContainer.findViewById(R.id.game_pause_toggleButton_vibration);
        toggleButton_vibration.setChecked(VibrationHelper.isVibrationEnabled());
        toggleButton_vibration.setOnCheckedChangeListener((compoundButton, b) -> onVibrationToggled(compoundButton, b));

        pauseContainer.findViewById(R.id.game_pause_button_back_levels).
                setOnClickListener(view -> onBackLevelsClicked(view));
        pauseContainer.findViewById(R.id.game_pause_continue_touch_area).
                setOnClickListener(view -> onContinueClicked(continueListenerRef, view));

        pauseContainer.findViewById(R.id.game_pause_button_help).
                    setOnClickListener(view -> onHelpClicked(view));

    }

    public void setPhotographyByText(String text){
        TextView by = pauseContainer.findViewById(R.id.game_pause_photography_by_text);
        by.setText(text);
    }

    /**
     * Needs the container, so call it before cleanUp or after reattach.
     */
    public void hide() {
        paused = false;
        pauseContainer.setVisibility(View.GONE);
    }

    /**
     * Takes the given activity, looks the container up again under its root and always rewires the
     * buttons, whatever the value of initialized.
     */
    public void reattach(GameActivity gameActivity, ContinueListener continueListener) {
        // The weak activity reference is replaced before the lookup, so the rewired handlers reach
        // the new activity.
        gameRef = new WeakReference(gameActivity);
        pauseContainer = gameActivity.getGameView().findViewById(R.id.game_pause_container);
        initButtons(gameActivity.getGameContext(), continueListener);
    }
}
