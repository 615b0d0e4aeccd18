/*
 * Base list adapter backed by a Cursor. It moves the cursor to each row before handing it to the
 * subclass binder, and reports the cursor's row count.
 */
package com.synolix.radios.adapters;

import android.content.Context;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CursorRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

	public Context context;
	public Cursor cursor;

	public CursorRecyclerViewAdapter(Context context, Cursor cursor) {
		this.context = context;
		this.cursor = cursor;
	}

	public abstract void onBindViewHolder(VH holder, Cursor cursor, int position);

	@Override
	public void onBindViewHolder(VH holder, int position) {
		// The subclass binder reads the current row, so this move must come first.
		cursor.moveToPosition(position);
		onBindViewHolder(holder, cursor, position);
	}

	@Override
	public int getItemCount() {
		// A null cursor shows an empty list.
		return cursor != null ? cursor.getCount() : 0;
	}

	// swaps in the new cursor; the loader that delivered the old one closes it
	public void changeCursor(Cursor newCursor) {
		if (newCursor == cursor) {
			return;
		}
		cursor = newCursor;
		notifyDataSetChanged();
	}
}
