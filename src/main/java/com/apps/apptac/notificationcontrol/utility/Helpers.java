/*
 * Thin accessors over the default SharedPreferences of AppGlobals' context for a cancel flag, the
 * saved alarm time and a first-run flag. Every write uses apply, so it is committed
 * asynchronously.
 */
package com.apps.apptac.notificationcontrol.utility;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Helpers {

    public static void savePressedYes(boolean result) {
        final SharedPreferences sharedPreferences = getPreferenceManager();
        sharedPreferences.edit().putBoolean(Constants.KEY_CANCEL_CLICKED, result).apply();
    }

    /**
     * Reads false if the flag was never stored.
     */
    public static boolean isSavePressedYes() {
        final SharedPreferences sharedPreferences = getPreferenceManager();
        return sharedPreferences.getBoolean(Constants.KEY_CANCEL_CLICKED, false);
    }
    public static void saveAlarmTime(long result) {
        final SharedPreferences sharedPreferences = getPreferenceManager();
        sharedPreferences.edit().putLong(Constants.KEY_ALARM_TIME, result).apply();
    }

    /**
     * Returns 0 when nothing was saved, which AlarmHelpers.setAlarm reads as no stored alarm.
     */
    public static long  getAlarmTime() {
        final SharedPreferences sharedPreferences = getPreferenceManager();
        return sharedPreferences.getLong(Constants.KEY_ALARM_TIME, 0);
    }

    public static SharedPreferences getPreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext());
    }
    /**
     * Reads true until saveRunningValue(false) has been called.
     */
    public static boolean isRunningForFirstTime() {
        final SharedPreferences sharedPreferences = getPreferenceManager();
        return sharedPreferences.getBoolean(Constants.KEY_RUNNING_STATE, true);
    }
    public static void saveRunningValue(boolean result) {
        final SharedPreferences sharedPreferences = getPreferenceManager();
        sharedPreferences.edit().putBoolean(Constants.KEY_RUNNING_STATE, result).apply();
    }

}
