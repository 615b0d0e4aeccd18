/*
 * Shows recording rows from a database cursor in a RecyclerView and reports taps to optional
 * listeners. onCreateViewHolder tags each item's root view with its holder. onBindViewHolder fills
 * the views from the current row and tags the overflow button with a RecordingMenuInfo. The
 * holder's onClick uses these tags to route a tap to the item listener or to the context-menu
 * listener.
 */
package com.synolix.radios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synolix.radios.R;
import com.synolix.radios.provider.ImageProvider;
import com.synolix.radios.util.Typefaces;

public class RecordingsAdapter extends CursorRecyclerViewAdapter<RecordingsAdapter.ViewHolder> {

    /**
     * Holds a row's _id as a long and its file column value. It is attached as the overflow
     * button's tag and passed to the context-menu listener.
     */
    public static class RecordingMenuInfo {
        public long id;
        public String filename;
    }

    public final LayoutInflater mInflater;
    public Context context;
    /**
     * Both listeners may stay null, and a tap is then ignored in the holder's onClick.
     */
    public OnContextMenuListener contextMenuListener = null;
    public OnItemClickListener itemClickListener = null;
    public Typeface typeface;

    public interface OnContextMenuListener {
        /**
         * Callback method to be invoked when a recording's context menu button is pressed
         *
         * @param menuInfo The menu details of the selected recording
         * @param button   The context menu button that was pressed
         */
        public void onMenuPressed(RecordingMenuInfo menuInfo, View button);
    }

    public void setOnContextMenuListener(OnContextMenuListener listener) {
        contextMenuListener = listener;
    }

    /**
     * The view passed in is the tapped item's root, whose tag is its ViewHolder, so the listener
     * can read that row's fields from it.
     */
    public interface OnItemClickListener {
        public void onItemClick(View view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }


    /**
     * Initialize the recordings adapter
     */
    public RecordingsAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        typeface = Typefaces.get(context, null);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor, int position) {

        // Column indexes are looked up by name on every bind. The cursor is read without being
        // moved, so it must already sit on the row for this position.
        holder.titleColumnIndex = cursor.getColumnIndex("title");
        holder.idColumnIndex = cursor.getColumnIndex("_id");
        holder.uuidColumnIndex = cursor.getColumnIndex("radio_uuid");
        holder.fileColumnIndex = cursor.getColumnIndex("file");

        // Set the typeface for the list items
        holder.titleView.setTypeface(typeface, Typeface.BOLD);
        holder.contextMenuButton.setImageResource(R.drawable.ic_more_overflow_blue);
        // A new object is created on each bind, so a tag handed out for an earlier row keeps its
        // own id and filename when the holder is reused.
        holder.menuinfo = new RecordingMenuInfo();

        holder.uuid = cursor.getString(holder.uuidColumnIndex);
        holder.title = cursor.getString(holder.titleColumnIndex);
        holder.file = cursor.getString(holder.fileColumnIndex);


        // Title of the recording
        holder.autoId = cursor.getString(holder.idColumnIndex);
        holder.titleView.setText(holder.title);
        // Make sure to keep an ID attached to the context menu
        holder.menuinfo.id = cursor.getLong(holder.idColumnIndex);
        holder.menuinfo.filename = holder.file;
        holder.contextMenuButton.setTag(holder.menuinfo);

        // Check if the radio uuid exists (it is a Database station)
        if (holder.uuid != null) {

            // Rows with a radio uuid ask ImageProvider for that uuid's image. Rows without one get
            // the small logo directly, so a recycled holder does not keep its previous row's icon.
            ImageProvider.getInstance(context).loadResizedImage(holder.uuid, holder.iconView, R.drawable.ic_logo_blue_small, R.drawable.ic_logo_blue_small);
        } else
            holder.iconView.setImageResource(R.drawable.ic_logo_blue_small);

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = mInflater.inflate(R.layout.item_favorite_recording, parent, false);

        ViewHolder viewHolder = new ViewHolder(listItem);
        listItem.setTag(viewHolder);
        return viewHolder;
    }

    public RecordingsAdapter(Context context, Cursor cursor, int layout) {
        this(context, cursor);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public String uuid = null;
        public TextView titleView;
        public ImageView iconView;
        public ImageView contextMenuButton;

        // Used for the Context menu info
        public RecordingMenuInfo menuinfo;

        public String autoId;
        public String id;
        public String title;
        public String file;

        public int titleColumnIndex;
        public int idColumnIndex;
        public int uuidColumnIndex;
        public int fileColumnIndex;

        public ViewHolder(View rootView) {
            super(rootView);

            titleView = rootView.findViewById(R.id.listname);
            iconView = rootView.findViewById(R.id.listIcon);
            contextMenuButton = rootView.findViewById(R.id.ctx_menu);

            // Holders are inner instances, so this reads the adapter's typeface, which the
            // constructor has already set.
            titleView.setTypeface(typeface, Typeface.BOLD);

            contextMenuButton.setOnClickListener(this);
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // For example, tapping the row gives its root view, which was tagged with this holder
            // at creation, so the item listener fires. Tapping the overflow button gives the
            // RecordingMenuInfo from the last bind, so the context-menu listener gets that row's
            // id and file. An untagged view does nothing.
            Object tag = v.getTag();
            if (tag == null)
                return;

            if (tag instanceof RecordingsAdapter.ViewHolder) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(v);
            } else if (tag instanceof RecordingMenuInfo) {
                if (contextMenuListener != null)
                    contextMenuListener.onMenuPressed((RecordingMenuInfo) tag, v);
            }
        }
    }

}
