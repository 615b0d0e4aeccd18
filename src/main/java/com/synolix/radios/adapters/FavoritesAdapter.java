/*
 * Binds favorite rows from a cursor to items with an editable, auto-fitting title, a station icon
 * and an overflow button, and forwards taps to listeners the caller sets. A row is either a
 * database favorite, which has a uuid and uses the title and url columns, or a local one without a
 * uuid, which uses c_title and c_url. onBindViewHolder refreshes the holder's fields and its
 * reused FavoriteMenuInfo, which is stored as the overflow button's tag. onCreateViewHolder tags
 * the row view with its holder. The holder's single onClick tells the two views apart by tag type
 * and calls the matching listener.
 */
package com.synolix.radios.adapters;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.autofit.et.lib.AutoFitEditText;
import com.autofit.et.lib.AutoFitEditTextUtil;
import com.synolix.radios.R;
import com.synolix.radios.provider.ImageProvider;
import com.synolix.radios.util.Typefaces;

public class FavoritesAdapter extends CursorRecyclerViewAdapter<FavoritesAdapter.ViewHolder> {

    /**
     * Describes the favorite a context menu acts on. Each holder keeps one instance and overwrites
     * it on every bind, so listeners receive the data of the row currently shown.
     */
    public static class FavoriteMenuInfo {
        public long id;

        public int type = 0;
        public String uuid = "";
        public String title = "";

        public FavoriteMenuInfo() {

        }

        public FavoriteMenuInfo(long targetId, int itemType) {
            id = targetId;
            type = itemType;
        }

    }

    public final LayoutInflater mInflater;
    public Context context;
    /**
     * Both listeners are optional; while one is null, the matching taps are ignored.
     */
    public OnContextMenuListener contextMenuListener = null;
    public OnItemClickListener itemClickListener = null;
    public Typeface typeface;
    public int position;

    public interface OnContextMenuListener {
        /**
         * Callback method to be invoked when a favorite's context menu button is pressed
         *
         * @param menuInfo The menu details of the selected favorite
         * @param button   The context menu button that was pressed
         */
        public void onMenuPressed(FavoriteMenuInfo menuInfo, View button);
    }

    public void setOnContextMenuListener(OnContextMenuListener listener) {
        contextMenuListener = listener;
    }

    public interface OnItemClickListener {
        /**
         * Callback method to be invoked when a favorite item is clicked
         */
        public void onItemClick(View view);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }


    /**
     * Initialize the favorites adapter
     *
     * @param cursor          The cursor from which to get the data
     * @param context         The application's environment
     */
    public FavoritesAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        typeface = Typefaces.get(context, null);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor, int position) {

        // Indexes are fetched by name on each bind. The c_ columns are read only for rows without
        // a uuid.
        holder.titleColumnIndex = cursor.getColumnIndex("title");
        holder.customTitleColumnIndex = cursor.getColumnIndex("c_title");
        holder.idColumnIndex = cursor.getColumnIndex("_id");
        holder.uuidColumnIndex = cursor.getColumnIndex("uuid");
        holder.urlColumnIndex = cursor.getColumnIndex("url");
        holder.customUrlColumnIndex = cursor.getColumnIndex("c_url");
        holder.typeColumnIndex = cursor.getColumnIndex("type");

        // Check if the row is for a local favorite
        holder.uuid = cursor.getString(holder.uuidColumnIndex);
        // A null uuid marks a local favorite, so its title and URL come from the custom columns;
        // otherwise the database title and url columns are used. For example, a row with a null
        // uuid and c_title set shows its c_title text.
        if (holder.uuid == null) {
            holder.title = cursor.getString(holder.customTitleColumnIndex);
            holder.url = cursor.getString(holder.customUrlColumnIndex);
        } else {

            holder.title = cursor.getString(holder.titleColumnIndex);
            holder.url = cursor.getString(holder.urlColumnIndex);
        }


        // Title of the Favorite
        holder.autoId = cursor.getString(holder.idColumnIndex);
        holder.titleView.setText(holder.title);
        // Make sure to keep an ID attached to the context menu
        holder.menuinfo.id = cursor.getLong(holder.idColumnIndex);

        // The type, uuid and title are copied into the holder's menu info, so the context menu
        // listener gets them from the button's tag without reading the cursor.
        holder.menuinfo.type = cursor.getInt(holder.typeColumnIndex);
        holder.menuinfo.uuid = holder.uuid;
        holder.menuinfo.title = holder.title;
        // Make sure to keep an ID attached to the context menu
        holder.contextMenuButton.setTag(holder.menuinfo);

        // Check if the uuid exists (it is a Database Favorite)
        if (holder.uuid != null) {
            // Database favorites load a resized image keyed by uuid, with the small blue logo as
            // both placeholder and error image. Local favorites just show that logo.
            ImageProvider.getInstance(context).loadResizedImage(holder.uuid, holder.iconView, R.drawable.ic_logo_blue_small, R.drawable.ic_logo_blue_small);
        } else
            holder.iconView.setImageResource(R.drawable.ic_logo_blue_small);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = mInflater.inflate(R.layout.item_favorite_recording, parent, false);

        ViewHolder viewHolder = new ViewHolder(listItem);
        // The row view is tagged with its holder, so a tap on the row can be told apart from a tap
        // on the overflow button, which carries a FavoriteMenuInfo tag.
        listItem.setTag(viewHolder);
        return viewHolder;
    }

    public FavoritesAdapter(Context context, Cursor cursor, int layout) {
        this(context, cursor);
    }

    /**
     * Finds the row's views, sets up the auto-fit title and listens for clicks on both the row and
     * the overflow button.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public String uuid = null; // Only sent for official database favorites
        public AutoFitEditText titleView;
        public ImageView iconView;
        public ImageView contextMenuButton;

        // Used for the Context menu info
        public FavoriteMenuInfo menuinfo;

        public String autoId;
        public String id;
        public String title;
        public String url;

        public int titleColumnIndex;
        public int customTitleColumnIndex;
        public int idColumnIndex;
        public int uuidColumnIndex;
        public int urlColumnIndex;
        public int customUrlColumnIndex;
        public int typeColumnIndex;

        public ViewHolder(View rootView) {
            super(rootView);

            titleView = rootView.findViewById(R.id.listname);
            iconView = rootView.findViewById(R.id.listIcon);
            contextMenuButton = rootView.findViewById(R.id.ctx_menu);
            contextMenuButton.setImageResource(R.drawable.ic_more_overflow_blue);

            titleView.setTypeface(typeface, Typeface.BOLD);
            // The title stays enabled and focusable in touch mode so it can take focus in the
            // list. Clearing the movement method and setting a minimum text size of 12 bound how
            // it shrinks to fit.
            titleView.setEnabled(true);
            titleView.setFocusableInTouchMode(true);
            titleView.setFocusable(true);
            titleView.setEnableSizeCache(false);
            titleView.setMovementMethod(null);
            titleView.setMinTextSize(12f);

            // The cast requires the adapter's context to be an Activity; any other Context throws
            // ClassCastException when a holder is created.
            AutoFitEditTextUtil.setNormalization((Activity) context, rootView, titleView);

            // Created once per holder and refilled on each bind.
            menuinfo = new FavoriteMenuInfo();

            contextMenuButton.setOnClickListener(this);
            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The row view's tag is its holder and the overflow button's tag is the menu info, so
            // the tag type decides which listener runs. A view without a tag is ignored.
            Object tag = v.getTag();
            if (tag == null)
                return;

            if (tag instanceof FavoritesAdapter.ViewHolder) {
                if (itemClickListener != null)
                    itemClickListener.onItemClick(v);
            } else if (tag instanceof FavoriteMenuInfo) {
                if (contextMenuListener != null)
                    contextMenuListener.onMenuPressed((FavoriteMenuInfo) tag, v);
            }
        }
    }

}
