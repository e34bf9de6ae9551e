/*
 * Stand-in for the AppCoins SDK's proof-of-attention helper (not served). The real one reports
 * to the wallet that the app was used, for the wallet's rewards; there is no wallet here, so it
 * does nothing.
 */
package com.appcoins;

import android.app.Activity;
import android.app.Application;

public class util {
    public static void startPOA(Application application, Activity activity) {
    }
}
