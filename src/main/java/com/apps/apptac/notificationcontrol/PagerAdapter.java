/*
 * Supplies the tab fragments for a view pager, with the number of tabs fixed by the caller.
 */
package com.apps.apptac.notificationcontrol;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.apps.apptac.notificationcontrol.fragment.InformationTabFragment;

public class PagerAdapter extends FragmentStatePagerAdapter {
    int mNumOfTabs;

    public PagerAdapter (FragmentManager fm, int NumOfTabs) {
        super (fm);
        this.mNumOfTabs = NumOfTabs;
    }

    @Override
    public Fragment getItem (int position) {

        // Positions 0 and 2 each build a new SettingsTabFragment and position 1 the information
        // tab; other positions return null, so the count must stay at 3 or below for every page to
        // get a fragment.
        switch (position) {
            case 0:
                return new SettingsTabFragment ();

            case 1:
                return new InformationTabFragment ();

            case 2:
                return new SettingsTabFragment ();

            default:
                return null;
        }
    }

    @Override
    public int getCount () {
        // Returns the constructor argument unchanged.
        return mNumOfTabs;
    }
}
