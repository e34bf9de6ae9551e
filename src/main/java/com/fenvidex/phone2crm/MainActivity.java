/*
 * Main screen with a navigation drawer that swaps fragments in content_frame or opens other
 * screens. onCreate sets up the toolbar and drawer toggle, shows call history first, asks on API
 * 23+ for any missing permissions, and then starts or updates Phone2CrmService. The SMS logging
 * preference is read once in onCreate. It decides both whether READ_SMS is requested and whether
 * the SMS log entry is shown when onPrepareOptionsMenu styles the drawer. A drawer tap clears
 * every checked mark, checks the tapped item and passes its id to the int overload. That overload
 * either replaces the fragment, starts another activity or shows a dialog.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.fenvidex.phone2crm.tools.IconMy;
import com.fenvidex.phone2crm.tools.Utils;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity

        implements NavigationView.OnNavigationItemSelectedListener {

    private static final String LOG_TAG = "MainActivity";
    /**
     * Time in ms of the last back press outside the drawer. It is static, so it is shared by every
     * instance of this activity in the process.
     */
    private static long back_pressed;
    /**
     * Window in ms in which a second back press leaves the screen.
     */
    private static final int TIME_DELAY = 2000;
    NavigationView navigationView;
    DrawerLayout drawer;
    MenuItem mi_settings, mi_about;
    boolean showSMSLabel = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Read once per onCreate. It drives the permission list below and the SMS log entry's
        // visibility in onPrepareOptionsMenu.
        showSMSLabel = Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS", false);

        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setMessage(R.string.newCapsule);
        alert.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {


                    }

                });
        FloatingActionButton fab = findViewById(R.id.fab);
        // The listener is set only when the layout contains the button.
        if (fab != null) {
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });
        }

        drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);


        // Uses the int overload directly, so the first screen is call history but no drawer item
        // is marked checked.
        onNavigationItemSelected(R.id.nav_call_logs);

        String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.PROCESS_OUTGOING_CALLS,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
                Manifest.permission.SYSTEM_ALERT_WINDOW
        };
        // With SMS logging on, READ_SMS is added to the same list.
        if (showSMSLabel) {
            PERMISSIONS = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.GET_ACCOUNTS,
                    Manifest.permission.PROCESS_OUTGOING_CALLS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.RECEIVE_BOOT_COMPLETED,
                    Manifest.permission.SYSTEM_ALERT_WINDOW,
                    Manifest.permission.READ_SMS

            };
        }

        // Runtime permission requests exist only from API 23 (M). Below that, permissions are
        // granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only four permissions gate the request, but the set actually requested is built from
            // PERMISSIONS.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.PROCESS_OUTGOING_CALLS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.CAPTURE_AUDIO_OUTPUT) != PackageManager.PERMISSION_GRANTED) {


                // Collects only the permissions not yet granted, so granted ones are not asked for
                // again. The empty check avoids a request with nothing in it.
                List<String> list = new ArrayList<>();
                for (String permission : PERMISSIONS) {
                    if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        list.add(permission);
                    }
                }

                

                if (!list.isEmpty()) {
                    String[] stringArray = new String[list.size()];
                    list.toArray(stringArray);
                    ActivityCompat.requestPermissions(this,
                            stringArray,
                            1);
                }

            }
        }
        // requestPermissions is asynchronous, so the service is started while the permission
        // dialog may still be open.
        Phone2CrmService.startServiceOrUpdate(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Works on the drawer's menu, not on the options menu passed in. That one stays empty
        // because onCreateOptionsMenu inflates nothing.
        mi_settings = navigationView.getMenu().findItem(R.id.nav_configuration);
        mi_about = navigationView.getMenu().findItem(R.id.nav_about);


        setMenuIcons(R.id.nav_call_logs, FontAwesome.Icon.faw_phone);
        setMenuIcons(R.id.nav_sms_logs, FontAwesome.Icon.faw_envelope_open);
        setMenuIcons(R.id.nav_rules, FontAwesome.Icon.faw_list_ul);

        setMenuIcons(R.id.nav_configuration, IconMy.faw_settings);
        setMenuIcons(R.id.nav_buy, FontAwesome.Icon.faw_credit_card);
        setMenuIcons(R.id.nav_data_safety, FontAwesome.Icon.faw_lock);

        setMenuIcons(R.id.nav_support, IconMy.faw_send);
        setMenuIcons(R.id.nav_user_data, IconMy.faw_icon_user_shield);
        setMenuIcons(R.id.nav_user_permissions, IconMy.faw_icon_unlock);
        setMenuIcons(R.id.nav_about, FontAwesome.Icon.faw_info_circle);

        MenuItem logSMS = navigationView.getMenu().findItem(R.id.nav_sms_logs);
        MenuItem dataSafety = navigationView.getMenu().findItem(R.id.nav_data_safety);
        // The SMS log entry is shown only if SMS logging was on when onCreate ran.
        logSMS.setVisible(showSMSLabel);

        // Utils.isGDPRCountry decides whether the data safety entry is shown.
        if (!Utils.isGDPRCountry(this)) {
            dataSafety.setVisible(false);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer takes the back press first. Otherwise leaving needs two presses within
        // TIME_DELAY: a press at 10000 ms shows the toast, a press at 11500 ms exits since 10000 +
        // 2000 > 11500, and a press at 12500 ms would toast again instead.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            if (back_pressed + TIME_DELAY > System.currentTimeMillis())
                super.onBackPressed();
            else
                Toast.makeText(getBaseContext(), R.string.click_twice, Toast.LENGTH_SHORT).show();
            // The timestamp is refreshed on every press outside the drawer, even the one that
            // exits.
            back_pressed = System.currentTimeMillis();
        }

    }

    private void clearTopMenu() {
        // Clears only top-level items. Items inside submenus are handled by clearBottomMenu.
        int size = navigationView.getMenu().size();
        for (int i = 0; i < size; i++) {

            navigationView.getMenu().getItem(i).setChecked(false);

        }
    }

    void setMenuIcons(int id, IIcon icon) {
        // The id must exist in the drawer menu, or findItem returns null here. Each icon is drawn
        // in red at 24 dp.
        navigationView.getMenu().findItem(id).setIcon(new IconicsDrawable(this)
                .icon(icon)
                .color(Color.RED)
                .sizeDp(24));
        
    }

    public void clearBottomMenu() {
        int size = navigationView.getMenu().size();
        for (int i = 0; i < size; i++) {
            // Together with clearTopMenu, this leaves no checked item anywhere before the tapped
            // item is checked.
            if (navigationView.getMenu().getItem(i).hasSubMenu()) {
                int subSize = navigationView.getMenu().getItem(i).getSubMenu().size();
                for (int j = 0; j < subSize; j++) {
                    navigationView.getMenu().getItem(i).getSubMenu().getItem(j).setChecked(false);
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar shows no option items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        clearBottomMenu();
        clearTopMenu();
        // The tapped item is checked after both clears, so it is the only checked entry.
        item.setChecked(true);
        return onNavigationItemSelected(id);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    public boolean onNavigationItemSelected(int id) {


        Fragment fragment = null;

        if (id == R.id.nav_call_logs) {

            fragment = new CallHistoryFragment();
        } else if (id == R.id.nav_rules) {

            fragment = new RulesFragment();
        } else if (id == R.id.nav_sms_logs) {

            fragment = new SmsHistoryFragment();
        } else if (id == R.id.nav_configuration || id == R.id.action_settings) {
            fragment = new ConfigurationFragment();
        } else if (id == R.id.nav_faq) {

            fragment = new FaqFragment();
        } else if (id == R.id.nav_buy) {
            // Sends a statistic through mTracker and opens the subscription screen. The early
            // return skips closing the drawer.
            Prefs.getPrefsPtr().sendStatistic(mTracker, "", "Buy Subscription", "Subscription Click on Nav Bar", 1);
            Intent intent = new Intent(this, SubscriptionActivity.class);
            startActivity(intent);
            return true;


        } else if (id == R.id.nav_user_data) {

            Intent intent = new Intent(this, AccessActivity.class);
            // NEW_TASK with CLEAR_TASK clears the current task, so back from AccessActivity does
            // not return to this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return true;

        } else if (id == R.id.nav_user_permissions) {

            fragment = new PermissionFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean("activityType", false);
            fragment.setArguments(bundle);

        } else if (id == R.id.nav_support) {

            fragment = new SupportFragment();
        } else if (id == R.id.nav_data_safety) {

            // Only shows a dialog, so the fragment stays null and the current content is kept.
            Utils.showInformationAlertDialog(this, R.string.data_safety, R.string.data_safety_msg);

            // Unchecks the entry by fixed position: submenu of top item 5, item 2. Reordering the
            // drawer menu means updating these indexes.
            navigationView.getMenu().getItem(5).getSubMenu().getItem(2).setChecked(false);


        } else if (id == R.id.nav_about || id == R.id.action_about) {
            fragment = new AboutFragment();
        }

        // Only the fragment branches reach the replace. The dialog and any id not matched above
        // leave the content frame unchanged.
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();


            fragmentTransaction.replace(R.id.content_frame, fragment);
            fragmentTransaction.commit();
        }

        // Closes the drawer after the fragment and dialog cases. The activity-starting branches
        // returned earlier.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
