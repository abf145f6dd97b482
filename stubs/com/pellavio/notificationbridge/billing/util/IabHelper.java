// Billing service stand-in: replaces the in-app billing helper, which talks to the app store's
// billing service. It reaches no store and answers unpaid: setup succeeds, the inventory holds no
// purchase, and every purchase flow ends without one. Only a test's own call to addPurchase puts
// an item in the inventory.
package com.pellavio.notificationbridge.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final List<Purchase> owned = new ArrayList<>();

    /** Answers arrive later on the main thread, as the store's do. */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store reports this item as owned from now on. */
    public static void addPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    public void enableDebugLogging(boolean enable) {
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory(owned);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable."), null);
            }
        });
    }

    /** No purchase flow opens an activity here, so no result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
