/*
 * Robolectric tests cover the main screen's options menu after a first login. The menu leads to
 * the chauffeur settings dialog, the region change, session and version info, and a manual
 * master-data update. A hidden button copies the database. Saved settings are checked by reading
 * client.conf back from the files dir, and the customers row count shows the update first deleting
 * the master data and then importing it again. The first test sets the debuggable flag before
 * logging in, which makes the region-change item visible; the second test leaves it unset and
 * finds the item hidden. The error test stops the server mid-test and restarts it on the same
 * ports in a finally block.
 */
package fi.dallatra.ape.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings and diagnostics menu of the main screen, and copyDB. */
public class SettingsTest extends AppTestBase {

    /**
     * Set by loggedIn and read by the menu helpers and by dropLocationListener, so every test must
     * call loggedIn first.
     */
    private KPNMainActivity main;

    /** Logs in as driver 1001 and waits for the master-data import of the first login. */
    private KPNMainActivity loggedIn() {
        main = login("1001", "1234");
        String imported = main.getString(R.string.main_sqliteupdate_success);
        // The first login imports master data asynchronously; its success toast marks the point
        // where the database is complete.
        waitFor("master data imported", () -> imported.equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts makes later toast checks see only the toasts shown after login.
        ShadowToast.reset();
        return main;
    }

    @After
    public void dropLocationListener() {
        ApeLocationService.removeListener(main);
    }

    private Dialog menu(int id) {
        // The click goes through the activity's menu handling. The helper then returns whatever
        // dialog that handling opened last.
        shadowOf(main).clickMenuItem(id);
        return ShadowDialog.getLatestDialog();
    }

    private Menu optionsMenu() {
        // A RoboMenu filled through onCreateOptionsMenu lets the test read item visibility without
        // showing a real menu.
        Menu m = new RoboMenu(main);
        main.onCreateOptionsMenu(m);
        return m;
    }

    private static String message(Dialog d) {
        // The cast fails for dialogs that are not AlertDialogs. String.valueOf turns a null
        // message into "null" instead of throwing.
        return String.valueOf(shadowOf((AlertDialog) d).getMessage());
    }

    private JSONObject savedConf() throws Exception {
        // client.conf is read straight from the files dir, so assertions check what was persisted
        // and not only the in-memory conf.
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "client.conf").toPath()), StandardCharsets.UTF_8));
    }

    private long customers() {
        // The customers row count shows whether the master data is present. It drops to zero
        // during a manual update and comes back after the reimport.
        return DatabaseUtils.queryNumEntries(AppGlobals.Database(app).getDatabase(), "customers");
    }

    @Test
    public void settingsAndDiagnosticsFromTheMenu() throws Exception {
        // The flag must be set before login, because it decides whether the region-change item is
        // visible.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        loggedIn();

        // chauffeur settings: saved into the client conf
        Dialog d = menu(R.id.action_chauffeursettings);
        ((EditText) d.findViewById(R.id.chauffeur_cname)).setText("Kuljetus Oy");
        ((EditText) d.findViewById(R.id.chauffeur_cid)).setText("1234567-8");
        ((EditText) d.findViewById(R.id.chauffeur_cphone)).setText("040 123");
        ((EditText) d.findViewById(R.id.chauffeur_cemail)).setText("ajo@example.fi");
        ((EditText) d.findViewById(R.id.chauffeur_discount)).setText("15");
        d.findViewById(R.id.chauffeur_okBtn).performClick();
        assertEquals("Asetukset tallennettu onnistuneesti!", ShadowToast.getTextOfLatestToast());
        // A successful save also closes the dialog. The refusal test shows that a bad value leaves
        // it open.
        assertFalse(d.isShowing());
        JSONObject conf = savedConf();
        assertEquals("Kuljetus Oy 1234567-8 040 123 ajo@example.fi 15", conf.getString("cCompanyName") + " " + conf.getString("cCompanyId")
                + " " + conf.getString("cPhone") + " " + conf.getString("cEmail") + " " + conf.getInt("meterDiscount"));

        // region change (debuggable build): the sub-regions of FI, Tampere chosen
        assertTrue(optionsMenu().findItem(R.id.action_change_region).isVisible());
        d = menu(R.id.action_change_region);
        Spinner regions = d.findViewById(R.id.companyreg_department);
        // FI offers 16 sub-regions. Position 5 is Tampere, and that same number 5 is saved as
        // contractPriceCalcType.
        assertEquals(16, regions.getCount());
        regions.setSelection(5);
        d.findViewById(R.id.changereg_save_button).performClick();
        assertEquals("Alueeksi vaihdettiin Tampere", message(ShadowAlertDialog.getLatestAlertDialog()));
        assertEquals(5, savedConf().getInt("contractPriceCalcType"));

        // session info and version info
        assertEquals("Alueet ladattu: false\nAluetietokanta: 2000-01-01 00:00:00", message(menu(R.id.action_sessioninfo)));
        String version = message(menu(R.id.action_versioninfo));
        // Only the ends of the message are checked, because the version number in the middle is
        // not fixed.
        assertTrue(version, version.startsWith("Ohjelma: Android/WesternAPE\nVersio: ") && version.endsWith("\nAuto: ABC-123"));

        // manual data update: master data requested and imported again
        long before = customers();
        shadowOf(main).clickMenuItem(R.id.action_manualsqliteupdate);
        // The old master data is deleted synchronously by the click, before any reply from the
        // server.
        assertEquals(0, customers());
        waitFor("import again", () -> main.getString(R.string.main_sqliteupdate_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before, customers());
        // Two update requests have reached the server: one from the first login and one from the
        // manual update.
        assertEquals(2, server.store().received("PATSUpdateRequest_Western").size());
        waitFor("second ack", () -> server.store().received("PATSUpdateAck").size() == 2);

        // copy database: the hidden button copies the database to external storage
        main.findViewById(R.id.main_debug_copydb).performClick();
        // The hidden debug button copies the database file; equal lengths show the copy is
        // complete.
        assertEquals("Kopiointi onnistui", ShadowToast.getTextOfLatestToast());
        File copy = new File(Environment.getExternalStorageDirectory(), "ape.db3");
        assertEquals(new File(AppGlobals.Database(app).getDatabase().getPath()).length(), copy.length());
    }

    @Test
    public void refusalsAndErrorPaths() throws Exception {
        loggedIn();
        // a discount that is not an integer: refused, the dialog stays open, nothing saved
        Dialog d = menu(R.id.action_chauffeursettings);
        ((EditText) d.findViewById(R.id.chauffeur_cname)).setText("Muutettu Oy");
        ((EditText) d.findViewById(R.id.chauffeur_discount)).setText("12,5");
        // "12,5" uses a decimal comma and is not an integer, so the discount is refused.
        d.findViewById(R.id.chauffeur_okBtn).performClick();
        assertEquals("Alennus-% on väärässä muodossa! Syötä numeroarvo väliltä 0-100!", ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        // The company name stays empty both in memory and in the saved file. Nothing from the
        // refused form was applied.
        assertEquals("", AppGlobals.Conf.getString("cCompanyName"));
        assertEquals("", savedConf().getString("cCompanyName"));

        // not a debuggable build: no region change in the menu
        assertFalse(optionsMenu().findItem(R.id.action_change_region).isVisible());
        // a region without sub-regions: a toast instead of the dialog
        AppGlobals.Conf.put("region", "XX");
        shadowOf(main).clickMenuItem(R.id.action_change_region);
        assertEquals("Tuntematon maa: XX", ShadowToast.getTextOfLatestToast());

        // version info of a car not marked ready
        AppGlobals.Conf.put("carReady", false);
        assertTrue(message(menu(R.id.action_versioninfo)).endsWith("\nAuto: ei rekisteröity"));

        // manual update without a connection: the data stays deleted and the driver is told
        int tmcpPort = server.tmcpPort(), httpPort = server.httpPort();
        server.stop();
        try {
            // The menu click must wait until the app has noticed the lost connection. Otherwise
            // the send could appear to succeed.
            waitFor("connection lost", () -> !AppGlobals.Comm(app).isConnected());
            assertEquals("Päivityspyynnön lähetys ei onnistu. Yhteyskatko?", message(menu(R.id.action_manualsqliteupdate)));
            // The master data was deleted before the send failed, and nothing restores it.
            assertEquals(0, customers());
        } finally {
            server.start(tmcpPort, httpPort);
        }
    }
}
