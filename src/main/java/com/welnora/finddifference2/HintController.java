/*
 * Keeps the cooldown between hints and draws the hint circle on both pictures. showHint spends a
 * hint and restarts the wait at HINT_DELAY_MS. tick, driven by the game clock, counts the wait
 * down. restoreProgress and getProgress load and save the remaining wait with the level. The two
 * HintImage views are reused for as long as their containers stay the same.
 */
package com.welnora.finddifference2;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import game.ui.HintImage;
import game.ui.PointCluster;

/**
 * The hint controller. A hint circles the area of a random difference not found yet, on both
 * pictures, and counts as a hint used. The next hint waits HINT_DELAY_MS of play. The wait left is
 * the level's saved hint progress (GameModel hintWaitMs, the re_hints_time column): 0 means a hint
 * is available.
 */
public class HintController {
    /**
     * The wait is in milliseconds and is set into progress, which tick then lowers.
     */
    static final float HINT_DELAY_MS = 15000f;

    /**
     * Written by LevelFlow on the executor while a level loads, read on the UI thread.
     */
    private volatile float progress = 0;
    private HintImage firstHint;
    private HintImage secondHint;

    /**
     * Shows a hint when one is available and a difference remains.
     */
    void showHint(GameActivity game, GameBoardController controller, ConstraintLayout differencesContainer) {
        final GameModel level = game.getCurrentLevel();
        // A null level, no remaining difference, or a wait still running all return before
        // anything changes, so no hint is spent.
        if (level == null || !level.hasRemaining() || !isHintAvailable()) {
            return;
        }
        final PointCluster target = level.pickRandomRemaining();
        firstHint = obtainHint(game, firstHint, controller.firstContainer, 0);
        secondHint = obtainHint(game, secondHint, controller.secondContainer, 1);
        firstHint.show(target.getCenterX(), target.getCenterY());
        secondHint.show(target.getCenterX(), target.getCenterY());
        // Both pictures use the first hint's offset, so the circles match.
        final int size = target.getRadius() * 2;
        place(firstHint.getImage(), firstHint, size);
        // The second circle takes its target and offset from firstHint, so it lands at the same
        // spot as the first.
        place(secondHint.getImage(), firstHint, size);

        level.recordHintUsed();
        AudioController.getInstance().playHintSound(game.getGameContext());
        progress = HINT_DELAY_MS;
        game.updateControls();
    }

    /**
     * The hint image lives in an image container, so its position is in image pixels. A container
     * of an earlier layout gets a new image.
     */
    private HintImage obtainHint(GameActivity game, HintImage hint, FrameLayout container, int index) {
        if (hint == null || hint.getView() != container) {
            ImageView image = (ImageView) LayoutInflater.from(game.getGameContext()).inflate(R.layout.game_hint_star, container, false);
            container.addView(image);
            hint = new HintImage(index, image, container);
        }
        return hint;
    }

    /**
     * The circle is size wide and its centre lies up to a quarter of size away from the
     * difference's centre, so the difference is inside it but not at its middle.
     */
    private static void place(ImageView image, HintImage offsetFrom, int size) {
        image.setLayoutParams(new FrameLayout.LayoutParams(size, size));
        // With a target x of 200, an offset x of 1 and a size of 60, the left edge is at 200 + 15
        // - 30 = 185, which puts the circle's centre at 215.
        image.setX(offsetFrom.getTargetX() + offsetFrom.getOffsetX() * size / 4f - size / 2f);
        image.setY(offsetFrom.getTargetY() + offsetFrom.getOffsetY() * size / 4f - size / 2f);
        image.bringToFront();
    }

    public boolean isHintAvailable() {
        // Zero and negative values both mean ready, because tick can overshoot below zero.
        return progress <= 0;
    }

    /**
     * Counts the wait down by one clock tick. Returns true on the tick that makes a hint
     * available.
     */
    boolean tick(float elapsedMillis) {
        if (progress <= 0) {
            return false;
        }
        // A wait of 100 and a tick of 160 leave -60 and return true; the next call then returns
        // false at the first check.
        progress -= elapsedMillis;
        return progress <= 0;
    }

    /**
     * Play begins: the wait resumes with the clock and a hint of an earlier level is removed.
     */
    void start() {
        if (firstHint != null) {
            firstHint.hideCompletely();
        }
        if (secondHint != null) {
            secondHint.hideCompletely();
        }
    }

    void restoreProgress(float progress) {
        this.progress = progress;
    }

    float getProgress() {
        // Clamped so that an overshoot is saved as 0 rather than as a negative wait.
        return Math.max(progress, 0);
    }

    void reset() {
        // Makes a hint available immediately.
        progress = 0;
    }
}
