/*
 * Stand-in for the AppCoins SDK's WalletUtils (not served): asks the PackageManager whether the
 * AppCoins wallet app is installed.
 */
package com.appcoins.sdk.billing.helpers;

import android.content.Context;
import android.content.pm.PackageManager;

public class WalletUtils {
    public static final String WALLET_PACKAGE = "com.appcoins.wallet";
    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean hasWalletInstalled() {
        if (context == null)
            return false;
        try {
            context.getPackageManager().getPackageInfo(WALLET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
