/*
 * Robolectric tests drive the driving-mode widget through the shadow widget manager and read the
 * results back from the default shared preferences, the ringer mode, the started services, the
 * notifications and the drawn views. Before each test one widget is created and the main looper is
 * idled, so its first update has already run. A tap clicks the widget's image button and idles the
 * looper again, so whatever the click sends is handled before the test checks anything. The last
 * test also builds BGServiceAudio directly and calls detectWidget on it to check that the timer
 * ends driving mode.
 */
package com.apps.apptac.notificationcontrol.widget;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.apps.apptac.notificationcontrol.R;
import com.apps.apptac.notificationcontrol.service.BGServiceAudio;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static com.apps.apptac.notificationcontrol.utility.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DinglessWidgetTest {

    /**
     * Field initializers run once for each test instance, against the application Robolectric sets
     * up for that test, so preference and ringer state do not carry over from one test to the
     * next.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private int widgetId;

    @Before
    public void addWidget() {
        widgetId = widgets.createWidget(DinglessWidget.class, R.layout.dingless_widget);
        // idle() runs the work queued on the main looper, so the widget's first update is finished
        // before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View widget() {
        return widgets.getViewFor(widgetId);
    }

    private void tap() {
        // performClick only queues the delivery of the click, and the idle that follows is what
        // lets the widget handle it.
        widget().findViewById(R.id.appwidget_imagebutton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertShows(int drawable, int text) {
        ImageButton button = (ImageButton) widget().findViewById(R.id.appwidget_imagebutton);
        // The drawable is compared by the resource id it was created from, because the button
        // holds its own Drawable object.
        assertEquals(drawable, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertEquals(app.getString(text),
                ((TextView) widget().findViewById(R.id.appwidget_text)).getText().toString());
    }

    @Test
    public void firstUpdateOnlyDrawsThenEachTapTogglesDrivingMode() {
        assertFalse(prefs.getBoolean(SILENT_ON_OFF, false));
        // The default here is true, so reading false shows that the first update cleared the flag.
        assertFalse(prefs.getBoolean(DINGLESS_WIDGET_FIRST_TIME, true));

        tap();
        assertTrue(prefs.getBoolean(SILENT_ON_OFF, false));
        assertTrue(prefs.getBoolean(PREF_WIDGET_TURNED_ON, false));
        assertShows(R.drawable.red, R.string.widget_driving_on);
        assertEquals(BGServiceAudio.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The ringer is set to silent first, so the later check shows that turning the mode off
        // restores RINGER_MODE_NORMAL.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        tap();
        assertFalse(prefs.getBoolean(SILENT_ON_OFF, true));
        assertFalse(prefs.getBoolean(PREF_WIDGET_TURNED_ON, true));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertShows(R.drawable.green, R.string.widget_driving_off);
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
    }

    @Test
    public void oneTapTogglesOnceAndDrawsEveryWidget() {
        // The second widget is created without an idle, and only the first one is tapped.
        // SILENT_ON_OFF reading true shows the mode was toggled once, since two toggles would
        // leave it false.
        int second = widgets.createWidget(DinglessWidget.class, R.layout.dingless_widget);
        tap();
        assertTrue(prefs.getBoolean(SILENT_ON_OFF, false));
        assertShows(R.drawable.red, R.string.widget_driving_on);
        ImageButton other = (ImageButton) widgets.getViewFor(second).findViewById(R.id.appwidget_imagebutton);
        assertEquals(R.drawable.red, shadowOf(other.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void systemUpdateOnlyRedraws() {
        // The test sends the update broadcast the way the system would. Both reads below default
        // to false, so only a stored true value could fail them.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setClass(app, DinglessWidget.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean(SILENT_ON_OFF, false));
        assertFalse(prefs.getBoolean(PREF_WIDGET_TURNED_ON, false));
    }

    @Test
    public void tapLeavesSilentSetFromTheMainScreenAlone() {
        // commit() writes synchronously, so the tap sees silent already set from the main screen.
        prefs.edit().putBoolean(SILENT_ON_OFF, true).commit();
        tap();
        assertTrue(prefs.getBoolean(SILENT_ON_OFF, false));
        assertFalse(prefs.getBoolean(PREF_WIDGET_TURNED_ON, false));
    }

    @Test
    public void serviceEndsDrivingModeOnceTheChosenTimeHasPassed() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // READ_PHONE_STATE is granted before create(), and detectWidget is then called on this
        // instance rather than on a started service.
        BGServiceAudio service = Robolectric.buildService(BGServiceAudio.class).create().get();
        prefs.edit().putBoolean(PREF_WIDGET_TIMER_SETTING, true)
                .putLong(PREF_WIDGET_CHOSEN_TIME, 60 * 1000).commit();
        tap();
        long start = prefs.getLong(PREF_WIDGET_START_TIME, 0);
        assertTrue(start > 0);

        // Run right after the tap, almost no time has passed, which is under 60,000 ms, so driving
        // mode has to stay on.
        service.detectWidget();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the chosen time has not passed", prefs.getBoolean(PREF_WIDGET_TURNED_ON, false));

        // Moving the start time 61,000 ms into the past makes the elapsed time at least 61,000 ms,
        // which is more than the 60,000 ms chosen. The next check must end the mode, clear both
        // flags and remove the stored start time.
        prefs.edit().putLong(PREF_WIDGET_START_TIME, start - 61 * 1000).commit();
        service.detectWidget();
        shadowOf(Looper.getMainLooper()).idle();
        // These reads default to true, so a missing key fails the check and only an explicit false
        // passes.
        assertFalse(prefs.getBoolean(PREF_WIDGET_TURNED_ON, true));
        assertFalse(prefs.getBoolean(SILENT_ON_OFF, true));
        assertFalse(prefs.contains(PREF_WIDGET_START_TIME));
    }
}
