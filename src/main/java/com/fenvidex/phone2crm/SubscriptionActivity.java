/*
 * Shows whether a subscription is active and, on request, queries the AppCoins billing service
 * held in the inherited mService field. buySubscription first asks for a buy intent and stops if
 * its response code is not OK. Otherwise it scans the owned subscriptions and stores each paid
 * purchase of this SKU in Prefs. Either way the status text is then rebuilt from Prefs.
 */
package com.fenvidex.phone2crm;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appcoins.billing.AppcoinsBilling;
import com.fenvidex.phone2crm.structure.SubscriptionInfo;
import com.fenvidex.phone2crm.tools.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * Подписка: показывает, активна ли она, и покупает ее через сервис оплаты AppCoins (mService)
 */
public class SubscriptionActivity extends BaseActivity {
    private static final String LOG_TAG = "SubscriptionActivity";
    /**
     * Product id sent to the billing service and compared with each purchase's productId.
     */
    public static final String SUBSCRIPTION_SKU = "call_tracker_monthly";
    private static final int BILLING_API_VERSION = 3;
    private static final String TYPE_SUBS = "subs";
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscription);
        status = findViewById(R.id.subscription_status);
        Button buy = findViewById(R.id.buy_button);
        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buySubscription();
            }
        });
        showStatus();
    }

    private void showStatus() {
        // Prefs decides which text shows; when the subscription is active, its stored expiry fills
        // the format argument.
        if (Prefs.getPrefsPtr().needGetSubscription())
            status.setText(R.string.subscription_none);
        else
            status.setText(getString(R.string.subscription_active, Prefs.getPrefsPtr().getSubscriptionExpires()));
    }

    private void buySubscription() {
        try {
            Bundle buy = mService.getBuyIntent(BILLING_API_VERSION, getPackageName(), SUBSCRIPTION_SKU, TYPE_SUBS, null);
            if (buy.getInt("RESPONSE_CODE") != AppcoinsBilling.RESULT_OK) {
                status.setText(R.string.subscription_not_bought);
                return;
            }
            Bundle owned = mService.getPurchases(BILLING_API_VERSION, getPackageName(), TYPE_SUBS, null);
            // Each entry is one purchase as a JSON string; a missing list is treated as no
            // purchases.
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            if (purchases != null) {
                for (String data : purchases) {
                    JSONObject purchase = new JSONObject(data);
                    // purchaseState 0 - оплачено
                    if (SUBSCRIPTION_SKU.equals(purchase.optString("productId")) && purchase.optInt("purchaseState", -1) == 0) {
                        SubscriptionInfo info = new SubscriptionInfo();
                        long start = purchase.optLong("purchaseTime");
                        // Both times are read as milliseconds and stored as numbers and as Dates;
                        // a missing field gives 0.
                        long expires = purchase.optLong("expiryTimeMillis");
                        info.Set(1, start, null, expires, new Date(start), new Date(expires),
                                SUBSCRIPTION_SKU, purchase.optBoolean("autoRenewing"));
                        // When several purchases match, each overwrites the one before, so the
                        // last match in the list is kept.
                        Prefs.getPrefsPtr().setSubscription(info);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as an entry that is not valid JSON, ends the scan and is only
            // logged; the status check below still runs.
            Log.e(LOG_TAG, "buySubscription E: " + e.getMessage());
        }
        // The text follows Prefs rather than this scan, so a subscription stored earlier still
        // shows as active.
        if (Prefs.getPrefsPtr().needGetSubscription())
            status.setText(R.string.subscription_not_bought);
        else
            showStatus();
    }
}
