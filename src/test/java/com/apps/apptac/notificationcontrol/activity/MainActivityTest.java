package com.apps.apptac.notificationcontrol.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.widget.Switch;

import com.apps.apptac.notificationcontrol.R;
import com.apps.apptac.notificationcontrol.service.BGServiceAudio;
import com.apps.apptac.notificationcontrol.utility.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.apps.apptac.notificationcontrol.utility.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    private Switch toggle(MainActivity activity, int id) {
        return (Switch) activity.findViewById(id);
    }

    @Test
    public void firstLaunchStartsServiceClearsPrefsKeepsVolumeAndWelcomes() {
        assertTrue(app instanceof AppGlobals);
        prefs.edit().putBoolean(PREF_OPTION_1, true).commit();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(BGServiceAudio.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(prefs.contains(PREF_OPTION_1));
        assertFalse(toggle(activity, R.id.screen_on_toggle).isChecked());
        assertEquals(4, prefs.getInt(PREF_VOLUME_LEVEL, -1));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm());
        AlertDialog access = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.noti_permission),
                shadowOf(access).getMessage().toString());
    }

    @Test
    public void laterLaunchRestoresSwitchesButDisablesThemWithoutAccess() {
        prefs.edit().putBoolean(PREF_FIRST_TIME, false).putBoolean(PREF_OPTION_1, true)
                .putBoolean(PREF_OPTION_4, true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, prefs.getInt(PREF_VERSION_CODE, 0));
        assertTrue(toggle(activity, R.id.screen_on_toggle).isChecked());
        assertFalse(toggle(activity, R.id.rest_mode_toggle).isChecked());
        assertTrue(toggle(activity, R.id.option4_toggle).isChecked());
        for (int id : new int[]{R.id.screen_on_toggle, R.id.rest_mode_toggle, R.id.option4_toggle,
                R.id.silent_btn, R.id.vibration_btn}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
    }
}
