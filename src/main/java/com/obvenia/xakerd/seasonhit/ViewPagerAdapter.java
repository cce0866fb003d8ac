/*
 * Supplies the main pager's tabs from two parallel lists, fragments and their titles, which
 * setupTabs fills in the order given by AppSettings.tabOrder. saveState returns null and
 * restoreState passes null to its parent, so no page state survives recreation and pages come only
 * from the current lists. getItemPosition reports any fragment no longer in the list as
 * POSITION_NONE. Clearing the lists, setting the tabs up again and calling notifyDataSetChanged
 * therefore makes the pager drop the old pages. Most other code logs sizes and visibility for
 * tracing.
 */
package com.obvenia.xakerd.seasonhit;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Parallel to titles: the page at index i has the title at index i. Every method that changes
     * one list changes the other the same way.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    /**
     * Kept to read the manager's live fragments for logging in notifyDataSetChanged.
     */
    private FragmentManager fragmentManager;
    private Context context;

    public ViewPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.fragmentManager = fm;
        this.context = context;

        if (fm.getFragments() != null) {
            Log.i("ViewPagerAdapter->", "Constructor Fragments size = " + fm.getFragments().size());
            Log.i("ViewPagerAdapter->", "Constructor FragmentTitleList Size = " + this.titles.size());
            Log.i("ViewPagerAdapter->", "Constructor FragmentList Size = " + this.fragments.size());
        }

        Log.i("ViewPagerAdapter->", "isCreateNow = true");
    }

    @Override
    public void restoreState(Parcelable savedState, ClassLoader classLoader) {
        Log.i("ViewPagerAdapter->", "restoreState()");
        // Passing null instead of savedState means nothing saved earlier is restored to the pages.
        super.restoreState(null, classLoader);
    }

    @Override
    public Parcelable saveState() {
        Log.i("ViewPagerAdapter->", "savedState()");
        // Null tells the pager there is no adapter state to keep.
        return null;
    }

    @Override
    public int getItemPosition(Object object) {
        // indexOf uses equals, which Fragment keeps as identity, so only the very same instance
        // keeps its position.
        int index = fragments.indexOf(object);
        if (index >= 0) {
            Log.i("ViewPagerAdapter->", "POSITION = " + index);
        } else {
            Log.i("ViewPagerAdapter->", "POSITION_NONE");
            index = POSITION_NONE;
        }
        return index;
    }

    @Override
    public void notifyDataSetChanged() {
        Log.i("ViewPagerAdapter->", "/nData Fragment Size = " + fragmentManager.getFragments().size());
        Log.i("ViewPagerAdapter->", "/nData FragmentTitleList Size = " + this.titles.size());
        Log.i("ViewPagerAdapter->", "/nData FragmentList Size = " + this.fragments.size());
        for (Fragment fragmentFM : fragmentManager.getFragments()) {
            Log.i("ViewPagerAdapter->", "/nData fragmentFM = " + fragmentFM + " isVisible =" + fragmentFM.isVisible());
        }
        for (Fragment fragment : fragments) {
            Log.i("ViewPagerAdapter->", "/nData fragment = " + fragment + " isVisible =" + fragment.isVisible());
        }
        // The manager holding more fragments than the list is only logged; nothing here acts on
        // it.
        if (fragmentManager.getFragments().size() > fragments.size()) {
            Log.i("ViewPagerAdapter->", "/nData isRedraw = true");
        }
        // The parent call makes the pager ask getItemPosition again for each live page.
        super.notifyDataSetChanged();
        Log.i("ViewPagerAdapter->", "nData Fragment Size = " + fragmentManager.getFragments().size());
        Log.i("ViewPagerAdapter->", "nData FragmentTitleList Size = " + this.titles.size());
        Log.i("ViewPagerAdapter->", "nData FragmentList Size = " + this.fragments.size());
        for (Fragment fragmentFM : fragmentManager.getFragments()) {
            Log.i("ViewPagerAdapter->", "nData fragmentFM = " + fragmentFM + " isVisible =" + fragmentFM.isVisible());
        }
        for (Fragment fragment : fragments) {
            Log.i("ViewPagerAdapter->", "nData fragment = " + fragment + " isVisible =" + fragment.isVisible());
        }
    }

    /**
     * Only empties the lists; the pager notices after the next notifyDataSetChanged.
     */
    public void clearFragments() {
        fragments.clear();
        titles.clear();
    }

    /**
     * Appends to what is already there, so clearFragments has to come first when tabs are rebuilt,
     * or each tab appears twice. Codes 0, 1 and 2 pick the three tabs and any other code is
     * skipped. For example, tabOrder {2, 0, 1} gives history, update, favorite.
     */
    public void setupTabs() {
        if (AppSettings.expMode) {
            for (int i : AppSettings.tabOrder) {
                switch (i) {
                    case 0:
                        // expMode swaps in the classes from the exp package under the same titles.
                        addFragment(new com.obvenia.xakerd.seasonhit.exp.UpdateFragment(),
                                context.getString(R.string.update));
                        break;
                    case 1:
                        addFragment(new com.obvenia.xakerd.seasonhit.exp.FavoriteFragment(),
                                context.getString(R.string.favorite));
                        break;
                    case 2:
                        addFragment(new com.obvenia.xakerd.seasonhit.exp.HistoryFragment(),
                                context.getString(R.string.history));
                        break;
                }
            }
        } else {
            for (int i : AppSettings.tabOrder) {
                switch (i) {
                    case 0:
                        addFragment(new UpdateFragment(), context.getString(R.string.update));
                        break;
                    case 1:
                        addFragment(new UpdateInfoFragment(), context.getString(R.string.favorite));
                        break;
                    case 2:
                        addFragment(new UpdateInfoFragment3(), context.getString(R.string.history));
                        break;
                }
            }
        }
        // Tells the pager the pages changed, so it rebuilds against the new lists.
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        // Hands out the stored instance; no fragment is created here.
        return fragments.get(position);
    }

    /**
     * Returns the first fragment carrying that title, or null when none has it.
     */
    public Fragment getFragmentByTitle(String title) {
        Fragment fragment = null;
        int i = titles.indexOf(title);
        if (i != -1) fragment = fragments.get(i);
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragments.add(fragment);
        titles.add(title);
    }

    /**
     * index must lie between 0 and getCount(), inclusive. Both lists shift together, so titles
     * stay in step with fragments.
     */
    public void insertFragment(int index, Fragment fragment, String title) {
        fragments.add(index, fragment);
        titles.add(index, title);
    }
}
