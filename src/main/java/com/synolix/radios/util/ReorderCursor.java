/*
 * Wraps a cursor and keeps a list that maps each visible position to an underlying row, so list
 * items can be dragged without touching the data. Each move method goes through moveToPosition,
 * which translates the position and keeps its own position field in step.
 */
package com.synolix.radios.util;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.ArrayList;

// Shows the rows of a cursor in the order left by the drag moves (reOrder)
public class ReorderCursor extends CursorWrapper {

	public ArrayList<Integer> rows = new ArrayList<>();
	public int position = -1;

	public ReorderCursor(Cursor cursor) {
		super(cursor);
		// Starts in the identity order, with one entry per row.
		for (int i = 0; i < cursor.getCount(); i++) {
			rows.add(i);
		}
	}

	// the row at position from moves to position to, as RecyclerView.Adapter.notifyItemMoved
	public void reOrder(int from, int to) {
		// For example, rows [0,1,2,3] after reOrder(0,2) become [1,2,0,3].
		rows.add(to, rows.remove(from));
	}

	@Override
	public boolean moveToPosition(int position) {
		// Out-of-range positions are pinned to before-first or after-last, as on a plain cursor.
		if (position < 0) {
			this.position = -1;
			return super.moveToPosition(-1);
		}
		if (position >= rows.size()) {
			this.position = rows.size();
			return super.moveToPosition(rows.size());
		}
		this.position = position;
		return super.moveToPosition(rows.get(position));
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean move(int offset) {
		return moveToPosition(position + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(rows.size() - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(position + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(position - 1);
	}

	@Override
	public boolean isFirst() {
		return position == 0 && rows.size() > 0;
	}

	@Override
	public boolean isLast() {
		return position == rows.size() - 1 && rows.size() > 0;
	}
}
