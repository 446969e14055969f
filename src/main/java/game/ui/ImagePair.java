/*
 * Holds two image views and the centre of a point cluster, taken once at construction as {x, y}.
 * recycle removes each view from its layout and clears its drawable before dropping all
 * references, while clear only drops the references.
 */
package game.ui;

import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

public class ImagePair {
    AppCompatImageView first;
    AppCompatImageView second;
    int centers[];

    public ImagePair(AppCompatImageView one, AppCompatImageView two, PointCluster cluster) {
        this.first = one;
        this.second = two;
        this.centers = new int[]{cluster.getCenterX(), cluster.getCenterY()};
    }

    /**
     * first is removed from layout0 and second from layout1, so the layouts must be passed in that
     * order.
     */
    public void recycle(FrameLayout layout0, FrameLayout layout1) {
        if (this.first != null) {
            layout0.removeView(this.first);
            this.first.setImageDrawable(null);
        }
        if (this.second != null) {
            layout1.removeView(this.second);
            this.second.setImageDrawable(null);
        }
        this.first = null;
        this.second = null;
        this.centers = null;
    }

    public void clear() {
        this.first = null;
        this.second = null;
        this.centers = null;
    }
}
