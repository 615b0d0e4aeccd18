/*
 * Shows the user's favorite stations in a grid fed by a CursorLoader over the favorites content
 * URI, and lets the user play, drag to reorder, rename, report or delete them. Each load is
 * wrapped in a ReorderCursor so drag steps can be mirrored in the adapter at once, while a
 * finished drag is written back in one update through a reorder URI. The popup menu stores the
 * pressed item's id, uuid and title in fields that the menu click handler reads later, so
 * onMenuPressed must run before onMenuItemClick. A floating add button hides on scroll down and
 * reappears on scroll up, and the animating flag keeps these animations from overlapping.
 */
package com.synolix.radios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.synolix.radios.R;
import com.synolix.radios.adapters.FavoritesAdapter;
import com.synolix.radios.fragments.dialogs.AddUrlFragment;
import com.synolix.radios.fragments.dialogs.ReportStreamFragment;
import com.synolix.radios.media.MediaService;
import com.synolix.radios.util.OptAnimationLoader;
import com.synolix.radios.util.ReorderCursor;
import com.synolix.radios.util.TypefaceSpan;
import com.synolix.radios.util.Typefaces;
import com.synolix.radios.views.SuccessTickView;

public class FavoritesFragment extends GridFragment implements LoaderManager.LoaderCallbacks<Cursor>, FavoritesAdapter.OnContextMenuListener, PopupMenu.OnMenuItemClickListener, View.OnClickListener, Animation.AnimationListener, FavoritesAdapter.OnItemClickListener {

    /**
     * Set by onMenuPressed from the pressed item and read later by onMenuItemClick; they keep the
     * last pressed item until the next popup opens.
     */
    public long favoriteId;
    public String favoriteUuid;
    public String favoriteTitle;
    /**
     * First visible grid position restored from saved state; onLoadFinished scrolls to it once and
     * then resets it to 0.
     */
    public int listPosition = 0;
    public FavoritesAdapter adapter = null;
    /**
     * True while a FAB show or hide animation runs; this fragment's AnimationListener callbacks
     * toggle it, and it is checked before another animation starts.
     */
    public boolean animating = false;
    /**
     * Wraps the latest loaded cursor so onMove can reorder rows in memory while a drag is in
     * progress.
     */
    public ReorderCursor cursor = null;

    /**
     * Drives long-press drag reordering: each step moves the in-memory cursor and the adapter, and
     * a single provider update is sent when the drag ends.
     */
    public ItemTouchHelper.Callback touchCallback = new ItemTouchHelper.Callback() {

        // Adapter positions where the current drag began and where it last landed; -1 means no
        // move has happened yet in this drag.
        public int dragStartPosition = -1;
        public int dragEndPosition = -1;
        // Auto ids of the dragged holder and of the last holder it was moved onto; both are
        // overwritten on every onMove.
        public String dragFromId;
        public String dragToId;

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);

        // A new drag resets both positions, so a drag that ends without any onMove leaves the
        // start at -1 and sends nothing.
        switch(actionState) {
            case ItemTouchHelper.ACTION_STATE_DRAG:
                dragStartPosition = dragEndPosition = -1;
                break;
            case ItemTouchHelper.ACTION_STATE_IDLE:
                // Only a drag whose final position differs from its start reaches the provider, so
                // dragging an item away and back sends no update. For example, moving from 0 over
                // 1 to 2 gives start 0 and end 2, and sends one update.
                if (dragStartPosition != -1 && dragStartPosition != dragEndPosition) {
                    Activity activity = getActivity();
                    if (activity != null) {
                        // Both ids travel as path segments of the URI, so update is called with no
                        // ContentValues and no selection.
                        Uri reorderUri = Uri.parse(
                                "content://com.synolix.radios/favorites/reorder/" + dragFromId + "/" + dragToId);
                        activity.getContentResolver().update(reorderUri, null, null, null);
                    }
                }
                break;
        }


    }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // All four directions are allowed because items sit in a multi-column grid; no swipe
            // flags are set, so onSwiped is never reached.
            int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.START | ItemTouchHelper.END;

            return makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags);
        }


        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            FavoritesAdapter.ViewHolder targetHolder = (FavoritesAdapter.ViewHolder) target;
            FavoritesAdapter.ViewHolder draggedHolder = (FavoritesAdapter.ViewHolder) viewHolder;
            // Only the first source position of the drag is kept, while the end position and both
            // ids follow every step.
            if (dragStartPosition == -1) {
                dragStartPosition = viewHolder.getAdapterPosition();
            }
            dragEndPosition = target.getAdapterPosition();
            dragFromId = draggedHolder.autoId;
            dragToId = targetHolder.autoId;
            // Cursor rows and adapter items are moved together, so the rows the adapter reads
            // match the moved views until the next load.
            cursor.reOrder(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            adapter.notifyItemMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // not used, only drag flags are set in getMovementFlags
        }

    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        adapter = new FavoritesAdapter(getActivity(), null, itemWidth);
        adapter.setOnContextMenuListener(this);
        adapter.setOnItemClickListener(this);
        mGrid.setAdapter(adapter);
        mGrid.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Scroll events are ignored while a FAB animation runs, and visibility is toggled
                // only when it actually changes, so fast direction changes don't restart an
                // animation midway.
                if (!animating) {
                    if (dy > 0) {
                        // Scroll Down
                        if (addCustomFavButton.getVisibility() == View.VISIBLE) {
                            addCustomFavButton.setVisibility(View.GONE);
                            startFabAnimation(FavoritesFragment.this, R.anim.floating_action_button_hide);
                        }
                    } else if (dy < 0) {
                        // Scroll Up
                        if (addCustomFavButton.getVisibility() != View.VISIBLE) {
                            addCustomFavButton.setVisibility(View.VISIBLE);
                            startFabAnimation(FavoritesFragment.this, R.anim.floating_action_button_show);
                        }
                    }
                }
            }

        });
        addCustomFavButton.setOnClickListener(this);
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
        animating = true;
    }

    @Override
    public void onClick(View view) {
        // Only the add-custom-favorite button is handled; it opens the dialog for adding a stream
        // by URL.
        switch (view.getId()) {
            case R.id.btn_add_custom_favorite :
                AddUrlFragment.showDialog(getActivity().getSupportFragmentManager());
                break;
            default :
                break;
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Uri allFavoriteStations = Uri.parse("content://com.synolix.radios/favorites");
        // The aliases keep the favorite's own title and url (c_title, c_url) apart from the joined
        // station's title and url, so both reach the adapter under distinct column names.
        String c_fields[] = {
                "favorites._id",
                "favorites.title as c_title",
                "radios.title as title",
                "radios.uuid",
                "radios.url as url",
                "favorites.url as c_url",
                "favorites.type"};
        String c_where = null;
        // Grid order follows the stored n_order column, ascending.
        String c_sort_order = "favorites.n_order ASC";
        return new CursorLoader(
                getActivity(),
                allFavoriteStations,
                c_fields,
                c_where,
                null,
                c_sort_order);
    }

    @Override
    public void onItemClick(View view) {
        FavoritesAdapter.ViewHolder holder;
        // The tag is expected to be a FavoritesAdapter.ViewHolder; a missing tag or one of another
        // type makes the click a no-op instead of a crash.
        try {
            holder = (FavoritesAdapter.ViewHolder) view.getTag();
            if (holder == null) {
                return;
            }
        } catch (Exception e) {
            return;
        }

        // A non-null station uuid plays the item as a listed radio station; a null uuid sends the
        // holder's url, title and auto id to the custom-favorite path.
        if (holder.uuid != null) {
            MediaService.play(getActivity(), holder.url, holder.title, holder.uuid, MediaService.RADIO_SOURCE_FAVORITES);
        } else {
            MediaService.playCustomFavorite(getActivity(), holder.url, holder.title, holder.autoId);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Returns false when the fragment is not the user-visible one, so this handler does not
        // consume the click.
        if (!getUserVisibleHint())
            return false;
        Uri deleteUri;
        // Ids 31, 32 and 33 must match the ids given to the menu items in onMenuPressed, which
        // also filled favoriteId and the related fields.
        switch (menuItem.getItemId()) {
            case 32: // rename
                DialogFragment renamediag = RenameDialogFragment.newInstance(favoriteId);
                renamediag.show(getActivity().getSupportFragmentManager(), "fdialog_favorite_rename");
                break;
            case 33: // delete
                // The favorite id is appended to the delete URI path, so no selection arguments
                // are passed.
                deleteUri = Uri.parse("content://com.synolix.radios/favorites/delete/" + favoriteId);
                getActivity().getContentResolver().delete(deleteUri, null, null);
                break;
            case 31: // report
                // Report needs a station uuid; when it is null the click does nothing.
                if (favoriteUuid != null) {
                    ReportStreamFragment.showDialog(getActivity().getSupportFragmentManager(), favoriteUuid, favoriteTitle, favoriteId);
                }
                break;
        }
        return true;
    }

    @Override
    public void onMenuPressed(FavoritesAdapter.FavoriteMenuInfo info, View view) {
        PopupMenu popup = new PopupMenu(getActivity(), view);
        popup.setOnMenuItemClickListener(this);
        
        // Stored in fields because the popup click arrives later in onMenuItemClick, which has no
        // access to info.
        favoriteId = info.id;
        favoriteUuid = info.uuid;
        favoriteTitle = info.title;
        String report = getActivity().getString(R.string.report);
        String delete = getActivity().getString(R.string.delete);
        String rename = getActivity().getString(R.string.rename);
        SpannableString reportLocal = new SpannableString(report);
        SpannableString renameLocal = new SpannableString(rename);
        SpannableString deleteLocal = new SpannableString(delete);

        // Each title gets a TypefaceSpan over its whole length, so the popup entries are drawn in
        // the span's font.
        reportLocal.setSpan(new com.synolix.radios.util.TypefaceSpan(getActivity(), null), 0, reportLocal.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        renameLocal.setSpan(new com.synolix.radios.util.TypefaceSpan(getActivity(), null), 0, renameLocal.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        deleteLocal.setSpan(new com.synolix.radios.util.TypefaceSpan(getActivity(), null), 0, deleteLocal.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // Type 1 items are offered Rename and all other types are offered Report; every item gets
        // Delete.
        if (info.type == 1) {
            popup.getMenu().add(0, 32, 0, renameLocal).setIcon(
                    android.R.drawable.ic_menu_send);
        } else {
            popup.getMenu().add(0, 31, 0, reportLocal).setIcon(
                    android.R.drawable.ic_menu_send);
        }
        popup.getMenu().add(0, 33, 0, deleteLocal).setIcon(
                android.R.drawable.ic_menu_send);
        
        popup.show();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save scroll position
        int position = 0;
        // Stays 0 when the grid or adapter is not set up, and 0 means no scroll on restore.
        if (mGrid != null && null != adapter) {
            GridLayoutManager layoutManager = (GridLayoutManager) mGrid.getLayoutManager();
            if (layoutManager != null) {
                position = layoutManager.findFirstVisibleItemPosition();
            }
        }
        outState.putInt("list_position", position);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the saved position is read here; the scroll waits for onLoadFinished because the
        // grid has no rows yet.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt("list_position", 0);
        }
        // A helper is attached to each newly created grid, so drags on it go through
        // touchCallback.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(mGrid);
        // Starts the first load; its result arrives in onLoadFinished.
        showStations();
    }

    /**
     * Static, but tied to one fragment: the fragment itself is the animation listener, which is
     * how onAnimationStart and onAnimationEnd keep animating in step. An id of 0 or a running
     * animation means nothing starts.
     */
    public static void startFabAnimation(FavoritesFragment fragment, int id) {
        if (id != 0 && !fragment.animating) {
            Animation fabAnimation = AnimationUtils.loadAnimation(fragment.addCustomFavButton.getContext(), id);
            fabAnimation.setAnimationListener(fragment);
            fragment.addCustomFavButton.startAnimation(fabAnimation);
        }
    }

    @Override
    public void showStations() {
        super.showStations();
        // restartLoader drops any earlier load for id 0 and queries again, so each call yields a
        // fresh cursor.
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // For a freshly returned cursor, isAfterLast is true only when it has no rows, and that
        // case selects the empty state.
        if (cursor != null && cursor.isAfterLast()) {
            mGrid.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mEmptyTxt.setText(R.string.no_favorites);
            mEmptyImg.setImageResource(R.drawable.ic_fav_blue);

            // Scales the image between 1.0 and 1.1 around its center; the CycleInterpolator with
            // 100 cycles turns the long duration into a repeated pulse.
            final ScaleAnimation scale = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scale.setDuration(150000);
            final ScaleAnimation unscale = new ScaleAnimation(1.1f, 1.0f, 1.1f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            unscale.setDuration(150000);
            unscale.setStartOffset(150000);
            final AnimationSet set = new AnimationSet(true);
            set.addAnimation(scale);
            set.setInterpolator(new CycleInterpolator(100f));
            mEmptyImg.startAnimation(set);
            // Restarting the same set each time it ends keeps the pulse running while the empty
            // view is shown.
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    mEmptyImg.startAnimation(set);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
        } else {
            mGrid.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);
            // Each load gets a new ReorderCursor so touchCallback moves rows in the current data;
            // changeCursor hands it to the adapter.
            this.cursor = new ReorderCursor(cursor);
            adapter.changeCursor(this.cursor);
        }

        // Restores the saved scroll only once; resetting to 0 keeps later reloads after deletes or
        // reorders from jumping back.
        if(listPosition > 0) {
            mGrid.scrollToPosition(listPosition);
            listPosition = 0;
        }
    }

    /**
     * Dialog that renames one favorite: the typed text is written through a rename URI, then a
     * success tick animation plays and the dialog closes itself.
     */
    public static class RenameDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher, SuccessTickView.OnAnimationEnded {
        
        /**
         * Holds the latest edit text, updated by onTextChanged; it stays null until the user
         * types, and onClick treats null as an empty name.
         */
        public CharSequence newName = null;
        public Typeface typeface = null;
        public EditText nameEdit = null;
        public TextView messageText = null;
        public TextView titleText = null;
        public FrameLayout errorFrame = null;
        public ImageView errorX = null;
        public Animation errorFrameAnimation = null;
        public AnimationSet errorXAnimation = null;
        public FrameLayout successFrame = null;
        public SuccessTickView successTick = null;
        public View maskLeft = null;
        public View maskRight = null;
        public Animation bowAnimation;
        public AnimationSet maskAnimation;
        public Button positiveButton = null;
    
        /**
         * The id is stored in the arguments under fav_id so it survives recreation; onClick reads
         * it back.
         */
        public static RenameDialogFragment newInstance(long id) {
            final Bundle args = new Bundle();
            args.putLong("fav_id", id);
            RenameDialogFragment edit = new RenameDialogFragment();
            edit.setArguments(args);
            return edit;
        }

        public final View buildView(LayoutInflater inflater, ViewGroup parent) {
            View view = inflater.inflate(R.layout.fragment_rename_favorites, null);
            nameEdit = view.findViewById(R.id.renamefav_edit);
            messageText = view.findViewById(R.id.renamefav_message0);
            titleText = view.findViewById(R.id.txtv_title);
            // The dialog itself listens for text changes to keep newName current.
            nameEdit.addTextChangedListener(this);

            errorFrame = view.findViewById(R.id.error_frame);
            errorX = errorFrame.findViewById(R.id.error_x);
            // Error and success animations are loaded once here and reused each time showError or
            // the success sequence runs.
            errorFrameAnimation = OptAnimationLoader.loadAnimation(getActivity(), R.anim.error_frame_in);
            errorXAnimation = (AnimationSet) OptAnimationLoader.loadAnimation(getActivity(), R.anim.error_x_in);
            successFrame = view.findViewById(R.id.success_frame);
            successTick = successFrame.findViewById(R.id.success_tick);
            maskLeft = successFrame.findViewById(R.id.mask_left);
            maskRight = successFrame.findViewById(R.id.mask_right);
            bowAnimation = OptAnimationLoader.loadAnimation(getActivity(), R.anim.success_bow_roate);
            maskAnimation = (AnimationSet) OptAnimationLoader.loadAnimation(getActivity(), R.anim.success_mask_layout);
            // When the tick animation finishes, onAnimationEnded schedules the dismissal.
            successTick.setOnAnimationEndedCallback(this);
            
            // onCreateDialog sets typeface before calling this method; a null font leaves the
            // default typefaces in place.
            if (null != typeface) {
                nameEdit.setTypeface(typeface, Typeface.BOLD);//BOLD
                messageText.setTypeface(typeface, Typeface.BOLD);
                titleText.setTypeface(typeface, Typeface.BOLD);
            }
            return view;
        }
        
        public final void showError(boolean show) {
            errorFrame.setVisibility((show ? View.VISIBLE : View.GONE));
            if (show) {
                errorFrame.startAnimation(errorFrameAnimation);
                errorX.startAnimation(errorXAnimation);
            } else {
                // Hiding the error also clears the X animation, so it does not keep running on a
                // view that is gone.
                errorX.clearAnimation();
            }
        }

        @Override
        public void onAnimationEnded() {
            // Waits 800 ms on the main thread before dismissing, so the finished tick stays
            // visible briefly.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable(){
                @Override
                public void run() {
                    dismiss();
                }
            }, 800);
        }

        @Override
        public void onClick(View v) {
            // Any non-empty text is accepted; empty text, or text never typed, shows the error
            // frame instead.
            if (null != newName && newName.length() > 0) {
                showError(false);
                // Disabled so a second tap can't send another rename while the success animation
                // plays.
                positiveButton.setEnabled(false);
                final long favorite_id = getArguments().getLong("fav_id");
    
                final ContentResolver cr = getActivity().getContentResolver();
                final Uri favoriteUri = Uri.parse("content://com.synolix.radios/favorites/rename/" + favorite_id);
                // The new name goes in the title value; the favorite id is already in the URI
                // path.
                final ContentValues values = new ContentValues();
                values.put("title", newName.toString());
                cr.update(favoriteUri, values, null, null);
                successFrame.setVisibility(View.VISIBLE);
                // The first two child animations of the mask set go to the left and right masks,
                // in that order.
                maskLeft.startAnimation(maskAnimation.getAnimations().get(0));
                maskRight.startAnimation(maskAnimation.getAnimations().get(1));
                successTick.startTickAnim();
                maskRight.startAnimation(bowAnimation);
            } else {
                showError(true);
            }
        }

        @SuppressLint("NewApi")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Loaded before buildView so the views it styles pick up the font.
            typeface = Typefaces.get(getActivity(), null);
            
            final LayoutInflater inflater = getActivity().getLayoutInflater();
            final View view = buildView(inflater, null);
            
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // The builder's listener is empty; onShow then sets this fragment as the button's
            // click handler, which replaces AlertDialog's default handler, so a tap no longer
            // dismisses the dialog and an empty name can show the error.
            builder.setPositiveButton(R.string.rename, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setNegativeButton(R.string.cancel, null); // no listener required
            builder.setView(view);
        
            final AlertDialog d = builder.create();
            d.setOnShowListener(new DialogInterface.OnShowListener() {
                
                @Override
                public void onShow(DialogInterface dialog) {
                    Button b = d.getButton(AlertDialog.BUTTON_NEGATIVE);
                    // Buttons exist only after the dialog is shown, so positiveButton is captured
                    // here for onClick to use later.
                    positiveButton = d.getButton(AlertDialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(RenameDialogFragment.this);
                    b.setPadding(20, 20, 20, 20);
                    positiveButton.setPadding(20, 20, 20, 20);
                    // The color is applied only while an activity is attached, since getResources
                    // needs one.
                    if (null != getActivity()) {
                        positiveButton.setTextColor(getResources().getColor(R.color.blue));
                    }
                }
            });
            return d;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            newName = s;
        }
    }
}
