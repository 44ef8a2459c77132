/*
 * Runs the waste transfer document through a cargobook under Robolectric against the test server.
 * A driver logs in, accepts a waste order pushed to the car, begins a trip, then loads and later
 * unloads the waste product. Each of these steps opens a chain of dialogs. Loading asks for
 * producer data, possessor data and the sender's signature. Unloading asks for receiver and driver
 * data, then the receiver's and the driver's signatures. The tests always take the next dialog
 * from ShadowDialog.getLatestDialog, so every step relies on the previous click having opened that
 * dialog. Helpers idle the main looper after clicks so the dialogs appear. Results are checked in
 * the form the server stores, the mail it queues, the printer's byte stream and the app
 * preferences.
 */
package fi.dallatra.ape.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.R;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.kpn.KPNCargobooksActivity2;
import fi.dallatra.ape.kpn.KPNMainActivity;

import com.kyanogen.signatureview.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The waste transfer document, filled on loading and unloading a waste product of a cargobook. */
public class WasteFormTest extends AppTestBase {

    /**
     * CAR is the vehicle the waste order is pushed to; PRINTER_MAC is the address of the bonded
     * shadow printer.
     */
    private static final String CAR = "XYZ-789", PRINTER_MAC = "00:11:22:33:44:55";

    @Test
    public void loadAndUnloadWasteSendsPrintsAndSignsTheForm() throws Exception {
        KPNCargobooksActivity2 cb = openWasteCargobook();
        // The printer is connected before loading so that printing from the document later has an
        // endpoint.
        ByteArrayOutputStream printed = startPrinter();
        loadWaste(cb, "5");
        Dialog producer = ShadowDialog.getLatestDialog();
        // The first dialog asks for producer data, and the producer's address is already filled
        // in.
        assertEquals(cb.getString(R.string.waste_producer_info), text(producer, R.id.dialog_waste_info_title));
        assertEquals("Kotikuja 2", text(producer, R.id.dialog_waste_info_address));
        type(producer, R.id.dialog_waste_info_contact, "Aino Laine");
        click(producer, R.id.dialog_waste_info_ok);
        click(ShadowDialog.getLatestDialog(), R.id.dialog_waste_info_ok); // possessor left empty: same as the producer
        Dialog sender = ShadowDialog.getLatestDialog();
        assertEquals(cb.getString(R.string.sender_signing), text(sender, R.id.textView11));
        // Saving the sender's signature closes both the sender dialog and the producer dialog
        // below it.
        sign(sender);
        click(sender, R.id.dialog_waste_product_unload_save_signing);
        assertTrue(!sender.isShowing() && !producer.isShowing());

        unloadWaste(cb);
        Dialog receiver = ShadowDialog.getLatestDialog();
        assertEquals(cb.getString(R.string.waste_receiver_info), text(receiver, R.id.dialog_waste_info_title));
        ((Spinner) receiver.findViewById(R.id.spinner)).setSelection(1);
        idle();
        assertEquals("0123456-7", text(receiver, R.id.dialog_waste_info_business_id));
        click(receiver, R.id.dialog_waste_info_ok);
        // Confirming stores the station's contact name in the preferences under the station's key.
        // That name is later shown as the receiver's print name.
        assertEquals("Asema Vastaava", AppGlobals.appPrefs.getString("wasteContactNames_1", ""));
        Dialog driver = ShadowDialog.getLatestDialog();
        assertEquals(cb.getString(R.string.waste_driver_info), text(driver, R.id.dialog_waste_info_title));
        type(driver, R.id.dialog_waste_info_address, "Kuljetustie 1");
        type(driver, R.id.dialog_waste_info_zip_city, "00100 Helsinki");
        type(driver, R.id.dialog_waste_info_contact, "Liisa");
        click(driver, R.id.dialog_waste_info_ok);
        Dialog receiverSign = ShadowDialog.getLatestDialog();
        assertEquals("Asema Vastaava", text(receiverSign, R.id.dialog_waste_product_unload_print_name));
        sign(receiverSign);
        click(receiverSign, R.id.dialog_waste_product_unload_save_signing);
        Dialog driverSign = ShadowDialog.getLatestDialog();
        // The driver's pad is the last dialog of the chain; its info button opens the document
        // before it is saved.
        assertEquals(cb.getString(R.string.driver_signing), text(driverSign, R.id.textView11));
        sign(driverSign);

        click(driverSign, R.id.dialog_waste_product_info_button); // the document, printed from its info dialog
        // button5 prints; the bytes arrive on the reader thread, hence the wait.
        click(ShadowDialog.getLatestDialog(), R.id.button5);
        waitFor("document printed", () -> printed.toString(StandardCharsets.ISO_8859_1).contains("Asema Vastaava"));
        assertEquals(0x1b, printed.toByteArray()[0]); // ESC/POS
        // The producer's name is printed indented by three spaces on its own line.
        assertTrue(printed.toString(StandardCharsets.ISO_8859_1).contains("   Yksityisasiakas Laine\n"));
        // Dismissing the info dialog returns to the driver's pad so it can be saved.
        ShadowDialog.getLatestDialog().dismiss();

        // Saving the driver's signature closes the pad and the receiver dialog, then sends the
        // form. The form has send_to_syke 1 because all three pads were signed in this run.
        click(driverSign, R.id.dialog_waste_product_unload_save_signing);
        assertTrue(!driverSign.isShowing() && !receiver.isShowing());
        assertNotNull("form sent", server.store().await(m -> "waste_product_forms".equals(m.action), 20000));
        waitFor("form e-mailed", () -> server.store().outbox.stream().anyMatch(m -> "waste_form".equals(m.get("kind"))));
        Map<String, String> form = server.store().wasteForms.get(0);
        assertEquals("Yksityisasiakas Laine", form.get("producer_name"));
        assertEquals("Jäteasema Ämmässuo", form.get("receiver_name"));
        assertEquals("1", form.get("receiver_id"));
        assertEquals("1", form.get("send_to_syke"));
        // The mail subject is built from the form id the server assigned.
        assertEquals("Siirtoasiakirja " + form.get("form_id"), server.store().outbox.stream()
                .filter(m -> "waste_form".equals(m.get("kind"))).findFirst().get().get("subject"));
        // The driver's signing is uploaded, and the session's copy must match the one stored for
        // user 1002.
        assertNotNull(server.store().await("UPDATE_DRIVER_SIGNING", 20000));
        String signing = AppGlobals.Comm(app).getSessionInfo().driversSigning;
        assertEquals(signing, server.store().user("1002").get("drivers_signing"));

        // a new login (the launcher renews the comm after a logout) brings the signing back, and the
        // driver's pad of the next document starts from it
        ApeComm old = AppGlobals.Comm(app);
        // Waits for the disconnect before dropping the global instances, so that forceReinitialize
        // starts from a logged-out comm.
        old.stop(0);
        waitFor("logged out", () -> !old.isConnected());
        AppGlobals.nullifyInstances();
        AppGlobals.forceReinitialize(app);
        KPNCargobooksActivity2 next = openCargobook(loginAndImport());
        assertEquals(signing, AppGlobals.Comm(app).getSessionInfo().driversSigning);
        // On the second document the sender saves without signing, which is accepted.
        loadWaste(next, "2");
        type(ShadowDialog.getLatestDialog(), R.id.dialog_waste_info_contact, "Aino Laine");
        click(ShadowDialog.getLatestDialog(), R.id.dialog_waste_info_ok);
        click(ShadowDialog.getLatestDialog(), R.id.dialog_waste_info_ok);
        click(ShadowDialog.getLatestDialog(), R.id.dialog_waste_product_unload_save_signing);
        unloadWaste(next);
        ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spinner)).setSelection(1);
        idle();
        click(ShadowDialog.getLatestDialog(), R.id.dialog_waste_info_ok);
        click(ShadowDialog.getLatestDialog(), R.id.dialog_waste_info_ok);
        sign(ShadowDialog.getLatestDialog());
        click(ShadowDialog.getLatestDialog(), R.id.dialog_waste_product_unload_save_signing);
        // The test never draws on this driver pad, yet it is not empty: it starts from the signing
        // restored at login.
        assertEquals(cb.getString(R.string.driver_signing), text(ShadowDialog.getLatestDialog(), R.id.textView11));
        assertFalse(((SignatureView) ShadowDialog.getLatestDialog().findViewById(R.id.signature_view)).isBitmapEmpty());
    }

    @Test
    public void missingDataAndSignaturesAreRefused() throws Exception {
        KPNCargobooksActivity2 cb = openWasteCargobook();
        // The toast shown whenever a field marked as required is missing.
        String required = "Täytä kaikki pakolliset (*) tiedot!";
        loadWaste(cb, "5");
        Dialog producer = ShadowDialog.getLatestDialog();
        click(producer, R.id.dialog_waste_info_ok); // contact missing
        assertToast(required);
        // The producer dialog is still the latest dialog, so no further dialog was opened.
        assertEquals(producer, ShadowDialog.getLatestDialog());
        type(producer, R.id.dialog_waste_info_contact, "Aino Laine");
        click(producer, R.id.dialog_waste_info_ok);
        Dialog possessor = ShadowDialog.getLatestDialog();
        type(possessor, R.id.dialog_waste_info_name, "Haltija Oy");
        click(possessor, R.id.dialog_waste_info_ok); // partly filled
        // The possessor has to be given completely or left fully empty.
        assertToast("Täytä kaikki pakolliset tiedot tai jätä tyhjäksi, jos sama kuin jätteen tuottaja!");
        type(possessor, R.id.dialog_waste_info_address, "Haltijantie 1");
        type(possessor, R.id.dialog_waste_info_zip_city, "00200 Helsinki");
        type(possessor, R.id.dialog_waste_info_contact, "Hannu");
        click(possessor, R.id.dialog_waste_info_ok);
        Dialog sender = ShadowDialog.getLatestDialog();
        click(sender, R.id.dialog_waste_product_info_button); // the document's data, saved with a possessor given
        Dialog info = ShadowDialog.getLatestDialog();
        // The description typed here becomes product_description in the sent form; button6 saves
        // it and closes the info dialog.
        type(info, R.id.textView112, "Betonijäte");
        click(info, R.id.button6);
        assertTrue("info saved", !info.isShowing());
        sign(sender);
        // A print name of a single space is refused just like an empty one, and the pad stays
        // open.
        type(sender, R.id.dialog_waste_product_unload_print_name, " ");
        click(sender, R.id.dialog_waste_product_unload_save_signing);
        assertToast(cb.getString(R.string.input_print_name));
        assertTrue(sender.isShowing());
        // After the pad is cleared the save goes through, and the form carries an empty
        // sender_signing.
        click(sender, R.id.dialog_waste_product_unload_clear_signing); // an unsigned sender is accepted
        click(sender, R.id.dialog_waste_product_unload_save_signing);
        assertTrue(!sender.isShowing());

        unloadWaste(cb);
        Dialog receiver = ShadowDialog.getLatestDialog();
        click(receiver, R.id.dialog_waste_info_ok); // no station, nothing filled
        assertToast(required);
        ((Spinner) receiver.findViewById(R.id.spinner)).setSelection(1);
        idle();
        type(receiver, R.id.dialog_waste_info_contact, "Pekka Punnitsija");
        type(receiver, R.id.dialog_waste_info_business_id, "");
        click(receiver, R.id.dialog_waste_info_ok); // business id missing; the contact name is kept for the station
        assertToast(required);
        assertEquals("Pekka Punnitsija", AppGlobals.appPrefs.getString("wasteContactNames_1", ""));
        type(receiver, R.id.dialog_waste_info_business_id, "0123456-7");
        type(receiver, R.id.dialog_waste_info_contact, "");
        // The list holds exactly one name, the one saved on the refused confirm. Clicking it
        // copies that name into the contact field.
        click(receiver, R.id.dialog_waste_info_copy_name); // the station's saved contact names
        ListView names = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_wastestation_contact_names_list);
        assertEquals(1, names.getAdapter().getCount());
        names.getAdapter().getView(0, null, names).findViewById(R.id.item_textview).performClick();
        assertEquals("Pekka Punnitsija", text(receiver, R.id.dialog_waste_info_contact));
        click(receiver, R.id.dialog_waste_info_ok);
        Dialog driver = ShadowDialog.getLatestDialog();
        click(driver, R.id.dialog_waste_info_ok); // driver's address and contact missing
        assertToast(required);
        type(driver, R.id.dialog_waste_info_address, "Kuljetustie 1");
        type(driver, R.id.dialog_waste_info_zip_city, "00100 Helsinki");
        type(driver, R.id.dialog_waste_info_contact, "Liisa");
        click(driver, R.id.dialog_waste_info_ok);
        Dialog receiverSign = ShadowDialog.getLatestDialog();
        sign(receiverSign);
        // An empty print name on a signed receiver pad is refused with the same toast as before.
        type(receiverSign, R.id.dialog_waste_product_unload_print_name, "");
        click(receiverSign, R.id.dialog_waste_product_unload_save_signing);
        assertToast(cb.getString(R.string.input_print_name));
        type(receiverSign, R.id.dialog_waste_product_unload_print_name, "Pekka Punnitsija");
        click(receiverSign, R.id.dialog_waste_product_unload_save_signing);
        Dialog driverSign = ShadowDialog.getLatestDialog();
        // The driver's pad, unlike the sender's, refuses an unsigned save.
        click(driverSign, R.id.dialog_waste_product_unload_save_signing); // not signed
        assertToast(cb.getString(R.string.input_signing));
        assertTrue(driverSign.isShowing());
        sign(driverSign);
        click(driverSign, R.id.dialog_waste_product_unload_save_signing);

        assertNotNull(server.store().await(m -> "waste_product_forms".equals(m.action), 20000));
        Map<String, String> form = server.store().wasteForms.get(0);
        assertEquals("Haltija Oy", form.get("possessor_name"));
        assertEquals("Betonijäte", form.get("product_description"));
        assertEquals("", form.get("sender_signing"));
        assertEquals("Pekka Punnitsija", form.get("receiver_print_name"));
        // With the sender unsigned, send_to_syke is 0.
        assertEquals("0", form.get("send_to_syke")); // not all three signed
    }

    // ---- helpers ----

    static void assertToast(String expected) {
        // The reset afterwards keeps a later assert from passing on a stale toast.
        assertEquals(expected, ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    /** Driver 1002 accepts waste order 1003 pushed to the car and opens its cargobook as the order list does. */
    private KPNCargobooksActivity2 openWasteCargobook() throws Exception {
        KPNMainActivity main = loginAndImport();
        server.tmcp().pushOrders(CAR, "1003");
        // Waits until the offer dialog with its accept button is the latest dialog before
        // accepting.
        waitFor("order offered", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.button_accept) != null);
        acceptAndAwaitImports(1, () -> click(ShadowDialog.getLatestDialog(), R.id.button_accept));
        return openCargobook(main);
    }

    private KPNMainActivity loginAndImport() {
        // Toasts are reset first so the wait below can only see a toast from this login's import.
        ShadowToast.reset();
        KPNMainActivity main = login("1002", "5678");
        String imported = main.getString(R.string.main_sqliteupdate_success);
        waitFor("master data imported", () -> imported.equals(ShadowToast.getTextOfLatestToast()));
        return main;
    }

    /** Opens order 1003's cargobook and begins a trip. */
    private KPNCargobooksActivity2 openCargobook(KPNMainActivity main) {
        // Fails if order 1003 has no saved cargobook yet.
        Cursor c = AppGlobals.Database(app).getDatabase().rawQuery("SELECT id FROM kpn_saved_cargobooks WHERE order_id='1003'", null);
        assertTrue(c.moveToFirst());
        int id = c.getInt(0);
        c.close();
        // Builds the cargobook activity directly with the row id as its "id" extra, the same extra
        // the order list passes.
        KPNCargobooksActivity2 cb = Robolectric.buildActivity(KPNCargobooksActivity2.class,
                new Intent(main, KPNCargobooksActivity2.class).putExtra("id", id)).setup().get();
        // Beginning the trip on the last row is what makes that row the trip under way that the
        // load and unload helpers use.
        newRow(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
        return cb;
    }

    /** The travel table's last row: the trip under way. */
    static View newRow(KPNCargobooksActivity2 cb) {
        TableLayout t = cb.findViewById(R.id.kpn_cargobooks_travels_table);
        // The last child of the travels table.
        return t.getChildAt(t.getChildCount() - 1);
    }

    /** Loads the waste product with the given amount: the EWC comes preselected from waste_products. */
    static void loadWaste(KPNCargobooksActivity2 cb, String amount) {
        newRow(cb).findViewById(R.id.kpn_new_travel_product_button).performClick();
        // Picks the first product offered for the trip.
        clickRow(ShadowDialog.getLatestDialog());
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.dialog_load_product_amount_edit)).setText(amount);
        click(d, R.id.dialog_load_product_amount_ok);
    }

    /**
     * Picks the first product on board, then button4 confirms the unload and starts the receiver
     * dialogs.
     */
    static void unloadWaste(KPNCargobooksActivity2 cb) {
        newRow(cb).findViewById(R.id.kpn_new_travel_product_unload_button).performClick();
        clickRow(ShadowDialog.getLatestDialog());
        click(ShadowDialog.getLatestDialog(), R.id.button4);
    }

    /** The receipt printer: a bonded shadow device; returns what reaches it. */
    private ByteArrayOutputStream startPrinter() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(PRINTER_MAC);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        // The sink returns the bytes the app writes to the shadow socket. A daemon thread copies
        // them into printed until end of stream, and any exception silently ends the copying.
        // ByteArrayOutputStream synchronizes its methods, so the test thread can read printed
        // while the copying goes on.
        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Thread reader = new Thread(() -> {
            byte[] b = new byte[1024];
            try {
                for (int n; (n = sink.read(b)) >= 0; ) {
                    printed.write(b, 0, n);
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        // Replaces the global printer with a new service started on the shadow device's address,
        // and returns only once its endpoint reports being connected.
        AppGlobals.Printer = new BluetoothService("Printer");
        AppGlobals.Printer.start(PRINTER_MAC);
        waitFor("printer connected", AppGlobals.Printer::isEndPointConnected);
        return printed;
    }

    /** Draws a stroke on the dialog's signature pad with the finger. */
    static void sign(Dialog d) {
        View pad = d.findViewById(R.id.signature_view);
        // Touches only draw once the pad has a size, so the method waits for layout first.
        waitFor("signature pad laid out", () -> pad.getWidth() > 0);
        // One stroke: down at (10,10), a move to (60,40) and up at (120,20), 10 ms apart.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 20, 0));
    }

    static void clickRow(Dialog d) {
        ListView list = d.findViewById(R.id.dialog_add_product_travel_listview);
        // Idling before the lookup lets the adapter fill. getView(0, …) then builds the first
        // row's view and clicks it, and the second idle lets the next dialog open.
        idle();
        list.getAdapter().getView(0, null, list).performClick();
        idle();
    }

    static void click(Dialog d, int id) {
        // The looper is idled after every click so any dialog or toast it triggers exists before
        // the test reads it.
        d.findViewById(id).performClick();
        idle();
    }

    static void type(Dialog d, int id, String s) {
        ((EditText) d.findViewById(id)).setText(s);
    }

    static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    static void idle() {
        // Runs every task queued on the main looper, which is where the dialogs do their work.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
