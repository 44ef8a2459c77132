/*
 * Opens the edit screen from a cargobook and changes its customer, worksite and driver comment. A
 * complete edit must be saved locally, handed back to the cargobook screen and sent to the server.
 * A new customer left without a worksite must be refused. openEdit keeps the cargobook activity
 * and the started intent in fields so a test can deliver the edit result back.
 */
package fi.dallatra.ape.kpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import fi.dallatra.ape.R;
import fi.dallatra.standin.StandInStore.ClientMessage;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Editing the cargobook's customer, worksite and driver comment. */
public class CargobookEditTest extends CargobookTestBase {

	private KPNCargobooksActivity2 cb;
	private IntentForResult edit;

	private KPNEditCargobookActivity openEdit() throws Exception {
		cb = openFromOrder("1001");
		((ViewGroup) cb.findViewById(R.id.kpn_cargobooks_remove_cargobook)).getChildAt(0).performClick();
		// The started intent is kept so its result can later be delivered back to cb.
		edit = shadowOf(cb).getNextStartedActivityForResult();
		return Robolectric.buildActivity(KPNEditCargobookActivity.class, edit.intent).setup().get();
	}

	@Test
	public void changedCustomerWorksiteAndCommentAreSavedAndSent() throws Exception {
		KPNEditCargobookActivity e = openEdit();
		assertEquals("Rakennus Oy Esimerkki", text(e, R.id.kpn_cargobook_customer_value));
		assertEquals("Työmaa Keskusta", text(e, R.id.kpn_cargobook_worksite_value));
		// Choosing a new customer clears the worksite, as the refusal test shows, so the worksite
		// is picked after the customer.
		pick(e.findViewById(R.id.kpn_cargobook_customer_value), "Maansiirto");
		pick(e.findViewById(R.id.kpn_cargobook_worksite_value), "Kotipiha Mäkinen");
		type(e, R.id.kpn_cargobook_comment_driver, "Portti 2");
		e.onSaveClicked(null);
		assertEquals("Päivitys onnistui.", alertMessage());
		yes();
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		// Worksite 10101 is also the value the server's order must reach once the update arrives.
		assertEquals("10101", queryText("SELECT worksite_id FROM kpn_saved_cargobooks WHERE order_id=1001"));
		assertEquals("Kotipiha Mäkinen", queryText("SELECT rowWorksiteName FROM orderRow WHERE rowOrderId=1001"));

		// Delivering the result refreshes the cargobook screen's customer and worksite without
		// reopening it.
		shadowOf(cb).receiveResult(edit.intent, Activity.RESULT_OK, shadowOf(e).getResultIntent());
		assertEquals("Maansiirto Mäkinen", text(cb, R.id.kpn_cargobooks_customer));
		assertEquals("Kotipiha Mäkinen", text(cb, R.id.kpn_cargobooks_worksite));
		// Waits up to 15 seconds for the UpdateCargobook message; its kommentti param carries the
		// typed driver comment.
		ClientMessage update = server.store().await("UpdateCargobook", 15000);
		assertNotNull(update);
		assertEquals("Portti 2", update.params.get("kommentti"));
		waitFor("order updated", () -> "10101".equals(server.store().order("1001").get("worksite_id")));
		Map<String, String> order = server.store().order("1001");
		assertEquals("Maansiirto Mäkinen", order.get("customer_name"));
	}

	@Test
	public void newCustomerWithoutWorksiteIsRefused() throws Exception {
		KPNEditCargobookActivity e = openEdit();
		pick(e.findViewById(R.id.kpn_cargobook_customer_value), "Maansiirto");
		assertEquals("", text(e, R.id.kpn_cargobook_worksite_value));
		e.onSaveClicked(null);
		assertEquals(e.getString(R.string.kpn_prefill_missing_values), alertMessage());
		assertTrue(!e.isFinishing());
		// customer_id is still 100, so the refused save left the stored cargobook unchanged.
		assertEquals("100", queryText("SELECT customer_id FROM kpn_saved_cargobooks WHERE order_id=1001"));
	}
}
