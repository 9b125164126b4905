/*
 * Drives a settings screen: onCreateView restores switches, a radio group and a volume seek bar
 * from the default SharedPreferences, then registers this fragment as their listener, and each
 * later user change is written back to those preferences. Three paid features (vibrate options,
 * silent durations above 30, the widget timer) are gated by purchased(). That method checks a
 * cached preference flag first, then asks the Play billing service bound in bindMyService; when
 * the item is not owned, purchasingInit starts the buy flow. onResume and onWindowFocusChanged
 * read the system interruption filter, copy it into PREF_OPTION_DND, show or cancel the status
 * notification and then decide again which controls are enabled.
 */
package com.apps.apptac.notificationcontrol.fragment;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.apps.apptac.notificationcontrol.R;
import com.apps.apptac.notificationcontrol.utility.AppGlobals;
import com.apps.apptac.notificationcontrol.utility.Constants;
import com.apps.apptac.notificationcontrol.utility.Utils;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.security.SecureRandom;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsTabFragment extends Fragment implements AdapterView.OnItemSelectedListener, View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, CompoundButton.OnCheckedChangeListener,
        ViewTreeObserver.OnWindowFocusChangeListener {

    //Notification
    private Switch showNotificationToggle;
    //Volume Level
    public static int mProgress;
    private SeekBar mSeekBar;
    /**
     * Both this and prefs come from getDefaultSharedPreferences, so they read and write the same
     * default preference store.
     */
    private SharedPreferences mSharedPreferences;
    //Radio group
    private RadioGroup silentDuration;
    //InApp
    private Switch allowPermissionToggle;
    private Switch vibrateToggle;
    private Switch drivingMode;
    private TextView widgetTime;
    private AudioManager mAudioManager;
    private SharedPreferences prefs;
    /**
     * One editor shared by the purchase code, the widget timer and the options dialog; every write
     * through it is followed by apply() or commit().
     */
    private SharedPreferences.Editor prefEditor;
    private View view;
    Context ctx;

    private CheckBox proCheck;
    private static final int MAX_LENGTH_RANDOM = 20;
    /**
     * Developer payload sent with the most recent buy intent; it is overwritten on each call to
     * purchasingInit.
     */
    private String randomS;
    //InApp
    private String PRODUCT_ID_VIBRATE = Constants.DEBUG ? "android.test.purchased" : "vibrate_option";
    private String PRODUCT_ID_ALERT_TIME = Constants.DEBUG ? "android.test.purchased" : "alert_time";
    private String PRODUCT_ID_WIDGET_TIMER = Constants.DEBUG ? "android.test.purchased" : "widget_timer";
    /**
     * Billing calls report success as RESPONSE_CODE 0; purchasingInit compares against this,
     * purchased() uses a literal 0.
     */
    private static int BILLING_RESPONSE_RESULT_OK = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept because purchasingInit, the preferences and the time picker dialog need a Context.
        ctx = context;
    }

    //InApp
    IInAppBillingService mService;
    /**
     * Set from the return value of bindService, so it means the bind was accepted, not that
     * onServiceConnected has run yet.
     */
    boolean isBound = false;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Utils.log("STF mServiceConn - onServiceDisconnected");
            // Dropping the stub makes purchasingInit log instead of calling a dead binder;
            // purchased() still checks only isBound.
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            Utils.log("STF mServiceConn - onServiceConnected");
            // Wraps the raw binder in the AIDL proxy; every billing call in this class goes
            // through mService.
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only when the service both connected and the bind was accepted, so no unbind is
        // attempted for a bind that never completed.
        if (mService != null) {
            if (isBound) {
                getActivity().unbindService(mServiceConn);
            }
        }
    }

    //InApp
    private void bindMyService() {
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if needed; the connection arrives later through
        // mServiceConn, so mService is still null right after this call.
        isBound = getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

    }

    //InApp
    private void purchasingInit(String purchase) {
        // The query bundle carries a single-item ITEM_ID_LIST holding the one product being
        // bought.
        ArrayList skuList = new ArrayList();
        skuList.add(purchase);
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

        // Does nothing but log unless the service is both connected and bound, so a buy tapped
        // before onServiceConnected is silently ignored.
        if (mService != null && isBound) {
            try {
                // Version 3 of the billing API, asking for details of one "inapp" product of this
                // package.
                Bundle skuDetails = mService.getSkuDetails(3, ctx.getPackageName(), "inapp", querySkus);
                int response = skuDetails.getInt("RESPONSE_CODE");
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    Utils.log("STF skuDetails" + skuDetails.toString());
                    Utils.debugToast(AppGlobals.getContext(), "STF skuDetails Response" + response);
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    Utils.log("STF response list " + responseList.toString());
                    String sku = null;
                    // Each details entry is a JSON string; after the loop sku holds the productId
                    // of the last entry, which with one queried item is the requested product.
                    for (String thisResponse : responseList) {
                        JSONObject object = new JSONObject(thisResponse);
                        sku = object.getString("productId");
                    }

                    // A fresh payload is generated for each buy attempt.
                    randomS = random();
                    Bundle buyIntentBundle = mService.getBuyIntent(3, ctx.getPackageName(),
                            sku, "inapp", randomS);
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    // Request code 1001 with no extra flags; because this is the activity's
                    // method, the purchase result goes to the hosting activity, not to this
                    // fragment's onActivityResult.
                    getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));

                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Utils.log("STF service null");
        }
    }

    //InApp
    private short purchased(String purchase, String purchase_token) {
        // The cached flag lets ownership checks succeed without contacting Play once a purchase
        // has been seen.
        boolean purchaseCheck = prefs.getBoolean(purchase, false);
        if (purchaseCheck) {
            Utils.log("STF " + purchase + " is already purchased");
            return 0;
        } else if (isBound) {
            try {
                // Version 3 getPurchases with a null continuation token returns only the first
                // page of owned in-app items.
                Bundle ownedItems = mService.getPurchases(3, AppGlobals.getContext().getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");
                Utils.debugToast(AppGlobals.getContext(), "Purchased Response" + response);
                Utils.log("STF purchased() owneditems" + ownedItems.toString());
                if (response == 0) {
                    ArrayList<String> ownedSkus =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList =
                            ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList =
                            ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    // The three lists are parallel: index i in each refers to the same purchase.
                    for (int i = 0; i < purchaseDataList.size(); ++i) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);
                        String sku = ownedSkus.get(i);

                        JSONObject jObject = new JSONObject(purchaseData);
                        String token = jObject.getString("purchaseToken");

                        // Each examined purchase's token is written under the caller's token key,
                        // so the key ends up holding the matching item's token, or the last item's
                        // token when nothing matches.
                        prefEditor.putString(purchase_token, token).apply();
                        Utils.log("STF purchased() " + i + sku);
                        Utils.debugToast(AppGlobals.getContext(), "Purchased Name" + sku + " Sign:" + signature);
                        // On a match, ownership is cached in preferences under the product ID
                        // itself, which is the key read at the top of this method.
                        if (sku.equals(purchase)) {
                            prefEditor.putBoolean(purchase, true).apply();
                            return 0;
                        }
                    }
                    // Reached when Play reports success but none of the owned items is this
                    // product.
                    return 1;
                } else {
                    return 1;
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Utils.showToast(getContext(), "Google Play Services not connected. Please check your internet connection");
            return 2;
        }
        // Reached only after a RemoteException or JSONException, so a failed query counts as not
        // owned.
        return 1;
    }

    //InApp
    public static String random() {
        SecureRandom generator = new SecureRandom();
        StringBuilder randomStringBuilder = new StringBuilder();
        int randomLength = generator.nextInt(MAX_LENGTH_RANDOM);
        char tempChar;
        for (int i = 0; i < randomLength; i++) {
            tempChar = (char) (generator.nextInt(96) + 32);
            randomStringBuilder.append(tempChar);
        }
        return randomStringBuilder.toString();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The root view is kept in a field so onDestroyView can remove the focus listener from the
        // same tree.
        view = inflater.inflate(R.layout.settings_tab_fragment, container, false);

        //inApp
        bindMyService();


        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        prefEditor = prefs.edit();

        ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
        // Registered here and removed in onDestroyView; lets onWindowFocusChanged refresh DND
        // state when the window regains focus, for example after a system panel closes.
        viewTreeObserver.addOnWindowFocusChangeListener(this);

        mAudioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);

        //allow permission
        allowPermissionToggle = (Switch) view.findViewById(R.id.allow_permission_toggle);
        // Each switch is set from preferences before its listener is attached, so restoring the
        // saved state does not run purchase checks or open settings screens.
        allowPermissionToggle.setChecked(prefs.getBoolean(Constants.PREF_OPTION_2_ENABLED, false));
        allowPermissionToggle.setOnCheckedChangeListener(this);
        //show notification
        showNotificationToggle = (Switch) view.findViewById(R.id.show_notification_toggle);
        showNotificationToggle.setChecked(prefs.getBoolean(Constants.PREF_SHOW_NOTIFICATION, Constants.PREF_SHOW_NOTIFICATION_DEFAULT));
        showNotificationToggle.setOnCheckedChangeListener(this);

        //vibrate On / Off Toggle
        vibrateToggle = (Switch) view.findViewById(R.id.option3_toggle);
        vibrateToggle.setChecked(prefs.getBoolean(Constants.PREF_OPTION_3, Constants.PREF_OPTION_3_DEAFULT));
        vibrateToggle.setOnCheckedChangeListener(this);
        // Runs after vibrateToggle is assigned; it may disable the switch when the vibrate or
        // silent flag is set.
        setEnabledOp3();
        //Driving Mode
        drivingMode = (Switch) view.findViewById(R.id.widget_toggle);
        drivingMode.setChecked(prefs.getBoolean(Constants.PREF_WIDGET_TIMER_SETTING, false));
        drivingMode.setOnCheckedChangeListener(this);

        widgetTime = (TextView) view.findViewById(R.id.widget_time_textview);
        // Shows the last chosen time as text formatted by the time picker, or nothing if none was
        // chosen.
        widgetTime.setText(prefs.getString(Constants.PREF_WIDGET_DISPLAY_CHOSEN_TIME, ""));

        view.findViewById(R.id.widget_timer_button).setOnClickListener(this);
        //Radio
        silentDuration = (RadioGroup) view.findViewById(R.id.silent_duration);
        int silent = prefs.getInt(Constants.PREF_SILENT_DURATION, Constants.PREF_SILENT_DURATION_DEFAULT);
        // Saved durations map to buttons: 30, 60 and 90 to their own buttons and 600 to silent_10.
        // Any other stored value leaves no button checked.
        if (silent == 30) {
            silentDuration.check(R.id.silent_30);
        } else if (silent == 60) {
            silentDuration.check(R.id.silent_60);
        } else if (silent == 90) {
            silentDuration.check(R.id.silent_90);
        } else if (silent == 600) {
            silentDuration.check(R.id.silent_10);
        }
        // Attached after check() so restoring a paid duration does not trigger the purchase check.
        silentDuration.setOnCheckedChangeListener(this);

        //Seekbar Volume
        mSeekBar = (SeekBar) view.findViewById(R.id.sbVolume);
        try {
            // The bar's range is 0 to the notification stream's maximum volume, so progress is
            // stored in raw volume steps, not as a percentage.
            mSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION)); //Set the max value
        } catch (SecurityException e) {
            Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));
        }
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every move is written straight away; onPause writes the final value again
                // through the other preferences handle.
                prefs.edit().putInt(Constants.PREF_SEEKBAR_VALUE, progress).apply();
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
                //not used
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
                //not used
            }
        });


        if (prefs.getBoolean(Constants.PREF_OPTION_DND, false)) {
            // With DND on, the vibrate option stays off regardless of what setEnabledOp3 decided
            // above.
            vibrateToggle.setEnabled(false);
        }
        // Runs last so that, without notification access, the dependent controls end up disabled
        // whatever the earlier steps set.
        disableIfNoNotificationAccess();
        return view;
    }


    /**
     * Disables vibrate, driving mode, the silent-duration group and the notification switch when
     * notification access has not been recorded. It never enables anything, so re-enabling is left
     * to setEnabledOp3 and statusDNDChanged.
     */
    public void disableIfNoNotificationAccess() {
        boolean notiAccess = prefs.getBoolean(Constants.PREF_OPTION_2_ENABLED, false);
        if (!notiAccess) {
            Utils.log("STF disableifNoNoti : disable all ");
            vibrateToggle.setEnabled(false);
            drivingMode.setEnabled(false);
            // setEnabled on a RadioGroup affects the group view itself, not each of its child
            // buttons.
            silentDuration.setEnabled(false);
            showNotificationToggle.setEnabled(false);
        }
    }

    /**
     * Enables the vibrate switch only when both the vibrate and the silent flags are false;
     * otherwise it is disabled.
     */
    public void setEnabledOp3() {
        boolean vOnOff = prefs.getBoolean(Constants.VIBRATE_ON_OFF, false);
        boolean sOnOff = prefs.getBoolean(Constants.SILENT_ON_OFF, false);
        if (!vOnOff && !sOnOff) {
            Utils.log("STF setEnabledOp3 else");
            vibrateToggle.setEnabled(true);
        } else {
            Utils.log("STF setEnabledOp3 else");
            vibrateToggle.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView so the destroyed view tree no longer calls
        // back into this fragment.
        view.getViewTreeObserver().removeOnWindowFocusChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
        // Saves the bar's current value both in the shared static field and in preferences for the
        // next onResume.
        mProgress = mSeekBar.getProgress();
        mEditor.putInt(Constants.PREF_SEEKBAR_VALUE, mProgress).apply();
    }

    @Override
    public void onResume() {
        super.onResume();

        // When no value is saved, the default comes from Utils.retVolumeDefault using the audio
        // manager and a default percentage constant.
        mProgress = mSharedPreferences.getInt(Constants.PREF_SEEKBAR_VALUE,
                Utils.retVolumeDefault(mAudioManager, Constants.PREF_SEEKBAR_PERCENT_DEFAULT));
        mSeekBar.setProgress(mProgress);
        Utils.log("has focus");
        int value = Utils.returnDNDStatus(AppGlobals.getContext().getApplicationContext());
        // The interruption filter constants are compared only on Lollipop and above; on older
        // versions the DND flag keeps its stored value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            switch (value) {
                case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                    Utils.log("STF Unknown");
                    break;
                // Filter ALL means DND is off, so the flag is cleared and the status notification
                // shown again.
                case NotificationManager.INTERRUPTION_FILTER_ALL:
                    mSharedPreferences.edit().putBoolean(Constants.PREF_OPTION_DND, false).apply();
                    Utils.log("STF All");
                    Utils.showNotification(AppGlobals.getContext().getApplicationContext());

                    break;
                // PRIORITY and NONE are both treated as DND on: the flag is set and the status
                // notification cancelled.
                case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                    Utils.log("STF None");
                    mSharedPreferences.edit().putBoolean(Constants.PREF_OPTION_DND, true).apply();
                    Utils.cancelNotification(AppGlobals.getContext().getApplicationContext());
                    break;

                case NotificationManager.INTERRUPTION_FILTER_NONE:
                    Utils.log("STF None");
                    mSharedPreferences.edit().putBoolean(Constants.PREF_OPTION_DND, true).apply();
                    Utils.cancelNotification(AppGlobals.getContext().getApplicationContext());
                    break;
                // ALARMS and UNKNOWN leave the stored DND flag unchanged.
                case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                    Utils.log("STF Alarm");
                    break;
            }
        }
        // statusDNDChanged and setEnabledOp3 can both change vibrateToggle, and setEnabledOp3 runs
        // second; disableIfNoNotificationAccess runs last and can only disable.
        statusDNDChanged();
        setEnabledOp3();
        disableIfNoNotificationAccess();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Utils.log("STF onActivityResult");
        Utils.debugToast(AppGlobals.getContext(), "onActivity");
        // Only the notification-listener settings screen opened from the allow-permission switch
        // is handled here.
        if (requestCode == Constants.OPEN_SETTINGS_REQUEST_CODE) {
            // Re-reads preferences, since the access flag may have been updated while the settings
            // screen was open.
            prefs = PreferenceManager.getDefaultSharedPreferences(AppGlobals.getContext());
            Utils.setChecked(allowPermissionToggle, prefs.getBoolean(Constants.PREF_OPTION_2_ENABLED, false), this);
            // When access is still missing, option 2 is stored as off and the notification is
            // cancelled unless option 1 still needs it.
            if (!allowPermissionToggle.isChecked()) {
                prefs.edit().putBoolean(Constants.PREF_OPTION_2, allowPermissionToggle.isChecked()).apply();
                boolean Option_1 = prefs.getBoolean(Constants.PREF_OPTION_1, false);
                if (!Option_1) {
                    Utils.cancelNotification(AppGlobals.getContext());
                }
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        // Shows the picked item's text in a long toast.
        String item = parent.getItemAtPosition(position).toString();
        Toast.makeText(parent.getContext(), "Selected: " + item, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

        if (group.getId() == R.id.silent_duration) {
            // 30 seconds is free; every other duration goes through the alert-time purchase check
            // first.
            if (checkedId == R.id.silent_30) {
                Answers.getInstance().logCustom(new CustomEvent("30 Pressed"));
                prefs.edit().putInt(Constants.PREF_SILENT_DURATION, 30).apply();
                Utils.log("PREF_SILENT_DURATION 30");
            } else {
                // Example: with the item not owned, tapping 90 shows the toast, stores 30 and
                // checks silent_30. That check re-enters this method with silent_30, which logs
                // "30 Pressed" and stores 30 again, before the buy flow starts.
                if (purchased(PRODUCT_ID_ALERT_TIME, Constants.PURCHASE_TOKEN_ALERT_TIME) == 0) {
                    Utils.log("Alert Time Item Already Owned");
                    if (checkedId == R.id.silent_60) {
                        Answers.getInstance().logCustom(new CustomEvent("60 Pressed"));
                        prefs.edit().putInt(Constants.PREF_SILENT_DURATION, 60).apply();
                        Utils.log("PREF_SILENT_DURATION 60");
                    } else if (checkedId == R.id.silent_90) {
                        Answers.getInstance().logCustom(new CustomEvent("90 Pressed"));
                        prefs.edit().putInt(Constants.PREF_SILENT_DURATION, 90).apply();
                        Utils.log("PREF_SILENT_DURATION 90");
                    } else if (checkedId == R.id.silent_10) {
                        Answers.getInstance().logCustom(new CustomEvent("600 Pressed"));
                        prefs.edit().putInt(Constants.PREF_SILENT_DURATION, 600).apply();
                        Utils.log("PREF_SILENT_DURATION 10m");
                    }
                } else {
                    Utils.showToast(AppGlobals.getContext(), "You need to Purchase this feature for Play Store");
                    prefs.edit().putInt(Constants.PREF_SILENT_DURATION, 30).apply();
                    silentDuration.check(R.id.silent_30);
                    purchasingInit(PRODUCT_ID_ALERT_TIME);
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch is identified by its view ID; Utils.setChecked passes this fragment as the
        // listener when a case changes a switch itself.
        switch (buttonView.getId()) {
            case R.id.show_notification_toggle:
                Answers.getInstance().logCustom(new CustomEvent("status pressed"));

                try {
                    // In debug builds every product ID equals this string, so each tap consumes
                    // the three stored purchase tokens with Play, making the test items buyable
                    // again.
                    if (PRODUCT_ID_VIBRATE.equals("android.test.purchased")) {
                        mService.consumePurchase(3, getContext().getPackageName(), prefs.getString(Constants.PURCHASE_TOKEN_VIBRATE, null));
                    }

                    if (PRODUCT_ID_ALERT_TIME.equals("android.test.purchased")) {
                        mService.consumePurchase(3, getContext().getPackageName(), prefs.getString(Constants.PURCHASE_TOKEN_ALERT_TIME, null));
                    }

                    if (PRODUCT_ID_WIDGET_TIMER.equals("android.test.purchased")) {
                        mService.consumePurchase(3, getContext().getPackageName(), prefs.getString(Constants.PURCHASE_TOKEN_WIDGET_TIMER, null));
                    }
                    Utils.log("STF consumed");
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                // Stored before the notification is shown or cancelled; showing needs option 1 or
                // option 2 on, while hiding always cancels.
                prefs.edit().putBoolean(Constants.PREF_SHOW_NOTIFICATION, isChecked).apply();
                boolean Option_1 = prefs.getBoolean(Constants.PREF_OPTION_1, false);
                boolean Option_2 = prefs.getBoolean(Constants.PREF_OPTION_2, false);

                if (isChecked) {
                    if (Option_1 || Option_2) {
                        Utils.showNotification(AppGlobals.getContext());
                    }
                } else {
                    Utils.cancelNotification(AppGlobals.getContext());
                }
                break;
            case R.id.allow_permission_toggle:
                // Opens the system notification-listener settings; the switch's state is corrected
                // from preferences in onActivityResult when the user comes back.
                startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"),
                        Constants.OPEN_SETTINGS_REQUEST_CODE);
                break;

            case R.id.option3_toggle:
                Answers.getInstance().logCustom(new CustomEvent("Purshased pressed"));
                // While DND is on the tap is ignored and the switch keeps the state the user gave
                // it.
                if (!prefs.getBoolean(Constants.PREF_OPTION_DND, false)) {
                    short response = purchased(PRODUCT_ID_VIBRATE, Constants.PURCHASE_TOKEN_VIBRATE);
                    Utils.log("STF vibrate purchased returns : " + response);
                    if (response == 0) {
                        Utils.log("Vibrate Item Already Owned");
                        showOptionsDialog();
                        // After the options dialog opens, the switch is set from Utils.putOp3's
                        // result; the OK button sets it again after the user's changes.
                        Utils.setChecked(vibrateToggle, Utils.putOp3(getContext()), this);
                    } else {
                        Utils.showToast(AppGlobals.getContext(), "You need to Purchase this feature for Play Store");
                        // Forced off before the buy flow starts, so the feature stays off until a
                        // later tap finds the item owned.
                        Utils.setChecked(vibrateToggle, false, this);
                        purchasingInit(PRODUCT_ID_VIBRATE);
                    }
                }
                break;
            case R.id.widget_toggle:
                // The purchase check runs on every change, including turning the timer off, so an
                // unowned item also resets the switch to off.
                short response = purchased(PRODUCT_ID_WIDGET_TIMER, Constants.PURCHASE_TOKEN_WIDGET_TIMER);
                Utils.log("STF widget timer purchased returns : " + response);
                if (response == 0) {
                    Utils.log("Widget Timer Item Already Owned");

                    if (isChecked) {
                        Utils.setChecked(drivingMode, true, this);
                        prefEditor.putBoolean(Constants.PREF_WIDGET_TIMER_SETTING, true).apply();
                    } else {
                        Utils.setChecked(drivingMode, false, this);
                        prefEditor.putBoolean(Constants.PREF_WIDGET_TIMER_SETTING, false).apply();
                    }

                } else {
                    Utils.showToast(AppGlobals.getContext(), "You need to Purchase this feature for Play Store");
                    Utils.setChecked(drivingMode, false, this);
                    purchasingInit(PRODUCT_ID_WIDGET_TIMER);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.widget_timer_button:
                // The picker opens only when both the saved setting and the visible switch show
                // the timer as on.
                if ((prefs.getBoolean(Constants.PREF_WIDGET_TIMER_SETTING, false)) && (drivingMode.isChecked())) {
                    TimePickerDialog mTimePicker;

                    mTimePicker = new TimePickerDialog(ctx, TimePickerDialog.THEME_HOLO_LIGHT, new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                            Utils.log("STF TimePicker" + selectedHour + ":" + selectedMinute);
                            long Hrs = selectedHour;
                            // Converts the chosen hour and minute into milliseconds: for 1:30, (1
                            // × 60 + 30) = 90 minutes, × 60 = 5,400 seconds, × 1000 = 5,400,000.
                            // The long hour value keeps this in long arithmetic.
                            long timerChoice = (Hrs * 60) + selectedMinute;
                            timerChoice *= 60;
                            timerChoice *= 1000;
                            prefEditor.putLong(Constants.PREF_WIDGET_CHOSEN_TIME, timerChoice).apply();
                            // Two-digit padding gives the display string, for example "01:30" for
                            // 1 hour 30 minutes.
                            String sHour = String.format("%02d", selectedHour);
                            String sMin = String.format("%02d", selectedMinute);
                            String sTime = sHour + ":" + sMin;
                            prefEditor.putString(Constants.PREF_WIDGET_DISPLAY_CHOSEN_TIME, sTime).apply();
                            widgetTime.setText(sHour + ":" + sMin);
                        }
                    }, 0, 0, true);
                    mTimePicker.setTitle("Select Time");
                    mTimePicker.show();
                } else {
                    Utils.showToast(getActivity(), "Please turn this feature on");
                }
                break;
        }
    }

    /**
     * Builds the vibrate options dialog with three switches. Each switch writes its preference as
     * soon as it changes, and the OK button only adjusts the ringer and updates the main vibrate
     * switch.
     */
    protected void showOptionsDialog() {

        final android.support.v7.app.AlertDialog.Builder optionDialog = new android.support.v7.app.AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle);
        optionDialog.setTitle(getContext().getResources().getString(R.string.option3_popup));
        final LinearLayout linearLayout = new LinearLayout(optionDialog.getContext());
        // The LinearLayout is set as the dialog's view and then used as the parent when
        // option3_alert_window is inflated, so the switches appear inside the dialog.
        optionDialog.setView(linearLayout);
        final AlertDialog alertDialog;
        optionDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean op3_1 = prefs.getBoolean(Constants.PREF_OPTION_3_1, false);
                boolean op3_4 = prefs.getBoolean(Constants.PREF_OPTION_3_4, false);
                boolean op1 = prefs.getBoolean(Constants.PREF_OPTION_1, false);
                if (!op3_1) {
                    Utils.log("STF Dialog ok op3_1 off");
                }
                // The ringer goes back to normal only when option 3_4 and option 1 are both off;
                // changing the ringer mode may throw SecurityException, which is shown as a toast.
                if (!op3_4 && !op1) {
                    try {
                        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    } catch (SecurityException e) {
                        Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));
                    }
                }
                Utils.setChecked(vibrateToggle, Utils.putOp3(getContext()), SettingsTabFragment.this);

            }
        });

        alertDialog = optionDialog.create();
        View view = alertDialog.getLayoutInflater().inflate(R.layout.option3_alert_window, linearLayout);
        final Switch op1 = (Switch) view.findViewById(R.id.option3_option1);
        final Switch op2 = (Switch) view.findViewById(R.id.option3_option2);
        Switch op4 = (Switch) view.findViewById(R.id.option3_option4);
        // All three switches share one default value when the preference has never been written.
        op1.setChecked(prefs.getBoolean(Constants.PREF_OPTION_3_1, Constants.PREF_OPTION_3_DEAFULT));
        op2.setChecked(prefs.getBoolean(Constants.PREF_OPTION_3_2, Constants.PREF_OPTION_3_DEAFULT));
        op4.setChecked(prefs.getBoolean(Constants.PREF_OPTION_3_4, Constants.PREF_OPTION_3_DEAFULT));

        op1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Answers.getInstance().logCustom(new CustomEvent("vibrate1 pressed"));

                prefEditor.putBoolean(Constants.PREF_OPTION_3_1, isChecked).apply();
                //Resume Ring Option
                if (!isChecked) {
                    // commit() writes synchronously and returns whether the write succeeded, so
                    // the failure can be logged before the ringer is changed.
                    boolean checkChange = prefEditor.putBoolean(Constants.PREF_OPTION_3_CHANGED, false).commit();
                    if (!checkChange) {
                        Utils.log("Unable to write");
                    }
                    Utils.log("STF dialog ok click Op3_1_ch " + prefs.getBoolean(Constants.PREF_OPTION_3_CHANGED, true));

                    try {
                        mAudioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                    } catch (SecurityException e) {
                        Utils.showToast(AppGlobals.getContext(), AppGlobals.getContext().getResources().getString(R.string.security_exception));
                    }
                    // Restores ring volume to the saved seek bar value, or to a default volume
                    // computed from a percentage constant when none is saved.
                    Utils.resumeRing(mAudioManager, mSharedPreferences.getInt(Constants.PREF_SEEKBAR_VALUE, Utils.retVolumeDefault(mAudioManager, Constants.PREF_VOLUME_PERCENT_DEFAULT)));
                }
                Utils.log("STF Op3 Op1 " + isChecked);
            }
        });
        op2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Answers.getInstance().logCustom(new CustomEvent("vibrate2 pressed"));
                prefEditor.putBoolean(Constants.PREF_OPTION_3_2, isChecked).apply();
                Utils.log("STF Op3 Op2 " + isChecked);
            }
        });
        op4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                prefEditor.putBoolean(Constants.PREF_OPTION_3_4, isChecked).apply();
                Utils.log("STF Op3 Op4 " + isChecked);
            }
        });
        alertDialog.show();
    }

    public void statusDNDChanged() {
        // Read before the DND check; they matter only when DND is off.
        final boolean vOnOff = prefs.getBoolean(Constants.VIBRATE_ON_OFF, false);
        final boolean sOnOff = prefs.getBoolean(Constants.SILENT_ON_OFF, false);
        // DND on disables the vibrate switch; with DND off it is enabled only when neither flag is
        // set, and otherwise left as it is.
        if (prefs.getBoolean(Constants.PREF_OPTION_DND, false)) {
            Utils.log("STF statusDNDChanged if");
            vibrateToggle.setEnabled(false);
        } else if (!vOnOff && !sOnOff) {
            Utils.log("STF statusDNDChanged else");
            vibrateToggle.setEnabled(true);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Repeats onResume's DND handling on focus gain, but does not reload the seek bar or call
        // setEnabledOp3.
        if (hasFocus) {
            Utils.log("has focus");
            // Uses the attached Context here, while onResume passes the application context.
            int value = Utils.returnDNDStatus(ctx);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                switch (value) {
                    case NotificationManager.INTERRUPTION_FILTER_UNKNOWN:
                        Utils.log("Unknown");
                        break;
                    case NotificationManager.INTERRUPTION_FILTER_ALL:
                        mSharedPreferences.edit().putBoolean(Constants.PREF_OPTION_DND, false).apply();
                        Utils.log("STF focus All");
                        Utils.showNotification(AppGlobals.getContext());
                        break;
                    case NotificationManager.INTERRUPTION_FILTER_PRIORITY:
                        Utils.log("STF focus None");
                        mSharedPreferences.edit().putBoolean(Constants.PREF_OPTION_DND, true).apply();
                        Utils.cancelNotification(AppGlobals.getContext());
                        break;

                    case NotificationManager.INTERRUPTION_FILTER_NONE:
                        Utils.log("STF focus None");
                        mSharedPreferences.edit().putBoolean(Constants.PREF_OPTION_DND, true).apply();
                        Utils.cancelNotification(AppGlobals.getContext());
                        break;
                    case NotificationManager.INTERRUPTION_FILTER_ALARMS:
                        Utils.log("STF focus Alarm");
                        break;
                }
            }
            statusDNDChanged();
            disableIfNoNotificationAccess();
        } else {
            Utils.log("nofocus");
        }
    }
}
