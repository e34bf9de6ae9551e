/*
 * Stand-in for the AppCoins SDK's AppcoinsBillingStubHelper (not served). Stub.asInterface gives
 * the billing service of a device without the wallet: billing is unavailable, nothing can be bought
 * and nothing is owned. Only a test may call setPaidSubscription(...) to make it report one paid
 * subscription, as a wallet would after a purchase; the app never calls it.
 */
package com.appcoins.sdk.billing.helpers;

import android.os.Bundle;
import android.os.IBinder;

import com.appcoins.billing.AppcoinsBilling;

import java.util.ArrayList;

public class AppcoinsBillingStubHelper implements AppcoinsBilling {
    private static String paidPurchaseJson = null;

    /** Tests only: the purchase data (wallet JSON) of a paid subscription the wallet reports. */
    public static void setPaidSubscription(String purchaseJson) {
        paidPurchaseJson = purchaseJson;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return paidPurchaseJson == null ? RESULT_BILLING_UNAVAILABLE : RESULT_OK;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        return b;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle b = new Bundle();
        b.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        ArrayList<String> data = new ArrayList<>();
        if (paidPurchaseJson != null)
            data.add(paidPurchaseJson);
        b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return b;
    }

    public static class Stub {
        public static AppcoinsBilling asInterface(IBinder service) {
            return new AppcoinsBillingStubHelper();
        }
    }
}
