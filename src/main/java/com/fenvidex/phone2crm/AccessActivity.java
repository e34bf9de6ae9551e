/*
 * Shows the privacy policy screen; its accept button turns off the showPrivacyPolicyActivity
 * preference, then opens MainActivity.
 */
package com.fenvidex.phone2crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Политика конфиденциальности (данные пользователя): после согласия больше не показывается
 */
public class AccessActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_access);
        findViewById(R.id.access_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs.getPrefsPtr().savePrefsByKey("showPrivacyPolicyActivity", false);
                startActivity(new Intent(AccessActivity.this, MainActivity.class));
                // finish() drops this screen from the back stack, so pressing Back in MainActivity
                // does not bring the policy back.
                finish();
            }
        });
    }
}
