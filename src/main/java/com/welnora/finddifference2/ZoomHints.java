/*
 * Keeps one marker view per board and places it at each pinch. update inflates the marker the
 * first time, or when the given board is not its parent, then centres it on the point, shows it
 * fully opaque and starts the fade. release stops the fade and forgets the view.
 */
package com.welnora.finddifference2;

import android.view.LayoutInflater;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.AppUtils;

/**
 * Marks the point a pinch zooms about: a small marker on the board at (x, y), in the board
 * layout's coordinates, that fades out. It is inflated once and moved on later calls.
 */
public class ZoomHints {
    private View marker;

    void update(GameActivity game, ConstraintLayout boardLayout, int x, int y) {
        // A board the marker is not in, such as a newly built board, gets a fresh marker.
        if (marker == null || marker.getParent() != boardLayout) {
            marker = LayoutInflater.from(game.getGameContext()).inflate(R.layout.game_sticker_mark, boardLayout, false);
            boardLayout.addView(marker);
        }
        // The marker is 20dp square; this centres it on the point.
        int half = AppUtils.dpToPx(game.getGameContext(), 20) / 2;
        // Cancelling first stops an earlier fade from running on over the new position and alpha.
        marker.animate().cancel();
        // On a 3x screen 20dp is 60px, so half is 30, and a point at x = 100 puts the marker's
        // left edge at 70.
        marker.setTranslationX(x - half);
        marker.setTranslationY(y - half);
        marker.setAlpha(1f);
        marker.setVisibility(View.VISIBLE);
        marker.animate().alpha(0f).setDuration(750);
    }

    void release() {
        if (marker != null) {
            marker.animate().cancel();
            marker = null;
        }
    }
}
