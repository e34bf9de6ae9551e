/*
 * Stand-in for the AppCoins billing SDK (com.appcoins.*), which no registry serves: the billing
 * service interface the wallet exposes, with only the calls SubscriptionActivity makes. Replies
 * are Bundles with "RESPONSE_CODE" (0 = OK) as in the wallet's in-app billing protocol.
 */
package com.appcoins.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface AppcoinsBilling {
    int RESULT_OK = 0;
    int RESULT_BILLING_UNAVAILABLE = 3;

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;
}
