/*
 * Robolectric tests for BGServiceAudio. Each test creates the service through a ServiceController
 * and calls its poll methods and listener callbacks directly. Shadows set the display state,
 * whether music is playing, the call state and the Do Not Disturb filter. setUp stores a seekbar
 * level of 4, which is the volume the service is expected to restore; a notification volume of 0
 * means muted.
 */
package com.apps.apptac.notificationcontrol.service;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.apps.apptac.notificationcontrol.activity.MainActivity;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;

import static com.apps.apptac.notificationcontrol.utility.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BGServiceAudioTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private ServiceController<BGServiceAudio> controller;
    private BGServiceAudio service;

    @Before
    public void setUp() {
        // Phone-state permission is granted before create(). The call tests rely on what the
        // service sets up there, which destroy() undoes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        controller = Robolectric.buildService(BGServiceAudio.class).create();
        service = controller.get();
        // The level of 4 differs from the starting volumes the tests use, such as 6, 0 and 1, so a
        // restore is easy to see.
        prefs.edit().putInt(PREF_SEEKBAR_VALUE, 4).commit();
    }

    private void screen(boolean on) {
        // Sets the default display's state; the service reads this to decide whether the screen is
        // on.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(on ? Display.STATE_ON : Display.STATE_OFF);
    }

    private int volume() {
        return audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
    }

    /**
     * A minimal posted notification from another package, with id 1, no tag and an empty
     * Notification, posted now.
     */
    private StatusBarNotification notification() {
        return new StatusBarNotification("com.example.chat", "com.example.chat", 1, null,
                Process.myUid(), 0, 0, new Notification(), Process.myUserHandle(),
                System.currentTimeMillis());
    }

    /**
     * Screen-on mode mutes while the screen is on. When the screen is off it sets the seekbar
     * level of 4, not the earlier 6.
     */
    @Test
    public void screenOnModeMutesWhileScreenIsOnAndRingsAtChosenLevelWhenOff() {
        prefs.edit().putBoolean(PREF_OPTION_1, true).commit();
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 6, 0);

        screen(true);
        service.detect();
        assertEquals(0, volume());

        screen(false);
        service.detect();
        assertEquals(4, volume());
    }

    /**
     * The first notification with the screen off stores a mute deadline more than 25 s ahead and
     * still rings at level 4. Later notifications keep that deadline. Once the ring delay has
     * passed the volume is muted, and once the deadline passes the key is removed and ringing
     * returns.
     */
    @Test
    public void restModeRingsFirstNotificationThenMutesUntilSilentDurationEnds() {
        prefs.edit().putBoolean(PREF_OPTION_2, true).commit();
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        screen(false);

        service.onNotificationPosted(notification());
        long deadline = prefs.getLong(PREF_OPTION_2_MUTED, -2);
        assertTrue(deadline > System.currentTimeMillis() + 25000);
        service.detect();
        assertEquals("the first notification rings", 4, volume());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());

        service.onNotificationPosted(notification());
        assertEquals("a later notification keeps the deadline", deadline,
                prefs.getLong(PREF_OPTION_2_MUTED, -2));
        service.detect();
        assertEquals("still within the ring delay", 4, volume());

        // Moving the deadline 2000 ms earlier makes the ring delay appear to have passed, so the
        // next poll mutes.
        prefs.edit().putLong(PREF_OPTION_2_MUTED, deadline - 2000).commit();
        service.detect();
        assertEquals("muted once the delay has passed", 0, volume());

        prefs.edit().putLong(PREF_OPTION_2_MUTED, System.currentTimeMillis() - 1).commit();
        service.detect();
        assertFalse(prefs.contains(PREF_OPTION_2_MUTED));
        assertEquals("the silent duration is over: rings again", 4, volume());
    }

    /**
     * Rest mode only reacts with the screen off, so no deadline is stored.
     */
    @Test
    public void restModeIgnoresNotificationsWhileScreenIsOn() {
        prefs.edit().putBoolean(PREF_OPTION_2, true).commit();
        screen(true);
        service.onNotificationPosted(notification());
        assertFalse(prefs.contains(PREF_OPTION_2_MUTED));
    }

    /**
     * Music mode mutes while music plays and restores level 4 on the first poll after it stops. A
     * later manual level of 1 is left alone.
     */
    @Test
    public void musicModeMutesWhileMusicPlaysAndRestoresTheLevelOnce() {
        prefs.edit().putBoolean(PREF_OPTION_4, true).commit();
        screen(false);
        shadowOf(audio).setIsMusicActive(true);
        service.detectMusic();
        assertEquals(0, volume());

        shadowOf(audio).setIsMusicActive(false);
        service.detectMusic();
        assertEquals(4, volume());

        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 1, 0);
        service.detectMusic();
        assertEquals("restored only on the first poll after music stops", 1, volume());
    }

    /**
     * With the screen on, the mute waits 5 s on the main looper instead of blocking the poll. The
     * second half checks that music stopping within those 5 s leaves the restored level of 4 in
     * place.
     */
    @Test
    public void musicModeWithScreenOnMutesAfterFiveSecondsWithoutBlocking() {
        prefs.edit().putBoolean(PREF_OPTION_4, true).commit();
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 6, 0);
        screen(true);
        shadowOf(audio).setIsMusicActive(true);
        service.detectMusic();
        assertEquals("the poll returns before the delay", 6, volume());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, volume());

        service.detectMusic();
        shadowOf(audio).setIsMusicActive(false);
        service.detectMusic();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("music stopped within the delay: the level stays restored", 4, volume());
    }

    /**
     * With PREF_OPTION_3_4 set, music mode silences the ringer rather than just the volume. When
     * music stops, the ringer returns to normal and the level to 4.
     */
    @Test
    public void musicModeWithVibrationOptionSilencesEverything() {
        prefs.edit().putBoolean(PREF_OPTION_4, true).putBoolean(PREF_OPTION_3_4, true).commit();
        screen(false);
        shadowOf(audio).setIsMusicActive(true);
        service.detectMusic();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        shadowOf(audio).setIsMusicActive(false);
        service.detectMusic();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(4, volume());
    }

    /**
     * When both flags are set, silent takes precedence over vibrate.
     */
    @Test
    public void silentAndVibrateSetTheRingerAndSilentWins() {
        prefs.edit().putBoolean(VIBRATE_ON_OFF, true).commit();
        service.detect();
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());

        prefs.edit().putBoolean(SILENT_ON_OFF, true).commit();
        service.detect();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    /**
     * A span opens when the screen is on and is added when the screen goes off: backdating the
     * start by 60 s gives 60000 to 65000 ms. A poll with no open span adds nothing. A stored day
     * other than today resets the total and stores today.
     */
    @Test
    public void screenOnTimeAddsEachSpanAndResetsOnANewDay() {
        screen(true);
        service.detectOnScreenTime();
        long start = prefs.getLong(PREF_ON_SCREEN_TIME_START, 0);
        assertTrue(start > 0);

        prefs.edit().putLong(PREF_ON_SCREEN_TIME_START, start - 60000).commit();
        screen(false);
        service.detectOnScreenTime();
        long total = prefs.getLong(PREF_ON_SCREEN_TIME, 0);
        assertTrue(total >= 60000 && total < 65000);

        service.detectOnScreenTime();
        assertEquals("no span is open", total, prefs.getLong(PREF_ON_SCREEN_TIME, 0));

        int today = prefs.getInt(PREF_SCREENFIED_CURRENT_DATE, 0);
        // Uses today − 1, or 2 when today is 1, so the stored day differs from today and is never
        // 0.
        prefs.edit().putInt(PREF_SCREENFIED_CURRENT_DATE, today == 1 ? 2 : today - 1).commit();
        service.detectOnScreenTime();
        assertEquals(0, prefs.getLong(PREF_ON_SCREEN_TIME, -1));
        assertEquals(today, prefs.getInt(PREF_SCREENFIED_CURRENT_DATE, 0));
    }

    /**
     * The ongoing notification appears only once an option is on. It is expected to carry the
     * ongoing flag, and its tap intent opens MainActivity.
     */
    @Test
    public void ongoingNotificationWhileAnOptionIsOnOpensMainActivity() {
        service.detect();
        assertTrue("nothing is on", shadowOf(notifications).getAllNotifications().isEmpty());

        prefs.edit().putBoolean(PREF_OPTION_1, true).commit();
        service.detect();
        Notification shown = shadowOf(notifications).getNotification(NOTIFICATION_ID);
        assertEquals("Your phone is Dingless!", shadowOf(shown).getContentTitle().toString());
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The last saved intent is checked, because a PendingIntent can hold a stack of activity
        // intents.
        Intent[] opened = shadowOf(shown.contentIntent).getSavedIntents();
        assertEquals(MainActivity.class.getName(),
                opened[opened.length - 1].getComponent().getClassName());
    }

    @Test
    public void ongoingNotificationHiddenWhenTheSettingIsOff() {
        // Turning off PREF_SHOW_NOTIFICATION hides the notification even while an option is on.
        prefs.edit().putBoolean(PREF_OPTION_1, true).putBoolean(PREF_SHOW_NOTIFICATION, false).commit();
        service.detect();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void doNotDisturbFiltersMapToTheFlagAndTheNotification() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        prefs.edit().putBoolean(PREF_OPTION_1, true).putBoolean(PREF_OPTION_3_1, true).commit();

        // Both the priority and none filters must set PREF_OPTION_DND and remove the notification.
        // The flag is cleared and the notification posted at the start of each pass, so each
        // filter proves this on its own.
        for (int filter : new int[]{NotificationManager.INTERRUPTION_FILTER_PRIORITY,
                NotificationManager.INTERRUPTION_FILTER_NONE}) {
            prefs.edit().putBoolean(PREF_OPTION_DND, false).commit();
            service.detect();
            notifications.setInterruptionFilter(filter);
            service.detectDND();
            assertTrue(prefs.getBoolean(PREF_OPTION_DND, false));
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        }

        // The alarms-only filter neither sets nor clears the flag, so it stays true from the
        // previous pass.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALARMS);
        service.detectDND();
        assertTrue("alarms only leaves the flag", prefs.getBoolean(PREF_OPTION_DND, false));

        // Returning to all interruptions clears the flag and posts the notification again. With
        // PREF_OPTION_3_1 on, it also sets PREF_OPTION_3_CHANGED.
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        service.detectDND();
        assertFalse(prefs.getBoolean(PREF_OPTION_DND, true));
        assertTrue("leaving alarms only with vibration option 1",
                prefs.getBoolean(PREF_OPTION_3_CHANGED, false));
        assertNotNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
    }

    @Test
    public void incomingCallRaisesVolumeAndIdleClearsTheVibrationFlag() {
        prefs.edit().putBoolean(PREF_OPTION_1, true).putBoolean(PREF_OPTION_3, true)
                .putBoolean(PREF_OPTION_3_CHANGED, true).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // The shadow notifies the service's call listener synchronously. Ringing should set the
        // ringer to normal and raise the volume to 4, and idle should clear PREF_OPTION_3_CHANGED.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(4, volume());
        assertTrue(prefs.getBoolean(PREF_OPTION_3_CHANGED, false));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(prefs.getBoolean(PREF_OPTION_3_CHANGED, true));
    }

    @Test
    public void incomingCallLeavesVibrateModeAlone() {
        // With vibrate mode on, an incoming call must not raise the volume from 0.
        prefs.edit().putBoolean(PREF_OPTION_1, true).putBoolean(VIBRATE_ON_OFF, true).commit();
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0, volume());
    }

    @Test
    public void destroyedServiceNoLongerFollowsCalls() {
        prefs.edit().putBoolean(PREF_OPTION_1, true).commit();
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        // After destroy, the service no longer reacts to call state changes.
        controller.destroy();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(0, volume());
    }

    @Test
    public void bindingRecordsNotificationAccess() {
        // Binding and onListenerConnected record notification access as granted, and unbinding
        // records it as lost.
        controller.bind();
        assertTrue(prefs.getBoolean(PREF_OPTION_2_ENABLED, false));
        controller.unbind();
        assertFalse(prefs.getBoolean(PREF_OPTION_2_ENABLED, true));
        service.onListenerConnected();
        assertTrue(prefs.getBoolean(PREF_OPTION_2_ENABLED, false));
    }
}
