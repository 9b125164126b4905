/*
 * Supplies fragments and page titles for a tab pager, building a fresh fragment each time the
 * adapter asks for a position.
 */
package com.apps.apptac.notificationcontrol.utility;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.apps.apptac.notificationcontrol.fragment.InformationTabFragment;
import com.apps.apptac.notificationcontrol.fragment.SettingsTabFragment;

public class PagerAdapterSettings extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public PagerAdapterSettings(FragmentManager fm, int NumOfTabs) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem(int position) {

        // Positions 0 and 2 both give a settings fragment and 1 the info one; any other position
        // returns null, so a tab count above 3 would yield null pages.
        switch (position) {
            case 0:
                return new SettingsTabFragment();
            case 1:
                return new InformationTabFragment();
            case 2:
                return new SettingsTabFragment();
            default:
                return null;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return position == 1 ? "Info" : "Settings";
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
