/*
 * Shows the app's recordings in a grid that a CursorLoader fills from the recordings content URI,
 * and lets the user play, rename or delete each one. A tap builds a file URI under the external
 * storage recordings folder and passes it to MediaService. If storage permission is missing, the
 * tap is kept in pendingPlayback until the permission result arrives. The per-item popup menu
 * saves the chosen row's id and filename in fields that the later menu-click callback reads, so
 * onMenuPressed must run before onMenuItemClick. A receiver registered between onResume and
 * onPause swaps the grid for a no-SD message when storage is not mounted, and the nested dialog
 * renames a row, then dismisses itself after a success tick animation.
 */
package com.synolix.radios.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.CycleInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;

import com.synolix.radios.R;
import com.synolix.radios.adapters.RecordingsAdapter;
import com.synolix.radios.media.MediaService;
import com.synolix.radios.util.OptAnimationLoader;
import com.synolix.radios.util.RuntimePermissions;
import com.synolix.radios.util.TypefaceSpan;
import com.synolix.radios.util.Typefaces;
import com.synolix.radios.views.SuccessTickView;

import java.io.File;

/**
 * Ties the adapter's tap and menu callbacks, the popup menu and the loader callbacks to one shared
 * set of fields, all driven by the fragment lifecycle.
 */
public class RecordingsFragment extends GridFragment
    implements LoaderManager.LoaderCallbacks<Cursor>, RecordingsAdapter.OnContextMenuListener, PopupMenu.OnMenuItemClickListener, RecordingsAdapter.OnItemClickListener {

    /**
     * Grid position to restore once the data is loaded
     */
	public int listPosition = 0;

	/**
	 * The Adapter for the recordings data
	 */
	public RecordingsAdapter adapter = null;

	/**
	 * Row id of the recording whose popup menu was opened last; onMenuPressed sets it and the
	 * delete and rename commands read it.
	 */
	public long recordingId;
	/**
	 * File name inside the recordings folder for that same row, used to build the path of the file
	 * to delete.
	 */
	public String filename;

	/**
	 * Holds the arguments for a MediaService.play call that was held back because storage
	 * permission was not yet granted; only the latest held tap is kept.
	 */
	public static class PendingPlayback {
		public PendingPlayback(String uuid, String path, String title) {
			this.uuid = uuid;
			this.path = path;
			this.title = title;
		}
		
		public String path;
		public String title;
		public String uuid;
	};

	/**
	 * Non-null only between a tap made without storage permission and the matching permission
	 * result; cleared once playback starts from it.
	 */
	public PendingPlayback pendingPlayback = null;

	/** Scan for a SD card status change */
	public final BroadcastReceiver storageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Each media action registered in onResume leads to the same re-check of the mount
			// state, whichever action fired.
			updateStorageState(RecordingsFragment.this);
		}
	};

	/**
	 * Static so the receiver can pass in the outer fragment; only MEDIA_MOUNTED counts as usable,
	 * so any other state hides the grid and shows the noSD text. It changes only visibility and
	 * the empty text and does not reload the cursor.
	 */
	public static void updateStorageState(RecordingsFragment fragment) {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			fragment.mGrid.setVisibility(View.VISIBLE);
			fragment.mEmptyLayout.setVisibility(View.GONE);
		} else {
			fragment.mGrid.setVisibility(View.GONE);
			fragment.mEmptyLayout.setVisibility(View.VISIBLE);
			fragment.mEmptyTxt.setText(R.string.noSD);
		}
	}

	/**
	 * The adapter starts with a null cursor and is filled later by onLoadFinished; the saved
	 * position is read before the loader starts so onLoadFinished can scroll to it.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);

		// Create the backing adapter for the View
		adapter = new RecordingsAdapter(getActivity(), null, itemWidth);
		adapter.setOnContextMenuListener(this);
		adapter.setOnItemClickListener(this);
		mGrid.setAdapter(adapter);

		if (savedInstanceState != null) {
			listPosition = savedInstanceState.getInt("list_position", 0);
		}

		// restartLoader, unlike initLoader, drops any earlier loader with id 0 and runs a fresh
		// query each time the activity is created.
		getLoaderManager().restartLoader(0, null, this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// The menu is cleared and refilled from menuItems, with each entry's id and order both
		// equal to its index.
		menu.clear();
		for (int i = 0; i < menuItems.length; i++) {
			menu.add(Menu.NONE, i, i, menuItems[i]);
		}
	}

	/**
	 * Queries every row of the recordings URI with no selection and no sort order, fetching only
	 * these four columns.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Construct the new query loader
		return new CursorLoader(getActivity(),
				Uri.parse("content://com.synolix.radios/recordings"),
				new String[] { "_id", "title",
                        "radio_uuid", "file" }, null, null, null);
	}

	@Override
	public void onDestroy() {
		// Unregister for SD card scan notifications
		try {
			// The receiver is normally already removed in onPause, and unregisterReceiver throws
			// for a receiver that is not registered; the catch swallows that so super.onDestroy
			// still runs.
			Activity a = getActivity();
			if (a != null && storageReceiver != null) {
				a.unregisterReceiver(storageReceiver);
			}
		} catch (Exception ignored) {
		}
		super.onDestroy();
	}

    /**
	 * Item click event Starts the player with the selected recording
	 * @param v clicked view. tag must be {@link RecordingsAdapter.ViewHolder}
	 */
    @Override
	public void onItemClick(View v) {
        RecordingsAdapter.ViewHolder holder;
        // A tag that is not a ViewHolder makes the click do nothing instead of crashing.
        try {
            holder = (RecordingsAdapter.ViewHolder) v.getTag();
        } catch (ClassCastException ignore) {
            return;
        }

        final FragmentActivity fa = getActivity();
        if (fa == null) return;

        String p = "file://" + Environment.getExternalStorageDirectory() + "/"
                + MediaService.RECORDINGS_FOLDER + "/" + holder.file;

        // Without permission the tap is stored instead of played, and onRequestPermissionsResult
        // replays it if the grant succeeds; a second tap before the result replaces the first.
        if (!RuntimePermissions.checkStoragePermission(this, fa)) {
            pendingPlayback = new PendingPlayback(holder.uuid, p, holder.title);
            return;
        }
        MediaService.play(getActivity(), p, holder.title, holder.uuid, MediaService.RADIO_SOURCE_RECORDINGS);
    }

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		// Returning false while the fragment is not the visible page leaves the click unhandled;
		// an unknown id falls through the switch and still returns true.
		if (!getUserVisibleHint()) return false;
		// Do the command
		switch (item.getItemId()) {
		case 33: // Delete
            // Copies the id and filename that onMenuPressed saved for the row whose menu was
            // opened.
            long id = recordingId;
            String filename = this.filename;

			// Delete the selected recording
			ContentResolver resolver = getActivity().getContentResolver();
			// The file is removed first and any failure is ignored, so the database row is still
			// deleted when the file is already gone or storage is unmounted.
			try {
				File f = new File(Environment.getExternalStorageDirectory()
						+ "/" + MediaService.RECORDINGS_FOLDER + "/" + filename);
				f.delete();
			} catch (Exception ignore) {
			}

			// The id is passed only as a selection argument with a null selection string, which
			// leaves the matching to the provider.
			resolver.delete(Uri.parse("content://com.synolix.radios/recordings"),
							null, new String[] { Long.toString(id) });
			break;
		case 34: // Rename
			// Do the rename
            DialogFragment dialog = RenameDialogFragment.newInstance(recordingId);
            dialog.show(getActivity().getSupportFragmentManager(), "fdialog_recording_rename");
			break;
		}
		return true;
	}

    @Override
    public void onMenuPressed(RecordingsAdapter.RecordingMenuInfo menuInfo, View v) {
        Context c = getActivity();
        // Builds a fresh popup for each press, anchored to the pressed view, with this fragment
        // handling the clicks.
        PopupMenu popup = new PopupMenu(c, v);
        popup.setOnMenuItemClickListener(this);

        // These fields are the only link between this popup and the later click callback, so
        // opening another popup before choosing replaces them.
        recordingId = menuInfo.id;
        filename = menuInfo.filename;

        SpannableString deleteStr = new SpannableString(getString(R.string.delete));
        SpannableString renameStr = new SpannableString(getString(R.string.rename));

        // Each label is wrapped in a TypefaceSpan from index 0 to its full length, so the span
        // covers the whole text.
        deleteStr.setSpan(new TypefaceSpan(getActivity(), null), 0, deleteStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        renameStr.setSpan(new TypefaceSpan(getActivity(), null), 0, renameStr.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

        // Ids 34 and 33 are the ones onMenuItemClick switches on; both have order 0, so rename is
        // listed before delete.
        popup.getMenu().add(0, 34, 0, renameStr).setIcon(android.R.drawable.ic_menu_edit);
        popup.getMenu().add(0, 33, 0, deleteStr).setIcon(android.R.drawable.ic_menu_send);

        popup.show();
    }

	@Override
	public void onRequestPermissionsResult(int requestCode,
			@NonNull String[] permissions, @NonNull int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only request code 200 is handled.
		switch (requestCode) {
            case 200:
            // The asked flag is written synchronously with commit, whether the user granted or
            // denied.
            prefs.edit().putBoolean("asked_permission_storage", true).commit();
                // An empty grantResults array, as returned when the request is interrupted, counts
                // as a denial, and the pending playback is kept.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (pendingPlayback != null) {
                        MediaService.play(getActivity(), pendingPlayback.path, pendingPlayback.title, pendingPlayback.uuid, MediaService.RADIO_SOURCE_RECORDINGS);
                        pendingPlayback = null;
                    }
                }
            break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The add-favourite button from the base class is hidden while this grid is shown.
		if (addCustomFavButton != null) {
			addCustomFavButton.setVisibility(View.GONE);
		}

		// Listen for SD card mount state changes
		IntentFilter iF = new IntentFilter();
		iF.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
		iF.addAction(Intent.ACTION_MEDIA_MOUNTED);
		iF.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		iF.addAction(Intent.ACTION_MEDIA_REMOVED);
		iF.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		// The file data scheme is needed because these media broadcasts carry a file: URI of the
		// mount point; without it the filter would match none of them.
		iF.addDataScheme("file");
		Activity a = getActivity();
		if (a != null) {
			a.registerReceiver(storageReceiver, iF);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stop listening for SD card mount state changes until resumed
		Activity a = getActivity();
		if (a != null) {
			// Pairs with the registration in onResume, so the receiver listens only while the
			// fragment is resumed.
			a.unregisterReceiver(storageReceiver);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Remember the position of the first visible item
		int pos = 0;
		if (mGrid != null) {

			if (mGrid != null && adapter != null) {

				// Only the adapter position of the first visible item is saved, not the pixel
				// offset inside it.
				GridLayoutManager llm = (GridLayoutManager) mGrid.getLayoutManager();
				if (llm != null) {
					pos = llm.findFirstVisibleItemPosition();
				}
			}
		}
		outState.putInt("list_position", pos);

		super.onSaveInstanceState(outState);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * androidx.loader.app.LoaderManager.LoaderCallbacks#onLoadFinished(androidx
	 * .loader .content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // A freshly returned cursor is after its last row only when it holds no rows, which
        // selects the empty state; a null cursor goes to the else branch and is handed to the
        // adapter.
        if (cursor != null && cursor.isAfterLast()) {
            mGrid.setVisibility(View.GONE);
            mEmptyLayout.setVisibility(View.VISIBLE);
            mEmptyImg.setImageResource(R.drawable.ic_recordings_blue);

            // Pivots of 0.5 relative to self scale about the image centre; 1f to 1.1f swells the
            // icon by ten percent.
            ScaleAnimation zoomIn = new ScaleAnimation(1f, 1.1f, 1f, 1.1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoomIn.setDuration(150000L);

            ScaleAnimation zoomOut = new ScaleAnimation(1.1f, 1f, 1.1f, 1f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            zoomOut.setDuration(150000);
            zoomOut.setStartOffset(150000L);

            final AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(zoomIn);
            // CycleInterpolator(100f) turns the 150000 ms zoomIn into 100 sine cycles, one pulse
            // every 1500 ms, with the scale swinging between 0.9 and 1.1.
            animationSet.setInterpolator(new CycleInterpolator(100f));

            mEmptyImg.startAnimation(animationSet);
            animationSet.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Restarting the same set when it ends keeps the pulse looping for as long as
                    // the empty state is shown.
                    mEmptyImg.startAnimation(animationSet);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });;

            mEmptyTxt.setText(R.string.no_recordings);
        } else {
            mGrid.setVisibility(View.VISIBLE);
            mEmptyLayout.setVisibility(View.GONE);

            // The non-empty or null cursor replaces the adapter's data.
            adapter.changeCursor(cursor);
        }

        // The saved position is used once and then reset to 0, so later reloads from data changes
        // do not jump back to it; position 0 needs no scroll.
        if (listPosition > 0) {
            mGrid.scrollToPosition(listPosition);
            listPosition = 0;
        }
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * androidx.loader.app.LoaderManager.LoaderCallbacks#onLoaderReset(androidx
	 * .loader .content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The cursor is closed: let go of it
		adapter.changeCursor(null);
	}

    /**
     * Collects a new title in an AlertDialog and writes it to the recordings provider when the
     * positive button is pressed. It then plays a success tick and dismisses 800 ms after the tick
     * animation ends. The positive button gets its listener in onShow, replacing the builder's
     * one, so a tap does not close the dialog at once.
     */
    public static class RenameDialogFragment extends DialogFragment implements View.OnClickListener, TextWatcher, SuccessTickView.OnAnimationEnded {

	    /**
	     * Last text reported by onTextChanged; stays null until the user types, which onClick
	     * treats as empty.
	     */
	    public CharSequence newTitle = null;

        /**
         * Set in onCreateDialog before createView, which applies it in bold to the edit field, the
         * message and the title.
         */
        public Typeface typeface = null;

        public EditText titleEdit = null;
        public TextView messageView = null;
        public TextView titleView = null;

        public FrameLayout errorFrame = null;
        public ImageView errorX = null;
        public Animation errorFrameAnimation = null;
        public AnimationSet errorXAnimation = null;

        public FrameLayout successFrame = null;
        public SuccessTickView successTick = null;
        public View maskLeft = null, maskRight = null;
        public Animation bowAnimation = null;
        public AnimationSet maskAnimation = null;

        /**
         * Assigned only in onShow; onClick disables it so each dialog performs at most one rename.
         */
        public Button positiveButton = null;

        /**
         * The row id travels in the arguments under recording_id and is read back in onClick.
         */
        public static RenameDialogFragment newInstance(long recordingId) {
            Bundle args = new Bundle();
            args.putLong("recording_id", recordingId);
            RenameDialogFragment f = new RenameDialogFragment();
            f.setArguments(args);
            return f;
        }

        /**
         * Looks up every view field and loads all four animations, so onClick and setErrorVisible
         * rely on it having run; the layout is inflated with a null parent because the AlertDialog
         * hosts it.
         */
        public final View createView(LayoutInflater inflater, ViewGroup container) {
            View v = inflater.inflate(R.layout.fragment_rename_favorites, null);
            titleEdit = v.findViewById(R.id.renamefav_edit);
            messageView = v.findViewById(R.id.renamefav_message0);
            titleView = v.findViewById(R.id.txtv_title);

            titleEdit.addTextChangedListener(this);

            errorFrame = v.findViewById(R.id.error_frame);
            errorX = errorFrame.findViewById(R.id.error_x);
            errorFrameAnimation = OptAnimationLoader.loadAnimation(
                    getActivity(), R.anim.error_frame_in);
            // The cast requires error_x_in to be an animation set.
            errorXAnimation = (AnimationSet) OptAnimationLoader.loadAnimation(
                    getActivity(), R.anim.error_x_in);

            successFrame = v.findViewById(R.id.success_frame);
            successTick = successFrame.findViewById(R.id.success_tick);
            maskLeft = successFrame.findViewById(R.id.mask_left);
            maskRight = successFrame.findViewById(R.id.mask_right);

            bowAnimation = OptAnimationLoader.loadAnimation(
                    getActivity(), R.anim.success_bow_roate);
            // The cast requires success_mask_layout to be an animation set; onClick takes its
            // first two children.
            maskAnimation = (AnimationSet) OptAnimationLoader.loadAnimation(
                    getActivity(), R.anim.success_mask_layout);
            // Registering this dialog as the tick's callback is what later triggers the delayed
            // dismiss.
            successTick.setOnAnimationEndedCallback(this);

            if (typeface != null) {
                titleEdit.setTypeface(typeface, Typeface.BOLD);
                messageView.setTypeface(typeface, Typeface.BOLD);
                titleView.setTypeface(typeface, Typeface.BOLD);
            }

            return v;
        }

        /**
         * Showing replays the frame and X animations each time; hiding also clears the X animation
         * so it stops.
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
        public void onAnimationEnded() {
            // Create a handler to wait 800 ms before hiding the
            // dialog
            Handler h = new Handler(Looper.getMainLooper());
            // The main-looper Handler makes dismiss run on the UI thread 800 ms after the tick
            // finishes.
            h.postDelayed(new Runnable() {
                // Hide the dialog
                public void run() {
                    dismiss();
                }
            }, 800);
        }

        @Override
        public void onClick(View v) {

            // Check the input
            if (this.newTitle == null || this.newTitle.length() <= 0) {
                setErrorVisible(true);
                return;
            }

            setErrorVisible(false);
            positiveButton.setEnabled(false);
            // The id comes from the arguments set in newInstance.
            long id = getArguments().getLong("recording_id");

            // Do the rename
            ContentResolver resolver = getActivity().getContentResolver();

            ContentValues values = new ContentValues();
            // The title is stored as a plain String, so any spans on the edited text are dropped.
            values.put("title", this.newTitle.toString());

            // As with delete, the id goes in only as a selection argument with a null selection
            // string.
            resolver.update(Uri.parse("content://com.synolix.radios/recordings"), values, null, new String[]{
                    Long.toString(id)
            });

            successFrame.setVisibility(View.VISIBLE);
            // Mask children 0 and 1 go to the left and right masks; maskRight's mask animation is
            // then replaced by the bow animation, because a view runs one animation at a time.
            maskLeft.startAnimation(maskAnimation.getAnimations().get(0));
            maskRight.startAnimation(maskAnimation.getAnimations().get(1));
            successTick.startTickAnim();
            maskRight.startAnimation(bowAnimation);
        }

        @SuppressLint("NewApi")
        @SuppressWarnings("deprecation")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The typeface is fetched before createView so the fonts are applied while the views
            // are built.
            typeface = Typefaces.get(getActivity(), null);
            LayoutInflater lInflater = getActivity().getLayoutInflater();
            View v = createView(lInflater, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // This listener is a placeholder; onShow replaces it with the fragment's own onClick,
            // which keeps the dialog open after the tap.
            builder.setPositiveButton(R.string.rename, new Dialog.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // We never attach here
                }

            });
            // With a null listener the cancel button just dismisses the dialog.
            builder.setNegativeButton(R.string.cancel, null);
            builder.setView(v);
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
    			@Override
    			public void onShow(DialogInterface dialogInterface) {
                    // The buttons exist only once the dialog is shown, which is why they are wired
                    // here rather than right after create().
                    Button cancel = dialog.getButton(Dialog.BUTTON_NEGATIVE);
                    positiveButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
                    positiveButton.setOnClickListener(RenameDialogFragment.this);
                    cancel.setPadding(20, 20, 20, 20);
                    positiveButton.setPadding(20, 20, 20, 20);

                    // The activity check guards getResources, which needs the fragment to be
                    // attached.
                    if (getActivity() != null) {
                        positiveButton.setTextColor(getResources().getColor(R.color.blue));
                    }
    			}
            });
            return dialog;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Keeps the CharSequence by reference for onClick to read; the other two watcher
            // callbacks do nothing.
            this.newTitle = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
