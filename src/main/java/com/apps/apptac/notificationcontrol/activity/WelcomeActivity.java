package com.apps.apptac.notificationcontrol.activity;

import android.app.Activity;
import android.os.Bundle;

import com.apps.apptac.notificationcontrol.R;

/**
 * Welcome and tips on the main screen's options.
 */
public class WelcomeActivity extends Activity {

    /**
     * This screen only shows the welcome layout. It reads no extras and keeps no state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
    }
}
