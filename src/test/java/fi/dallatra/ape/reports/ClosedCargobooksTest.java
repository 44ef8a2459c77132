/*
 * Robolectric tests drive a logged-in driver's reports dialog through three features: the
 * closed-cargobook list, the closed-cargobook screen with its three reprints, and the e-mail of
 * closed cargobooks for a date range. Results are checked in the views, in the bytes written to
 * the attached printer stream, in the test server's outbox and in the app preferences. Both tests
 * use the email helper, which reopens the e-mail dialog on each call. The second test makes three
 * refused sends before one accepted send, so the outbox must end with exactly one mail.
 */
package fi.dallatra.ape.reports;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.bt.PrinterTestBase;
import fi.dallatra.ape.kpn.KPNClosedCargobookActivity;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.printer.ReceiptFormatter;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Closed cargobooks, their reprints and the cargobooks by e-mail. */
public class ClosedCargobooksTest extends PrinterTestBase {

    /** Opens the e-mail dialog of the reports, fills it and sends. */
    private static void email(Dialog reports, int[] start, int[] end, String address) {
        // Each call clicks the e-mail button again and then works on the newest dialog, so every
        // call fills a fresh dialog and not one left over from an earlier call.
        reports.findViewById(R.id.accountviewer_cargobooks_email).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // A null start or end array skips the date picker, and the dialog keeps whatever date it
        // opened with.
        if (start != null) pickDate(d.findViewById(R.id.textView3), start[0], start[1], start[2]);
        if (end != null) pickDate(d.findViewById(R.id.textView6), end[0], end[1], end[2]);
        ((EditText) d.findViewById(R.id.editText)).setText(address);
        // button2 is the send button; what comes of the send is checked by the caller, through an
        // alert or the outbox.
        d.findViewById(R.id.button2).performClick();
    }

    @Test
    public void closedCargobookOpenedReprintedAndMailed() throws Exception {
        KPNMainActivity main = login("1001", "1234");
        ByteArrayOutputStream printer = attachPrinter(main);
        Dialog reports = openReports(main);
        reports.findViewById(R.id.accountviewer_closed_cargobooks).performClick();
        // The list view only exists once the closed-cargobooks dialog is open, so the test polls
        // the latest dialog for it.
        waitFor("closed cargobooks listed", () -> ShadowDialog.getLatestDialog().findViewById(R.id.closed_orders_listview) != null);
        ListView list = lay((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.closed_orders_listview));
        assertEquals(1, list.getCount());
        // The single row shows its start and end times as dd.MM.yyyy HH:mm, joined by " - ".
        assertEquals("10.12.2026 07:00 - 10.12.2026 11:30", ((TextView) list.getChildAt(0).findViewById(R.id.grid_item_times)).getText().toString());
        assertEquals("Rakennus Oy Esimerkki / Työmaa Keskusta\nKeskuskatu 5 00100 Helsinki",
                ((TextView) list.getChildAt(0).findViewById(R.id.grid_item_label)).getText().toString());

        // In Robolectric a click that starts an activity does not run it; the intent is only
        // recorded, so the next line picks it up.
        shadowOf(list).performItemClick(0);
        Intent i = shadowOf(main).getNextStartedActivity();
        // The three extras are joined with spaces, so one assertion checks cargobook id, order id
        // and comment together.
        assertEquals("CB-21-1000 5000 Kaikki toimitettu", i.getStringExtra("cargobookId") + " " + i.getStringExtra("orderId") + " " + i.getStringExtra("comment"));
        // The closed-cargobook screen is built by hand from the captured intent, so it receives
        // the same extras the list sent.
        KPNClosedCargobookActivity cb = Robolectric.buildActivity(KPNClosedCargobookActivity.class, i).setup().get();
        TableLayout travels = cb.findViewById(R.id.kpn_cargobooks_travels_table);
        // The travels load asynchronously, so the test waits until the table holds two rows.
        waitFor("travels of getClosedCargobookTravels.php", () -> travels.getChildCount() == 2);
        assertEquals("Rakennus Oy Esimerkki", ((TextView) cb.findViewById(R.id.kpn_cargobooks_customer)).getText().toString());
        // Total duration (hh:mm) and total distance are joined into one string so a single
        // assertion checks both.
        assertEquals("02:50 85.3", ((TextView) cb.findViewById(R.id.kpn_cargobooks_total_duration)).getText() + " "
                + ((TextView) cb.findViewById(R.id.kpn_cargobooks_total_distance)).getText());
        assertEquals("101 Kalliomurske 0/32 (Monttu Nurmijärvi)   45.00tn",
                ((TextView) cb.findViewById(R.id.kpn_cargobooks_total_amounts)).getText().toString());

        // the three reprints go out as ESC/POS: mode commands, then IBM850 text
        cb.findViewById(R.id.kpn_cargobooks_print_button).performClick();
        // Clicks 72 and 73 add the summary receipt and the all-travels receipt after the first
        // receipt.
        cb.findViewById(R.id.kpn_cargobooks_print_koonti_button).performClick();
        cb.findViewById(R.id.kpn_cargobooks_print_all_button).performClick();
        // The wait ends only when both conditions hold: the all-travels title has been printed,
        // and the output ends with the signature line followed by the blank feed lines.
        waitFor("three receipts printed", () -> printed(printer).contains("KAIKKI AJOTIEDOT") && printed(printer).endsWith("Kuittaus\n"
                + "________________________________\n \n \n \n"));
        byte[] bytes = printer.toByteArray();
        // The index is found in the decoded text but used as a byte offset in the next two lines.
        // This only works if every byte before "TOSITE" decodes to exactly one character.
        int title = printed(printer).indexOf("TOSITE");
        assertArrayEquals(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON, Arrays.copyOfRange(bytes, title - 3, title));
        // Double height must be switched on six bytes earlier, in bytes title-9 to title-6. The
        // three bytes between the two commands are not checked.
        assertArrayEquals(ReceiptFormatter.DOUBLE_HEIGHT_ON, Arrays.copyOfRange(bytes, title - 9, title - 6));
        // Runs of spaces collapse to one, so column padding does not matter: "Tilausnumero
        // 5000" becomes "Tilausnumero 5000".
        String text = printed(printer).replaceAll(" +", " ");
        assertTrue(text, text.contains("Tilausnumero 5000\n"));
        assertTrue(text, text.contains("KOONTIKUITTI"));
        assertTrue(text, text.contains("45.00 tn"));
        assertTrue(text, text.contains("Työmaan nimi Työmaa Keskusta\n"));

        // e-mail of the closed cargobooks of a date range
        cb.finish();
        reports = openReports(main);
        // The range 1 to 17 December 2026 holds the cargobook closed on 10 December, so the app
        // should report one cargobook sent.
        email(reports, new int[] {2026, 12, 1}, new int[] {2026, 12, 17}, "ajo@example.fi");
        waitFor("count shown", () -> alert(main.getString(R.string.no_of_cargobooks_sent, 1)) != null);
        Map<String, String> mail = server.store().outbox.get(0);
        // The subject holds the car registration and the range in ISO dates. Kind, recipient and
        // subject are joined so one assertion checks all three.
        assertEquals("cargobooks ajo@example.fi Kuormakirjat ABC-123 2026-12-01 - 2026-12-17",
                mail.get("kind") + " " + mail.get("to") + " " + mail.get("subject"));
        assertTrue(mail.get("body").startsWith("CB-21-1000 2026-12-10 11:30:00 Rakennus Oy Esimerkki / Työmaa Keskusta"));
        // After a successful send the address is remembered in the app preferences. The refusal
        // test checks that a refused send leaves it empty.
        assertEquals("ajo@example.fi", AppGlobals.appPrefs.getString("email", ""));
    }

    @Test
    public void emailRangeAndAddressChecked() throws Exception {
        KPNMainActivity main = login("1001", "1234");
        Dialog reports = openReports(main);
        // A start date after the end date must be refused before any mail is sent.
        email(reports, new int[] {2026, 12, 17}, new int[] {2026, 12, 10}, "ajo@example.fi");
        assertNotNull(alert(main.getString(R.string.start_date_greater_than_end)));
        // 16 November to 17 December is 31 days, one more than the 30-day limit, so the send is
        // refused.
        email(reports, new int[] {2026, 11, 16}, new int[] {2026, 12, 17}, "ajo@example.fi");
        assertNotNull(alert(main.getString(R.string.max_interval_30_days)));
        // A whitespace-only address draws the set_email alert.
        email(reports, null, null, " ");
        assertNotNull(alert(main.getString(R.string.set_email)));
        // None of the three refused attempts stored an address.
        assertEquals("", AppGlobals.appPrefs.getString("email", ""));

        // exactly 30 days passes
        email(reports, new int[] {2026, 11, 17}, new int[] {2026, 12, 17}, "ajo@example.fi");
        waitFor("count shown", () -> alert(main.getString(R.string.no_of_cargobooks_sent, 1)) != null);
        // Only the accepted request produced mail. The earlier refusals queued nothing.
        assertEquals(1, server.store().outbox.size());
    }
}
