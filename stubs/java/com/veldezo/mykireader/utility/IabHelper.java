/*
 * STAND-IN for the in-app billing helper that talks to the Play Store's billing service, which
 * cannot run here. Setup always succeeds; the inventory holds only what a test's own call to
 * grantPurchaseForTest has granted, so the app is unpaid unless a test says otherwise, and a
 * purchase flow of anything not granted ends unpaid with a failed result.
 */
package com.veldezo.mykireader.utility;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static final Set<String> sGrantedSkus = new HashSet<String>();

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** For tests only: the store answers as if this SKU had been bought. */
    public static synchronized void grantPurchaseForTest(String sku) {
        sGrantedSkus.add(sku);
    }

    /** For tests only: the store forgets every purchase. */
    public static synchronized void clearPurchasesForTest() {
        sGrantedSkus.clear();
    }

    private static synchronized boolean isGranted(String sku) {
        return sGrantedSkus.contains(sku);
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : sGrantedSkus) {
                inventory.addPurchase(new Purchase(sku));
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), inventory);
    }

    public void flagEndAsync() {
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        if (isGranted(sku)) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK), new Purchase(sku));
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE), null);
        }
    }
}
