/*
 * Maps a level's medal and star results onto preview image views, choosing a drawable from fixed
 * integer cases and hiding the view when the numbers fall outside the supported range. The two
 * static methods are independent. setMedalIcon picks among an unknown, bronze, silver and gold
 * icon. setStarIcon picks a drawable named after the maximum star count and the earned count. Each
 * branch that shows an image also sets VISIBLE, so a view hidden by an earlier call becomes
 * visible again.
 */
package com.welnora.finddifference2;

import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public abstract class PreviewIconHelper {

    /**
     * The medal is hidden when newMedal is negative, or when it is 0 and stars is also 0.
     * newMedal 0 with non-zero stars shows the unknown-medal icon. 1, 2 and 3 show bronze,
     * silver and gold. Values above 3 match no branch and leave the view's visibility and image as
     * they were.
     */
    static void setMedalIcon(AppCompatImageView imageView, int newMedal, int stars) {
        if (newMedal <= 0) {
            // Inside this block newMedal is at most 0, so the newMedal < 0 test catches every
            // negative value whatever stars is.
            if (stars == 0 || newMedal < 0) {
                imageView.setVisibility(View.GONE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                // stars only affects the result when newMedal is 0; for medals 1 to 3 the star
                // count is ignored.
                imageView.setImageResource(R.drawable.medal_icon_preview_unknown);
            }
        }
        // These are separate ifs rather than else-ifs, but their values do not overlap, so at most
        // one branch runs per call.
        if (newMedal == 1) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.medal_icon_preview_bronze);
        }
        if (newMedal == 2) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.medal_icon_preview_silver);
        }
        if (newMedal == 3) {
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.medal_icon_preview_gold);
        }
    }

    /**
     * Draws a star strip for levels with 3 to 10 possible stars. The drawable is chosen by the
     * pair (maxStars, stars); maxStars 5 with stars 2 selects star_icon_preview_5_2. A maxStars
     * outside 3..10 hides the view through the default case. A stars value below 0 or above
     * maxStars hides it through the final else of its case. Every path sets visibility, so nothing
     * from an earlier call survives.
     */
    static void setStarIcon(AppCompatImageView imageView, int stars, int maxStars) {

        // Each case is a run of ifs that each end in break, so the first match leaves the switch.
        // Only a value that misses all of them reaches the else at the end of the case.
        switch (maxStars) {
            // Three-star levels accept stars 0 to 3. Stars 0 still shows an image, the empty
            // strip, rather than hiding the view.
            case 3:
                if (stars == 0) {
                    // Visibility is restored to VISIBLE on each match because an earlier call may
                    // have set this view to GONE.
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_3_0);
                    // This break leaves the whole switch, not just the if, so the later checks in
                    // the case are skipped.
                    break;
                }
                if (stars == 1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_3_1);
                    break;
                }
                if (stars == 2) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_3_2);
                    break;
                }
                // The else below belongs only to this last if. It still acts as the out-of-range
                // branch because every earlier match has already broken out; stars 4 or -1 with
                // maxStars 3 reaches it and hides the view.
                if (stars == 3) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_3_3);
                    break;
                }
                else imageView.setVisibility(View.GONE);
                // Ends the case after the GONE path, so control does not fall into case 4.
                break;
            // Four-star levels: stars 0 to 4 select star_icon_preview_4_0 through 4_4, and
            // anything else hides the view.
            case 4:
                if (stars == 0) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_4_0);
                    break;
                }
                if (stars == 1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_4_1);
                    break;
                }
                if (stars == 2) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_4_2);
                    break;
                }
                if (stars == 3) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_4_3);
                    break;
                }
                // Stars equal to maxStars selects the full strip; one more, such as 5 here,
                // reaches the else and is hidden.
                if (stars == 4) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_4_4);
                    break;
                }
                else imageView.setVisibility(View.GONE);
                break;
            // Five-star levels take stars 0 to 5. Stars 3 picks the 5_3 drawable, and stars 6
            // falls through to GONE.
            case 5:
                if (stars == 0) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_5_0);
                    break;
                }
                if (stars == 1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_5_1);
                    break;
                }
                if (stars == 2) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_5_2);
                    break;
                }
                if (stars == 3) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_5_3);
                    break;
                }
                if (stars == 4) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_5_4);
                    break;
                }
                // Highest accepted count under maxStars 5. The bound rises by one in each later
                // case, up to 10.
                if (stars == 5) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_5_5);
                    break;
                }
                else imageView.setVisibility(View.GONE);
                break;
            // Six-star levels follow the same pattern: one drawable for each count from 0 to 6,
            // and GONE outside that range.
            case 6:
                if (stars == 0) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_6_0);
                    break;
                }
                if (stars == 1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_6_1);
                    break;
                }
                if (stars == 2) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_6_2);
                    break;
                }
                if (stars == 3) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_6_3);
                    break;
                }
                if (stars == 4) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_6_4);
                    break;
                }
                if (stars == 5) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_6_5);
                    break;
                }
                if (stars == 6) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_6_6);
                    break;
                }
                else imageView.setVisibility(View.GONE);
                break;
            // Seven-star levels map 0 to 7 stars onto 7_0 through 7_7. A negative count matches no
            // if and is hidden.
            case 7:
                if (stars == 0) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_7_0);
                    break;
                }
                if (stars == 1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_7_1);
                    break;
                }
                if (stars == 2) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_7_2);
                    break;
                }
                if (stars == 3) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_7_3);
                    break;
                }
                if (stars == 4) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_7_4);
                    break;
                }
                if (stars == 5) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_7_5);
                    break;
                }
                if (stars == 6) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_7_6);
                    break;
                }
                if (stars == 7) {
                    // The full seven-star strip. A stars of 8 would match nothing in this case
                    // even though case 8 has such a drawable, because the case is chosen by
                    // maxStars alone.
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_7_7);
                    break;
                }
                else imageView.setVisibility(View.GONE);
                break;
            // Eight-star levels map stars 0 to 8 onto nine drawables; stars 8 is the full strip
            // and stars 9 is hidden.
            case 8:
                if (stars == 0) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_8_0);
                    break;
                }
                if (stars == 1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_8_1);
                    break;
                }
                if (stars == 2) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_8_2);
                    break;
                }
                if (stars == 3) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_8_3);
                    break;
                }
                if (stars == 4) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_8_4);
                    break;
                }
                if (stars == 5) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_8_5);
                    break;
                }
                if (stars == 6) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_8_6);
                    break;
                }
                if (stars == 7) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_8_7);
                    break;
                }
                if (stars == 8) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_8_8);
                    break;
                }
                else imageView.setVisibility(View.GONE);
                break;
            // Nine-star levels map stars 0 to 9 onto ten drawables, 9_0 through 9_9.
            case 9:
                if (stars == 0) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_9_0);
                    break;
                }
                if (stars == 1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_9_1);
                    break;
                }
                if (stars == 2) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_9_2);
                    break;
                }
                if (stars == 3) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_9_3);
                    break;
                }
                if (stars == 4) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_9_4);
                    break;
                }
                if (stars == 5) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_9_5);
                    break;
                }
                if (stars == 6) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_9_6);
                    break;
                }
                if (stars == 7) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_9_7);
                    break;
                }
                if (stars == 8) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_9_8);
                    break;
                }
                if (stars == 9) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_9_9);
                    break;
                }
                else imageView.setVisibility(View.GONE);
                break;
            // Ten-star levels are the largest supported. Stars 0 to 10 each have a drawable, and
            // stars 11 is hidden.
            case 10:
                if (stars == 0) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_0);
                    break;
                }
                if (stars == 1) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_1);
                    break;
                }
                if (stars == 2) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_2);
                    break;
                }
                if (stars == 3) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_3);
                    break;
                }
                if (stars == 4) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_4);
                    break;
                }
                if (stars == 5) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_5);
                    break;
                }
                if (stars == 6) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_6);
                    break;
                }
                if (stars == 7) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_7);
                    break;
                }
                if (stars == 8) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_8);
                    break;
                }
                if (stars == 9) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_9);
                    break;
                }
                // The largest star value the method can display anywhere, and only when maxStars
                // is also 10.
                if (stars == 10) {
                    imageView.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.star_icon_preview_10_10);
                    break;
                }
                else imageView.setVisibility(View.GONE);
                break;
            // A maxStars of 0, 1, 2, any negative value, or above 10 has no strip drawable, so the
            // view is hidden whatever stars is.
            default:
                imageView.setVisibility(View.GONE);
                break;
        }
    }
}
