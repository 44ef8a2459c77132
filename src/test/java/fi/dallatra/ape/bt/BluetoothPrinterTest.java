/*
 * Drives the receipt-printer picker from the main screen's menu, as a driver would. Choosing the
 * bonded printer must reach the picker's result intent, AppGlobals.Conf and client.conf, and open
 * a connection that prints its greeting. Choosing row 0 must clear the address in both places,
 * leave the earlier and the current service disconnected, and make a later receipt print refused.
 */
package fi.dallatra.ape.bt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Bluetooth receipt printer. */
public class BluetoothPrinterTest extends PrinterTestBase {

    private String savedPrinter() throws Exception {
        // Reads the address back from the client.conf JSON in the app's files dir, so the tests
        // see what was written to disk and not only the in-memory AppGlobals.Conf.
        return new JSONObject(new String(Files.readAllBytes(new File(app.getFilesDir(), "client.conf").toPath()), "UTF-8")).getString("BT.Printer");
    }

    @Test
    public void printerChosenKeptAndConnected() throws Exception {
        KPNMainActivity main = login("1001", "1234");
        BluetoothActivity picker = openPicker(main);
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(main.getString(R.string.bluetooth_device_purpose_printer), ((TextView) root.getChildAt(0)).getText().toString());
        ListView list = (ListView) root.getChildAt(1);
        // Row 0 is the no-printer entry and row 1 the device bonded in openPicker, shown as its
        // name over its address; joining both with | checks their order and text in one assert.
        assertEquals("Ei tulostinta|MTP-40\n" + PRINTER_MAC, list.getAdapter().getItem(0) + "|" + list.getAdapter().getItem(1));

        pick(main, picker, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(PRINTER_MAC, shadowOf(picker).getResultIntent().getStringExtra(BluetoothActivity.RESULT_DEVICE_ADDRESS));
        assertEquals(PRINTER_MAC, AppGlobals.Conf.getString("BT.Printer"));
        assertEquals(PRINTER_MAC, savedPrinter());
        ByteArrayOutputStream printer = printerOutput();
        // The drained socket bytes are decoded as IBM850 by printed; the wait is needed because
        // the greeting is written after the connection is up.
        waitFor("printer greets", () -> printed(printer).equals("TULOSTIN KYTKETTY\n"));
    }

    @Test
    public void noPrinterTurnsItOff() throws Exception {
        KPNMainActivity main = login("1001", "1234");
        attachPrinter(main);
        // Kept before picking, so the test can check that the earlier service is disconnected too,
        // not only whatever AppGlobals.Printer holds afterwards.
        BluetoothService was = AppGlobals.Printer;
        pick(main, openPicker(main), 0);
        // Picking row 0 stores an empty address, both in memory and in the file.
        assertEquals("", AppGlobals.Conf.getString("BT.Printer"));
        assertEquals("", savedPrinter());
        assertFalse(was.isEndPointConnected());
        assertFalse(AppGlobals.Printer.isEndPointConnected());

        // a receipt asked for now is refused
        Dialog dlg = openReports(main);
        ((EditText) dlg.findViewById(R.id.accountviewer_userpin)).setText("1234");
        dlg.findViewById(R.id.accountviewer_getdayreport).performClick();
        TextView out = dlg.findViewById(R.id.accountviewer_tv_output);
        // The print button is pressed only once the day report is shown, so the toast below comes
        // from the missing printer and not from an empty dialog.
        waitFor("report shown", () -> out.getText().toString().contains("Km yhteensä"));
        dlg.findViewById(R.id.accountviewer_printbtn).performClick();
        // With no printer attached, asking for a receipt gives only the printer_not_attached
        // toast.
        assertEquals(main.getString(R.string.printer_not_attached), ShadowToast.getTextOfLatestToast());
    }
}
