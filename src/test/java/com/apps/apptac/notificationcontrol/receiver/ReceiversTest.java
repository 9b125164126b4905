/*
 * Robolectric tests for the app's broadcast receivers. Each test sends a real broadcast through
 * the application and idles the main looper so the receivers run. The results are checked in the
 * preferences, the started services and the scheduled alarms.
 */
package com.apps.apptac.notificationcontrol.receiver;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.apps.apptac.notificationcontrol.service.BGServiceAudio;
import com.apps.apptac.notificationcontrol.utility.Helpers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static com.apps.apptac.notificationcontrol.utility.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * One hour in milliseconds; 3600000 fits in an int.
     */
    private static final long HOUR = 3600 * 1000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final ShadowAlarmManager alarms =
            shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * sendBroadcast only queues delivery; idling the looper runs the receiver before the caller
     * asserts.
     */
    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Boot should restart the audio service and clear the shown flag. A saved alarm time still in
     * the future, with the cancel flag set, is re-armed at exactly that time.
     */
    @Test
    public void bootRestartsServiceResetsShownFlagAndReArmsAlarm() {
        long alarmTime = System.currentTimeMillis() + HOUR;
        prefs.edit().putBoolean(PREF_DINGLESS_NOTI_SHOWN, true).putBoolean(KEY_CANCEL_CLICKED, true)
                .putLong(KEY_ALARM_TIME, alarmTime).commit();

        broadcast(Intent.ACTION_BOOT_COMPLETED);

        assertEquals(BGServiceAudio.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(prefs.getBoolean(PREF_DINGLESS_NOTI_SHOWN, true));
        assertEquals(alarmTime, alarms.getNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * A saved alarm time that has passed is not re-armed. With no saved time, a new alarm is set
     * about 48 hours ahead, with a 2-hour tolerance.
     */
    @Test
    public void bootLeavesAPassedAlarmUnsetAndArmsANewOneWhenNoneIsSaved() {
        prefs.edit().putBoolean(KEY_CANCEL_CLICKED, true)
                .putLong(KEY_ALARM_TIME, System.currentTimeMillis() - HOUR).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNull(alarms.getNextScheduledAlarm());

        prefs.edit().remove(KEY_ALARM_TIME).commit();
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        long trigger = alarms.getNextScheduledAlarm().getTriggerAtMs();
        assertTrue(Math.abs(trigger - (System.currentTimeMillis() + 48 * HOUR)) < 2 * HOUR);
    }

    @Test
    public void alarmClearsTheCancelFlagAndAlarmTime() {
        // Goes through the Helpers accessors so the test uses the same keys the receiver clears.
        // The value 12345 is only a nonzero marker.
        Helpers.savePressedYes(true);
        Helpers.saveAlarmTime(12345L);
        broadcast("com.byteshaft.alarm");
        assertFalse(Helpers.isSavePressedYes());
        assertEquals(0, Helpers.getAlarmTime());
    }

    /**
     * A total of 1000 ms plus a span that opened 60000 ms ago gives at least 61000 ms. The upper
     * bound of 66000 leaves room for test time. The start is then reset to 0, so the second
     * shutdown action adds nothing.
     */
    @Test
    public void shutdownAddsTheOpenScreenOnSpan() {
        prefs.edit().putLong(PREF_ON_SCREEN_TIME, 1000)
                .putLong(PREF_ON_SCREEN_TIME_START, System.currentTimeMillis() - 60000).commit();
        broadcast(Intent.ACTION_SHUTDOWN);
        long total = prefs.getLong(PREF_ON_SCREEN_TIME, 0);
        assertTrue(total >= 61000 && total < 66000);
        assertEquals(0, prefs.getLong(PREF_ON_SCREEN_TIME_START, -1));

        broadcast("android.intent.action.QUICKBOOT_POWEROFF");
        assertEquals("no span is open any more", total, prefs.getLong(PREF_ON_SCREEN_TIME, 0));
    }
}
