/*
 * Reacts only to the boot-completed broadcast. It marks the dingless notification as not shown,
 * starts BGServiceAudio, and, if the saved-press flag survived the reboot, decides whether to
 * rearm the alarm through AlarmHelpers from the stored alarm time.
 */
package com.apps.apptac.notificationcontrol.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.apps.apptac.notificationcontrol.service.BGServiceAudio;
import com.apps.apptac.notificationcontrol.utility.AlarmHelpers;
import com.apps.apptac.notificationcontrol.utility.Constants;
import com.apps.apptac.notificationcontrol.utility.Helpers;
import com.apps.apptac.notificationcontrol.utility.Utils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class BootCompletedIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {

            Utils.log("BCIR");
            Answers.getInstance().logCustom(new CustomEvent("Boot Completed Intent Executed"));

            SharedPreferences pref  = PreferenceManager.getDefaultSharedPreferences(context);
            pref.edit().putBoolean(Constants.PREF_DINGLESS_NOTI_SHOWN, false).apply();

            // This check only logs; it changes no state.
            if(pref.contains(Constants.PREF_OPTION_3_1)){
                Utils.log("Saved");
            }

            Intent pushIntent = new Intent(context, BGServiceAudio.class);
            context.startService(pushIntent);

			// A stored time of 0 means no alarm time was kept, so setAlarm(false) is used. With a
			// nonzero time, the alarm is rearmed only if it is still ahead. For example, now 1000
			// and alarm 5000 calls setAlarm(true), while an alarm at 800 has already passed and
			// nothing is set.
			if (Helpers.isSavePressedYes()) {
				long time = System.currentTimeMillis();
				Log.i("TAG", "current time" + time);
				long alarmTime = Helpers.getAlarmTime();
				Log.i("TAG", "alarm time time" + alarmTime);
				if (alarmTime != 0) {
					if (time < alarmTime) {
						Log.i("TAG", "Matched");
						AlarmHelpers.setAlarm(true);
					}
				} else {
					AlarmHelpers.setAlarm(false);
				}
			}


        }
    }
}
