/*
 * Polls device state on five self-rescheduling Handler loops and adjusts the ringer mode and the
 * notification and ring volumes through Utils, according to flags read from the default
 * SharedPreferences on every tick. detect() chooses the ringer and volume from screen state, Do
 * Not Disturb, call state and the options. detectDND copies the system interruption filter into
 * prefs, detectMusic handles music playback, detectWidget ends a timed widget mode, and
 * detectOnScreenTime adds up daily screen-on time. onNotificationPosted starts an Option 2 mute
 * period that detect() later reads and clears. The call state listener keeps callState, which
 * detect and detectWidget check. onStartCommand starts the loops and onDestroy stops them.
 */
package com.apps.apptac.notificationcontrol.service;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.apps.apptac.notificationcontrol.R;
import com.apps.apptac.notificationcontrol.utility.AppGlobals;
import com.apps.apptac.notificationcontrol.utility.Constants;
import com.apps.apptac.notificationcontrol.utility.Utils;
import com.apps.apptac.notificationcontrol.widget.DinglessWidget;

import org.joda.time.DateTime;

/**
 * Every Handler is built with the no-argument constructor during construction, so all runnables,
 * including the delayed music runnables, run on the thread that created the service, the main
 * thread, and never overlap one another.
 */
public class BGServiceAudio extends NotificationListenerService {

  /**
   * Assigned only in detectDND; the other methods read prefs through their own locals.
   */
  private SharedPreferences mSharedPreferences;

  private TelephonyManager telephonyManager;
  private CallStateListener callStateListener;
  /**
   * Last call state seen by the listener, seeded in onCreate; detect and detectWidget change
   * nothing while it is CALL_STATE_RINGING.
   */
  private int callState;

  Handler handler = new Handler();
  Handler handlerDND = new Handler();
  Handler handlerMusic = new Handler();
  Handler handlerWidget = new Handler();
  Handler handlerOnScreenTime = new Handler();

  /**
   * The listener is created here but registered only in onCreate, once the TelephonyManager is
   * available.
   */
  public BGServiceAudio() {
    callStateListener = new CallStateListener();
  }

  /**
   * The next run is posted when detect() finishes, so the real period is 2500 ms plus the run
   * time, and the loop runs until onDestroy removes it.
   */
  Runnable runnable = new Runnable() {
    @Override
    public void run() {
      detect();

      //Run every 2500 milliseconds
      handler.postDelayed(this, 2500);
    }
  };
  /**
   * The fastest loop, so the PREF_OPTION_DND flag that detect() and onNotificationPosted read is
   * at most about half a second old.
   */
  Runnable runnableDND = new Runnable() {
    @Override
    public void run() {
      detectDND();

      //Run every 500 milliseconds
      handlerDND.postDelayed(this, 500);
    }
  };

  Runnable runnableMusic = new Runnable() {
    @Override
    public void run() {
      detectMusic();

      //Run every 2500 milliseconds
      handlerMusic.postDelayed(this, 2500);
    }
  };

  Runnable runnableWidget = new Runnable() {
    @Override
    public void run() {
      detectWidget();

      //Run every 1000 milliseconds
      handlerWidget.postDelayed(this, 1000);
    }
  };

  Runnable runnableOnScreenTime = new Runnable() {
    @Override
    public void run() {

      detectOnScreenTime();

      //Run every 1000 milliseconds
      handlerOnScreenTime.postDelayed(this, 1000);
    }
  };

  /**
   * Runs every 2.5 s and sets the ringer mode and volumes. Silent mode comes first, then vibrate,
   * and the remaining rules run only while the phone is not ringing, split by widget mode, screen
   * on and screen off.
   */
  public void detect() {

    Context ctx = getApplicationContext();
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    boolean Option_1 = prefs.getBoolean(Constants.PREF_OPTION_1, false);
    boolean Option_2 = prefs.getBoolean(Constants.PREF_OPTION_2, false);
    boolean Option_4 = prefs.getBoolean(Constants.PREF_OPTION_4, false);
    boolean Option_3_1 = prefs.getBoolean(Constants.PREF_OPTION_3_1, false);
    boolean Option_3_2 = prefs.getBoolean(Constants.PREF_OPTION_3_2, false);
    boolean Option_3_Changed = prefs.getBoolean(Constants.PREF_OPTION_3_CHANGED, false);
    boolean showDinglessNoti = prefs.getBoolean(Constants.PREF_SHOW_NOTIFICATION, Constants.PREF_SHOW_NOTIFICATION_DEFAULT);
    boolean vibrateOnOff = prefs.getBoolean(Constants.VIBRATE_ON_OFF, false);
    boolean silentOnOff = prefs.getBoolean(Constants.SILENT_ON_OFF, false);
    boolean dModeOnOff = prefs.getBoolean(Constants.PREF_WIDGET_TURNED_ON, false);
    boolean Option_DND = prefs.getBoolean(Constants.PREF_OPTION_DND, false);
    boolean screenOn2Off = prefs.getBoolean(Constants.PREF_SCREENSTATECHANGED, true);


    int PREV_DND = prefs.getInt(Constants.PREF_PREV_DND, -1);
    // -2 means that no Option 2 mute period is running; onNotificationPosted starts one only when
    // it reads this value.
    long Option_2_MUTED = prefs.getLong(Constants.PREF_OPTION_2_MUTED, -2);

    int volumeDingless = prefs.getInt(Constants.PREF_SEEKBAR_VALUE, Utils.retVolumeDefault(audioManager, Constants.PREF_SEEKBAR_PERCENT_DEFAULT));
    int volume = prefs.getInt(Constants.PREF_VOLUME_LEVEL, Utils.retVolumeDefault(audioManager, Constants.PREF_VOLUME_PERCENT_DEFAULT));
    // Stored in seconds and converted to milliseconds, so a stored 30 becomes 30000.
    int silentDuration = prefs.getInt(Constants.PREF_SILENT_DURATION, Constants.PREF_SILENT_DURATION_DEFAULT) * 1000;

    boolean screenOn;

    // Called on every tick while any of these modes is on and the preference allows it.
    if ((vibrateOnOff || silentOnOff || Option_1 || Option_2 || Option_4) && showDinglessNoti) {
      Utils.showNotification(ctx);
    }

    //the mute period started in onNotificationPosted() has expired, reset it
    if (!Option_DND && Option_2_MUTED != -2 && Option_2_MUTED < System.currentTimeMillis()) {

      // Clearing RINGED and SOUND_NOTI_POSTED lets the screen-off branch ring again on the next
      // notification, and resetting the local means the rest of this tick sees no period.
      prefs.edit().remove(Constants.PREF_OPTION_2_MUTED).apply();
      prefs.edit().putBoolean(Constants.PREF_OPTION_2_RINGED, false).apply();
      prefs.edit().putBoolean(Constants.PREF_OPTION_2_SOUND_NOTI_POSTED, false).apply();
      Option_2_MUTED = -2;
    }

    screenOn = Utils.isScreenOn(ctx);

    // Silent mode wins only when widget mode is off; with both on, control falls through to the
    // vibrate check and then to the widget mode branch below.
    if (silentOnOff && !dModeOnOff) {
      Utils.log("BGS detect() if silent mode");
      // The platform throws SecurityException when the app lacks Do Not Disturb access, so the
      // user is told by a toast and the loop keeps running.
      try {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
      } catch (SecurityException e) {
        Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));
      }
    } else if (vibrateOnOff) {
      try {
        audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
      } catch (SecurityException e) {
        Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));
      }
    } else if (callState != TelephonyManager.CALL_STATE_RINGING) {
      if (dModeOnOff) {
        try {
          audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        } catch (SecurityException e) {
          Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));
        }
      } else if (screenOn) {
        // With DND on, nothing is changed while the screen is on.
        if (!Option_DND) {
          // The screen-off branch writes false on each of its ticks; this local still holds that
          // old value, so the test below can tell the first screen-on tick after the screen was
          // off.
          if (!screenOn2Off) {
            Utils.log("BGS screen on dnd off screenon2off false");
            prefs.edit().putBoolean(Constants.PREF_SCREENSTATECHANGED, true).apply();
          }

          if (Option_1) {
            Utils.changeNotificationVolume(audioManager, 0);

            Utils.log("BGS screen on op3changed " + Option_3_1 + "" + Option_3_Changed + "" + screenOn2Off);
            // With Option_3_1 on, silentAll runs once when CHANGED is false and then sets it true
            // to stop repeats, and it also runs again on the first screen-on tick after a
            // screen-off tick.
            if ((!Option_3_Changed && Option_3_1) || (!Option_DND && Option_3_1 && !screenOn2Off)) {
              Utils.silentAll(audioManager);
              Utils.log("BGS, Option 3 ");
              prefs.edit().putBoolean(Constants.PREF_OPTION_3_CHANGED, true).apply();
              prefs.edit().putBoolean(Constants.PREF_DND_SETTINGS_CHANGED, false).apply();
            }
          } else if (Option_2 && Option_3_2) {
            Utils.resumeRing(audioManager, volumeDingless);
          }
        }
      } else if (!Option_DND) {

        // Nothing is done here; while music plays under Option 4, detectMusic sets the volumes.
        if (Option_4 && Utils.isMusicPlaying(audioManager)) {

        } else {
          if (Option_2) {

            boolean Option_2_Ringed = prefs.getBoolean(Constants.PREF_OPTION_2_RINGED, false);

            Utils.log("BGS screen off option 2 " + Option_2_MUTED + " " + volumeDingless);
            // Until a notification is flagged by onNotificationPosted, the sound is restored on
            // every tick; once it is flagged, RINGED is set and later ticks take the mute branch.
            if (!Option_2_Ringed) {
              Utils.log("BGS screen off op2 ring");
              Utils.resumeRing(audioManager, volumeDingless);
              Utils.changeNotificationVolume(audioManager, volumeDingless);

              //once a notification has been posted through onNotificationPosted,
              //OPTION_2_RINGED is set to true
              if (prefs.getBoolean(Constants.PREF_OPTION_2_SOUND_NOTI_POSTED, false)) {
                prefs.edit().putBoolean(Constants.PREF_OPTION_2_RINGED, true).apply();
              }
            } else if (Option_2_Ringed && Option_2_MUTED < (System.currentTimeMillis() + (silentDuration - Constants.OPTION_2_MUTE_DELAY_TIME))) {
              Utils.log("BGS screen off op2 no ring");
              if (Option_3_2) {
                Utils.silentAll(audioManager);
              } else {
                Utils.changeNotificationVolume(audioManager, 0);
              }
            }
          } else if (Option_1) {
            // Option 1 gives back the chosen notification volume while the screen is off, and
            // option 3_1 restores the ring too.
            Utils.changeNotificationVolume(audioManager, volumeDingless);

            if (Option_3_1) {
              Utils.log("BGS off screen op3_1");
              Utils.resumeRing(audioManager, volumeDingless);
            }
          }
        }

        // Marks this tick as screen off; the screen-on branch reads it on its next tick to spot
        // the change.
        prefs.edit().putBoolean(Constants.PREF_SCREENSTATECHANGED, false).apply();
      }
    }
  }

  /**
   * Polled every 500 ms. Below Android M, statusDND stays 0 and nothing is written; otherwise the
   * value from Utils.returnDNDStatus is matched against the NotificationManager interruption
   * filter constants.
   */
  public void detectDND() {
    mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    boolean Option_3_1 = mSharedPreferences.getBoolean(Constants.PREF_OPTION_3_1, false);
    int statusDND = 0;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      statusDND = Utils.returnDNDStatus(this.getApplicationContext());

      switch (statusDND) {
        case NotificationManager.INTERRUPTION_FILTER_ALL:
          //DND is turned off
          mSharedPreferences.edit().putBoolean(Constants.PREF_OPTION_DND, false).apply();
          // The previous filter is read before PREF_PREV_DND is overwritten at the end. The
          // first-run default of -1 matches neither branch below.
          int val = mSharedPreferences.getInt(Constants.PREF_PREV_DND, -1);

          //if previous was alarms only and option 3 is true
          if (val == NotificationManager.INTERRUPTION_FILTER_ALARMS && Option_3_1) {
            mSharedPreferences.edit().putBoolean(Constants.PREF_OPTION_3_CHANGED, true).apply();
          } else if (val == NotificationManager.INTERRUPTION_FILTER_NONE ||
                val == NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
            //if previous was total silence or priority only
            Utils.log("BGS ALL else ");
            mSharedPreferences.edit().putBoolean(Constants.PREF_OPTION_3_CHANGED, false).apply();
          }

          Utils.showNotification(this.getApplicationContext());
          break;
        // Priority has no break and falls into the NONE case, so both filters set the DND flags
        // and cancel the notification.
        case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
          Utils.log("BGS DND Priority");
        case NotificationManager.INTERRUPTION_FILTER_NONE:
          Utils.log("BGS DND None");
          mSharedPreferences.edit().putBoolean(Constants.PREF_OPTION_DND, true).apply();
          mSharedPreferences.edit().putBoolean(Constants.PREF_DND_SETTINGS_CHANGED, true).apply();
          Utils.cancelNotification(this.getApplicationContext());
          break;
        // Alarms-only leaves PREF_OPTION_DND as it was and only logs.
        case NotificationManager.INTERRUPTION_FILTER_ALARMS:
          Utils.log("BGS DND Alarm");
          break;

        default:

          break;
      }
      // Stored for every status, the default case included, so the next run can tell which filter
      // it is leaving.
      mSharedPreferences.edit().putInt(Constants.PREF_PREV_DND, statusDND).apply();
    }
  }

  //Lowers notification volume while music plays and restores it after music stops.
  public void detectMusic() {
    Context context = getApplicationContext();
    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    boolean op1, op2, op4,
          screenOn, vibrateOnOff, silentOnOff,
          op3_4;
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    op1 = prefs.getBoolean(Constants.PREF_OPTION_1, false);
    op2 = prefs.getBoolean(Constants.PREF_OPTION_2, false);
    op4 = prefs.getBoolean(Constants.PREF_OPTION_4, false);
    vibrateOnOff = prefs.getBoolean(Constants.VIBRATE_ON_OFF, false);
    silentOnOff = prefs.getBoolean(Constants.SILENT_ON_OFF, false);
    op3_4 = prefs.getBoolean(Constants.PREF_OPTION_3_4, false);

    boolean op3_1 = prefs.getBoolean(Constants.PREF_OPTION_3_1, false);
    boolean op3_2 = prefs.getBoolean(Constants.PREF_OPTION_3_2, false);


    screenOn = Utils.isScreenOn(context);
    int volumeDingless = prefs.getInt(Constants.PREF_SEEKBAR_VALUE, Utils.retVolumeDefault(audioManager, Constants.PREF_SEEKBAR_PERCENT_DEFAULT));


    // MUSIC_PLAYED is set on every playing tick, so the restore branch below runs once, on the
    // first tick after playback stops.
    if (Utils.isMusicPlaying(audioManager)) {
      prefs.edit().putBoolean(Constants.PREF_MUSIC_PLAYED, true).apply();
      if (screenOn) {
        // With the screen on, Option 4 acts only when option 1, silent and vibrate are all off;
        // the screen-off branch does not check them.
        if (!op1 && !silentOnOff && !vibrateOnOff) {
          if (op4) {
            //for custom set up
            // The change is posted 5 seconds ahead instead of sleeping, so the looper and the other
            // runnables keep running. It is skipped if music has stopped by then, as the restore
            // below has run or will run.
            handlerMusic.postDelayed(new Runnable() {
              @Override
              public void run() {
                // A new runnable is posted on each playing tick, so with a 2500 ms tick two or
                // three can be pending at once; each checks playback again before acting.
                if (!Utils.isMusicPlaying(audioManager)) {
                  return;
                }
                if (op3_4) {
                  Utils.silentAll(audioManager);
                } else {
                  Utils.changeNotificationVolume(audioManager, 0);
                }
              }
            }, 5000);
          }
        }
      } else {
        if (op4) {
          if (op3_4) {
            //silent all
            Utils.log("BGS MD music on screen off op4 op3_4 silent vibrate ");
            Utils.silentAll(audioManager);
          } else {
            Utils.log("BGS MD music on screen off op4 silent");
            Utils.changeNotificationVolume(audioManager, 0);
          }
        }
      }
    } else if (prefs.getBoolean(Constants.PREF_MUSIC_PLAYED, false)) {
      Utils.log("Music was active ");
      prefs.edit().putBoolean(Constants.PREF_MUSIC_PLAYED, false).apply();
      if (!op1 && !silentOnOff && !vibrateOnOff) {
        if (op4) {
          Utils.log("wasPlaying and op4 true");
          if (op3_4) {
            Utils.resumeRing(audioManager, volumeDingless);
          } else {
            Utils.changeNotificationVolume(audioManager, volumeDingless);
          }
        }
      }
    }
  }

  /**
   * Checked every second. When widget mode runs with its timer and start time plus chosen duration
   * has passed, it sends the widget's toggle broadcast.
   */
  public void detectWidget() {
    Context ctx = getApplicationContext();
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);

    if (callState == TelephonyManager.CALL_STATE_RINGING) {
      Utils.log("BGS detectWidget callstate Ringing");
    } else {
      boolean timerEnabled = pref.getBoolean(Constants.PREF_WIDGET_TURNED_ON, false) &&
            pref.getBoolean(Constants.PREF_WIDGET_TIMER_SETTING, false);

      if (timerEnabled) {
        long startTime = pref.getLong(Constants.PREF_WIDGET_START_TIME, 0);
        long timePicked = pref.getLong(Constants.PREF_WIDGET_CHOSEN_TIME, 0);

        // A zero start time or duration counts as unset. For example, start 1,000,000 and duration
        // 900,000 fire on the first tick at or after 1,900,000.
        if (startTime != 0 && timePicked != 0 && System.currentTimeMillis() >= startTime + timePicked) {
          Utils.log("BGS Widget Times Up");
          // The widget's toggle broadcast turns driving mode off and redraws every placed
          // instance.
          sendBroadcast(DinglessWidget.toggleIntent(this));
        }
      }
    }
  }

  /**
   * Runs every second and adds each screen-on interval to a daily total in PREF_ON_SCREEN_TIME, in
   * milliseconds.
   */
  public void detectOnScreenTime() {
    Context context = getApplicationContext();
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

    int date = DateTime.now().getDayOfYear();
    int hour = DateTime.now().getHourOfDay();
    int min = DateTime.now().getMinuteOfHour();
    int sec = DateTime.now().getSecondOfMinute();

    // Day of year runs from 1 to 366, so the stored default 0 never matches and the first run
    // resets the total.
    int currentDate = sharedPref.getInt(Constants.PREF_SCREENFIED_CURRENT_DATE, 0);

    //reset the daily on-screen time when the day changes or right after midnight
    if (date != currentDate || (hour == 0 && min == 0 && sec <= 10)) {
      Utils.log("BGS onscreen DateTime hour and minute equal 0 of the day");
      sharedPref.edit().putLong(Constants.PREF_ON_SCREEN_TIME, 0).apply();

      sharedPref.edit().putInt(Constants.PREF_SCREENFIED_CURRENT_DATE, date).apply();
    }

    boolean screenOn = Utils.isScreenOn(context);
    // This flag is true while a screen-on interval is open, that is, after its start time has been
    // stored.
    boolean startCount = sharedPref.getBoolean(Constants.PREF_ON_SCREEN_TIME_OFF, false);

    if (screenOn && !startCount) {
      sharedPref.edit().putBoolean(Constants.PREF_ON_SCREEN_TIME_OFF, true).apply();
      sharedPref.edit().putLong(Constants.PREF_ON_SCREEN_TIME_START, System.currentTimeMillis()).apply();
      Utils.log("BGS OnScreenTime if" + System.currentTimeMillis());
    } else if (!screenOn && startCount) {
      sharedPref.edit().putBoolean(Constants.PREF_ON_SCREEN_TIME_OFF, false).apply();
      long startTime = sharedPref.getLong(Constants.PREF_ON_SCREEN_TIME_START, 0);
      if (startTime != 0) {
        // For example, a start of 10,000 and screen off seen at 70,000 add 60,000 ms. Because the
        // loop polls, each end is up to a second late.
        long elapsedTime = System.currentTimeMillis() - startTime;

        long totalElapsedtime = sharedPref.getLong(Constants.PREF_ON_SCREEN_TIME, 0);
        totalElapsedtime += elapsedTime;
        sharedPref.edit().putLong(Constants.PREF_ON_SCREEN_TIME, totalElapsedtime).apply();
        Utils.log("BGS OnScreenTime else" + System.currentTimeMillis() + "  elapsed:" + elapsedTime);
      }
    }
  }

  /**
   * Starts an Option 2 mute period when a notification arrives while DND is off, the screen is off
   * and no ring has been recorded yet.
   */
  @Override
  public void onNotificationPosted(StatusBarNotification sbn) {

    Context ctx = getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    boolean Option_2_Ringed = prefs.getBoolean(Constants.PREF_OPTION_2_RINGED, false);
    boolean Option_DND = prefs.getBoolean(Constants.PREF_OPTION_DND, false);
    boolean Option_2 = prefs.getBoolean(Constants.PREF_OPTION_2, false);
    long Option_2_MUTED = prefs.getLong(Constants.PREF_OPTION_2_MUTED, -2);
    int silentDuration = prefs.getInt(Constants.PREF_SILENT_DURATION, Constants.PREF_SILENT_DURATION_DEFAULT) * 1000;

    if (!Option_DND && Option_2 && !Option_2_Ringed && !Utils.isScreenOn(ctx)) {

      // Only notifications that carry a sound or can be cleared start the period.
      if (sbn.getNotification().sound != null || sbn.isClearable()) {
        // A period already running is not extended by later notifications; detect() clears it back
        // to -2 once it has passed.
        if (Option_2_MUTED == -2) {

          //start the mute period; detect() resets it once it has expired
          Option_2_MUTED = System.currentTimeMillis() + silentDuration;
          prefs.edit().putLong(Constants.PREF_OPTION_2_MUTED, Option_2_MUTED).apply();

          prefs.edit().putBoolean(Constants.PREF_OPTION_2_SOUND_NOTI_POSTED, true).apply();

        }
      }
    }
  }

  @Override
  public void onNotificationRemoved(StatusBarNotification sbn) {
    super.onNotificationRemoved(sbn);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // Seeds callState so the loops see the current state before the first callback arrives.
    callState = telephonyManager.getCallState();
    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    Utils.log("Service Created");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Context ctx = getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);

    boolean Option_1 = prefs.getBoolean(Constants.PREF_OPTION_1, false);
    boolean Option_2 = prefs.getBoolean(Constants.PREF_OPTION_2, false);
    boolean showNotification = prefs.getBoolean(Constants.PREF_SHOW_NOTIFICATION, Constants.PREF_SHOW_NOTIFICATION_DEFAULT);

    if (showNotification) {
      if (Option_1 || Option_2) {
        Utils.showNotification(ctx);
      }
    }

    Utils.log("Service onStartCommand");
    // Each loop starts after 1 s and then reschedules itself. A repeated onStartCommand first
    // removes the pending copy of each runnable, so only one of each loop runs.
    handlerDND.removeCallbacks(runnableDND);
    handlerDND.postDelayed(runnableDND, 1000);
    handler.removeCallbacks(runnable);
    handler.postDelayed(runnable, 1000);

    handlerMusic.removeCallbacks(runnableMusic);
    handlerMusic.postDelayed(runnableMusic, 1000);
    handlerWidget.removeCallbacks(runnableWidget);
    handlerWidget.postDelayed(runnableWidget, 1000);
    handlerOnScreenTime.removeCallbacks(runnableOnScreenTime);
    handlerOnScreenTime.postDelayed(runnableOnScreenTime, 1000);
    // START_STICKY asks the system to restart the service after it is killed; the intent is not
    // read here, so a null redelivery is harmless.
    return START_STICKY;
  }

  @Override
  public void onListenerConnected() {
    super.onListenerConnected();
    Context ctx = getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    prefs.edit().putBoolean(Constants.PREF_OPTION_2_ENABLED, true).apply();
    Utils.log("Listener Connected");

  }

  @Override
  public void onListenerDisconnected() {
    Utils.log("BGS On Listener Disconnected");
    super.onListenerDisconnected();
  }

  @Nullable
  @Override
  public IBinder onBind(Intent mIntent) {
    IBinder mIBinder = super.onBind(mIntent);
    Context ctx = getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    prefs.edit().putBoolean(Constants.PREF_OPTION_2_ENABLED, true).apply();
    Utils.log("On Bind");
    return mIBinder;
  }

  @Override
  public boolean onUnbind(Intent mIntent) {
    boolean mOnUnbind = super.onUnbind(mIntent);
    Context ctx = getApplicationContext();
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    prefs.edit().putBoolean(Constants.PREF_OPTION_2_ENABLED, false).apply();
    Utils.log("On UnBind");
    return mOnUnbind;
  }

  /**
   * Stops the polling and the call-state callbacks.
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Passing null removes every pending callback and message on each handler, including the
    // delayed runnables posted by detectMusic.
    handler.removeCallbacksAndMessages(null);
    handlerDND.removeCallbacksAndMessages(null);
    handlerMusic.removeCallbacksAndMessages(null);
    handlerWidget.removeCallbacksAndMessages(null);
    handlerOnScreenTime.removeCallbacksAndMessages(null);
    // LISTEN_NONE unregisters the listener that onCreate registered.
    telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);

    Utils.log("Service Stopped");
  }

  //Tracks the call state and sets the volume when the phone rings
  private final class CallStateListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
      Utils.log("CallStateListener");
      AudioManager audioManager;
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
      boolean Option_1 = prefs.getBoolean(Constants.PREF_OPTION_1, false);
      boolean Option_2 = prefs.getBoolean(Constants.PREF_OPTION_2, false);
      boolean Option_4 = prefs.getBoolean(Constants.PREF_OPTION_4, false);
      boolean vOnOff = prefs.getBoolean(Constants.VIBRATE_ON_OFF, false);
      boolean sOnOff = prefs.getBoolean(Constants.SILENT_ON_OFF, false);
      boolean dModeOnOff = prefs.getBoolean(Constants.PREF_WIDGET_TURNED_ON, false);

      Utils.log("BGS CallStateListener v:" + vOnOff + " s:" + sOnOff + " d:" + dModeOnOff);

      switch (state) {
        // IDLE has no break and falls into OFFHOOK, so both states clear OPTION_3_CHANGED and
        // detect() can silence again on its next screen-on tick.
        case TelephonyManager.CALL_STATE_IDLE:
          Utils.log("Idle");
        case TelephonyManager.CALL_STATE_OFFHOOK:
          Utils.log("OFFHOOK");
          prefs.edit().putBoolean(Constants.PREF_OPTION_3_CHANGED, false).apply();
          break;
        case TelephonyManager.CALL_STATE_RINGING:
          // Acts when vibrate is off and either silent is off or widget mode is on; for example,
          // silent on with widget mode off does nothing.
          if (!vOnOff && (!sOnOff || dModeOnOff)) {
            if (!prefs.getBoolean(Constants.PREF_OPTION_DND, false)) {
              if (Option_1 || Option_2 || Option_4 || dModeOnOff) {
                Utils.log("RINGING");
                //set the notification volume to the chosen level
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                int volumeDingless = prefs.getInt(Constants.PREF_SEEKBAR_VALUE, Utils.retVolumeDefault(audioManager, Constants.PREF_SEEKBAR_PERCENT_DEFAULT));

                // Both branches set the same notification volume; with option 3, the ringer is
                // first forced to normal.
                if (prefs.getBoolean(Constants.PREF_OPTION_3, false)) {
                  Utils.log("Option3 true ringing");
                  try {
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                  } catch (SecurityException e) {
                    Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));
                  }

                  Utils.changeNotificationVolume(audioManager, volumeDingless);
                } else {
                  Utils.changeNotificationVolume(audioManager, volumeDingless);
                }
              }
            }
          } else {
            Utils.log("BGS CallStateListener Do Nothing in here");
          }

          break;
      }

      // Stored after handling for every state, so the loops see ringing only once this callback
      // has run.
      callState = state;
    }
  }


}
