/*
 * Stand-in for the AppCoins SDK's binder (not served) that is handed to the billing connection
 * when the wallet app is not installed.
 */
package com.appcoins.sdk.billing.helpers;

import android.os.Binder;

public class IBinderWalletNotInstalled extends Binder {
}
