/*
 * Lists radio stations from the app's content provider inside a toolbar with a collapsing header
 * image: the stations of one category or location, all stations, or search results. Arguments
 * packed by newInstance are read in onCreate, views are bound in onCreateView, and
 * onActivityCreated then wires the search view, toolbar, list and header before starting the first
 * load. Each reload goes through restartLoader on loader id 0 with an "action" code in a Bundle,
 * which onCreateLoader turns into a content URI, projection and sort order. onLoadFinished hands
 * the cursor to a single StationsAdapter whose favorite and menu callbacks come back to this
 * fragment.
 */
package com.synolix.radios.fragments;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.synolix.radios.R;
import com.synolix.radios.activities.OnAirActivity;
import com.synolix.radios.adapters.StationsAdapter;
import com.synolix.radios.fragments.dialogs.ReportStreamFragment;
import com.synolix.radios.provider.ImageProvider;
import com.synolix.radios.util.TypefaceSpan;
import com.synolix.radios.util.Typefaces;
import com.synolix.radios.views.ControllableAppBarLayout;
import com.synolix.radios.views.recyclerview.ListItemDecoration;

@SuppressWarnings("deprecation")
public class StationsFragment extends MainFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        StationsAdapter.OnFavoriteListener, StationsAdapter.OnContextMenuListener, PopupMenu.OnMenuItemClickListener,
        SearchView.OnQueryTextListener {

    public static final String ARG_MODE = "StationsFragment:mode";
    public static final String ARG_SEARCH = "StationsFragment:search";
    public static final String ARG_CATEGORY_ID = "catId";
    public static final String ARG_CATEGORY_IMAGE = "StationsFragment:image";
    public static final String ARG_CATEGORY_NAME = "StationsFragment:name";
    public RecyclerView recyclerView = null;
    public StationsAdapter adapter = null;
    /**
     * 128 is the value for which loadStationsForCategory picks action 6 (every station) instead of
     * a category or location query.
     */
    public long categoryId = 128;
    /**
     * Scope of the current list, reused as the search scope: 2 category, 1 location, 0 all
     * stations, matching the branches of action 7 in onCreateLoader.
     */
    public int queryMode = 0;
    public String headerImageUrl = null;
    public String categoryName = null;
    /**
     * Copied from OnAirActivity in onActivityCreated; when true the plain toolbar carries the
     * title and the collapsing header, header image and navigation handler are left alone.
     */
    public boolean mDualView;
    public Toolbar toolbar;
    /**
     * Station last picked through onMenuPressed, read by onMenuItemClick; a popup opened from the
     * toolbar reuses whatever these hold, initially empty strings.
     */
    public String menuUuid = "", menuTitle = "";
    public long menuItemId;
    public int mode;
    public boolean isInSearchMode = false;
    /**
     * Set in onCreateLoader to whether the pending load is a search (action 7), then passed to the
     * adapter in onLoadFinished.
     */
    public boolean searching = false;
    public String query = "";
    public SearchView searchView;
    public ImageView headerPicture;
    public ControllableAppBarLayout appBarLayout;
    public CollapsingToolbarLayout collapsingToolbar;
    public int sdkVersion;
    /**
     * Kept so that opening or closing search can remove the previous offset listener before adding
     * its own, leaving one listener on the app bar.
     */
    public AppBarLayout.BaseOnOffsetChangedListener offsetListener;

    /**
     * Packs the arguments that onCreate reads back; they survive fragment recreation because they
     * live in the arguments Bundle.
     */
    public static StationsFragment newInstance(int mode, boolean isInSearchMode, long categoryId, String categoryName,  String headerImageUrl) {
        StationsFragment f = new StationsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putBoolean(ARG_SEARCH, isInSearchMode);
        args.putLong(ARG_CATEGORY_ID, categoryId);
        args.putString(ARG_CATEGORY_NAME, categoryName);
        args.putString(ARG_CATEGORY_IMAGE, headerImageUrl);
        f.setArguments(args);
        return f;
    }

    /**
     * Restarting loader 0 replaces any load still running, so results for an older query are
     * dropped. queryMode limits the search to the current category or location.
     */
    public final void searchStations(String query) {
        Bundle args = new Bundle();
        args.putInt("action", 7);
        args.putString("what", query);
        args.putInt("mode", queryMode);
        getLoaderManager().restartLoader(0, args, this);
    }

    /**
     * In dual-pane mode the title is styled with spans on the plain toolbar; in single-pane mode
     * the collapsing toolbar draws the title itself, so font and white color are set for both its
     * expanded and collapsed states.
     */
    public final void updateToolbarTitle(String title) {
        if (mDualView) {
            SpannableString s = new SpannableString(title);
            s.setSpan(new TypefaceSpan(getActivity(), null), 0, s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            s.setSpan(new ForegroundColorSpan(Color.WHITE), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            toolbar.setTitle(s);
        } else {
            collapsingToolbar.setCollapsedTitleTextColor(Color.WHITE);
            collapsingToolbar.setExpandedTitleColor(Color.WHITE);
            collapsingToolbar.setCollapsedTitleTypeface(Typefaces.get(getActivity(), null));
            collapsingToolbar.setExpandedTitleTypeface(Typefaces.get(getActivity(), null));
            collapsingToolbar.setTitle(title);
        }
    }

    /**
     * Builds a popup with a single item, id 32, whose title uses the app typeface; a click reaches
     * onMenuItemClick through this fragment as listener.
     */
    public void CreatePopupMenu(View v)
    {
        String title = getActivity().getString(R.string.report);
        SpannableString s = new SpannableString(title);
        s.setSpan(new TypefaceSpan(getActivity(), null), 0, s.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        PopupMenu menu = new PopupMenu(getActivity(), v);
        menu.setOnMenuItemClickListener(this);
        menu.getMenu().add(Menu.NONE, 32, Menu.NONE, s).setIcon(android.R.drawable.ic_menu_send);
        menu.show();
    }

    /**
     * Example: mode LIST_VIEW_CAT with id 5 gives action 1 and cat 5, which onCreateLoader maps to
     * radios/category/5, and queryMode becomes 2. With an id other than 128 and a mode that is
     * neither constant, the Bundle gets no action and queryMode keeps its old value.
     */
    public final void loadStationsForCategory(long categoryId) {
        Bundle args = new Bundle();
        this.categoryId = categoryId;
        if (categoryId != 128) {
            if (mode == CategoriesFragment.LIST_VIEW_CAT) {
                args.putInt("action", 1);
                args.putLong("cat", categoryId);
                queryMode = 2;

            } else if (mode == CategoriesFragment.LIST_VIEW_LOC) {
                args.putInt("action", 3);
                args.putLong("loc", categoryId);
                queryMode = 1;
            }
        } else {
            args.putInt("action", 6);
            queryMode = 0;
        }
        getLoaderManager().restartLoader(0, args, this);
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so the toolbar, app bar and list fields are already bound here.
        super.onActivityCreated(savedInstanceState);

        /* Determine whether we are in single-pane or dual-pane mode */
        mDualView = ((OnAirActivity) getActivity()).mDualView;
        sdkVersion = android.os.Build.VERSION.SDK_INT;
        // Saved values override the arguments, except that search mode is only switched on from
        // saved state, never switched off.
        if (savedInstanceState != null) {
            query = savedInstanceState.getString("curSearch");
            categoryId = savedInstanceState.getLong("curCatid");
            if (!isInSearchMode) {
                isInSearchMode = savedInstanceState.getBoolean("searchMode", false);
            }
            queryMode = savedInstanceState.getInt("search_mode");
        }

        /* Inflate a menu to be displayed in the toolbar */
        toolbar.inflateMenu(R.menu.menu_stations);

        /* Setup search view */
        MenuItem item = toolbar.getMenu().findItem(R.id.search_stations);
        searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Leaves search, restores the category title and, in single pane, expands the header
        // again. Returning false lets the SearchView carry out its own close handling.
        searchView.setOnCloseListener(() -> {
            isInSearchMode = false;
            searchView.clearFocus();
            updateToolbarTitle(categoryName);
            if (!mDualView)
                appBarLayout.expandToolbar(true);
            try {
                appBarLayout.removeOnOffsetChangedListener(offsetListener);
                appBarLayout.addOnOffsetChangedListener(offsetListener = new AppBarLayout.BaseOnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        // The app bar reports zero when fully expanded and negative values as it
                        // collapses, so the absolute value is the distance collapsed.
                        verticalOffset = Math.abs(verticalOffset);

                        // Fully expanded outside search: the toolbar becomes the lift target and
                        // is drawn above the header.
                        if (verticalOffset == 0) {
                            appBarLayout.setLiftOnScroll(false);
                            appBarLayout.setLiftOnScrollTargetViewId(R.id.toolbar);
                            toolbar.bringToFront();
                        } else {
                            appBarLayout.setLiftOnScroll(false);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        });
        // Entering search in single pane pads and collapses the header so the search field sits in
        // a compact bar.
        searchView.setOnSearchClickListener(v -> {
            isInSearchMode = true;
            if (!mDualView) {
                appBarLayout.padToolbar(true);
                appBarLayout.collapseToolbar(true);
            }

            try {
                appBarLayout.removeOnOffsetChangedListener(offsetListener);
                appBarLayout.addOnOffsetChangedListener(offsetListener = new AppBarLayout.BaseOnOffsetChangedListener() {
                    @Override
                    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                        verticalOffset = Math.abs(verticalOffset);

                        // While searching the list is the lift target, and the bar lifts only when
                        // it is fully expanded.
                        appBarLayout.setLiftOnScrollTargetViewId(R.id.stationList);
                        if (verticalOffset == 0) {
                            appBarLayout.setLiftOnScroll(true);
                        } else {
                            appBarLayout.setLiftOnScroll(false);
                            appBarLayout.bringToFront();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        searchView.setOnQueryTextListener(this);
        // Restores the search view to match the restored state: when a search was in progress the
        // field opens with the saved query and the title is cleared; setQuery with false does not
        // submit.
        if (isInSearchMode) {
            searchView.setIconified(false);
            searchView.setQuery(query, false);
            updateToolbarTitle("");
        } else {
            searchView.setQuery("", false);
            searchView.setIconified(true);
            searchView.clearFocus();
            MenuItemCompat.collapseActionView(item);
            updateToolbarTitle(categoryName);
        }

        // Each toolbar menu click handled here opens the report popup anchored on the toolbar, for
        // the station currently held in menuUuid.
        toolbar.setOnMenuItemClickListener(menuItem -> {
            CreatePopupMenu(toolbar);
            return true;
        });

        // Navigation button, single pane only: while searching it clears the query and closes the
        // field; otherwise it swaps stations_container for FavoritesFragment and records the swap
        // on the back stack as "favorites".
        if (!mDualView)
            toolbar.setNavigationOnClickListener(v -> {

                if (isInSearchMode) {
                    searchView.setQuery("", true);
                    searchView.onActionViewCollapsed();
                } else {
                    FragmentManager fragmentManager =  getActivity().getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.stations_container, new FavoritesFragment());
                    fragmentTransaction.addToBackStack("favorites");
                    fragmentTransaction.commit();
                }
            });

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);

        // From Lollipop on the decoration spacing comes from the cards_margin dimension; older
        // versions get a fixed -4 instead.
        if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            recyclerView.addItemDecoration(new ListItemDecoration(getResources().getDimensionPixelSize(R.dimen.cards_margin), 1));
        } else {
            recyclerView.addItemDecoration(new ListItemDecoration(-4, 1));
        }

        // The stored image value is passed through ImageProvider; when it comes back null the
        // single-pane header shows the blue color.
        headerImageUrl = ImageProvider.getInstance(getActivity()).getHeaderImageUrl(headerImageUrl);
        if (!mDualView) {
            if (headerImageUrl == null) {
                headerPicture.setImageResource(R.color.blue);
            } else {
                ImageProvider.getInstance(getActivity()).loadHeaderImage(headerImageUrl, headerPicture, R.color.blue);
            }
        }

        // In search mode the list is filled by the query instead, so the category load is skipped.
        if (!isInSearchMode) {
            loadStationsForCategory(categoryId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Without arguments the field defaults stay, including categoryId 128, which loads every
        // station.
        Bundle args = getArguments();
        if (args != null) {
            mode = args.getInt(ARG_MODE);
            isInSearchMode = args.getBoolean(ARG_SEARCH);
            categoryId = args.getLong(ARG_CATEGORY_ID);
            headerImageUrl = args.getString(ARG_CATEGORY_IMAGE);
            categoryName = args.getString(ARG_CATEGORY_NAME);
        }

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader = null;
        String[] proj;
        Uri uri;
        // A Bundle without "action" gives -1, which matches no case, so the method returns a null
        // loader.
        int action = args.getInt("action", -1);
        searching = (action == 7);
        switch (action) {
            case 1: // stations of a category

                // Columns are aliased to the names the adapter reads; isfav is the favorites row
                // id for the station, and extra_cat carries the location name here, the other
                // grouping from the one being listed.
                uri = Uri.parse("content://com.synolix.radios/radios/category/" + args.getLong("cat"));
                proj = new String[]{"radios._id as _id", "radios.title as title", "radios.url as url", "radios.type as type", "radios.uuid as uuid", "favorites._id as isfav", "locations.name as extra_cat"};
                // Sorted by title, with top only breaking ties between equal titles.
                loader = new CursorLoader(getActivity(), uri, proj, null, null, "title ASC, top ASC");
                break;
            case 3: // stations of a location
                uri = Uri.parse("content://com.synolix.radios/radios/location/" + args.getLong("loc"));
                proj = new String[]{"radios._id as _id", "radios.title as title", "radios.url as url", "radios.type as type", "radios.uuid as uuid", "favorites._id as isfav", "categories.name as extra_cat"};
                loader = new CursorLoader(getActivity(), uri, proj, null, null, "title ASC, top ASC");
                break;
            case 6:
                proj = new String[]{"radios._id as _id", "radios.title as title", "radios.url as url", "radios.type as type", "radios.uuid as uuid", "favorites._id as isfav", "locations.name as extra_cat"};
                uri = Uri.parse("content://com.synolix.radios/radios");
                loader = new CursorLoader(getActivity(), uri, proj, null, null, "title ASC, top ASC");
                break;
            case 7: // search

                // Category and location searches append categoryId to keep results within the
                // current group. Example: "jazz fm" in mode 2 with categoryId 5 becomes
                // categories/search/jazz%20fm/5; Uri.encode keeps spaces and slashes in the query
                // from breaking the path.
                int searchmode = args.getInt("mode", 0);
                if (searchmode == 2) {
                    uri = Uri.parse("content://com.synolix.radios/categories/search/" + Uri.encode(args.getString("what")) + "/" + categoryId);

                } else if (searchmode == 1) {
                    uri = Uri.parse("content://com.synolix.radios/locations/search/" + Uri.encode(args.getString("what")) + "/" + categoryId);

                } else {
                    uri = Uri.parse("content://com.synolix.radios/radios/search/" + Uri.encode(args.getString("what")));

                }
                proj = new String[]{"radios._id as _id", "radios.title as title", "radios.url as url", "radios.type as type", "radios.uuid as uuid", "favorites._id as isfav", "locations.name as extra_cat"};
                // Search results are ordered by top alone, not by title.
                loader = new CursorLoader(getActivity(), uri, proj, null, null, "top ASC");
                break;
            case 8:
                // History rows take their uuid from history.radio_uuid and are listed newest first
                // by timestamp.
                proj = new String[]{"history._id", "radios.title as title", "radios.url as url", "radios.type as type", "history.radio_uuid as uuid", "favorites._id as isfav"};
                uri = Uri.parse("content://com.synolix.radios/history");
                loader = new CursorLoader(getActivity(), uri, proj, null, null, "timestamp DESC");
                break;
        }
        return loader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only looks up views; menus, listeners and the layout manager are set up later in
        // onActivityCreated.
        View v = inflater.inflate(R.layout.fragment_stations, container, false);

        appBarLayout = v.findViewById(R.id.appbarlay_stations);
        recyclerView = v.findViewById(R.id.stationList);
        recyclerView.setHasFixedSize(true);
        headerPicture = v.findViewById(R.id.header_picture);
        collapsingToolbar = v.findViewById(R.id.collapsing_toolbar);
        toolbar = v.findViewById(R.id.my_awesome_toolbar);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (searchView != null) {
            searchView.setIconified(true);
            searchView.setQuery("", false);
            searchView.clearFocus();
            searchView.onActionViewCollapsed();
            isInSearchMode = false;
            updateToolbarTitle(categoryName);
            if (!mDualView)
                appBarLayout.expandToolbar(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onFavorite(String uuid, boolean isfav) {
        if (isfav) {
            ContentValues args = new ContentValues();
            args.put("radio_uuid", uuid);
            getActivity().getContentResolver().insert(Uri.parse("content://com.synolix.radios/favorites/add"), args);
        } else {
            getActivity().getContentResolver().delete(Uri.parse("content://com.synolix.radios/favorites/deleteuuid/" + uuid), null, null);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // 32 is the id given to the report item in CreatePopupMenu. The click is reported as
        // handled even when no dialog is shown.
        if (item.getItemId() == 32 && menuUuid != null) {
            ReportStreamFragment.showDialog(getActivity().getSupportFragmentManager(), menuUuid, menuTitle, menuItemId);
        }
        return true;
    }

    @Override
    public void onMenuPressed(final StationsAdapter.StationsMenuInfo mi, View anchor) {
        menuUuid = mi.uuid;
        menuTitle = mi.title;
        menuItemId = mi.id;

        CreatePopupMenu(anchor);
    }

    @Override
    public boolean onQueryTextChange(String newText) {

        // The header collapses on every text change, before the isAdded check.
        appBarLayout.collapseToolbar(true);

        if (isAdded()) {

            // Clearing the field, or text equal to the search hint string, ends the search view of
            // the list: the category title returns and the category list reloads.
            if (newText.equals("") || newText.equals(getString(R.string.search))) {
                updateToolbarTitle(categoryName);
                loadStationsForCategory(categoryId);
                return true;
            }
            // The title is cleared while results show so it does not overlap the search field, and
            // the query is kept for onSaveInstanceState.
            updateToolbarTitle("");
            this.query = newText;
            searchStations(newText);
        }
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // On submit the category title comes back, while the list still shows the search results.
        this.query = query;
        updateToolbarTitle(categoryName);
        searchStations(query);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here are the ones onActivityCreated reads back; a null query is
        // skipped.
        if (query != null)
            outState.putString("curSearch", query);
        outState.putLong("curCatid", categoryId);
        outState.putBoolean("searchMode", isInSearchMode);
        outState.putInt("search_mode", queryMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // The adapter is built on the first load and keeps the same listeners afterwards; later
        // loads only swap its cursor. setSearch runs on both paths so the adapter matches the
        // current result type.
        if (adapter == null) {
            adapter = new StationsAdapter(getActivity(), cursor, 1);
            adapter.setOnFavoriteListener(this);
            adapter.setOnContextMenuListener(this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.changeCursor(cursor);
        }
        adapter.setSearch(searching);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
