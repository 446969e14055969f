/*
 * Sets the gaps around each item of a RecyclerView grid of levels, asking LevelListSource what
 * kind of item is at each adapter position. Headers, subheaders and the full-width more-games,
 * more-levels and highlighted rows get fixed margins. Ordinary cells split the spacing by their
 * column within the section. The level source can be replaced or cleared after construction.
 */
package com.welnora.finddifference2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Offset for cells
 */

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    // Columns in the grid
    private final int mColumns;
    // Space between cells
    private final int mSpacing;
    // Quarter of the space between cells
    private final int mQuarterSpacing;

    private LevelListSource levels;

    /**
     * Constructor
     */
    public GridSpacingDecoration(int column, int spacing, LevelListSource levels) {
        super();
        mColumns = column;
        mSpacing = spacing;
        // Integer division, so a spacing of 30 gives 7.
        mQuarterSpacing = spacing / 4;
        this.levels = levels;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildAdapterPosition(view);
        // A view being removed or not yet bound has no adapter position (NO_POSITION, -1) and gets
        // no offsets from here.
        if (position < 0) {
            return;
        }
        if (levels.isHeader(position)) {
            outRect.left = mSpacing;
            outRect.right = mSpacing;
            // A full top gap only above the first row; other header rows butt against the row above.
            if (position == 0) {
                outRect.top = mSpacing;
            } else {
                outRect.top = 0;
            }
            outRect.bottom = 0;

        } else if (levels.isSubheader(position)) {

            // Header item
            outRect.left = (int) (mSpacing * 1.5f);
            outRect.right = mSpacing;
            // A subheader at position 1 takes the full top gap and later ones a quarter; with
            // spacing 30 the left inset is 45 and the quarter is 7.
            if (position == 1) {
                outRect.top = mSpacing;
            } else {
                outRect.top = mQuarterSpacing;
            }
            outRect.bottom = mQuarterSpacing;

        } else if (levels.isMoreGames(position) || levels.isMoreLevels(position) || levels.isHighlighted(position)) {

            // Full spacing on every side
            outRect.top = mSpacing;
            outRect.left = mSpacing;
            outRect.right = mSpacing;
            outRect.bottom = mSpacing;

        } else {
            int index = levels.getIndexInSection(position);
            int column = index % mColumns; // item column

            // A cell's right plus the next cell's left is exactly mSpacing, and both outer edges
            // get mSpacing: with 3 columns and spacing 30, columns 0, 1 and 2 get left/right
            // 30/10, 20/20 and 10/30.
            outRect.left = mSpacing - column * mSpacing / mColumns;
            outRect.right = (column + 1) * mSpacing / mColumns;

            // Only a section's first row gets a top gap; later rows are spaced by the bottom
            // offset of the row above.
            if (index < mColumns) {
                outRect.top = mSpacing;
            }
            outRect.bottom = mSpacing;
        }
    }

    public void clearLevels() {
        levels = null;
    }

    public void setLevels(LevelListSource levels) {
        this.levels = levels;
    }
}
