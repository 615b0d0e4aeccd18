/*
 * Binds station rows from a cursor to items with a title, codec label, icon, favorite checkbox and
 * overflow button, and reacts to taps on them. The adapter itself listens to every checkbox and
 * overflow button and reads the row's data from view tags that onBindViewHolder sets: the uuid on
 * the checkbox and a per-holder StationsMenuInfo on the button. A tap on the row plays the station
 * through MediaService, marked as a search result while setSearch(true) is in effect. Bind order
 * matters for the checkbox: its listener is detached before its state is set and reattached
 * afterward.
 */
package com.synolix.radios.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.synolix.radios.R;
import com.synolix.radios.media.MediaService;
import com.synolix.radios.provider.ImageProvider;
import com.synolix.radios.util.Typefaces;

public class StationsAdapter extends CursorRecyclerViewAdapter<StationsAdapter.ViewHolder>
        implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Carries the station a context menu acts on. Each holder reuses one instance, so its values
     * are those of the last bound row.
     */
    public static class StationsMenuInfo {

        public long id;

        public int type = 0;
        public String uuid = "";
        public String title = "";

        public StationsMenuInfo() {

        }

        public StationsMenuInfo(long targetId, int itemType) {
            id = targetId;
            type = itemType;
        }
    }

    public interface OnFavoriteListener {

        /**
         * Callback method to be invoked when a favorite's checkbox is pressed
         */
        public void onFavorite(String radioID, boolean isChecked);
    }

    /**
     * Optional; while it is null, checkbox changes are ignored.
     */
    public OnFavoriteListener favoriteListener = null;

    public interface OnContextMenuListener {

        /**
         * Callback method to be invoked when a station's context menu button is pressed
         *
         * @param menuInfo The menu details of the selected station
         * @param button   The context menu button that was pressed
         */

        public void onMenuPressed(StationsMenuInfo menuInfo, View button);
    }

    public OnContextMenuListener contextMenuListener = null;

    /**
     * Callback method to set a listener for a favorite's checkbox
     */
    public void setOnFavoriteListener(OnFavoriteListener listener) {
        favoriteListener = listener;
    }

    public Typeface typeface;
    public Context context;

    public StationsAdapter(Context context, Cursor ci, int layout) {
        super(context, ci);
        this.context = context;
        // Stations use the Manrope regular font from assets, applied in bold to the title and
        // codec views on every bind.
        typeface = Typefaces.get(context, "fonts/manrope-regular.ttf");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The tag is the row's uuid, set during bind. Rows whose uuid is null, and any tag that is
        // not a String, report nothing.
        Object tag = buttonView.getTag();
        if (tag == null)
            return;

        if (favoriteListener == null || !(tag instanceof String))
            return;

        favoriteListener.onFavorite((String) tag, isChecked);
    }

    @Override
    public void onClick(View v) {
        // Only overflow buttons get this listener in bind, and each one is tagged with its
        // holder's StationsMenuInfo just before, so the cast matches the views wired here.
        Object tag = v.getTag();
        if (tag == null)
            return;

        StationsMenuInfo menuInfo = (StationsMenuInfo) tag;
        contextMenuListener.onMenuPressed(menuInfo, v);
    }

    /**
     * Set the callback for the list's context menu
     *
     * @param listener The callback to handle the click for each context menu
     */
    public void setOnContextMenuListener(OnContextMenuListener listener) {
        contextMenuListener = listener;
    }

    /**
     * Holders read this at click time, so changing it affects later taps without rebinding.
     */
    public boolean searchMode = false;

    public void setSearch(boolean is_set) {
        searchMode = is_set;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, Cursor cursor, int position) {

        holder.titleColumnIndex = cursor.getColumnIndex("title");
        holder.urlColumnIndex = cursor.getColumnIndex("url");
        holder.idColumnIndex = cursor.getColumnIndex("_id");
        holder.uuidColumnIndex = cursor.getColumnIndex("uuid");
        holder.favColumnIndex = cursor.getColumnIndex("isfav");

        holder.titleView.setTypeface(typeface, Typeface.BOLD);
        holder.codecView.setTypeface(typeface, Typeface.BOLD);

        holder.title = cursor.getString(holder.titleColumnIndex);
        holder.uuid = cursor.getString(holder.uuidColumnIndex);

        holder.titleView.setText(holder.title);

        holder.contextMenuButton.setImageResource(R.drawable.ic_more_overflow_blue);

        // Set the codec information
        holder.codecView.setText("");
        int codecColumnIndex = cursor.getColumnIndex("extra_cat");
        if (codecColumnIndex >= 0) {
            String codec = cursor.getString(codecColumnIndex);
            if (codec != null) {
                holder.codecView.setText(codec);
            }
        }

        // Save the station's info for the click listener
        holder.url = cursor.getString(holder.urlColumnIndex);
        holder.id = cursor.getLong(holder.idColumnIndex);

        // Save the station's id with the station icon's tag
        holder.iconView.setTag(holder.id);

        // Detaching the listener first keeps the setChecked call below from firing onFavorite for
        // a recycled row, which would report a change the user never made. The listener is
        // reattached only after the state is set.
        holder.favCheckBox.setOnCheckedChangeListener(null);
        holder.favCheckBox.setTag(holder.uuid);

        holder.favCheckBox.setButtonDrawable(R.drawable.fav_checkbox_selector);

        // Make sure to keep an ID attached to the context menu
        holder.menuInfo.id = cursor.getLong(holder.idColumnIndex);

        holder.menuInfo.uuid = holder.uuid;
        holder.menuInfo.title = holder.title;

        holder.contextMenuButton.setTag(holder.menuInfo);

        // The isfav column may be missing from the cursor (-1)
        if (holder.favColumnIndex != -1)
            holder.isFav = cursor.getInt(holder.favColumnIndex) > 0;

        holder.favCheckBox.setChecked(holder.isFav);

        holder.favCheckBox.setOnCheckedChangeListener(this);

        holder.contextMenuButton.setOnClickListener(this);

        ImageView iconImage = holder.iconView;

        if (holder.uuid != null) {
            // The small blue logo serves as both placeholder and error image while the uuid-keyed
            // image loads.
            ImageProvider.getInstance(context).loadResizedImage(holder.uuid, iconImage, R.drawable.ic_logo_blue_small, R.drawable.ic_logo_blue_small);
        } else {
            // Cancelling any pending Picasso request on this recycled icon stops a late load for
            // the previous row from replacing the logo.
            ImageProvider.getInstance(context).picasso.cancelRequest(iconImage);
            iconImage.setImageResource(R.drawable.ic_logo_blue_small);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_station, parent, false);
        return new ViewHolder(listItem);
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView titleView;
        public TextView codecView;
        public ImageView iconView;
        public CheckBox favCheckBox;
        public ImageView contextMenuButton;

        public long id;
        public String title;
        public String url;
        public String uuid;

        public boolean isFav;
        public int favColumnIndex;
        public int titleColumnIndex;
        public int urlColumnIndex;
        public int idColumnIndex;
        public int uuidColumnIndex;

        public StationsMenuInfo menuInfo;

        public ViewHolder(View rootView) {
            super(rootView);
            // The whole row is the play target. The checkbox and the overflow button get their own
            // listeners during bind.
            rootView.setOnClickListener(this);

            titleView = rootView.findViewById(R.id.listname);
            codecView = rootView.findViewById(R.id.listcodec);
            iconView = rootView.findViewById(R.id.listIcon);
            favCheckBox = rootView.findViewById(R.id.cbIsFav);
            contextMenuButton = rootView.findViewById(R.id.ctx_menu);

            menuInfo = new StationsMenuInfo();
        }

        @Override
        public void onClick(View v) {
            // Uses the url, title and uuid stored by the latest bind. In search mode the play call
            // also passes RADIO_SOURCE_SEARCH as the source, so a tap on a search result reaches
            // MediaService with that constant as its fifth argument.
            if (searchMode)
                MediaService.play(context, url, title, uuid, MediaService.RADIO_SOURCE_SEARCH);
            else
                MediaService.play(context, url, title, uuid);
        }
    }

}
