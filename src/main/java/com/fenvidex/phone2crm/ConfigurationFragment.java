/*
 * Builds the CRM settings screen. onCreateView inflates the layout, and init finds the controls,
 * fills them from the Prefs singleton and attaches listeners that write each change straight back
 * to Prefs. init runs again on every resume and after a sign-in flow starts, so the screen
 * re-reads stored preferences each time, and each set-listener call replaces the one from the
 * earlier pass rather than adding to it. Sign-in and sign-out branch on the CRM type key from
 * CrmData and open the matching authorization activity or a choice dialog. Results that come back
 * through onActivityResult rebuild the screen by swapping in a fresh instance, and a nested
 * AsyncTask loads custom field data off the main thread for a field list screen.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;

import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.FieldList;
import com.fenvidex.phone2crm.tools.Log;
import com.fenvidex.phone2crm.tools.MSDynamicsCustom;
import com.fenvidex.phone2crm.tools.Utils;

import java.io.File;

import org.json.JSONArray;

/**
 * Fragment for configurating CRM account params. Contains list of rules and cloud configurations
 */
public class ConfigurationFragment extends BaseFragment {

    TextView loginMessage;
    CheckBox useGlobalRule, deleteRecordCheckbox, searchCustomFields, getSMS;
    private RadioButton leadRadioButton, contactRadioButton, accountRadioButton;
    TextView audioSize, cloudText, android6notify;
    /**
     * Rule buttons, in group order 0 to 3: neverAsk, askAlways, dontSave, autoSave. setRule
     * depends on this order because it uses the child index as the stored rule value.
     */
    RadioButton neverAsk, askAlways, autoSave, dontSave, save_to_main_memory, save_to_sd_card;
    RadioGroup autoRG, radioButtonGroup, radioGroupForFolder;
    Button clearButton, subscribeButton, configureCloud, testButton;
    LinearLayout record_save_layout, autoEntity, record_save_layout1;
    private static final String TAG = "ConfigurationFragment";
        TableLayout tableLayout;


    /**
     * The inflated root is kept so onResume and openNewActivity can run init again and build
     * dialogs from its context.
     */
    View view;

    /**
     * Replacement instance created in onCreateView and committed in place of this fragment when an
     * activity result arrives.
     */
    Fragment fragment;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.configuration_layout, container, false);
        // A new instance is stored instead of this one, so that onActivityResult can put it in
        // place of the current fragment and the whole screen is built again from stored
        // preferences.
        fragment = new ConfigurationFragment();
        getActivity().setTitle(getActivity().getResources().getString(R.string.action_settings));

         init(view);

        return view;
    }
    @Override
    public void onResume() {
        Log.d(TAG,"onResume() voice cloud " + Prefs.getPrefsPtr().getVoiceCloud(), 4);

        // Updates the cloud label before the base resume. init then binds everything again, so
        // values changed in activities started from this screen, such as cloud setup or sign-in,
        // appear on return.
        voiceCloudConfiguration();
        super.onResume();
        init(view);
        }
    /**
     * Refresh Configuration Fragment
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result, whatever its request code, swaps in the instance made in onCreateView. The
        // new fragment inflates and initialises from prefs, so a new login state appears.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame,fragment);
        ft.commit();

        Log.d(TAG, "onActivityResult 2" + requestCode + " :: " + resultCode, 5);
    }

    /**
     * Looks up the controls under the given root, sets them from Prefs and attaches listeners. It
     * can run more than once on the same root because each set-listener call replaces the earlier
     * one.
     */
    private void init(View view) {

        useGlobalRule = view.findViewById(R.id.globalRuleCBox);
        final TextView loginStatus =view.findViewById(R.id.loginStatus);
        Button openNewActivity =view.findViewById(R.id.open_new_activity_button);
        Button logout =view.findViewById(R.id.log_out_button);
        cloudText =view.findViewById(R.id.choosen_cloud);
        audioSize =view.findViewById(R.id.audiosize);
        subscribeButton =view.findViewById(R.id.subscribe_button);
        clearButton =view.findViewById(R.id.clear_button);
        configureCloud =view.findViewById(R.id.configure_button);
        testButton =view.findViewById(R.id.testconnection_button);
        save_to_main_memory =view.findViewById(R.id.save_to_main_memory);
        save_to_sd_card = view.findViewById(R.id.save_to_sd);
        deleteRecordCheckbox = view.findViewById(R.id.cbDeleteAfterUpload);
        autoRG = view.findViewById(R.id.auto_rg);
        radioGroupForFolder =view.findViewById(R.id.save_folder_group);
        radioButtonGroup =view.findViewById(R.id.radio_button_group);
        leadRadioButton=view.findViewById(R.id.lead_rb);
        contactRadioButton=view.findViewById(R.id.contact_rb);
        accountRadioButton=view.findViewById(R.id.account_rb);
        loginMessage = view.findViewById(R.id.loginMessage);
        Log.d(TAG,"CrmData.isLogged()"+ CrmData.isLogged());
        neverAsk = view.findViewById(R.id.never_ask);
        askAlways = view.findViewById(R.id.always_ask);
        dontSave = view.findViewById(R.id.dont_save);
        tableLayout = view.findViewById(R.id.table_layout);
        android6notify = view.findViewById(R.id.android6notify);
        useGlobalRule = view.findViewById(R.id.globalRuleCBox);
        getSMS = view.findViewById(R.id.getSMS);
        // Each entity button is passed to CrmData along with the tag string set in the layout.
        // This runs before the rule switch further down, where setAccType reads these buttons'
        // visibility.
        CrmData.fillAdditionView((String) leadRadioButton.getTag(), leadRadioButton);
        CrmData.fillAdditionView((String) contactRadioButton.getTag(), contactRadioButton);
        CrmData.fillAdditionView((String) accountRadioButton.getTag(), accountRadioButton);
        autoSave = view.findViewById(R.id.save_automatically);
        autoEntity = view.findViewById(R.id.auto_entity);
        record_save_layout = view.findViewById(R.id.configuration_record_call_settings);
        record_save_layout1 = view.findViewById(R.id.configuration_record_call_settings1);
        useGlobalRule.setVisibility(View.VISIBLE);

        configureCloud.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CloudConfigureActivity.class);
                startActivity(intent);
            }
        });

        // A listener left from an earlier init pass can fire on this setChecked. It writes back
        // the value just read, so the stored flag stays the same.
        if (Prefs.getPrefsPtr().getDeleteAfterUpload()) {
            deleteRecordCheckbox.setChecked(true);
        } else {
            deleteRecordCheckbox.setChecked(false);
        }

        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ConnectionActivity.class);
                startActivity(intent);
            }
        });

        // The label shows the size of the recordings folder in whole kilobytes.
        audioSize.setText(getSaveFolderSize());

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                // The dialog cannot be dismissed with back or an outside tap, so the user must
                // choose OK or Cancel.
                builder.setCancelable(false).setTitle(R.string.delete_files_question).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dlg, int which) {

                        FileHelper.deleteAllRecords(getActivity());
                        // The size is recomputed right after deletion so the label drops to what
                        // is left.
                        audioSize.setText(getSaveFolderSize());
                    }
                }).setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog f = builder.create();
                f.show();
            }
        });

        // A stored true means main memory and false means the SD card. Checking either button
        // fires the folder group listener, which saves the same value again.
        if (Prefs.getPrefsPtr().getSaveFolder()) {
            save_to_main_memory.setChecked(true);
        } else {
            save_to_sd_card.setChecked(true);
        }

        voiceCloudConfiguration();

        // An identical listener set further down in this method replaces this one. Both only call
        // setRule.
        radioButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int i) {

                setRule();

            }
        });

        // Changes in autoRG also go to setRule, but setRule reads its index from radioButtonGroup,
        // not from autoRG.
        autoRG.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int i) {
                setRule();
            }
        });

        radioGroupForFolder.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                     @Override
                     public void onCheckedChanged(RadioGroup group, int i) {
                         // Only the main-memory button is tested, so any other state of the group
                         // is stored as false.
                         if (save_to_main_memory.isChecked()) {
                             Prefs.getPrefsPtr().setSaveFolder(true);
                         } else {
                             Prefs.getPrefsPtr().setSaveFolder(false);
                         }
                         audioSize.setText(getSaveFolderSize()); // get size on change save folder

                     }
                 }
        );
        // The three entity buttons store accountKey 0, 1 or 2. The button being unchecked also
        // gets a callback, and the isChecked test makes it skip the write.
        leadRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    Prefs.getPrefsPtr().savePrefsByKey("accountKey", 0);

                }
            }
        });
        contactRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    Prefs.getPrefsPtr().savePrefsByKey("accountKey", 1);

                }
            }
        });
        accountRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(buttonView.isChecked()){
                    Prefs.getPrefsPtr().savePrefsByKey("accountKey", 2);
                }
            }
        });

        // The custom-field switch is shown and wired only for this one type key while signed in.
        // Otherwise searchCustomFields is not assigned on this pass and the view keeps its layout
        // visibility.
        if(CrmData.getCrmType().equalsIgnoreCase("msdynamicscrm")&&CrmData.isLogged()) {
            searchCustomFields = view.findViewById(R.id.search_dynamics_fields1);
            searchCustomFields.setChecked(Prefs.getPrefsPtr().getPrefsBoolByKey("dynamicsCustom", false));
            searchCustomFields.setVisibility(View.VISIBLE);

            searchCustomFields.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        Prefs.getPrefsPtr().savePrefsByKey("dynamicsCustom",true);
                        // The flag is saved before the task starts. If starting the task throws,
                        // the stack trace is printed and the flag stays true.
                        try {
                            if(CrmData.getCrmType().equalsIgnoreCase("msdynamicscrm")) {
                                new CustomContactTask(ConfigurationFragment.this.getActivity()).execute();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {

                        Prefs.getPrefsPtr().savePrefsByKey("dynamicsCustom",false);
                    }
                }
            });
        }
        String s;
        if (CrmData.isLogged()) {
            s = "online";
        } else {
            s = "offline";
        }
        // Online uses the colour from resources, and offline uses plain red.
        int c = CrmData.isLogged() ? getResources().getColor(R.color.onlineStatusColor) : Color.RED;
        loginStatus.setTextColor(c);
        loginStatus.setText(s);

        // Only one of the two buttons is visible at a time: sign-out when logged in, sign-in
        // otherwise.
        if (CrmData.isLogged()) {
            logout.setVisibility(View.VISIBLE);
            openNewActivity.setVisibility(View.GONE);

            logout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    logout();
                }
            });

        } else {
            logout.setVisibility(View.GONE);
            openNewActivity.setVisibility(View.VISIBLE);

        }

        // Both flags default to false when they have never been saved.
        boolean globalRuleState = Prefs.getPrefsPtr().getPrefsBoolByKey("GlobalRule",false);
        boolean isSMSOn = Prefs.getPrefsPtr().getPrefsBoolByKey("logSMS",false);
        useGlobalRule.setChecked(globalRuleState);
        // The SMS checkbox is hidden, yet it is still set from prefs and wired below.
        getSMS.setVisibility(View.GONE);
        getSMS.setChecked(isSMSOn);
        useGlobalRule.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Prefs.getPrefsPtr().savePrefsByKey("GlobalRule", isChecked);
                    }
                }
        );

        getSMS.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Prefs.getPrefsPtr().savePrefsByKey("logSMS",isChecked);
                        NavigationView navigationView = getActivity().findViewById(R.id.nav_view);
                        // The SMS log entry in the navigation drawer follows the checkbox at once,
                        // without a restart.
                        navigationView.getMenu().findItem(R.id.nav_sms_logs).setVisible(isChecked);
                        // isVersionLess6 is true on API 23 and up, where READ_SMS must be granted
                        // at run time. The request goes out only when that permission is not
                        // already held.
                        if(isChecked && isVersionLess6()){
                            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED) {
                                ActivityCompat.requestPermissions(getActivity(),
                                        new String[]{Manifest.permission.READ_SMS},
                                        1);
                            }
                        }
                    }
                }
        );



        openNewActivity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNewActivity();
            }
        });
        // Replaces the identical listener set earlier in this method.
        radioButtonGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int i) {
                setRule();

            }
        });

            /* rule = 0 - Never ask;
            * rule = 1 - Ask every time;
            * rule = 2 - Never save;
            * rule = 3 - Save automatically;*/

            switch (Prefs.getPrefsPtr().getPrefsIntByKey("rule")) {
                // Checking a button here fires the group listener, which reaches setRule. setRule
                // finds the index equal to the stored rule and returns, so prefs are not
                // rewritten. A stored value outside 0 to 3 is shown as ask every time, and nothing
                // is saved.
                case 0:
                    neverAsk.setChecked(true);
                    autoEntity.setVisibility(View.GONE);
                    break;
                case 1:
                    askAlways.setChecked(true);
                    autoEntity.setVisibility(View.GONE);
                    break;
                case 2:
                    dontSave.setChecked(true);
                    autoEntity.setVisibility(View.GONE);
                    break;
                case 3:
                    autoSave.setChecked(true);
                    autoEntity.setVisibility(View.VISIBLE);
                    // The entity choice is shown only for automatic saving, so the stored entity
                    // is restored only in this case.
                    setAccType();
                    break;
                default:

                    askAlways.setChecked(true);
                    autoEntity.setVisibility(View.GONE);
                    break;
            }
        deleteRecordCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    Prefs.getPrefsPtr().setDeleteAfterUpload(true);
                }else{
                    Prefs.getPrefsPtr().setDeleteAfterUpload(false);
                }
            }
        });

        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records a click statistic through the tracker inherited from BaseFragment before
                // the subscription screen opens.
                Prefs.getPrefsPtr().sendStatistic(mTracker, "","Buy Subscription", "Subscription Click on Configuration Activity", 1L);
                Intent intent = new Intent(getActivity(), SubscriptionActivity.class);
                startActivity(intent);
            }
        });
        // The permissions hint appears only while signed out and only for this type key.
        // LinkMovementMethod makes links in the HTML string tappable, and API 24 and up use the
        // overload that takes a mode flag.
        if(!CrmData.isLogged() && CrmData.getCrmType().equalsIgnoreCase("hubspotcrm")) {
            loginMessage.setVisibility(View.VISIBLE);
            String text = getString(R.string.hubspot_example_permissions_string);
            loginMessage.setMovementMethod(LinkMovementMethod.getInstance());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                loginMessage.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY));
            } else {
                loginMessage.setText(Html.fromHtml(text));
            }
        }else{
            loginMessage.setVisibility(View.GONE);
        }
     }

    /**
     * Returns true on API level 23 or higher, for example 26, and false below, for example 22.
     */
    private boolean isVersionLess6(){
        return Build.VERSION.SDK_INT>=23;

    }
    /**
     * Maps the stored cloud key to a label. No default case exists, so a key that matches no case
     * leaves the previous text in place.
     */
    private void voiceCloudConfiguration(){
      String voiceCloud = Prefs.getPrefsPtr().getVoiceCloud();
        Log.d(TAG,"voiceCloudConfiguration voiceCloud = " + voiceCloud,8);
        switch (voiceCloud){
            case "":
                cloudText.setText(R.string.unconfigured_cloud);
                break;
            case "googledrive":
                cloudText.setText("Google Drive");
                break;
            case "ftp":
                cloudText.setText("FTP");
                break;
            case "crm":
                cloudText.setText(String.format("%s %s", getString(R.string.upload_into),
                        getString(R.string.intro_crm_name)));
        }


    }

    private void logout() {

        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
        builder.setCancelable(false).setTitle(getActivity().getResources().getString(R.string.wanna_sign_out)).setPositiveButton(getActivity().getResources().getString(R.string.sign_out), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {

                // Stored credentials are cleared first. For one type key, the global database id
                // is also reset to -1 before the screen rebuilds.
                CrmData.clearAccountCredential();
                if(CrmData.getCrmType().equalsIgnoreCase("workbookscrm")) {
                    GlobalVariables.workbooksDBId = -1;
                }
                // A new instance is swapped in so the screen rebuilds in its signed-out state.
                Fragment fragment = new ConfigurationFragment();
                FragmentTransaction ft = (getFragmentManager().beginTransaction());
                ft.replace(R.id.content_frame, fragment);
                ft.commit();
            }
        }).setNegativeButton(getActivity().getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog f = builder.create();
        f.show();
    }

    private String getSaveFolderSize() {

        // mkdir creates only the last folder in the path. If a parent is missing it fails quietly,
        // and folderSize then returns 0.
        final String dirPath = FileHelper.getFilePath() + "/CallTracker/Calls";
        File dir = new File(dirPath);

        if (dir.exists() == false) {
            dir.mkdir();
        }

        // Integer division gives whole kilobytes with the remainder dropped. For example, 3000
        // bytes of recordings gives 3000 / 1024 = 2.
        return (String.format(getActivity().getString(R.string.clear) + " %s " + getActivity().getString(R.string.file_size_in_k), String.valueOf(ConfigurationFragment.folderSize(dir) / 1024)));
    }

    /**
     * Adds up the lengths of all files under the directory, recursing into subfolders. Directory
     * entries themselves add nothing. A null argument, or a path whose listing fails or that is
     * not a directory, gives 0.
     */
    public static long folderSize(File directory) {
        long length = 0;
        if (directory == null){
            return 0;
        }

        // list() returns null when the path is not a directory or cannot be read, and this check
        // avoids iterating a null array.
        if(directory.list()==null){
            return 0;
        }

        for (File file : directory.listFiles()) {
            if (file.isFile())
                length += file.length();
            else
                length += folderSize(file);
        }
        return length;
    }

    private void setAccType(){

        // Checks the button that matches accountKey, but only if that button is visible. If the
        // stored key is 1 and the contact button is hidden, none is checked.
        switch (Prefs.getPrefsPtr().getPrefsIntByKey("accountKey")){
            case 0:
                if (leadRadioButton.getVisibility() == View.VISIBLE) {
                    leadRadioButton.setChecked(true);
                }
                break;
            case 1:
                if (contactRadioButton.getVisibility() == View.VISIBLE) {
                    contactRadioButton.setChecked(true);
                }                break;
            case 2:
                if(accountRadioButton.getVisibility()== View.VISIBLE) {
                    accountRadioButton.setChecked(true);
                }
                break;
            default:
                // For an unknown key, the first visible button in lead, contact, account order is
                // checked.
                if (leadRadioButton.getVisibility() == View.VISIBLE) {
                    leadRadioButton.setChecked(true);
                } else  if (contactRadioButton.getVisibility() == View.VISIBLE) {
                    contactRadioButton.setChecked(true);
                } else   if(accountRadioButton.getVisibility()== View.VISIBLE) {
                    accountRadioButton.setChecked(true);
                }
                break;
        }

    }

    /**
     * Set rule for auto updating - Never ask; Allways ask; Dont save; Suto save.
     */
    private void setRule(){

        // The checked button's position among the group's children becomes the rule value. With no
        // button checked, nothing is found and the index is -1.
        int selectedId = radioButtonGroup.getCheckedRadioButtonId();
        View v = radioButtonGroup.findViewById(selectedId);
        int idx = radioButtonGroup.indexOfChild(v);
        // Returning early when the value is unchanged stops the calls below from saving again when
        // init restores the stored rule and its setChecked fires this listener.
        if(idx == Prefs.getPrefsPtr().getPrefsIntByKey("rule")){
            return;
        }

        switch (idx) {
            case 0:
                neverAsk.setChecked(true);
                autoEntity.setVisibility(View.GONE);
                break;
            case 1:
                askAlways.setChecked(true);
                autoEntity.setVisibility(View.GONE);
                break;
            case 2:
                dontSave.setChecked(true);
                autoEntity.setVisibility(View.GONE);
                break;
            case 3:
                autoSave.setChecked(true);
                autoEntity.setVisibility(View.VISIBLE);

                break;
            // Any index outside 0 to 3, such as -1, checks the first visible entity button instead
            // of a rule button. The index is still saved below.
            default:

                if(leadRadioButton.getVisibility() == View.VISIBLE) {
                    leadRadioButton.setChecked(true);
                } else if(contactRadioButton.getVisibility()==View.VISIBLE){
                    contactRadioButton.setChecked(true);
                }else if(accountRadioButton.getVisibility() == View.VISIBLE){
                    accountRadioButton.setChecked(true);
                }
                break;
        }
        Log.d(TAG, "setRule idx = " + idx, 5);
        // The stored rule is the child index, so the rule buttons must remain the group's first
        // four children in the order shown in the layout.
        Prefs.getPrefsPtr().saveRules(idx);

    }

    /**
     * Opens the authorization screen that fits the current CRM type.
     */
    private void openNewActivity() {
        // Without a network connection, a warning is shown and no sign-in flow starts.
        if(!Utils.isOnline(getActivity())){

            Utils.showInformationAlertDialog(getActivity(), R.string.warning,R.string.no_internet);
            return;
        }
        // Types that use OAuth open the OAuth sign-in activity and return early. If the auth_type
        // param is not oauth, the code falls through to the general path below.
        if((CrmData.getCrmType().equalsIgnoreCase("capsulecrm")) && (CrmData.getAccountParam("","auth_type","")).equalsIgnoreCase("oauth")){
            startActivity(new Intent(getActivity(), NimbleAuthActivity.class));
            return;
        } else if( (CrmData.getCrmType().equalsIgnoreCase("nimblecrm")||
                CrmData.getCrmType().equalsIgnoreCase("infusionsoftcrm")||
                CrmData.getCrmType().equalsIgnoreCase("pipedrivecrm")
        ) &&
                (CrmData.getAccountParam("","auth_type","")).equalsIgnoreCase("oauth")){
                   startActivity(new Intent(getActivity(), NimbleAuthActivity.class));
                   return;
        }else if((CrmData.getCrmType().equalsIgnoreCase("outlook")) && (CrmData.getAccountParam("","auth_type","")).equalsIgnoreCase("oauth")){
            // The activity class is loaded by name at run time. If it cannot be found, the failure
            // is logged and nothing opens.
            Class<?> mClass = null;
            try {
                mClass = Class.forName("entity.OutlookAuthActivity");
            } catch (ClassNotFoundException e) {
                Log.e("LOG_TAG", "entity.OutlookAuthActivity not found; " + e.getMessage());
                return;
            }
            Intent intent = new Intent(getActivity(), mClass);
            startActivity(intent);
            return;
        } else if(CrmData.getCrmType().equalsIgnoreCase("hubspotcrm")){
            // Preselects the second option only when already signed in with isoauth stored as
            // false. isoauth defaults to true, so the first option is otherwise preselected.
            int checked = (CrmData.isLogged()&&!Prefs.getPrefsPtr().getPrefsBoolByKey("isoauth",true))?1:0;
            SpannableString spanString = new SpannableString("\n");
            final CharSequence[] crms={Utils.getSpannableString("OAuth 2.0 Authentication\n",getString(R.string.hubspot_oauth_auth)),
                   Utils.getSpannableString("API Key Authentication\n",getString(R.string.hubspot_api_auth))};
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            builder.setSingleChoiceItems(crms,checked, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {

                    Log.d(TAG, "hubspot; checked CRM #" + which, 3);

                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The positive handler reads the list's checked position rather than the
                    // click-time choice. With no item checked it gets -1, launches nothing and
                    // just dismisses.
                    int checked = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                    Log.d(TAG,"openNewActivity; setPositiveButton, onClick: checked " +
                            checked + " (1 - GP)", 3);

                    // The first option stores isoauth true, resets the current CRM and opens the
                    // OAuth activity, returning before the explicit dismiss.
                    if(checked == 0) {
                        Prefs.getPrefsPtr().savePrefsByKey("isoauth",true);
                        CrmData.setDefaultCurrentCrm();
                        Intent intent = new Intent(getActivity(), NimbleAuthActivity.class);
                        startActivity(intent);
                        return;
                    }else if(checked == 1) {
                        Prefs.getPrefsPtr().savePrefsByKey("isoauth", false);
                        CrmData.setDefaultCurrentCrm();
                        Intent intent = new Intent(getActivity(), AuthActivity.class);
                        startActivityForResult(intent, 10001);
                    }
                    dialog.dismiss();
                }
            });
            builder.setTitle(R.string.select_authorization_type);
            AlertDialog alert = builder.create();
            alert.show();
        }

        // The general path covers every type except these two. For example, a type using OAuth has
        // already returned above, while the same type without OAuth reaches this point and opens
        // AuthActivity.
        if((!CrmData.getCrmType().equalsIgnoreCase("msdynamicscrm"))&&(!CrmData.getCrmType().equalsIgnoreCase("hubspotcrm"))) {
            Intent intent = new Intent(getActivity(), AuthActivity.class);
            startActivityForResult(intent, 10001);
        }
        if(CrmData.getCrmType().equalsIgnoreCase("msdynamicscrm")) {

            // Preselects the second option only when signed in with the GP flag set.
            int checked = CrmData.isLogged()&&Prefs.getPrefsPtr().isDynamicsGP()?1:0;
            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
            final CharSequence[] crms={"Dynamics","Dynamics GP"};
            builder.setSingleChoiceItems(crms,checked, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {

                    Log.d(TAG,"openNewActivity; checked CRM #" + which, 3);

                }
            });
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    int checked = ((AlertDialog)dialog).getListView().getCheckedItemPosition();
                    Log.d(TAG,"openNewActivity; setPositiveButton, onClick: checked " +
                            checked + " (1 - GP)", 3);

                    // Both choices open AuthActivity with the same request code and differ only in
                    // the stored GP flag.
                    if(checked == 0) {
                       Prefs.getPrefsPtr().setDynamicsGP(false);
                        CrmData.setDefaultCurrentCrm();
                        Intent intent = new Intent(getActivity(), AuthActivity.class);
                        startActivityForResult(intent, 10001);
                    }else if(checked == 1) {
                        Prefs.getPrefsPtr().setDynamicsGP(true);
                        CrmData.setDefaultCurrentCrm();
                        Intent intent = new Intent(getActivity(), AuthActivity.class);
                        startActivityForResult(intent, 10001);
                    }
                    dialog.dismiss();
                }
            });
            builder.setTitle(R.string.choose_crm_type);
            AlertDialog alert = builder.create();
            alert.show();

        }
        // This runs right after an activity is started or a dialog is shown, before the user
        // answers. The dialog choices are applied later in their own handlers.
        init(view);

    }

    /**
     * Loads the custom field list on a background thread and opens FieldList with it on the main
     * thread.
     */
    class CustomContactTask extends AsyncTask<Void, Void, JSONArray> {

        Context contextT;

        CustomContactTask(Context context){
            contextT = context;
        }
        @Override
        protected JSONArray doInBackground(Void... params) {

            try {

                // The error log is cleared before the request, so only errors from this load
                // remain in it.
                ErrorLog.clear();
                return MSDynamicsCustom.listCustomFields(contextT);

            } catch (Exception e) {
                Log.e(TAG, "CustomContactTask E: " + e.getMessage());
            }

            // Any exception is logged and gives null, which onPostExecute treats as failure.
            return null;

        }

        @Override
        protected void onPostExecute(final JSONArray result) {

            // loading the custom fields failed
            if (result == null) {
                return;
            }
            Intent intent = new Intent(contextT,FieldList.class);
            // The JSON array is passed as text in the "name" extra. The screen starts for a
            // result, so onActivityResult rebuilds this screen when it closes.
            intent.putExtra("name", result.toString());
            startActivityForResult(intent, 202);

        }

    }
}
