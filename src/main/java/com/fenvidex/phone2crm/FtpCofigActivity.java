/*
 * Lets the user enter FTP connection settings and writes each text field into the shared Prefs
 * object as it is typed, so there is no separate save step. On creation it first logs a dump of
 * the records table and releases the database, then binds the five input fields to their
 * TextWatchers. Selecting an options item, such as the up arrow enabled in onCreate, returns to
 * the previous screen. If an FTP address has been stored by then, it also marks FTP as enabled and
 * selects it as the voice cloud target.
 */
package com.fenvidex.phone2crm;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.EditText;

import com.fenvidex.phone2crm.tools.Log;

public class FtpCofigActivity extends AppCompatActivity {
    /**
     * Bound in onCreate; nothing reads these fields back afterwards, because the watchers push
     * every change straight into Prefs.
     */
    EditText ftpIp;
    EditText ftpPort;
    EditText ftpLogin;
    EditText ftpPassword;
    EditText ftpFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ftp_cofig);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Configure FTP");

        // Reads every row of the records table only to log it. The cursor is closed before the
        // dump is logged, and the shared database handle is released right after, so nothing stays
        // open while the screen is shown.
        Cursor records = DBManager.getInstance().openDatabase()
                .rawQuery("select _id,history_id,path,type,destination,status from records", null);
        String backRecords = DatabaseUtils.dumpCursorToString(records);
        records.close();
        Log.d("databaseDump", backRecords);

        DBManager.getInstance().closeDatabase();

        ftpIp = findViewById(R.id.ftp_ip);
        ftpPort = findViewById(R.id.ftp_port);
        ftpLogin = findViewById(R.id.ftp_login);
        ftpPassword = findViewById(R.id.ftp_password);

        ftpLogin.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onTextChanged fires on every edit, so Prefs always holds the field's full
                // current text, including an empty string once the field is cleared.
                Prefs.getPrefsPtr().setFtpLogin(String.valueOf(s));

            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });

        ftpPort.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The port is stored as raw text without parsing, so empty or non-numeric input
                // reaches Prefs unchanged.
                Prefs.getPrefsPtr().setFtpPort(String.valueOf(s));

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

        });

        ftpIp.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Prefs.getPrefsPtr().setFtpIp(String.valueOf(s));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ftpLogin.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Prefs.getPrefsPtr().setFtpLogin(String.valueOf(s));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ftpPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Prefs.getPrefsPtr().setFtpPassword(String.valueOf(s));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ftpFolder = findViewById(R.id.ftp_folder);
        ftpFolder.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Prefs.getPrefsPtr().setFtpFolder(String.valueOf(s));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item closes the screen, not only the up arrow, and the FTP switch below
        // still runs after the back request.
        super.onBackPressed();

        // An empty IP leaves the previous FTP and voice cloud settings untouched. Any non-empty
        // text enables FTP, even text that is not a valid address.
        if(!Prefs.getPrefsPtr().getFtpIp().isEmpty()){
            Prefs.getPrefsPtr().setFtp(true);
            Prefs.getPrefsPtr().setVoiceCloud("ftp");
        }
        return true;
    }
}
