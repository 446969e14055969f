/*
 * Shows the life count as an image and refills lives over time. tick counts timeRemaining down
 * while lives are not full. At zero, onTimeExpired adds a life to the current level, restarts the
 * 7000 countdown and refreshes the image. refreshLivesImage sets livesFull from the level's life
 * count, which stops or resumes the countdown. The game is held through a weak reference; cleanUp
 * clears it and the view, after which refreshLivesImage can no longer be used.
 */
package com.welnora.finddifference2;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

import analytics.Analytics;

/**
 * Tracks lives and the timer between lives.
 */
public class LivesIndicator {

    private AppCompatImageView lifeImage;
    private WeakReference gameRef;
    private boolean livesFull;
    /**
     * Countdown to the next life, in the same unit as tick's dt; LevelFlow sets it from the
     * level's saved timer.
     */
    private float timeRemaining;

    public LivesIndicator(GameActivity game, AppCompatImageView lifeImage) {
        this.lifeImage = lifeImage;
        this.gameRef = new WeakReference<>(game);

        this.livesFull = true;
        this.timeRemaining = 7000;
    }

    private void showLivesImage(int livesImage) {
        if (lifeImage != null) {
            // Loads the drawable resource through the application context, without disk caching.
            Glide.with(lifeImage.getContext().getApplicationContext())
                    .load(livesImage)
                    .fitCenter()
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(lifeImage);
        }
    }

    public void onTimeExpired() {
        Reference gRef = gameRef;
        if (gRef == null) {
            return;
        }

        final GameActivity game = (GameActivity) gRef.get();
        if (game == null) {
            return;
        }

        final GameModel currentLevel = game.getCurrentLevel();
        if (currentLevel == null) {
            return;
        }

        currentLevel.incrementLives();
        timeRemaining = 7000;
        refreshLivesImage();
    }

    /**
     * Example: from 7000 with a dt of 16, 437 ticks leave 8 and the 438th reaches -8, so
     * onTimeExpired runs. If no game or level is reachable, the value stays at or below zero and
     * the expiry call repeats on each tick.
     */
    public void tick(float dt) {
        if (!livesFull) {
            if (timeRemaining > 0) {
                timeRemaining -= dt;
            }

            if (timeRemaining <= 0) {
                onTimeExpired();
            }
        }
    }

    void cleanUp(Context context) {
        try {
            Glide.with(context.getApplicationContext()).clear(lifeImage);

            if (lifeImage != null) {
                // Remove any click listeners or references
                lifeImage.setOnClickListener(null);
                lifeImage = null;
            }

            // Only the weak reference object is cleared; the game itself is not touched.
            gameRef.clear();
            gameRef = null;
            lifeImage = null;

        } catch (NullPointerException e) {
            Analytics.logException(e);
            Log.e("cleanUp: ", "error lives");
        }
    }

    public float getTimeRemaining() {
        return timeRemaining;
    }

    public void refreshLivesImage() {
        GameActivity game = (GameActivity) gameRef.get();
        if (game == null) {
            return;
        }

        if (game.isGameDestroyed() || game.isFinishing()) {
            return;
        }

        final GameModel currentLevel = game.getCurrentLevel();
        if (currentLevel == null) {
            return;
        }

        int livesImage;

        // Counts 1 and 2 show their images and keep the countdown running, 3 marks lives full and
        // stops it, and any other count shows the empty image.
        switch (currentLevel.getLives()) {
            case 1:
                livesFull = false;
                livesImage = R.drawable.lives_1;
                break;
            case 2:
                livesFull = false;
                livesImage = R.drawable.lives_2;
                break;
            case 3:
                // When lives were already full, nothing is reloaded. Because the constructor
                // starts with livesFull true, a first refresh at three lives also loads no image.
                if (livesFull) {
                    return;
                }

                livesFull = true;
                livesImage = R.drawable.lives_3;
                break;
            default:
                livesFull = false;
                livesImage = R.drawable.lives_0;
                break;
        }

        showLivesImage(livesImage);
    }

    public void resetTimeRemaining() {
        timeRemaining = 7000;
    }

    public void setTimeRemaining(float time) {
        this.timeRemaining = time;
    }

    public void setLifeImage(AppCompatImageView lifeImage) {
        this.lifeImage = lifeImage;
        refreshLivesImage();
    }
}
