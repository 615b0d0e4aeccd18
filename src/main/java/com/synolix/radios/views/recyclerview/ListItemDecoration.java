/*
 * Gives each RecyclerView item a spacing gap on its left, right and bottom, and a top gap only for
 * adapter positions below topItemCount. Stacked rows therefore get one gap between them, not two.
 */
package com.synolix.radios.views.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ListItemDecoration extends RecyclerView.ItemDecoration
{
	public int spacing;
	public int topItemCount;

	public ListItemDecoration(final int spacing, final int topItemCount) {
		this.spacing = spacing;
		this.topItemCount = topItemCount;
	}

	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {

		outRect.left = spacing;
		outRect.right = spacing;
		outRect.bottom = spacing;

		// Space above the first row(s) of the list
		if(parent.getChildAdapterPosition(view) < topItemCount) {
			outRect.top = spacing;
		}
	}
}
