/*
 * Sets offsets for a list whose positions a LevelListSource classifies: headers get side spacing
 * plus top spacing at position 0, more-games and more-levels items get side and bottom spacing,
 * and level cells are spaced as a grid by index within their section. A source must be set before
 * layout.
 */
package com.welnora.finddifference2;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class LevelSpacingDecoration extends RecyclerView.ItemDecoration {

    private final boolean includeEdge;
    private final int columns;
    private final int spacing;
    private LevelListSource levelSet;

    public LevelSpacingDecoration(int spanCount, int spacing, boolean includeEdge, LevelListSource levelSet) {
        this.columns = spanCount;
        this.spacing = spacing;
        this.includeEdge = includeEdge;
        this.levelSet = levelSet;
    }

    public void setLevelSet(LevelListSource adapter) {
        this.levelSet = adapter;
    }
    public void clearLevelSet() { this.levelSet = null; }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos= parent.getChildAdapterPosition(view);
        // Views without an adapter position, such as ones being removed, get no offsets.
        if (pos < 0) {
            return;
        }
        if (levelSet.isHeader(pos)){
            outRect.left = spacing;
            outRect.right = spacing;
            if (pos == 0) {
                outRect.top = spacing;
            }
        }
        else if (levelSet.isMoreGames(pos) || levelSet.isMoreLevels(pos)){
            outRect.left = spacing;
            outRect.right = spacing;
            outRect.bottom = spacing;
        }
        else {
            // Grid cell: split the spacing between the columns
            int idx = levelSet.getIndexInSection(pos);
            int col= idx % columns;
            if (includeEdge) {
                // With spacing 12 and 3 columns, columns 0, 1 and 2 get left/right 12/4, 8/8 and
                // 4/12, so each cell totals 16 and both outer edges get a full gap.
                outRect.left = spacing - col * spacing / columns;
                outRect.right = (col + 1) * spacing / columns;
                if (idx < columns) {
                    outRect.top = spacing;
                }
                outRect.bottom= spacing;
                return;
            }
            // Without edges the same numbers give 0/8, 4/4 and 8/0, and only rows after a
            // section's first row get top spacing.
            outRect.left = col * spacing / columns;
            outRect.right = spacing - (col + 1) * spacing / columns;
            if (idx < columns) {
                return;
            }
            outRect.top = spacing;
        }
    }


}
