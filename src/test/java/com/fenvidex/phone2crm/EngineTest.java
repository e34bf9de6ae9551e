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

    private void loginThroughCrm() throws Exception {
        CrmData.getConfigureCRM().crmLogin(ctx, "", "", KEY, "");
    }

    @Test
    public void firstStartCreatesTablesAndActAccount() {
        SQLiteDatabase db = DBManager.getInstance().openDatabase();
        for (String table : new String[]{"calls", "log", "rules", "contacts", "records"}) {
            Cursor c = db.rawQuery("select count(*) from " + table, null);
            assertTrue(table, c.moveToFirst());
            c.close();
        }
        String[] row = DBManager.getSingleRow(db, "select tp, logged from log", 2);
        DBManager.getInstance().closeDatabase();
        assertEquals("actselcrm", row[0]);
        assertEquals("actselcrm", CrmData.getCrmType());
        assertFalse(CrmData.isLogged());
    }

    @Test
    public void loginWithKnownKeyStoresItAsPassword() throws Exception {
        assertEquals(KEY, CrmData.getConfigureCRM().crmLogin(ctx, "", "", KEY, ""));
        assertEquals(KEY, CrmData.getCrmPassword());
        // stored in the log table, not only in memory
        CrmData.setDfaultCurrentCrm();
        assertEquals(KEY, CrmData.getCrmPassword());
    }

    @Test
    public void loginWithUnknownKeyIsRefused() throws Exception {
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

        JSONArray byPhone = CrmData.getConfigureCRM().searchObjectEvent(ctx, "+15550001234", true);
        assertEquals(1, byPhone.length());
        assertEquals("Ann O'Neil", byPhone.getJSONObject(0).getString("Name"));
        assertEquals("Contacts", byPhone.getJSONObject(0).getJSONObject("attributes").getString("type"));

        JSONArray byName = CrmData.getConfigureCRM().searchObjectEvent(ctx, "o'neil", true);
        assertEquals(ann.getString("id"), byName.getJSONObject(0).getString("Id"));
        assertNull(CrmData.getConfigureCRM().searchObjectEvent(ctx, "nobody", true));

        JSONArray ids = new JSONArray().put(new JSONObject().put("Id", ann.getString("id")).put("Type", 0))
                .put(new JSONObject().put("Id", "no-such-id").put("Type", 0));
        JSONArray byId = CrmData.getConfigureCRM().searchObjectID(ctx, ids);
        assertEquals(1, byId.length());
        assertEquals("15550001234", byId.getJSONObject(0).getString("Phone"));
    }

    @Test
    public void searchWithRefusedKeySetsError() throws Exception {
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
        JSONObject created = new JSONObject(CrmData.getConfigureCRM().createContactInCrm(ctx, ci));
        assertEquals("Carl Jung", created.getString("name"));
        assertEquals("Acme", act.contacts.get(created.getString("id")).getString("company"));
        JSONArray found = CrmData.getConfigureCRM().searchObjectEvent(ctx, "15550004321", true);
        assertEquals(created.getString("id"), found.getJSONObject(0).getString("Id"));
    }

    private ContactInfo call(String crmId) {
        ContactInfo ci = new ContactInfo();
        ci.Set(7, 0, "15550001234", "Ann Lee", "", System.currentTimeMillis() - 60000, 42, 1, "asked for a quote", false, "");
        ci.crmId = crmId;
        return ci;
    }

    @Test
    public void callSummaryFollowUpAndRecordingLink() throws Exception {
        loginThroughCrm();
        String contactId = act.addContact("Ann", "Lee", "15550001234").getString("id");

        String callId = CrmData.getConfigureCRM().sendDataAboutCallToCrm(ctx, call(contactId));
        JSONObject interaction = act.interactions.get(callId);
        assertEquals("Call", interaction.getString("type"));
        assertTrue(interaction.getString("notes").startsWith("asked for a quote"));
        assertTrue(interaction.getString("notes").contains(ctx.getString(R.string.audio_file_add_later)));
        assertEquals(contactId, interaction.getJSONArray("contacts").getJSONObject(0).getString("id"));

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
        assertEquals("", CrmData.getConfigureCRM().sendDataAboutCallToCrm(ctx, call("x")));
        assertEquals(ctx.getString(R.string.invalidApiKey), ErrorLog.get());
        assertFalse(CrmData.getConfigureCRM().sendDataToCrm(ctx, call("x"), new JSONObject()));
    }

    @Test
    public void ruleStoredForFormattedNumberIsFoundByDigits() {
        DBManager.changeTableRules(null, 0, "+1 (555) 000-1234", "Ann", "", 0, 2, true);
        assertEquals(2, DBManager.getInfoFromRulesForNumber(null, "15550001234", "", true));
        assertEquals(2, DBManager.getInfoFromRulesForNumber(null, "+1-555-000-1234", "", true));
        assertEquals(-10, DBManager.getInfoFromRulesForNumber(null, "15550009999", "", true));
        // a second rule for the same number replaces the first
        DBManager.changeTableRules(null, 0, "15550001234", "Ann", "", 0, 3, true);
        assertEquals(3, DBManager.getInfoFromRulesForNumber(null, "15550001234", "", true));
    }
}
