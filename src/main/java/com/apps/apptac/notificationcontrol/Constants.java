/*
 * Holds the shared preference keys, their defaults, and the fixed IDs and timings used across the
 * service, the screens and Utils.
 */
package com.apps.apptac.notificationcontrol;

public class Constants {
    /**
     * While false, Utils.log and Utils.toast do nothing.
     */
    public static boolean DEBUG                          = false;
    public static String  TAG                            = "MyTag";
    public static int     OPEN_SETTINGS_REQUEST_CODE     = 123;
    public static String  PREF_OPTION_1                  = "OPTION_1";
    public static String  PREF_OPTION_2                  = "OPTION_2";
    public static String  PREF_OPTION_2_MUTED            = "OPTION_2_MUTED";
    public static String  PREF_OPTION_2_ENABLED          = "OPTION_2_ENABLED";
    public static String  PREF_SILENT_DURATION           = "PREF_SILENT_DURATION";
    public static String  PREF_VOLUME_LEVEL              = "PREF_VOLUME_LEVEL";
    public static String  PREF_SHOW_NOTIFICATION         = "PREF_SHOW_NOTIFICATION";
    /**
     * In seconds; BackgroundService multiplies it by 1000.
     */
    public static int     PREF_SILENT_DURATION_DEFAULT   = 30;
    /**
     * Percent of the notification stream maximum.
     */
    public static int     PREF_VOLUME_LEVEL_DEFAULT      = 100;
    public static boolean PREF_SHOW_NOTIFICATION_DEFAULT = true;
    /**
     * Shared by showNotification and cancelNotification, so each call replaces or removes the same
     * notification.
     */
    public static int     NOTIFICATION_ID                = 9999;
    public static int     OPTION_2_MUTE_TIME             = 10000;
    /**
     * Milliseconds after a notification before detect mutes the stream.
     */
    public static int     OPTION_2_MUTE_DELAY_TIME       = 2000;
}
