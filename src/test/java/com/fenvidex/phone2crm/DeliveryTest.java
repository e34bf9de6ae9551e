/*
 * Tests the path of a records row from queueing to delivery, under Robolectric. queue() sends an
 * action "3" intent through BackgroundServiceJobIntent, which writes a row into the records table.
 * deliver() enqueues one LineService pass. row() reads back the status, path and destination that
 * the pass left. WorkQueue.runAll() runs the enqueued work at once after each step, so every
 * assertion sees the finished state. setUp logs in and adds one contact whose id every queued call
 * carries. Tests then change the stored key, the FTP preferences or the network state to drive the
 * refused, retried and offline paths.
 */
package com.fenvidex.phone2crm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.fenvidex.phone2crm.receivers.NetworkChangeReceiver;
import com.fenvidex.phone2crm.structure.ContactInfo;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeliveryTest extends TestSupport {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    Context ctx;
    String contactId;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        login();
        // The returned id becomes crmId of every ContactInfo built by call(), so delivered
        // interactions are attached to this contact.
        contactId = act.addContact("Ann", "Lee", "15550001234").getString("id");
    }


    /**
     * Builds a call dated one minute ago with the number and name of the contact from setUp;
     * "asked for a quote" is the text that later starts the call's notes.
     */
    private ContactInfo call(long historyId) {
        ContactInfo ci = new ContactInfo();
        ci.Set(historyId, 0, "15550001234", "Ann Lee", "", System.currentTimeMillis() - 60000, 42, 1, "asked for a quote", false, "");
        // callHistoryId is assigned explicitly so the serialized contact carries the same id as
        // the history_id extra that queue() sends.
        ci.callHistoryId = historyId;
        ci.crmId = contactId;
        return ci;
    }

    /** Queues a records row through action "3", as CreateCallLogActivity does. */
    private void queue(long historyId, int type, String jo, boolean withContact) {
        // history_id travels as a string extra while type is an int extra; the jo extra is left
        // out entirely when null.
        Intent intent = new Intent(ctx, BackgroundServiceJobIntent.class).setAction("3")
                .putExtra("history_id", String.valueOf(historyId)).putExtra("type", type);
        if (jo != null)
            intent.putExtra("jo", jo);
        // Call summaries and follow-ups carry the contact as JSON; the voice-note test queues its
        // row without it, after a call summary with the same history id.
        if (withContact)
            intent.putExtra("contactInfo", call(historyId).getJson().toString());
        BackgroundServiceJobIntent.enqueueWork(ctx, intent);
        // Draining the queue here means the records row already exists when queue() returns, so
        // row() can read status "0" straight away.
        WorkQueue.runAll();
    }

    private void deliver() {
        // Each call is one delivery pass over the records table; calling it again retries rows an
        // earlier pass left at "0", as the FTP test does after fixing the password.
        LineService.enqueueWork(ctx, new Intent(ctx, LineService.class));
        WorkQueue.runAll();
    }

    private String[] row(int type) {
        // The type is concatenated into the SQL, and only int constants reach it here; for a call
        // summary, path holds the id of the created interaction (the key into act.interactions),
        // and for a voice note destination holds the upload link.
        return DBManager.getSingleRow(null, "select status, path, destination from records where type=" + type, 3);
    }

    @Test
    public void queuedCallSummaryIsSent() {
        queue(7, 4, null, true);
        // Status "0" means queued; the tests below expect "2" after a successful delivery and "1"
        // after the CRM refuses it.
        assertEquals("0", row(4)[0]);
        deliver();
        String[] r = row(4);
        assertEquals("2", r[0]);
        assertEquals("Call", act.interactions.get(r[1]).optString("type"));
    }

    @Test
    public void refusedCallSummaryEndsFailed() {
        // The account's key is replaced by one the CRM refuses, so the same delivery ends at "1"
        // and no interaction is created.
        CrmData.saveCrmAccountInfo("", "", "revoked", "", "", false);
        queue(7, 4, null, true);
        deliver();
        assertEquals("1", row(4)[0]);
        assertTrue(act.interactions.isEmpty());
    }

    @Test
    public void queuedFollowUpIsSentAndRefusedOneFails() throws Exception {
        queue(7, 3, followUp().toString(), true);
        deliver();
        assertEquals("2", row(3)[0]);
        assertEquals("Send the quote", act.interactions.values().iterator().next().getString("subject"));

        // Clearing records lets row(3) see only the second follow-up, while act.interactions keeps
        // the first one, which is why its size stays 1.
        DBManager.getInstance().openDatabase().execSQL("delete from records");
        DBManager.getInstance().closeDatabase();
        CrmData.saveCrmAccountInfo("", "", "revoked", "", "", false);
        queue(8, 3, followUp().toString(), true);
        deliver();
        assertEquals("1", row(3)[0]);
        assertEquals(1, act.interactions.size());
    }

    @Test
    public void voiceNoteGoesToFtpAndItsLinkIntoTheCall() throws Exception {
        File home = tmp.newFolder("ftp");
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        // Port 0 lets the OS choose a free port, which is read back from the started listener and
        // stored in the FTP preferences.
        lf.setPort(0);
        sf.addListener("default", lf.createListener());
        BaseUser user = new BaseUser();
        user.setName("rec");
        user.setPassword("secret");
        user.setHomeDirectory(home.getPath());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        sf.getUserManager().save(user);
        FtpServer server = sf.createServer();
        server.start();
        try {
            int port = ((DefaultFtpServer) server).getListener("default").getPort();
            Prefs.getPrefsPtr().setFtpIp("127.0.0.1");
            Prefs.getPrefsPtr().setFtpPort(String.valueOf(port));
            Prefs.getPrefsPtr().setFtpLogin("rec");
            // The wrong password makes the first delivery meet a refused login, to check that the
            // note survives it.
            Prefs.getPrefsPtr().setFtpPassword("wrong");
            Prefs.getPrefsPtr().setFtpFolder("");
            Prefs.getPrefsPtr().setVoiceCloud("ftp");
            // With delete-after-upload on, the note file disappearing is what shows that the
            // second delivery uploaded it.
            Prefs.getPrefsPtr().setDeleteAfterUpload(true);

            File note = tmp.newFile("call_to_AnnLee_7.3gp");
            FileOutputStream out = new FileOutputStream(note);
            out.write(new byte[]{1, 2, 3, 4});
            out.close();
            queue(7, 4, null, true);
            // The voice note shares history id 7 with the call summary queued just before, and its
            // link later shows up in that call's notes.
            queue(7, 1, note.getPath(), false);
            deliver();
            // the server refuses the login: the note is kept and waits for the next delivery
            assertEquals("0", row(1)[0]);
            assertTrue(note.exists());

            Prefs.getPrefsPtr().setFtpPassword("secret");
            deliver();
            assertFalse(note.exists());

            // The uploaded copy in the FTP home holds the same four bytes that were written to the
            // note.
            assertEquals(4, new File(home, note.getName()).length());
            // The expected link is the server address, port and file name, since the folder
            // preference is empty.
            String link = "ftp://127.0.0.1:" + port + "/" + note.getName();
            assertEquals(link, row(1)[2]);
            String notes = act.interactions.get(row(4)[1]).getString("notes");
            assertTrue(notes.contains(link));
            // The placeholder text is replaced by the link, not left beside it.
            assertFalse(notes.contains(ctx.getString(R.string.audio_file_add_later)));
        } finally {
            server.stop();
        }
    }

    @Test
    public void offlineKeepsRowsAndAlarmThenReceiverSendsThem() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how this test puts the device offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        queue(7, 4, null, true);
        deliver();
        assertEquals("0", row(4)[0]);
        // Delivering while offline leaves the row at "0", sets the unsaved-records flag and
        // schedules an alarm whose PendingIntent targets NetworkChangeReceiver.
        assertTrue(Prefs.getPrefsPtr().getUnsavedRecordsCheck());
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        PendingIntent operation = alarm.operation;
        assertEquals(NetworkChangeReceiver.class.getName(),
                shadowOf(operation).getSavedIntent().getComponent().getClassName());

        // still offline: the alarm wakes the receiver, which sends nothing
        operation.send();
        // Idling the main looper lets the receiver run; a pending count of 0 shows that it
        // enqueued no work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, WorkQueue.pending());

        // A connected Wi-Fi network is reported, so the same alarm now makes the receiver enqueue
        // delivery work.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // runAll executes the work the receiver queued; after it the row is sent and the
        // unsaved-records flag is cleared.
        WorkQueue.runAll();
        assertEquals("2", row(4)[0]);
        assertFalse(Prefs.getPrefsPtr().getUnsavedRecordsCheck());
    }
}
