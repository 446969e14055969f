/*
 * Animates a found-difference marker. flyStarToTarget takes a pooled star view from starViews and
 * moves it from a tap point to the centre of a target image while shrinking and fading it. When
 * the flight ends it hides the star for reuse and refreshes the target's drawable through
 * setStarImage. chooseStarDrawable picks one drawable for each pair of region count and found
 * count and hands it to Glide, and startPulseAnimation separately scales a view from 2 back to 1.
 * flyAnimator and pulseAnimator hold only the most recently started animations, and cleanUp and
 * resetAndShow cancel those before dropping the pool.
 */
package com.welnora.finddifference2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import analytics.Analytics;
import gamestate.GameStatus;
import app.ui.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DifferenceStarAnimator {
    /**
     * Pool of inflated star views inside the container. A view whose visibility is GONE is free;
     * any other view is mid-flight.
     */
    ArrayList<AppCompatImageView> starViews = new ArrayList<>();
    /**
     * Only the latest flight is kept, so a second flight replaces this reference and later cancels
     * reach only that one.
     */
    ValueAnimator flyAnimator;
    ValueAnimator pulseAnimator;

    /**
     * Returns the first free pooled view, or else inflates game_found_star (attach false, then
     * addView) and adds it to the pool. Three overlapping flights leave three views in the pool;
     * once they end all three are GONE, and the next three calls reuse them without inflating.
     */
    @NonNull
    private AppCompatImageView obtainStarView(final Context context, final ConstraintLayout container) {
        AppCompatImageView ret = null;
        for (AppCompatImageView view : this.starViews) {
            if (view.getVisibility() == View.GONE) {
                ret = view;
                break;
            }
        }
        if (ret == null) {
            final AppCompatImageView imageLayout = (AppCompatImageView) LayoutInflater.from(context).inflate(R.layout.game_found_star, container, false);
            ret = imageLayout;
            container.addView(imageLayout);
            this.starViews.add(imageLayout);
        }
        return ret;
    }


    /**
     * Per-frame update for a flight, with t as the animated value. Translation runs from (fromX,
     * fromY) toward (toX, toY) via AppUtils.lerp, scale is 1 - t and alpha is 1.5 - t. At t = 0.25
     * the scale is 0.75, and at t = 1 the star has scale 0 and alpha 0.5. If the view has been
     * collected, the weak reference makes each update a no-op.
     */
    private static void updateFlyFrame(final WeakReference<AppCompatImageView> animatingStarView, final int fromX, final int toX, final int fromY, final int toY, final ValueAnimator animation) {
        AppCompatImageView starsView = animatingStarView.get();
        if (starsView == null) return;

        final float animationDelta = (float) animation.getAnimatedValue();
        // makes it go from 1 to 0 (tiny)
        final float scaleDelta = -(animationDelta / 1.0f - 1.0f);

        starsView.setTranslationX(AppUtils.lerp(fromX, toX, animationDelta));
        starsView.setTranslationY(AppUtils.lerp(fromY, toY, animationDelta));
        starsView.setAlpha(0.5f + scaleDelta);
        starsView.setScaleY(scaleDelta);
        starsView.setScaleX(scaleDelta);
    }

    /**
     * Per-frame pulse update. Both axes get AppUtils.lerp(2.0, 1.0, t), the same value for X and
     * Y, so the view keeps its aspect ratio while it shrinks.
     */
    private static void updatePulseFrame(final WeakReference<AppCompatImageView> iconView, final ValueAnimator animation) {
        AppCompatImageView view = iconView.get();
        final float animationDelta = (float) animation.getAnimatedValue();

        if (view != null) {
            view.setScaleY(AppUtils.lerp(2.0f, 1.0f, animationDelta));
            view.setScaleX(AppUtils.lerp(2.0f, 1.0f, animationDelta));
        }
    }

    /**
     * Glide gets the application context, so the request follows the application lifecycle rather
     * than an activity's. The error fallback is the same resource, and disk caching is off.
     */
    private static void loadStarImage(
        @DrawableRes final int starRes, final Context context, final AppCompatImageView starView) {
        Glide.with(context.getApplicationContext())
            .load(starRes)
            .error(starRes)
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .into(starView);
    }
    /**
     * differenceCount picks the drawable set and randomIndex picks the image in it; setStarImage
     * passes the found count as randomIndex. Nothing loads once the host is finishing or
     * destroyed. The cases cover 4 to 10, and every other count, including values under 3, uses
     * the 3 set. Within a set, an index that matches no test falls to the last image: count 5 with
     * index 2 gives star_differences_5_2, while index 7 gives star_differences_5_5.
     */
    public static void chooseStarDrawable(final GameActivity host, final int randomIndex, final int differenceCount, final AppCompatImageView view) {
        if (!host.isGameDestroyed() && !host.isFinishing()) {
            final Context context = host.getGameContext();

            int res;
            switch (differenceCount) {
                case 10:
                    res =
                        randomIndex == 0
                            ? R.drawable.star_differences_10_0
                            : randomIndex == 1
                            ? R.drawable.star_differences_10_1
                            : randomIndex == 2
                            ? R.drawable.star_differences_10_2
                            : randomIndex == 3
                            ? R.drawable.star_differences_10_3
                            : randomIndex == 4
                            ? R.drawable.star_differences_10_4
                            : randomIndex == 5
                            ? R.drawable.star_differences_10_5
                            : randomIndex == 6
                            ? R.drawable.star_differences_10_6
                            : randomIndex == 7
                            ? R.drawable.star_differences_10_7
                            : randomIndex == 8
                            ? R.drawable.star_differences_10_8
                            : randomIndex == 9 ? R.drawable.star_differences_10_9 : R.drawable.star_differences_10_10;
                    break;
                case 9:
                    res =
                        randomIndex == 0
                            ? R.drawable.star_differences_9_0
                            : randomIndex == 1
                            ? R.drawable.star_differences_9_1
                            : randomIndex == 2
                            ? R.drawable.star_differences_9_2
                            : randomIndex == 3
                            ? R.drawable.star_differences_9_3
                            : randomIndex == 4
                            ? R.drawable.star_differences_9_4
                            : randomIndex == 5
                            ? R.drawable.star_differences_9_5
                            : randomIndex == 6
                            ? R.drawable.star_differences_9_6
                            : randomIndex == 7
                            ? R.drawable.star_differences_9_7
                            : randomIndex == 8 ? R.drawable.star_differences_9_8 : R.drawable.star_differences_9_9;
                    break;
                case 8:
                    res =
                        randomIndex == 0
                            ? R.drawable.star_differences_8_0
                            : randomIndex == 1
                            ? R.drawable.star_differences_8_1
                            : randomIndex == 2
                            ? R.drawable.star_differences_8_2
                            : randomIndex == 3
                            ? R.drawable.star_differences_8_3
                            : randomIndex == 4
                            ? R.drawable.star_differences_8_4
                            : randomIndex == 5
                            ? R.drawable.star_differences_8_5
                            : randomIndex == 6
                            ? R.drawable.star_differences_8_6
                            : randomIndex == 7
                            ? R.drawable.star_differences_8_7
                            : randomIndex == 8 ? R.drawable.star_differences_8_8 : R.drawable.star_differences_8_8;
                    break;
                case 7:
                    res =
                        randomIndex == 0
                            ? R.drawable.star_differences_7_0
                            : randomIndex == 1
                            ? R.drawable.star_differences_7_1
                            : randomIndex == 2
                            ? R.drawable.star_differences_7_2
                            : randomIndex == 3
                            ? R.drawable.star_differences_7_3
                            : randomIndex == 4
                            ? R.drawable.star_differences_7_4
                            : randomIndex == 5 ? R.drawable.star_differences_7_5 : randomIndex == 6 ? R.drawable.star_differences_7_6 : R.drawable.star_differences_7_7;
                    break;
                case 6:
                    res =
                        randomIndex == 0
                            ? R.drawable.star_differences_6_0
                            : randomIndex == 1
                            ? R.drawable.star_differences_6_1
                            : randomIndex == 2
                            ? R.drawable.star_differences_6_2
                            : randomIndex == 3
                            ? R.drawable.star_differences_6_3
                            : randomIndex == 4
                            ? R.drawable.star_differences_6_4
                            : randomIndex == 5 ? R.drawable.star_differences_6_5 : R.drawable.star_differences_6_6;
                    break;
                case 5:
                    res =
                        randomIndex == 0
                            ? R.drawable.star_differences_5_0
                            : randomIndex == 1
                            ? R.drawable.star_differences_5_1
                            : randomIndex == 2
                            ? R.drawable.star_differences_5_2
                            : randomIndex == 3 ? R.drawable.star_differences_5_3 : randomIndex == 4 ? R.drawable.star_differences_5_4 : R.drawable.star_differences_5_5;
                    break;
                case 4:
                    res = randomIndex == 0 ? R.drawable.star_differences_4_0 : randomIndex == 1 ? R.drawable.star_differences_4_1 : randomIndex == 2 ? R.drawable.star_differences_4_2 : randomIndex == 3 ? R.drawable.star_differences_4_3 : R.drawable.star_differences_4_4;
                    break;
                default:
                    res = randomIndex == 0 ? R.drawable.star_differences_3_0 : randomIndex == 1 ? R.drawable.star_differences_3_1 : randomIndex == 2 ? R.drawable.star_differences_3_2 : R.drawable.star_differences_3_3;
                    break;
            }

            loadStarImage(res, context, view);
        }
    }

    /**
     * Shows the drawable for the model's current progress, with region count choosing the set and
     * found count the image. With 3 of 7 found, that is star_differences_7_3.
     */
    public static void setStarImage(final GameActivity host, final GameModel model, final AppCompatImageView view) {
        chooseStarDrawable(host, model.countFound(), model.getRegionCount(), view);
    }

    /**
     * Starts a 500 ms flight of a pooled star from the point (animationStartX, animationStartY) to
     * the centre of starToView. The host and both views are captured weakly, so the listeners hold
     * no strong reference to the activity or the views.
     */
    void flyStarToTarget(final int animationStartX, final int animationStartY, final GameActivity host, final ConstraintLayout container, final AppCompatImageView starToView) {
        final WeakReference<GameActivity> hostReference = new WeakReference<>(host);
        final WeakReference<AppCompatImageView> starReference = new WeakReference<>(starToView);

        final int[] starsLocationOnFrame = new int[2];
        // The target is read in screen coordinates. Both ends become translations of the same
        // flying view, so the start point has to be in that same system.
        starToView.getLocationOnScreen(starsLocationOnFrame);

        final AppCompatImageView animatingStarView = obtainStarView(host.getGameContext(), container);
        final WeakReference<AppCompatImageView> animatingStarReference = new WeakReference<>(animatingStarView);
        // Made visible before any frame runs, so obtainStarView no longer treats it as free.
        animatingStarView.setVisibility(View.VISIBLE);

        // Offsets by half the flying view's size so its centre, not its top-left corner, lands on
        // the point. A start x of 300 with a width of 40 gives fromX 280.
        final int fromX = (int) (animationStartX - animatingStarView.getWidth() / 2.0f);
        final int fromY = (int) (animationStartY - animatingStarView.getHeight() / 2.0f);

        // Target centre minus half the flying view. A target at x 500 with width 60 and a star of
        // width 40 gives toX = 500 + 30 - 20 = 510.
        final int toX = (int) (starsLocationOnFrame[0] + starToView.getWidth() / 2.0f - animatingStarView.getWidth() / 2.0f);
        final int toY = (int) (starsLocationOnFrame[1] + starToView.getHeight() / 2.0f - animatingStarView.getHeight() / 2.0f);

        this.flyAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.flyAnimator.addUpdateListener(
            animation -> DifferenceStarAnimator.updateFlyFrame(animatingStarReference, fromX, toX, fromY, toY, animation));
        this.flyAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {
            }

            // Also runs after cancel(), because ValueAnimator delivers onAnimationEnd after
            // onAnimationCancel. With a live host, the star is hidden, the target image is
            // refreshed from getCurrentLevel, and the sound may play.
            @Override
            public void onAnimationEnd(final Animator animation) {
                final GameActivity gameHost = hostReference.get();
                if (gameHost == null || gameHost.isFinishing() || gameHost.isGameDestroyed()) {
                    return;
                }
                final AppCompatImageView view = starReference.get();
                final AppCompatImageView iconview = animatingStarReference.get();
                // Hiding returns the view to the pool. The image refresh happens only when both
                // views still exist.
                if (iconview != null && view != null) {
                    iconview.setVisibility(View.GONE);
                    DifferenceStarAnimator.setStarImage(gameHost, gameHost.getCurrentLevel(), view);
                }

                // The sound is skipped while the game is PAUSED, but it still plays if either view
                // was collected.
                if (gameHost.getStatus() != GameStatus.PAUSED)
                    AudioController.getInstance().playDifferenceSound(gameHost.getGameContext());
            }

            // Hides the flyer whatever the host state, so it is free for reuse. The end callback
            // that follows does the image update.
            @Override
            public void onAnimationCancel(final Animator animation) {
                AppCompatImageView animatingStar = animatingStarReference.get();
                if (animatingStar == null) return;
                animatingStar.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });
        // With its default factor, AccelerateInterpolator maps the elapsed fraction f to f
        // squared. At 250 ms the star has covered only a quarter of the path and still has scale
        // 0.75.
        this.flyAnimator.setInterpolator(new AccelerateInterpolator());
        this.flyAnimator.setDuration(500);
        this.flyAnimator.start();
    }

    /**
     * Scales pulseView from twice its size down to normal over 500 ms on the same accelerating
     * curve, so most of the shrink happens late. Only the latest pulse animator is stored.
     */
    public void startPulseAnimation(final GameActivity host, final AppCompatImageView pulseView) {
        final WeakReference<AppCompatImageView> iconView = new WeakReference<>(pulseView);
        final WeakReference<GameActivity> hostRef = new WeakReference<GameActivity>(host);

        this.pulseAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.pulseAnimator.addUpdateListener(animation -> DifferenceStarAnimator.updatePulseFrame(iconView, animation));
        this.pulseAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(final Animator animation) {

            }

            // Snaps the scale to exactly 1 at the end, but only while the host is alive.
            @Override
            public void onAnimationEnd(final Animator animation) {
                GameActivity host = hostRef.get();
                if (host == null || host.isFinishing() || host.isGameDestroyed()) {
                    return;
                }
                AppCompatImageView view = iconView.get();
                if (view == null) return;
                view.setScaleY(1.0f);
                view.setScaleX(1.0f);
            }

            // Cancelling by cleanUp or resetAndShow can stop the last frame between 2 and 1, so
            // scale 1 is restored here too. onAnimationEnd follows and sets it again.
            @Override
            public void onAnimationCancel(final Animator animation) {
                if (hostRef == null) return;
                final GameActivity gameHost = hostRef.get();
                if (gameHost == null || gameHost.isFinishing() || gameHost.isGameDestroyed()) {
                    return;
                }
                if (iconView == null) return;
                AppCompatImageView view = iconView.get();
                if (view == null) return;

                view.setScaleY(1.0f);
                view.setScaleX(1.0f);
            }

            @Override
            public void onAnimationRepeat(final Animator animation) {
            }
        });
        this.pulseAnimator.setInterpolator(new AccelerateInterpolator());
        this.pulseAnimator.setDuration(500);
        this.pulseAnimator.start();
    }

    /**
     * Clears any Glide request on resetView, cancels running animators (which fires their cancel
     * and end listeners) and empties the pool. Pooled views are only dropped from the list; they
     * remain children of the container. A NullPointerException anywhere is caught and reported to
     * Analytics and the log instead of propagating.
     */
    void cleanUp(Context context, AppCompatImageView resetView) {
        try {
            if (resetView != null) {
                Glide.with(context.getApplicationContext()).clear(resetView);
            }
            if (this.flyAnimator != null) {
                if (flyAnimator.isRunning()) {
                    flyAnimator.cancel();
                }
                flyAnimator = null;
            }
            if (this.pulseAnimator != null) {
                if (pulseAnimator.isRunning()) {
                    pulseAnimator.cancel();
                }
                pulseAnimator = null;
            }

            starViews.clear();
            starViews = null;
        } catch (NullPointerException npe) {
            Analytics.logException(npe);
            Log.e("cleanUp: ", "error dif count");
        }
    }

    /**
     * Cancels both animations as cleanUp does, starts a fresh empty pool and redraws the star for
     * the model. A cancelled flight still reaches onAnimationEnd, so the image may be set twice
     * and the sound may play.
     */
    public void resetAndShow(GameActivity host, GameModel model, AppCompatImageView starView) {
        if (this.flyAnimator != null) {
            if (flyAnimator.isRunning()) {
                flyAnimator.cancel();
            }
            flyAnimator = null;
        }
        if (this.pulseAnimator != null) {
            if (pulseAnimator.isRunning()) {
                pulseAnimator.cancel();
            }
            pulseAnimator = null;
        }
        starViews.clear();
        starViews = new ArrayList<>();
        setStarImage(host, model, starView);
    }
}
