/*
 * Loads a level's pair of pictures, fits them into two side-by-side or stacked frames, and moves
 * both with one shared zoom and pan. loadLevelImages decodes a base bitmap and an overlay bitmap,
 * draws the overlay onto a copy of the base, and measures the board with calculateLayout. It then
 * hands both bitmaps to applyLoadedImages on the UI thread, either at once or after the next
 * global layout. Gestures (drag, fling, double tap, animated zoom) only change scale, pan and
 * focus. updateBounds derives margins from those values and clamps the pan, and applyTransform
 * writes the result to both containers, so these two must run in that order after every change.
 * Found-difference stickers live inside the scaled containers, so they follow the images without
 * extra work.
 */
package com.welnora.finddifference2;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.OverScroller;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

import analytics.Analytics;

import app.download.LevelDownloader;
import app.ui.AppUtils;
import app.ui.ScreenMetrics;

import config.BuildConfig;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.welnora.finddifference2.GameModel.GameMode;
import com.welnora.finddifference2.viewCustom.DifferenceImageView;

import game.ui.DifferenceRunnable;
import game.ui.ImagePair;
import game.ui.PointCluster;

import gesture.Mode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Uses a weak reference to the activity and a destroyed flag so that queued frames and layout
 * callbacks stop doing work once the screen goes away.
 */
public class GameBoardController {
    /**
     * Default for the found-mark size; calculateLayout replaces it with imageWidth / 6.85, for
     * example 1080 / 6.85 gives 157 after truncation.
     */
    public static int minMarkSizePx = 154;
    /**
     * Used by the portrait fallback in findTouchTarget to take the bar out of the display height
     * before splitting it in half.
     */
    public static int barHeightPx;

    /**
     * Set in calculateLayout from the separator view, using its width in landscape and its height
     * in portrait.
     */
    public static int separatorHeightPx;
    /**
     * Three density-independent units in pixels, from xDpi / 160; at xDpi 480 this is 9.
     */
    public static int toastMarginPx;

    /**
     * When one of these is still animating, cleanUp stops the animation and drops the reference.
     */
    private View firstHintView;
    private View secondHintView;
    private View thirdHintView;
    private View fourthHintView;

    /**
     * Board size in pixels at scale 1: the largest rectangle with the image's aspect ratio that
     * fits one viewport.
     */
    public int layoutWidth = 0;
    public int layoutHeight = 0;

    /**
     * Space available to one picture: half the container width less the separator in landscape, or
     * half the container height less the separator in portrait.
     */
    public int viewportWidth;
    public int viewportHeight;

    /**
     * Board size at the current scale, recomputed by updateBounds.
     */
    private float scaledBoardWidth;
    private float scaledBoardHeight;
    /**
     * The part of the viewport the board actually covers, which is the smaller of viewport and
     * scaled board.
     */
    private float visibleWidth;
    private float visibleHeight;

    /**
     * Pixel size of the level image as passed to calculateLayout; the containers are laid out at
     * this size and then scaled down.
     */
    private int imageWidth = 0;
    private int imageHeight = 0;

    /**
     * Translation of both boards in pixels; updateBounds keeps each value between (visible -
     * scaled) and 0.
     */
    private float panX = 0, panY = 0;
    /**
     * Empty space that centres a board smaller than its viewport. marginY moves the first
     * container and marginY2 the second, and in portrait they differ.
     */
    private float marginX = 0, marginY = 0, marginY2 = 0;

    /**
     * When scale changes, updateBounds moves the pan by layoutSize * scaleChange * focus, so the
     * focused board point stays on the same screen pixel.
     */
    private float focusX = 0.5f, focusY = 0.5f; // normalized focus position (0..1)

    final private float defaultScale = 1.0f;// the default state as loaded
    /**
     * calculateLayout sets this from image density and clamps it to the range 2 to 4.
     */
    float maxZoom = 2.5f;// will be calculated
    /**
     * calculateLayout sets this to 0.75 * maxZoom, clamped to the range 1.6 to 2.8.
     */
    float doubleTapZoom = 2.5f;//will be calculated
    /**
     * Set to 1.1 * maxZoom, so a pinch can overshoot maxZoom a little before zoomBackIfOutOfRange
     * pulls it back.
     */
    float overZoom = 2.75f; // upper bound for setScale
    float minZoom = 0.9f;// min zoom
    /**
     * Maps image pixels to layout pixels; the containers always get baseScale * scale.
     */
    private float baseScale = 1.0f; // fits entire image from resource
    private float scale = 1.0f; // user-controlled zoom
    /**
     * Copied from scale in applyTransform; updateBounds reads the difference to shift the pan for
     * a zoom step.
     */
    private float lastScale = 1.0f; // scale of the last applied transform

    /**
     * Last percent shown, so updateZoomButton touches the views only when the shown number
     * changes.
     */
    private int zoomPercent = 100;
    /**
     * Configuration orientation read in calculateLayout; it decides the margin split and the touch
     * fallback.
     */
    private int orientation;
    /**
     * Which icon the zoom button currently shows, so the same drawable is not set again.
     */
    private ZoomDirection zoomDirection = ZoomDirection.PLUS;

    /**
     * Screen size from ScreenMetrics, refreshed on every calculateLayout.
     */
    public int displayWidth, displayHeight;

    /**
     * The last info toast, kept so the next toast or cancelInfoToast can dismiss it first.
     */
    Toast infoToast = null;

    /**
     * Image-sized children of the frames that receive scale and translation; stickers added here
     * move with the picture.
     */
    public FrameLayout firstContainer;
    public FrameLayout secondContainer;
    private FrameLayout firstFrame;
    private FrameLayout secondFrame;
    /**
     * Set by cleanUp; applyTransform and both frame runnables check it before touching views.
     */
    private boolean destroyed = false;


    /**
     * Held weakly so that delayed callbacks do not keep a finished activity alive; every user
     * checks for null and for finishing.
     */
    private WeakReference screenRef;
    private DifferenceImageView firstDiffImage;
    private DifferenceImageView secondDiffImage;
    private ConstraintLayout boardLayout;

    // region HANDERS
    StickerAnimator firstPointFinder;
    /**
     * touchPointFinder holds the two-tap premark for findDifferenceAt, and firstPointFinder draws
     * marks for showMark.
     */
    StickerAnimator touchPointFinder;
    DiffHintAnimator foundMarkers;
    ZoomHints zoomHints;

    /**
     * ImagePair entries, each holding the two sticker views of one found difference, one per
     * container.
     */
    private ArrayList foundStickers;
    /**
     * At most one zoom animation and one fling are kept; starting a new one stops the previous.
     */
    private ZoomAnimation zoomAnimation;
    private FlingRunnable flingRunnable;// a Runnable used to animate the pan behavior
    // endregion

    public GameBoardController(GameActivity screen, DifferenceImageView firstView, DifferenceImageView secondView, ConstraintLayout board) {
        // The frames are fixed windows in the layout, while the containers inside them are the
        // views that get scaled and translated.
        screenRef = new WeakReference<>(screen);

        // initialize Views
        this.firstDiffImage = firstView;
        this.secondDiffImage = secondView;
        this.boardLayout = board;

        // initialize touch handlers
        this.firstPointFinder = new StickerAnimator();
        this.touchPointFinder = new StickerAnimator();
        this.foundMarkers = new DiffHintAnimator();
        this.zoomHints = new ZoomHints();

        // initialize arrays
        this.foundStickers = new ArrayList<>();

        // initialize layout containers
        final View v = screen.getGameView();
        // All four views are looked up in the game view, so it must already be inflated when the
        // controller is built.
        firstFrame = v.findViewById(R.id.game_diff_frame_first);
        secondFrame = v.findViewById(R.id.game_diff_frame_second);
        firstContainer = v.findViewById(R.id.game_diff_container_first);
        secondContainer = v.findViewById(R.id.game_diff_container_second);
    }

    private void updateBounds() {
        // Example: layout 1000 x 750 at scale 2 gives a scaled board of 2000 x 1500.
        scaledBoardWidth = layoutWidth * scale;
        scaledBoardHeight = layoutHeight * scale;

        // Equals the smaller of viewport and scaled board, so the leftover space is never
        // negative.
        visibleWidth = (viewportWidth <= scaledBoardWidth) ? viewportWidth : scaledBoardWidth;
        visibleHeight = (viewportHeight <= scaledBoardHeight) ? viewportHeight : scaledBoardHeight;

        // Vertical space the board leaves empty at this scale.
        final float extraH2 = viewportHeight - visibleHeight;

        // Landscape centres both boards vertically. In portrait the first board is pushed to the
        // bottom of its frame and the second sits at the top; for example, viewport height 800 and
        // visible 600 give marginY 200 and marginY2 0, while landscape gives 100 and 100.
        if (orientation == ORIENTATION_LANDSCAPE) {
            this.marginY2 = this.marginY = 0.5f * extraH2;
        } else {
            this.marginY2 = 0.0f;
            this.marginY = extraH2;
        }

        // Horizontal centring; it is 0 once the scaled board is as wide as the viewport.
        this.marginX = 0.5f * (viewportWidth - visibleWidth);
        float scaleDiff = scale - lastScale;
        // Anchoring at the focus only happens on an axis where the board overflows. Example: width
        // 1000, scale 1 to 2, focusX 0.25, pan 0 gives pan -250, and the point at 0.25 stays at x
        // = -250 + 0.25 * 2000 = 250.
        if (scaleDiff != 0.0f) {
            if (marginX == 0) {
                panX -= layoutWidth * scaleDiff * focusX;
            }
            if (marginY == 0 && marginY2 == 0) {
                panY -= layoutHeight * scaleDiff * focusY;
            }
        }

        // Keeps the board edge from leaving the viewport. Example: visible 1000 and scaled 2000
        // give a pan range of -1000 to 0; a board smaller than the viewport is held at 0.
        if (panX > 0) {
            panX = 0;
        } else if (panX < visibleWidth - scaledBoardWidth) {
            panX = visibleWidth - scaledBoardWidth;
        }
        if (panY > 0) {
            panY = 0;
        } else if (panY < visibleHeight - scaledBoardHeight) {
            panY = visibleHeight - scaledBoardHeight;
        }

    }

    /**
     * Tests the point against the part of the frame the picture covers, leaving out the margin
     * strips that updateBounds left empty. Any frame other than the two known ones always returns
     * false.
     */
    private boolean isInsideFrame(ConstraintLayout v, FrameLayout frame, int x, int y) {
        boolean firstFrameX = false;
        boolean secondFrameX = false;
        boolean firstFrameY = false;
        boolean secondFrameY = false;

        final int frameX = (int) frame.getX();
        final int frameY = (int) frame.getY();
        boolean isInX = false;
        boolean isInY = false;
        if (frame == firstFrame || frame == secondFrame) {
            // Right edge of the picture: the frame's right side minus marginX.
            final float realX = frameX + frame.getWidth() - marginX;
            firstFrameX = (x >= (frameX + marginX));
            secondFrameX = (x <= realX);
            isInX = firstFrameX && secondFrameX;
        }

        final float realY = frameY + frame.getHeight() - marginY2;
        // In landscape each frame is inset by its own margin at top and bottom. In portrait the
        // first picture sits at the bottom of its frame and the second at the top, so each is
        // inset on one side only, and both use marginY as the empty height.
        if (orientation == ORIENTATION_LANDSCAPE) {
            if (frame == firstFrame) {
                firstFrameY = (y >= (frameY + marginY));
                secondFrameY = (y <= (frameY + frame.getHeight() - marginY));
            } else if (frame == secondFrame) {
                firstFrameY = (y >= (frameY + marginY2));
                secondFrameY = (y <= realY);
            }
            isInY = firstFrameY && secondFrameY;
        } else {
            if (frame == firstFrame) {
                firstFrameY = (y >= (frameY + marginY));
                secondFrameY = (y <= (frameY + frame.getHeight()));
            } else if (frame == secondFrame) {
                firstFrameY = (y >= frameY);
                secondFrameY = (y <= (frameY + frame.getHeight() - marginY));
            }
            isInY = firstFrameY && secondFrameY;
        }
        return isInY && isInX;
    }


    /**
     * Runs after layout through post, so the heights it reports are measured values rather than 0.
     */
    private static void fillDebugText(Context context, Activity activity, String text, AppCompatTextView textView) {
        final Resources res = context.getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();

        final View debugBar = activity.findViewById(R.id.game_difference_separator);

        final View gameContainer = activity.findViewById(R.id.game_container_differences);
        final View guideBar = activity.findViewById(R.id.game_board_bar_include);
        final AppCompatImageView starCounter = activity.findViewById(R.id.game_image_differences_counter);
        textView.setText(
                text + " bar height : " + debugBar.getHeight() + System.getProperty("line.separator") +
                        " gameContainer height : " + gameContainer.getHeight() + System.getProperty("line.separator") +
                        " guideBar getX: " + guideBar.getX() + " getHeight: " + guideBar.getHeight() + System.getProperty("line.separator") +
                        " starCounter : " + starCounter.getHeight() + System.getProperty("line.separator") +
                        " displayMetrics.xdpi : " + metrics.xdpi + System.getProperty("line.separator") +
                        " displayMetrics.ydpi : " + metrics.ydpi + System.getProperty("line.separator") +
                        " displayMetrics.densityDpi : " + metrics.densityDpi
        );
    }

    /**
     * Hides the separator and places the debug text on the activity root. It shows the given text
     * first, then replaces it on the next loop with measured sizes from fillDebugText.
     */
    private static void showDebugOverlay(Activity activity, AppCompatTextView textView, String text, Context context) {
        final View debugBar = activity.findViewById(R.id.game_difference_separator);
        debugBar.setVisibility(View.INVISIBLE);
        final FrameLayout game = activity.findViewById(R.id.activity_game);
        game.addView(textView);
        textView.setTranslationY(100);

        textView.setText(text);
        textView.post(() ->
                fillDebugText(context, activity, text, textView)
        );
    }

    /**
     * Runs on the UI thread once the bitmaps are decoded. It stops if the activity is gone or
     * finishing, measures the board again when it was not measured earlier, scales both containers
     * to fit, loads the bitmaps into the views and tells the activity the images are ready.
     */
    private void applyLoadedImages(boolean isCalculated, int reqWidth, int reqHeight, DifferenceImageView firstDiffImage, GameActivity screen, Bitmap diffBitmapA, DifferenceImageView secondDiffImage, Bitmap diffBitmapB) {
        if (screenRef == null) {
            return;
        }
        final GameActivity weakScreen = (GameActivity) screenRef.get();
        if (weakScreen == null) {
            return;
        }
        if (weakScreen.isFinishing() || weakScreen.isGameDestroyed()) {
            return;
        }
        try {
            boolean error = false;
            // A second calculateLayout failure shows the restore-level dialog, and the steps below
            // still run with the layout values already held.
            if (!isCalculated) {
                Log.e("load", "li: Couldnt calculate values");
                if (!calculateLayout(weakScreen, reqWidth, reqHeight)) {
                    error = true;
                }
            }
            if (error) {
                ErrorDialogs.showRestoringLevelError(weakScreen.getHostActivity());
            }
            // Picks the tighter of the two fit ratios. Example: layout 540 x 405 and image 1080 x
            // 810 give min(0.5, 0.5) = 0.5.
            baseScale = Math.min(layoutWidth / (imageWidth * 1.0f), layoutHeight / (imageHeight * 1.0f));

            // Containers are laid out at full image size, so children placed in image pixels line
            // up with the picture after scaling.
            firstContainer.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
            // A top-left pivot makes the translation set in applyTransform equal pan plus margin,
            // with no extra shift from scaling.
            firstContainer.setPivotX(0f);
            firstContainer.setPivotY(0f);
            firstContainer.setScaleX(baseScale);
            firstContainer.setScaleY(baseScale);

            secondContainer.setLayoutParams(new FrameLayout.LayoutParams(imageWidth, imageHeight));
            secondContainer.setPivotX(0f);
            secondContainer.setPivotY(0f);
            secondContainer.setScaleX(baseScale);
            secondContainer.setScaleY(baseScale);

            firstDiffImage.loadImage(screen.getHostActivity(), diffBitmapA, reqHeight, reqWidth);
            secondDiffImage.loadImage(screen.getHostActivity(), diffBitmapB, reqHeight, reqWidth);

            screen.onImagesLoaded();

        } catch (OutOfMemoryError | NullPointerException e3) {
            String str = "cScLoadImages: ";
            Log.e(str, "error setting memory");
            e3.printStackTrace();
            Analytics.logException(e3);
            ErrorDialogs.showOutOfMemoryError(screen.getHostActivity());
        }
    }

    /**
     * Making the background visible and requesting layout brings on the layout pass that the
     * global layout listener in loadLevelImages waits for.
     */
    private void showBoardView() {
        if (screenRef == null) {
            return;
        }
        final GameActivity weakScreen = (GameActivity) screenRef.get();
        if (weakScreen == null) {
            return;
        }
        if (weakScreen.isFinishing() || weakScreen.isGameDestroyed()) {
            return;
        }
        weakScreen.getImmersiveBackground().setVisibility(View.VISIBLE);
        weakScreen.getImmersiveBackground().requestLayout();
    }

    /**
     * Works from the weak reference it is given, so a posted toast does nothing once the activity
     * has been collected; failures are only logged.
     */
    private void showLevelToastNow(WeakReference screenRef, String text) {
        if (screenRef == null)
            return;
        final GameActivity weakScreen = (GameActivity) screenRef.get();
        if (weakScreen == null) {
            return;
        }
        try {
            AppUtils.showCustomToast(weakScreen.getHostActivity(), infoToast, text);
        } catch (Exception e) {
            Analytics.logException(e);
            e.printStackTrace();
            final String str = "toastLevel: ";
            Log.e(str, "could not toast level");
        }
    }

    /**
     * Static entry point that gives code outside the controller access to the private
     * applyLoadedImages.
     */
    public static void applyLoadedImagesTo(GameBoardController gameBoardController, boolean isCalculated, int reqWidth, int reqHeight, DifferenceImageView differenceImageView, GameActivity screen, Bitmap d_A, DifferenceImageView differenceImageView2, Bitmap d_B) {
        gameBoardController.applyLoadedImages(isCalculated, reqWidth, reqHeight, differenceImageView, screen, d_A, differenceImageView2, d_B);
    }

    /**
     * Cancelling an unfinished animation first resets the touch mode and stops it from posting
     * more frames, so two animations never fight over scale. The new one starts from the current
     * scale.
     */
    private void startZoomAnimation(GameActivity game, float newScale) {
        if (zoomAnimation != null && !zoomAnimation.isFinished()) {
            zoomAnimation.cancel();
        }
        zoomAnimation = new ZoomAnimation(game, this, newScale);
        postFrame(zoomAnimation);
    }

    /**
     * The distance is multiplied by the current scale. updateBounds then clamps the result before
     * it is drawn.
     */
    private void applyPanDelta(float distX, float distY) {
        float factor = 1.0f;

        panX += distX * scale * factor;
        panY += distY * scale * factor;

        updateBounds();
        applyTransform();
    }

    /**
     * A touch on neither picture puts the focus at the centre, so a later zoom grows the board
     * evenly.
     */
    private void focusOnTarget(float screenX, float screenY, TouchTarget view) {
        if (view == TouchTarget.FirstView) {
            setFocusFromPoint(firstFrame, screenX, screenY);
        } else if (view == TouchTarget.SecondView) {
            setFocusFromPoint(secondFrame, screenX, screenY);
        } else {
            focusX = 0.5f;
            focusY = 0.5f;
        }
    }

    /**
     * Tries the frames' screen bounds first. If neither contains the point, it splits the screen
     * at fixed fractions and returns Container when no rule matches.
     */
    private TouchTarget findTouchTarget(float screenX, float screenY) {
        if (AppUtils.isPointInView(firstFrame, screenX, screenY)) {
            return TouchTarget.FirstView;
        } else if (AppUtils.isPointInView(secondFrame, screenX, screenY)) {
            return TouchTarget.SecondView;
        }

        /*
         * Falling back to a fixed division of the screen.
         */
        try {

            if (orientation == ORIENTATION_LANDSCAPE) {
                // Example: displayHeight 1080 and screenX 2400 give 0.45, which is below 0.5, so
                // the touch counts as the first picture.
                float middleYPortrait = 0.5f;// % of height
                float ratio = displayHeight / screenX;
                if (ratio < middleYPortrait) {
                    return TouchTarget.FirstView;
                }
            } else {
                // Integer midpoint of the display without the bar; for example, 2400 and 200 give
                // 1100, and a touch lower than that counts as the first picture.
                if (screenY > (displayHeight - barHeightPx) / 2) {
                    return TouchTarget.FirstView;
                }
            }
        } catch (ArithmeticException e) {
            return TouchTarget.Container;
        }

        return TouchTarget.Container;
    }

    /**
     * Converts a screen touch into a normalized image position. Example: the frame's screen
     * position is (0, 300) and the touch is at (400, 700), so px is 400. With panX -200 and
     * marginX 0, raw_x is 600; with layout width 1000, scale 2 and image width 1080, img_x is 324
     * and focusX is 0.3.
     */
    private void setFocusFromPoint(FrameLayout view, float screenX, float screenY) {
        int[] loc = new int[2];
        view.getLocationOnScreen(loc);
        int frameW = view.getWidth();
        int frameH = view.getHeight();

        // point relative to frame
        int px = (int) (screenX - loc[0]);
        int py = (int) (screenY - loc[1]);

        // Clamp inside frame bounds
        px = Math.max(Math.min(px, frameW), 0);
        // Clamping stops a touch just outside the frame from producing a focus beyond the picture.
        py = Math.max(Math.min(py, frameH), 0);

        // Remove frame translation
        int raw_x = (int) (px - panX - this.marginX);

        int raw_y = 0;
        // Each container is moved by its own vertical margin, so the matching margin has to be
        // taken out.
        if (view.getId() == R.id.game_diff_frame_first) {
            raw_y = (int) (py - panY - this.marginY);
        } else {
            raw_y = (int) (py - panY - this.marginY2);
        }

        // Convert to bitmap pixel coordinates
        float scaleX = imageWidth / (layoutWidth * scale * 1.0f);
        double scaleY = imageHeight / (layoutHeight * scale * 1.0f);

        int img_x = (int) ((double) raw_x * scaleX);
        int img_y = (int) (raw_y * scaleY);

        // Clamp to bitmap bounds
        img_x = Math.max(Math.min(img_x, imageWidth), 0);
        // Clamping keeps focus in the range 0 to 1, even when pan and margin rounding push the
        // point past the edge.
        img_y = Math.max(Math.min(img_y, imageHeight), 0);

        // Save as normalized focus
        this.focusX = img_x / (imageWidth * 1.0f);
        this.focusY = img_y / (imageHeight * 1.0f);
    }


    /**
     * Runs the runnable on the next animation frame on the UI thread; zoom and fling use it to
     * re-post themselves.
     */
    private void postFrame(Runnable runnable) {
        firstDiffImage.postOnAnimation(runnable);
    }

    /**
     * Adds one sticker to each container at the difference centre, given in image pixels because
     * the containers are image-sized. Example: radius 80 and centre (300, 200) give an 80 x 80
     * sticker at (260, 160) in both pictures.
     */
    private void addFoundSticker(Activity activity, PointCluster difference) {
        if (activity.isFinishing()) {
            return;
        }
        int layoutId;

        // Images wider than 1000 pixels use the larger sticker layout.
        if (imageWidth > 1000) {
            layoutId = R.layout.game_sticker_found_new_green_1080;
        } else {
            layoutId = R.layout.game_sticker_found_new_green_720;
        }
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflating with attachToRoot false reads layout params from the container without adding
        // the view; it is added below with its own size.
        AppCompatImageView stickerView1 = (AppCompatImageView) inflater.inflate(layoutId, firstContainer, false);
        AppCompatImageView stickerView2 = (AppCompatImageView) inflater.inflate(layoutId, secondContainer, false);
        int pointsRadius = difference.getRadius();
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pointsRadius, pointsRadius);

        int offsetHalf = pointsRadius / 2;
        stickerView1.setLayoutParams(layoutParams);
        stickerView1.setVisibility(View.VISIBLE);
        firstContainer.addView(stickerView1);
        stickerView2.setLayoutParams(layoutParams);
        stickerView2.setVisibility(View.VISIBLE);
        secondContainer.addView(stickerView2);
        int differencesX = difference.getCenterX();
        int differencesY = difference.getCenterY();
        float centerPointXFirst = differencesX - offsetHalf;
        stickerView1.setX(centerPointXFirst);
        stickerView2.setX(centerPointXFirst);
        float centerPointYFirst = differencesY - offsetHalf;
        stickerView1.setY(centerPointYFirst);
        stickerView2.setY(centerPointYFirst);

        /*
         * bring them to front
         */
        try {
            stickerView1.bringToFront();
            stickerView2.bringToFront();
            // A very high translation Z keeps the sticker above other children even where
            // elevation decides drawing order.
            ViewCompat.setTranslationZ(stickerView1, Float.MAX_VALUE);
            ViewCompat.setTranslationZ(stickerView2, Float.MAX_VALUE);
        } catch (Exception e) {
            final String str = "drawDiffFoundVector";
            Log.e(str, "error bringing front views");
            Analytics.logException(e);
        }

        // Recorded so clearFoundMarks and cleanUp can remove both views together.
        foundStickers.add(new ImagePair(stickerView1, stickerView2, difference));
    }

    /**
     * Recreates stickers for every region already flagged as found, for example when a level is
     * shown again.
     */
    public void addFoundStickers(Activity activity, GameModel model) {
        final ArrayList<PointCluster> diffs = model.getRegions();
        for (final PointCluster difference : diffs) {
            if (difference.isFlagged()) {
                addFoundSticker(activity, difference);
            }
        }
    }

    /**
     * The zoom reset is animated while the hint shows.
     */
    public void showHint(GameActivity game, HintController hintController, ConstraintLayout differencesContainer) {
        // Hides the premark and found markers first, and only animates back to the default zoom
        // when the board is currently zoomed.
        touchPointFinder.hide();
        foundMarkers.hide();
        if (isZoomed()) {
            resetZoom(game);
        }
        hintController.showHint(game, this, differencesContainer);
    }

    /**
     * Passes the touch position on to the zoom hints over the board layout.
     */
    public void updateOverlay(GameActivity game, int x, int y) {
        zoomHints.update(game, boardLayout, x, y);
    }

    /**
     * Works in two taps. The first tap shows a premark and returns null. The second tap clears it
     * and returns the premark position only if the tap is within its radius, otherwise null.
     */
    public Point findDifferenceAt(GameActivity game, ConstraintLayout differencesContainer, int x, int y) {
        // check if we are looking for first pre mark(mark point)
        if (!touchPointFinder.isActive()) {
            touchPointFinder.showPremark(game.getHostActivity(), differencesContainer, x, y);
            return null;
        } else {
            Point result;
            touchPointFinder.hide();
            if (touchPointFinder.isWithinRadius(game.getHostActivity(), x, y)) {
                int resultX = touchPointFinder.getPosition().x;
                int resultY = touchPointFinder.getPosition().y;
                result = new Point(resultX, resultY);
            } else {
                touchPointFinder.hide();
                return null;
            }
            return result;
        }
    }

    public void showMark(Activity activity, ConstraintLayout differencesContainer, int x, int y) {
        firstPointFinder.showMark(activity, differencesContainer, x, y);
    }

    public void markFoundDifference(GameActivity game, PointCluster difference) {
        foundMarkers.show(game, difference, firstContainer, secondContainer);
    }

    /**
     * A pinch can leave scale anywhere from minZoom to overZoom. This animates it back into the
     * range 1 to maxZoom; for example, with maxZoom 2.5 a scale of 2.7 goes to 2.5 and a scale of
     * 0.95 goes to 1.0.
     */
    public void zoomBackIfOutOfRange(GameActivity screen) {
        float targetZoom = scale;
        boolean dealWithError = false;

        // check if user exceeded valid zoom range
        if (scale > maxZoom) {
            dealWithError = true;
            targetZoom = maxZoom;
        } else if (scale < defaultScale) {
            dealWithError = true;
            targetZoom = defaultScale;
        }

        if (dealWithError) {
            // smoothly animate back to valid zoom
            startZoomAnimation(screen, targetZoom);
        }
    }

    /**
     * Stops a running fling first, which sets the touch mode to NONE, before the new fling sets it
     * to FLING. Velocities are truncated to whole pixels per second for OverScroller.
     */
    public void startFling(GameActivity screen, float velocityX, float velocityY) {
        if (flingRunnable != null) {
            flingRunnable.stop(screen);
            flingRunnable = null;
        }
        final int velocityXInt = (int) velocityX;
        final int velocityYInt = (int) velocityY;
        flingRunnable = new FlingRunnable(screen, this, velocityXInt, velocityYInt);
        postFrame(flingRunnable);
    }

    public float getScale() {
        return scale;
    }

    /**
     * Does nothing when no toast has been shown yet.
     */
    public void cancelInfoToast() {
        if (infoToast != null) {
            infoToast.cancel();
        }
    }

    /**
     * Exact comparison with 1.0, so any scale other than exactly 1 counts as zoomed.
     */
    public boolean isZoomed() {
        return scale != defaultScale;
    }

    /**
     * Decodes the level's "a" and "b" pictures at original size with Glide caches off, and waits
     * on each with get, which blocks the calling thread. It then builds the composite bitmap and
     * measures the board. The images are applied on the UI thread at once when the container is
     * measured, or else after the next global layout.
     */
    void loadLevelImages(GameActivity game, GameMode gameMode, int level, int reqWidth, int reqHeight) {
        final AppCompatActivity ctx = game.getHostActivity();
        AssetPackManager assetPackManager = null;
        Bitmap baseBmp;
        try {
            // Asset packs are used only for levels outside the early pack; those levels in Offline
            // mode, and any mode not listed, load from bundled drawables.
            if (!LevelDownloader.isEarlyPack(level)) {
                assetPackManager = AssetPackManagerFactory.getInstance(ctx.getApplicationContext());
            }
            if (gameMode == GameMode.Offline && assetPackManager != null) {
                final String path = LevelDownloader.levelImagePath(assetPackManager, level, "a");
                baseBmp = Glide.with(ctx).asBitmap().load(Uri.fromFile(new File(path))).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(Target.SIZE_ORIGINAL)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
            } else if (gameMode == GameMode.Daily) {
                final String path = DailyController.levelImagePath(ctx.getApplicationContext(), level, "a");
                baseBmp = Glide.with(ctx).asBitmap().load(path).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(Target.SIZE_ORIGINAL)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
            } else if (gameMode == GameMode.Online) {
                final String path = OnlineMatch.levelImagePath(ctx.getApplicationContext(), level, "a");
                baseBmp = Glide.with(ctx).asBitmap().load(path).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(Target.SIZE_ORIGINAL).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
            } else {
                final Resources res = ctx.getApplicationContext().getResources();
                // Builds names such as level_12a for level 12.
                final String imageName = String.format("level_%1$s%2$s", level, "a");
                final int resId = res.getIdentifier(imageName, "drawable", ctx.getPackageName());
                baseBmp = Glide.with(ctx).asBitmap().load(resId).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(Target.SIZE_ORIGINAL)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
            }
        } catch (Exception e7) {
            final String str = "cScLoadImages: ";
            Log.e(str, "error getting d A IOe");
            Analytics.logException(e7);
            // A failed base load shows the bitmap error and ends the load, with nothing applied.
            if (ctx != null) {
                ErrorDialogs.showBitmapError(ctx);
            }
            return;
        }

        final DifferenceImageView firstView;
        final DifferenceImageView secondView;
        // Picks at random which view gets the plain base and which gets the composite, so the
        // altered picture is not always on the same side.
        if (Math.random() <= 0.5) {
            firstView = firstDiffImage;
            secondView = secondDiffImage;
        } else {
            firstView = secondDiffImage;
            secondView = firstDiffImage;
        }
        // The activity can finish while decoding blocks, so lifecycle is checked again after each
        // long step.
        if (game.isFinishing() || game.isGameDestroyed()) {
            return;
        }
        Bitmap overlayBmp;
        FutureTarget<Bitmap> target;
        try {
            // The Glide target is kept in the asset-pack and drawable branches so that request is
            // cleared at the end; the other branches set it to null.
            if (gameMode == GameMode.Offline && assetPackManager != null) {
                final String path = LevelDownloader.levelImagePath(assetPackManager, level, "b");
                target = Glide.with(ctx).asBitmap().load(Uri.fromFile(new File(path))).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(Target.SIZE_ORIGINAL)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                overlayBmp = target.get();
            } else if (gameMode == GameMode.Daily) {
                final String path = DailyController.levelImagePath(ctx.getApplicationContext(), level, "b");
                overlayBmp = Glide.with(ctx).asBitmap().load(path).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(Target.SIZE_ORIGINAL)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
                target = null;
            } else if (gameMode == GameMode.Online) {
                final String path = OnlineMatch.levelImagePath(ctx.getApplicationContext(), level, "b");
                overlayBmp = Glide.with(ctx).asBitmap().load(path).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(Target.SIZE_ORIGINAL).submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                        .get();
                target = null;
            } else {
                final Resources res = ctx.getResources();
                final String imageName = String.format("level_%1$s%2$s", level, "b");
                final int resId = res.getIdentifier(imageName, "drawable", ctx.getPackageName());
                target = Glide.with(ctx).asBitmap().load(resId).diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true).override(Target.SIZE_ORIGINAL)
                        .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                overlayBmp = target.get();
            }
        } catch (Exception e6) {
            final String str = "cScLoadImages: ";
            Log.e(str, "error getting d B PackMa notf");
            Analytics.logException(e6);
            ErrorDialogs.showRestoreErrorSafely(ctx);
            return;
        }

        if (game.isFinishing() || game.isGameDestroyed()) {
            return;
        }
        Bitmap d_A;

        try {
            // Turns the overlay into a mutable bitmap when it is not, and marks it as having alpha
            // so transparent overlay pixels let the base show through.
            if (!overlayBmp.isMutable()) {
                overlayBmp = AppUtils.makeMutable(overlayBmp);
            }
            overlayBmp.setHasAlpha(true);
            // Drawing onto a mutable copy leaves baseBmp unchanged for the other view.
            d_A = baseBmp.copy(baseBmp.getConfig(), true);
            Canvas canvas = new Canvas(d_A);
            canvas.drawBitmap(overlayBmp, 0, 0, null);
        } catch (OutOfMemoryError | NullPointerException e3) {
            Log.e("cScLoadImages: ", "error mutable memory");
            ErrorDialogs.showOutOfMemoryError(ctx);
            Analytics.logException(e3);
            // After a memory failure the composite is null, the dialog is shown, and loading
            // continues with a null bitmap.
            d_A = null;
        }

        if (game.isFinishing() || game.isGameDestroyed()) {
            return;
        }
        // reqWidth and reqHeight serve as the image size for the layout maths.
        final boolean isCalculated = calculateLayout(game, reqWidth, reqHeight);
        // Carries everything needed to apply the images, so the same runnable can run now or from
        // the layout listener.
        final Runnable applyImages = new DifferenceRunnable(this, isCalculated, reqWidth, reqHeight, firstView, game, baseBmp, secondView, d_A);
        if (game.isFinishing() || game.isGameDestroyed()) {
            return;
        }
        // A measured container means the images can be applied right away; otherwise the work
        // waits until layout has given the background a size.
        if (isCalculated) {
            // run immediately without observing
            ctx.runOnUiThread(applyImages);
        } else {
            if (!game.isFinishing() && !game.isGameDestroyed()) {
                ViewTreeObserver observer = null;
                try {
                    final ViewTreeObserver viewTreeObserver = game.getImmersiveBackground().getViewTreeObserver();
                    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (screenRef == null) {
                                return;
                            }
                            final GameActivity weakScreen = (GameActivity) screenRef.get();
                            if (weakScreen == null) {
                                return;
                            }
                            if (weakScreen.isFinishing() || weakScreen.isGameDestroyed()) {
                                return;
                            }
                            // The listener unregisters itself before applying. If that throws
                            // IllegalStateException, an error dialog is shown and nothing is
                            // applied.
                            boolean error = false;
                            try {
                                weakScreen.getGameView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                            } catch (IllegalStateException e) {
                                Analytics.logException(e);
                                ErrorDialogs.showRestoringLevelError(weakScreen.getHostActivity());
                                error = true;
                            }
                            if (error) {
                                return;
                            }
                            weakScreen.getHostActivity().runOnUiThread(applyImages);
                        }
                    });
                    observer = viewTreeObserver;
                } catch (IllegalStateException e) {
                    // observer stays null, handled below
                }
                // observer stays null only when registering threw, in which case no layout
                // callback will ever apply the images.
                if (observer == null) {
                    ErrorDialogs.showRestoringLevelError(game.getHostActivity());
                    return;
                }
                // Shows the board background and requests layout, which sets off the pass the
                // listener waits for.
                ctx.runOnUiThread(() -> showBoardView());
            } else {
                return;
            }
        }

        // Releases the Glide request kept from the asset-pack or drawable branch; a null failure
        // is only logged.
        if (target != null) {
            try {
                Glide.with(ctx).clear(target);
            } catch (NullPointerException e5) {
                Analytics.logException(e5);
                Log.e("cScLoadImages: ", "error clearing target");
            }
        }
    }

    /**
     * Animated, so the board eases back to scale 1 over the zoom animation's duration.
     */
    public void resetZoom(GameActivity game) {
        startZoomAnimation(game, defaultScale);
    }

    /**
     * Removes stickers, frees both pictures and the finish screen's image, and empties Glide's
     * memory cache unless the activity is finishing. A null failure partway is logged and the
     * remaining steps are skipped.
     */
    public void releaseImages(GameActivity screen) {
        try {
            final AppCompatActivity ctx = screen.getHostActivity();
            final GameFinishController completionScreen = screen.getFinishController();
            clearFoundMarks();
            if (firstDiffImage != null) {
                firstDiffImage.releaseImage(ctx);
            }
            if (secondDiffImage != null) {
                secondDiffImage.releaseImage(ctx);
            }
            if (completionScreen != null) {
                completionScreen.clearImage(ctx);
            }
            if (ctx != null && !screen.isFinishing()) {
                Glide.get(ctx.getApplicationContext()).clearMemory();
            }
        } catch (NullPointerException e) {
            String str = "rDiffIFromView: ";
            Analytics.logException(e);
            Log.e(str, "error releasing");
        }
    }

    /**
     * Changes fields and stickers only; nothing is redrawn until applyTransform or showBoard runs.
     */
    public void resetState() {
        resetPan();
        resetScale();
        clearFoundMarks();
    }

    public void resetScale() {
        scale = defaultScale;
    }

    /**
     * Putting focus back at the centre makes the next zoom grow the board evenly around its
     * middle.
     */
    public void resetPan() {
        panX = 0.0f;
        panY = 0.0f;
        focusX = focusY = 0.5f;
    }

    /**
     * Clamps to the range minZoom to overZoom, so with overZoom 2.75 a request for 3.0 becomes
     * 2.75, and then recomputes bounds and redraws.
     */
    public void setScale(float newScale) {
        scale = Math.max(minZoom, Math.min(overZoom, newScale));
        updateBounds();
        applyTransform();
    }

    /**
     * Computes bounds before making the board visible, so its first frame uses the current margins
     * and pan.
     */
    public void showBoard() {
        updateBounds();
        boardLayout.setVisibility(View.VISIBLE);
        applyTransform();
    }

    /**
     * Cancels the previous info toast before showing a new short one, so toasts replace each other
     * instead of queueing.
     */
    public void showInfoToast(GameActivity screen, String infoText) {
        try {
            cancelInfoToast();
            // API 25 and "7.1" releases create the toast on a branch of their own. Any previous
            // toast is cancelled first so toasts do not
            // queue.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1 || Build.VERSION.RELEASE.startsWith("7.1")) {
                infoToast = Toast.makeText(screen.getGameContext(), infoText, Toast.LENGTH_SHORT);
            } else {
                infoToast = Toast.makeText(screen.getGameContext(), infoText, Toast.LENGTH_SHORT);
            }
            infoToast.show();
        } catch (Exception e) {
            Analytics.logException(e);
            final String str = "toast: ";
            Log.e(str, "could not toast info in game");
        }
    }

    /**
     * The text is the level label from resources, a space and the level name. It is shown later on
     * the UI thread through a weak reference, so a closed activity is not kept alive.
     */
    public void showLevelToast(GameActivity screen, String levelName) {
        final WeakReference weakScreen = new WeakReference<>(screen);
        final String str = screen.getGameContext().getResources().getString(R.string.levels_toast_level);
        final String toastText = str + " " + levelName;
        cancelInfoToast();
        screen.getHostActivity().runOnUiThread(() -> {
            showLevelToastNow(weakScreen, toastText);
        });
    }

    /**
     * Sets the touch mode to DRAG before moving, so other gesture code can see a drag is in
     * progress.
     */
    public void onDrag(GameActivity screen, float distX, float distY) {
        screen.setTouchMode(Mode.DRAG);
        applyPanDelta(distX, distY);
    }

    /**
     * Writes the shared scale and pan to both containers. An active premark is hidden because its
     * screen position no longer matches the picture under it.
     */
    public void applyTransform() {
        if (touchPointFinder.isActive()) {
            touchPointFinder.hide();
        }
        if (destroyed) {
            return;
        }
        // Both containers get the same scale and horizontal offset, and each gets its own vertical
        // margin.
        firstContainer.setScaleX(baseScale * scale);
        firstContainer.setScaleY(baseScale * scale);
        firstContainer.setTranslationX(panX + marginX);
        firstContainer.setTranslationY(panY + marginY);
        secondContainer.setScaleX(baseScale * scale);
        secondContainer.setScaleY(baseScale * scale);
        secondContainer.setTranslationX(panX + marginX);
        secondContainer.setTranslationY(panY + marginY2);

        firstContainer.requestLayout();
        firstContainer.invalidate();

        secondContainer.requestLayout();
        secondContainer.invalidate();

        // Saving the scale here means the next updateBounds sees only scale changes made after
        // this redraw.
        lastScale = scale;
        updateZoomButton();
    }

    /**
     * Shows the zoom as a whole percent, 100 at scale 1 and scale * 100 truncated otherwise, so
     * 1.257 shows 125%. The label is hidden at 100, and the button shows minus above 100 and plus
     * otherwise.
     */
    public void updateZoomButton() {
        if (screenRef == null) {
            return;
        }
        final GameActivity screen = (GameActivity) screenRef.get();
        if (screen == null) {
            return;
        }

        final AppCompatTextView textView = screen.getZoomText();
        final AppCompatButton zoomButton = screen.getZoomButton();

        // Special-casing scale 1 shows exactly 100 even where scale * 100 would truncate to 99.
        final int currentPercentage = (int) ((scale == 1) ? 100 : scale * 100);
        if (zoomPercent != currentPercentage) {
            zoomPercent = currentPercentage;

            textView.setText(zoomPercent + "%");
            if (zoomPercent == 100) {
                if (textView.getVisibility() != View.GONE) {
                    textView.setVisibility(View.GONE);
                }
            } else {
                if (textView.getVisibility() != View.VISIBLE) {
                    textView.setVisibility(View.VISIBLE);
                }
            }

            if (zoomPercent > 100) {
                if (zoomDirection == ZoomDirection.PLUS) {
                    zoomButton.setBackgroundResource(R.drawable.zoom_minus);
                    zoomDirection = ZoomDirection.MINUS;
                }
            } else {
                if (zoomDirection == ZoomDirection.MINUS) {
                    zoomButton.setBackgroundResource(R.drawable.zoom_plus);
                    zoomDirection = ZoomDirection.PLUS;
                }
            }
        }
    }

    /**
     * Above scale 1 a double tap returns to the default zoom. Otherwise it centres the pan and
     * focus and zooms to doubleTapZoom, so the zoom grows from the board's middle.
     */
    public void onDoubleTap(GameActivity screen) {
        if (scale > 1) {
            resetZoom(screen);
        } else {
            resetPan();
            startZoomAnimation(screen, doubleTapZoom);
        }
    }

    /**
     * Called on touch down so a following pinch or double tap zooms around the touched image
     * point.
     */
    public void onTouchAt(float screenX, float screenY) {
        TouchTarget view = findTouchTarget(screenX, screenY);
        focusOnTarget(screenX, screenY, view);
    }

    /**
     * Computes the board layout for the given image size.
     *
     * @return false while the board container has not been measured yet
     */
    boolean calculateLayout(GameActivity screen, int originalImageWidth, int originalImageHeight) {
        // Reads the measured game background, splits it into two viewports around the separator,
        // fits the image into one viewport and derives zoom limits from screen density. It returns
        // false before writing the viewport and layout when the background is still 0 wide or
        // high.
        final AppCompatActivity ctx = screen.getHostActivity();

        Context appContext = ctx.getApplicationContext();
        final ScreenMetrics dm = new ScreenMetrics(ctx);
        displayHeight = dm.height;
        displayWidth = dm.width;
        String debugHelperText = "";

        imageWidth = originalImageWidth;
        imageHeight = originalImageHeight;
        final double imageRatio = (double) originalImageWidth / (double) originalImageHeight;

        // Orientation is read from the application resources on every call, so a rotation is
        // picked up the next time layout is calculated.
        orientation = appContext.getResources().getConfiguration().orientation;
        if (BuildConfig.DEBUG) {
            debugHelperText = (debugHelperText + " preDisplayWidth : " + displayWidth + " |  preDisplayHeight : " + displayHeight + System.getProperty("line.separator"));
        }


        View immersiveBackground = screen.getImmersiveBackground();

        int containerHeight = immersiveBackground.getHeight();
        int containerWidth = immersiveBackground.getWidth();
        separatorHeightPx = immersiveBackground.findViewById(R.id.game_difference_separator).getWidth();
        // Before the first layout pass the background is 0 x 0; callers then wait for a global
        // layout and try again.
        if (containerHeight == 0 || containerWidth == 0) {
            return false;
        }

        /*
         * calculate image size
         */
        int displayHeightPortrait = containerHeight;
        boolean isLandscape = (orientation == ORIENTATION_LANDSCAPE);

        final View vertical = immersiveBackground.findViewById(R.id.game_difference_separator);
        // Landscape puts the pictures side by side and portrait stacks them. Example: a portrait
        // container of 1080 x 2000 with a 40-pixel separator gives a viewport of 1080 x 980.
        if (isLandscape) {
            separatorHeightPx = vertical.getWidth();
            viewportWidth = (int) ((containerWidth - separatorHeightPx) / 2.0f);
            viewportHeight = displayHeightPortrait;
        } else {
            separatorHeightPx = vertical.getHeight();
            viewportWidth = containerWidth;
            viewportHeight = (int) ((displayHeightPortrait - separatorHeightPx) / 2.0f);
        }
        double ratio = (double) viewportWidth / viewportHeight;
        int desiredWidth = (int) Math.round(viewportWidth * ((double) originalImageHeight / originalImageWidth));
        // A viewport relatively narrower than the image gives a width-bound fit. Example: viewport
        // 1080 x 980 (ratio 1.10) and image 1080 x 810 (ratio 1.33) give a layout of 1080 x 810,
        // while viewport 1200 x 600 (ratio 2) gives round(600 * 1.33) = 800 x 600.
        if (ratio <= imageRatio) {
            layoutWidth = viewportWidth;
            layoutHeight = desiredWidth;
        } else {
            desiredWidth = (int) Math.round((viewportHeight * imageRatio));
            layoutWidth = desiredWidth;
            layoutHeight = viewportHeight;
        }

        // applyLoadedImages later recomputes this from both fit ratios.
        baseScale = layoutWidth * 1.0f / imageWidth;
        float dpi;
        int size = layoutWidth;
        // Uses the smaller of the two densities and the board side on that axis.
        if (dm.xDpi < dm.yDpi) {
            dpi = dm.xDpi;
        } else {
            dpi = dm.yDpi;
            size = layoutHeight;
        }

        // Image pixels per inch of shown board, divided by 125. Example: width 1080 on a
        // 1080-pixel side at 400 dpi is 2.7 inches, giving 400 / 125 = 3.2, so maxZoom is 3.2,
        // doubleTapZoom 2.4 and overZoom 3.52.
        float targetZoomPercent = (imageWidth / (size / dpi) / 125);
        maxZoom = targetZoomPercent;
        if (maxZoom < 2.0f) {
            maxZoom = 2f;
        } else if (maxZoom > 4f) {
            maxZoom = 4f;
        }
        doubleTapZoom = maxZoom * 0.75f;
        doubleTapZoom = (doubleTapZoom < 1.6f) ? 1.6f : (doubleTapZoom > 2.8f) ? 2.8f : doubleTapZoom;
        // A quarter of the shorter real screen side, in whole pixels.
        screen.setQuarterScreenSize(Math.min(dm.realHeight, dm.realWidth) / 4);

        minMarkSizePx = (int) (imageWidth / 6.85f);
        overZoom = maxZoom * 1.1f;

        toastMarginPx = Math.round(3 * (dm.xDpi / 160));
        if (BuildConfig.DEBUG) {
            showDebugInfo(debugHelperText, ctx);
        }
        return true;
    }

    /**
     * Sets destroyed first so queued zoom and fling frames and applyTransform stop, then drops
     * views, handlers, stickers and animations. Nothing in this class recreates these fields
     * afterwards, so the controller is not used again after this.
     */
    public void cleanUp() {
        destroyed = true;
        try {

            boardLayout = null;
            firstDiffImage = null;
            secondDiffImage = null;
            firstFrame = null;
            secondFrame = null;
            firstContainer = null;
            secondContainer = null;

            // clean up touch handlers
            if (touchPointFinder != null) {
                touchPointFinder.cleanUp();
                touchPointFinder = null;
            }
            if (foundMarkers != null) {
                foundMarkers.release();
                foundMarkers = null;
            }
            if (zoomHints != null) {
                zoomHints.release();
                zoomHints = null;
            }
            // Clearing the shared reference makes later toast, zoom-button and image callbacks
            // return early.
            if (screenRef != null) {
                screenRef.clear();
                screenRef = null;
            }

            // clean up arrays
            if (foundStickers != null) {
                for (Object value : foundStickers) {
                    ImagePair stickers = (ImagePair) value;
                    stickers.clear();
                }
                foundStickers.clear();
                foundStickers = null;
            }

            // clean up handlers
            if (zoomAnimation != null) {
                zoomAnimation.release();
                zoomAnimation = null;
            }
            if (flingRunnable != null) {
                flingRunnable.cancel();
                flingRunnable = null;
            }
            if (firstHintView != null && firstHintView.getAnimation() != null) {
                firstHintView.clearAnimation();
                firstHintView = null;
            }
            if (secondHintView != null && secondHintView.getAnimation() != null) {
                secondHintView.clearAnimation();
                secondHintView = null;
            }
            if (thirdHintView != null && thirdHintView.getAnimation() != null) {
                thirdHintView.clearAnimation();
                thirdHintView = null;
            }
            if (fourthHintView != null && fourthHintView.getAnimation() != null) {
                fourthHintView.clearAnimation();
                fourthHintView = null;
            }
        } catch (NullPointerException e) {
            Analytics.logException(e);
            Log.e("cleanUp: ", "error screen");
        }
    }


    /**
     * Removes each sticker pair from the two containers and starts a fresh empty list.
     */
    public void clearFoundMarks() {
        for (final Object foundChoice : foundStickers) {
            final ImagePair sticker = (ImagePair) foundChoice;
            sticker.recycle(
                    firstContainer,
                    secondContainer
            );
        }
        foundStickers.clear();
        foundStickers = new ArrayList<>();
    }

    /**
     * Converts a point given relative to a picture view into the container's unscaled coordinates.
     * It adds the picture's on-screen offset from the container and divides by the total scale.
     * Example: p (100, 50), picture at screen (320, 420), container at (300, 400) and total scale
     * 0.5 give (240, 140).
     */
    public Point mapPointToBoard(View diffImage, View container, Point p) {
        int[] imageOnScreen = new int[2];
        int[] containerOnScreen = new int[2];
        diffImage.getLocationOnScreen(imageOnScreen);
        container.getLocationOnScreen(containerOnScreen);

        float boardX = p.x;
        float boardY = p.y;

        boardX += imageOnScreen[0] - containerOnScreen[0];
        boardY += imageOnScreen[1] - containerOnScreen[1];

        final float realScale = baseScale * scale;

        boardX /= realScale;
        boardY /= realScale;

        return new Point((int) boardX, (int) boardY);
    }

    /**
     * Only called from calculateLayout in debug builds. It builds the size text here and adds the
     * overlay on the UI thread.
     */
    void showDebugInfo(String debugHelperText, Activity activity) {
        final Context appContext = activity.getApplicationContext();
        final AppCompatTextView textView = new AppCompatTextView(activity);
        textView.setTag("DEBUG_VIEW_START");
        textView.setTextColor(Color.WHITE);
        String helper = debugHelperText + " displayHeight : " + displayHeight + System.getProperty("line.separator") +
                " getDisplayLongSizePx : " + GamePrefs.getInstance(appContext).getLongSizePx(appContext) + System.getProperty("line.separator") +
                " getDisplayShortSizePx : " + GamePrefs.getInstance(appContext).getShortSizePx(appContext) + System.getProperty("line.separator") +
                " displayWidth : " + displayWidth + System.getProperty("line.separator") +
                " BAR_HEIGHT_PX : " + barHeightPx + System.getProperty("line.separator") +
                " SEPARATOR_HEIGHT_PX : " + separatorHeightPx + System.getProperty("line.separator");

        activity.runOnUiThread(() -> showDebugOverlay(activity, textView, helper, appContext));
    }

    /**
     * FINDS WHICH IMAGE VIEW IS BEING TOUCHED INSTEAD OF THE CAPSULATING THREE
     * FRAME OR CONTAINER
     */
    public DifferenceImageView findDifferenceView(int x, int y, ConstraintLayout differencesContainer) {

        // determine which image our are currently looking for
        if (isInsideFrame(differencesContainer, firstFrame, x, y)) {
            return firstDiffImage;
        } else if (isInsideFrame(differencesContainer, secondFrame, x, y)) {
            return secondDiffImage;
        } else {
            // null also covers touches in the empty margin strips around a picture smaller than
            // its frame.
            return null;
        }
    }

    /**
     * Adds a sticker for one difference as soon as it is found, with the same placement as
     * addFoundStickers.
     */
    public void showFoundSticker(Activity activity, PointCluster difference) {
        addFoundSticker(activity, difference);
    }


    /**
     * Icon state of the zoom button: PLUS offers zooming in and MINUS offers zooming out.
     */
    enum ZoomDirection {
        PLUS, MINUS,
    }

    /**
     * Result of findTouchTarget; Container means the touch hit neither picture.
     */
    enum TouchTarget {
        FirstView, SecondView, Container,
    }

    /**
     * A Runnable used to animate the pan behavior.
     */
    private class FlingRunnable implements Runnable {

        /**
         * Weak references let a queued frame find out that the scroller or controller is gone and
         * stop.
         */
        private WeakReference scrollerRef;
        private WeakReference controllerRef;
        /**
         * Scroller position from the previous frame, so run can pass on only the change.
         */
        private int lastX;
        private int lastY;

        /**
         * Sets FLING mode and refreshes bounds, then flings from the current pan. On an axis where
         * the board is wider than the viewport the range is (viewport - scaled) to 0, for example
         * -1500 to 0 for 1000 and 2500; otherwise that axis is locked to its start.
         */
        FlingRunnable(GameActivity screen, GameBoardController controller, int velocityX, int velocityY) {
            OverScroller scroller = new OverScroller(screen.getGameContext());
            scrollerRef = new WeakReference(scroller);
            controllerRef = new WeakReference(controller);

            screen.setTouchMode(Mode.FLING);
            controller.updateBounds();
            int startX = (int) controller.panX;
            int startY = (int) controller.panY;
            float scaledW = controller.layoutWidth * controller.scale;
            float scaledH = controller.layoutHeight * controller.scale;
            int minX, maxX, minY, maxY;

            if (scaledW > controller.viewportWidth) {
                minX = controller.viewportWidth - (int) scaledW;
                maxX = 0;
            } else {
                maxX = minX = startX;
            }

            if (scaledH > controller.viewportHeight) {
                minY = controller.viewportHeight - (int) scaledH;
                maxY = 0;
            } else {
                maxY = minY = startY;
            }

            scroller.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY);
            lastX = startX;
            lastY = startY;
        }


        /**
         * Ends the fling at its current position and returns the touch mode to NONE; a later run
         * then finds the scroller finished.
         */
        public void stop(GameActivity screen) {
            final OverScroller scroller = (OverScroller) scrollerRef.get();
            if (scroller != null) {
                scroller.forceFinished(true);
            }
            screen.setTouchMode(Mode.NONE);
        }

        /**
         * Also drops both references, so any frame already queued returns at its first check.
         */
        public void cancel() {
            OverScroller scroller = ((OverScroller) scrollerRef.get());
            if (scroller != null) {
                scroller.forceFinished(true);
            }
            if (scrollerRef != null) {
                scrollerRef.clear();
                scrollerRef = null;
            }
            if (controllerRef != null) {
                controllerRef.clear();
                controllerRef = null;
            }
        }

        /**
         * Returns without re-posting when the scroller or controller is gone, the controller is
         * destroyed or the fling is finished.
         */
        @Override
        public void run() {
            if (scrollerRef == null) {
                return;
            }
            final OverScroller scroller = (OverScroller) scrollerRef.get();
            if (scroller == null) {
                return;
            }
            if (controllerRef == null) {
                return;
            }
            final GameBoardController controller = (GameBoardController) controllerRef.get();
            if (controller == null) {
                return;
            }
            if (controller.destroyed) {
                return;
            }

            if (scroller.isFinished()) {
                return;
            }

            // Forwards only the change since the previous frame, because applyPanDelta adds to the
            // current pan. The scroller already works in pan pixels, so the delta is divided by
            // the scale that applyPanDelta multiplies in. Frames stop being posted once the
            // scroller reports no further offset.
            if (scroller.computeScrollOffset()) {
                int newX = scroller.getCurrX();
                int newY = scroller.getCurrY();
                float dx = newX - lastX;
                float dy = newY - lastY;

                lastX = newX;
                lastY = newY;

                controller.applyPanDelta(dx / controller.scale, dy / controller.scale);
                controller.postFrame(this);
            }
        }
    }

    /**
     * A Runnable used to smoothly animate zoom level changes.
     */
    private class ZoomAnimation implements Runnable {

        /**
         * Captured from the enclosing controller's scale when the animation is created.
         */
        private final float startScale; // Starting zoom scale
        private final float targetScale; // Desired ending zoom scale
        private final long startTime; // Time when the animation started
        private boolean finished; // Whether the animation has completed
        /**
         * Starts and ends slowly, so the zoom does not jump at either end.
         */
        private AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
        /**
         * Weak, so a frame still queued after the screen closes holds neither object.
         */
        private WeakReference controllerRef;
        private WeakReference screenRef;

        /**
         * Sets ANIMATE_ZOOM mode so gesture code knows the scale is being driven by this
         * animation.
         */
        ZoomAnimation(GameActivity game, GameBoardController controller, float targetScale) {
            startTime = SystemClock.uptimeMillis();
            startScale = scale;
            this.targetScale = targetScale;
            finished = false;

            controllerRef = new WeakReference(controller);
            screenRef = new WeakReference<>(game);
            game.setTouchMode(Mode.ANIMATE_ZOOM);
        }

        /**
         * Linear step between start and target; for example, from 1 to 2.5 at progress 0.5 gives
         * 1.75.
         */
        private float interpolateScale(float progress) {
            return startScale + progress * (targetScale - startScale);
        }

        /**
         * Progress comes from the clock over 350 ms, so dropped frames shorten the animation
         * instead of slowing it. At 175 ms linear progress is 0.5 and eased progress is also 0.5.
         */
        private float getEasedProgress() {
            float elapsed = SystemClock.uptimeMillis() - this.startTime;
            float linearProgress = Math.min(1.0F, elapsed / 350.0F);
            return this.interpolator.getInterpolation(linearProgress);
        }

        /**
         * Resets the touch mode, because the next animation or gesture takes over.
         */
        public void cancel() {
            if (screenRef != null) {
                final GameActivity screen = (GameActivity) screenRef.get();
                if (screen != null) {
                    screen.setTouchMode(Mode.NONE);
                }
            }
            finished = true;
            release();
        }

        /**
         * Setting finished makes run return before it reads the nulled interpolator.
         */
        public void release() {
            if (controllerRef != null) {
                controllerRef.clear();
                controllerRef = null;
            }
            if (screenRef != null) {
                screenRef.clear();
                screenRef = null;
            }
            interpolator = null;
            finished = true;
        }

        public boolean isFinished() {
            return finished;
        }

        /**
         * Each frame computes eased progress and applies the interpolated scale through setScale,
         * which clamps and redraws, then posts itself again until progress reaches 1.
         */
        @Override
        public void run() {
            if (finished) {
                return;
            }


            float progress = getEasedProgress();

            if (controllerRef == null) {
                return;
            }
            final GameBoardController controller = (GameBoardController) controllerRef.get();
            if (controller == null) {
                return;
            }
            if (controller.destroyed) {
                return;
            }

            if (screenRef == null) {
                return;
            }
            final GameActivity screen = (GameActivity) screenRef.get();
            if (screen == null) {
                return;
            }
            if (screen.isGameDestroyed()) {
                return;
            }
            if (screen.isFinishing()) {
                return;
            }

            float newScale = interpolateScale(progress);

            boolean continueAnimation = progress < 1f;
            if (!continueAnimation) {
                // On the last frame the controller's current scale is checked: above maxZoom it
                // ends at maxZoom, below 1 at 1, otherwise at the interpolated target.
                newScale = (controller.scale > controller.maxZoom) ? controller.maxZoom : (controller.scale < defaultScale) ? defaultScale : newScale;
                finished = true;
            }
            // The touch mode is left alone while a gesture is still active, so an ongoing pinch
            // keeps its mode when the animation ends.
            if (finished && !screen.isGestureActive()) {
                screen.setTouchMode(Mode.NONE);
            }
            setScale(newScale);

            if (continueAnimation) {
                controller.postFrame(this);
            }
        }
    }
}
