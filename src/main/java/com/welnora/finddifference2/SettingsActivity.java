/*
 * Binds each settings control to the stored value it shows and writes every change back
 * immediately. bindSwitch sets a switch's initial state before attaching its listener, so loading
 * a value never triggers a write. The buttons open the audio theme picker, the rating dialog and a
 * feedback mail chooser, and one of them resets the game statistics.
 */
package com.welnora.finddifference2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

import app.ui.AppUtils;

/**
 * The settings that GamePrefs and AudioController hold: music, sound, vibration, the two-tap
 * confirmation, colour mode, the audio themes, rating, feedback and resetting the statistics.
 */
public class SettingsActivity extends BaseMusicActivity {

    /**
     * Opens the user's mail app with a feedback message to the developers.
     */
    public static void sendFeedbackEmail(Activity activity) {
        // ACTION_SENDTO with a bare mailto: URI limits the chooser to mail apps; the recipient and
        // the subject are added as extras from string resources.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{activity.getString(R.string.settings_feedback_address)});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.settings_feedback_subject));
        // The chooser lets the user pick a mail app each time, titled with the feedback string.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.settings_feedback)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        AudioController audio = AudioController.getInstance();
        GamePrefs prefs = GamePrefs.getInstance(this);
        bindSwitch(R.id.settings_switch_music, audio.isMusicEnabled(this), (b, on) -> setMusicEnabled(on));
        bindSwitch(R.id.settings_switch_sound, audio.isSoundEnabled(this), (b, on) -> setSoundEnabled(on));
        // Loaded before the switch reads isVibrationEnabled, so the switch shows the stored
        // setting.
        VibrationHelper.loadVibrationSetting(this);
        bindSwitch(R.id.settings_switch_vibration, VibrationHelper.isVibrationEnabled(),
                (b, on) -> VibrationHelper.saveVibrationSetting(on, this));
        bindSwitch(R.id.settings_switch_double_tap, prefs.isDoubleTap(this), (b, on) -> prefs.setDoubleTap(on, this));
        bindSwitch(R.id.settings_switch_color_mode, prefs.isColorMode(this), (b, on) -> {
            // the game's finish screen also reads the stored flag, cached under its own name
            prefs.setColorMode(on, this);
            prefs.setColorModeStored(on, this);
        });
        findViewById(R.id.settings_button_theme).setOnClickListener(v -> audio.showThemeSelector(this));
        findViewById(R.id.settings_button_rate).setOnClickListener(v -> LevelsDialogs.showRateDialog(this));
        findViewById(R.id.settings_button_feedback).setOnClickListener(v -> sendFeedbackEmail(this));
        findViewById(R.id.settings_button_reset).setOnClickListener(v -> {
            prefs.resetGameStats(this);
            // The toast is shown after resetGameStats returns, to confirm the reset.
            AppUtils.showToast(this, getString(R.string.settings_stats_reset));
        });
    }

    private void bindSwitch(int id, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        SwitchCompat toggle = findViewById(id);
        // The checked state is set before the listener is attached, so setting the initial value
        // is not saved back or acted on.
        toggle.setChecked(checked);
        toggle.setOnCheckedChangeListener(listener);
    }
}
