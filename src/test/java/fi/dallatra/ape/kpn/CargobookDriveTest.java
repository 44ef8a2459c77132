/*
 * Exercises the cargobook screen end to end against the server. It covers opening a cargobook from
 * an accepted order, starting trips, loading and unloading products, and ending trips and
 * cargobooks. It also covers switching between the tabs of several open cargobooks and reacting to
 * orders, renumberings and products the server pushes while the screen is open. Each result is
 * checked in the views, in the local SQLite tables through query and queryText, and in what the
 * server's store received. The main screen field and the helpers come from CargobookTestBase.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;

import fi.dallatra.ape.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The cargobooks screen, trips, loads and unloads. */
public class CargobookDriveTest extends CargobookTestBase {

	@Test
	public void driveALoadFromOrderAndSeeItFromMainScreen() throws Exception {
		// Order 1001's cargobook is the one opened; its customer label confirms that the order's
		// data reached the screen.
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		assertEquals("Rakennus Oy Esimerkki", text(cb, R.id.kpn_cargobooks_customer));
		driveOneLoad(cb, "12.5", "eka kuorma");
		// The rape_travels and saveTravels rows reach the server asynchronously, so both are
		// waited for before the mass is read.
		waitFor("travel at the server", () -> !server.store().sendRows("rape_travels").isEmpty()
				&& !server.store().sendRows("saveTravels").isEmpty());
		// The amount typed in driveOneLoad comes back as the text 12.5 in the
		// travels_dropped_mass_f column.
		assertEquals("12.5", server.store().sendRows("rape_travels").get(0).get("travels_dropped_mass_f"));
		newRow(cb).findViewById(R.id.kpn_new_travel_product_all_unloaded_button).performClick();
		cb.close(null);
		assertTrue(cb.isFinishing());

		// Reopening from the main screen shows the cargobook outlived the closed activity: its
		// customer is the first tab, and its travel table has two rows, the first holding the 12.5
		// load.
		main.onCargobooksClicked(null);
		KPNCargobooksActivity2 again = start(shadowOf(main).getNextStartedActivity());
		TableRow tabs = again.findViewById(R.id.kpn_cargobooks_tabs);
		assertEquals("Rakennus Oy Esimerkki", ((Button) tabs.getChildAt(0)).getText().toString());
		tabs.getChildAt(0).performClick();
		TableLayout travels = again.findViewById(R.id.kpn_cargobooks_travels_table);
		assertEquals(2, travels.getChildCount());
		TableLayout products = travels.getChildAt(0).findViewById(R.id.kpn_new_travel_product_tv);
		assertEquals("12.5", text(products.getChildAt(0), R.id.row_new_order_product_amount));
	}

	@Test
	public void amountsAreCheckedAndAnUnfinishedTripAsksBeforeEndingOrClosing() throws Exception {
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		newRow(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
		// An empty amount is refused with a toast and the amount dialog stays open, so it and the
		// product dialog are cancelled by hand before loading for real.
		load(cb, 0, "");
		assertEquals(cb.getString(R.string.input_amount_to_be_loaded), ShadowToast.getTextOfLatestToast());
		dialogWith(R.id.dialog_load_product_amount_ok).findViewById(R.id.dialog_load_product_amount_cancel).performClick();
		dialogWith(R.id.dialog_add_product_travel_listview).findViewById(R.id.dialog_add_product_travel_cancel).performClick();
		// Two products are loaded, 10 of row 0 and 2 of row 1, so after the single 9.5 unload
		// below, 0.5 and 2 are still aboard.
		load(cb, 0, "10");
		load(cb, 1, "2");
		newRow(cb).findViewById(R.id.kpn_new_travel_product_unload_button).performClick();
		clickRow(dialogWith(R.id.dialog_add_product_travel_listview), R.id.dialog_add_product_travel_listview, 0);
		Dialog unload = dialogWith(R.id.button4);
		// Zero, a negative number and a non-number each get the same check-amount toast.
		for (String bad : new String[] {"0", "-1", "x"}) {
			type(unload, R.id.editText2, bad);
			unload.findViewById(R.id.button4).performClick();
			assertEquals("Tarkista määrä!", ShadowToast.getTextOfLatestToast());
		}
		type(unload, R.id.editText2, "9.5");
		unload.findViewById(R.id.button4).performClick();
		// amount_front holds the 9.5 unloaded out of the 10 loaded; it is compared as a double
		// within 0.001, whatever decimal form the text has.
		assertEquals(9.5, Double.parseDouble(queryText("SELECT amount_front FROM kpn_saved_travels")), 0.001);

		// Closing while a trip is under way shows the travels-started alert, and the activity is
		// not finished.
		cb.close(null);
		assertEquals(cb.getString(R.string.travels_started_msg), alertMessage());
		View ended = newRow(cb);
		ended.findViewById(R.id.kpn_new_travel_product_all_unloaded_button).performClick();
		// With 0.5 and 2 still aboard, ending the trip warns that not everything was unloaded;
		// answering yes ends it anyway.
		assertEquals(cb.getString(R.string.ending_unload_all_not_unloaded), alertMessage());
		yes();
		// The ended trip shows its end time, a fresh row offers a new start, and ending and
		// deleting are enabled again, so the second close finishes.
		assertEquals(View.VISIBLE, ended.findViewById(R.id.kpn_new_travel_end_time).getVisibility());
		assertEquals(View.VISIBLE, newRow(cb).findViewById(R.id.kpn_new_travel_begin).getVisibility());
		assertTrue(cb.findViewById(R.id.kpn_cargobooks_end_button).isEnabled());
		assertTrue(cb.findViewById(R.id.kpn_cargobooks_delete_row).isEnabled());
		cb.close(null);
		assertTrue(cb.isFinishing());
	}

	@Test
	public void endedCargobookReopenedFromItsOrderStartsANewOne() throws Exception {
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		// The first id is kept to show that reopening creates a new cargobook row instead of
		// reviving the ended one.
		String first = queryText("SELECT cargobook_id FROM kpn_saved_cargobooks WHERE order_id=1001");
		cb.removeCargobook(null);
		yes();
		// Removing with yes leaves the row in place with state 1; the cargobook opened next is
		// found by state 0.
		assertEquals(1, query("SELECT state FROM kpn_saved_cargobooks WHERE order_id=1001"));
		cb.close(null);

		main.onOrderListClicked(null);
		KPNCargobooksActivity2 again = beginDrive(shadowOf(main).getNextStartedActivity(), "1001");
		String second = queryText("SELECT cargobook_id FROM kpn_saved_cargobooks WHERE order_id=1001 AND state=0");
		assertNotEquals(first, second);
		assertEquals("Rakennus Oy Esimerkki", text(again, R.id.kpn_cargobooks_customer));
		assertTrue(again.findViewById(R.id.kpn_cargobooks_end_button).isEnabled());
		// The new cargobook reaches the server asynchronously, under its new id.
		waitFor("copy sent", () -> server.store().cargobook(second) != null);
	}

	@Test
	public void eachOpenCargobookHasItsTabAndItsOwnTrip() throws Exception {
		KPNCargobooksActivity2 first = openFromOrder("1001");
		// A second order is accepted so two cargobooks are open; 1002, opened from the order list,
		// becomes the second tab.
		acceptAlso("1002");
		first.close(null);
		main.onOrderListClicked(null);
		KPNCargobooksActivity2 cb = beginDrive(shadowOf(main).getNextStartedActivity(), "1002");
		TableRow tabs = cb.findViewById(R.id.kpn_cargobooks_tabs);
		assertEquals(2, tabs.getChildCount());
		assertEquals("Maansiirto Mäkinen", text(cb, R.id.kpn_cargobooks_customer));
		newRow(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
		load(cb, 0, "4");
		// The begin time of 1002's trip is kept, to show later that switching tabs does not
		// restart that trip.
		String began = text(newRow(cb), R.id.kpn_new_travel_begin_time);

		tabs.getChildAt(0).performClick();
		assertEquals("Rakennus Oy Esimerkki", text(cb, R.id.kpn_cargobooks_customer));
		// Tab 0 shows 1001 with no trip started, so a trip begun on one cargobook does not carry
		// over to another.
		assertEquals(View.VISIBLE, newRow(cb).findViewById(R.id.kpn_new_travel_begin).getVisibility());
		driveOneLoad(cb, "6", "");

		((TableRow) cb.findViewById(R.id.kpn_cargobooks_tabs)).getChildAt(1).performClick();
		assertEquals("Maansiirto Mäkinen", text(cb, R.id.kpn_cargobooks_customer));
		assertEquals(began, text(newRow(cb), R.id.kpn_new_travel_begin_time));
		TableLayout loaded = newRow(cb).findViewById(R.id.kpn_new_travel_product_tv);
		assertEquals("4.0", text(loaded.getChildAt(0), R.id.row_new_order_product_amount));
		unload(cb, "");
		// The join on cargobook_id ties each unloaded amount to its order: 4 for 1002 and 6 for
		// 1001, as loaded on each tab.
		assertEquals(4.0, Double.parseDouble(queryText("SELECT amount_front FROM kpn_saved_travels t JOIN kpn_saved_cargobooks c ON c.cargobook_id=t.cargobook_id WHERE c.order_id=1002")), 0.001);
		assertEquals(6.0, Double.parseDouble(queryText("SELECT amount_front FROM kpn_saved_travels t JOIN kpn_saved_cargobooks c ON c.cargobook_id=t.cargobook_id WHERE c.order_id=1001")), 0.001);
	}

	@Test
	public void anOrderPushedWhileOpenIsOfferedAndAKnownOneSavedQuietly() throws Exception {
		openFromOrder("1001");
		// Dialogs left over from opening are dismissed, so the count below sees only what the push
		// brings.
		for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
		// Pushes order 1002, not yet accepted, together with 1001, already open.
		server.tmcp().pushOrders("ABC-123", "1002", "1001");
		waitFor("orders handled", () -> dialogWith(R.id.button_accept) != null);
		// Only the offer for 1002 shows, and 1002 has no orderRow until it is accepted; 1001
		// raises no dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());
		assertEquals("Maansiirto Mäkinen", text(dialogWith(R.id.button_accept), R.id.orderaccept_customer));
		assertEquals(0, query("SELECT COUNT(*) FROM orderRow WHERE rowOrderId=1002"));
	}

	@Test
	public void aTripKeepsItsOrderWhenTheServerRenumbersTheOrder() throws Exception {
		KPNCargobooksActivity2 first = openFromOrder("1001");
		acceptAlso("1002");
		first.close(null);
		main.onOrderListClicked(null);
		KPNCargobooksActivity2 cb = beginDrive(shadowOf(main).getNextStartedActivity(), "1002");
		newRow(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
		load(cb, 0, "4");
		TableRow tabs = cb.findViewById(R.id.kpn_cargobooks_tabs);
		tabs.getChildAt(0).performClick();
		newRow(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
		load(cb, 0, "5");
		// The server renumbers order 1001 to database id 1500 while loads are aboard on both tabs.
		server.tmcp().sendApecomm("ABC-123", "newOrder", "<clientId>1001</clientId><databaseId>1500</databaseId>", null);
		waitFor("order renumbered", () -> query("SELECT COUNT(*) FROM orderRow WHERE rowOrderId=1500") > 0);
		unload(cb, "");
		waitFor("travel at the server", () -> !server.store().sendRows("rape_travels").isEmpty());
		// Only the tab-0 travel has been unloaded so far, so the first rape_travels row is the one
		// for the renumbered order.
		assertEquals("5001", server.store().sendRows("rape_travels").get(0).get("travels_order_number"));
		// the other tab's load stays with its own order
		tabs.getChildAt(1).performClick();
		unload(cb, "");
		// The tab-1 unload adds its 4 to order 1002's delivered amount, so renumbering 1001 did
		// not move that load.
		assertEquals(4.0, Double.parseDouble(queryText("SELECT SUM(orderDeliveryAmount) FROM orderProducts WHERE orderId=1002")), 0.001);
	}

	@Test
	public void aProductTheServerAddsToTheOpenOrderCanBeLoaded() throws Exception {
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		// A third product of order 1001 is added at the server and then pushed; the wait ends once
		// its insert dialog shows.
		serverProduct("1001", "3", "102", "Seulottu sora 0/8", "M2");
		server.tmcp().pushProductInsert("ABC-123", "1001", "3");
		waitFor("product shown", () -> dialogWith(R.id.Product_insert_layout) != null);
		newRow(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
		newRow(cb).findViewById(R.id.kpn_new_travel_product_button).performClick();
		ListView l = dialogWith(R.id.dialog_add_product_travel_listview).findViewById(R.id.dialog_add_product_travel_listview);
		// The pushed product joins the order's existing ones, giving three rows to pick from on a
		// new trip.
		assertEquals(3, l.getAdapter().getCount());
	}
}
