/*
 * Checks the account reports dialog on the main screen: a day report fetched from the server with
 * the driver's PIN, shown and printed, and a shift report built without the server. The tests fill
 * the dialog's fields and press its buttons. They then read the GetReport request the test server
 * received, the output text view and the bytes the attached printer got.
 */
package fi.dallatra.ape.reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.R;
import fi.dallatra.ape.bt.PrinterTestBase;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.standin.StandInStore.ClientMessage;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Account reports from the main screen. */
public class AccountReportsTest extends PrinterTestBase {

    @Test
    public void dayReportFromServerShownAndPrinted() throws Exception {
        KPNMainActivity main = login("1001", "1234");
        // The printer is attached before the dialog opens so that the print button has somewhere
        // to send.
        ByteArrayOutputStream printer = attachPrinter(main);
        Dialog dlg = openReports(main);
        // Only the start date is picked; the request's end date is today.
        pickDate(dlg.findViewById(R.id.accountviewer_startdate), 2026, 12, 10);
        ((EditText) dlg.findViewById(R.id.accountviewer_userpin)).setText("1234");
        dlg.findViewById(R.id.accountviewer_getdayreport).performClick();

        ClientMessage req = server.store().await("GetReport", 10000);
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The four request parameters are joined with spaces so that a single assertion checks
        // them all: start, end, car registration and driver id.
        assertEquals("2026-12-10 " + today + " ABC-123 11", req.params.get("startDate") + " " + req.params.get("endDate") + " "
                + req.params.get("CarReg") + " " + req.params.get("DriverID"));
        TextView out = dlg.findViewById(R.id.accountviewer_tv_output);
        waitFor("report shown", () -> out.getText().toString().contains("Km yhteensä"));
        // computed by the server from the two stored travels of cargobook CB-21-1000
        String shown = out.getText().toString().replaceAll(" +", " ");
        assertTrue(shown, shown.startsWith("AJOPÄIVÄKIRJA\nVirtanen Matti\nAuto ABC-123\nAikaväli 2026-12-10 - " + today + "\n"));
        assertTrue(shown, shown.contains("\nRakennus Oy Esimerkki Työmaa Keskusta\nKuormia 2\nMäärä tn 45.00\n"));
        assertTrue(shown, shown.endsWith("\nKuormia yhteensä 2\nKm yhteensä 85.3\nYhteensä tn 45.00\n"));

        dlg.findViewById(R.id.accountviewer_printbtn).performClick();
        // Waits until the printer has received exactly the text shown in the output view.
        waitFor("report printed", () -> printed(printer).contains(out.getText().toString()));
    }

    @Test
    public void dayReportNeedsPinShiftReportIsLocal() throws Exception {
        KPNMainActivity main = login("1001", "1234");
        Dialog dlg = openReports(main);
        dlg.findViewById(R.id.accountviewer_getdayreport).performClick();
        // Without a PIN, the day report only raises a toast asking for it and sends nothing.
        assertEquals(main.getString(R.string.user_pin), ShadowToast.getTextOfLatestToast());

        dlg.findViewById(R.id.accountviewer_shiftreport).performClick();
        String shown = ((TextView) dlg.findViewById(R.id.accountviewer_tv_output)).getText().toString();
        // The shift report is built locally; just logged in, it shows a duration of 0 min and zero
        // breaks and waiting.
        assertTrue(shown, shown.matches("Vuoro: \\d\\d\\.\\d\\d \\d\\d:\\d\\d - \\d\\d\\.\\d\\d \\d\\d:\\d\\d\nKesto: 0 min\nTauot: 00:00:00\nOdotus: 00:00:00"));
        // asked again with the PIN: only this request reaches the server
        ((EditText) dlg.findViewById(R.id.accountviewer_userpin)).setText("1234");
        dlg.findViewById(R.id.accountviewer_getdayreport).performClick();
        server.store().await("GetReport", 10000);
        assertEquals(1, server.store().received("GetReport").size());
    }
}
