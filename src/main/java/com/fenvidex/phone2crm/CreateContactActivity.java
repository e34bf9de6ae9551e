/*
 * Creates a CRM contact for a call's number. The "phone" extra fills the phone field, and the
 * "name" extra is split into first and last name unless it is just the number. When at least one
 * name is given, CreateTask sends the contact through the configured CRM's createContactInCrm off
 * the main thread. The JSON reply's id and name are returned to the caller with RESULT_OK; any
 * failure leaves the screen open and shows a toast.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;
import com.fenvidex.phone2crm.tools.Log;

import org.json.JSONObject;

/**
 * Новый контакт в CRM для номера звонка (extras "phone", "name")
 */
public class CreateContactActivity extends BaseActivity {
    private static final String LOG_TAG = "CreateContactActivity";
    /**
     * Sent back as the "contact_type" extra so the caller knows the created record is a contact.
     */
    private static final int CONTACT_TYPE_CONTACT = 1;
    private EditText firstName, lastName, company, phone, description;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_contact);
        firstName = findViewById(R.id.contact_first_name);
        lastName = findViewById(R.id.contact_last_name);
        company = findViewById(R.id.contact_company);
        phone = findViewById(R.id.contact_phone);
        description = findViewById(R.id.contact_description);

        phone.setText(getIntent().getStringExtra("phone"));
        String name = getIntent().getStringExtra("name");
        // номер вместо имени не подставляется
        if (!TextUtils.isEmpty(name) && !name.equals(getIntent().getStringExtra("phone"))) {
            int space = name.trim().indexOf(' ');
            firstName.setText(space < 0 ? name.trim() : name.trim().substring(0, space));
            lastName.setText(space < 0 ? "" : name.trim().substring(space + 1).trim());
        }
        findViewById(R.id.contact_create).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptCreate();
            }
        });
    }

    private void attemptCreate() {
        // Either name is enough; when both are blank, the error goes on the first-name field and
        // nothing is sent.
        if (TextUtils.isEmpty(firstName.getText().toString().trim()) && TextUtils.isEmpty(lastName.getText().toString().trim())) {
            firstName.setError(getString(R.string.error_field_required));
            return;
        }
        ContactInfo ci = new ContactInfo();
        ci.firstName = firstName.getText().toString().trim();
        ci.lastName = lastName.getText().toString().trim();
        ci.company = company.getText().toString().trim();
        ci.number = phone.getText().toString().trim();
        ci.description = description.getText().toString().trim();
        new CreateTask(this, ci).execute();
    }

    private class CreateTask extends AsyncTask<Void, Void, String> {
        private final Context context;
        private final ContactInfo contactInfo;

        CreateTask(Context context, ContactInfo contactInfo) {
            this.context = context;
            this.contactInfo = contactInfo;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Clears old errors so the toast in onPostExecute shows only what this request
            // recorded.
            ErrorLog.clear();
            try {
                return CrmData.getConfigureCRM().createContactInCrm(context, contactInfo);
            } catch (Exception e) {
                Log.e(LOG_TAG, "CreateTask E: " + e.getMessage());
                // The empty string makes new JSONObject("") throw in onPostExecute, which sends
                // the failure to the toast branch.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A reply missing "id" or "name" also throws, so the activity finishes only after
                // a complete reply.
                JSONObject created = new JSONObject(result);
                setResult(RESULT_OK, new Intent()
                        .putExtra("id", created.getString("id"))
                        .putExtra("name", created.getString("name"))
                        .putExtra("contact_type", CONTACT_TYPE_CONTACT));
                finish();
            } catch (Exception e) {
                Toast.makeText(context, ErrorLog.isError() ? ErrorLog.get() : getString(R.string.unknown_error),
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
