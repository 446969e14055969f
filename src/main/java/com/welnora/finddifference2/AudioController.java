package com.welnora.finddifference2;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import analytics.Analytics;
import com.welnora.finddifference2.services.MusicService;

/**
 * This controller is a singleton that will act as gateway
 * to load, play and control the audio sound effects
 * and background music
 *
 * This class will use a {@link GamePrefs} to check if the
 * user is enabling (or disabling) the sound and music
 *
 * To select an audio theme, we use the {@link AlertDialog}
 * a dedicated dialog that includes the sound and music themes.
 * A {@link BaseMusicActivity} must be provided
 */
public final class AudioController implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * The field is volatile so another thread never sees the reference before the constructor has
     * finished. The double-checked locking in getInstance depends on this.
     */
    private static volatile AudioController instance = null;
    private Boolean soundEnabled = null;
    private Boolean musicEnabled = null;
    /**
     * Themes
     */
    private static final String[] soundThemes = new String[] {
            "Classic", "Relax", "Kids"
    };
    private static final String[] musicThemes = new String[] {
            "Classic", "Relax"
    };

    /**
     * Blocks any other classes to access this constructor
     */
    private AudioController(){ }

    /**
     * Effectively play the sound
     * @param context Any {@link Context}
     * @param resource The sound's raw resource id
     */
    private void playSound(Context context, int resource) {
        //first time load - just to be sure
        if (soundEnabled == null) {
            this.loadSettings(context);
        }

        // soundEnabled is filled in just above, so the unboxing here relies on loadSettings having
        // set a non-null value.
        if (soundEnabled) {
            try {
                // Each effect gets its own MediaPlayer, and the listeners below release it. A
                // failure anywhere in this block, including a null player from create, is logged
                // and the sound is skipped.
                MediaPlayer player = MediaPlayer.create(context, resource);
                player.setOnCompletionListener(this);
                player.setOnErrorListener(this);
                player.setOnPreparedListener(AudioController::startPlayback);
                player.setLooping(false);
                player.setVolume(100, 100);
                player.start();
            }
            catch (Exception ex) {
                Analytics.logException(ex);
                Log.e("AudioController", ex.getMessage(), ex);
            }
        }
    }

    /**
     * Single source of instance
     * @return A never null {@link AudioController} instance
     */
    public static AudioController getInstance() {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating an instance.
        if (AudioController.instance == null) {
            synchronized (AudioController.class) {
                if (AudioController.instance == null) {
                    AudioController.instance = new AudioController();
                }
            }
        }

        return AudioController.instance;
    }

    /**
     * Callback
     * @param player nullable
     */
    private static void startPlayback(MediaPlayer player) {
        if (player != null) {
            player.start();
        }
    }

    private void selectPreviousMusicTheme(Context context, BaseMusicActivity baseMusicActivity, AppCompatTextView themeName, View view) {
        int previousTheme = GamePrefs.getInstance(context).getMusicTheme(context) - 1;
        // Going back from the first theme wraps to the last. With two music themes, 0 - 1 = -1
        // becomes 1.
        if (previousTheme < 0) previousTheme = musicThemes.length - 1;
        this.applyMusicTheme(baseMusicActivity.getMusicService(), context, previousTheme);
        themeName.setText(musicThemes[previousTheme]);
    }

    private void selectNextMusicTheme(Context context, BaseMusicActivity baseMusicActivity, AppCompatTextView themeName, View view) {
        int nextTheme = GamePrefs.getInstance(context).getMusicTheme(context) + 1;
        // Going forward from the last theme wraps to the first. With two music themes, 1 + 1 = 2
        // becomes 0.
        if (nextTheme >= musicThemes.length) nextTheme = 0;
        this.applyMusicTheme(baseMusicActivity.getMusicService(), context, nextTheme);
        themeName.setText(musicThemes[nextTheme]);
    }

    private void selectPreviousSoundTheme(Context context, AppCompatTextView themeName, View view) {
        int previousTheme = GamePrefs.getInstance(context).getSoundTheme(context) - 1;
        // With three sound themes, going back from 0 wraps to index 2.
        if (previousTheme < 0) previousTheme = soundThemes.length - 1;
        this.applySoundTheme(context, previousTheme);
        themeName.setText(soundThemes[previousTheme]);
    }

    private void selectNextSoundTheme(Context context, AppCompatTextView themeName, View view) {
        int nextTheme = GamePrefs.getInstance(context).getSoundTheme(context) + 1;
        // With three sound themes, going forward from 2 wraps to index 0.
        if (nextTheme >= soundThemes.length) nextTheme = 0;
        this.applySoundTheme(context, nextTheme);
        themeName.setText(soundThemes[nextTheme]);
    }

    private static void noOpClick(DialogInterface dialogInterface, int which) {
        // do nothing
    }

    /*** SOUND PLAYERS ***/

    private void onThemeDialogShown(BaseMusicActivity baseMusicActivity, AlertDialog dialog, DialogInterface dialogInterface) {
        this.setupSoundSelector(baseMusicActivity, dialog);
        this.setupMusicSelector(baseMusicActivity, dialog);
    }

    /**
     * Sound theme index 0 picks the def_ files and 1 picks the rel_ files. Any other value falls
     * through to the kid_ files. The other themed play methods follow the same rule.
     */
    void playLoseSound(Context context) {
        int theme = GamePrefs.getInstance(context)
                .getSoundTheme(context);

        int resource;
        if (theme == 0) resource = R.raw.def_loose;
        else if (theme == 1) resource  = R.raw.rel_loose;
        else resource = R.raw.kid_loose;

        this.playSound(context, resource);
    }

    void playMissSound(Context context) {
        int theme = GamePrefs.getInstance(context)
                .getSoundTheme(context);

        int resource;
        if (theme == 0) resource = R.raw.def_miss;
        else if (theme == 1) resource  = R.raw.rel_miss;
        else resource = R.raw.kid_miss;

        this.playSound(context, resource);
    }

    void playOpponentSound(Context context) {
        // This sound is the same in every theme.
        this.playSound(context, R.raw.all_opponent_sound);
    }

    void playWinSound(Context context) {
        int theme = GamePrefs.getInstance(context)
                .getSoundTheme(context);

        int resource;
        if (theme == 0) resource = R.raw.def_win;
        else if (theme == 1) resource = R.raw.rel_win;
        else resource = R.raw.kid_win;

        this.playSound(context, resource);
    }

    /**
     * The cached flag and the preference are updated together, so isMusicEnabled agrees with what
     * is stored without a reload.
     */
    void setMusicEnabled(boolean enabled, Context context) {
        this.musicEnabled = enabled;
        GamePrefs.getInstance(context)
                .setMusicEnabled(enabled, context);
    }

    /**
     * Setup a music theme selector using the given {@code layout}
     * @param baseMusicActivity Activity providing the context and the music service
     * @param layout Dialog holding the selector views
     */
    public void setupMusicSelector(BaseMusicActivity baseMusicActivity, AlertDialog layout) {
        // The stored music theme must be 0 or 1, since it indexes musicThemes directly. Any other
        // value throws out of bounds.
        AppCompatImageView selectorPrevious = layout.findViewById(R.id.settings_theme_music_selector_previous);
        AppCompatImageView selectorNext = layout.findViewById(R.id.settings_theme_music_selector_next);
        AppCompatTextView themeName = layout.findViewById(R.id.settings_theme_music_selector_text);
        Context context = baseMusicActivity.getApplicationContext();
        // set current theme
        themeName.setText(musicThemes[GamePrefs.getInstance(context).getMusicTheme(context)]);

        // attach previous and next listener
        selectorPrevious.setOnClickListener(view ->
                this.selectPreviousMusicTheme(context, baseMusicActivity, themeName, view));
        selectorNext.setOnClickListener(view ->
                this.selectNextMusicTheme(context, baseMusicActivity, themeName, view));
    }

    /**
     * This keeps the cached flag and the stored preference in step, as setMusicEnabled does.
     */
    void setSoundEnabled(boolean enabled, Context context) {
        this.soundEnabled = enabled;
        GamePrefs.getInstance(context).setSoundEnabled(enabled, context);
    }

    /**
     * Setup a sound theme selector using the given {@code dialog}
     * @param baseMusicActivity Activity providing the context
     * @param dialog Dialog holding the selector views
     */
    public void setupSoundSelector(BaseMusicActivity baseMusicActivity, AlertDialog dialog) {
        // The stored sound theme must be 0, 1 or 2 to index soundThemes.
        AppCompatImageView selectorPrevious = dialog.findViewById(R.id.settings_theme_sound_selector_previous);
        AppCompatImageView selectorNext = dialog.findViewById(R.id.settings_theme_sound_selector_next);
        AppCompatTextView themeName = dialog.findViewById(R.id.settings_theme_sound_selector_text);
        Context context = baseMusicActivity.getApplicationContext();

        // set current theme
        themeName.setText(soundThemes[GamePrefs.getInstance(context).getSoundTheme(context)]);

        // attach previous and next listener
        selectorPrevious.setOnClickListener(view ->
                this.selectPreviousSoundTheme(context, themeName, view));
        selectorNext.setOnClickListener(view ->
                this.selectNextSoundTheme(context, themeName, view));
    }

    /** THEMES **/

    /**
     * Display a dialog allowing the user to select to sound and music theme.
     */
    public void showThemeSelector(BaseMusicActivity baseMusicActivity) {
        try {
            String title = baseMusicActivity.getResources()
                    .getString(R.string.settings_audio_theme_message);

            String ok = baseMusicActivity.getResources()
                    .getString(R.string.button_ok);

            LayoutInflater li = baseMusicActivity.getLayoutInflater();
            // The parent is passed only to supply layout params. attachToRoot is false because
            // setView adds the view to the dialog.
            View dv = li.inflate(
                    R.layout.settings_theme_selector,
                    baseMusicActivity.findViewById(R.id.activity_settings),
                    false);

            // prepare dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(baseMusicActivity, R.style.DialogTheme);
            // Theme changes are applied as soon as an arrow is clicked, so OK has nothing left to
            // save. Clicking it just dismisses the dialog.
            DialogInterface.OnClickListener onPositiveListener = (dialogInterface, i) ->
                    AudioController.noOpClick(dialogInterface,i)
            ;
            builder.setTitle(title)
                    .setView(dv)
                    .setPositiveButton(ok, onPositiveListener)
                    .setCancelable(true);

            // add dialog listeners
            AlertDialog alertDialog = builder.create();
            // The listener is attached before show() so that it fires on this first display.
            alertDialog.setOnShowListener(dialogInterface ->
                    this.onThemeDialogShown(baseMusicActivity, alertDialog, dialogInterface));
            alertDialog.show();
        }
        catch (Exception ex) {
            Analytics.logException(ex);
            Log.e("themeSelector: ", "error trying to show theme");
            ErrorDialogs.showGenericError(baseMusicActivity.getApplicationContext());
            ex.printStackTrace();
        }
    }

    /**
     * Stores the music theme and lets the running service switch to it
     * @param mService Running music service, may be null
     * @param context Any {@link Context}
     * @param theme Theme to be applied
     */
    public void applyMusicTheme(MusicService mService, Context context, int theme) {
        // set new theme
        GamePrefs.getInstance(context).setMusicTheme(theme, context);

        // With no running service, only the stored preference changes.
        if (mService != null) mService.changeMusicTheme();

    }

    /**
     *
     * @param theme Theme to be applied
     */
    public void applySoundTheme(Context context, int theme) {
        // simply update pref sound theme
        GamePrefs.getInstance(context).setSoundTheme(theme, context);
    }

    /**
     * This only ever disables music and sound, when the ringer is silent or vibrating. A normal
     * ringer leaves the stored settings as they are. Because the change goes through the setters,
     * it is also written to preferences.
     */
    public void checkSilenceMode(Context context) {
        int ringerMode;
        AudioManager am = null;

        try {
            am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        catch (Exception ex) {
            Analytics.logException(ex);
            Log.e("checkSilenceMode: ", "could not get audio service");
        }

        if (am != null) {
            try {
                ringerMode = am.getRingerMode();

                // set false to music and sound when silent or vibrating
                if (ringerMode == AudioManager.RINGER_MODE_SILENT ||
                        ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    AudioController.getInstance()
                            .setMusicEnabled(false, context);
                    AudioController.getInstance()
                            .setSoundEnabled(false, context);
                }
            }
            catch (java.lang.NullPointerException ex) {
                Analytics.logException(ex);
                Log.e("checkSilenceMode: ", "error setting ringer mode");
            }
        }
    }

    /**
     * Music theme 0 selects the def_ track, and any other value selects the rel_ track.
     */
    public int getBackgroundThemeRes(Context context) {
        int theme = GamePrefs.getInstance(context).getMusicTheme(context);
        return theme == 0
                ? R.raw.def_background_theme
                : R.raw.rel_background_theme;
    }

    /**
     * Returns if the music is enabled or not
     * @param context Any {@link Context}
     * @return True if the music loop is enabled
     */
    public boolean isMusicEnabled(Context context) {
        // While nothing is cached, this reads the preference on every call without filling the
        // cache. Only loadSettings and the setters fill it.
        if (musicEnabled == null) {
            return GamePrefs.getInstance(context).isMusicEnabled(context);
        }
        else return musicEnabled;
    }

    /**
     * Returns if the sound is enabled or not
     * @param context Any {@link Context}
     * @return True if the sound effects are enabled (click)
     */
    public boolean isSoundEnabled(Context context) {
        if (soundEnabled == null) {
            return GamePrefs.getInstance(context).isSoundEnabled(context);
        }
        else return soundEnabled;
    }

    /** MediaPlayer handler **/

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != null) {
            try {
                // This runs when a one-shot effect ends. It frees the player that playSound
                // created for it.
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            catch (Exception ex) {
                Analytics.logException(ex);
                Log.e("AudioController", ex.getMessage(), ex);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.reset();
                mediaPlayer.release();
            }
            catch (Exception ex) {
                Analytics.logException(ex);
                Log.e("AudioController", ex.getMessage(), ex);
            }
        }

        // Returning false reports the error as not handled.
        return false;
    }

/** INITIALIZATION **/

    public void loadSettings(Context context) {
        this.soundEnabled = GamePrefs.getInstance(context).isSoundEnabled(context);
        this.musicEnabled = GamePrefs.getInstance(context).isMusicEnabled(context);
    }

    void playFoundSound(Context context) {
        int theme = GamePrefs.getInstance(context)
                .getSoundTheme(context);

        int resource;
        if (theme == 0) resource = R.raw.def_found;
        else if (theme == 1) resource  = R.raw.rel_found;
        else resource = R.raw.kid_found;

        this.playSound(context, resource);
    }

    void playDifferenceSound(Context context) {
        int theme = GamePrefs.getInstance(context)
                .getSoundTheme(context);

        int resource;
        if (theme == 0) resource = R.raw.def_difference;
        else if (theme == 1) resource  = R.raw.rel_difference;
        else resource = R.raw.kid_difference;

        this.playSound(context, resource);
    }

    void playHintSound(Context context) {
        int theme = GamePrefs.getInstance(context)
                .getSoundTheme(context);

        int resource;
        if (theme == 0) resource = R.raw.def_hint;
        else if (theme == 1) resource  = R.raw.rel_hint;
        else resource = R.raw.kid_hint;

        this.playSound(context, resource);
    }

    void playClickSound(Context context, View view) {
        if (soundEnabled == null) {
            this.loadSettings(context);
        }

        if (soundEnabled) {
            // This plays the system click through the view, so the view's own sound-effects
            // setting also applies.
            view.playSoundEffect(SoundEffectConstants.CLICK);
        }
    }
}
