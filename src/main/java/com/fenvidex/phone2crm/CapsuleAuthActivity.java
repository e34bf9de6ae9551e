/*
 * Signs the user in to a CRM through an OAuth authorization-code flow shown in a WebView. Refresh
 * loads the authorization page, and the WebViewClient watches navigations. When a navigation
 * starts with the redirect URI, it pulls out the code query parameter and starts postAccessCode.
 * That task POSTs the code as JSON to the token endpoint off the main thread, and onPostExecute
 * stores the access token through CrmData, marks the user logged in and closes the activity.
 * Update picks which of the WebView, refresh button and progress bar show, and webError keeps an
 * errored load from being revealed when its page finishes.
 */
package com.fenvidex.phone2crm;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.fenvidex.phone2crm.tools.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CapsuleAuthActivity extends BaseActivity {
    private static String AUTHORIZE_PATH = "https://api.capsulecrm.com/oauth/authorise";
    /**
     * Has no format specifiers, so the String.format call in shouldOverrideUrlLoading returns it
     * unchanged and matching is a plain prefix test against this value.
     */
    private static String REDIRECT_URI = "http://localhost/oauth/";
    private static final String LOG_TAG = "CapsuleAuthActivity";
    private WebView webview;
    private String redirectUri = "";
    private String accessCode = null;
    private Button refreshBtn = null;
    private ProgressBar waitProgressBar = null;
    /**
     * Set by onReceivedError and cleared only in Refresh, so after an error, later page finishes
     * do not bring the WebView back.
     */
    private Boolean webError = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.capsule_auth);

        refreshBtn = findViewById(R.id.refreshBtn);
        waitProgressBar = findViewById(R.id.progressBarEdit);
        webview = findViewById(R.id.LoginWebView);

        webview.getSettings().setJavaScriptEnabled(true);
        // Caching is off and cleared so each attempt fetches the authorization page fresh.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setAppCacheEnabled(false);
        webview.clearCache(true);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                redirectUri = String.format(REDIRECT_URI, uri.getAuthority());
                Log.d(LOG_TAG, "shouldOverrideUrlLoading " + url);
                // A navigation to the redirect prefix carries the authorization code as a query
                // parameter.
                if (url.startsWith(redirectUri)) {
                    try {
                        accessCode = extractAccessCode(url);
                        Log.d(LOG_TAG, "accessCode received");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "shouldOverrideUrlLoading E: " + e.getMessage());
                        // A redirect without a code parameter lands here and closes the activity
                        // without signing in.
                        finish();
                        return false;
                    }
                    // The token exchange starts only for a non-empty code.
                    if (!TextUtils.isEmpty(accessCode)) {
                        new postAccessCode(accessCode).execute();
                    }

                    return false;

                }
                return false;
            }


            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
                Log.d(LOG_TAG, "onReceivedLoginRequest: " + args);
                Log.e(LOG_TAG, String.format("onReceivedLoginRequest: err - %s; %s", realm, account));
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(LOG_TAG, String.format("onReceivedError errorCode %d - %s - %s", errorCode, description, failingUrl));
                webError = true;
                // Shows only the refresh button, so the user can retry through onRefreshClick.
                Update(false, true, false);
            }

            @Override
            public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d(LOG_TAG, "onPageStarted");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!webError) {
                    Update(true, false, false);
                }
            }


        });

        Refresh();
    }

    public void ShowSuccessMessage() {
        Toast.makeText(this, getString(R.string.login_success), Toast.LENGTH_LONG).show();
    }

    /**
     * Starts a fresh attempt: it clears the error flag, shows only the progress bar, and loads the
     * authorization URL; it is used on create and on refresh.
     */
    public void Refresh() {
        Log.d(LOG_TAG, "Refresh");
        webError = false;
        Update(false, false, true);
        String url = returnAuthorizationRequestUri();
        Log.d(LOG_TAG, "url " + url);
        webview.loadUrl(url);
    }

    /**
     * Arguments in order set the WebView (else INVISIBLE, keeping its space), the refresh button
     * and the progress bar (both else GONE).
     */
    public void Update(Boolean WebVisible, Boolean RefreshVisible, Boolean WaitProgressBar) {
        Log.d(LOG_TAG, "Update");
        try {
            webview.setVisibility((WebVisible) ? View.VISIBLE : View.INVISIBLE);
            refreshBtn.setVisibility((RefreshVisible) ? View.VISIBLE : View.GONE);
            waitProgressBar.setVisibility((WaitProgressBar) ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Update E " + e.getMessage());
        }
    }

    private String extractFromUrl(String url, String param) {
        Uri uri = Uri.parse(url);
        Log.d(LOG_TAG, "extractFromUrl " + param);
        // Takes the first value only; a missing parameter gives an empty list, so get(0) throws
        // and the caller finishes.
        return uri.getQueryParameters(param).get(0);

    }

    private String extractAccessCode(String url) throws Exception {
        return URLDecoder.decode(extractFromUrl(url, "code"), "UTF-8");
    }

    private String returnAuthorizationRequestUri() {
        // Requests a code-type response for the fixed client id; the code then arrives on the
        // redirect that shouldOverrideUrlLoading catches.
        return AUTHORIZE_PATH + "?response_type=code&client_id=YOUR_CLIENT_ID";
    }

    @SuppressWarnings("unused")
    public void onSkipClick(final View v) {
        try {
            InputMethodManager mgr = (InputMethodManager) CapsuleAuthActivity.this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            mgr.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        } catch (Exception e) {
            Log.e(LOG_TAG, "onSave; E: " + e.getMessage(), 1);
        }
        finish();
    }

    @SuppressWarnings("unused")
    public void onRefreshClick(final View v) {
        Refresh();
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed");
        finish();
    }

    /**
     * Exchanges the code for a token; doInBackground returns the response body, or null on a
     * non-200 status, a null or empty stream, or an I/O or JSON error.
     */
    class postAccessCode extends AsyncTask<Void, Void, String> {
        String accessCode;

        public postAccessCode(String accessCode) {
            this.accessCode = accessCode;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                URL url = new URL("https://api.capsulecrm.com/oauth/token");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("code", accessCode);
                jsonObject.put("client_id", "YOUR_CLIENT_ID");
                jsonObject.put("grant_type", "authorization_code");

                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("accept", "application/json");


                String jsonParam = jsonObject.toString();

                // Must come before getOutputStream so the connection sends the JSON body.
                connection.setDoOutput(true);
                OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream());
                writer.write(jsonParam);
                writer.flush();
                writer.close();

                // getResponseCode sends the request and waits for the reply; any status other than
                // 200 falls through to return null.
                if (connection.getResponseCode() == 200) {
                    InputStream inputStream = connection.getInputStream();
                    StringBuffer buffer = new StringBuffer();

                    if (inputStream == null) {
                        // Nothing to do.
                        return null;
                    }

                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        buffer.append(line + "\n");
                    }
                    if (buffer.length() == 0) {
                        // Stream was empty.  No point in parsing.
                        return null;
                    }

                    return buffer.toString();
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d("Login ssss", "token response received");

            try {
                // A null result makes this throw, and the catch below swallows it, so no success
                // message appears and the activity stays open.
                JSONObject json = new JSONObject(s);

                ShowSuccessMessage();
                CrmData.setLogged(true);
                CrmData.setAccountParam("", "environment", "default");
                // Only access_token is read from the response; the other account fields are stored
                // empty.
                CrmData.saveCrmAccountInfo("", "", "", "", json.getString("access_token"), true);

                finish();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
