/*
 * Controls how the device sounds for notifications from one main screen, keeping every switch and
 * mode flag in shared preferences and starting a background audio service that acts on them.
 * onCreate resets state on first run or a version change, asks for phone-state and
 * notification-listener access, finds the views and restores switch states before attaching
 * listeners. Button clicks and switch changes write flags, change the ringer mode or notification
 * volume through AudioManager, and call startStopService to start the service and show or cancel
 * its status notification. onResume and focus changes copy the system Do Not Disturb filter into a
 * stored flag, then recompute which controls are enabled, with the notification-access check run
 * last so it can disable everything. A handler redraws the on-screen time label every 30 seconds
 * while the activity is resumed.
 */
package com.apps.apptac.notificationcontrol.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.apps.apptac.notificationcontrol.R;
import com.apps.apptac.notificationcontrol.service.BGServiceAudio;
import com.apps.apptac.notificationcontrol.utility.AlarmHelpers;
import com.apps.apptac.notificationcontrol.utility.AppGlobals;
import com.apps.apptac.notificationcontrol.utility.Helpers;
import com.apps.apptac.notificationcontrol.utility.Utils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import static com.apps.apptac.notificationcontrol.utility.Constants.*;

/**
 * The activity is its own click and switch listener, so onClick and onCheckedChanged both dispatch
 * on the view id.
 */
public class MainActivity extends Activity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener{


    /**
     * Package id placed into both store links that rateApp builds.
     */
    private static final String APP_PNAME = "com.beesociety.dingless";
    /**
     * Application context saved in onCreate; it is static, so it outlives any one instance, and it
     * is passed to the rate-prompt timing check in onBackPressed.
     */
    private static Context context;
    /**
     * Codes for setIconforSilentNVibrate, where 0 refreshes both icons. Both codes hold 1, so
     * passing either one behaves like 0, and any other nonzero value shows both icons inactive.
     */
    private static int VIBRATE = 1;
    private static int SILENT = 1;
    /**
     * Request code for the READ_PHONE_STATE runtime permission request.
     */
    private final int REQUEST_CODE_ASK_PERMISSIONS = 123;
    ImageView settingsBtn, silentBtn, vibrateBtn, tipsBtn;
    private Switch screenOnToggle, restModeToggle, musicOption;
    /**
     * Keys are split between two stores: switch and mode flags are read from prefs, which the
     * shared editor field writes to, while on-screen time and volume level go through the default
     * preferences, so a key must stay on the store it is read from.
     */
    private SharedPreferences prefs,mSharedPreferences;
    private SharedPreferences.Editor editor;
    private TextView textViewOnScreenTime;


    /**
     * Created while the activity is constructed on the main thread, so its posted runnables run on
     * the UI thread and may touch views.
     */
    Handler handlerScreenfied = new Handler();
    /**
     * Refresh ticker: each run redraws the on-screen time and posts itself again 30 seconds later,
     * so one post from onResume keeps it going until onPause clears the handler.
     */
    Runnable runnableScreenfied = new Runnable() {

        @Override

        public void run() {
            setOnScreenTime();
            handlerScreenfied.postDelayed(this, 30 * 1000);
        }
    };

    /**
     * Setup order matters here. prefs and editor must exist before the version check and the
     * permission dialogs, and the switches must be found before the first-run block calls
     * Utils.setChecked on them. Saved switch states are applied before the listeners are attached,
     * so restoring them does not fire onCheckedChanged with its dialogs and writes.
     */
    @Override

    protected void onCreate(Bundle savedInstanceState) {



        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        context = getApplicationContext();

        prefs = Helpers.getPreferenceManager();

        editor = prefs.edit();

        try {
            int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            Utils.log("Version code" + versionCode);
            // A changed version code resets the on-screen start time to 0, so setOnScreenTime
            // stops adding a running span, then saves the new code so this runs once per update.
            // This includes the first launch, where the stored default is 0.
            if (prefs.getInt(PREF_VERSION_CODE, 0) != versionCode) {
                Utils.log("App Updated to version code:" + versionCode);
                editor.putLong(PREF_ON_SCREEN_TIME_START, 0).apply();
                editor.putInt(PREF_VERSION_CODE, versionCode).apply();
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        //Let's start the BackgroundService
        Intent intentS = new Intent(this, BGServiceAudio.class);
        // The service is started on every creation whatever the switch states are;
        // startStopService later sends another start only when a switch is on.
        startService(intentS);



        // Both requests run on every creation, and each shows its dialog only while the matching
        // access is still missing.
        askPermissionPhone();
        askNotificationsPermission();


        // This first-run check comes from Helpers and is separate from the Utils first-run check
        // below; both can fire on the same launch.
        if (Helpers.isRunningForFirstTime()) {

            Helpers.savePressedYes(true);

            AlarmHelpers.setAlarm(false); // make sure that its not set

            Helpers.saveRunningValue(false);
        }


        screenOnToggle = (Switch) findViewById(R.id.screen_on_toggle);
        restModeToggle = (Switch) findViewById(R.id.rest_mode_toggle);
        musicOption = (Switch) findViewById(R.id.option4_toggle);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        // Both stores are wiped first, so the values written after this point are the only ones a
        // fresh install starts with.
        if (Utils.runningFirstTime(context)) {
            Utils.log("First Time");


            mSharedPreferences.edit().clear().apply();
            prefs.edit().clear().apply();

            // apply updates the in-memory values at once, so right after the clear this check
            // finds the key absent and logs.
            if(!mSharedPreferences.contains(PREF_FIRST_TIME))
            {
                Utils.log("MA FT Not Present");

            }


            // Marking the first run done and stamping the rate-prompt time gives the Utils
            // rate-prompt timing a starting point.
            Utils.setRunningFirstTimeFalse(context);
            Utils.setLastRateUsTime(context, System.currentTimeMillis());

            //Remember the current notification volume
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


            try {
                // Records the notification stream volume as it was before the app changes
                // anything. A SecurityException from the audio service becomes a toast, and the
                // value is then not stored.
                mSharedPreferences.edit().putInt(PREF_VOLUME_LEVEL, audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)).apply();
            } catch (SecurityException e) {
                Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));

            }

            mSharedPreferences.edit().putBoolean(PREF_DND_SETTINGS_CHANGED, true).apply();


            // Both switches are forced off, and the welcome screen then opens on top of this
            // activity.
            Utils.setChecked(screenOnToggle, false, this);
            Utils.setChecked(restModeToggle, false, this);
            //welcome activity

            Intent intent = new Intent(this, WelcomeActivity.class);
            startActivity(intent);

        }

        settingsBtn = (ImageView) findViewById(R.id.settings_btn);
        silentBtn = (ImageView) findViewById(R.id.silent_btn);
        vibrateBtn = (ImageView) findViewById(R.id.vibration_btn);
        tipsBtn = (ImageView) findViewById(R.id.tips_btn);

        textViewOnScreenTime = (TextView) findViewById(R.id.screen_on_time);

        // 0 draws both icons from their saved flags.
        setIconforSilentNVibrate(0);

        settingsBtn.setOnClickListener(this);
        silentBtn.setOnClickListener(this);
        vibrateBtn.setOnClickListener(this);
        tipsBtn.setOnClickListener(this);
        findViewById(R.id.drivingmode_ll).setOnClickListener(this);
        findViewById(R.id.drivingmode_tv).setOnClickListener(this);
        findViewById(R.id.ll_screenfied).setOnClickListener(this);
        findViewById(R.id.ll_screenfied_desc).setOnClickListener(this);

        screenOnToggle.setChecked(prefs.getBoolean(PREF_OPTION_1, false));
        screenOnToggle.setOnCheckedChangeListener(this);

        musicOption.setChecked(prefs.getBoolean(PREF_OPTION_4, false));
        musicOption.setOnCheckedChangeListener(this);

        restModeToggle.setChecked(prefs.getBoolean(PREF_OPTION_2, false));
        restModeToggle.setOnCheckedChangeListener(this);

        // These run in this order so the notification-access check decides last; it only ever
        // disables controls.
        setEnabledOp1n2();
        statusDNDChanged();
        startStopService();
        disableIfNoNotificationAccess();

    }

    /**
     * Only disables. While the stored access flag is false, every control that changes sound is
     * turned off. It never re-enables anything, which is left to setEnabledOp1n2 and
     * statusDNDChanged, so callers run it after them.
     */
    public void disableIfNoNotificationAccess()
    {



        boolean notiAccess = prefs.getBoolean(PREF_OPTION_2_ENABLED,false);


        if(!notiAccess)
        {

            Utils.log("MA disableifNoNoti : disable all ");
            silentBtn.setEnabled(false);


            vibrateBtn.setEnabled(false);

            screenOnToggle.setEnabled(false);
            musicOption.setEnabled(false);
            restModeToggle.setEnabled(false);

        }

    }


    /**
     * Draws each icon active only when num selects it and its flag is on. Silent also shows
     * inactive while driving mode is on, even if its flag is set. Example: num 0, vibrate true,
     * silent true and driving true give an active vibrate icon and an inactive silent icon.
     */
    public void setIconforSilentNVibrate(int num)
    {

        boolean VOnoff = prefs.getBoolean(VIBRATE_ON_OFF,false);
        boolean SOnoff = prefs.getBoolean(SILENT_ON_OFF,false);
        boolean drivingModeOnOff = prefs.getBoolean(PREF_WIDGET_TURNED_ON,false);

        Utils.log("MA setIcon Silent Vibrate silent:"+SOnoff+" vibrate:"+VOnoff);
        if((num == 0||num == VIBRATE) && VOnoff)
        {

            vibrateBtn.setImageResource(R.mipmap.vib_active);
            vibrateBtn.setContentDescription(getString(R.string.image_option_vibrate_on));

        }
        else
        {
            vibrateBtn.setImageResource(R.mipmap.vib_not);
            vibrateBtn.setContentDescription(getString(R.string.image_option_vibrate_off));

        }

        if((num == 0||num == SILENT) && SOnoff && !drivingModeOnOff)
        {
            silentBtn.setImageResource(R.mipmap.silent_active);
            silentBtn.setContentDescription(getString(R.string.image_option_silent_on));

        }
        else
        {
            silentBtn.setImageResource(R.mipmap.silent_not);
            silentBtn.setContentDescription(getString(R.string.image_option_silent_off));

        }


    }

    /**
     * Vibrate and silent modes lock out the three switch options. If either flag is on, all three
     * switches are disabled; only when both are off are they enabled. The DND flag is not read
     * here.
     */
    public void setEnabledOp1n2()
    {

        boolean VOnoff = prefs.getBoolean(VIBRATE_ON_OFF,false);
        boolean SOnoff = prefs.getBoolean(SILENT_ON_OFF,false);

        if(!VOnoff&&!SOnoff) {
            restModeToggle.setEnabled(true);
            screenOnToggle.setEnabled(true);
            musicOption.setEnabled(true);
        }
        else
        {
            restModeToggle.setEnabled(false);
            screenOnToggle.setEnabled(false);
            musicOption.setEnabled(false);
        }

    }


    /**
     * While the stored DND flag is on, the screen and rest switches are disabled and a toast
     * appears on every call; the music switch is not touched. With DND off, the two switches are
     * re-enabled only when vibrate and silent are both off; otherwise their state is left as it
     * was.
     */
    public void statusDNDChanged()
    {

        boolean VOnoff = prefs.getBoolean(VIBRATE_ON_OFF,false);
        boolean SOnoff = prefs.getBoolean(SILENT_ON_OFF,false);

            boolean DNDStatus = prefs.getBoolean(PREF_OPTION_DND, false);

            //Disable Option 1 and 2 while DND is on
            if (DNDStatus) {
                Utils.log("MA statusDNDChanged if");
                screenOnToggle.setEnabled(false);
                restModeToggle.setEnabled(false);

                Utils.showToast(getApplicationContext(), "Do not Disturb Mode is on, Dingless not in use");


            } else if(!VOnoff&&!SOnoff){
                Utils.log("MA statusDNDChanged if");
                screenOnToggle.setEnabled(true);
                restModeToggle.setEnabled(true);
            }

    }


    /**
     * The label shows the stored total, plus the span since the stored start when a start is
     * recorded. Example: a total of 3,600,000 ms and a start 600,000 ms ago give 4,200,000 ms,
     * shown as 01:10. A start of 0 means no span is running.
     */
    public void setOnScreenTime() {
        // on screen time
        long millis = mSharedPreferences.getLong(PREF_ON_SCREEN_TIME, 0);

        long current = mSharedPreferences.getLong(PREF_ON_SCREEN_TIME_START, 0);
        if (current != 0) {
            current = System.currentTimeMillis() - current;
            millis = millis + current;
        }
        Utils.log("MA onScreenTime millis:" + millis);

        textViewOnScreenTime.setText(getStringTime(millis));
    }

    /**
     * Turns milliseconds into hours and minutes and drops the seconds. Example: 5,430,000 ms is
     * 5430 s, which is 90 min, so 1 h and 30 min, giving 01:30; 59,999 ms gives 00:00. Hours are
     * not capped because %02d only pads, so 100 hours prints 100:00.
     */
    private String getStringTime(long millis) {
        long diffMin = (millis / 1000) / 60;
        long diffHrs = diffMin / 60;
        diffMin = diffMin % 60;
        return String.format("%02d", diffHrs) + ":" + String.format("%02d", diffMin);

    }

    /**
     * Regaining focus, for example after a system settings screen or a dialog closes, is used to
     * resync with the system Do Not Disturb filter.
     */
    @Override

    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            Utils.log("has focus");

            int currentapiVersion = Build.VERSION.SDK_INT;
            int value = Utils.returnDNDStatus(getApplicationContext());
            // Runs only on Lollipop and later; on older devices the DND flag keeps its stored
            // value. ALL clears the flag and shows the notification, NONE and PRIORITY set it and
            // cancel the notification, and ALARMS or UNKNOWN leave it untouched.
            if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
                switch (value) {
                    case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                        Utils.log("MA Focus Changed DND Alarm");
                        break;
                    case NotificationManager.INTERRUPTION_FILTER_ALL:
                        mSharedPreferences.edit().putBoolean(PREF_OPTION_DND, false).apply();
                        Utils.log("MA Focus Changed DND MA All");
                        Utils.showNotification(getApplicationContext());
                        break;
                    case NotificationManager.INTERRUPTION_FILTER_NONE:
                    case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                        Utils.log("MA Focus Changed DND None and Priority");
                        mSharedPreferences.edit().putBoolean(PREF_OPTION_DND, true).apply();
                        Utils.cancelNotification(getApplicationContext());
                        break;
                    case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                        Utils.log("MA Focus Changed DND Unknown");
                        break;
                }

            }

            // Recomputes the enabled controls from the updated flag, with the access check again
            // run last.
            statusDNDChanged();
            disableIfNoNotificationAccess();

        } else {
            Utils.log("MA Focus Changed DND nofocus");

        }

    }

    //For reading the phone state.
    private void askPermissionPhone() {
        //Android M or higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // checkSelfPermission and requestPermissions exist only from API 23, hence the guard;
            // below that level the permission is granted at install.
            int hasWriteContactsPermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE);
            if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
                // No rationale is due on the very first request or after the user chose not to be
                // asked again. In that case an explanation dialog appears, the request happens
                // only if OK is pressed, and the return skips the direct request below. Otherwise
                // the system prompt is shown straight away.
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                    showMessageOKCancel("You need to allow access to Phone State",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //We can ask permission as it is android M or higher
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                                                REQUEST_CODE_ASK_PERMISSIONS);
                                }
                            });
                    return;
                }
                //We can ask permission as it is android M or higher
                requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE},
                        REQUEST_CODE_ASK_PERMISSIONS);
            }
        }
    }

    /**
     * Cancel has no listener, so it only closes the dialog and nothing is requested.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
        new AlertDialog.Builder(MainActivity.this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", null)
                .create()
                .show();
    }

    //For accessing the Notifications. Asks permission at start of app.
    private void askNotificationsPermission() {
        // PREF_OPTION_2_ENABLED stands as the record of notification-listener access, and while it
        // is false this dialog appears on every creation. The dialog has only a Yes button. The
        // settings screen is opened for a result so that onActivityResult can sync the rest-mode
        // switch.
        boolean OPTION_2_ENABLED = prefs.getBoolean(PREF_OPTION_2_ENABLED, false);
        if (!OPTION_2_ENABLED) {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Allow")
                    .setMessage(getResources().getString(R.string.noti_permission))

                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Answers.getInstance().logCustom(new CustomEvent("Allow Permission Pressed"));
                            startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), OPEN_SETTINGS_REQUEST_CODE);//Open Notification Access
                        }
                    }).show();
        }
    }

    @Override
    public void onClick(View view) {

        // Most cases log an analytics event before acting.
        switch (view.getId()) {


            case R.id.settings_btn:
                Answers.getInstance().logCustom(new CustomEvent("setting_New pressed"));
                Intent intent = new Intent(this, SettingsActivity.class);
                intent.putExtra(MAIN_ACTIVITY_INTENT_EXTRA, SETTINGS_TAB);
                startActivity(intent);
                break;

            // Vibrate flips its flag. Turning it off also clears PREF_OPTION_3_CHANGED, returns
            // the ringer to normal and cancels the status notification; turning it on only sets
            // the flag.
            case R.id.vibration_btn:



                Answers.getInstance().logCustom(new CustomEvent("Vibrate pressed"));

                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                boolean VONoff = prefs.getBoolean(VIBRATE_ON_OFF,false);

                if(!VONoff)
                {
                    prefs.edit().putBoolean(VIBRATE_ON_OFF, true).apply();
                }
                else
                {
                    prefs.edit().putBoolean(VIBRATE_ON_OFF, false).apply();
                    prefs.edit().putBoolean(PREF_OPTION_3_CHANGED, false).apply();

                    // A SecurityException from setRingerMode is shown as a toast, and the flag
                    // stays off even when the ringer could not be changed.
                    try{
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    }catch (SecurityException e){
                        Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));

                    }

                    Utils.cancelNotification(this);
                }

                // After either branch the icon is redrawn, the switches are locked or unlocked
                // from the new flags, and a fresh start command is sent to the service.
                setIconforSilentNVibrate(VIBRATE);
                setEnabledOp1n2();
                Intent i = new Intent(this, BGServiceAudio.class);
                startService(i);



                break;
            // Silent follows the vibrate pattern, except that it cannot be switched off while
            // driving mode is on: a toast is shown and the flag stays true.
            case R.id.silent_btn:

                Answers.getInstance().logCustom(new CustomEvent("Silent Pressed"));

                AudioManager silentAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                boolean SOnoff = prefs.getBoolean(SILENT_ON_OFF,false);

                if(!SOnoff)
                {
                    prefs.edit().putBoolean(SILENT_ON_OFF, true).apply();
                }
                else
                {

                    if ( prefs.getBoolean(PREF_WIDGET_TURNED_ON, false)) {
                        Utils.showToast(getApplicationContext(), "Driving Mode is On! Cannot disable this until driving mode off");


                    }
                    else {
                        prefs.edit().putBoolean(SILENT_ON_OFF, false).apply();
                        prefs.edit().putBoolean(PREF_OPTION_3_CHANGED, false).apply();

                        try{
                            silentAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                        }catch (SecurityException e){
                            Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));

                        }


                        Utils.cancelNotification(this);
                    }


                }

                // Passing SILENT redraws both icons, because it equals VIBRATE.
                setIconforSilentNVibrate(SILENT);
                setEnabledOp1n2();

                Intent ix = new Intent(this, BGServiceAudio.class);
                startService(ix);



                break;

            // Reopens the same welcome screen that first run shows.
            case R.id.tips_btn:
                Intent tipsIntent = new Intent(this, WelcomeActivity.class);
                startActivity(tipsIntent);
                break;

            // The row and its label share one case, so tapping either shows the same information
            // dialog; no preference changes.
            case R.id.drivingmode_ll:
            case R.id.drivingmode_tv:

                Answers.getInstance().logCustom(new CustomEvent("Driving Mode Pressed"));

                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getResources().getString(R.string.widget_alert))
                        .setPositiveButton("OK", null)
                        .show();

                break;
            // As with driving mode, the row and its description only show an information dialog.
            case R.id.ll_screenfied:
            case R.id.ll_screenfied_desc:

                Answers.getInstance().logCustom(new CustomEvent("Screenfied Pressed"));

                new AlertDialog.Builder(MainActivity.this)
                        .setMessage(getResources().getString(R.string.screenfied_alert_dialog))
                        .setPositiveButton("OK", null)
                        .show();

                break;

        }

    }

    /**
     * While the stored DND flag is on, every change is ignored: the switch moves on screen, but
     * nothing is saved and no service call is made. onResume later resets rest mode from its saved
     * value.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        int id = buttonView.getId();

        boolean DNDStatus = prefs.getBoolean(PREF_OPTION_DND, false);


        if (!DNDStatus) {
            // <editor-fold defaultstate="collapsed" desc="screenon">
            if (id == R.id.screen_on_toggle) {

                Answers.getInstance().logCustom(new CustomEvent("Option1 Pressed"));

                // The flag is cleared before the dialog appears, so the hint shows only once even
                // if the user cancels it.
                boolean firstShowMessage = prefs.getBoolean(PREF_OPTION_1_FIRST_TIME, true);
                if (firstShowMessage) {
                    editor.putBoolean(PREF_OPTION_1_FIRST_TIME, false).apply();
                    showMessageOKCancel("You can Silent Vibrations too. Do you want to check Vibration settings now?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Answers.getInstance().logCustom(new CustomEvent("setting_New pressed"));
                                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                    intent.putExtra(MAIN_ACTIVITY_INTENT_EXTRA, SETTINGS_TAB);
                                    startActivity(intent);
                                }
                            });
                }

                // The switch's own state is saved; inside this callback it equals isChecked.
                editor.putBoolean(PREF_OPTION_1, screenOnToggle.isChecked());
                editor.apply();
                startStopService();

                Utils.debugToast(this, "Option1 " + screenOnToggle.isChecked());

                // Turning the option off puts the ringer back to normal; turning it on clears
                // PREF_OPTION_3_CHANGED.
                if(!isChecked) {
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    try{
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                    }catch (SecurityException e){
                        Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));

                    }

                }else {

                    prefs.edit().putBoolean(PREF_OPTION_3_CHANGED, false).apply();

                }


                // </editor-fold>
            }else if(id == R.id.option4_toggle){

                Answers.getInstance().logCustom(new CustomEvent("Music Pressed"));

                prefs.edit().putBoolean(PREF_OPTION_4, musicOption.isChecked()).apply();


                // When the screen option is off, a music change also restores the normal ringer
                // and sets the notification volume to the saved seekbar value. If none is saved,
                // it uses a Utils default derived from PREF_SEEKBAR_PERCENT_DEFAULT.
                if(!screenOnToggle.isChecked()){
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    try{
                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);

                    }catch (SecurityException e){
                        Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));

                    }

                    Utils.changeNotificationVolume(audioManager,prefs.getInt(PREF_SEEKBAR_VALUE,Utils.retVolumeDefault(audioManager,PREF_SEEKBAR_PERCENT_DEFAULT)));

                }

                startStopService();

            } else if (id == R.id.rest_mode_toggle) {

                // <editor-fold defaultstate="collapsed" desc="restmode">
                // Rest mode toggle. Selecting and on permission given then just start service else ask permission.

                boolean firstShowMessage = prefs.getBoolean(PREF_OPTION_2_FIRST_TIME, true);
                // As with the screen option, the hint is marked as shown before it appears.
                if (firstShowMessage) {
                    editor.putBoolean(PREF_OPTION_2_FIRST_TIME, false).apply();
                    showMessageOKCancel("You can control Alert Time too. Do you want to check Alert Control Time settings now?",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Answers.getInstance().logCustom(new CustomEvent("setting_New pressed"));
                                    Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                    intent.putExtra(MAIN_ACTIVITY_INTENT_EXTRA, SETTINGS_TAB);
                                    startActivity(intent);
                                }
                            });
                }

                boolean OPTION_2_ENABLED = prefs.getBoolean(PREF_OPTION_2_ENABLED, false);

                // Without notification access the new switch state is not saved. Yes opens the
                // listener settings, and onActivityResult then decides the saved value. No sets
                // the switch back to the access flag, which is false here, so the switch ends up
                // off.
                if (!OPTION_2_ENABLED) {
                    Utils.log("onCheckedChanged if Option 2 : " + restModeToggle.isChecked());
                    new AlertDialog.Builder(MainActivity.this)
                            .setTitle("Allow")
                            .setMessage("You need to allow the application to access your notifications.")

                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Answers.getInstance().logCustom(new CustomEvent("Allow Permission Pressed"));
                                    startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), OPEN_SETTINGS_REQUEST_CODE);//Open Notification Access
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Utils.setChecked(restModeToggle, prefs.getBoolean(PREF_OPTION_2_ENABLED, false), MainActivity.this);
                                }
                            })
                            .show();
                } else {

                    Answers.getInstance().logCustom(new CustomEvent("Option2 Pressed"));

                    // With access, the state is saved and startStopService starts the service if
                    // any switch is on.
                    editor.putBoolean(PREF_OPTION_2, restModeToggle.isChecked()).apply();
                    startStopService();
                    Utils.log("Option2 else" + restModeToggle.isChecked());

                }

                // </editor-fold>
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The switch state is saved first. If rest mode ended up on, the switch is then set to
        // match the access flag, saved again and the services are rechecked.
        if (requestCode == OPEN_SETTINGS_REQUEST_CODE) {
            editor.putBoolean(PREF_OPTION_2, restModeToggle.isChecked()).apply();
            // Example: the user turns rest mode on, opens settings and returns without granting
            // access. The saved true enters this branch, the switch is set to the false access
            // flag, and false is saved. onResume runs after this result and calls startStopService
            // again anyway.
            if (prefs.getBoolean(PREF_OPTION_2, false)) {
                Utils.setChecked(restModeToggle, prefs.getBoolean(PREF_OPTION_2_ENABLED, false), this);
                editor.putBoolean(PREF_OPTION_2, restModeToggle.isChecked()).apply();
                startStopService();
            }
            Utils.log("onActivityResult Option2 " + restModeToggle.isChecked());
            Utils.log("onActivityResult Option2 Enable " + prefs.getBoolean(PREF_OPTION_2_ENABLED, false));
        }
    }

    /**
     * Sends a start command only when the DND flag is off and at least one of the three switches
     * is checked, then shows or cancels the status notification according to
     * PREF_SHOW_NOTIFICATION. With DND on, or with all switches off, it does nothing.
     */
    private void startStopService() {

        boolean DNDStatus = prefs.getBoolean(PREF_OPTION_DND, false);

        if (!DNDStatus) {
            if (screenOnToggle.isChecked() || restModeToggle.isChecked() || musicOption.isChecked()) {
                Intent i = new Intent(this, BGServiceAudio.class);
                startService(i);
                boolean showNotification = prefs.getBoolean(PREF_SHOW_NOTIFICATION, PREF_SHOW_NOTIFICATION_DEFAULT);
                if (showNotification)
                    Utils.showNotification(this);
                else
                    Utils.cancelNotification(this);


                // When the screen option is off, the notification stream volume is set to the
                // saved seekbar value, or to a Utils default derived from
                // PREF_VOLUME_PERCENT_DEFAULT; flag 0 asks for no volume UI.
                if(!screenOnToggle.isChecked()) {

                    Utils.log("MainActivity startstopservice if if option 1 off");

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    //set to default Share Prefernce Value.
                    try{
                        audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, prefs.getInt(PREF_SEEKBAR_VALUE, Utils.retVolumeDefault(audioManager, PREF_VOLUME_PERCENT_DEFAULT)), 0);

                    }catch (SecurityException e){
                        Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));

                    }


                }
                Utils.log("Main Activity, Starting Service...");
            }
        }
    }

    /**
     * Resyncs with anything changed outside the app. Rest mode is first reset to its saved value
     * and the service started. The DND filter is then read as in onWindowFocusChanged, enabled
     * states and icons are recomputed, the time label is drawn and the 30-second ticker is
     * scheduled.
     */
    @Override
    protected void onResume() {
        super.onResume();

        Utils.setChecked(restModeToggle, prefs.getBoolean(PREF_OPTION_2, false), this);
        startStopService();

        Utils.log("MainActivity on resume");

        Utils.log("has focus");

        int currentapiVersion = Build.VERSION.SDK_INT;
        int value = Utils.returnDNDStatus(getApplicationContext());
        if (currentapiVersion >= Build.VERSION_CODES.LOLLIPOP) {
            switch (value) {
                case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                    Utils.log("MA onresume DND Alarm");
                    break;
                case NotificationManager.INTERRUPTION_FILTER_ALL:
                    mSharedPreferences.edit().putBoolean(PREF_OPTION_DND, false).apply();
                    Utils.log("MA onresume DND MA All");
                    Utils.showNotification(getApplicationContext());
                    break;
                case NotificationManager.INTERRUPTION_FILTER_NONE:
                case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                    Utils.log("MA onresume DND None");
                    mSharedPreferences.edit().putBoolean(PREF_OPTION_DND, true).apply();
                    Utils.cancelNotification(getApplicationContext());
                    break;
                case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                    Utils.log("MA onresume DND Unknown");
                    break;
            }

        }

        // Each later call overwrites the switch states set by the one before it, so the final
        // enabled state comes from setEnabledOp1n2 and then the access check.
        statusDNDChanged();

        setEnabledOp1n2();

        setIconforSilentNVibrate(0);

        setOnScreenTime();

        disableIfNoNotificationAccess();

        // Each resume posts one delayed run, and onPause clears the handler, so runs do not pile
        // up across pause and resume.
        handlerScreenfied.postDelayed(runnableScreenfied, 30 * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();


        // A null token removes every pending callback and message on this handler, which stops the
        // ticker while the activity is hidden.
        handlerScreenfied.removeCallbacksAndMessages(null);
    }



    /**
     * When Utils reports that a rate prompt is due, back shows the rating dialog and the activity
     * stays open; otherwise the Helpers flag is saved and the activity finishes. None of the
     * dialog's buttons finish the activity.
     */
    @Override
    public void onBackPressed() {
        if (Utils.showRateUsNow(context)) {
            rateApp();
        } else {
            Helpers.savePressedYes(true);
            finish();
        }
    }

    /**
     * The dialog cannot be dismissed by back or by an outside touch, so one of its three buttons
     * must be chosen. Later and No Thanks both store the current time as the last prompt time, and
     * only Rate Us sets the pressed flag.
     */
    private void rateApp() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle("Your Voice Matters");
        alertDialogBuilder
                .setMessage("How are we doing? Please spare a moment to rate us. We'd really appreciate it")
                .setCancelable(false);

        alertDialogBuilder.setNegativeButton("Later", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mSharedPreferences.edit().putLong(PREF_LAST_RATE_US, System.currentTimeMillis()).apply();
            }
        });

        alertDialogBuilder.setNeutralButton("No Thanks", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mSharedPreferences.edit().putLong(PREF_LAST_RATE_US, System.currentTimeMillis()).apply();
            }
        });

        alertDialogBuilder.setPositiveButton("Rate Us",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        mSharedPreferences.edit().putBoolean(PREF_RATE_US_PRESSED, true).apply();

                        // The market scheme opens an installed store app; if none handles it,
                        // ActivityNotFoundException falls back to the web page for the same id.
                        // The flags keep the store out of this task's history and open it in a new
                        // task each time.
                        Uri uri = Uri.parse("market://details?id=" + APP_PNAME);
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        try {
                            startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + APP_PNAME)));
                        }

                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Inflates the main menu; returning true lets it be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    /**
     * The settings item is reported as handled without doing anything, and other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        return (id == R.id.action_settings) || super.onOptionsItemSelected(item);
    }
}
