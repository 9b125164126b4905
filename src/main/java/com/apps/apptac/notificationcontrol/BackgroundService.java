/*
 * Runs as a notification listener that sets the notification stream volume once a second, based on
 * the two stored options and on whether the screen is on. onStartCommand starts a Runnable that
 * reposts itself on the handler and calls detect; onDestroy removes it. onNotificationPosted
 * stores in shared preferences when a notification-triggered silent window ends, and detect reads
 * that timestamp and clears it once it has passed. The bind, unbind and listener-connected
 * callbacks keep the OPTION_2_ENABLED preference in step with whether the system has bound the
 * listener, and the UI reads that flag as the access grant.
 */
package com.apps.apptac.notificationcontrol;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;

public class BackgroundService extends NotificationListenerService {
    /**
     * Bound to the looper of the thread that constructs the service, so detect runs there;
     * onDestroy removes every callback posted to it.
     */
    Handler handler = new Handler ();
    Runnable runnable = new Runnable () {
        @Override
        public void run () {
            detect ();

            // Reposting after each run keeps detect running every 1000 ms until onDestroy clears
            // the handler.
            handler.postDelayed (this, 1000);
        }
    };

    public void detect ()
    {
        Context ctx     = getApplicationContext ();
        AudioManager audioManager = (AudioManager) getSystemService (Context.AUDIO_SERVICE);
        int maxStreamValue        = audioManager.getStreamMaxVolume (AudioManager.STREAM_NOTIFICATION);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (ctx);
        // booleans
        boolean Option_1               = prefs.getBoolean (Constants.PREF_OPTION_1, false);
        boolean Option_2               = prefs.getBoolean (Constants.PREF_OPTION_2, false);
        // -2 is the sentinel for no pending window; any other value is an epoch-millisecond end
        // time written by onNotificationPosted.
        long    Option_2_MUTED         = prefs.getLong (Constants.PREF_OPTION_2_MUTED, -2); // the time when mute shut down will intialize

        int volumeLevel                = prefs.getInt (Constants.PREF_VOLUME_LEVEL,  Constants.PREF_VOLUME_LEVEL_DEFAULT);
        // Converts the stored percentage to a stream step, rounding up: with a maximum of 7 and
        // level 75, 7 * 0.75 = 5.25 becomes 6, and level 100 gives the maximum.
        int volume = (int) Math.ceil (maxStreamValue * (volumeLevel / 100.0));
        // Stored in seconds and converted to milliseconds here, so the default 30 becomes 30000.
        int silentDuration             = prefs.getInt (Constants.PREF_SILENT_DURATION,  Constants.PREF_SILENT_DURATION_DEFAULT) * 1000;

        // Once the end time has passed, the key is removed and the local copy reset, so this pass
        // and the next notification both see no pending window.
        if (Option_2_MUTED != -2 && Option_2_MUTED < System.currentTimeMillis ()) {
            prefs.edit ().remove (Constants.PREF_OPTION_2_MUTED).apply ();
            Option_2_MUTED = -2;
        }

        boolean isScreenOn = Utils.isScreenOn (ctx);
        // Screen on: option 1 mutes the stream, otherwise option 2 restores the configured volume;
        // with neither option set the volume is left alone.
        if (isScreenOn) {
            if (Option_1) {
                Utils.changeNotificationVolume (audioManager, 0);
            }
            else if (Option_2) {
                Utils.changeNotificationVolume (audioManager, volume);
            }
        } else {
            if (Option_2) {
                // With option 2 on, the screen off and no pending window, the configured volume is
                // restored.
                if (Option_2_MUTED == -2) {
                    Utils.changeNotificationVolume (audioManager, volume);
                }
                else if (Option_2_MUTED < System.currentTimeMillis () + (silentDuration - Constants.OPTION_2_MUTE_DELAY_TIME)) {
                    Utils.changeNotificationVolume (audioManager, 0);
                }
            }
            else if (Option_1) {
                // With only option 1 on and the screen off, the configured volume is restored.
                Utils.changeNotificationVolume (audioManager, volume);
            }
        }
    }

    @Override
    public void onNotificationPosted (StatusBarNotification sbn) {
        super.onNotificationPosted (sbn);

        Context ctx = getApplicationContext ();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (ctx);
        boolean Option_2               = prefs.getBoolean (Constants.PREF_OPTION_2, false);
        long    Option_2_MUTED         = prefs.getLong (Constants.PREF_OPTION_2_MUTED, -2); // the time when mute shut down will intialize
        int silentDuration             = prefs.getInt (Constants.PREF_SILENT_DURATION, Constants.PREF_SILENT_DURATION_DEFAULT) * 1000;

        // when notification is recieved and screen is off
        if (Option_2 && !Utils.isScreenOn (ctx) && (sbn.getNotification ().sound != null || sbn.isClearable ()) && Option_2_MUTED == -2) // last condition will ensure seting time only in one call
        {
            // A notification qualifies if it has a sound or is clearable. The end time is the post
            // time plus the silent duration, by default now + 30000. commit writes synchronously,
            // so the next detect pass reads the new value.
            prefs.edit ().putLong (Constants.PREF_OPTION_2_MUTED, System.currentTimeMillis () + silentDuration).commit ();
            Utils.log ("Sound Notification recieved - " + sbn.getPackageName () + " - " + sbn.getNotification ().sound + " - " + sbn.isClearable ());
        }
        else {
            Utils.log ("Notification recieved - " + sbn.getPackageName () + " - " + sbn.getNotification ().sound + " - " + sbn.isClearable ());
        }
    }

    @Override
    public void onCreate () {
        super.onCreate ();
        Utils.log ("Service Created");
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        Context ctx = getApplicationContext ();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (ctx);

        boolean Option_1 = prefs.getBoolean (Constants.PREF_OPTION_1, false);
        boolean Option_2 = prefs.getBoolean (Constants.PREF_OPTION_2, false);
        boolean showNotification = prefs.getBoolean (Constants.PREF_SHOW_NOTIFICATION, Constants.PREF_SHOW_NOTIFICATION_DEFAULT);

        if (showNotification && (Option_1 || Option_2)) {
            Utils.showNotification (ctx);
        }

        Utils.log ("Service onStartCommand");
        // The runnable is posted only here, so detect runs only once the service has been started,
        // not when it is merely bound as a listener.
        handler.postDelayed (runnable, 1000);

        // START_STICKY asks the system to recreate the service after it is killed, which calls
        // this method again and restarts the polling.
        return START_STICKY;
    }

    @Override
    public void onListenerConnected () {
        super.onListenerConnected ();

        Context ctx = getApplicationContext ();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (ctx);
        // Both connection and bind mark the listener as granted; MainActivity and
        // SettingsTabFragment read this flag to decide whether option 2 may be turned on.
        prefs.edit ().putBoolean (Constants.PREF_OPTION_2_ENABLED, true).apply ();

        Utils.log ("Listener Connected");
    }

    @Nullable
    @Override
    public IBinder onBind (Intent mIntent) {
        IBinder mIBinder = super.onBind (mIntent);

        Context ctx = getApplicationContext ();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (ctx);
        prefs.edit ().putBoolean (Constants.PREF_OPTION_2_ENABLED, true).apply ();
        Utils.log ("On Bind");

        return mIBinder;
    }

    @Override
    public boolean onUnbind (Intent mIntent) {
        boolean mOnUnbind = super.onUnbind (mIntent);

        Context ctx = getApplicationContext ();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences (ctx);
        // Unbinding clears the flag, so the UI treats notification access as withdrawn.
        prefs.edit ().putBoolean (Constants.PREF_OPTION_2_ENABLED, false).apply ();
        Utils.log ("On Un-Bind");

        return mOnUnbind;
    }

    @Override
    public void onDestroy () {
        super.onDestroy ();

        // A null token removes every pending runnable, which stops the detect loop.
        handler.removeCallbacksAndMessages (null);

        Utils.log ("Service Stopped");
    }
}
