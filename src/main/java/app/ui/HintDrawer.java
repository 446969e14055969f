package app.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welnora.finddifference2.R;

public abstract class HintDrawer {

    public static void drawHintStar(int x, int y, Context context, ConstraintLayout layout) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // With attachToRoot false the view gets this layout's params but is not added. The addView
        // below attaches it exactly once.
        ImageView hintStar = (ImageView) inflater.inflate(R.layout.game_hint_star, layout, false);
        layout.addView(hintStar);
        hintStar.setVisibility(View.VISIBLE);

        // The view is not laid out yet, so its size comes from measuring it.
        hintStar.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int wHalf = hintStar.getMeasuredWidth() / 2;
        int hHalf = hintStar.getMeasuredHeight() / 2;
        // Scaling happens about the pivot, which defaults to the view's center, so it does not
        // move the translated position.
        hintStar.setScaleX(0.5f);
        hintStar.setScaleY(0.5f);

        hintStar.setTranslationX(x - wHalf);
        hintStar.setTranslationY(y - hHalf);
        Log.e("SARAZA", "drawSmallX: SMALL X DRAWER!");
    }

    /**
     * Positions by a fixed 40dp size rather than the view's measured size.
     */
    public static void drawMissSticker(Context mContext, ConstraintLayout contentLayout, int x, int y) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        ImageView smallX = (ImageView) inflater.inflate(R.layout.game_sticker_miss, contentLayout, false);
        contentLayout.addView(smallX);

        // Half of the sticker's 40dp size, to center it on the given point.
        int correction = AppUtils.dpToPx(mContext, 40) / 2;

        // If 40dp converts to 120 px, the correction is 60, and x = 200 puts the left edge at 140.
        smallX.setTranslationX(x - correction);
        smallX.setTranslationY(y - correction);

        smallX.setVisibility(View.VISIBLE);
        // The sticker fades out and is removed, so misses do not pile up on the board.
        smallX.animate().alpha(0f).setDuration(750).withEndAction(() -> contentLayout.removeView(smallX));

        Log.e("SARAZA", "drawSmallX: SMALL X DRAWER! correctionX: " + correction + " correctionY: " + correction + " viewX: " + x + " viewY: " + y);
    }
}
