/*
 * On a shutdown or quick-boot power-off broadcast, adds the open screen-on interval to the running
 * on-screen total kept in default preferences. It then zeroes the interval start and the
 * dingless-notification flag.
 */
package com.apps.apptac.notificationcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.apps.apptac.notificationcontrol.utility.Constants;
import com.apps.apptac.notificationcontrol.utility.Utils;

public class ShutdownReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals(Intent.ACTION_SHUTDOWN)
				|| intent.getAction().equals("android.intent.action.QUICKBOOT_POWEROFF")) {
			Utils.log("PowerOff");
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
			long startTime = sharedPref.getLong(Constants.PREF_ON_SCREEN_TIME_START, 0);
            // A start of 0 means no interval is open. For example, start 1000, now 4000 and total
            // 500 store a total of 3500.
            if (startTime != 0) {
                long elapsedTime = System.currentTimeMillis() - startTime;
                long totalElapsedtime = sharedPref.getLong(Constants.PREF_ON_SCREEN_TIME, 0);
                totalElapsedtime = totalElapsedtime + elapsedTime;

                sharedPref.edit().putLong(Constants.PREF_ON_SCREEN_TIME, totalElapsedtime).apply();
            }
			// Zeroed even when no interval was open, so the same span cannot be counted twice.
			sharedPref.edit().putLong(Constants.PREF_ON_SCREEN_TIME_START, 0).apply();
            sharedPref.edit().putBoolean(Constants.PREF_DINGLESS_NOTI_SHOWN, false).apply();

		}
	}
}
