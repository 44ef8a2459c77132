/*
 * Drives a cargobook to its end through the screen. One trip is begun, loaded and fully unloaded,
 * then the end button's summary dialog is checked. Its three print buttons write receipts to the
 * attached printer stream, and confirming the comment closes the cargobook locally and at the test
 * server. The second test checks the summary with no trips, and the alert each print button shows
 * when no printer is attached.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.R;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;

/** Ending a cargobook: summary, three receipts, finishing at the server and closing the order. */
public class CargobookEndTest extends CargobookTestBase {

	/** The driven distance this test adds is the location service's static total. */
	@After
	public void resetDistance() {
		// Without the reset, a later test in the same process would start from the 12.34 added
		// here.
		ApeLocationService.totalDistance = 0;
	}

	/**
	 * The summary is found by its print button after the click, because dialogWith picks the
	 * newest showing dialog that holds that id.
	 */
	private Dialog summary(KPNCargobooksActivity2 cb) {
		cb.findViewById(R.id.kpn_cargobooks_end_button).performClick();
		return dialogWith(R.id.kpn_print_summary_button);
	}

	@Test
	public void summaryReceiptsFinishAndCloseOrder() throws Exception {
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		newRow(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
		ApeLocationService.totalDistance += 12.34f;
		// Runs what is queued on the main looper, including tasks due within the next second,
		// before the load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		load(cb, 0, "12.5");
		unload(cb, "Piha");
		newRow(cb).findViewById(R.id.kpn_new_travel_product_all_unloaded_button).performClick();
		ByteArrayOutputStream printer = attachPrinter(cb);
		Dialog s = summary(cb);
		assertEquals("1", text(s, R.id.cb_summary_trips));
		// The 12.34 added above is shown to one decimal with a comma, so 12.34 becomes 12,3.
		assertEquals("12,3 km", text(s, R.id.cb_summary_kilometers));
		assertEquals("101 Kalliomurske 0/32  (Monttu Nurmijärvi) 12.50tn\n", text(s, R.id.cb_summary_total));
		s.findViewById(R.id.kpn_print_summary_button).performClick();
		s.findViewById(R.id.kpn_print_koonti_button).performClick();
		s.findViewById(R.id.kpn_print_all_button).performClick();
		// Each receipt carries Kuittaus once, so three receipts split the text into four parts.
		// The -1 limit keeps a trailing empty part, so a text ending in Kuittaus still counts that
		// receipt.
		waitFor("receipts printed", () -> printed(printer).contains("KAIKKI AJOTIEDOT") && printed(printer).split("Kuittaus", -1).length == 4);
		String paper = printed(printer);
		assertTrue(paper.contains("TOSITE") && paper.contains("KOONTIKUITTI") && paper.contains("Tilausnumero 5001"));
		assertTrue(paper.contains("12.50 tn") && paper.contains("Piha"));

		type(s, R.id.comment, "Valmis");
		s.findViewById(R.id.kpn_changevalue_ok).performClick();
		// Two confirmations follow the OK before the cargobook is finished.
		yes();
		yes();
		String cbId = queryText("SELECT cargobook_id FROM kpn_saved_cargobooks WHERE order_id=1001");
		// State 1 on the saved cargobook and orderClosed 1 on the order row are the local marks of
		// the end.
		assertEquals(1, query("SELECT state FROM kpn_saved_cargobooks WHERE order_id=1001"));
		assertEquals(1, query("SELECT orderClosed FROM orderRow WHERE rowOrderId=1001"));
		assertNotNull(server.store().await("FinishCargobook", 30000));
		// The status message with E for order 1001 must also reach the server; both waits allow up
		// to 30 seconds for the background sending.
		assertNotNull(server.store().await(m -> "E".equals(m.params.get("status")) && "1001".equals(m.params.get("id")), 30000));
		assertEquals("1", server.store().cargobook(cbId).get("closed"));
		assertEquals("Valmis", server.store().cargobook(cbId).get("driver_comment"));
		assertEquals("1", server.store().order("1001").get("closed"));
	}

	@Test
	public void noTripsAndNoPrinter() throws Exception {
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		Dialog s = summary(cb);
		assertEquals(cb.getString(R.string.cargobook_no_trips), text(s, R.id.summaryTV));
		// With no trips the print button is hidden but keeps its place, since the expected value
		// is INVISIBLE.
		assertEquals(View.INVISIBLE, s.findViewById(R.id.kpn_print_summary_button).getVisibility());
		s.findViewById(R.id.kpn_changevalue_cancel).performClick();

		driveOneLoad(cb, "3", "");
		newRow(cb).findViewById(R.id.kpn_new_travel_product_all_unloaded_button).performClick();
		Dialog s2 = summary(cb);
		// No printer is attached in this test, so each of the three print buttons must show the
		// not-attached alert; ok closes it before the next click.
		for (int button : new int[]{R.id.kpn_print_summary_button, R.id.kpn_print_koonti_button, R.id.kpn_print_all_button}) {
			s2.findViewById(button).performClick();
			AlertDialog notAttached = alert(cb.getString(R.string.printer_not_attached));
			assertNotNull(notAttached);
			ok(notAttached);
		}
	}
}
