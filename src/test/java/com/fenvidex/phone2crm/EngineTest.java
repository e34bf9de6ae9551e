/*
 * Exercises the CRM layer directly through CrmData.getConfigureCRM(), CrmData and DBManager,
 * without any screen. It covers first-start tables, login with an API key, contact search and
 * creation, call and follow-up delivery, account settings kept as JSON in the log table,
 * RestClient's form and multipart bodies, and number rules. Results are checked against act's
 * contacts and interactions maps and against ErrorLog.get(). Two tests start a local JDK
 * HttpServer from echo(), which writes back the request's content type and body, so the request
 * encoding can be asserted from the response text. The time-zone test restores the default zone in
 * a finally block, and the server tests stop their server the same way.
 */
package com.fenvidex.phone2crm;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenvidex.phone2crm.structure.ContactInfo;
import com.fenvidex.phone2crm.tools.ErrorLog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import com.fenvidex.phone2crm.tools.MSDynamicsCustom;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class EngineTest extends TestSupport {
    Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
    }

    /**
     * Logs in with KEY in the key position and every other credential empty; tests that need a
     * logged-in account call this first.
     */
    private void loginThroughCrm() throws Exception {
        CrmData.getConfigureCRM().crmLogin(ctx, "", "", KEY, "");
    }

    @Test
    public void firstStartCreatesTablesAndActAccount() {
        // Opening the database is enough to create the tables; a count query on a missing table
        // would throw, and moveToFirst checks that each query gave a row.
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        for (String table : new String[]{"calls", "log", "rules", "contacts", "records"}) {
            Cursor c = db.rawQuery("select count(*) from " + table, null);
            assertTrue(table, c.moveToFirst());
            c.close();
        }
        // The single log row holds the CRM type in tp: a fresh start sets it to actselcrm and is
        // not logged in.
        String[] row = DBManager.getSingleRow(db, "select tp, logged from log", 2);
        DBManager.getInstance().closeDatabase();
        assertEquals("actselcrm", row[0]);
        assertEquals("actselcrm", CrmData.getCrmType());
        assertFalse(CrmData.isLogged());
    }

    @Test
    public void loginWithKnownKeyStoresItAsPassword() throws Exception {
        // A known key is returned by crmLogin and stored as the account password.
        assertEquals(KEY, CrmData.getConfigureCRM().crmLogin(ctx, "", "", KEY, ""));
        assertEquals(KEY, CrmData.getCrmPassword());
        // stored in the log table, not only in memory
        CrmData.setDefaultCurrentCrm();
        assertEquals(KEY, CrmData.getCrmPassword());
    }

    @Test
    public void loginWithUnknownKeyIsRefused() throws Exception {
        // A refused key makes crmLogin return an empty string, puts the invalidApiKey message into
        // ErrorLog, and stores no password.
        assertEquals("", CrmData.getConfigureCRM().crmLogin(ctx, "", "", "wrong", ""));
        assertEquals(ctx.getString(R.string.invalidApiKey), ErrorLog.get());
        assertEquals("", CrmData.getCrmPassword());
        assertFalse(CrmData.isLogged());
    }

    @Test
    public void findContactByPhoneNameAndId() throws Exception {
        loginThroughCrm();
        JSONObject ann = act.addContact("Ann", "O'Neil", "15550001234");
        act.addContact("Bob", "Smith", "15550009999");

        // A search with a leading + still finds the contact stored as 15550001234; each hit
        // carries Name, Id and attributes.type, here Contacts.
        JSONArray byPhone = CrmData.getConfigureCRM().searchObjectEvent(ctx, "+15550001234", true);
        assertEquals(1, byPhone.length());
        assertEquals("Ann O'Neil", byPhone.getJSONObject(0).getString("Name"));
        assertEquals("Contacts", byPhone.getJSONObject(0).getJSONObject("attributes").getString("type"));

        // The name search is case-insensitive and copes with the apostrophe in O'Neil; no match
        // gives null rather than an empty array.
        JSONArray byName = CrmData.getConfigureCRM().searchObjectEvent(ctx, "o'neil", true);
        assertEquals(ann.getString("id"), byName.getJSONObject(0).getString("Id"));
        assertNull(CrmData.getConfigureCRM().searchObjectEvent(ctx, "nobody", true));

        // searchObjectID takes {Id, Type} pairs and drops ids the CRM does not know, so two ids
        // give one result.
        JSONArray ids = new JSONArray().put(new JSONObject().put("Id", ann.getString("id")).put("Type", 0))
                .put(new JSONObject().put("Id", "no-such-id").put("Type", 0));
        JSONArray byId = CrmData.getConfigureCRM().searchObjectID(ctx, ids);
        assertEquals(1, byId.length());
        assertEquals("15550001234", byId.getJSONObject(0).getString("Phone"));
    }

    @Test
    public void searchWithRefusedKeySetsError() throws Exception {
        // There is no login here: the refused key is written straight into the account, and the
        // search returns null with the invalidApiKey message.
        CrmData.saveCrmAccountInfo("", "", "revoked", "", "", false);
        act.addContact("Ann", "Lee", "15550001234");
        assertNull(CrmData.getConfigureCRM().searchObjectEvent(ctx, "Ann", true));
        assertEquals(ctx.getString(R.string.invalidApiKey), ErrorLog.get());
    }

    @Test
    public void createContactThenFindIt() throws Exception {
        loginThroughCrm();
        ContactInfo ci = new ContactInfo();
        ci.firstName = "Carl";
        ci.lastName = "Jung";
        ci.company = "Acme";
        ci.number = "15550004321";
        ci.description = "met at the fair";
        // createContactInCrm returns the created record as a JSON string holding the joined first
        // and last name and the new id.
        JSONObject created = new JSONObject(CrmData.getConfigureCRM().createContactInCrm(ctx, ci));
        assertEquals("Carl Jung", created.getString("name"));
        assertEquals("Acme", act.contacts.get(created.getString("id")).getString("company"));
        JSONArray found = CrmData.getConfigureCRM().searchObjectEvent(ctx, "15550004321", true);
        assertEquals(created.getString("id"), found.getJSONObject(0).getString("Id"));
    }

    private ContactInfo call(String crmId) {
        ContactInfo ci = new ContactInfo();
        // The call is dated one minute ago; the 42 is what the UTC test sees as 42 000 ms between
        // startTime and endTime.
        ci.Set(7, 0, "15550001234", "Ann Lee", "", System.currentTimeMillis() - 60000, 42, 1, "asked for a quote", false, "");
        ci.crmId = crmId;
        return ci;
    }

    @Test
    public void callSummaryFollowUpAndRecordingLink() throws Exception {
        loginThroughCrm();
        String contactId = act.addContact("Ann", "Lee", "15550001234").getString("id");

        // The returned interaction id is the key into act.interactions; until a recording link
        // exists, the notes hold the description followed by the audio_file_add_later text.
        String callId = CrmData.getConfigureCRM().sendDataAboutCallToCrm(ctx, call(contactId));
        JSONObject interaction = act.interactions.get(callId);
        assertEquals("Call", interaction.getString("type"));
        assertTrue(interaction.getString("notes").startsWith("asked for a quote"));
        assertTrue(interaction.getString("notes").contains(ctx.getString(R.string.audio_file_add_later)));
        assertEquals(contactId, interaction.getJSONArray("contacts").getJSONObject(0).getString("id"));

        // A follow-up becomes a second interaction; updateDataAboutCallToCrm then puts the
        // recording link into the first one's notes in place of the placeholder.
        assertTrue(CrmData.getConfigureCRM().sendDataToCrm(ctx, call(contactId), followUp()));
        assertEquals(2, act.interactions.size());

        assertTrue(CrmData.getConfigureCRM().updateDataAboutCallToCrm(ctx, callId, "ftp://127.0.0.1/rec.3gp"));
        String notes = act.interactions.get(callId).getString("notes");
        assertTrue(notes.contains("ftp://127.0.0.1/rec.3gp"));
        assertFalse(notes.contains(ctx.getString(R.string.audio_file_add_later)));
    }

    @Test
    public void callSummaryRefusedReturnsEmpty() throws Exception {
        CrmData.saveCrmAccountInfo("", "", "revoked", "", "", false);
        // With the refused key, the call gives an empty id and the follow-up gives false.
        assertEquals("", CrmData.getConfigureCRM().sendDataAboutCallToCrm(ctx, call("x")));
        assertEquals(ctx.getString(R.string.invalidApiKey), ErrorLog.get());
        assertFalse(CrmData.getConfigureCRM().sendDataToCrm(ctx, call("x"), new JSONObject()));

        // a repeating follow-up that ends after an empty number of occurrences is not sent as a single one
        loginThroughCrm();
        // followUp() describes a single follow-up; setting repeatCheckBox and secondERB with an
        // empty afterEdit makes a repeat that ends after no count, which sendDataToCrm rejects
        // without creating anything.
        JSONObject repeat = followUp();
        repeat.getJSONObject("repeatCheckBox").put("value", true);
        repeat.getJSONObject("secondERB").put("value", true);
        repeat.getJSONObject("afterEdit").put("value", "");
        assertFalse(CrmData.getConfigureCRM().sendDataToCrm(ctx, call("x"), repeat));
        assertTrue(act.interactions.isEmpty());
    }

    @Test
    public void callAndFollowUpTimesAreSentInUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A GMT+05:00 default makes local time differ from UTC by five hours, so a time formatted
        // in the default zone would not match the UTC formatter.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            loginThroughCrm();
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            ContactInfo ci = call("c1");
            String callId = CrmData.getConfigureCRM().sendDataAboutCallToCrm(ctx, ci);
            assertEquals(utc.format(new Date(ci.date)), act.interactions.get(callId).getString("startTime"));
            // endTime is the call date plus 42 000 ms; for example a call at 10:00:00.000Z ends at
            // 10:00:42.000Z.
            assertEquals(utc.format(new Date(ci.date + 42000)), act.interactions.get(callId).getString("endTime"));

            JSONObject followUp = followUp();
            long start = followUp.getJSONObject("fromDateText").getLong("value");
            assertTrue(CrmData.getConfigureCRM().sendDataToCrm(ctx, call("c1"), followUp));
            // Removing the call interaction leaves only the follow-up, so iterator().next() reads
            // the right one.
            act.interactions.remove(callId);
            // The follow-up start is cut down to the whole minute: a start of 125 000 ms gives 125
            // 000 - 5 000 = 120 000.
            assertEquals(utc.format(new Date(start - start % 60000)),
                    act.interactions.values().iterator().next().getString("startTime"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /**
     * log_set holds the account settings as JSON: an accounts array and the active_account index.
     */
    private String logSet() {
        return DBManager.getSingleRow(null, "select log_set from log", 1)[0];
    }

    @Test
    public void accountSettingsWithSeveralAccountsMissingSectionsAndOldVersions() throws Exception {
        // only a new security key is stored too
        CrmData.saveCrmAccountInfo("", "", "", "", "sec-1", false);
        assertEquals("sec-1", CrmData.getCrmSecurityKey());
        // a section the account lacks gives the default
        assertEquals("none", CrmData.getAccountParam("oauth", "value", "none"));

        // the active one of several accounts is read and written, the other is left as it was
        JSONObject log = new JSONObject(logSet());
        // The copy is parsed from the first account's text, so changing its password leaves the
        // first account's object as it was.
        JSONObject second = new JSONObject(log.getJSONArray("accounts").getJSONObject(0).toString()).put("account_id", 1);
        second.getJSONObject("password").put("value", "second-key");
        log.getJSONArray("accounts").put(second);
        log.put("active_account", 1);
        String id = DBManager.getSingleRow(null, "select _id from log", 1)[0];
        // save_set is overwritten with settings that have no version section; the last step shows
        // these being replaced at start.
        DBManager.getInstance().openDatabase().execSQL("update log set log_set = ?, save_set = ? where _id = ?",
                new Object[]{log.toString(), "{\"call\": {\"visible\": true}}", id});
        DBManager.getInstance().closeDatabase();
        // setCurrentCrm reloads the account settings from the row with this _id, which makes
        // account 1 the active one.
        assertTrue(CrmData.setCurrentCrm(Integer.parseInt(id)));
        assertEquals("second-key", CrmData.getCrmPassword());
        // Saving a key changes only the active account at index 1, while account 0 keeps its
        // security key sec-1.
        CrmData.saveCrmAccountInfo("", "", "third-key", "", "", false);
        JSONObject stored = new JSONObject(logSet());
        assertEquals("sec-1", stored.getJSONArray("accounts").getJSONObject(0).getJSONObject("secret_key").getString("value"));
        assertEquals("third-key", stored.getJSONArray("accounts").getJSONObject(1).getJSONObject("password").getString("value"));

        // settings stored without a version are replaced by the current ones at start
        CrmData.setDefaultCurrentCrm();
        // After the reload the stored settings carry version 1.
        assertEquals(1, new JSONObject(DBManager.getSingleRow(null, "select save_set from log", 1)[0])
                .getJSONObject("version").getInt("value"));
    }

    /**
     * Copies the stream until read returns 0 or less, then decodes the bytes as UTF-8.
     */
    private static String body(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /** Answers each request with its content type and body; xrmservices paths answer 401. */
    private static HttpServer echo() throws java.io.IOException {
        // Binding port 0 lets the OS choose a port, which callers read back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] reply = (ex.getRequestHeaders().getFirst("Content-Type") + "\n" + body(ex.getRequestBody())).getBytes("UTF-8");
            ex.getResponseHeaders().set("X-Echo", "yes");
            // Paths under /xrmservices get 401 with the same echoed body, which is what
            // MSDynamicsCustom sees in the token test.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/xrmservices") ? 401 : 200, reply.length);
            OutputStream os = ex.getResponseBody();
            os.write(reply);
            os.close();
        });
        server.start();
        return server;
    }

    @Test
    public void restClientSendsFormsAndMultipartKeepsTrustDefaultsAndReadsHeaders() throws Exception {
        HttpServer server = echo();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // The default verifier is saved first, so the test can show that
        // setUsedSelfSignedCertificate did not replace the process-wide one.
        HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        try {
            RestClient form = new RestClient(url);
            form.setUsedSelfSignedCertificate(true);
            form.addParam("name", "Ann Lee");
            form.execute(RestClient.POST_METHOD);
            // The echo gives the Content-Type line and then the form body, with the space in Ann
            // Lee encoded as +.
            assertEquals("application/x-www-form-urlencoded; charset=utf-8\nname=Ann+Lee\n", form.getResponse());
            // the JDK server sends header names as "X-echo"
            assertEquals("yes", form.getHeader("X-echo"));
            // the self-signed setting is the request's own, not the whole process's
            assertTrue(verifier == HttpsURLConnection.getDefaultHostnameVerifier());

            File file = File.createTempFile("note", ".3gp");
            file.deleteOnExit();
            FileOutputStream fos = new FileOutputStream(file);
            fos.write("abc".getBytes("UTF-8"));
            fos.close();
            RestClient multipart = new RestClient(url);
            multipart.addParam("a", "1");
            multipart.addMultipleParam("note", "hi");
            multipart.addMultipartFilePart("file", file.getPath());
            multipart.execute(RestClient.POST_MULTIPART_METHOD);
            String[] reply = multipart.getResponse().split("\n", 2);
            // The boundary is taken from the echoed Content-Type: the body starts with the plain
            // param a=1, then a form-data part for each multiple param, and ends with the file
            // content and the closing boundary followed by --.
            String boundary = reply[0].substring(reply[0].indexOf("boundary=") + 9);
            assertTrue(reply[1], reply[1].startsWith("a=1\n--" + boundary + "\nContent-Disposition: form-data; name=\"note\"\n\nhi\n--" + boundary + "\n"));
            assertTrue(reply[1], reply[1].contains("\nabc\n--" + boundary + "--\n"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void expiredDynamicsTokenIsNotRetriedWithoutANewOne() throws Exception {
        HttpServer server = echo();
        try {
            // The echo server's address goes in the first argument and old-token in the fourth;
            // the assertions below show both calls giving an empty string.
            CrmData.saveCrmAccountInfo("http://127.0.0.1:" + server.getAddress().getPort(), "", "", "old-token", "", false);
            assertEquals("", MSDynamicsCustom.getCustomFields(ctx, true));
            ContactInfo ci = new ContactInfo();
            ci.number = "15550001234";
            assertEquals("", MSDynamicsCustom.createContactInMSDynamicsCrm(ctx, ci, null));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ruleStoredForFormattedNumberIsFoundByDigits() {
        // The rule is stored with a formatted number, yet lookups with bare digits or another
        // format find it, so numbers are compared by their digits; -10 is what a number without a
        // rule gives.
        DBManager.changeTableRules(null, 0, "+1 (555) 000-1234", "Ann", "", 0, 2, true);
        assertEquals(2, DBManager.getInfoFromRulesForNumber(null, "15550001234", "", true));
        assertEquals(2, DBManager.getInfoFromRulesForNumber(null, "+1-555-000-1234", "", true));
        assertEquals(-10, DBManager.getInfoFromRulesForNumber(null, "15550009999", "", true));
        // a second rule for the same number replaces the first
        DBManager.changeTableRules(null, 0, "15550001234", "Ann", "", 0, 3, true);
        assertEquals(3, DBManager.getInfoFromRulesForNumber(null, "15550001234", "", true));
    }
}
