/*
 * Schedules a single wake-up broadcast alarm and keeps its trigger time in shared preferences
 * through Helpers. setAlarm picks a time two days ahead, or after a reboot reuses the saved time.
 * It stores that choice, then hands AlarmManager a broadcast PendingIntent through the most exact
 * set call the running Android version offers.
 */
package com.apps.apptac.notificationcontrol.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Calendar;
import java.util.TimeZone;

public class AlarmHelpers {

    private static AlarmManager mAlarmManager;
    private static PendingIntent mPendingIntent;

    public static void setAlarm(boolean setAlarmAfterBoot) {
        mAlarmManager = getAlarmManager();
        // Calendar is lenient by default, so adding 2 to DAY_OF_YEAR rolls over year ends: day 365
        // of a non-leap year becomes 367, normalised to January 2 of the next year, keeping the
        // current time of day.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(TimeZone.getDefault().getID()));
        //always set to the day after tomorrow
        cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 2);

        Log.i("TAG", " " + cal.get(Calendar.MONTH) + " " + cal.get(Calendar.DAY_OF_YEAR));
        cal.set(Calendar.MONTH, cal.get(Calendar.MONTH));
        cal.set(Calendar.YEAR, cal.get(Calendar.YEAR));
        cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
        cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
        cal.set(Calendar.SECOND, cal.get(Calendar.SECOND));
        long alarmTime;
        // A stored value of 0 means no time was ever saved, so a fresh one is computed; a saved
        // time already past is still passed on, and AlarmManager fires past times at once.
        if (setAlarmAfterBoot && Helpers.getAlarmTime() != 0) {
            alarmTime = Helpers.getAlarmTime();
        } else {
            alarmTime = cal.getTimeInMillis();
        }
        Log.i("TAG", " " +  alarmTime);
        Helpers.saveAlarmTime(alarmTime);
        Log.e("TAG", "alarm time" + Helpers.getAlarmTime());
        Intent intent = new Intent("com.byteshaft.alarm");
        // Request code 0 with FLAG_UPDATE_CURRENT matches the same PendingIntent on every call, so
        // rescheduling replaces the earlier alarm rather than adding another.
        mPendingIntent = PendingIntent.getBroadcast(AppGlobals.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                mAlarmManager.setExact(AlarmManager.RTC_WAKEUP, alarmTime, mPendingIntent);
            else
                mAlarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, mPendingIntent);
        } else {
            mAlarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarmTime, mPendingIntent);
        }
    }


    private static AlarmManager getAlarmManager() {
        return (AlarmManager) AppGlobals.getContext().getSystemService(Context.ALARM_SERVICE);
    }
}
