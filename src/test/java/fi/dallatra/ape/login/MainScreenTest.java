/*
 * Exercises the main screen after a successful login. Start-up imports the server's master tables
 * into the local SQLite database, loads the price list, fills the mailbox, starts a shift and
 * stores a token. Logging out ends the shift and sends it before quitting, and another driver can
 * then log in. The crash handler chain must survive comm renewals, and the screen must recover
 * when static state is lost. The private helpers read state directly: row counts from the app
 * database, the price list from the PriceCalculator singleton, and the texts of the mailbox's
 * collapsed rows.
 */
package fi.dallatra.ape.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.LoginActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.standin.StandInStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's start-up; logging out and ending the shift. */
public class MainScreenTest extends LoginJobBase {

    /** Driver 1001's messages at the stand-in: one read, one unread. */
    private static final List<String> MESSAGES_1001 = Arrays.asList("Tervetuloa! Tilaukset tulevat sovellukseen.",
            "Huomenna aloitus klo 6.30 Nurmijärven montulta.");

    /**
     * The table name is concatenated into the SQL, so it must name an existing table. COUNT(*)
     * yields exactly one row, so moveToFirst needs no check. The cursor is closed by
     * try-with-resources.
     */
    private static int count(String table) {
        try (Cursor c = AppGlobals.Database(null).getDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /**
     * Any exception from the singleton becomes null, so waitFor can poll this until the price list
     * is ready.
     */
    private static PriceList prices() {
        try {
            return PriceCalculator.getInstance().PriceList();
        } catch (Exception e) {
            return null;
        }
    }

    /** The texts the collapsed mailbox rows show, newest first. */
    private static List<String> mailbox() {
        // Each group view is built by the adapter with a null convertView and parent, so the texts
        // come from the adapter itself, not from a list on screen.
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < AppGlobals.Mailbox.getGroupCount(); i++) {
            texts.add(((TextView) AppGlobals.Mailbox.getGroupView(i, false, null, null).findViewById(R.id.lblListHeaderExtra))
                    .getText().toString());
        }
        return texts;
    }

    @Test
    public void startUpImportsMasterDataLoadsPricesFetchesMessagesStartsTheShiftAndGetsAToken() throws Exception {
        // Clearing the singleton by reflection makes the price list checked below come from this
        // start-up, not from an earlier test.
        setStatic(PriceCalculator.class, "instance", null);
        // names holding Csv2Sql's field delimiter or the '&' of its encoding arrive whole
        for (String name : new String[] {"Sora & Sepeli Ky", "Pelto; Niitty Oy"}) {
            // Each added customer copies customer 100 and takes the next free AsiakasNro from
            // nextId. The query below reads the two back, in insert order, by AsiakasNro>102.
            Map<String, String> customer = new HashMap<>(server.store().table("customers").find("AsiakasNro", "100"));
            customer.put("AsiakasNro", String.valueOf(server.store().table("customers").nextId("AsiakasNro", 0)));
            customer.put("AsiakkaanNimi", name);
            server.store().table("customers").add(customer);
        }
        LoginActivity login = form();
        submit(login, "1001", "1234");
        ActivityController<KPNMainActivity> screen = mainOf(login);
        KPNMainActivity main = screen.get();
        String imported = main.getString(R.string.main_sqliteupdate_success);
        // The import toast marks the moment the master data is in the local database, so the
        // counts are compared only after it appears.
        waitFor("master data imported", () -> imported.equals(ShadowToast.getTextOfLatestToast()));

        // Every master table must hold locally as many rows as the server store has; the table
        // name is the assertion message.
        for (String t : StandInStore.MASTER_TABLES) {
            assertEquals(t, server.store().table(t).rows.size(), count(t));
        }
        try (Cursor c = AppGlobals.Database(null).getDatabase().rawQuery(
                "SELECT AsiakkaanNimi FROM customers WHERE AsiakasNro>102 ORDER BY AsiakasNro", null)) {
            assertTrue(c.moveToNext() && "Sora & Sepeli Ky".equals(c.getString(0)));
            assertTrue(c.moveToNext() && "Pelto; Niitty Oy".equals(c.getString(0)));
        }
        // Any ProgressDialog still showing here means start-up left its progress dialog open.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("progress dialog closed", d instanceof ProgressDialog && d.isShowing());
        }
        // The app acknowledges the price list update with success=True before the list is readable
        // from PriceCalculator.
        assertEquals("True", server.store().await("PATSUpdateAck", 5000).params.get("success"));
        waitFor("pricelist loaded", () -> prices() != null);
        assertEquals("Stand-in hinnasto 12/2026", prices().DescriptionField());

        // welcome note + the two messages of car 21 / driver 11; the unread one pops up
        waitFor("messages in the mailbox", () -> mailbox().containsAll(MESSAGES_1001));
        // The unread message pops up as an alert ending with its text. Its OK button sends
        // MESSAGE_READ with message id 2 as the second argument.
        waitFor("unread message shown", () -> alert(m -> m.endsWith(MESSAGES_1001.get(1))) != null);
        press(alert(m -> m.endsWith(MESSAGES_1001.get(1))), DialogInterface.BUTTON_POSITIVE);
        assertEquals("2", server.store().await("MESSAGE_READ", 5000).args[1]);

        // The started shift is active and persisted to shift_kpn.dat in the app files. The JWT
        // stored in prefs must be one the server actually issued.
        assertTrue(ShiftStatisticsKPN.getInstance(app).getShiftInfo().shiftActive);
        assertTrue(app.getFileStreamPath("shift_kpn.dat").exists());
        waitFor("token stored", () -> AppGlobals.appPrefs.getString(AppGlobals.TOKEN_JWT, null) != null);
        assertTrue(server.store().issuedTokens.contains(AppGlobals.appPrefs.getString(AppGlobals.TOKEN_JWT, null)));
        assertEquals("Päävalikko (ABC-123 Virtanen Matti)",
                ((TextView) main.findViewById(R.id.text_screen_title)).getText().toString());

        // turned on its side: the screen made anew asks for no updates, so its progress dialog closes at once
        screen.recreate();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            assertFalse("progress dialog closed", d instanceof ProgressDialog && d.isShowing());
        }
    }

    @Test
    public void logOutEndsTheShiftSendsItAndQuitsAtTheLoginForm() throws Exception {
        LoginActivity login = form();
        ((EditText) login.findViewById(R.id.login_km)).setText("120500");
        // The odometer reading 120500 was typed into login_km before submitting, and it comes back
        // as QUIT's second argument on logout.
        submit(login, "1001", "1234");
        KPNMainActivity main = mainOf(login).get();
        waitFor("driver's messages in the mailbox", () -> mailbox().containsAll(MESSAGES_1001));
        statusRepliesHandled();

        // withText finds the log-out button by its label. Confirming the end-of-shift dialog
        // finishes the main screen and marks the shift inactive locally.
        withText(main.getWindow().getDecorView(), "Kirjaudu ulos").performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.shift_enddialog_title), shadowOf(ask).getTitle().toString());
        press(ask, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
        assertFalse(ShiftStatisticsKPN.getInstance(app).getShiftInfo().shiftActive);

        // returnTo hands the main screen's result back to the form. The shift is then sent as
        // apeShift with car 21 and driver 11, and QUIT follows it, so QUIT's time is never
        // earlier.
        returnTo(login, main);
        Map<String, String> shift = sendRows("apeShift").get(0);
        assertEquals("21", shift.get("car_id"));
        assertEquals("11", shift.get("driver_id"));
        waitFor("QUIT at the server", () -> !server.store().received("QUIT").isEmpty());
        StandInStore.ClientMessage quit = server.store().received("QUIT").get(0);
        assertEquals("120500", quit.args[1]);
        assertTrue(quit.time >= server.store().received("apeShift").get(0).time);
        // The send queue directory must be empty once both messages have gone out.
        assertEquals(0, queueDir().list().length);

        // the next driver logs in on the rebuilt comm and finds none of the first one's messages
        submit(login, "1002", "5678");
        mainOf(login);
        assertEquals("XYZ-789", AppGlobals.Comm(app).getSessionInfo().CarRegNumber);
        // The last mailbox row is the help note, and none of driver 1001's messages remain.
        List<String> seen = mailbox();
        assertEquals(login.getString(R.string.mailbox_help), seen.get(seen.size() - 1));
        assertFalse(seen.contains(MESSAGES_1001.get(0)));
    }

    /** Each logout renews the comm by a forced reinitialize; a crash after two still reaches the earlier handler, once. */
    @Test
    public void crashAfterRenewalsIsLoggedAndHandedOn() {
        // The platform's handler is saved so that finally can restore it, whatever the assertions
        // do.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handed = new ArrayList<>();
        // The recording handler plays the earlier handler. Each forceReinitialize may install a
        // handler over the current default, and the assertion requires the crash to reach the
        // recorder exactly once after two renewals, not once per renewal.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handed.add(e));
        try {
            AppGlobals.forceReinitialize(app);
            AppGlobals.forceReinitialize(app);
            Throwable crash = new IllegalStateException("crash");
            // The crash goes to whatever handler is the default after both renewals.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(Arrays.asList(crash), handed);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }

    @Test
    public void lostSessionLogsOutAsDuplicateAndTheFormSaysSo() throws Exception {
        LoginActivity login = form();
        submit(login, "1001", "1234");
        ActivityController<KPNMainActivity> c = mainOf(login);
        KPNMainActivity main = c.get();
        // The logged-in comm is kept so that finally can stop it, since clearing CommInstance
        // drops the static reference while the comm may still be running.
        ApeComm loggedIn = AppGlobals.Comm(app);
        try {
            statusRepliesHandled();
            // the statics are lost (process restart): the comm is built again lazily from the prefs
            setStatic(AppGlobals.class, "CommInstance", null);
            // Pausing and resuming makes the screen fetch the comm again. The rebuilt comm reports
            // a session error, and OK finishes the screen with RESULT_DUPE while the shift stays
            // active.
            c.pause().resume();
            press(alert(main.getString(R.string.error_in_session)::equals), DialogInterface.BUTTON_POSITIVE);
            assertEquals(KPNMainActivity.RESULT_DUPE, shadowOf(main).getResultCode());
            assertTrue(ShiftStatisticsKPN.getInstance(app).getShiftInfo().shiftActive);

            // Back at the form, the same session-error text is shown again as an alert.
            returnTo(login, main);
            assertNotNull(alert(login.getString(R.string.error_in_session)::equals));
        } finally {
            loggedIn.stop(0);
        }
    }
}
