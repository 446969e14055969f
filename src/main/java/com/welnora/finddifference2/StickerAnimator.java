/*
 * Draws touch feedback on a ConstraintLayout. A premark fades in while shrinking and stays until
 * hide, and a mark does the same and then hides itself. Each view is moved to every new touch
 * point, and in power-save mode its animation is replaced by a static view at the end scale. Both
 * show methods write the shared position that isWithinRadius measures from, and cleanUp drops
 * every reference so the next show inflates new views.
 */
package com.welnora.finddifference2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.AppUtils;

import analytics.Analytics;

import java.lang.ref.WeakReference;

/**
 * Shows the premark and mark sticker views at a touch point. Each has its own animator, built
 * when its view is first inflated.
 */
public class StickerAnimator {

    private AppCompatImageView premarkView;
    /**
     * Weak counterparts of the views, read by the frame and start callbacks.
     */
    private WeakReference premarkRef;

    private AppCompatImageView markView;
    private WeakReference markRef;

    private ValueAnimator animator;
    private ValueAnimator markAnimator;
    /**
     * Last touch point from either show method.
     */
    private Point position;

    private boolean active;
    /**
     * Set when the last show took the power-save path, so hide knows the premark animator was not
     * started.
     */
    private boolean lowPower = false;
    /**
     * Hit radius in pixels, computed on first use and kept until cleanUp; null or 0 means
     * recompute.
     */
    private Integer radius = null;
    /**
     * Cached double-tap preference; see isEnabled.
     */
    private Boolean enabledCache = null;
    Handler handler;

    /**
     * The animated value runs from 1 to 0, so alpha rises from 0 to 1 while scale falls from 3.5
     * to 2.5; at value 0.5 the view is half transparent at scale 3.0.
     */
    private void updatePremarkFrame(ValueAnimator animation) {
        AppCompatImageView target = (AppCompatImageView) premarkRef.get();
        Float value = (Float) animation.getAnimatedValue();
        if (target != null) {
            target.setAlpha(1.0f - value);
            target.setScaleY(2.5f + value);
            target.setScaleX(2.5f + value);
        }
    }

    /**
     * Same ramp as the premark, but the scale falls from 2.5 to 1.5.
     */
    private void updateMarkFrame(ValueAnimator animation) {
        AppCompatImageView target = (AppCompatImageView) markRef.get();
        Float value = (Float) animation.getAnimatedValue();
        if (target != null) {
            target.setAlpha(1.0f - value);
            target.setScaleY(1.5f + value);
            target.setScaleX(1.5f + value);
        }
    }

    /**
     * Used on the power-save path in place of the animator's end callback; returns quietly when no
     * mark was ever inflated.
     */
    private void hideMark() {
        if (markRef == null) {
            return;
        }
        AppCompatImageView trg = (AppCompatImageView) markRef.get();
        if (trg != null) {
            trg.setVisibility(View.GONE);
        }
    }

    /**
     * Cancels a running premark animation first, so a new tap restarts it from the beginning
     * instead of overlapping.
     */
    void showPremark(Activity activity, ConstraintLayout root, int x, int y) {
        if (activity == null) return;
        position = new Point(x, y);
        active = true;
        VibrationHelper.vibrateLong(activity.getApplicationContext());
        if (animator != null) {
            animator.cancel();
        }
        if (premarkView == null) {
            premarkView = (AppCompatImageView) LayoutInflater.from(activity).inflate(R.layout.game_sticker_premark, root, false);
            premarkRef = new WeakReference(premarkView);
            root.addView(premarkView);

            animator = ValueAnimator.ofFloat(1.0f, 0.0f);
            animator.addUpdateListener(animation -> updatePremarkFrame(animation));
            animator.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    AppCompatImageView premark = (AppCompatImageView) premarkRef.get();
                    if (premark != null) {
                        premark.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(250);
        }

        if (premarkView != null) {
            // Shifts the view left and up by half of 20 dp in pixels, e.g. if dpToPx returns 60
            // the offset is 30 and a tap at (100, 200) places the view's corner at (70, 170).
            int sideDp = AppUtils.dpToPx(activity.getApplicationContext(), 20) / 2;
            premarkView.setTranslationX(x - sideDp);
            premarkView.setTranslationY(y - sideDp);
        }
        PowerManager powerManager = (PowerManager) (activity.getApplicationContext().getSystemService(Context.POWER_SERVICE));
        // On this path no animator runs; the view shows at the animation's end scale and stays
        // until hide.
        if (powerManager != null && powerManager.isPowerSaveMode()) {
            //pseudo animation instead because of power manager
            if (premarkView != null) {
                lowPower = true;
                premarkView.setScaleY(2.5f);
                premarkView.setScaleX(2.5f);
                premarkView.setVisibility(View.VISIBLE);
            }
        } else {
            lowPower = false;
            active = true;
            animator.start();
        }
    }

    /**
     * False until a premark exists. The radius is the larger of twice the premark's width and 80
     * dp, e.g. width 30 px against 80 dp converted to 240 px gives 240. The distance test is
     * inclusive.
     */
    public boolean isWithinRadius(Context context, int x, int y) {
        boolean within = false;
        if (premarkView != null && context != null) {
            if ((radius == null) || (radius == 0)) {
                radius = Math.max(premarkView.getWidth() * 2, AppUtils.dpToPx(context, 80));
            }

            int cx = position.x;
            int cy = position.y;
            double distance = Math.sqrt(Math.pow(x - cx, 2) + Math.pow(y - cy, 2));
            within = distance <= radius;
        }
        return within;
    }

    /**
     * Fields are nulled so the next show inflates and adds new views, and radius and enabledCache
     * are cleared so they are recomputed.
     */
    void cleanUp() {
        try {
            if (premarkRef != null) {
                premarkRef.clear();
                premarkRef = null;
            }
            premarkView = null;
            if (animator != null) {
                if (animator.isRunning()) {
                    animator.cancel();
                }
                animator = null;
            }
            if (markAnimator != null) {
                markAnimator.cancel();
                markAnimator = null;
            }
            markView = null;
            radius = null;
            enabledCache = null;

        } catch (NullPointerException e) {
            Analytics.logException(e);
            Log.e("cleanUp: ", "error premark");
        }
    }

    public Point getPosition() {
        return position;
    }

    boolean isActive() {
        return active;
    }

    /**
     * Same flow as showPremark, with a 150 ms animator whose end and cancel callbacks hide the
     * view, so the mark disappears by itself.
     */
    void showMark(Activity activity, ConstraintLayout root, int x, int y) {
        if (activity == null) return;
        position = new Point(x, y);
        active = true;
        VibrationHelper.vibrateLong(activity.getApplicationContext());
        if (markAnimator != null) {
            markAnimator.cancel();
        }
        if (markView == null) {
            markView = (AppCompatImageView) LayoutInflater.from(activity).inflate(R.layout.game_sticker_mark, root, false);
            markRef = new WeakReference(markView);
            root.addView(markView);

            markAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            markAnimator.addUpdateListener(animation -> updateMarkFrame(animation));
            markAnimator.addListener(new ValueAnimator.AnimatorListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    if (markView != null) {
                        markView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    AppCompatImageView mark = (AppCompatImageView) markRef.get();
                    if (mark != null) {
                        mark.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    if (markView != null) {
                        markView.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            markAnimator.setInterpolator(new AccelerateInterpolator());
            markAnimator.setDuration(150);
        }

        if (markView != null) {
            int sideDp = AppUtils.dpToPx(activity.getApplicationContext(), 20) / 2;
            markView.setTranslationX(x - sideDp);
            markView.setTranslationY(y - sideDp);
        }
        PowerManager powerManager = (PowerManager) (activity.getApplicationContext().getSystemService(Context.POWER_SERVICE));
        // The mark is shown statically at its end scale and hidden by a main-thread callback after
        // 150 ms, matching the animator's duration.
        if (powerManager != null && powerManager.isPowerSaveMode()) {
            //pseudo animation instead because of power manager
            handler = new Handler(Looper.getMainLooper());
            if (markView != null) {
                lowPower = true;
                markView.setScaleY(1.5f);
                markView.setScaleX(1.5f);
                markView.setVisibility(View.VISIBLE);
            }
            handler.postDelayed(() -> hideMark(), 150);
        } else {
            lowPower = false;
            active = true;
            markAnimator.start();
        }
    }

    /**
     * Reads the double-tap preference once; later changes are not seen until cleanUp clears the
     * cache.
     */
    public boolean isEnabled(Context context){
        if (enabledCache == null) {
            GamePrefs prefs = GamePrefs.getInstance(context);
            enabledCache = prefs.isDoubleTap(context);
        }
        return enabledCache;
    }

    /**
     * Only the premark is hidden here, since the mark hides itself. The animator is cancelled only
     * when it was started, that is, off the power-save path.
     */
    void hide() {
        if (active) {
            active = false;
            if (!lowPower) {
                if (animator != null) {
                    animator.cancel();
                }
            }
            if (premarkView != null) {
                premarkView.setVisibility(View.GONE);

            }
            active = false;
        }
    }
}
