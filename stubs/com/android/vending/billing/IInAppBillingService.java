/*
 * Stand-in for the Play Store's in-app billing service, version 3, which can't be had here: the
 * interface holds only the calls the app makes. Its Stub is the store itself, kept in memory; it
 * answers unpaid, and only a test's own call to markOwned makes a product owned.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public interface IInAppBillingService extends IInterface {

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        private static final int RESULT_OK = 0;

        private final Context context;
        /** Owned product id to its purchase token. */
        private final Map<String, String> owned = new LinkedHashMap<>();

        public Stub(Context context) {
            this.context = context;
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * When the binder carries no local interface, this returns null, whereas the generated
         * Play stub wraps a remote binder in a proxy.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IInAppBillingService) obj.queryLocalInterface(DESCRIPTOR);
        }

        /** For tests only: the product counts as bought from now on. */
        public void markOwned(String productId) {
            owned.put(productId, UUID.randomUUID().toString());
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                    Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String id : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                // Each entry holds only productId, whereas the Play service's details also carry
                // the price, title, type and description.
                details.add(json("productId", id));
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                   String developerPayload) {
            // A purchase screen that nothing here resolves: the product stays unpaid.
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE")
                    .putExtra("productId", sku)
                    .putExtra("developerPayload", developerPayload);
            Bundle result = response(RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type,
                                   String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (Map.Entry<String, String> entry : owned.entrySet()) {
                items.add(entry.getKey());
                data.add(json("productId", entry.getKey(), "purchaseToken", entry.getValue()));
                signatures.add("");
            }
            Bundle result = response(RESULT_OK);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            // This returns 0 even for a token that is not owned, whereas the Play service reports
            // an error in that case.
            owned.values().remove(purchaseToken);
            return RESULT_OK;
        }

        private static Bundle response(int code) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", code);
            return bundle;
        }

        private static String json(String... keysAndValues) {
            Map<String, String> fields = new LinkedHashMap<>();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                fields.put(keysAndValues[i], keysAndValues[i + 1]);
            }
            return new JSONObject(fields).toString();
        }
    }
}
