/*
 * Signs the user in to the CRM. onCreate binds the five credential fields and lets
 * CrmData.fillAuthView set up each one by its section name. The button runs attemptLogin, which
 * requires every visible field to be non-empty and then runs UserLoginTask off the main thread
 * through the configured CRM's crmLogin. A non-empty key marks the user as logged in, saves the
 * account and finishes with RESULT_OK. On failure the ErrorLog message is shown and is also set on
 * the field that ErrorLog names.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;

/**
 * Вход в CRM: поля учетных данных из log_set (видимые), проверка через crmLogin
 */
public class AuthActivity extends BaseActivity {
    private static final String LOG_TAG = "AuthActivity";
    // разделы учетных данных log_set
    private static final String[] SECTIONS = {"url", "login", "password", "crm_key", "secret_key"};
    /**
     * Parallel to SECTIONS: index i of both arrays describes the same field, so the two must keep
     * the same length and order.
     */
    private static final int[] FIELDS = {R.id.auth_url, R.id.auth_login, R.id.auth_password, R.id.auth_crm_key, R.id.auth_secret_key};
    private final TextInputLayout[] layouts = new TextInputLayout[SECTIONS.length];
    private Button loginButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        for (int i = 0; i < SECTIONS.length; i++) {
            layouts[i] = findViewById(FIELDS[i]);
            // fillAuthView decides how each field starts out, including its visibility, which
            // attemptLogin relies on.
            CrmData.fillAuthView(SECTIONS[i], layouts[i]);
        }
        loginButton = findViewById(R.id.auth_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }

    /**
     * Returns the trimmed text of field i, or "" when the layout has no EditText, so a missing
     * edit counts as empty.
     */
    private String value(int i) {
        EditText edit = layouts[i].getEditText();
        return edit == null ? "" : edit.getText().toString().trim();
    }

    private void attemptLogin() {
        boolean cancel = false;
        for (int i = 0; i < SECTIONS.length; i++) {
            layouts[i].setError(null);
            // Only visible fields are required; a field hidden by fillAuthView can stay empty
            // without blocking the login.
            if (layouts[i].getVisibility() == View.VISIBLE && TextUtils.isEmpty(value(i))) {
                layouts[i].setError(getString(R.string.error_field_required));
                cancel = true;
            }
        }
        if (!cancel) {
            // The button stays disabled until onPostExecute, so a second tap cannot start a
            // parallel login.
            loginButton.setEnabled(false);
            // Indexes follow SECTIONS: 0 url, 1 login, 2 password, 4 secret_key. The crm_key at
            // index 3 is not sent; the key comes back from crmLogin instead.
            new UserLoginTask(this, value(0), value(1), value(2), value(4)).execute();
        }
    }

    private class UserLoginTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final String url, userName, password, secretKey;

        UserLoginTask(Context context, String url, String userName, String password, String secretKey) {
            this.context = context;
            this.url = url;
            this.userName = userName;
            this.password = password;
            this.secretKey = secretKey;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Clears any error left from an earlier call, so isError below reflects only this
            // login.
            ErrorLog.clear();
            try {
                return CrmData.getConfigureCRM().crmLogin(context, url, userName, password, secretKey);
            } catch (Exception e) {
                Log.e(LOG_TAG, "UserLoginTask E: " + e.getMessage());
                // An error already recorded during crmLogin is kept; only when none exists does
                // the exception message become the error.
                if (!ErrorLog.isError())
                    ErrorLog.set(0, e.getLocalizedMessage(), "");
                return "";
            }
        }

        @Override
        protected void onPostExecute(String crmKey) {
            loginButton.setEnabled(true);
            if (!TextUtils.isEmpty(crmKey)) {
                CrmData.setLogged(true);
                // Saves the key returned by the server, not the text typed in the crm_key field.
                CrmData.saveCrmAccountInfo(url, userName, password, crmKey, secretKey, false);
                Toast.makeText(context, R.string.login_success, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
                return;
            }
            String error = ErrorLog.isError() ? ErrorLog.get() : getString(R.string.unknown_error);
            // Marks the field whose section name matches ErrorLog.getField(), for example
            // "password", with the same error that the toast shows.
            for (int i = 0; i < SECTIONS.length; i++) {
                if (SECTIONS[i].equals(ErrorLog.getField()))
                    layouts[i].setError(error);
            }
            Toast.makeText(context, error, Toast.LENGTH_LONG).show();
        }
    }
}
