/*
 * Shows a grid of radio categories or locations read from a content provider, and opens a
 * StationsFragment for a tapped cell. The floating button flips listViewMode between the two
 * lists. showCategories turns that mode into an action number and restarts loader 0.
 * onCreateLoader maps the action back to a provider URI and projection, and onLoadFinished hands
 * the cursor to the adapter. A sync-finished broadcast and the swipe-to-refresh gesture both lead
 * back into showCategories. onActivityCreated relies on onCreateView having already set
 * recyclerView and fab.
 */
package com.synolix.radios.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.transition.Fade;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.synolix.radios.GreekRadios;
import com.synolix.radios.R;
import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.adapters.CategoriesAdapter;
import com.synolix.radios.listeners.RecyclerItemClickListener;
import com.synolix.radios.provider.SyncService;
import com.synolix.radios.util.AnalyticsHelper;
import com.synolix.radios.util.SnackWrapper;
import com.synolix.radios.util.TypefaceSpan;
import com.synolix.radios.views.CustomSwipeRefreshLayout;
import com.synolix.radios.views.recyclerview.SpacesItemDecoration;

import java.util.HashMap;

/**
 * The fragment is its own loader callback and its own click listener for the fab. It also listens
 * to the fab hide and show animations, whose start and end toggle isAnimating.
 */
public class CategoriesFragment extends MainFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, Animation.AnimationListener {
	

	public RecyclerView recyclerView = null;
	public CategoriesAdapter categoriesAdapter = null;
	/**
	 * Written to and read back from the saved state under the curCatid key.
	 */
	public long selectedCatId = 128;

	public ProgressDialog progressDialog = null;

	/**
	 * The two view modes; showCategories maps them to loader actions 0 and 5.
	 */
	public static final int LIST_VIEW_CAT = 0;
	public static final int LIST_VIEW_LOC = 1;


	public Toolbar toolbar;

	public FloatingActionButton fab;
	/**
	 * True while a fab animation runs. The scroll listener and animateFab start no new animation
	 * until onAnimationEnd clears it.
	 */
	public boolean isAnimating = false;

	public int searchMode = 0;
	public String categoryName;
	/**
	 * Static, so it holds the most recent host activity across instances; onResume reinstalls the
	 * toolbar through it.
	 */
	public static AppCompatActivity hostActivity;

	/**
	 * Set, with a timestamp, when search is chosen while no activity is attached; cleared the next
	 * time search runs with one.
	 */
	public static boolean onSearchHandle = false;
	public static long onSearchHandleWhen = 0;

	/**
	 * Any value other than the two constants leaves the loader bundle without an action, so
	 * onCreateLoader matches neither case.
	 */
	public int listViewMode;

	public CustomSwipeRefreshLayout swipeRefresh;

	public SpannableString titleText;

	public int spanCount;
	public boolean isTablet;

	public boolean mDualView;

	public int sdkVersion;

	/**
	 * The first visible row taken from the saved state; onLoadFinished scrolls to it once and then
	 * resets it to 0.
	 */
	public int listPosition = 0;


	public String selectedImageUrl = null;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		hostActivity = (AppCompatActivity) getActivity();

		HashMap<Integer, String> dimensions = new HashMap<>();
		// Logs the screen with an empty map of extra dimensions.
		AnalyticsHelper.logScreenWithExtra((GreekRadios) getActivity().getApplication(), "Categories", dimensions);


		this.categoryName = getString(R.string.app_name);


		// The cast requires the host to be OnAirActivity; any other host throws ClassCastException
		// here.
		this.mDualView = ((OnAirActivity)getActivity()).mDualView;

		this.toolbar = hostActivity.findViewById(R.id.toolbar_main);



		hostActivity.setSupportActionBar(toolbar);

		// The action bar title is blanked because the app name is shown in the toolbar's own title
		// TextView, styled through the span below.
		hostActivity.getSupportActionBar().setTitle("");

		titleText = new SpannableString(getString(R.string.app_name));

		// The span runs from 0 to the full length, so the typeface applies to the whole title.
		titleText.setSpan(new TypefaceSpan(this.getActivity(), null), 0, titleText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);

	    TextView mtitle = toolbar.findViewById(R.id.title);

		mtitle.setText(titleText);

		// restore the saved state if any, then load the list

		if (savedInstanceState != null) {

			// These keys must match the ones written in onSaveInstanceState.
			this.selectedCatId = savedInstanceState.getLong("curCatid");
			this.listViewMode = savedInstanceState.getInt("listViewMode");
			this.selectedImageUrl = savedInstanceState.getString("selCatImg");
			this.searchMode = savedInstanceState.getInt("search_mode");

			showCategories();

		} else {

			this.listViewMode = LIST_VIEW_CAT;
			showCategories();
		}


		// Scrolling down (dy > 0) hides the fab and scrolling up shows it. The visibility checks
		// make each direction trigger once, not on every scroll event.
		recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				if (!isAnimating) {
					if (dy > 0  && (fab.getVisibility() == View.VISIBLE)) {
						fab.setVisibility(View.GONE);
						animateFab(CategoriesFragment.this, R.anim.floating_action_button_hide);
					} else if (dy < 0 && (fab.getVisibility() != View.VISIBLE)) {
						fab.setVisibility(View.VISIBLE);
						animateFab(CategoriesFragment.this, R.anim.floating_action_button_show);
					}
				}
			}

			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
			}
		});



		// Registered here and unregistered in onDestroyView, so the receiver lives only while this
		// view does.
		getActivity().registerReceiver(updateReceiver, new IntentFilter("com.synolix.radios.radiosync_finished"));
	}

	public void onAnimationEnd(Animation animation) {
		isAnimating = false;
	}

	public void onAnimationRepeat(Animation animation) {

	}

	public void onAnimationStart(Animation animation) {
		isAnimating = true;
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_switch_categories_locations:

			// The fab icon always shows the mode a tap switches to, so entering location mode
			// shows the categories icon.
			if(this.listViewMode == LIST_VIEW_CAT) {

				this.setViewMode(LIST_VIEW_LOC);
				ImageViewAnimatedChange(getActivity(), fab, R.drawable.ic_categories);


			} else if (this.listViewMode == LIST_VIEW_LOC) {

				this.setViewMode(LIST_VIEW_CAT);
				ImageViewAnimatedChange(getActivity(), fab, R.drawable.ic_location);

			}

			showCategories();
			break;

		default:
		break;

		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Needed so the search and refresh menu items reach onOptionsItemSelected.
		setHasOptionsMenu(true);

    }

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		// A missing action falls back to -1, which matches no case. The bundle itself must be
		// non-null, and showCategories always passes one.
		int action = bundle.getInt("action", -1);

		Uri baseUri;

		CursorLoader cl = null;
		
		String[] projection = null;
		
	    String selection = null;
	    String[] selectionArgs = null;
	    String sortOrder = null;
	    
		switch (action) {
		// categories
		case 0:

			baseUri = Uri.parse("content://com.synolix.radios/categories");

			// Both branches alias their columns to _id, name, name_el, img and counts, so one
			// adapter can read either list.
			projection = new String[] { "categories._id as _id", "categories.name as name",
						"categories.name_el as name_el",
						"categories.img as img",
						"COUNT(radios._id) as counts" };

			sortOrder = "prio ASC";
			
			cl =  new CursorLoader(getActivity(), baseUri, projection, selection, selectionArgs, sortOrder);
			
			break;

		// locations
		case 5:

			baseUri = Uri.parse("content://com.synolix.radios/locations");

			projection = new String[] { "locations._id as _id", "locations.name as name",
					"locations.name_el as name_el",
					"locations.img as img",
					"COUNT(radios._id) as counts" };

			sortOrder = "prio ASC";
			
			cl =  new CursorLoader(getActivity(), baseUri, projection, selection, selectionArgs, sortOrder);
			
			break;
		}
		
		// Null when the action matched neither case.
		return cl;
	}
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.fragment_categories, container, false);
	    
		recyclerView = rootView.findViewById(R.id.catList);

		// Starts with no cursor; rows appear once onLoadFinished supplies one.
		categoriesAdapter = new CategoriesAdapter(getActivity(), null);
		recyclerView.setHasFixedSize(true);

		recyclerView.setAdapter(categoriesAdapter);

		fab = rootView.findViewById(R.id.btn_switch_categories_locations);

		fab.setOnClickListener(this);
		// The location icon matches the default category mode.
		fab.setImageResource(R.drawable.ic_location);

		isTablet = getResources().getBoolean(R.bool.isTablet);

		// Tablets and landscape phones get 3 columns, and portrait phones get 2.
		spanCount = 3;
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !isTablet) {
			spanCount = 2;
		}

		recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), spanCount));

		sdkVersion = android.os.Build.VERSION.SDK_INT;

		// Lollipop and later space the cards by the card margin dimension; older versions pass -4.
		if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			recyclerView.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.cards_margin), spanCount));
		} else {
			recyclerView.addItemDecoration(new SpacesItemDecoration(-4, spanCount));
		}

		recyclerView.addOnItemTouchListener(
				new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
					@Override public void onItemClick(View view, int position) {
						final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

						Fragment fragment = fragmentManager.findFragmentByTag(StationsFragment.class.getSimpleName());

						// A StationsFragment is already showing, for example after a quick double
						// tap, so a second one is not stacked.
						if (fragment != null) {
							return;
						}

						// The tapped view's tag must be the adapter's ViewHolder, which carries
						// the row id, name and image URL.
						CategoriesAdapter.ViewHolder holder = (CategoriesAdapter.ViewHolder) view.getTag();

						categoryName = holder.strName;
						selectedImageUrl = holder.strImageUrl;

						// Passes the current mode, false for the search flag, and the tapped row's
						// id, name and image.
						Fragment mFragment = StationsFragment.newInstance(listViewMode, false, holder.id, categoryName, selectedImageUrl);


						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

							mFragment.setEnterTransition(new Fade());
							mFragment.setExitTransition(new Fade());
						}



						// The fragment is replaced and pushed on the back stack under the same
						// tag, so Back returns here and the check at 308 can find it while it is
						// shown.
						fragmentManager
								.beginTransaction()
								.replace(R.id.content, mFragment, StationsFragment.class.getSimpleName())
								.addToBackStack(StationsFragment.class.getSimpleName())
								.commit();
					}
				})
		);




		if (savedInstanceState != null) {
			// Kept until the first load finishes, because the list is empty until then.
			listPosition = savedInstanceState.getInt("list_position", 0);
		}

	    return rootView;
	}


    
    
    /**
     * Reloads and shows a snackbar only when the updated extra is true. The refresh indicator
     * stops either way.
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			boolean doRefresh = intent.getBooleanExtra("updated", false);

			if(doRefresh) {
				
				refreshAfterUpdate(CategoriesFragment.this);
			}
			
			swipeRefresh.setRefreshing(false);
			
		}
	};
	
	public static void refreshAfterUpdate(CategoriesFragment fragment) {

		// A broadcast can arrive when the fragment is not added; nothing is reloaded then.
		if (fragment.isAdded()) {
			fragment.showCategories();

            // The snackbar needs an activity and is anchored to the fab.
            if (fragment.getActivity() != null)
			SnackWrapper.snack(fragment.getActivity(), R.string.db_update, Snackbar.LENGTH_SHORT, fragment.fab);
		}
		
	}
	

	
	@Override
	public void onDestroyView() {
		
		// Unregisters before the view is torn down, pairing the registration in onActivityCreated.
		getActivity().unregisterReceiver(updateReceiver);
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		
	
		
		if (progressDialog != null)
			progressDialog.dismiss();
		
		super.onDestroy();
	}
	

	public void setViewMode(int mode) {
		this.listViewMode = mode;
	}

	public void showCategories() {

		// Mode 0 becomes action 0 (categories) and mode 1 becomes action 5 (locations).
		Bundle b = new Bundle();

		if (this.listViewMode == LIST_VIEW_CAT) {
			b.putInt("action", 0);
		} else if (this.listViewMode == LIST_VIEW_LOC) {
			b.putInt("action", 5);
		}

		this.searchMode = 0;
		// restartLoader, unlike initLoader, drops the old loader and builds a new one from these
		// args, so a mode switch really changes the query.
		getLoaderManager().restartLoader(0, b, this);

	}
	
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        try {

            categoriesAdapter.changeCursor(data); 

			// A one-shot restore: with a saved position of 7, the first load scrolls to row 7 and
			// later loads keep the current scroll.
			if (listPosition > 0) {
				recyclerView.scrollToPosition(listPosition);
				listPosition = 0;
			}



        } catch (IllegalArgumentException iae) {

            throw iae;
        }

	}



	

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		FragmentActivity activity = getActivity();


		switch (item.getItemId()) {

		case R.id.search:

			if (activity != null) {


				// A search request left pending from a detached moment is cleared because it is
				// being handled now.
				if (onSearchHandle) {

					onSearchHandle = false;
					onSearchHandleWhen = 0;
				}

				try {

					// Opens the stations list in search mode with id 128 and the "all" label.
					activity.getSupportFragmentManager()
							.beginTransaction()
							.replace(R.id.content, StationsFragment.newInstance(listViewMode, true, 128, getString(R.string.all), null),
									StationsFragment.class.getSimpleName())
							.addToBackStack(StationsFragment.class.getSimpleName())
							.commit();


				} catch (IllegalStateException ise) {

					throw ise;
				}
			} else {
				// With no activity the request is only recorded and the item reported as not
				// handled.
				onSearchHandle = true;
				onSearchHandleWhen = System.currentTimeMillis();
				return false;
			}

		return true;


		case R.id.refresh:

			if (activity != null) {

				// The spinner is shown only when a sync was started; updateReceiver hides it when
				// the finish broadcast arrives.
				if (SyncService.syncRadioDatabase(activity)) {
				swipeRefresh.setRefreshing(true) ;
				}
				activity.setProgressBarIndeterminateVisibility(true);
				
			} else {
				return false;
			}

			return true;
			
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (hostActivity != null)
			hostActivity.setSupportActionBar(toolbar);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putLong("curCatid", selectedCatId );
		outState.putInt("listViewMode", listViewMode);
		outState.putString("selCatImg", this.selectedImageUrl);
		outState.putInt("search_mode", searchMode);


		int lPosition = 0;
		// Stays 0 when the list or its layout manager is not yet there.
		if (recyclerView != null && categoriesAdapter != null) {
			GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
			if (layoutManager != null) {
				// The first visible item, so a restore lands near where the user was rather than
				// at the top.
				lPosition = layoutManager.findFirstVisibleItemPosition();
			}
		}

		outState.putInt("list_position", lPosition);


		super.onSaveInstanceState(outState);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		swipeRefresh = view.findViewById(R.id.categories_swipe_container);

		swipeRefresh.setColorSchemeResources(R.color.blue, R.color.semi_transparent_blue, R.color.transparent_blue
		);


		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Trigger the refresh; stop the indicator if no sync was started

				if (!SyncService.syncRadioDatabase(getActivity())) {
					swipeRefresh.setRefreshing(false);
				}
			}
		});
	}

	/**
	 * A resource id of 0 is ignored. While another fab animation runs, none is started, and the
	 * fragment as listener keeps isAnimating current.
	 */
	public static void animateFab(CategoriesFragment fragment, int animResId) {


		if(animResId == 0)
			return;

		if(!fragment.isAnimating) {

			final Context ctx = fragment.fab.getContext();

			Animation anim = AnimationUtils.loadAnimation(ctx, animResId);
			anim.setAnimationListener(fragment);

			fragment.fab.startAnimation(anim);
		}

	}

	/**
	 * Zooms the button out, swaps its image when that animation ends, then zooms it back in. Below
	 * Ice Cream Sandwich nothing runs, so the icon is not changed.
	 */
	public void ImageViewAnimatedChange(Context c, final FloatingActionButton v, final int new_image) {

		if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final Animation anim_out = AnimationUtils.loadAnimation(c, R.anim.zoom_out);
			final Animation anim_in = AnimationUtils.loadAnimation(c, R.anim.zoom_in);
			anim_out.setAnimationListener(new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) {}

				@Override public void onAnimationRepeat(Animation animation) {}

				@Override public void onAnimationEnd(Animation animation) {
					v.setImageResource(new_image);
					v.startAnimation(anim_in);
				}
			});
			v.startAnimation(anim_out);
		}
	}



}
