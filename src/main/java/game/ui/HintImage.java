/*
 * Tracks one hint marker: an ImageView, a related View, a shown flag, a target point and a random
 * offset. show makes the image visible, records the target centre and draws a fresh offset in [-1,
 * 1) on each axis. hide makes the image invisible but leaves the shown flag alone, while
 * hideCompletely sets the image to GONE and clears the flag. After release the image and view are
 * null, so the visibility methods do nothing.
 */
package game.ui;

import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import analytics.Analytics;

public class HintImage {
    private float offsetX;
    private float offsetY;
    private ImageView image;
    private View view;
    private boolean shown;
    int index;
    int targetX;
    int targetY;

    public HintImage(int index, ImageView image, View view) {
        this.index = index;
        this.shown = false;
        this.image = image;
        this.view = view;
    }

    private void randomizeOffset() {
        // Maps Math.random's [0, 1) onto [-1, 1); for example, 0.25 gives 0.25 * 2 - 1 = -0.5.
        this.offsetX = (((float) Math.random()) * 2.0f) - 1.0f;
        this.offsetY = (((float) Math.random()) * 2.0f) - 1.0f;
    }

    public void release() {
        this.view = null;
        // Call this at most once, because a second call dereferences the image that is already
        // null.
        this.image.setImageBitmap(null);
        this.image = null;
    }

    public View getView() {
        return this.view;
    }

    public float getOffsetX() {
        return this.offsetX;
    }

    public float getOffsetY() {
        return this.offsetY;
    }

    public ImageView getImage() {
        return this.image;
    }

    public int getTargetX() {
        return this.targetX;
    }

    public int getTargetY() {
        return this.targetY;
    }

    public void hide() {
        // Skips the change when the image is already INVISIBLE; shown is not touched, so isShown
        // still returns true after hide.
        if (this.image != null && this.image.getVisibility() != View.INVISIBLE) {
            try {
                this.image.setVisibility(View.INVISIBLE);
            } catch (NullPointerException e) {
                Analytics.logException(e);
                Log.e("hide: ", "null hiding h image");
            }
        }
    }

    public boolean isShown() {
        return this.shown;
    }

    public void hideCompletely() {
        this.shown = false;
        try {
            if (this.image != null) {
                this.image.setVisibility(View.GONE);
            }
        } catch (NullPointerException e) {
            Analytics.logException(e);
            e.printStackTrace();
        }
    }


    /**
     * Once the image is released, this does nothing and leaves shown and the target unchanged.
     */
    public void show(int centerX, int centerY) {
        if (this.image != null) {
            this.shown = true;
            this.image.setVisibility(View.VISIBLE);
            randomizeOffset();
            this.targetX = centerX;
            this.targetY = centerY;
        }
    }
}
