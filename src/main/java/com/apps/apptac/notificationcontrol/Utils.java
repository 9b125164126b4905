/*
 * Static helpers shared by the service and the screens: debug-only logging and toasts, a screen-on
 * check, notification volume changes, a running-service lookup, the ongoing status notification,
 * and switch updates that skip listeners. BackgroundService calls isScreenOn and
 * changeNotificationVolume on each poll, while MainActivity and SettingsTabFragment use the
 * notification and setChecked helpers.
 */
package com.apps.apptac.notificationcontrol;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.widget.CompoundButton;
import android.widget.Toast;

public class Utils {
    public static void log (String message)
    {
        if (Constants.DEBUG) {
            Log.d (Constants.TAG, message);
        }
    }

    public static void toast (Context context, String message)
    {
        if (Constants.DEBUG) {
            Toast.makeText (context, message, Toast.LENGTH_SHORT).show ();
        }
    }

    public static boolean isScreenOn (Context context)
    {
        boolean screenOn = true;

        // From API 20 the screen counts as on if any display reports a state other than STATE_OFF,
        // so a dozing display also counts as on; older releases ask PowerManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            DisplayManager dm = (DisplayManager) context.getSystemService (Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays ()) {
                if (display.getState () != Display.STATE_OFF) {
                    return true;
                }
            }

            return false;
        }

        else {
            PowerManager powerManager = (PowerManager) context.getSystemService (Context.POWER_SERVICE);
            screenOn = powerManager.isScreenOn ();
        }

        return screenOn;
    }

    private static void changeVolume (AudioManager audioManager, int value)
    {
        // Skips the call when the stream already has the target value, so the once-a-second poll
        // writes only on change; flags 0 shows no volume UI.
        if (audioManager.getStreamVolume (AudioManager.STREAM_NOTIFICATION) != value) {
            audioManager.setStreamVolume (AudioManager.STREAM_NOTIFICATION, value, 0);
            Utils.log ("Volume Changed to " + value);
        }
    }

    public static void changeNotificationVolume (AudioManager audioManager, int value) {
        // Older releases skip the ringer-mode check below and change the volume unconditionally.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // only touch the volume while the ringer mode is normal
            if (audioManager.getRingerMode () == AudioManager.RINGER_MODE_NORMAL) {
                changeVolume (audioManager, value);
            }
        } else {
            changeVolume (audioManager, value);
        }
    }
    public static boolean isMyServiceRunning (Class<?> serviceClass, Context context)
    {
        ActivityManager manager = (ActivityManager) context.getSystemService (Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name against every running service the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices (Integer.MAX_VALUE)) {
            if (serviceClass.getName ().equals (service.service.getClassName ())) {
                return true;
            }
        }
        return false;
    }

    public static void showNotification (Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
        // Ongoing, so the user cannot swipe it away, and tapping it opens MainActivity. The fixed
        // ID makes repeated calls replace a single notification.
        Notification notification = new Notification.Builder (context)
                .setContentTitle ("Your phone is Dingless!")
                .setSmallIcon (R.mipmap.logo)
                .setOngoing (true)
                .setContentIntent (PendingIntent.getActivity (context, 0, new Intent (context, MainActivity.class), 0))
                .build ();

        notificationManager.notify (Constants.NOTIFICATION_ID, notification);
    }

    public static void cancelNotification (Context context)
    {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService (Context.NOTIFICATION_SERVICE);
        notificationManager.cancel (Constants.NOTIFICATION_ID);
    }

    public static void setChecked (CompoundButton toggle, boolean value, CompoundButton.OnCheckedChangeListener listener)
    {
        // Removing the listener first keeps setChecked from triggering onCheckedChanged; the given
        // listener is attached again afterwards.
        toggle.setOnCheckedChangeListener (null);
        toggle.setChecked (value);
        toggle.setOnCheckedChangeListener (listener);
    }
}
