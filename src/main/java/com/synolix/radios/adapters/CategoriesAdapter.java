/*
 * Binds rows of a category cursor to RecyclerView items, each showing a localized name, a header
 * image and a station count. The constructor picks the Greek name column once from the default
 * locale. onBindViewHolder reads the columns for the current row, resolves the image URL through
 * ImageProvider and falls back to the app logo. onCreateViewHolder inflates item_category and tags
 * the view with its holder.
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

import java.util.Locale;

public class CategoriesAdapter extends CursorRecyclerViewAdapter<CategoriesAdapter.ViewHolder> {


    public Context context;
    public Typeface typeface;
    public final LayoutInflater inflater;
    /**
     * Set once in the constructor. It is true only when the default locale's three-letter language
     * code is "ell", and then binding reads name_el instead of name.
     */
    public boolean greekLocale = false;

    public CategoriesAdapter(Context context, Cursor c) {
        super(context, c);
        this.context = context;
        inflater = LayoutInflater.from(context);
        typeface = Typefaces.get(context, null);

        // getISO3Language can throw when no three-letter code exists. The empty catch keeps
        // greekLocale false, so the plain name column is used.
        try {
            greekLocale = Locale.getDefault().getISO3Language().equalsIgnoreCase("ell");
        } catch (Exception e) {
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor, int position) {

        // Column indexes are looked up again on every bind and stored on the holder. They depend
        // only on greekLocale and the cursor's column set.
        viewHolder.nameColumnIndex = cursor.getColumnIndex(greekLocale?"name_el":"name");
        viewHolder.imgColumnIndex = cursor.getColumnIndex("img");
        viewHolder.IdColumnIndex = cursor.getColumnIndex("_id");

        viewHolder.strName = cursor.getString(viewHolder.nameColumnIndex);
        viewHolder.name.setText(viewHolder.strName);

        viewHolder.strImageUrl = cursor.getString(viewHolder.imgColumnIndex);
        viewHolder.id = cursor.getInt(viewHolder.IdColumnIndex);

        String imageUrl = viewHolder.strImageUrl;
        // The stored img value is turned into a header URL by ImageProvider before the checks
        // below.
        imageUrl = ImageProvider.getInstance(context).getHeaderImageUrl(imageUrl);

        ImageView iconImage = viewHolder.catImage;

        // Both a null result and a URL ending in the text "null" show the white logo centred
        // inside the view instead of starting a network load.
        if (imageUrl == null || imageUrl.endsWith("null")) {
            iconImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconImage.setImageResource(R.drawable.ic_logo_white);
        } else {

            ImageProvider.getInstance(context).loadHeaderImage(imageUrl, iconImage, R.color.blue);
        }

        final int countsColumnIndex = cursor.getColumnIndex("counts");
        // The count is read as text and formatted, so a counts value of 12 shows as "12 Radios".
        viewHolder.counter.setText(String.format("%s Radios", cursor.getString(countsColumnIndex)));


    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = inflater.inflate(R.layout.item_category, parent, false);

        ViewHolder viewHolder = new ViewHolder(listItem);
        listItem.setTag(viewHolder);
        return viewHolder;
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        public String strName;
        public String strImageUrl;
        public int id;

        public TextView name;
        public TextView counter;

        public int nameColumnIndex;
        public int imgColumnIndex;
        public int IdColumnIndex;

        public ImageView catImage;
        public View rootView;

        public ViewHolder(View rootView) {
            super(rootView);

            this.rootView = rootView;
            name = rootView.findViewById(R.id.listname);
            catImage = rootView.findViewById(R.id.imgv_cat);
            counter = rootView.findViewById(R.id.counter);

            // The inner holder uses the adapter's typeface, which the constructor sets before any
            // holder can be created.
            name.setTypeface(typeface, Typeface.BOLD);
            counter.setTypeface(typeface, Typeface.BOLD);
        }

    }
}
