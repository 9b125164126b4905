/*
 * Main screen with two switches that store option 1 and option 2 in default shared preferences,
 * then start or stop BackgroundService to match. Turning option 2 on first checks the
 * OPTION_2_ENABLED flag kept by the service's bind callbacks. Without that flag the user is sent
 * to the notification listener settings, and onActivityResult resyncs the switch on return.
 * startStopService is where the service is started and the ongoing notification shown, or the
 * service stopped, the notification cancelled and the configured volume restored; onResume runs it
 * again each time the screen returns.
 */
package com.apps.apptac.notificationcontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.apps.apptac.notificationcontrol.activity.SettingsActivity;

public class MainActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private SharedPreferences prefs;
    /**
     * One editor is taken at creation and reused for every write, and each write is followed by
     * apply.
     */
    private SharedPreferences.Editor editor;
    private View settingsBtn;
    private Switch screenOnToggle;
    private Switch restModeToggle;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_main);

        Context ctx = getApplicationContext ();
        prefs       = PreferenceManager.getDefaultSharedPreferences (ctx);

        editor      = prefs.edit ();

        settingsBtn = findViewById (R.id.settings_btn);
        settingsBtn.setOnClickListener (this);

        screenOnToggle = (Switch) findViewById (R.id.screen_on_toggle);
        // Initial states are set before the listeners are attached, so loading them writes no
        // preferences and opens no permission dialog.
        screenOnToggle.setChecked (prefs.getBoolean (Constants.PREF_OPTION_1, false));
        screenOnToggle.setOnCheckedChangeListener (this);

        restModeToggle = (Switch) findViewById (R.id.rest_mode_toggle);
        restModeToggle.setChecked (prefs.getBoolean (Constants.PREF_OPTION_2, false));
        restModeToggle.setOnCheckedChangeListener (this);

        // Brings the service in line with the stored switches on launch.
        startStopService ();
    }

    @Override
    public void onClick (View view) {
        switch (view.getId ()) {
            case R.id.settings_btn:
                Intent intent = new Intent (this, SettingsActivity.class);
                startActivity (intent);
                break;
        }
    }

    @Override
    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId ()) {
            case R.id.screen_on_toggle:
                editor.putBoolean (Constants.PREF_OPTION_1, screenOnToggle.isChecked ());
                editor.apply ();

                startStopService ();
                Utils.toast (this, "Option1 " + screenOnToggle.isChecked ());
                break;

            case R.id.rest_mode_toggle:
                // Option 2 depends on notification listener access, so switching it on without the
                // granted flag sends the user to the system settings instead of saving the toggle.
                // Switching it off is always saved.
                boolean OPTION_2_ENABLED = prefs.getBoolean (Constants.PREF_OPTION_2_ENABLED, false);
                if (!OPTION_2_ENABLED && isChecked)
                {
                    new AlertDialog.Builder (this)
                            .setTitle ("Allow")
                            .setMessage ("You need to allow the application to access your notifications.")

                            .setPositiveButton (android.R.string.yes, new DialogInterface.OnClickListener ()
                            {
                                public void onClick (DialogInterface dialog, int which)
                                {
                                    // Opens the system notification listener settings; the result
                                    // comes back to onActivityResult with
                                    // OPEN_SETTINGS_REQUEST_CODE.
                                    startActivityForResult (new Intent ("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), Constants.OPEN_SETTINGS_REQUEST_CODE);
                                }
                            })
                            .setNegativeButton (android.R.string.no, new DialogInterface.OnClickListener ()
                            {
                                public void onClick (DialogInterface dialog, int which)
                                {
                                    // Cancelling puts the switch back to the granted flag without
                                    // firing this listener again.
                                    Utils.setChecked (restModeToggle, prefs.getBoolean (Constants.PREF_OPTION_2_ENABLED, false), MainActivity.this);
                                }
                            })
                            .show ();
                }
                else {
                    // Turning the switch off, or on when access is already granted, saves the
                    // state and updates the service.
                    editor.putBoolean (Constants.PREF_OPTION_2, restModeToggle.isChecked ()).apply ();
                    startStopService ();
                    Utils.log ("Option2 " + restModeToggle.isChecked ());
                }
                break;
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);

        if (requestCode == Constants.OPEN_SETTINGS_REQUEST_CODE) {
            // On return the switch follows the access flag, whatever the user did in settings, and
            // option 2 is saved as that state; setChecked keeps this from re-entering
            // onCheckedChanged.
            Utils.setChecked (restModeToggle, prefs.getBoolean (Constants.PREF_OPTION_2_ENABLED, false), this);
            editor.putBoolean (Constants.PREF_OPTION_2, restModeToggle.isChecked ()).apply ();

            startStopService ();
            Utils.log ("Option2 " + restModeToggle.isChecked ());
        }
    }

    private void startStopService () {
        // The else-if below is the exact complement, so each call either starts or stops the
        // service.
        if (screenOnToggle.isChecked () || restModeToggle.isChecked ())
        {
            Intent intent = new Intent (this, BackgroundService.class);
            // Starting a service that is already running delivers another onStartCommand rather
            // than creating a second instance.
            startService (intent);

            boolean showNotification = prefs.getBoolean (Constants.PREF_SHOW_NOTIFICATION, Constants.PREF_SHOW_NOTIFICATION_DEFAULT);
            if (showNotification) {
                Utils.showNotification (this);
            }
            else {
                Utils.cancelNotification (this);
            }

            Utils.log ("Starting Service...");
        }

        else if (!screenOnToggle.isChecked () && !restModeToggle.isChecked ())
        {
            Intent intent = new Intent (this, BackgroundService.class);
            // With both options off, the service is stopped and the volume is set back to the
            // configured level, undoing a mute from detect when the ringer mode allows it. For
            // example, a maximum of 7 at level 50 gives ceil(3.5) = 4.
            stopService (intent);

            Utils.cancelNotification (this);

            AudioManager audioManager = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
            int maxStreamValue        = audioManager.getStreamMaxVolume (AudioManager.STREAM_NOTIFICATION);

            int volumeLevel           = prefs.getInt (Constants.PREF_VOLUME_LEVEL,  Constants.PREF_VOLUME_LEVEL_DEFAULT);
            int volume = (int) Math.ceil (maxStreamValue * (volumeLevel / 100.0));
            Utils.changeNotificationVolume (audioManager, volume);

            Utils.log ("Stopping Service...");
        }
    }

    @Override
    protected void onResume () {
        super.onResume ();

        // Only the option 2 switch is resynced from the stored value, since SettingsTabFragment
        // can clear OPTION_2 while this screen is away.
        Utils.setChecked (restModeToggle, prefs.getBoolean (Constants.PREF_OPTION_2, false), this);
        startStopService ();
        Utils.log ("on resume");
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater ().inflate (R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        int id = item.getItemId ();

        if (id == R.id.action_settings) {
            // The settings menu item is consumed without any action.
            return true;
        }

        return super.onOptionsItemSelected (item);
    }
}
