/*
 * Supplies a fixed list of fragments to a view pager and builds their tab titles. The page count
 * and the pages come straight from that list. Titles are chosen by position from three string
 * resources.
 */
package com.synolix.radios.adapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.synolix.radios.R;

import java.util.List;

public class PagerAdapter extends FragmentPagerAdapter {

    public List<Fragment> fragments;
    public Context context;

    public PagerAdapter(Context context, FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.context = context;
        this.fragments = fragments;
    }

    @Override
    public int getCount() {
        return this.fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        // The position must be within the list, because List.get throws IndexOutOfBoundsException
        // otherwise.
        return this.fragments.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        SpannableString sb;

        // Positions 0, 1 and 2 get the categories, favorites and recordings titles, in that order.
        // Each span covers the whole string, so every title is drawn at 0.85 of the tab's normal
        // text size.
        switch (position) {
            case 0:
                sb = new SpannableString(context.getString(R.string.categories));
                sb.setSpan(new RelativeSizeSpan(0.85f), 0, sb.length(), 0);
                break;
            case 1:
                sb = new SpannableString(context.getString(R.string.favorites));
                sb.setSpan(new RelativeSizeSpan(0.85f), 0, sb.length(), 0);
                break;
            case 2:
                sb = new SpannableString(context.getString(R.string.recordings));
                sb.setSpan(new RelativeSizeSpan(0.85f), 0, sb.length(), 0);
                break;
            default:
                // Any other position gets a plain single-space title with no span.
                sb = new SpannableString(" ");
        }

        return (sb);
    }
}
