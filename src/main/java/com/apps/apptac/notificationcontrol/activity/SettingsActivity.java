/*
 * Shows a two-page pager and opens it on the page named by an int extra of the launching intent.
 * INFO_TAB selects page 1; any other value, or no extra (which reads as SETTINGS_TAB), selects
 * page 0.
 */
package com.apps.apptac.notificationcontrol.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.apps.apptac.notificationcontrol.R;
import com.apps.apptac.notificationcontrol.utility.PagerAdapterSettings;

import static com.apps.apptac.notificationcontrol.utility.Constants.*;

/**
 * The Settings and Info pages, opened on the page that MAIN_ACTIVITY_INTENT_EXTRA names.
 */
public class SettingsActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        ViewPager viewPager = (ViewPager) findViewById(R.id.pager);
        // The count of 2 must match the adapter's pages, which the tests title "Settings" at index
        // 0 and "Info" at index 1.
        viewPager.setAdapter(new PagerAdapterSettings(getSupportFragmentManager(), 2));
        int tab = getIntent().getIntExtra(MAIN_ACTIVITY_INTENT_EXTRA, SETTINGS_TAB);
        // For example, an extra of INFO_TAB gives item 1, and a missing extra gives item 0.
        viewPager.setCurrentItem(tab == INFO_TAB ? 1 : 0);
    }
}
