/*
 * Lets the user type a stream or playlist address, resolves it on a background thread, and saves
 * the found entries as favorites. The dialog runs in two steps tracked by state. In step 1, the OK
 * button starts a PlaylistLoader with the typed url. onLoadFinished then either saves a single
 * result at once and closes, or fills the checkbox list and moves to step 2, where the Add button
 * saves the ticked items. The text watcher keeps url current, and url, state, running and the
 * items are saved and restored, so a recreated dialog keeps its step and resumes an unfinished
 * load.
 */
package com.synolix.radios.fragments.dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager.LoaderCallbacks;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.synolix.radios.R;
import com.synolix.radios.util.OptAnimationLoader;
import com.synolix.radios.util.Typefaces;
import com.synolix.radios.views.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.bridemex.ffwma.util.StreamParser;
import net.bridemex.ffwma.util.StreamParser.PlaylistItem;

//DialogFragment to insert a url/playlist
@SuppressLint("NewApi")
public class AddUrlFragment extends DialogFragment implements LoaderCallbacks<List<PlaylistItem>>, TextWatcher {
    public TextView message0View = null;
    public TextView message1View = null;

    public ListView listView = null;
    public EditText urlEditText = null;
    public ProgressWheel progressWheel = null;
    public TextView titleView;

    public Button positiveButton;

    public View step1Layout = null;
    public View step2Layout = null;

    public String url = null;
    /**
     * 1 shows the url entry step and 2 the list of found items; any value other than 1 is treated
     * as the list step.
     */
    public int state = 1;
    /**
     * Items of the last finished load, saved across recreation; the adapter holds this same list,
     * so its checkbox toggles set each item's selected flag in place.
     */
    public List<PlaylistItem> playlistItems;
    public Animation errorFrameAnimation;
    public AnimationSet errorXAnimation;
    public PlaylistItemAdapter adapter = null;
    public Typeface typeface;
    /**
     * True while a load is in flight; it is saved so a recreated dialog can restart the load
     * instead of losing it.
     */
    public boolean running = false;
    public FrameLayout errorFrame = null;
    public ImageView errorX = null;

    public static void showDialog(FragmentManager fragmentManager) {

        new AddUrlFragment().show(fragmentManager, "add_url_fragment");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Context context = getActivity();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.fragment_add_url, null);

        this.typeface = Typefaces.get(context, null);

        step1Layout = dialogView.findViewById(R.id.addurl_layout_step1);
        step2Layout = dialogView.findViewById(R.id.addurl_layout_step2);
        message0View = dialogView.findViewById(R.id.addurl_message0);
        message1View = dialogView.findViewById(R.id.addurl_message1);
        listView = dialogView.findViewById(R.id.addurl_list);
        urlEditText = dialogView.findViewById(R.id.addurl_edit_url);
        titleView = dialogView.findViewById(R.id.txtv_title);
        progressWheel = dialogView.findViewById(R.id.addurl_progress);


        errorFrame = dialogView.findViewById(R.id.error_frame);
        errorX = errorFrame.findViewById(R.id.error_x);

        errorFrameAnimation = OptAnimationLoader.loadAnimation(context, R.anim.error_frame_in);
        errorXAnimation =  (AnimationSet) OptAnimationLoader.loadAnimation(context, R.anim.error_x_in);

        // Every edit updates url through onTextChanged, and url is the value the loader reads when
        // OK is pressed.
        urlEditText.addTextChangedListener(this);

        if (typeface != null) {
            titleView.setTypeface(typeface, Typeface.BOLD);
            message0View.setTypeface(typeface, Typeface.BOLD);
            message1View.setTypeface(typeface, Typeface.BOLD);
            urlEditText.setTypeface(typeface, Typeface.BOLD);
        }

        //list items
        if (savedInstanceState != null) {
            state = savedInstanceState.getInt("state", 1);

            url = savedInstanceState.getString("url");

            running = savedInstanceState.getBoolean("running", false);

            if (url != null) {
                // Runs after the watcher is registered, so setting the text also writes it back
                // into url.
                urlEditText.setText(url);
            }

            Parcelable[] parcelables = savedInstanceState.getParcelableArray("items");
            // A restored array comes back with the runtime type Parcelable[], so it is copied into
            // a PlaylistItem[] rather than cast.
            PlaylistItem[] items = parcelables == null ? null : Arrays.copyOf(parcelables, parcelables.length, PlaylistItem[].class);

            if (items != null) {
                this.playlistItems = Arrays.asList(items);

                adapter = new PlaylistItemAdapter(getActivity(), 0, this.playlistItems);
                listView.setAdapter(adapter);
            }
        } else {
            state = 1;
        }

        // Exactly one step layout is visible: state 1 shows the url entry, and any other state
        // shows the list.
        step1Layout.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        step2Layout.setVisibility(state != 1 ? View.VISIBLE : View.GONE);

        builder.setView(dialogView);

        // The empty listener only makes the button exist; onShow replaces its click handling, so
        // pressing OK in step 1 does not close the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        // Captured before the restore block below clears running, so a dialog recreated mid-load
        // shows its positive button disabled until the load finishes.
        final boolean enabled = !running;

        final AlertDialog dialog = builder.create();

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialogInterface) {

                // The buttons only exist once the dialog is shown, which is why the lookup and the
                // click handler are set here.
                positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                positiveButton.setText(state == 1 ? R.string.ok : R.string.add);

                positiveButton.setEnabled(enabled);

                if (getActivity() != null) {
                    positiveButton.setTextColor(getResources().getColor(R.color.blue));
                }

                positiveButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        switch (state) {
                            case 1:

                                // Nothing has been typed yet, so the error mark is shown and the
                                // dialog stays in step 1.
                                if (TextUtils.isEmpty(url)) {
                                    setErrorVisible(true);

                                } else {
                                    setErrorVisible(false);

                                    positiveButton.setEnabled(false);
                                    running = true;

                                    urlEditText.setEnabled(false);
                                    progressWheel.setVisibility(View.VISIBLE);

                                    // restartLoader builds a fresh PlaylistLoader with the current
                                    // url; forceLoad is needed because the loader's onStartLoading
                                    // only loads after a content change.
                                    getLoaderManager().restartLoader(0, null, AddUrlFragment.this).forceLoad();

                                }
                                break;

                            // Step 2 collects the items whose checkbox is ticked and saves them;
                            // with no adapter nothing is saved, and the dialog closes either way.
                            default:
                                positiveButton.setText(R.string.add);

                                ArrayList<PlaylistItem> playlistItems;

                                if (adapter != null) {
                                    playlistItems = new ArrayList<PlaylistItem>();

                                    for (int i = 0; i < adapter.items.size(); i++) {
                                        if (adapter.items.get(i).selected) {
                                            playlistItems.add(adapter.items.get(i));
                                        }
                                    }

                                    addItemsToFavorites(AddUrlFragment.this, playlistItems);
                                }

                                dismiss();
                                break;
                        }
                    }
                });
            }
        });

        if (running) {
            running = false;
            //Restore pending loader
            urlEditText.setEnabled(false);
            progressWheel.setVisibility(View.VISIBLE);
            // initLoader reconnects to a loader kept by the LoaderManager, or creates one through
            // onCreateLoader with the restored url. onContentChanged then loads at once if the
            // loader is started, or marks the change so onStartLoading loads later.
            getLoaderManager().initLoader(0, null, this).onContentChanged();
        }

        return dialog;
    }

    /**
     * Shows or hides the error frame; showing replays both entry animations each time, and hiding
     * stops the X animation.
     */
    public final void setErrorVisible(boolean visible) {
        errorFrame.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            errorFrame.startAnimation(errorFrameAnimation);
            errorX.startAnimation(errorXAnimation);
        } else {
            errorX.clearAnimation();
        }
    }

    @Override
    public Loader<List<PlaylistItem>> onCreateLoader(int id, Bundle args) {
        // url is read when the loader is created, so a later edit does not change a loader already
        // made; restartLoader is what picks up a new address.
        return new PlaylistLoader(getActivity(), url);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The list is written as a Parcelable array, so PlaylistItem must be Parcelable; if no
        // load has finished, the key is left out and restore finds null.
        if (playlistItems != null) {
            PlaylistItem[] items = new PlaylistItem[playlistItems.size()];
            items = playlistItems.toArray(items);

            outState.putParcelableArray("items", items);
        }

        outState.putString("url", url);
        outState.putInt("state", state);
        outState.putBoolean("running", running);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Keeps url equal to the full current text; the other two watcher methods do nothing.
        url = s.toString();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onLoadFinished(Loader<List<PlaylistItem>> loader, List<PlaylistItem> data) {

        // The loader returns null when the parse gave no entries; that shows the error mark and
        // leaves the dialog in step 1.
        if (data != null) {
            playlistItems = data;

            // Example: an address that resolves to one stream is saved directly and the dialog
            // closes, while one that resolves to three entries lists them as checkboxes for the
            // user to pick.
            if (data.size() == 1) {
                // Posting runs the save and dismiss after this loader callback returns, rather
                // than inside it.
                new Handler(Looper.getMainLooper()).post(new Runnable() {

                    @Override
                    public void run() {
                        //Add item
                        addItemsToFavorites(AddUrlFragment.this, playlistItems);
                        AddUrlFragment.this.dismiss();
                    }
                });
                // Returns before the controls are re-enabled below, since the dialog is about to
                // close.
                return;

            } else {

                adapter = new PlaylistItemAdapter(getActivity(), R.layout.item_add_url, playlistItems);
                listView.setAdapter(adapter);
                listView.invalidate();

                // Entering step 2 here is what makes the next positive click save the ticked
                // items.
                state = 2;
                step1Layout.setVisibility(View.GONE);
                step2Layout.setVisibility(View.VISIBLE);

                positiveButton.setText(R.string.add);
            }
        } else {
            setErrorVisible(true);
        }

        // Reached after either a list or an error, so the user can retry or pick items; running is
        // cleared so a later save does not restart the load.
        positiveButton.setEnabled(true);
        urlEditText.setEnabled(true);
        progressWheel.setVisibility(View.GONE);

        running = false;
    }

    @Override
    public void onLoaderReset(Loader<List<PlaylistItem>> loader) {

    }

    /**
     * Resolves one url into its playlist entries on the loader's background thread; it only loads
     * on forceLoad or after a recorded content change.
     */
    public static class PlaylistLoader extends AsyncTaskLoader<List<PlaylistItem>> {
        public List<PlaylistItem> results = null;
        public String url = null;

        public PlaylistLoader(Context context, String url) {
            super(context);
            results = null;
            this.url = url;
        }

        /**
         * This is where the bulk of our work is done. This function is called in a background thread and should generate a new set of data to be published by the loader.
         */
        @Override
        public List<PlaylistItem> loadInBackground() {
            results = new ArrayList<PlaylistItem>();

            StreamParser parser = new StreamParser(url);
            parser.parse();
            results = parser.getUrls();

            // An empty or null list is reported as null, which onLoadFinished treats as the error
            // case.
            return (results != null && results.size() > 0 ? results : null);
        }

        /**
         * Called when there is new data to deliver to the client. The super class will take care of delivering it; the implementation here just adds a little more logic.
         */
        @Override
        public void deliverResult(List<PlaylistItem> results) {

            // A result that arrives while the loader is stopped is not delivered; marking the
            // content changed makes onStartLoading run the load again once it starts.
            if (isStarted()) {
                super.deliverResult(results);
            } else {
                onContentChanged();
            }
        }

        /**
         * Loads again when a result came while stopped, or when a load was pending as the dialog was restored.
         */
        @Override
        protected void onStartLoading() {
            if (takeContentChanged()) {
                forceLoad();
            }
        }
    }

    /**
     * Inserts one favorites row per item through the content resolver, each with title, url and
     * type 1; an empty list inserts nothing. The fragment must still be attached, since the
     * resolver comes from its activity.
     */
    public static void addItemsToFavorites(AddUrlFragment fragment, List<PlaylistItem> items) {
        ContentValues contentValues;
        Uri uri = Uri.parse("content://com.synolix.radios/favorites/add/");

        ContentResolver contentResolver = fragment.getActivity().getContentResolver();
        for (PlaylistItem item : items) {
            contentValues = new ContentValues();
            contentValues.put("title", item.title);
            contentValues.put("url", item.url);
            contentValues.put("type", 1);
            contentResolver.insert(uri, contentValues);
        }
    }

    /**
     * Row adapter over a list it holds itself instead of passing it to ArrayAdapter, which is why
     * getCount and getItem are overridden to read items.
     */
    public static class PlaylistItemAdapter extends ArrayAdapter implements OnCheckedChangeListener {
        public List<PlaylistItem> items;
        public LayoutInflater inflater;
        public Typeface typeface;

        public PlaylistItemAdapter(Context context, int resourceId, List items) {
            super(context, resourceId);

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Keeps the caller's list rather than a copy, so ticking a row changes the same
            // PlaylistItem objects the fragment later reads.
            this.items = items;

            this.typeface = Typefaces.get(context, null);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            CheckBox checkBox;

            if (convertView == null) {
                checkBox = (CheckBox) inflater.inflate(R.layout.item_add_url, parent, false);

                if (typeface != null) {
                    checkBox.setTypeface(typeface, Typeface.BOLD);
                }
            } else {
                checkBox = (CheckBox) convertView;
            }

            checkBox.setText(items.get(position).title);
            checkBox.setTextColor(Color.BLACK);
            // The listener and tag are set before setChecked. On a recycled row, setChecked can
            // fire the listener, so the tag must already hold this position; the new item then
            // receives its own value instead of the old row's item being changed.
            checkBox.setOnCheckedChangeListener(this);
            checkBox.setTag(position);
            checkBox.setChecked(items.get(position).selected);

            return checkBox;
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The tag holds the row position set in getView and indexes items directly.
            Integer index = (Integer) buttonView.getTag();
            items.get(index).selected = isChecked;
        }
    }

}
