/*
 * Settings tab that shows and edits the preferences read by BackgroundService and MainActivity:
 * notification access, show notification, silent duration in seconds and volume level in percent.
 * onCreateView loads each control from preferences before attaching this fragment as listener, and
 * the listeners write each change straight back. The access switch never stores its own state. Any
 * change to it opens the system listener settings, and onActivityResult sets it from
 * OPTION_2_ENABLED and clears option 2 when access is missing.
 */
package com.apps.apptac.notificationcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.Toast;

public class SettingsTabFragment extends Fragment implements AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener {

    private SharedPreferences prefs;
    private RadioGroup volumeLevel;
    private RadioGroup silentDuration;
    private Switch allowPermissionToggle;
    private Switch showNotificationToggle;

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate (R.layout.settings_tab_fragment, container, false);

        Context ctx   = getActivity ().getApplicationContext ();
        prefs         = PreferenceManager.getDefaultSharedPreferences (ctx);

        allowPermissionToggle = (Switch) view.findViewById (R.id.allow_permission_toggle);
        // Shows the flag set by BackgroundService's bind callbacks.
        allowPermissionToggle.setChecked (prefs.getBoolean (Constants.PREF_OPTION_2_ENABLED, false));
        allowPermissionToggle.setOnCheckedChangeListener (this);

        showNotificationToggle = (Switch) view.findViewById (R.id.show_notification_toggle);
        showNotificationToggle.setChecked (prefs.getBoolean (Constants.PREF_SHOW_NOTIFICATION, Constants.PREF_SHOW_NOTIFICATION_DEFAULT));
        showNotificationToggle.setOnCheckedChangeListener (this);

        silentDuration = (RadioGroup) view.findViewById (R.id.silent_duration);
        int silent = prefs.getInt (Constants.PREF_SILENT_DURATION,  Constants.PREF_SILENT_DURATION_DEFAULT);
        // Only 30, 60 and 90 map to buttons; any other stored value leaves the group with nothing
        // checked.
        if (silent == 30) {
            silentDuration.check (R.id.silent_30);
        } else if (silent == 60) {
            silentDuration.check (R.id.silent_60);
        } else if (silent == 90) {
            silentDuration.check (R.id.silent_90);
        }
        silentDuration.setOnCheckedChangeListener (this);

        volumeLevel = (RadioGroup) view.findViewById (R.id.volume_level);
        int volume  = prefs.getInt (Constants.PREF_VOLUME_LEVEL,  Constants.PREF_VOLUME_LEVEL_DEFAULT);
        // The same mapping for 25, 50, 75 and 100 percent.
        if (volume == 25) {
            volumeLevel.check (R.id.volume_25);
        } else if (volume == 50) {
            volumeLevel.check (R.id.volume_50);
        } else if (volume == 75) {
            volumeLevel.check (R.id.volume_75);
        } else if (volume == 100) {
            volumeLevel.check (R.id.volume_100);
        }
        // Attached after the initial check calls, so restoring the selection does not rewrite the
        // preferences.
        volumeLevel.setOnCheckedChangeListener (this);

        return view;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);

        if (requestCode == Constants.OPEN_SETTINGS_REQUEST_CODE) {
            prefs = PreferenceManager.getDefaultSharedPreferences (getActivity ());

            // setChecked updates the switch without re-entering onCheckedChanged, which would
            // otherwise open the settings screen again.
            Utils.setChecked (allowPermissionToggle, prefs.getBoolean (Constants.PREF_OPTION_2_ENABLED, false), this);

            if (!allowPermissionToggle.isChecked ()) {
                // Without access, option 2 is stored as off. The notification is cancelled only if
                // option 1 is also off, since MainActivity keeps it shown while either option is
                // on.
                prefs.edit ().putBoolean (Constants.PREF_OPTION_2, allowPermissionToggle.isChecked ()).apply ();
                boolean Option_1 = prefs.getBoolean (Constants.PREF_OPTION_1, false);

                if (!Option_1) {
                    Utils.cancelNotification (getActivity ());
                }
            }
        }
    }

    @Override
    public void onItemSelected (AdapterView<?> parent, View view, int position, long id) {
        // Shows the chosen item's text in a long toast.
        String item = parent.getItemAtPosition (position).toString ();
        Toast.makeText (parent.getContext (), "Selected: " + item, Toast.LENGTH_LONG).show ();
    }

    @Override
    public void onNothingSelected (AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged (RadioGroup group, int checkedId) {
        switch (group.getId ()) {
            case R.id.silent_duration:
                // Stored in seconds; BackgroundService multiplies them by 1000.
                if (checkedId == R.id.silent_30) {
                    prefs.edit ().putInt (Constants.PREF_SILENT_DURATION, 30).apply ();
                    Utils.log ("PREF_SILENT_DURATION 30");
                } else if (checkedId == R.id.silent_60) {
                    prefs.edit ().putInt (Constants.PREF_SILENT_DURATION, 60).apply ();
                    Utils.log ("PREF_SILENT_DURATION 60");
                } else if (checkedId == R.id.silent_90) {
                    prefs.edit ().putInt (Constants.PREF_SILENT_DURATION, 90).apply ();
                    Utils.log ("PREF_SILENT_DURATION 90");
                }
                break;

            case R.id.volume_level:
                // Stored as percentages; BackgroundService and MainActivity scale them to the
                // stream maximum, rounding up.
                if (checkedId == R.id.volume_25) {
                    prefs.edit ().putInt (Constants.PREF_VOLUME_LEVEL, 25).apply ();
                    Utils.log ("PREF_VOLUME_LEVEL 25");
                } else if (checkedId == R.id.volume_50) {
                    prefs.edit ().putInt (Constants.PREF_VOLUME_LEVEL, 50).apply ();
                    Utils.log ("PREF_VOLUME_LEVEL 50");
                } else if (checkedId == R.id.volume_75) {
                    prefs.edit ().putInt (Constants.PREF_VOLUME_LEVEL, 75).apply ();
                    Utils.log ("PREF_VOLUME_LEVEL 75");
                } else if (checkedId == R.id.volume_100) {
                    prefs.edit ().putInt (Constants.PREF_VOLUME_LEVEL, 100).apply ();
                    Utils.log ("PREF_VOLUME_LEVEL 100");
                }
                break;
        }
    }

    @Override
    public void onCheckedChanged (CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId ()) {
            case R.id.show_notification_toggle:
                // Saved first, so MainActivity and BackgroundService use the new choice on their
                // next start command.
                prefs.edit ().putBoolean (Constants.PREF_SHOW_NOTIFICATION, isChecked).apply ();
                boolean Option_1 = prefs.getBoolean (Constants.PREF_OPTION_1, false);
                boolean Option_2 = prefs.getBoolean (Constants.PREF_OPTION_2, false);

                if (isChecked) {
                    // Turning it on shows the notification only while an option is active; turning
                    // it off always cancels it.
                    if (Option_1 || Option_2) {
                        Utils.showNotification (getActivity ());
                    }
                }
                else {
                    Utils.cancelNotification (getActivity ());
                }
                break;
            case R.id.allow_permission_toggle:
                // Either direction opens the listener settings; the switch's final state is set in
                // onActivityResult.
                startActivityForResult (new Intent ("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), Constants.OPEN_SETTINGS_REQUEST_CODE);
                break;
        }
    }
}
