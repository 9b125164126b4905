/*
 * Handles a fired alarm broadcast. Only when the saved-press flag from Helpers is set, it deletes
 * the stored cancel-click and alarm-time preferences and then clears that flag, so the boot
 * receiver finds nothing to rearm.
 */
package com.apps.apptac.notificationcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.apps.apptac.notificationcontrol.utility.Constants;
import com.apps.apptac.notificationcontrol.utility.Helpers;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("TAG", "Alarm Receiver");
        if (Helpers.isSavePressedYes()) {
            SharedPreferences sharedPreferences = Helpers.getPreferenceManager();
            sharedPreferences.edit().remove(Constants.KEY_CANCEL_CLICKED).apply();
            sharedPreferences.edit().remove(Constants.KEY_ALARM_TIME).apply();
            // Cleared after the removals so a later alarm broadcast with the flag unset changes
            // nothing.
            Helpers.savePressedYes(false);
        }

    }
}
