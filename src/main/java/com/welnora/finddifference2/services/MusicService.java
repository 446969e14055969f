/*
 * Owns one looping MediaPlayer for the background music. Activities start and bind the service,
 * then call resumeMusic and pauseMusic through the binder. changeMusicTheme and onDestroy release
 * the player, so the next resume builds it again from the current theme.
 */
package com.welnora.finddifference2.services;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.welnora.finddifference2.AudioController;

/**
 * Plays the looping background track of the music theme while music is enabled. Started and bound
 * by BaseMusicActivity.
 */
public class MusicService extends Service {
    private final IBinder binder = new ServiceBinder();
    private MediaPlayer player;

    /**
     * Returned from onBind, so a bound client can call the service's methods directly.
     */
    public class ServiceBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        resumeMusic();
        // If the system kills the service it is not recreated; music plays again at the next start
        // request.
        return START_NOT_STICKY;
    }

    /**
     * Starts or resumes the track when the music setting is on.
     */
    public void resumeMusic() {
        if (!AudioController.getInstance().isMusicEnabled(this)) return;
        if (player == null) {
            player = MediaPlayer.create(this, AudioController.getInstance().getBackgroundThemeRes(this));
            // MediaPlayer.create returns null when the track cannot be prepared; the field stays
            // null and the next call tries again.
            if (player == null) return;
            player.setLooping(true);
        }
        // Only a player that is not already playing is started, so repeated calls do not restart
        // the track.
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public void pauseMusic() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Loads the track of the stored music theme, playing on if the old one was playing.
     */
    public void changeMusicTheme() {
        boolean playing = player != null && player.isPlaying();
        // The player is released even when paused. If it was playing, resumeMusic creates it again
        // with the new theme's track; otherwise that waits for the next resume.
        releasePlayer();
        if (playing) resumeMusic();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }
}
