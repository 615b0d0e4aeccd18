/*
 * Pads each RecyclerView item with one spacing at the left and right and a double spacing below,
 * and also above for items whose position is under topItemCount.
 */
package com.synolix.radios.views.recyclerview;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration
{
	public int spacing;
	public int topItemCount;

	public SpacesItemDecoration(final int spacing, final int topItemCount) {
		this.spacing = spacing;
		this.topItemCount = topItemCount;
	}

	@Override
	public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {

		outRect.left = spacing;
		outRect.right = spacing;
		// Doubled so stacked items get the same 2×spacing gap that side-by-side items get from
		// their two single side insets.
		outRect.bottom = spacing * 2;

		// Add space to the top items too
		if(parent.getChildPosition(view) < topItemCount) {
			outRect.top = spacing * 2;
		}
	}
}
