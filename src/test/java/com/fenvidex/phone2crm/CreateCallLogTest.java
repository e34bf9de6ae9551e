/*
 * Tests the call logging screen, CreateCallLogActivity, and the screens it opens for results:
 * contact search, contact creation, NewCall follow-up activities and voice notes. Each child
 * activity is built from the intent the parent started for a result. Its result intent is then
 * handed back with receiveResult, so each flow runs parent, child, parent in that order. open()
 * always describes a 95 s incoming call from two minutes ago with call history id 7. Saves are
 * checked after WorkQueue.runAll(), against the records table, the local DB flag and act's
 * contacts and interactions.
 */
package com.fenvidex.phone2crm;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvidex.phone2crm.tools.AudioRec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CreateCallLogTest extends TestSupport {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants audio, call log and storage access. The voice note tests record to a file.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        // Only create() runs here, so the service's onStartCommand is never called in these tests.
        Robolectric.buildService(Phone2CrmService.class).create();
    }

    private CreateCallLogActivity open(String phone) {
        // callHistoryId 7 is the id that isSavedInLocalDB(7, "call") checks in the create tests.
        Intent intent = new Intent(app, CreateCallLogActivity.class)
                .putExtra("phone", phone).putExtra("name", "")
                .putExtra("date", System.currentTimeMillis() - 120000).putExtra("duration", 95L)
                .putExtra("directionType", CallLog.Calls.INCOMING_TYPE).putExtra("callHistoryId", 7L);
        CreateCallLogActivity a = Robolectric.buildActivity(CreateCallLogActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static String related(Activity a) {
        return ((TextView) a.findViewById(R.id.textViewRelatedObject)).getText().toString();
    }

    private static int count(String sql) {
        // Parses the first column of the single row that sql returns. Callers pass count(*)
        // queries.
        return Integer.parseInt(DBManager.getSingleRow(null, sql, 1)[0]);
    }

    @Test
    public void singleContactIsFoundAndSeveralArePicked() throws Exception {
        act.addContact("Ann", "Lee", "15550001234");
        // With one CRM contact for the number, that contact is shown at once as the related
        // object.
        assertEquals("Ann Lee", related(open("15550001234")));

        act.addContact("Bob", "Stone", "15550009999");
        String bobsTwin = act.addContact("Bob", "Twin", "15550009999").getString("id");
        // Two contacts share the number, so the screen starts SearchActivity for a result instead
        // of choosing one itself.
        CreateCallLogActivity a = open("15550009999");
        ShadowActivity.IntentForResult search = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), search.intent.getComponent().getClassName());
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, search.intent).setup().get();
        ListView list = (ListView) s.findViewById(R.id.search_list);
        assertEquals(2, list.getAdapter().getCount());
        // Picks position 1, which the asserts expect to be the contact added last.
        list.performItemClick(null, 1, 1);
        // Back on the log screen, the pick is shown and its CRM id is stored in the local contacts
        // table for the number.
        shadowOf(a).receiveResult(search.intent, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("Bob Twin", related(a));
        assertEquals(bobsTwin, DBManager.getSingleRow(null, "select crm_id from contacts where phone = '15550009999'", 1)[0]);
    }

    @Test
    public void searchAgainFindsByName() throws Exception {
        act.addContact("Carl", "Jung", "15550004321");
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class,
                new Intent(app, SearchActivity.class).putExtra("filterValue", "Jung")).setup().get();
        // Searches again with the Jung filter value. The picked result carries the full name and
        // the Contacts type.
        s.findViewById(R.id.search_button).performClick();
        idle();
        ((ListView) s.findViewById(R.id.search_list)).performItemClick(null, 0, 0);
        Intent result = shadowOf(s).getResultIntent();
        assertEquals("Carl Jung", result.getStringExtra("name"));
        assertEquals("Contacts", result.getStringExtra("type"));
    }

    @Test
    public void contactIsCreatedWhenNoneIsFound() {
        CreateCallLogActivity a = open("15550007777");
        // No contact is found, so the related object is empty. The create button opens
        // CreateContactActivity with the number.
        assertEquals("", related(a));
        a.findViewById(R.id.buttonCreateRelatedObject).performClick();
        ShadowActivity.IntentForResult create = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("15550007777", create.intent.getStringExtra("phone"));
        CreateContactActivity c = Robolectric.buildActivity(CreateContactActivity.class, create.intent).setup().get();
        c.findViewById(R.id.contact_create).performClick();
        // An empty first name is rejected with a field error, and the screen stays open.
        assertNotNull(((EditText) c.findViewById(R.id.contact_first_name)).getError());
        assertFalse(c.isFinishing());

        ((EditText) c.findViewById(R.id.contact_first_name)).setText("Dora");
        ((EditText) c.findViewById(R.id.contact_last_name)).setText("Mar");
        c.findViewById(R.id.contact_create).performClick();
        idle();
        assertTrue(c.isFinishing());
        shadowOf(a).receiveResult(create.intent, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        assertEquals("Dora Mar", related(a));
        // After the result comes back, the new contact is the related object, and the CRM copy has
        // the number as businessPhone.
        assertEquals("15550007777", act.contacts.values().iterator().next().optString("businessPhone"));
    }

    @Test
    public void contactCreationRefusedByCrmShowsError() {
        // The revoked key makes the CRM refuse the contact, so the screen stays open and shows the
        // invalidApiKey toast.
        CrmData.saveCrmAccountInfo("", "", "revoked", "", "", false);
        CreateContactActivity c = Robolectric.buildActivity(CreateContactActivity.class,
                new Intent(app, CreateContactActivity.class).putExtra("phone", "15550007777").putExtra("name", "Dora Mar"))
                .setup().get();
        c.findViewById(R.id.contact_create).performClick();
        idle();
        assertFalse(c.isFinishing());
        assertEquals(app.getString(R.string.invalidApiKey), ShadowToast.getTextOfLatestToast());
    }

    /** Opens NewCall for a call, as the add button does, with the given title, from tomorrow for an hour. */
    private ActivityController<NewCall> newCall(CreateCallLogActivity a, String title) {
        a.findViewById(R.id.add_activity).performClick();
        ShadowActivity.IntentForResult add = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<NewCall> n = Robolectric.buildActivity(NewCall.class, add.intent).setup();
        ((EditText) n.get().findViewById(R.id.title_edit)).setText(title);
        // The dates are written to CrmData.getConfigureCRM() after setup(), and saving reads them
        // from there. The start is 86400000 ms (one day) from now, and the end is 3600000 ms (one
        // hour) later.
        long start = System.currentTimeMillis() + 86400000L;
        CrmData.getConfigureCRM().setValue("fromDateText", start);
        CrmData.getConfigureCRM().setValue("fromTimeText", start);
        CrmData.getConfigureCRM().setValue("toDateText", start + 3600000L);
        CrmData.getConfigureCRM().setValue("toTimeText", start + 3600000L);
        return n;
    }

    @Test
    public void followUpActivitiesAreAddedEditedAndDeleted() {
        CreateCallLogActivity a = open("15550007777");
        NewCall n = newCall(a, "").get();
        // An empty title is rejected with error_field_required, and NewCall stays open.
        n.onOptionsItemSelected(new RoboMenuItem(R.id.add_call));
        assertFalse(n.isFinishing());
        assertEquals(app.getString(R.string.error_field_required),
                ((EditText) n.findViewById(R.id.title_edit)).getError().toString());

        ((EditText) n.findViewById(R.id.title_edit)).setText("Send the quote");
        // An end two days in the past, before the start one day ahead, gives
        // error_end_dt_lt_start_dt.
        CrmData.getConfigureCRM().setValue("toDateText", System.currentTimeMillis() - 2 * 86400000L);
        n.onOptionsItemSelected(new RoboMenuItem(R.id.add_call));
        assertFalse(n.isFinishing());
        assertEquals(app.getString(R.string.error_end_dt_lt_start_dt), ShadowToast.getTextOfLatestToast());

        // A fresh NewCall from the helper resets the dates to a valid hour.
        n = newCall(a, "Send the quote").get();
        n.onOptionsItemSelected(new RoboMenuItem(R.id.add_call));
        assertTrue(n.isFinishing());
        // receiveResult finds the pending request with Intent.filterEquals, which ignores extras,
        // so an intent naming NewCall matches the one the add button started.
        shadowOf(a).receiveResult(new Intent(app, NewCall.class), Activity.RESULT_OK, shadowOf(n).getResultIntent());
        ListView list = (ListView) a.findViewById(R.id.reminder_list);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Send the quote", ((TextView) row.findViewById(R.id.recycle_date_time)).getText().toString());

        // Edit reopens NewCall with the title filled in. Saving replaces the item rather than
        // adding one, so the count stays at 1.
        row.findViewById(R.id.edit).performClick();
        ShadowActivity.IntentForResult edit = shadowOf(a).getNextStartedActivityForResult();
        NewCall e = Robolectric.buildActivity(NewCall.class, edit.intent).setup().get();
        assertEquals("Send the quote", ((EditText) e.findViewById(R.id.title_edit)).getText().toString());
        ((EditText) e.findViewById(R.id.title_edit)).setText("Send the new quote");
        e.onOptionsItemSelected(new RoboMenuItem(R.id.add_call));
        shadowOf(a).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(e).getResultIntent());
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(list.getAdapter().getItem(0).toString().contains("Send the new quote"));

        // Delete asks for confirmation first, and only the positive button removes the item.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        clickPositive();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void voiceNoteIsRecordedPlayedAndDeleted() throws Exception {
        Prefs.getPrefsPtr().setVoiceCloud("googledrive");
        CreateCallLogActivity a = open("15550007777");
        TextView record = (TextView) a.findViewById(R.id.recordButton);
        TextView play = (TextView) a.findViewById(R.id.playButton);
        record.performClick();
        idle();
        assertTrue(GlobalVariables.audioRec.isRecording());
        assertEquals(app.getString(R.string.iconRecordStop), record.getText().toString());
        // the microphone: what the recorder was told to write
        String file = GlobalVariables.audioRec.getAudioFileName(AudioRec.audioRecFileProp.FULLNAME);
        FileOutputStream out = new FileOutputStream(file);
        // 2048 zero bytes, shown as 2.0 KB (2048 / 1024).
        out.write(new byte[2048]);
        out.close();

        // The second press stops recording. The button turns to clear, play becomes visible and
        // rest_sec shows the file size.
        record.performClick();
        idle();
        assertFalse(GlobalVariables.audioRec.isRecording());
        assertEquals(app.getString(R.string.iconRecordClear), record.getText().toString());
        assertEquals(View.VISIBLE, play.getVisibility());
        assertEquals(app.getString(R.string.voice_note_file_size, "2.0 KB"),
                ((TextView) a.findViewById(R.id.rest_sec)).getText().toString());

        // ShadowMediaPlayer can only play a source it has media info for: 4000 ms long with a 0 ms
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(4000, 0));
        play.performClick();
        idle();
        assertEquals(app.getString(R.string.iconPlayStop), play.getText().toString());
        play.performClick();
        idle();
        assertEquals(app.getString(R.string.iconPlayStart), play.getText().toString());

        // A third press clears the note after confirmation. The file is deleted and the buttons go
        // back to their starting state.
        record.performClick();
        clickPositive();
        assertFalse(new java.io.File(file).exists());
        assertEquals(app.getString(R.string.iconRecordStart), record.getText().toString());
        assertEquals(View.GONE, play.getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rest_sec).getVisibility());
        a.findViewById(R.id.buttonCancel).performClick();
    }

    @Test
    public void openingTheScreenDoesNotStartRecording() {
        CreateCallLogActivity a = open("15550007777");
        // open() requests permissions. Granting them all, with a zero-filled result array (0 is
        // PERMISSION_GRANTED), must not start recording.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertNotNull(asked);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertFalse(GlobalVariables.audioRec.isRecording());
    }

    @Test
    public void createQueuesCallFollowUpAndVoiceNoteThenDelivers() throws Exception {
        // The setup is subscribed, with one matching contact, one follow-up and a 512-byte voice
        // note, before create is pressed.
        subscribe();
        Prefs.getPrefsPtr().setVoiceCloud("googledrive");
        act.addContact("Ann", "Lee", "15550001234");
        CreateCallLogActivity a = open("15550001234");
        NewCall n = newCall(a, "Send the quote").get();
        n.onOptionsItemSelected(new RoboMenuItem(R.id.add_call));
        shadowOf(a).receiveResult(new Intent(app, NewCall.class), Activity.RESULT_OK, shadowOf(n).getResultIntent());
        a.findViewById(R.id.recordButton).performClick();
        idle();
        FileOutputStream out = new FileOutputStream(GlobalVariables.audioRec.getAudioFileName(AudioRec.audioRecFileProp.FULLNAME));
        out.write(new byte[512]);
        out.close();
        a.findViewById(R.id.recordButton).performClick();

        a.findViewById(R.id.buttonCreate).performClick();
        idle();
        assertTrue(a.isFinishing());
        WorkQueue.runAll();
        // After the queue runs, the records table holds one type 1 row with status 0, plus one
        // type 4 row and one type 3 row with status 2. Id 7 is flagged as saved, and the CRM has
        // two interactions.
        assertEquals(1, count("select count(*) from records where type = 1 and status = 0"));
        assertEquals(1, count("select count(*) from records where type = 4 and status = 2"));
        assertEquals(1, count("select count(*) from records where type = 3 and status = 2"));
        assertTrue(Prefs.getPrefsPtr().isSavedInLocalDB(7, "call"));
        assertEquals(2, act.interactions.size());
    }

    @Test
    public void createIsRefusedUnsubscribedOrWithoutContact() {
        // Without a subscription, create shows a toast and opens SubscriptionActivity.
        CreateCallLogActivity a = open("15550007777");
        a.findViewById(R.id.buttonCreate).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_without_subscription)));
        assertEquals(SubscriptionActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        subscribe();
        // When subscribed but with no contact, create is refused too. No record other than type 2
        // is queued, and id 7 stays unsaved.
        a.findViewById(R.id.buttonCreate).performClick();
        idle();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.choose_or_create_contact)));
        WorkQueue.runAll();
        assertEquals(0, count("select count(*) from records where type <> 2"));
        assertFalse(Prefs.getPrefsPtr().isSavedInLocalDB(7, "call"));
    }
}
