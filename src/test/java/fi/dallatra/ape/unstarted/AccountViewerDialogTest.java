/*
 * Robolectric tests open AccountViewerDialog on a logged-in main screen and fetch a driver report
 * for a chosen date range. The report is refused while the PIN is empty; once entered, the request
 * must reach the server with ISO dates and the car registration, and the report text appears in
 * the output view. A second check reads the shift report after ShiftStatistics starts a shift,
 * matching its start time in the same dd.MM HH:mm format.
 */
package fi.dallatra.ape.unstarted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.AccountViewerDialog;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.standin.StandInStore;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** AccountViewerDialog, reached by new AccountViewerDialog(activity).show(). */
public class AccountViewerDialogTest extends UnstartedTestBase {

    /**
     * The date helper picks a December 2026 date: DatePickerDialog months are zero-based, so 11 is
     * December. The looper is idled so the dialog's listener writes the date to the field.
     */
    private static void date(Dialog dlg, int id, int day) {
        dlg.findViewById(id).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dp.updateDate(2026, 11, day);
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void driverReportIsFetchedAndShown() throws Exception {
        KPNMainActivity main = loggedIn();
        new AccountViewerDialog(main).show();
        Dialog dlg = ShadowDialog.getLatestDialog();
        TextView out = dlg.findViewById(R.id.accountviewer_tv_output);

        dlg.findViewById(R.id.accountviewer_getdayreport).performClick();
        // With an empty PIN, the report click only shows the user_pin toast and sends nothing.
        assertEquals(main.getString(R.string.user_pin), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().received("GetReport").isEmpty());

        date(dlg, R.id.accountviewer_startdate, 9);
        date(dlg, R.id.accountviewer_enddate, 10);
        assertEquals("09.12.2026", ((TextView) dlg.findViewById(R.id.accountviewer_startdate)).getText().toString());
        ((EditText) dlg.findViewById(R.id.accountviewer_userpin)).setText("1234");
        dlg.findViewById(R.id.accountviewer_getdayreport).performClick();
        StandInStore.ClientMessage m = server.store().await("GetReport", 10000);
        assertEquals("2026-12-09", m.params.get("startDate"));
        assertEquals("2026-12-10", m.params.get("endDate"));
        assertEquals("ABC-123", m.params.get("CarReg"));
        waitFor("report shown", () -> out.getText().toString().contains("AJOPÄIVÄKIRJA"));
        assertTrue(out.getText().toString(), out.getText().toString().contains("Rakennus Oy Esimerkki"));

        // the shift report reads ShiftStatistics' shift, which its caller starts first (README)
        ShiftStatistics.getInstance(app).startShift();
        dlg.findViewById(R.id.accountviewer_shiftreport).performClick();
        // The expected start uses the same pattern the report prints after "Vuoro: ".
        String start = new SimpleDateFormat("dd.MM HH:mm").format(ShiftStatistics.getInstance(app).getShiftInfo().shiftStartTime);
        String report = out.getText().toString();
        assertTrue(report, report.startsWith("Vuoro: " + start + " - ") && report.contains("\nTehdasalue, max: ")
                && report.contains("\nTauot: "));
    }
}
