package com.apps.apptac.notificationcontrol.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.widget.ImageButton;
import android.widget.RemoteViews;

import com.apps.apptac.notificationcontrol.R;
import com.apps.apptac.notificationcontrol.service.BGServiceAudio;
import com.apps.apptac.notificationcontrol.utility.Constants;
import com.apps.apptac.notificationcontrol.utility.Helpers;
import com.apps.apptac.notificationcontrol.utility.Utils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public class DinglessWidget extends AppWidgetProvider {

    static final String tag = "SILENT";
    static ImageButton imageButton;


    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int [] appWidgetIds) {
        Utils.log("updateAppWidget");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.dingless_widget);

        SharedPreferences sp = Helpers.getPreferenceManager();
        boolean firstTime = sp.getBoolean(Constants.DINGLESS_WIDGET_FIRST_TIME,true);
        boolean isSilentOn = sp.getBoolean(Constants.SILENT_ON_OFF, false);
        boolean fromMainActivity = sp.getBoolean(Constants.WIDGET_SILENT_MAIN_ACTIVITY, false);
        // The first update after adding the widget, and an update that is not a tap (onReceive
        // sets the flag), only redraw the click handler and leave the silent state and
        // preferences as they are apart from clearing these two flags.
        if (firstTime || fromMainActivity) {
            // No Change to widget appearance first time when widget added or configure called from
            // main activity
            Utils.log("Dingless Widget updateAppWidget firsttime || fromMA, so do nothing to widget");
            if (firstTime) {
                sp.edit().putBoolean(Constants.DINGLESS_WIDGET_FIRST_TIME, false).apply();
            }
            // Cleared on every pass through this branch so the next tap toggles normally.
            sp.edit().putBoolean(Constants.WIDGET_SILENT_MAIN_ACTIVITY, false).apply();

        } else {
            AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);

            // Turning silent on here only records the state and draws red; the ringer itself is
            // changed by BGServiceAudio, started below.
            if (!isSilentOn) {
                Utils.log("DW, if off, it is turned on now");
                //silent was not on, so now It is turned on
                sp.edit().putBoolean(Constants.PREF_WIDGET_TURNED_ON, true).apply();
                sp.edit().putBoolean(Constants.SILENT_ON_OFF, true).apply();
                views.setImageViewResource(R.id.appwidget_imagebutton, R.drawable.red);
                views.setTextViewText(R.id.appwidget_text, context.getResources().getString(R.string.widget_driving_on));

                // The start time is kept only when the timer setting is on, and removed under the
                // same condition when the widget turns silent off.
                if (sp.getBoolean(Constants.PREF_WIDGET_TIMER_SETTING, false)) {
                    sp.edit().putLong(Constants.PREF_WIDGET_START_TIME,System.currentTimeMillis()).apply();
                }

            } else {
                // silent was previously on, it could have been turned on from widget or from main app
                //lets check which one has turned it on
                if (sp.getBoolean(Constants.PREF_WIDGET_TURNED_ON, false)) {
                    //widget was responsible for turning on silent mode.
                    //So now it should be turned off
                    Utils.log("DW, if silent and widget on, it is turned off now");
                    sp.edit().putBoolean(Constants.PREF_WIDGET_TURNED_ON, false).apply();

                    if (sp.getBoolean(Constants.PREF_WIDGET_TIMER_SETTING, false)) {
                        sp.edit().remove(Constants.PREF_WIDGET_START_TIME).apply();
                    }
                    sp.edit().putBoolean(Constants.SILENT_ON_OFF, false).apply();
                    sp.edit().putBoolean(Constants.PREF_OPTION_3_CHANGED, false).apply();

                    // Turning off restores the normal ringer directly instead of leaving it to the
                    // service.
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    views.setImageViewResource(R.id.appwidget_imagebutton, R.drawable.green);
                    views.setTextViewText(R.id.appwidget_text,context.getResources().getString(R.string.widget_driving_off));
                    Utils.cancelNotification(context);
                } else {
                    Utils.showToast(context,"Dingless already on Silent Mode. ");
                }
            }
            // Started in both on and off cases, including when the toast path changed nothing.
            Intent intent = new Intent(context, BGServiceAudio.class);
            context.startService(intent);
        }


        // Each tap sends the toggle broadcast, which re-enters onUpdate, toggles the silent state
        // once and redraws all the widgets.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, toggleIntent(context), PendingIntent.FLAG_UPDATE_CURRENT);

        // Attach an on-click listener to the button
        views.setOnClickPendingIntent(R.id.appwidget_imagebutton, pendingIntent);

        // Instruct the widget manager to update every widget
        appWidgetManager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * An ACTION_APPWIDGET_UPDATE broadcast to this provider with every placed widget's id and the
     * toggle extra that onReceive looks for.
     */
    public static Intent toggleIntent(Context context) {
        Intent intent = new Intent(context, DinglessWidget.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, DinglessWidget.class)));
        intent.putExtra(Constants.WIDGET_TOGGLE, true);
        return intent;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Utils.log("onUpdate");

        SharedPreferences sp = Helpers.getPreferenceManager();
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            Answers.getInstance().logCustom(new CustomEvent("If widget pressed"));
            Utils.log("Dingless Widget onUpdate for : " + appWidgetId);
            // Only the last id in the array is kept, so with several widgets the stored id is
            // whichever was updated last.
            sp.edit().putInt(Constants.DINGLESS_WIDGET_ID,appWidgetId).apply();
        }
        // One update toggles once and draws the result on all the widgets it names.
        updateAppWidget(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only a tap, or the service's timer, carries the toggle extra. Any other update, such as
        // the one the system sends after a reboot, only redraws.
        Helpers.getPreferenceManager().edit().putBoolean(Constants.WIDGET_SILENT_MAIN_ACTIVITY,
                !intent.getBooleanExtra(Constants.WIDGET_TOGGLE, false)).apply();
        super.onReceive(context, intent);
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first widget is created
        Utils.log("onEnabled");
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last widget is disabled
        Utils.log("onDisabled");
        SharedPreferences sp = Helpers.getPreferenceManager();
        // Resetting the flag makes the next widget added skip its first toggle, as in
        // updateAppWidget.
        sp.edit().putBoolean(Constants.DINGLESS_WIDGET_FIRST_TIME, true).apply();
    }
}
