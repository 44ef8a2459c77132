/*
 * Tests the daily minimum pay dialog. Hours typed into its rows are priced as they change, and OK
 * sends a row to the rape_paivatakuut table and remembers the entry for the chosen day. Bad times,
 * or a start date too far back, are refused with a toast. The helpers all act on the dialog stored
 * in the dlg field, so each test must set that field after every show().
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

import fi.dallatra.ape.HourlyMinimumPayDialog;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;

import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** HourlyMinimumPayDialog, reached by new HourlyMinimumPayDialog(activity).show(). */
public class HourlyMinimumPayDialogTest extends UnstartedTestBase {

    /**
     * Holds the dialog shown last; the type, text and ok helpers read from and act on it.
     */
    private Dialog dlg;

    private void type(int id, String text) {
        ((EditText) dlg.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) dlg.findViewById(id)).getText().toString();
    }

    private void ok() {
        dlg.findViewById(R.id.hourlyminpay_ok).performClick();
    }

    @Test
    public void hoursArePricedSentAndRemembered() throws Exception {
        KPNMainActivity main = loggedIn();
        new HourlyMinimumPayDialog(main).show();
        dlg = ShadowDialog.getLatestDialog();
        type(R.id.hourlyminpay_hh_n, "2");
        type(R.id.hourlyminpay_min_n, "30");
        type(R.id.hourlyminpay_hh_r, "1");
        // stand-in pricelist: WorkTime0 78 €/h (no WorkTime0.4 for the car's 4 axles), WorkTime1 88 €/h
        assertEquals("195.00 €", text(R.id.hourlyminpay_price_n));
        assertEquals("88.00 €", text(R.id.hourlyminpay_price_r));
        ok();
        String day = text(R.id.hourlyminpay_startdate);
        // The saved toast embeds the day shown in the start date field, so that field is read back
        // instead of the test formatting today's date itself.
        assertEquals(main.getString(R.string.hourliminpay_saved_ok, day), ShadowToast.getTextOfLatestToast());
        Map<String, String> row = sent("rape_paivatakuut", 1).get(0);
        // The amount is the sum of both rows, 195 + 88 = 283, and the times are sent in seconds:
        // 2.5 h = 9000 and 1 h = 3600.
        assertEquals("283.0", row.get("paivatakuu_amount"));
        assertEquals("9000", row.get("paivatakuu_time0"));
        assertEquals("3600", row.get("paivatakuu_time1"));
        assertEquals("0", row.get("paivatakuu_time2"));
        assertEquals("21", row.get("paivatakuu_car_id"));
        // A successful save clears the input fields.
        assertEquals("", text(R.id.hourlyminpay_hh_n));

        // the same day opened again shows the remembered times and their prices
        new HourlyMinimumPayDialog(main).show();
        dlg = ShadowDialog.getLatestDialog();
        // A new dialog for the same day refills the fields from what was saved and prices them
        // again.
        assertEquals("2", text(R.id.hourlyminpay_hh_n));
        assertEquals("30", text(R.id.hourlyminpay_min_n));
        assertEquals("195.00 €", text(R.id.hourlyminpay_price_n));
    }

    @Test
    public void invalidTimesAndOldDatesAreRefused() throws Exception {
        KPNMainActivity main = loggedIn();
        new HourlyMinimumPayDialog(main).show();
        dlg = ShadowDialog.getLatestDialog();
        // With no time in any row, OK is refused with the generic invalid time message.
        ok(); // nothing given
        assertEquals(main.getString(R.string.invalid_timeformat, "syötetty aika virheellinen"), ShadowToast.getTextOfLatestToast());
        // An hour value of 16 in this row is refused with the same message.
        type(R.id.hourlyminpay_hh_k, "16");
        ok();
        assertEquals(main.getString(R.string.invalid_timeformat, "syötetty aika virheellinen"), ShadowToast.getTextOfLatestToast());
        type(R.id.hourlyminpay_hh_k, "x");
        ok();
        // A non-numeric hour gets a message with a different detail, so only the common prefix is
        // compared.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(main.getString(R.string.invalid_timeformat, "")));

        type(R.id.hourlyminpay_hh_k, "1");
        dlg.findViewById(R.id.hourlyminpay_startdate).performClick();
        DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -3);
        // Sets a start date three days back through the picker and confirms it with the positive
        // button.
        dp.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the picker's callback update the start date before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ok();
        assertEquals(main.getString(R.string.invalid_timeformat, "pvm sallittu maksimi 3 päivää taaksepäin"), ShadowToast.getTextOfLatestToast());
        // None of the refused attempts sent a row to the server.
        assertTrue(server.store().sendRows("rape_paivatakuut").isEmpty());
    }
}
