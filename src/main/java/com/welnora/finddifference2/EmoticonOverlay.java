/*
 * Shows short-lived emoticon stickers in two independent slots ("first" and "second") over a game
 * layout, plus a pop-up box where the player picks one of twelve emoticons. Each slot inflates one
 * image view and one 750 ms fade animator the first time it is shown. Later calls reuse them,
 * cancelling a running fade before starting again. The picker box is inflated once and placed
 * above an anchor view after layout. Any click on it hides it, and picking an emoticon reports a
 * number from 1 to 12 to a listener. In power-save mode the fade is replaced by a fully opaque
 * sticker that is hidden one second later. cleanUp drops the cached views and animators, so the
 * next show for a slot inflates a new view.
 */
package com.welnora.finddifference2;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.FrameLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.ui.AppUtils;

import analytics.Analytics;

import java.lang.ref.WeakReference;

public class EmoticonOverlay {
    /**
     * Null until the first showEmoticonsBox call, then reused and only toggled between VISIBLE and
     * GONE.
     */
    private FrameLayout emoticonsBox;
    /**
     * Cached sticker view for the first slot; it is set together with firstAnimator and both are
     * cleared by cleanUp.
     */
    private AppCompatImageView firstView;
    private AppCompatImageView secondView;
    /**
     * Fade animator for firstView; its listeners reach the view only through firstViewRef.
     */
    private ValueAnimator firstAnimator;
    private ValueAnimator secondAnimator;
    Handler firstHandler;
    Handler secondHandler;
    /**
     * Weak references read by the animator listeners and the power-save delayed hide, so those
     * callbacks hold no strong reference to the sticker views.
     */
    WeakReference firstViewRef;
    WeakReference secondViewRef;

    /**
     * Vibrates on every call, then makes sure the slot has a view and animator, moves the view to
     * (x, y), sets the drawable and either runs the fade or, in power-save mode, shows the view at
     * full opacity for one second.
     */
    private void showStickerView(boolean isFirst, ValueAnimator animator, AppCompatImageView defView, Handler handler, GameActivity host, ConstraintLayout root, int x, int y, int emoticonId) {
        WeakReference viewRef = isFirst ? firstViewRef : secondViewRef;
        VibrationHelper.vibrateLong(host.getGameContext());
        if (animator != null) {
            // Cancelling fires onAnimationCancel, which sets the view to GONE; the start below
            // makes it visible again, so a new sticker restarts the fade from full strength.
            animator.cancel();
        }
        // Runs on the first show for this slot and after cleanUp. Inflating with root as parent
        // but attach=false gives the view root's layout params, and addView attaches it.
        if (defView == null) {
            defView = (AppCompatImageView) LayoutInflater.from(host.getGameContext()).inflate(R.layout.game_sticker_miss, root, false);
            root.addView(defView);
            if (isFirst) {
                viewRef = firstViewRef = new WeakReference<>(defView);
            } else {
                viewRef = secondViewRef = new WeakReference<>(defView);
            }
            animator = ValueAnimator.ofFloat(0.0f, 1.0f);
            // viewRef is reassigned above, so lambdas need these effectively final copies.
            WeakReference finalViewRef = viewRef;
            animator.addUpdateListener(anim -> updateFadeAlpha(finalViewRef, anim));
            WeakReference finalViewRef1 = viewRef;
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    // Visibility tracks the animation: visible from start, GONE on end or cancel,
                    // so the sticker is on screen only while it fades.
                    View v = (AppCompatImageView) finalViewRef1.get();
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    View v = (AppCompatImageView) finalViewRef1.get();
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    View v = (AppCompatImageView) finalViewRef1.get();
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                }
            });
            animator.setInterpolator(new AccelerateInterpolator());
            // With 750 ms and an AccelerateInterpolator, the value grows slowly at first, so the
            // sticker stays nearly opaque early and fades faster toward the end.
            animator.setDuration(750);
            // Cached per slot so the next call for the same slot takes the reuse path above.
            if (isFirst) {
                firstView = defView;
                firstAnimator = animator;
            } else {
                secondView = defView;
                secondAnimator = animator;
            }
        }
        if (defView != null) {
            // The drawable is set on every call, so a reused view switches to the newly requested
            // emoticon.
            defView.setImageDrawable(AppCompatResources.getDrawable(host.getGameContext(), getEmoticonDrawable(emoticonId)));
            // This centres the 40dp sticker on (x, y). If dpToPx returns 80 for 40, the offset is
            // 40, so x = 200 gives translationX 160.
            int offset = AppUtils.dpToPx(host.getGameContext(), 40) / 2;
            defView.setTranslationX(x - offset);
            defView.setTranslationY(y - offset);
        }
        // Power-save mode skips the animator. The view is shown at alpha 1 and hidden after 1000
        // ms by a handler on the main looper.
        PowerManager powerManager = (PowerManager) host.getGameContext().getSystemService(Context.POWER_SERVICE);
        if (powerManager != null && powerManager.isPowerSaveMode()) {
            Handler h = new Handler(Looper.getMainLooper());
            if (defView != null) {
                defView.setAlpha(1.0f);
                defView.setVisibility(View.VISIBLE);
            }
            WeakReference finalViewRef = viewRef;
            h.postDelayed(() -> hideView(finalViewRef), 1000);
        } else {
            animator.start();
        }

    }

    /**
     * Reads the anchor's on-screen position into position and places the emoticon row so its
     * bottom edge meets the anchor's top. For example, an anchor at (120, 900) and a row 200 px
     * high give translation (120, 700).
     */
    private static void positionEmoticonsBox(View view, int[] position, LinearLayoutCompat emoticons) {
        view.getLocationOnScreen(position);
        emoticons.setTranslationX(position[0]);
        emoticons.setTranslationY(position[1] - emoticons.getHeight());
    }

    /**
     * Only the first call inflates and wires the box, so the listener and anchor passed then stay
     * in use. Later calls just make it visible again without repositioning it.
     */
    public void showEmoticonsBox(GameActivity host, ConstraintLayout root, View view, final OnEmoticonSelectedListener listener) {
        if (emoticonsBox == null) {
            emoticonsBox = (FrameLayout) LayoutInflater.from(host.getGameContext()).inflate(R.layout.game_sticker_emoticons_box, root, false);
            root.addView(emoticonsBox);
            int[] position = new int[2];
            LinearLayoutCompat emoticons = emoticonsBox.findViewById(R.id.game_emoticons_box_linear);

            // position is still {0, 0} here, so the row starts at the origin until the posted call
            // below moves it.
            emoticons.setTranslationX(position[0]);
            emoticons.setTranslationY(position[1]);

            // Posted so it runs after layout, when the row's getHeight is measured; the anchor's
            // position is read at that time too.
            emoticonsBox.post(() -> positionEmoticonsBox(view, position, emoticons));

            // A click on the box outside an emoticon dismisses it without a selection.
            emoticonsBox.setOnClickListener(this::onBoxClicked);

            // One listener is shared by all twelve emoticon views; onEmoticonClicked tells them
            // apart by view id.
            View.OnClickListener emoticonClickListener = v -> onEmoticonClicked(listener, v);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_1).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_2).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_3).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_4).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_5).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_6).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_7).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_8).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_9).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_10).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_11).setOnClickListener(emoticonClickListener);
            emoticonsBox.findViewById(R.id.game_emoticons_box_emoticon_12).setOnClickListener(emoticonClickListener);
        } else {
            emoticonsBox.setVisibility(View.VISIBLE);
        }
    }

    private void onBoxClicked(View v) {
        emoticonsBox.setVisibility(View.GONE);
    }

    /**
     * Maps the clicked view id to a number from 1 to 12, reports it, and hides the box. An unknown
     * id only hides the box and does not call the listener.
     */
    private void onEmoticonClicked(OnEmoticonSelectedListener listener, View v) {
        if (v.getId() == R.id.game_emoticons_box_emoticon_1) {
            listener.onEmoticonSelected(1);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_2) {
            listener.onEmoticonSelected(2);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_3) {
            listener.onEmoticonSelected(3);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_4) {
            listener.onEmoticonSelected(4);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_5) {
            listener.onEmoticonSelected(5);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_6) {
            listener.onEmoticonSelected(6);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_7) {
            listener.onEmoticonSelected(7);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_8) {
            listener.onEmoticonSelected(8);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_9) {
            listener.onEmoticonSelected(9);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_10) {
            listener.onEmoticonSelected(10);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_11) {
            listener.onEmoticonSelected(11);
            emoticonsBox.setVisibility(View.GONE);
        } else if (v.getId() == R.id.game_emoticons_box_emoticon_12) {
            listener.onEmoticonSelected(12);
            emoticonsBox.setVisibility(View.GONE);
        } else {
            emoticonsBox.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the cached animator and view of the chosen slot and delegates. The two slots never
     * share state, so both stickers can be on screen at once.
     */
    public void showEmoticonSticker(boolean isFirst, GameActivity host, ConstraintLayout root, int x, int y, int emoticonId) {
        ValueAnimator animator;
        AppCompatImageView defView;
        Handler handler;
        if (isFirst) {
            animator = firstAnimator;
            defView = firstView;
            handler = firstHandler;
        } else {
            animator = secondAnimator;
            defView = secondView;
            handler = secondHandler;
        }
        showStickerView(isFirst, animator, defView, handler, host, root, x, y, emoticonId);
    }

    /**
     * Alpha is 1.5 minus the animated value x. At x = 0 it is 1.5, at x = 0.5 it is 1.0, and at x
     * = 1 it is 0.5, after which onAnimationEnd hides the view.
     */
    private static void updateFadeAlpha(WeakReference viewRef, ValueAnimator animator) {
        // Calculate the alpha based on the animation's progress
        float x = (float) animator.getAnimatedValue(); // Value between 0 and 1
        final float time1 = 1.0f;
        float y = -((x / time1 - 1));
        View view = (AppCompatImageView) viewRef.get();
        if (view != null && x <= time1) {
            view.setAlpha(y + 0.5f);
        }
    }

    /**
     * Does nothing when the reference is null or the view has already been collected.
     */
    private static void hideView(WeakReference viewRef) {
        if (viewRef == null) return;
        View view = (AppCompatImageView) viewRef.get();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Clears both slots so the next showEmoticonSticker inflates fresh views. Cancelling a running
     * animator fires its cancel listener, which sets the old view to GONE. The old views stay in
     * the root, and emoticonsBox and the weak references are left as they are.
     */
    void cleanUp() {
        try {
            firstView = null;
            secondView = null;

            if (firstAnimator != null) {
                if (firstAnimator.isRunning()) {
                    firstAnimator.cancel();
                }
                firstAnimator = null;
            }

            if (secondAnimator != null) {
                if (secondAnimator.isRunning()) {
                    secondAnimator.cancel();
                }
                secondAnimator = null;
            }
            firstHandler = null;
            secondHandler = null;
        } catch (NullPointerException ex) {
            // A NullPointerException during cleanup is logged and reported to analytics instead of
            // propagating.
            Analytics.logException(ex);
            Log.e("cleanUp: ", "error def_miss");
        }
    }

    /**
     * Ids 1 to 11 map to their own drawables. Every other value, including 0, negatives and
     * anything above 12, falls through to emoticon_12.
     */
    public int getEmoticonDrawable(int emoticonId) {
        if (emoticonId == 1) return R.drawable.emoticon_1;
        if (emoticonId == 2) return R.drawable.emoticon_2;
        if (emoticonId == 3) return R.drawable.emoticon_3;
        if (emoticonId == 4) return R.drawable.emoticon_4;
        if (emoticonId == 5) return R.drawable.emoticon_5;
        if (emoticonId == 6) return R.drawable.emoticon_6;
        if (emoticonId == 7) return R.drawable.emoticon_7;
        if (emoticonId == 8) return R.drawable.emoticon_8;
        if (emoticonId == 9) return R.drawable.emoticon_9;
        if (emoticonId == 10) return R.drawable.emoticon_10;
        if (emoticonId == 11) return R.drawable.emoticon_11;
        return R.drawable.emoticon_12;
    }

    /**
     * Receives the number from 1 to 12 chosen in the box, the same numbering getEmoticonDrawable
     * accepts.
     */
    public interface OnEmoticonSelectedListener {
        void onEmoticonSelected(int emoticon);
    }
}
