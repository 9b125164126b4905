/*
 * Robolectric tests that build MainActivity, drive its switches, buttons and dialogs, and check
 * the results in the default SharedPreferences, the AudioManager, started intents and toasts. Each
 * test seeds the preferences it needs before building the activity, because the activity reads
 * them in its lifecycle callbacks. launch() sets up a later launch with phone-state permission and
 * PREF_OPTION_2_ENABLED, which the tests treat as notification access. click() and press() idle
 * the main looper after each action, so posted work such as dialogs and preference writes has
 * finished before the assertions run.
 */
package com.apps.apptac.notificationcontrol.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Switch;
import android.widget.TextView;

import com.apps.apptac.notificationcontrol.R;
import com.apps.apptac.notificationcontrol.service.BGServiceAudio;
import com.apps.apptac.notificationcontrol.utility.AppGlobals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.apps.apptac.notificationcontrol.utility.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The test application. The first test asserts that it is an AppGlobals, so the app's own
     * Application class is in use.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same default preference store the activity reads and writes. Tests seed it with commit()
     * so the values are in place before the activity starts.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Robolectric backs this with a shadow, so ringer mode and stream volume set here can be read
     * back exactly.
     */
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    /**
     * The cast assumes the id names a Switch; any other view type throws ClassCastException.
     */
    private Switch toggle(MainActivity activity, int id) {
        return (Switch) activity.findViewById(id);
    }

    /** A later launch, with phone-state permission and notification access granted. */
    private MainActivity launch() {
        // Granting the permission and setting PREF_FIRST_TIME false keeps the activity off the
        // first-run path. PREF_OPTION_2_ENABLED true is what makes the switches start enabled with
        // no access prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        prefs.edit().putBoolean(PREF_FIRST_TIME, false).putBoolean(PREF_OPTION_2_ENABLED, true)
                .commit();
        // setup() runs create, start, resume and visible, so the views exist and their listeners
        // are attached.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Idling after the click runs work the click posted to the main thread before the caller
     * asserts.
     */
    private void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the most recent android.app.AlertDialog shown in this test, or null if none was
     * shown.
     */
    private AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Each call takes the next queued intent off the shadow's list, so two calls read two
     * different launches. It throws NullPointerException when nothing was started.
     */
    private String startedActivity(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * With PREF_FIRST_TIME unset, the launch counts as the first one. It should start the audio
     * service and the welcome screen, wipe earlier options, save the current notification volume,
     * schedule an alarm and ask for notification permission.
     */
    @Test
    public void firstLaunchStartsServiceClearsPrefsKeepsVolumeAndWelcomes() {
        assertTrue(app instanceof AppGlobals);
        // Seeded so that its removal shows the first launch clears the stored options.
        prefs.edit().putBoolean(PREF_OPTION_1, true).commit();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The level 4 is picked so it can be found again as PREF_VOLUME_LEVEL. The flags value 0
        // means no volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 4, 0);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(BGServiceAudio.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(WelcomeActivity.class.getName(), startedActivity(activity));
        assertFalse(prefs.contains(PREF_OPTION_1));
        assertFalse(toggle(activity, R.id.screen_on_toggle).isChecked());
        assertEquals(4, prefs.getInt(PREF_VOLUME_LEVEL, -1));
        assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm());
        assertEquals(app.getString(R.string.noti_permission), message(latestDialog()));
    }

    /**
     * This test does not call launch(), so there is no permission and no access flag. The switch
     * states come back from the preferences, but every control stays disabled.
     */
    @Test
    public void laterLaunchRestoresSwitchesButDisablesThemWithoutAccess() {
        prefs.edit().putBoolean(PREF_FIRST_TIME, false).putBoolean(PREF_OPTION_1, true)
                .putBoolean(PREF_OPTION_4, true).commit();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, prefs.getInt(PREF_VERSION_CODE, 0));
        assertTrue(toggle(activity, R.id.screen_on_toggle).isChecked());
        // PREF_OPTION_2 was not seeded, so rest mode is restored as off.
        assertFalse(toggle(activity, R.id.rest_mode_toggle).isChecked());
        assertTrue(toggle(activity, R.id.option4_toggle).isChecked());
        for (int id : new int[]{R.id.screen_on_toggle, R.id.rest_mode_toggle, R.id.option4_toggle,
                R.id.silent_btn, R.id.vibration_btn}) {
            assertFalse(activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void withAccessTheSwitchesAreEnabledAndNoPromptShows() {
        MainActivity activity = launch();
        assertNull(latestDialog());
        assertTrue(toggle(activity, R.id.screen_on_toggle).isEnabled());
        assertTrue(toggle(activity, R.id.rest_mode_toggle).isEnabled());
        assertTrue(activity.findViewById(R.id.silent_btn).isEnabled());
    }

    /**
     * Turning the screen-on switch on stores PREF_OPTION_1 and shows a hint once. The hint's
     * positive button opens SettingsActivity on the settings tab. Turning the switch off puts a
     * silent ringer back to normal.
     */
    @Test
    public void screenOnSwitchSavesOptionHintsOnceAndRestoresRingerWhenOff() {
        MainActivity activity = launch();
        click(activity, R.id.screen_on_toggle);
        assertTrue(prefs.getBoolean(PREF_OPTION_1, false));
        AlertDialog hint = latestDialog();
        press(hint, DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(SETTINGS_TAB, settings.getIntExtra(MAIN_ACTIVITY_INTENT_EXTRA, -1));

        // The ringer is made silent first so the restore to normal can be observed.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        click(activity, R.id.screen_on_toggle);
        assertFalse(prefs.getBoolean(PREF_OPTION_1, true));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        // assertSame checks identity: any new dialog would have replaced the latest one.
        assertSame("the hint shows only once", hint, latestDialog());
    }

    /**
     * With access, each click flips PREF_OPTION_2. Without access, a click asks for access and
     * leaves the option off until the settings screen returns.
     */
    @Test
    public void restModeSwitchSavesOptionWithAccessAndAsksForAccessWithout() {
        MainActivity activity = launch();
        click(activity, R.id.rest_mode_toggle);
        assertTrue(prefs.getBoolean(PREF_OPTION_2, false));
        click(activity, R.id.rest_mode_toggle);
        assertFalse(prefs.getBoolean(PREF_OPTION_2, true));

        // The flag is read again at click time, so clearing it now acts as revoked access.
        prefs.edit().putBoolean(PREF_OPTION_2_ENABLED, false).commit();
        click(activity, R.id.rest_mode_toggle);
        AlertDialog allow = latestDialog();
        assertEquals("You need to allow the application to access your notifications.", message(allow));
        assertFalse(prefs.getBoolean(PREF_OPTION_2, true));
        press(allow, DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", request.intent.getAction());

        // The flag must be true before the result arrives, because the result handler turns the
        // option on only when access is now present.
        prefs.edit().putBoolean(PREF_OPTION_2_ENABLED, true).commit();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertTrue(prefs.getBoolean(PREF_OPTION_2, false));
        assertTrue(toggle(activity, R.id.rest_mode_toggle).isChecked());
    }

    /**
     * The click had turned the switch on; declining the access dialog must turn it back off.
     */
    @Test
    public void restModeDeclinedPutsTheSwitchBack() {
        MainActivity activity = launch();
        prefs.edit().putBoolean(PREF_OPTION_2_ENABLED, false).commit();
        click(activity, R.id.rest_mode_toggle);
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(toggle(activity, R.id.rest_mode_toggle).isChecked());
    }

    /**
     * Covers a second MainActivity class in another package that uses the same layout ids. Without
     * launch() there is no access flag, so it saves rest mode as off and shows no dialog.
     */
    @Test
    public void olderMainScreenSavesRestModeOffWithoutAccess() {
        prefs.edit().putBoolean(PREF_OPTION_2, true).commit();
        com.apps.apptac.notificationcontrol.MainActivity older = Robolectric
                .buildActivity(com.apps.apptac.notificationcontrol.MainActivity.class).setup().get();
        older.findViewById(R.id.rest_mode_toggle).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean(PREF_OPTION_2, true));
        assertNull(latestDialog());
    }

    /**
     * Turning music mode on applies the saved seekbar level: the volume goes from 0 to 3.
     */
    @Test
    public void musicSwitchSavesOptionAndRestoresTheChosenLevel() {
        MainActivity activity = launch();
        prefs.edit().putInt(PREF_SEEKBAR_VALUE, 3).commit();
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        click(activity, R.id.option4_toggle);
        assertTrue(prefs.getBoolean(PREF_OPTION_4, false));
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION));
    }

    /**
     * The silent button flips SILENT_ON_OFF, swaps its content description and starts the audio
     * service. Turning it off puts the ringer back to normal. While PREF_WIDGET_TURNED_ON is set,
     * turning it off is refused with a toast.
     */
    @Test
    public void silentButtonTogglesButNotWhileDriving() {
        MainActivity activity = launch();
        click(activity, R.id.silent_btn);
        assertTrue(prefs.getBoolean(SILENT_ON_OFF, false));
        assertEquals(app.getString(R.string.image_option_silent_on),
                activity.findViewById(R.id.silent_btn).getContentDescription());
        assertEquals(BGServiceAudio.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        click(activity, R.id.silent_btn);
        assertFalse(prefs.getBoolean(SILENT_ON_OFF, true));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertEquals(app.getString(R.string.image_option_silent_off),
                activity.findViewById(R.id.silent_btn).getContentDescription());

        // Seeded so that silent is on while the widget flag is set. The click that follows would
        // otherwise turn silent off.
        prefs.edit().putBoolean(SILENT_ON_OFF, true).putBoolean(PREF_WIDGET_TURNED_ON, true).commit();
        click(activity, R.id.silent_btn);
        assertTrue(prefs.getBoolean(SILENT_ON_OFF, false));
        assertEquals("Driving Mode is On! Cannot disable this until driving mode off",
                ShadowToast.getTextOfLatestToast());
    }

    /**
     * While vibrate is on, all three option switches are disabled; turning it off enables them
     * again.
     */
    @Test
    public void vibrateButtonTogglesAndDisablesTheSwitchesWhileOn() {
        MainActivity activity = launch();
        click(activity, R.id.vibration_btn);
        assertTrue(prefs.getBoolean(VIBRATE_ON_OFF, false));
        assertEquals(app.getString(R.string.image_option_vibrate_on),
                activity.findViewById(R.id.vibration_btn).getContentDescription());
        assertFalse(toggle(activity, R.id.screen_on_toggle).isEnabled());
        assertFalse(toggle(activity, R.id.rest_mode_toggle).isEnabled());
        assertFalse(toggle(activity, R.id.option4_toggle).isEnabled());

        click(activity, R.id.vibration_btn);
        assertFalse(prefs.getBoolean(VIBRATE_ON_OFF, true));
        assertTrue(toggle(activity, R.id.screen_on_toggle).isEnabled());
        assertTrue(toggle(activity, R.id.option4_toggle).isEnabled());
    }

    /**
     * A total of 5400000 ms is 90 minutes, shown as "01:30". Adding an open span that began 61000
     * ms ago gives 5461000 ms, or 91 whole minutes, so the label shows "01:31".
     */
    @Test
    public void screenOnTimeShowsTotalPlusOpenSpanAsHoursAndMinutes() {
        prefs.edit().putLong(PREF_ON_SCREEN_TIME, 5400000).commit();
        MainActivity activity = launch();
        assertEquals("01:30", ((TextView) activity.findViewById(R.id.screen_on_time)).getText());

        prefs.edit().putLong(PREF_ON_SCREEN_TIME_START, System.currentTimeMillis() - 61000).commit();
        // Called directly so the open span is counted without needing another lifecycle pass.
        activity.setOnScreenTime();
        assertEquals("01:31", ((TextView) activity.findViewById(R.id.screen_on_time)).getText());
    }

    @Test
    public void infoDialogsAndTips() {
        MainActivity activity = launch();
        click(activity, R.id.drivingmode_tv);
        assertEquals(app.getString(R.string.widget_alert), message(latestDialog()));
        click(activity, R.id.ll_screenfied);
        assertEquals(app.getString(R.string.screenfied_alert_dialog), message(latestDialog()));
        click(activity, R.id.tips_btn);
        assertEquals(WelcomeActivity.class.getName(), startedActivity(activity));
    }

    /**
     * A notification policy with INTERRUPTION_FILTER_NONE is read when the window gains focus. It
     * should set PREF_OPTION_DND, disable the switches and show a toast. Restoring
     * INTERRUPTION_FILTER_ALL and gaining focus again undoes all of this.
     */
    @Test
    public void doNotDisturbDisablesSwitchesAndIgnoresTheirChanges() {
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);

        MainActivity activity = launch();
        activity.onWindowFocusChanged(true);
        assertTrue(prefs.getBoolean(PREF_OPTION_DND, false));
        assertFalse(toggle(activity, R.id.screen_on_toggle).isEnabled());
        assertFalse(toggle(activity, R.id.rest_mode_toggle).isEnabled());
        assertEquals("Do not Disturb Mode is on, Dingless not in use", ShadowToast.getTextOfLatestToast());
        // performClick still fires on a disabled Switch, so this checks that the activity itself
        // drops the change and does not write PREF_OPTION_4.
        toggle(activity, R.id.option4_toggle).performClick();
        assertFalse(prefs.contains(PREF_OPTION_4));

        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
        activity.onWindowFocusChanged(true);
        assertFalse(prefs.getBoolean(PREF_OPTION_DND, true));
        assertTrue(toggle(activity, R.id.screen_on_toggle).isEnabled());
    }

    /**
     * Rating was last asked 49 hours ago, more than 48, so the back key shows the rate dialog
     * instead of finishing. Declining stamps the current time. The next back press finds less than
     * 48 hours have passed and finishes.
     */
    @Test
    public void backKeyShowsRatePromptOnlyAfter48Hours() {
        MainActivity activity = launch();
        prefs.edit().putLong(PREF_LAST_RATE_US, System.currentTimeMillis() - 49 * 3600 * 1000L).commit();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        press(latestDialog(), DialogInterface.BUTTON_NEGATIVE);
        // Allows up to 60 s between the stamp and this check.
        assertTrue(System.currentTimeMillis() - prefs.getLong(PREF_LAST_RATE_US, 0) < 60000);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The positive button opens a market: details URI for the app's store page and records
     * PREF_RATE_US_PRESSED, which stops the prompt.
     */
    @Test
    public void rateUsOpensTheStorePageAndStopsThePrompt() {
        MainActivity activity = launch();
        prefs.edit().putLong(PREF_LAST_RATE_US, System.currentTimeMillis() - 49 * 3600 * 1000L).commit();
        activity.onBackPressed();
        press(latestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.beesociety.dingless",
                shadowOf(activity).getNextStartedActivity().getData().toString());
        assertTrue(prefs.getBoolean(PREF_RATE_US_PRESSED, false));
    }

    @Test
    public void optionsMenuHandlesSettings() {
        MainActivity activity = launch();
        RoboMenu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        // onOptionsItemSelected must report the settings item as handled.
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
    }
}
