/*
 * Shows a full-screen splash layout with three entrance animations for three seconds, then opens
 * the next screen and closes itself. Before the activity is set up, it gives the wallet SDK the
 * application context and, when a wallet is installed, calls util.startPOA. A background thread
 * sleeps for SPLASH_DISPLAY_LENGTH and, from a finally block, calls LaunchMainActivity.
 * LaunchMainActivity picks either the privacy policy screen or MainActivity from a stored
 * preference.
 */
package com.fenvidex.phone2crm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appcoins.sdk.billing.helpers.WalletUtils;
import com.appcoins.util;

public class SplashScreen extends BaseActivity {
    private static final String LOG_TAG = "SplashScreen";
    private final int SPLASH_DISPLAY_LENGTH = 3000;
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //show splash screen for 3 second
        setApplicationContextSDK();
        launchPOA();
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen);

        //***************  starting Animation onto splash screen ***********************//
        StartAnimations();
        Thread splashThread = new Thread() {
            @Override
            public void run() {
                try {
                    sleep(SPLASH_DISPLAY_LENGTH);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // Placed in finally, so the next screen still opens if the sleep is
                    // interrupted.
                    LaunchMainActivity();
                }
            }
        };
        splashThread.start();
    }

    /**
     * Starts the privacy policy screen if it still has to be shown, otherwise the main screen
     */
    private void LaunchMainActivity() {
        Prefs settings = Prefs.getPrefsPtr();
        // The flag defaults to true, so on first launch the privacy policy screen opens; NEW_TASK
        // together with CLEAR_TASK discards the existing task.
        if (settings.getPrefsBoolByKey("showPrivacyPolicyActivity", true)) {
            Intent mainIntent = new Intent(SplashScreen.this, AccessActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(mainIntent);

            Phone2CrmService.startServiceOrUpdate(this);

        } else
        if (!CrmData.isLogged()) {
            // show Main UI
            startActivity(new Intent(SplashScreen.this, MainActivity.class));
        } else {
            // show Main UI
            startActivity(new Intent(SplashScreen.this, MainActivity.class));

            // The background service is started on the policy path and for a logged-in user, but
            // not when CrmData.isLogged() is false.
            Phone2CrmService.startServiceOrUpdate(this);

        }
        // Finishing removes the splash screen, so Back does not return to it.
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        return;
    }

    private void StartAnimations() {
        //Animation anim_1
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.alpha_logo);
        // Each view's animation is reset and any running one cleared, so it plays from its start.
        anim.reset();
        LinearLayout linearLayout = findViewById(R.id.logo);
        linearLayout.clearAnimation();
        linearLayout.startAnimation(anim);

        //Animation anim_2
        Animation translate_left = AnimationUtils.loadAnimation(this, R.anim.translate_left);

        translate_left.reset();
        TextView line1 = findViewById(R.id.slpash_screen_textViewLine1);
        line1.clearAnimation();
        line1.startAnimation(translate_left);

        //Animation anim_3
        Animation translate_right = AnimationUtils.loadAnimation(this, R.anim.translate_right);

        translate_right.reset();
        TextView line2 = findViewById(R.id.slpash_screen_textViewLine2);
        line2.clearAnimation();
        line2.startAnimation(translate_right);

    }


    public void launchPOA(){
        if(WalletUtils.hasWalletInstalled())
            util.startPOA(this.getApplication(), this);
    }

    public void setApplicationContextSDK(){
        WalletUtils.setContext(getApplicationContext());
    }
}
