/*
 * Shows one level picture at a fixed pixel size. loadImage sets the layout size and stretches the
 * bitmap to it, so view pixels and image pixels line up. releaseImage clears the drawable.
 */
package com.welnora.finddifference2.viewCustom;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * One of the two pictures of a level. It sits in a container sized in image pixels, so the bitmap
 * is stretched to exactly that size and region coordinates are image pixels.
 */
public class DifferenceImageView extends AppCompatImageView {

    public DifferenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the bitmap at reqWidth x reqHeight px. A null bitmap (after an out-of-memory error)
     * leaves the view as it is.
     */
    public void loadImage(AppCompatActivity activity, Bitmap bitmap, int reqHeight, int reqWidth) {
        if (bitmap == null) {
            return;
        }
        ViewGroup.LayoutParams params = getLayoutParams();
        // With no layout params, as before the view has a parent or params, the size is left as it
        // is.
        if (params != null) {
            // The parameters arrive height first, then width, so callers must pass them in that
            // order.
            params.width = reqWidth;
            params.height = reqHeight;
            setLayoutParams(params);
        }
        // FIT_XY scales each axis on its own, ignoring aspect ratio: a 1000x800 bitmap shown at
        // 500x500 is scaled by 0.5 across and 0.625 down.
        setScaleType(ScaleType.FIT_XY);
        setImageBitmap(bitmap);
    }

    /**
     * Drops the picture. The bitmap was set directly, so there is no Glide request to clear.
     */
    public void releaseImage(AppCompatActivity activity) {
        setImageDrawable(null);
    }
}
