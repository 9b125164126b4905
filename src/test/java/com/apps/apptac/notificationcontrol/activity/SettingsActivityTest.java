/*
 * Robolectric tests for SettingsActivity's two pages and the controls on the settings page. A
 * billing service stub is bound in place of the store's in-app billing service, so each paid
 * feature can be made owned or unowned. open() builds the activity and idles the main looper.
 * shownPage() picks the fragment the pager is showing, and find() and click() act only inside that
 * page's view. Each paid feature is tested twice: unowned, where the expected toast and a purchase
 * request appear, and owned, where the choice is stored.
 */
package com.apps.apptac.notificationcontrol.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.apps.apptac.notificationcontrol.R;
import com.apps.apptac.notificationcontrol.fragment.InformationTabFragment;
import com.apps.apptac.notificationcontrol.fragment.SettingsTabFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.apps.apptac.notificationcontrol.utility.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The toast shown when an unowned paid feature is chosen.
     */
    private static final String PURCHASE_TOAST = "You need to Purchase this feature for Play Store";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notifications =
            (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * The tests call markOwned on this stub before opening the activity to make a SKU count as
     * purchased.
     */
    private IInAppBillingService.Stub store;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity activity;

    @Before
    public void setUp() {
        // Notification access counts as granted unless a test clears the flag.
        prefs.edit().putBoolean(PREF_OPTION_2_ENABLED, true).commit();
        store = new IInAppBillingService.Stub(app);
        // Any bind to this component name now connects to the stub instead of a real service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "InAppBillingService"), store);
    }

    private void open(Intent intent) {
        // Replaces both the controller and the activity, so a second open() in the same test works
        // on the new instance.
        controller = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private void openSettingsTab() {
        open(new Intent(app, SettingsActivity.class).putExtra(MAIN_ACTIVITY_INTENT_EXTRA, SETTINGS_TAB));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The pager also keeps neighbouring pages attached. This picks the fragment whose view is a
     * child of the pager and whose user-visible hint is set. Null entries in the fragment list are
     * skipped. It throws AssertionError when no page matches.
     */
    private Fragment shownPage() {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getView() != null
                    && pager.indexOfChild(fragment.getView()) >= 0
                    && fragment.getUserVisibleHint()) {
                return fragment;
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * The caller's target type decides the cast. A mismatch throws ClassCastException at the call
     * site.
     */
    @SuppressWarnings("unchecked")
    private <V extends View> V find(int id) {
        return (V) shownPage().getView().findViewById(id);
    }

    private void click(int id) {
        find(id).performClick();
        idle();
    }

    /**
     * Checks both the purchase toast and that a purchase intent sender was launched with request
     * code 1001.
     */
    private void assertBuyFlowStarted() {
        assertEquals(PURCHASE_TOAST, ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentSenderRequest buy = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(1001, buy.requestCode);
        assertNotNull(buy.intentSender);
    }

    /**
     * Follows the intent that MainActivity's settings button really sends, then checks that an
     * explicit INFO_TAB extra opens page 1.
     */
    @Test
    public void settingsButtonOpensTheNamedPage() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        prefs.edit().putBoolean(PREF_FIRST_TIME, false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.settings_btn).performClick();
        open(shadowOf(main).getNextStartedActivity());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(shownPage() instanceof SettingsTabFragment);
        assertEquals("Settings", pager.getAdapter().getPageTitle(0));
        assertEquals("Info", pager.getAdapter().getPageTitle(1));

        open(new Intent(app, SettingsActivity.class).putExtra(MAIN_ACTIVITY_INTENT_EXTRA, INFO_TAB));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
    }

    /**
     * Expects the info text to be the first child of the fragment's root layout.
     */
    @Test
    public void infoTabShowsTheInformationText() {
        open(new Intent(app, SettingsActivity.class).putExtra(MAIN_ACTIVITY_INTENT_EXTRA, INFO_TAB));
        Fragment info = shownPage();
        assertTrue(info instanceof InformationTabFragment);
        View text = ((ViewGroup) info.getView()).getChildAt(0);
        assertEquals(app.getString(R.string.info_text), ((TextView) text).getText().toString());
    }

    /**
     * The access switch starts checked from the stored flags and opens the listener settings for a
     * result. If access is gone when the result comes back, the switch unchecks and rest mode is
     * switched off.
     */
    @Test
    public void notificationAccessSwitchOpensListenerSettingsAndFollowsTheResult() {
        prefs.edit().putBoolean(PREF_OPTION_2, true).commit();
        openSettingsTab();
        Switch access = find(R.id.allow_permission_toggle);
        assertTrue(access.isChecked());

        click(R.id.allow_permission_toggle);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", request.intent.getAction());

        prefs.edit().putBoolean(PREF_OPTION_2_ENABLED, false).commit();
        // The flag was cleared just before this, so the result handler sees access as revoked.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(access.isChecked());
        assertFalse(prefs.getBoolean(PREF_OPTION_2, true));
    }

    /**
     * With an option on, the show-notification switch cancels the notification under
     * NOTIFICATION_ID when turned off and posts it again when turned on.
     */
    @Test
    public void showNotificationSwitchCancelsAndShowsTheNotification() {
        prefs.edit().putBoolean(PREF_OPTION_1, true).commit();
        openSettingsTab();
        click(R.id.show_notification_toggle);
        assertFalse(prefs.getBoolean(PREF_SHOW_NOTIFICATION, true));
        assertNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));

        click(R.id.show_notification_toggle);
        assertTrue(prefs.getBoolean(PREF_SHOW_NOTIFICATION, false));
        assertNotNull(shadowOf(notifications).getNotification(NOTIFICATION_ID));
    }

    @Test
    public void volumeSeekBarSavesTheRingLevel() {
        openSettingsTab();
        SeekBar volume = find(R.id.sbVolume);
        // setProgress fires the change listener even though the user did not drag, and the
        // fragment stores the value all the same.
        volume.setProgress(2);
        assertEquals(2, prefs.getInt(PREF_SEEKBAR_VALUE, -1));
    }

    /**
     * Choosing 60 without owning "alert_time" starts the purchase. The stored duration stays 30,
     * and the radio group goes back to silent_30.
     */
    @Test
    public void longerSilentDurationsUnownedFallBackTo30AndStartThePurchase() {
        openSettingsTab();
        click(R.id.silent_60);
        assertBuyFlowStarted();
        assertEquals(30, prefs.getInt(PREF_SILENT_DURATION, -1));
        assertEquals(R.id.silent_30, ((RadioGroup) find(R.id.silent_duration)).getCheckedRadioButtonId());
    }

    @Test
    public void longerSilentDurationsOwnedAreStored() {
        store.markOwned("alert_time");
        openSettingsTab();
        // Pairs of radio button id and expected stored value. silent_10 is expected to store 600.
        int[][] choices = {{R.id.silent_60, 60}, {R.id.silent_90, 90}, {R.id.silent_10, 600},
                {R.id.silent_30, 30}};
        for (int[] choice : choices) {
            click(choice[0]);
            assertEquals(choice[1], prefs.getInt(PREF_SILENT_DURATION, -1));
        }
        // When the feature is owned, no purchase request should have been made.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }

    @Test
    public void vibrationOptionsUnownedStayOffAndStartThePurchase() {
        openSettingsTab();
        click(R.id.option3_toggle);
        assertBuyFlowStarted();
        assertFalse(((Switch) find(R.id.option3_toggle)).isChecked());
    }

    /**
     * The vibration dialog writes each sub-option flag as soon as it is clicked. Confirming then
     * turns PREF_OPTION_3 on and checks the switch. The second round clicks the same two options
     * again, and after confirming both the option and its switch are expected to be off.
     */
    @Test
    public void vibrationOptionsOwnedStoreTheirFlagsAndTheSwitchFollows() {
        store.markOwned("vibrate_option");
        openSettingsTab();
        click(R.id.option3_toggle);
        // The dialog is the support-library AlertDialog, which ShadowAlertDialog does not track,
        // so ShadowDialog is used to fetch it.
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.findViewById(R.id.option3_option2).performClick();
        options.findViewById(R.id.option3_option4).performClick();
        assertTrue(prefs.getBoolean(PREF_OPTION_3_2, false));
        assertTrue(prefs.getBoolean(PREF_OPTION_3_4, false));
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs.getBoolean(PREF_OPTION_3, false));
        assertTrue(((Switch) find(R.id.option3_toggle)).isChecked());

        click(R.id.option3_toggle);
        options = (AlertDialog) ShadowDialog.getLatestDialog();
        options.findViewById(R.id.option3_option2).performClick();
        options.findViewById(R.id.option3_option4).performClick();
        options.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs.getBoolean(PREF_OPTION_3, true));
        assertFalse(((Switch) find(R.id.option3_toggle)).isChecked());
    }

    /**
     * Unowned, the driving-timer switch stays off and starts the purchase. The timer button then
     * only asks for the feature to be turned on.
     */
    @Test
    public void drivingTimerUnownedStaysOffAndStartsThePurchase() {
        openSettingsTab();
        click(R.id.widget_toggle);
        assertBuyFlowStarted();
        assertFalse(((Switch) find(R.id.widget_toggle)).isChecked());

        click(R.id.widget_timer_button);
        assertEquals("Please turn this feature on", ShadowToast.getTextOfLatestToast());
    }

    /**
     * A picked time of 1 h 30 min is stored as 90 × 60 × 1000 = 5400000 ms and shown as "01:30".
     */
    @Test
    public void drivingTimerOwnedStoresTheChosenTime() {
        store.markOwned("widget_timer");
        openSettingsTab();
        click(R.id.widget_toggle);
        assertTrue(prefs.getBoolean(PREF_WIDGET_TIMER_SETTING, false));

        click(R.id.widget_timer_button);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(1, 30);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(90 * 60 * 1000L, prefs.getLong(PREF_WIDGET_CHOSEN_TIME, 0));
        assertEquals("01:30", ((TextView) find(R.id.widget_time_textview)).getText().toString());

        click(R.id.widget_toggle);
        assertFalse(prefs.getBoolean(PREF_WIDGET_TIMER_SETTING, true));
    }

    /**
     * The priority filter counts as Do Not Disturb. After the focus change it should set
     * PREF_OPTION_DND and disable the vibration-options switch.
     */
    @Test
    public void doNotDisturbDisablesTheVibrationOptions() {
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        openSettingsTab();
        // The check runs on window focus, so it has to be triggered through the controller.
        controller.windowFocusChanged(true);
        idle();
        assertTrue(prefs.getBoolean(PREF_OPTION_DND, false));
        assertFalse(find(R.id.option3_toggle).isEnabled());
    }
}
