/*
 * Robolectric tests cover jobs the server starts on the client over its connection and the
 * persistent send queue. The jobs are: reading, writing and deleting files, reading and changing
 * client conf keys, remapping order ids, and offering orders. Each job is sent through
 * server.tmcp() addressed to the car, and the test then waits in the server store for the client's
 * reply, either a SqlMessageResponse matched by seqnum and result or a CHCONF_RESULT. The queue
 * test holds acks, forces a send to expire by backdating its send time, and then checks that the
 * queue file is resent and removed once acked. stopLocations destroys the location service if a
 * test started it and clears the service's static listener list.
 */
package fi.dallatra.ape.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.standin.StandInStore.ClientMessage;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the server starts (remote administration, id remaps) and the persistent send queue. */
public class ServerJobsTest extends AppTestBase {
    /**
     * Registration of the car the server addresses in every job.
     */
    private static final String CAR = "ABC-123";

    private KPNMainActivity main;
    /**
     * Only the queue test creates the service, so stopLocations checks for null before destroying
     * it.
     */
    private ServiceController<ApeLocationService> gps;

    private void loggedIn() {
        main = login("1001", "1234");
        String imported = main.getString(R.string.main_sqliteupdate_success);
        waitFor("master data imported", () -> imported.equals(ShadowToast.getTextOfLatestToast()));
    }

    @After
    public void stopLocations() throws Exception {
        if (gps != null) {
            gps.destroy();
        }
        ((List<?>) getStatic(ApeLocationService.class, "listener")).clear();
    }

    /**
     * Waits up to 15 s for a message matching the predicate and fails the test if none arrives.
     */
    private ClientMessage await(Predicate<ClientMessage> p) throws InterruptedException {
        ClientMessage m = server.store().await(p, 15000);
        assertNotNull("no answer at the server", m);
        return m;
    }

    /** The SqlMessageResponse answering a request (seqnum), or a FILE_GET/GetFile (seqnum 0, result = the path). */
    private ClientMessage response(int seqnum, String result) throws InterruptedException {
        // A null result matches any result, which lets callers wait for a reply whatever its
        // outcome.
        return await(m -> "SqlMessageResponse".equals(m.action) && m.seqnum == seqnum
                && (result == null || result.equals(m.params.get("result"))));
    }

    /** The shown dialog offering an order of the customer. */
    public static Dialog offered(String customer) {
        // A one-element array carries the match out of the lambda, because a captured local
        // variable must be effectively final.
        Dialog[] found = new Dialog[1];
        waitFor("order offered", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView t = d.findViewById(R.id.orderaccept_customer);
                // Shown dialogs can have been dismissed since, so only dialogs still showing, with
                // a matching customer, are accepted.
                if (d.isShowing() && t != null && customer.equals(t.getText().toString())) {
                    found[0] = d;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    private String orderColumn(String sql, String id) {
        Cursor c = AppGlobals.Database(app).getDatabase().rawQuery(sql, new String[] {id});
        // Returns the first column of the first row, or null when no row matches; the cursor is
        // closed either way.
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return v;
    }

    @Test
    public void whatTheServerStarts() throws Exception {
        loggedIn();
        // FILE_GET and GetFile: a file of the app's files uploaded in SqlMessageResponse
        server.tmcp().fileGet(CAR, "client.conf");
        // FILE_GET replies with seqnum 0 and carries the file's exact contents.
        assertEquals(file("client.conf"), response(0, "client.conf").file);
        // WriteFile, read back with GetFile, DeleteFile
        int seq = server.tmcp().writeFile(CAR, "note.txt", "terveiset toimistolta");
        assertEquals("created note.txt", response(seq, "OK").file);
        server.tmcp().getFile(CAR, "note.txt");
        assertEquals("terveiset toimistolta", response(0, "note.txt").file);
        File note = new File(app.getFilesDir(), "note.txt");
        // DeleteFile is given the full path, while WriteFile and GetFile take a bare name.
        seq = server.tmcp().deleteFile(CAR, note.getPath());
        assertEquals("rm " + note.getPath(), response(seq, "OK").file);
        assertFalse(note.exists());

        // ChConf / GetConf and CHCONF_SET / CHCONF_GET on the client conf
        seq = server.tmcp().chConf(CAR, "cPhone", "040 555 1234");
        assertEquals("New conf saved", response(seq, "OK").file);
        assertEquals("040 555 1234", new JSONObject(file("client.conf")).getString("cPhone"));
        seq = server.tmcp().getConf(CAR, "cPhone");
        assertEquals("040 555 1234", response(seq, "OK").file);
        server.tmcp().chconfSet(CAR, "cEmail", "ajot@example.fi");
        // The CHCONF_SET result reaches the server before the conf file is written, so the next
        // step polls the file.
        assertEquals("OK cEmail = ajot@example.fi", await(m -> "CHCONF_RESULT".equals(m.command)).file);
        // the app answers first, then saves the conf
        waitFor("conf saved", () -> {
            try {
                // Until the file is written, a read or parse failure counts as not yet saved.
                return "ajot@example.fi".equals(new JSONObject(file("client.conf")).optString("cEmail"));
            } catch (Exception e) {
                return false;
            }
        });
        server.tmcp().chconfGet(CAR);
        // The earlier CHCONF_RESULT of the set is still in the store. Requiring a leading "{"
        // skips it and picks the JSON conf from CHCONF_GET.
        String conf = await(m -> "CHCONF_RESULT".equals(m.command) && m.file.startsWith("{")).file;
        assertEquals("ajot@example.fi", new JSONObject(conf).getString("cEmail"));

        // id remaps: an order moved to this car and accepted gets its Western id, then a new database id
        server.tmcp().pushOrders(CAR, "1003");
        acceptAndAwaitImports(1, () -> offered("Yksityisasiakas Laine").findViewById(R.id.button_accept).performClick());
        // After acceptance, order 1003 carries row key 5003.
        assertEquals("5003", orderColumn("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?", "1003"));
        server.tmcp().pushUpdateWesternId(CAR, "1003", "7001");
        waitFor("western id", () -> "7001".equals(orderColumn("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?", "1003")));
        assertEquals("7001", orderColumn("SELECT orderKey FROM orderProducts WHERE orderId=?", "1003"));
        server.tmcp().sendApecomm(CAR, "newOrder", "<clientId>1003</clientId><databaseId>1500</databaseId>", null);
        // The newOrder message maps client id 1003 to database id 1500. The row keeps key 7001 and
        // is now found under 1500.
        waitFor("database id", () -> "7001".equals(orderColumn("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?", "1500")));
        assertEquals("1500", orderColumn("SELECT orderId FROM orderProducts WHERE orderKey=?", "7001"));
    }

    @Test
    public void queuedSendIsResentUntilAcked() throws Exception {
        loggedIn();
        // With acks held, the first send of the waypoint stays in the queue.
        server.tmcp().holdAcks = true;
        // a GPS fix: the main screen sends a waypoint through the persistent queue
        gps = Robolectric.buildService(ApeLocationService.class).create();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.17);
        fix.setLongitude(24.94);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Idling the main looper delivers the simulated fix to the listeners.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ClientMessage sent = await(m -> "SEND".equals(m.command) && m.filename.startsWith("wp"));
        assertEquals("tm_waypoints", sent.action);
        // An unacked send keeps its file in the queue directory under the name the server
        // received.
        File queued = new File(AppGlobals.Comm(app).QueuePath(), sent.filename);
        assertTrue(queued.exists());

        // no ack within 60 s: the send expires and goes again; acked now, it leaves the queue
        server.tmcp().holdAcks = false;
        // The private map holds the send time of each queued file, which the queue uses to decide
        // when a send has expired.
        Field f = ApeComm.class.getDeclaredField("persistentSendsInFlight");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Long> inFlight = (Map<String, Long>) f.get(AppGlobals.Comm(app));
        waitFor("send timed", () -> inFlight.containsKey(sent.filename)); // the queue notes the time after it sends
        // Backdating the send by 61 s puts it past the 60 s limit, so the next queue pass resends
        // the file.
        inFlight.put(sent.filename, System.currentTimeMillis() - 61000);
        // The identity check m != sent rejects the first message, so only a new message for the
        // same file matches.
        ClientMessage resent = server.store().await(m -> m != sent && sent.filename.equals(m.filename), 30000);
        assertNotNull(resent);
        waitFor("acked and left the queue", () -> !queued.exists());
        // The server store holds one waypoint row, although the file was sent twice.
        assertEquals(1, server.store().sendRows("tm_waypoints").size());
    }

    @Test
    public void fileAndConfRulesAndRefusals() throws Exception {
        loggedIn();
        // FILE_GET "ls": the files dir and the log root listed
        server.tmcp().fileGet(CAR, "ls");
        // The listing names each file by its full path followed by a space.
        assertTrue(response(0, "ls").file.contains(new File(app.getFilesDir(), "client.conf").getPath() + " "));
        // a name not in the files dir is read from the log root, but nothing above it
        File logRoot = new File(AppGlobals.LogFileRoot);
        // The log root may not exist yet, so it is created before the test file is written into
        // it.
        logRoot.mkdirs();
        Files.write(new File(logRoot, "trace.txt").toPath(), "jälki".getBytes(StandardCharsets.UTF_8));
        server.tmcp().fileGet(CAR, "trace.txt");
        assertEquals("jälki", response(0, "trace.txt").file);
        // ".." points above the log root and is refused with ERROR, and the reply echoes the name.
        server.tmcp().fileGet(CAR, "..");
        assertEquals("..", response(0, "ERROR").file);
        server.tmcp().fileGet(CAR, "puuttuu.txt");
        // A missing file gives an ERROR whose text names the file. The match is by content, since
        // the exact text varies.
        await(m -> "SqlMessageResponse".equals(m.action) && "ERROR".equals(m.params.get("result")) && m.file.contains("puuttuu.txt"));
        // WriteFile writes only into the files dir
        int seq = server.tmcp().writeFile(CAR, "sub/x.txt", "x");
        // A name with a path separator is refused, so WriteFile cannot reach subdirectories.
        assertTrue(response(seq, "ERROR").file.contains("path separator"));

        // ChConf stores "true"/"false" as booleans
        seq = server.tmcp().chConf(CAR, "preciseLocation", "true");
        response(seq, "OK");
        // The string "true" is stored as a Boolean, both in memory and in the saved JSON.
        assertEquals(Boolean.TRUE, AppGlobals.Conf.get("preciseLocation"));
        assertEquals(true, new JSONObject(file("client.conf")).get("preciseLocation"));
        // CHCONF_SET refuses a value with a quote: nothing set, no result, and the app drops the connection
        server.tmcp().chconfSet(CAR, "cEmail", "a\"b");
        // After the refused value the app closes its connection and sends no CHCONF_RESULT, so the
        // test can only wait for the disconnect.
        waitFor("connection dropped", () -> !server.tmcp().isConnected(CAR));
        assertEquals("", AppGlobals.Conf.getString("cEmail"));
        assertEquals(0, server.store().received("CHCONF_RESULT").size());
    }
}
