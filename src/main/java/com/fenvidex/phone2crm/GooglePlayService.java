/*
 * Queries and revokes Google Play purchases through the Android Publisher API, using
 * service-account credentials read from a raw resource. Each public method first asks getPublisher
 * for a client. getPublisher builds one from the credential JSON the first time a package name is
 * seen, caches it in a map keyed by that name, and reuses it on later calls. The method then
 * builds one request and runs it with execute(), which blocks on the network, so callers should
 * stay off the UI thread.
 */
package com.fenvidex.phone2crm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.androidpublisher.AndroidPublisher;
import com.google.api.services.androidpublisher.AndroidPublisherScopes;
import com.google.api.services.androidpublisher.model.ProductPurchase;
import com.google.api.services.androidpublisher.model.SubscriptionPurchase;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayService {
    Context context;
    /**
     * Filled lazily by getPublisher and never cleared, so one client per package name lives as
     * long as this object.
     */
    private final Map<String, AndroidPublisher> androidPublishers = new HashMap<>();

    public GooglePlayService(Context context) {
        this.context = context;
    }

    private String readCredentialsJson(String packageName) {
        try {
            // Parsing the resource and serializing it again checks that it is valid JSON before
            // the text is used as a credential.
            return new JSONObject(Utils.getDataFromRawResource(context, R.raw.developer283a02119573)).toString();


        } catch (JSONException e) {
            // On malformed JSON the stack trace is printed and null is returned instead of an
            // exception.
            e.printStackTrace();
            return null;
        }
    }

    @SuppressLint({"Override", "NewApi"})
    private AndroidPublisher getPublisher(String packageName) throws Exception {
        // Only the first call for a package builds a client; repeat calls fall through to the map
        // lookup.
        if (!androidPublishers.containsKey(packageName)) {
            String rawJSON = readCredentialsJson(packageName);
            InputStream serviceAccountStream = null;
            if (Build.VERSION.SDK_INT >= 19) {
                // The JSON text is turned into UTF-8 bytes because GoogleCredential reads
                // credentials from a stream.
                serviceAccountStream = new ByteArrayInputStream(rawJSON.getBytes(StandardCharsets.UTF_8));
            }
            HttpTransport httpTransport = AndroidHttp.newCompatibleTransport();
            // Loads the service account and narrows it to the single androidpublisher scope used
            // by the purchase endpoints.
            GoogleCredential credential = GoogleCredential.fromStream(serviceAccountStream).
                    createScoped(Collections.singleton(AndroidPublisherScopes.ANDROIDPUBLISHER));

            JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
            AndroidPublisher publisher = new AndroidPublisher.Builder(httpTransport, jsonFactory, credential).build();

            // Caching here means credential parsing and client construction happen once per
            // package.
            androidPublishers.put(packageName, publisher);
        }
        return androidPublishers.get(packageName);
    }

    /**
     * @param packageName   - App package
     * @param productId     - product id in Google Play
     * @param purchaseToken - token returned by app
     * @throws Exception
     */
    public ProductPurchase getPurchase(String packageName, String productId, String purchaseToken) throws Exception {
        // Looks up the state of a one-time product purchase by its token; network and API errors
        // surface as exceptions from execute().
        AndroidPublisher.Purchases purchases = getPublisher(packageName).purchases();
        AndroidPublisher.Purchases.Products.Get g = purchases.products().get(packageName, productId, purchaseToken);

        return g.execute();
    }

    public SubscriptionPurchase getSubscription(String packageName, String subscriptionId, String purchaseToken)
            throws Exception {
        AndroidPublisher.Purchases purchases = getPublisher(packageName).purchases();
        // Same flow as getPurchase, but against the subscriptions endpoint, so the token must
        // belong to a subscription.
        AndroidPublisher.Purchases.Subscriptions.Get g = purchases.subscriptions().get(packageName, subscriptionId,
                purchaseToken);
        return g.execute();
    }

    public Void closeSubscription(String packageName, String subscriptionId, String purchaseToken)
            throws Exception {
        AndroidPublisher.Purchases purchases = getPublisher(packageName).purchases();
        // Builds a revoke request for the subscription identified by the token.
        AndroidPublisher.Purchases.Subscriptions.Revoke g = purchases.subscriptions().revoke(packageName, subscriptionId,
                purchaseToken);
        // The Void result carries no data, so success is shown only by execute() returning without
        // throwing.
        return g.execute();

    }
}
