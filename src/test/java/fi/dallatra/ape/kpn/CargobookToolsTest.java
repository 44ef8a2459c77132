/*
 * Exercises the cargobook screen's tools: adding a product to the order through three pickers,
 * deleting a driven travel row both locally and at the test server, the navigation dialog, the
 * order info dialog and the amounts-table toggle. The first test follows each tool's success path
 * and checks the local database and the server's tables and messages. The second provokes
 * refusals: missing fields, a product the order already has, a travel the server no longer holds,
 * and a blank address.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.TableLayout;

import fi.dallatra.ape.R;
import fi.dallatra.standin.StandInStore.ClientMessage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Add a product, delete a travel row, navigation, order info and the amounts table. */
public class CargobookToolsTest extends CargobookTestBase {

	/**
	 * The add dialog is looked up after the click, as the newest showing dialog with its OK
	 * button.
	 */
	private Dialog addProductDialog(KPNCargobooksActivity2 cb) {
		cb.findViewById(R.id.kpn_cargobooks_add_product).performClick();
		return dialogWith(R.id.dialog_new_order_product_ok);
	}

	@Test
	public void addProductDeleteRowAndToolbarTools() throws Exception {
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		Dialog add = addProductDialog(cb);
		// The pickers are filled in the order type, pit, product, each by the visible text of its
		// row.
		pick(add.findViewById(R.id.dialog_new_order_product_type), "Murskeet");
		pick(add.findViewById(R.id.dialog_new_order_product_monttu), "Monttu Tuusula");
		pick(add.findViewById(R.id.dialog_new_order_product_product), "Seulottu sora");
		type(add, R.id.dialog_new_order_product_amount, "8");
		add.findViewById(R.id.dialog_new_order_product_ok).performClick();
		// Product 102 with amount 8 must now be saved locally for order 1001.
		assertEquals(1, query("SELECT COUNT(*) FROM orderProducts WHERE orderId=1001 AND orderProduct=102 AND orderAmount=8"));

		driveOneLoad(cb, "12.5", "");
		newRow(cb).findViewById(R.id.kpn_new_travel_product_all_unloaded_button).performClick();
		// Waiting until the server holds the travel means the deletion below targets a travel that
		// exists there.
		waitFor("travel at the server", () -> server.store().table("travels").where("cargobook_id", cbId(cb)).size() == 1);
		cb.findViewById(R.id.kpn_cargobooks_delete_row).performClick();
		clickRow(dialogWith(R.id.dialog_add_product_travel_listview), R.id.dialog_add_product_travel_listview, 0);
		yes();
		waitFor("travel deleted", () -> query("SELECT COUNT(*) FROM kpn_saved_travels") == 0);
		assertTrue(server.store().table("travels").where("cargobook_id", cbId(cb)).isEmpty());
		// Deleting the travel sends its loaded 12.5 back as a negative order amount change, -12.5.
		ClientMessage minus = server.store().await(m -> "NapapiiriOrderHandler/updateOrderAmount".equals(m.action)
				&& "-12.5".equals(m.params.get("amount")), 15000);
		assertNotNull(minus);
		// The product added above is still on the server's order after the travel is gone.
		assertTrue(server.store().table("order_products").where("order_id", "1001").stream().anyMatch(r -> "102".equals(r.get("order_product"))));
		// Only the new-trip row is left in the travel table.
		assertEquals(1, ((TableLayout) cb.findViewById(R.id.kpn_cargobooks_travels_table)).getChildCount());

		cb.findViewById(R.id.action_map).performClick();
		Dialog nav = dialogWith(R.id.dialog_navigation_ok);
		assertEquals("Keskuskatu 5", text(nav, R.id.dialog_navigation_address_edit));
		nav.findViewById(R.id.dialog_navigation_ok).performClick();
		// OK starts navigation with the address as a google.navigation query.
		assertEquals("google.navigation:q=Keskuskatu 5", shadowOf(cb).getNextStartedActivity().getData().toString());

		cb.findViewById(R.id.action_order_info).performClick();
		Dialog info = dialogWith(R.id.textView90);
		assertEquals("5001", text(info, R.id.textView18));
		// The info text lists the added product with its pit in brackets.
		assertTrue(text(info, R.id.textView90).contains("\nSeulottu sora 0/8 (Monttu Tuusula)"));

		View amounts = cb.findViewById(R.id.kpn_cargobooks_amounts_table);
		int shown = amounts.getVisibility();
		cb.findViewById(R.id.action_driven_amounts).performClick();
		// The action toggles the table's visibility in either direction, so the test only asserts
		// a change.
		assertTrue(shown != amounts.getVisibility());
	}

	@Test
	public void refusalsOfAddProductDeleteRowAndNavigation() throws Exception {
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		Dialog add = addProductDialog(cb);
		add.findViewById(R.id.dialog_new_order_product_ok).performClick();
		// OK with nothing picked is refused with a toast.
		assertEquals("Aseta tarvittavat tiedot!", ShadowToast.getTextOfLatestToast());
		pick(add.findViewById(R.id.dialog_new_order_product_type), "Murskeet");
		pick(add.findViewById(R.id.dialog_new_order_product_monttu), "Monttu Nurmijärvi");
		pick(add.findViewById(R.id.dialog_new_order_product_product), "Kalliomurske");
		type(add, R.id.dialog_new_order_product_amount, "5");
		add.findViewById(R.id.dialog_new_order_product_ok).performClick();
		// Kalliomurske from Monttu Nurmijärvi is already on the order, so adding it is refused
		// with an alert and the count stays at one row.
		assertEquals("Tuotetta ei lisätty", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(1, query("SELECT COUNT(*) FROM orderProducts WHERE orderId=1001 AND orderProduct=101"));

		driveOneLoad(cb, "7", "");
		newRow(cb).findViewById(R.id.kpn_new_travel_product_all_unloaded_button).performClick();
		waitFor("travel at the server", () -> server.store().table("travels").where("cargobook_id", cbId(cb)).size() == 1);
		// The server's table is changed under the store's own lock, because the server's threads
		// use the same store. With the travel gone there, the delete below is refused.
		synchronized (server.store()) { server.store().table("travels").rows.removeIf(t -> cbId(cb).equals(t.get("cargobook_id"))); }
		cb.findViewById(R.id.kpn_cargobooks_delete_row).performClick();
		clickRow(dialogWith(R.id.dialog_add_product_travel_listview), R.id.dialog_add_product_travel_listview, 0);
		yes();
		waitFor("refusal shown", () -> "Virhe ajotiedon poistossa.".equals(alertMessage()));
		// A delete refused by the server keeps the local travel.
		assertEquals(1, query("SELECT COUNT(*) FROM kpn_saved_travels"));

		cb.findViewById(R.id.action_map).performClick();
		Dialog nav = dialogWith(R.id.dialog_navigation_ok);
		// An address of only spaces counts as empty: a toast asks for an address and the dialog
		// stays open.
		type(nav, R.id.dialog_navigation_address_edit, "  ");
		nav.findViewById(R.id.dialog_navigation_ok).performClick();
		assertEquals(cb.getString(R.string.input_navigation_address), ShadowToast.getTextOfLatestToast());
		assertTrue(nav.isShowing());
	}

	/**
	 * The server keys its travels by this locally saved cargobook id of order 1001.
	 */
	private String cbId(KPNCargobooksActivity2 cb) {
		return queryText("SELECT cargobook_id FROM kpn_saved_cargobooks WHERE order_id=1001");
	}
}
