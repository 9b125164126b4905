/*
 * Static helpers for the app's sound-control features: gated debug output, screen and service
 * checks, ringer and notification-volume changes, an ongoing status notification, Do Not Disturb
 * status and preference-backed flags. Most audio and notification calls catch SecurityException
 * and show a toast from a string resource instead of throwing. Preference helpers use the default
 * SharedPreferences of the given context with keys from Constants. showNotification and
 * cancelNotification share a shown flag and notification id, so the notification is posted once
 * until it is cancelled.
 */
package com.apps.apptac.notificationcontrol.utility;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.apps.apptac.notificationcontrol.R;
import com.apps.apptac.notificationcontrol.activity.MainActivity;

public class Utils {

    /**
     * Writes under Constants.TAG only when Constants.DEBUG is true; otherwise the message is
     * dropped.
     */
    public static void log(String message) {
        if (Constants.DEBUG) {
            Log.d(Constants.TAG, message);
        }
    }

    public static void debugToast(Context context, String message) {
        if (Constants.DEBUG) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * From KitKat Watch on, the screen counts as on if any display reports a state other than
     * STATE_OFF, so dozing displays count as on; older versions use PowerManager.isScreenOn.
     */
    @SuppressWarnings("deprecation")
    public static boolean isScreenOn(Context context) {

        boolean screenOn;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            screenOn = false;
            DisplayManager dm = (DisplayManager)context.getSystemService(
                    Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    screenOn = true;
                    break;
                }
            }

        } else {
            PowerManager powerManager =
                    (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            screenOn = powerManager.isScreenOn();
        }
        return screenOn;
    }

    /**
     * Silences the ringer, then zeros the notification stream; if the first call throws
     * SecurityException the second is skipped and a toast is shown.
     */
    public static void silentAll(AudioManager audioManager) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
        } catch (SecurityException e) {
            showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().
                    getString(R.string.security_exception));
        }
    }

    /**
     * changeVolume has its own catch, so only a SecurityException from setRingerMode reaches this
     * handler.
     */
    public static void resumeRing(AudioManager audioManager, int volumeLevel) {
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            changeVolume(audioManager, volumeLevel);
        } catch (SecurityException e) {
            showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().
                    getString(R.string.security_exception));
        }
    }

    /**
     * volumeLevel is an absolute stream index, not a fraction; retVolumeDefault converts a
     * fraction into one.
     */
    public static void changeNotificationVolume(AudioManager audioManager, int volumeLevel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
            changeVolume(audioManager, volumeLevel);
            } catch (SecurityException e) {
                showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().
                        getString(R.string.security_exception));
            }
        } else {
            try {
            changeVolume(audioManager, volumeLevel);
            } catch (SecurityException e) {
                showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().
                        getString(R.string.security_exception));
            }
        }
    }

    /**
     * Skips setStreamVolume when the stream already sits at volumeLevel; flags 0 shows no volume
     * UI and plays no feedback sound.
     */
    private static void changeVolume(AudioManager audioManager, int volumeLevel) {
        try {
            if (audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) != volumeLevel) {
                audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION,
                        volumeLevel, 0);
            }
        } catch (SecurityException e) {
            showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().
                    getString(R.string.security_exception));
        }
    }
    /**
     * Scans every running service the ActivityManager reports, with Integer.MAX_VALUE lifting the
     * count limit, and compares full class names; from Android O on, getRunningServices lists only
     * the caller's own services.
     */
    public static boolean isMyServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(
                Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(
                Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Posts only if showing is allowed, the shown flag is false, and at least one of silent,
     * vibrate, option 1, option 2 or music is on. For example, with show-notification at its
     * default true and only vibrate on, it posts and sets the flag, and a second call does nothing
     * until cancelNotification clears it.
     */
    public static void showNotification(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean Option_1 = prefs.getBoolean(Constants.PREF_OPTION_1, false);
        final boolean Option_2 = prefs.getBoolean(Constants.PREF_OPTION_2, false);
        final boolean Option_4 = prefs.getBoolean(Constants.PREF_OPTION_4, false);
        final boolean vibrateOnOff = prefs.getBoolean(Constants.VIBRATE_ON_OFF, false);
        final boolean silentOnOff = prefs.getBoolean(Constants.SILENT_ON_OFF, false);

        final boolean showNotification = prefs.getBoolean(Constants.PREF_SHOW_NOTIFICATION,
                Constants.PREF_SHOW_NOTIFICATION_DEFAULT);
        final boolean shown = prefs.getBoolean(Constants.PREF_DINGLESS_NOTI_SHOWN, false);
        if (!shown && showNotification) {
            if (vibrateOnOff || silentOnOff || Option_1 || Option_2 || Option_4) {
                try {
                    Intent resultIntent = new Intent(context, MainActivity.class);
                    // Adds MainActivity's declared parent activities, so tapping the notification
                    // opens it with a back stack.
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    stackBuilder.addParentStack(MainActivity.class);
                    stackBuilder.addNextIntent(resultIntent);
                    PendingIntent resultPendingIntent =
                            stackBuilder.getPendingIntent(
                                    0,
                                    PendingIntent.FLAG_UPDATE_CURRENT
                            );
                    NotificationManager notificationManager = (NotificationManager) context
                            .getSystemService(Context.NOTIFICATION_SERVICE);
                    // Ongoing, so the user cannot swipe it away; cancelNotification removes it by
                    // id.
                    Notification notification = new Notification.Builder(context)
                            .setContentTitle("Your phone is Dingless!")
                            .setSmallIcon(R.mipmap.notification_logo)
                            .setOngoing(true)
                            .setContentIntent(resultPendingIntent)
                            .build();
                    notificationManager.notify(Constants.NOTIFICATION_ID, notification);
                    // The flag is set only after notify returns, so a SecurityException leaves it
                    // false and the next call retries.
                    prefs.edit().putBoolean(Constants.PREF_DINGLESS_NOTI_SHOWN, true).apply();
                } catch (SecurityException e) {
                    showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources()
                            .getString(R.string.security_exception));
                }
            }
        }
    }

    /**
     * Cancels by the shared id and clears the shown flag so showNotification can post again.
     */
    public static void cancelNotification(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(Constants.NOTIFICATION_ID);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            prefs.edit().putBoolean(Constants.PREF_DINGLESS_NOTI_SHOWN, false).apply();
        } catch (SecurityException e) {
            showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources()
                    .getString(R.string.security_exception));
        }
    }

    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Detaches the listener while setting the state so this programmatic change does not fire it,
     * then attaches the given listener.
     */
    public static void setChecked(CompoundButton toggle, boolean option,
                                  CompoundButton.OnCheckedChangeListener listener) {
        toggle.setOnCheckedChangeListener(null);
        toggle.setChecked(option);
        toggle.setOnCheckedChangeListener(listener);
    }

    /**
     * Reports the interruption filter only from Android M on and only with notification policy
     * access; every other path, including filter values outside the five listed, returns -1.
     */
    public static int returnDNDStatus(Context context) {
        NotificationManager notificationManager =
                (NotificationManager)
                        context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && notificationManager.isNotificationPolicyAccessGranted()) {
            int statusDND = notificationManager.getCurrentInterruptionFilter();
            switch (statusDND) {
                case NotificationManager.INTERRUPTION_FILTER_ALL:
                    return NotificationManager.INTERRUPTION_FILTER_ALL;
                case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                    return NotificationManager.INTERRUPTION_FILTER_ALARMS;
                case NotificationManager.INTERRUPTION_FILTER_NONE:
                    return NotificationManager.INTERRUPTION_FILTER_NONE;
                case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                    return NotificationManager.INTERRUPTION_FILTER_PRIORITY;
                case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                    return NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                Settings.Global.getInt(
                        context.getContentResolver(),
                        "zen_mode");
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }
        return -1;

    }

    /**
     * Derives the combined vibrate flag, true if any of the three sub-options is set, stores it
     * under PREF_OPTION_3 and returns it.
     */
    public static boolean putOp3(Context context) {
        boolean value = false;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean op3_1 = prefs.getBoolean(Constants.PREF_OPTION_3_1, false);
        final boolean op3_2 = prefs.getBoolean(Constants.PREF_OPTION_3_2, false);
        final boolean op3_4 = prefs.getBoolean(Constants.PREF_OPTION_3_4, false);
        if (op3_1 || op3_2 || op3_4) {
            value = true;
        }
        prefs.edit().putBoolean(Constants.PREF_OPTION_3, value).apply();
        return value;
    }

    /**
     * Multiplies the maximum notification volume by percent and truncates toward zero: a maximum
     * of 7 at 0.75 gives 5.25, returned as 5. If the lookup throws SecurityException, 7 is
     * returned.
     */
    public static int retVolumeDefault(AudioManager audioManager, float percent) {
        int volumeNoti = 7;
        try {
             volumeNoti = (int) (audioManager.getStreamMaxVolume
                    (AudioManager.STREAM_NOTIFICATION) * percent);
        } catch (SecurityException e) {
            showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().
                    getString(R.string.security_exception));
        }
        return volumeNoti;
    }

    /**
     * True until setRunningFirstTimeFalse stores false under the same key.
     */
    public static boolean runningFirstTime(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPreferences.getBoolean(Constants.PREF_FIRST_TIME, true);
    }
    public static void setRunningFirstTimeFalse(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putBoolean(Constants.PREF_FIRST_TIME, false).apply();
    }

    public static void setLastRateUsTime(Context context, long rateUs) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit().putLong(Constants.PREF_LAST_RATE_US, rateUs).apply();
    }

    /**
     * Once rate-us was pressed this is always false. Otherwise a missing last time defaults to
     * now, giving 0 elapsed and false; a last time 50 hours ago gives 180,000,000 ms, above the
     * 172,800,000 ms limit, so true.
     */
    public static boolean showRateUsNow(Context context) {
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean rateUsPressed = sharedPreferences.getBoolean(Constants.PREF_RATE_US_PRESSED, false);
        if (rateUsPressed) {
            return false;
        } else {
            long lastTime = sharedPreferences.getLong(Constants.PREF_LAST_RATE_US, System.currentTimeMillis());
            return ((System.currentTimeMillis() - lastTime) > Constants.MILISECOND_48_HRS);
        }
    }

    public static boolean isMusicPlaying(AudioManager audioManager) {
        return audioManager.isMusicActive();
    }

    /**
     * Policy access cannot be checked below Android M, so false is returned there.
     */
    public static boolean isNotificationAccessGranted(Context context) {
        final NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean isNotificaitonAccessGranted;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            isNotificaitonAccessGranted = notificationManager.isNotificationPolicyAccessGranted();
        } else {
            isNotificaitonAccessGranted = false;
        }
        return isNotificaitonAccessGranted;
    }

}
