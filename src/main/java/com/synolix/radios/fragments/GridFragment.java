/*
 * Base grid screen: it builds a RecyclerView grid with an empty-state layout and a floating add
 * button, chooses the column count and computes each item's width once the view has been measured.
 * openDatabase and showStations are empty here; FavoritesFragment overrides showStations to load
 * its data, and openDatabase runs from onCreate. onDestroy closes any cursors, the database and
 * the helper held in the fields.
 */
package com.synolix.radios.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.synolix.radios.R;
import com.synolix.radios.util.DBHelper;
import com.synolix.radios.util.Typefaces;
import com.synolix.radios.views.recyclerview.SpacesItemDecoration;

public class GridFragment extends MainFragment {

	/**
	 * Closed by closeDatabase and closeCursor in onDestroy; nothing in this class assigns them.
	 */
	public SQLiteDatabase stationDB = null;
    public Cursor favCursor = null;
    public Cursor stationCursor = null;
    public DBHelper helper = null;
    public Typeface typeface;
    public boolean isTablet;
    public int fragmentWidth;
    public int columns;
    /**
     * Item width in pixels, set once from the measured fragment width divided by columns; it stays
     * 0 until the first layout with a non-zero width.
     */
    public int itemWidth;
    public boolean mEnableImages;
    public LinearLayout mEmptyLayout;
	public RecyclerView mGrid;
    public TextView mEmptyTxt;
    public ImageView mEmptyImg;
    public SharedPreferences prefs;
    public String [] menuItems;
    public String nameToDelete;
    public String idToDelete;
    public String delete;
    public String rename;
    public FloatingActionButton addCustomFavButton;
    public AlertDialog.Builder builder;
    public AlertDialog alert;
    public InputMethodManager imm;

	public static GridFragment newInstance(int num) {
		GridFragment  f = new GridFragment();
        // Supply num input as an argument.
        Bundle args = new Bundle();
        args.putInt("index", num);
        f.setArguments(args);
        return f;
    }
	
	/**
	 * Each cursor is closed only if set; onDestroy calls this before closeDatabase, so cursors are
	 * released before their database.
	 */
	public void closeCursor() {
		if(stationCursor != null)
			stationCursor.close();
        if(favCursor != null)
        	favCursor.close();
	}
	
	public void closeDatabase() {
		if(stationDB != null)
			stationDB.close();
		if(helper != null)
			helper.close();
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        typeface = Typefaces.get(getActivity(), "fonts/manrope-regular.ttf");
        mEmptyTxt.setTypeface(typeface, Typeface.BOLD);
        // The view's width is 0 before layout, so the listener waits for the first pass with a
        // positive width.
        getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
            public void onGlobalLayout() {
           	 fragmentWidth = getView().getWidth();
           	 if(fragmentWidth > 0) {
           		 // For example, 1080 px over 2 columns gives 540 px per item; onCreateView sets
           		 // columns and runs before this callback, so the divisor is not 0.
           		 itemWidth = fragmentWidth / columns;
           		 // Removed after the first success so later layouts don't compute itemWidth again.
           		 getView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
           	 }
            }
         });
    }
	
	public void openDatabase() {
		
	}
	
	public void showStations() {
		
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		if(getArguments() != null)
			getArguments().getInt("num");
		// Empty here; it runs before the preferences are read.
		openDatabase();
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		// Station images are shown unless the preference has been set to false.
		mEnableImages = prefs.getBoolean("enable_station_images", true);
		imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);		
		delete = getString(R.string.delete);
		rename = getString(R.string.rename);
		menuItems = new String[]{ rename, delete};
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

		// With no container there is nothing to attach to, so no view is created.
		if (container == null) {
			return null;
		}
		View view = inflater.inflate(R.layout.fragment_favorites_recordings, container, false);
        mGrid = view.findViewById(R.id.grid);
		mEmptyLayout = view.findViewById(R.id.lin_lay_empty);
		mEmptyImg = view.findViewById(R.id.imgv_empty);
		mEmptyTxt = view.findViewById(R.id.txtv_empty);
		addCustomFavButton = view.findViewById(R.id.btn_add_custom_favorite);
		addCustomFavButton.setImageResource(R.drawable.ic_add);
		isTablet = getResources().getBoolean(R.bool.isTablet);
		// Three columns by default; phones in portrait use two.
		columns = 3;
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && !isTablet)
			columns = 2;
		mGrid.setItemAnimator(new DefaultItemAnimator());
		mGrid.setHasFixedSize(true);
		GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), columns);
		mGrid.setLayoutManager(layoutManager);
		// Spacing comes from the cards_margin dimension on Lollipop and later, and from a fixed -4
		// on older versions.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			mGrid.addItemDecoration(new SpacesItemDecoration(getResources().getDimensionPixelSize(R.dimen.cards_margin), columns));
		else
			mGrid.addItemDecoration(new SpacesItemDecoration(-4, columns));
		return view;
	}
	
	@Override
	public void onDestroy() {
		closeCursor();
		closeDatabase();
		super.onDestroy();
	}
}
