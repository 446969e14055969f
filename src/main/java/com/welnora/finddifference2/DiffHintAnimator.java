/*
 * Flashes a pair of 90-pixel marker views, one in each of two containers, centered on the same
 * point. show passes the cluster's center to showAt. showAt inflates any missing marker once and
 * keeps it for reuse. In normal mode, a 750 ms accelerating animation fades and shrinks both
 * markers, and its listener shows them on start and hides them on end or cancel. In battery-saver
 * mode the markers are shown at a fixed scale and hidden by a delayed main-thread task after one
 * second. The active and powerSave flags tell hide which of the two paths to undo, and release
 * drops the views and animator so the next show inflates new markers.
 */
package com.welnora.finddifference2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewCompat;

import game.ui.PointCluster;
import analytics.Analytics;

public class DiffHintAnimator {
    /**
     * Built only when a marker had to be inflated, bound to that pair of views, and reused by
     * later calls while the views live; release nulls it together with the views, so both are
     * rebuilt together.
     */
    private ValueAnimator animator;

    private AppCompatImageView firstView;
    private AppCompatImageView secondView;
    /**
     * Set when a hint is shown; hideViews clears it, and hide does nothing while it is false.
     */
    private boolean active = false;
    private Handler handler;
    /**
     * Records which path the last showAt took, so hide knows whether to drop the delayed hide task
     * or cancel the animator.
     */
    private boolean powerSave = false;
    /**
     * Delayed hide for the power-save path, kept so a new hint or hide can remove it from handler
     * before it runs.
     */
    private Runnable hideTask;

    /**
     * Maps the animated fraction v in 0..1 to value = 1 - v, so both markers start large and
     * shrink while fading: alpha = value + 0.5 and scale = 1.5 * value + 1. At v = 0 the scale is
     * 2.5 and alpha 1.5; at v = 0.5 they are 1.75 and 1.0; at v = 1 they are 1.0 and 0.5.
     */
    private static void animateFrame(AppCompatImageView co, AppCompatImageView co2, ValueAnimator animation) {
        float value = (Float) animation.getAnimatedValue();
        value = -((value / 1f) - 1f);

        if (co != null) {
            co.setAlpha(value + 0.5f);
            float sc = value * 1.5f + 1f;
            co.setScaleY(sc);
            co.setScaleX(sc);
        }
        if (co2 != null) {
            co2.setAlpha(0.5f + value);
            float sc = value * 1.5f + 1f;
            co2.setScaleY(sc);
            co2.setScaleX(sc);
        }

    }
    /**
     * Runs as the power-save hide task, which is why it also clears active.
     */
    private void hideViews(AppCompatImageView v1, AppCompatImageView v2){
        if(v1!= null) v1.setVisibility(View.GONE);
        if(v2 != null) v2.setVisibility(View.GONE);
        active = false;
    }
    private void showAt(GameActivity ctx, AppCompatImageView v1, AppCompatImageView v2, Point at,FrameLayout container, FrameLayout container2) {
        if(at == null) return;
        // If the previous hint is still running, cancelling fires its cancel listener, which hides
        // the old markers before this one is placed.
        if(animator!=null){animator.cancel();}

        // A new animator is made only here, capturing the current pair of views, so later calls
        // with both views present reuse the existing one.
        if(v1 == null || v2 == null) {

            if(v1 == null) {
                AppCompatImageView co = (AppCompatImageView) LayoutInflater.from(ctx.getGameContext()).inflate(R.layout.game_sticker_remark, container, false);
                firstView = co;
                container.addView(co);
                // 90 by 90 pixels; the -45 offsets below rely on this size to center the marker on
                // the point.
                co.setLayoutParams(new FrameLayout.LayoutParams(90, 90));
                v1 = firstView;
            }
            if(v2 == null) {
                AppCompatImageView co2 = (AppCompatImageView) LayoutInflater.from(ctx.getGameContext()).inflate(R.layout.game_sticker_remark, container2, false);
                secondView = co2;
                container2.addView(co2);
                co2.setLayoutParams(new FrameLayout.LayoutParams(90, 90));
                v2 = secondView;
            }
             AppCompatImageView co = v1;
             AppCompatImageView co2 = v2;
            animator = ValueAnimator.ofFloat(0, 1f);

            animator.addUpdateListener((ValueAnimator animation) ->
            {
                animateFrame(co,co2,animation);
            });
            animator.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if(co!=null) co.setVisibility(View.VISIBLE);
                    if(co2!=null)co2.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ending and cancelling both hide the markers, so a finished or interrupted
                    // hint leaves nothing visible.
                    if(co!=null)co.setVisibility(View.GONE);
                    if(co2!=null)co2.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if(co!=null)co.setVisibility(View.GONE);
                    if(co2!=null)co2.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {}
            });
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(750);
        }
        try {
            // Shifting by half the 90-pixel size centers the marker; for example, a point at (200,
            // 120) moves the marker's top-left to (155, 75) relative to its laid-out position.
            v1.setTranslationX((float) at.x - 45);
            v1.setTranslationY((float) at.y - 45);
            v2.setTranslationX((float) at.x - 45);
            v2.setTranslationY((float) at.y - 45);
            v1.bringToFront();
            v2.bringToFront();
            // Raising z to the largest float, together with bringToFront, draws the markers above
            // their siblings.
            ViewCompat.setTranslationZ(v1, Float.MAX_VALUE);
            ViewCompat.setTranslationZ(v2, Float.MAX_VALUE);
        } catch (Exception e) {
            Log.e("drawDiffFoundVector","error bringing front views");
            Analytics.logException(e);
        }
        PowerManager pm = (PowerManager) ctx.getGameContext().getSystemService(Context.POWER_SERVICE);
        // With battery saver on, no animation runs; the markers are shown at a fixed 1.5x scale
        // and hidden by a main-thread task after 1000 ms.
        if (pm != null && pm.isPowerSaveMode()) {
            powerSave = true;
            // A hide still pending from the previous hint would hide this one early.
            if (handler != null && hideTask != null) handler.removeCallbacks(hideTask);
            handler = new Handler(Looper.getMainLooper());
            AppCompatImageView v1c = v1;
            AppCompatImageView v2c = v2;
            if (v1c != null) {
                v1c.setScaleY(1.5f);
                v1c.setScaleX(1.5f);
                v1c.setVisibility(View.VISIBLE);
            }
            if (v2c != null) {
                v2c.setScaleY(1.5f);
                v2c.setScaleX(1.5f);
                v2c.setVisibility(View.VISIBLE);
            }
            hideTask = () -> {
                hideViews(v1c, v2c);
            };
            active = true;
            handler.postDelayed(hideTask, 1000);
            return;
        }
        // In the normal path, the animator's start listener makes the markers visible and its end
        // listener hides them after 750 ms.
        powerSave = false;
        active = true;
        animator.start();
    }

    /**
     * Ends a running animation first so its end listener hides the markers, then drops the views,
     * animator and handler; the next show inflates fresh markers.
     */
    void release(){
        try {
            firstView = null;
            secondView = null;
            if (animator != null) {
                if (animator.isRunning()) {
                    animator.end();
                }
                animator.cancel();
                animator = null;
            }
            handler = null;
        }catch(NullPointerException e){
            Analytics.logException(e);
            Log.e("cleanUp: ", "error remark");
        }
    }
    void show(GameActivity ctx, PointCluster bounds,FrameLayout container, FrameLayout container2){
        // A null center makes showAt return without showing anything.
        showAt(ctx,firstView,secondView, bounds.getCenter(),container,container2);
    }

    /**
     * Undoes whichever path showAt last took, then hides both markers directly; nothing happens
     * unless a hint is marked active.
     */
    void hide() {
        if(active) {
            if (powerSave) {
                if (handler != null && hideTask != null) {
                    handler.removeCallbacks(hideTask);
                }
            } else {
                if (animator != null) {
                    animator.cancel();
                }
                }
                if(firstView!=null)firstView.setVisibility(View.GONE);
                if(secondView!=null)secondView.setVisibility(View.GONE);
            }

    }
}
