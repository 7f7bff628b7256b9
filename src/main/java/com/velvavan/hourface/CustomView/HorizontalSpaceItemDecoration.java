/*
 * Adds mSpaceY above each item and mSpaceX to the left of each item, plus mSpaceX after the last
 * item only. A row of three items with spaceX 8 therefore gets 8 pixels before, between and after
 * the items.
 */
package com.velvavan.hourface.CustomView;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class HorizontalSpaceItemDecoration extends RecyclerView.ItemDecoration
{
    private final int mSpaceX;
    private final int mSpaceY;

    public HorizontalSpaceItemDecoration(int spaceX, int spaceY)
    {
        this.mSpaceX = spaceX;
        this.mSpaceY = spaceY;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        outRect.top = mSpaceY;
        outRect.left = mSpaceX;
        if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1)
        {
            outRect.right = mSpaceX;
        }
    }
}
