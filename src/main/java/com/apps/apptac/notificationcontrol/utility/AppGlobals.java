package com.apps.apptac.notificationcontrol.utility;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its context for the helpers that have none of their own.
 */
public class AppGlobals extends Application {

    /**
     * This stays null until this application's onCreate runs, so helpers must not read it before
     * then.
     */
    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
