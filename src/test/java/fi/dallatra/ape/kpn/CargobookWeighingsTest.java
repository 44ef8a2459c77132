/*
 * Checks two Firestore-driven features of the cargobook screen. First, a weighing written under
 * the truck's weighings collection is offered as a load; accepting it fills the new trip row and
 * removes the document, and declining it drops the offer. Second, the loading request lists
 * working loaders from the vehicles collection, asks for amounts and sends an order to the test
 * server, and is refused for missing picks, mixed piles or a token the server refuses. The fields
 * hold the document paths the tests write, and the After method deletes them because the process
 * shares one store.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Weighings from Firestore and the loading request to a loader. */
public class CargobookWeighingsTest extends CargobookTestBase {
	/**
	 * The weighing document is keyed by the truck's registration and the order id 1001.
	 */
	private final DocumentReference weighing = doc("trucks/ABC-123/weighings/1001");
	private final DocumentReference loader = doc("vehicles/7");
	private final DocumentReference loggedOut = doc("vehicles/8");
	private final DocumentReference noArea = doc("vehicles/9");

	/**
	 * Builds a reference from a slash path of two or four parts. For example,
	 * trucks/ABC-123/weighings/1001 becomes collection trucks, document ABC-123, collection
	 * weighings, document 1001.
	 */
	private static DocumentReference doc(String path) {
		String[] p = path.split("/");
		DocumentReference d = FirebaseFirestore.getInstance().collection(p[0]).document(p[1]);
		return p.length > 2 ? d.collection(p[2]).document(p[3]) : d;
	}

	@After
	public void deleteDocuments() {
		// Deleting all four keeps documents of one test from being offered or listed in the next.
		weighing.delete();
		loader.delete();
		loggedOut.delete();
		noArea.delete();
	}

	/**
	 * All vehicles share company 5, name and info, so only the state and the loading area tell
	 * them apart.
	 */
	private static void putVehicle(DocumentReference d, String state, int area) {
		Map<String, Object> v = new HashMap<>();
		v.put("state", state);
		v.put("companyId", "5");
		v.put("name", "PK-7");
		v.put("loadingAreaId", area);
		v.put("info", "Volvo L120");
		d.set(v);
	}

	/** One loader working at area 1, one logged out and one without a loading area: only the first is listed. */
	private void putLoader() {
		putVehicle(loader, "Working", 1);
		putVehicle(loggedOut, "Logout", 1);
		putVehicle(noArea, "Working", 0);
	}

	private Dialog openLoaderList(KPNCargobooksActivity2 cb) {
		cb.findViewById(R.id.kpn_cargobooks_loading_request).performClick();
		Dialog d = dialogWith(R.id.dialog_progress);
		// The list fills from Firestore after the dialog opens, so the test waits for its single
		// row.
		waitFor("loaders listed", () -> ((ListView) d.findViewById(R.id.dialog_add_product_travel_listview)).getCount() == 1);
		return d;
	}

	@Test
	public void weighingConfirmedAndLoadingRequestSent() throws Exception {
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		newRow(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
		Map<String, Object> w = new HashMap<>();
		// The key pairs M1 with product 101, and the value is the weighed amount that the accepted
		// weighing puts into the row.
		w.put("M1;101", 18.4);
		weighing.set(w);
		waitFor("weighing offered", () -> dialogWith(R.id.dialog_add_product_travel_ok) != null);
		dialogWith(R.id.dialog_add_product_travel_ok).findViewById(R.id.dialog_add_product_travel_ok).performClick();
		TableLayout loaded = newRow(cb).findViewById(R.id.kpn_new_travel_product_tv);
		assertEquals("101 Kalliomurske 0/32 (Monttu Nurmijärvi)", text(loaded.getChildAt(0), R.id.row_new_order_product_product));
		assertEquals("18.4", text(loaded.getChildAt(0), R.id.row_new_order_product_amount));
		// Accepting consumes the weighing, so the truck's weighings collection is empty
		// afterwards.
		assertFalse(FirebaseFirestore.getInstance().collection("trucks").document("ABC-123").collection("weighings")
				.get().getResult().getDocuments().iterator().hasNext());

		putLoader();
		Dialog loaders = openLoaderList(cb);
		ListView ll = loaders.findViewById(R.id.dialog_add_product_travel_listview);
		View row = ll.getAdapter().getView(0, null, ll);
		assertEquals("PK-7 (Volvo L120)", text(row, R.id.row_new_order_product_product));
		// The loader's loading area 1 is shown by its name.
		assertEquals("Lastausalue Nurmijärvi", text(row, R.id.row_new_order_product_monttu));
		row.performClick();
		Dialog amounts = dialogWith(R.id.dialog_add_product_travel_ok);
		ListView l = amounts.findViewById(R.id.dialog_add_product_travel_listview);
		((EditText) l.getAdapter().getView(0, null, l).findViewById(R.id.dialog_request_amount_amount)).setText("10");
		amounts.findViewById(R.id.dialog_add_product_travel_ok).performClick();
		// The alert names the product the request was sent for.
		waitFor("request sent", () -> "Kuormauspyyntö lähetetty tuotteelle 101 Kalliomurske 0/32.".equals(alertMessage()));
		// The request carries the order, the chosen loader's document id 7, its area and one
		// product with the typed amount 10.
		JSONObject order = server.store().loaderOrders.get(0);
		assertEquals(1001, order.getInt("orderId"));
		assertEquals(7, order.getInt("vehicleId"));
		assertEquals("1", order.getString("loadingAreaId"));
		assertEquals(10, order.getJSONArray("products").getJSONObject(0).getInt("amount"));
		assertEquals(101, order.getJSONArray("products").getJSONObject(0).getInt("productId"));
	}

	@Test
	public void loadingRequestRefusesNoProductOrTwoPilesAndReportsRefusedToken() throws Exception {
		// The second product is on pile M2; it has to be in the server store before openFromOrder
		// pushes the order.
		serverProduct("1001", "3", "102", "Seulottu sora 0/8", "M2");
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		putLoader();
		clickRow(openLoaderList(cb), R.id.dialog_add_product_travel_listview, 0);
		Dialog pick = dialogWith(R.id.dialog_multicheck_listview);
		pick.findViewById(R.id.button10).performClick();
		// Confirming with nothing checked is refused first.
		assertEquals("Valitse tuotteet!", ShadowToast.getTextOfLatestToast());
		ListView l = pick.findViewById(R.id.dialog_multicheck_listview);
		l.setItemChecked(0, true);
		l.setItemChecked(1, true);
		pick.findViewById(R.id.button10).performClick();
		// With both rows checked, confirming is refused with a different toast.
		assertEquals("Valitse tuotteet yhdeltä montulta!", ShadowToast.getTextOfLatestToast());
		l.setItemChecked(1, false);
		// The token is replaced only after the app has stored one. The replacement value makes the
		// server refuse the request.
		waitFor("token", () -> AppGlobals.appPrefs.getString(AppGlobals.TOKEN_JWT, null) != null);
		AppGlobals.prefsEditor.putString(AppGlobals.TOKEN_JWT, "expired").commit();
		pick.findViewById(R.id.button10).performClick();
		dialogWith(R.id.dialog_add_product_travel_ok).findViewById(R.id.dialog_add_product_travel_ok).performClick();
		// The refusal shows an error alert, and no loader order reaches the server.
		waitFor("refusal shown", () -> "Virhe kuormauspyynnön lähetyksessä.".equals(alertMessage()));
		assertEquals(0, server.store().loaderOrders.size());
	}

	@Test
	public void declinedWeighingIsDroppedAndNotOfferedAgain() throws Exception {
		KPNCargobooksActivity2 cb = openFromOrder("1001");
		newRow(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
		Map<String, Object> w = new HashMap<>();
		w.put("M1;101", 7.5);
		weighing.set(w);
		waitFor("weighing offered", () -> dialogWith(R.id.dialog_add_product_travel_ok) != null);
		// Cancel declines the weighing: nothing is loaded and the offer is not shown again.
		dialogWith(R.id.dialog_add_product_travel_ok).findViewById(R.id.dialog_add_product_travel_cancel).performClick();
		TableLayout loaded = newRow(cb).findViewById(R.id.kpn_new_travel_product_tv);
		assertEquals(0, loaded.getChildCount());
		assertNull(dialogWith(R.id.dialog_add_product_travel_ok));
	}
}
