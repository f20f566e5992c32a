package com.elrovex.choosefiles;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 选择页的两个页面
 */
public class AdapterVpMain extends FragmentPagerAdapter {
    private final List<Fragment> listFragments;

    public AdapterVpMain(FragmentManager fm, List<Fragment> listFragments) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.listFragments = listFragments;
    }

    @Override
    public Fragment getItem(int position) {
        return listFragments.get(position);
    }

    @Override
    public int getCount() {
        return listFragments.size();
    }

    /**
     * Pages rebuilt by MainActivity.updateAll are new fragments: a new id keeps the pager from reusing
     * the old ones, which were filled before the storage permission.
     */
    @Override
    public long getItemId(int position) {
        return System.identityHashCode(listFragments.get(position));
    }
}
