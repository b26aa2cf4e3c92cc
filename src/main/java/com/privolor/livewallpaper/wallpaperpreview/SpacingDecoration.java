/*
 * Sets each grid cell's offsets from its adapter position so that the outer edges and every gap
 * between cells get spacingPx.
 */
package com.privolor.livewallpaper.wallpaperpreview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Equal spacing around and between the cells of a grid.
 */
public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private final int spacingPx;
    private final int spanCount;

    public SpacingDecoration(int spacingPx, int spanCount) {
        this.spacingPx = spacingPx;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        int column = position % spanCount;
        // Example with spacing 12 and 3 columns: column 0 gets left 12 and right 4, column 1 gets
        // left 8 and right 8, and column 2 gets left 4 and right 12, so each gap sums to 12.
        outRect.left = spacingPx - column * spacingPx / spanCount;
        outRect.right = (column + 1) * spacingPx / spanCount;
        // Only the first row gets a top margin, and every row gets a bottom margin, which spaces
        // the rows.
        outRect.top = position < spanCount ? spacingPx : 0;
        outRect.bottom = spacingPx;
    }
}
