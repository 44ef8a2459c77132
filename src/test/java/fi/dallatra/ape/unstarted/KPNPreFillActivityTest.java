/*
 * Covers the trip form: choosing customer, worksite, monttu and laatu, typing the amount, and
 * starting the trip with Aloita, which sends a pats_vaakakirjat row to the server and finishes the
 * form. Two open helpers start the form with or without a cargobook extra, and fillFront picks the
 * front load's fields through the base class pick helper. The tests check that the last form can
 * be restored and started again under a new id, and that typed-in names are sent with a -1 id.
 * They also check that a handed-in cargobook shows names for its ids, and that incomplete forms or
 * bad amounts are refused with alerts. The last test creates a customer and a worksite through
 * server messages and then picks them from the form.
 */
package fi.dallatra.ape.unstarted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.kpn.KPNPreFillActivity;
import fi.dallatra.standin.StandInStore;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** KPNPreFillActivity, the trip form, reached by an explicit intent (optional extras "cargobook", "travelType"). */
public class KPNPreFillActivityTest extends UnstartedTestBase {

    private KPNPreFillActivity open(KPNMainActivity main) {
        // Opens the form without a cargobook extra, as for a trip begun from scratch.
        return open(main, null);
    }

    private KPNPreFillActivity open(KPNMainActivity main, ApeCargobook cargobook) {
        Intent i = new Intent(main, KPNPreFillActivity.class);
        // The extra is put only for a non-null cargobook, so the activity finds it absent rather
        // than null.
        if (cargobook != null) i.putExtra("cargobook", cargobook);
        return Robolectric.buildActivity(KPNPreFillActivity.class, i).setup().get();
    }

    private static String text(KPNPreFillActivity f, int id) {
        return ((TextView) f.findViewById(id)).getText().toString();
    }

    /**
     * Fills every field a front load needs and leaves the amount to the caller, so tests can try
     * empty or malformed amounts.
     */
    private static void fillFront(KPNPreFillActivity f, String amount) {
        pick(f, R.id.kpn_prefill_customer_value, "Rakennus Oy Esimerkki");
        pick(f, R.id.kpn_prefill_worksite_value, "Työmaa Keskusta");
        pick(f, R.id.kpn_prefill_monttu, "Monttu Nurmijärvi");
        pick(f, R.id.kpn_prefill_laatu_front, "Kalliomurske 0/32");
        ((EditText) f.findViewById(R.id.kpn_prefill_amount_front)).setText(amount);
    }

    @Test
    public void tripFormBeginsATripAndTheLastFormIsRestored() throws Exception {
        KPNMainActivity main = loggedIn();
        KPNPreFillActivity f = open(main);
        // Opening the form makes the client report state 2; the test waits up to ten seconds for
        // that SetStatus message before filling anything in.
        StandInStore.ClientMessage st = server.store().await(m -> "SetStatus".equals(m.action) && "2".equals(m.params.get("state")), 10000);
        assertNotNull("client status 2 at the server", st);
        fillFront(f, "22.5");
        // Each click moves the unit button to the next unit; one click from the starting unit
        // gives kg.
        f.findViewById(R.id.kpn_prefill_unit_front).performClick();
        assertEquals("kg", text(f, R.id.kpn_prefill_unit_front));
        click(f, "Aloita");
        assertTrue(f.isFinishing());
        Map<String, String> cb = sent("pats_vaakakirjat", 1).get(0);
        assertEquals("ABC-123", cb.get("vaakakirjat_rekisterinumero"));
        // The amount is sent as typed, 22.5, in the front net weight column.
        assertEquals("22.5", cb.get("vaakakirjat_nettopaino_nuppi"));
        assertEquals("1005", cb.get("vaakakirjat_tyonumerot_tyonumero"));
        assertEquals("101", cb.get("vaakakirjat_massatunnus"));
        assertEquals("Kalliomurske 0/32", cb.get("vaakakirjat_massanimi"));
        assertEquals("M1", cb.get("vaakakirjat_monttu"));
        // The server also stores the cargobook under its id, with the id 1005 of the chosen
        // worksite.
        assertEquals("1005", server.store().cargobook(cb.get("vaakakirjat_pats_id")).get("worksite_id"));

        // "Edelliset tiedot" restores the form of the last trip; it begins the next trip as it is
        KPNPreFillActivity g = open(main);
        // Restoring refills every field, including the unit chosen by the click in the first form.
        click(g, "Edelliset tiedot");
        assertEquals("Rakennus Oy Esimerkki", text(g, R.id.kpn_prefill_customer_value));
        assertEquals("Työmaa Keskusta", text(g, R.id.kpn_prefill_worksite_value));
        assertEquals("Monttu Nurmijärvi", text(g, R.id.kpn_prefill_monttu));
        assertEquals("Kalliomurske 0/32", text(g, R.id.kpn_prefill_laatu_front));
        assertEquals("22.5", text(g, R.id.kpn_prefill_amount_front));
        assertEquals("kg", text(g, R.id.kpn_prefill_unit_front));
        click(g, "Aloita");
        Map<String, String> cb2 = sent("pats_vaakakirjat", 2).get(1);
        // The restored form sends a second row with an id of its own but the same worksite and
        // monttu.
        assertFalse(cb.get("vaakakirjat_pats_id").equals(cb2.get("vaakakirjat_pats_id")));
        assertEquals("1005", cb2.get("vaakakirjat_tyonumerot_tyonumero"));
        assertEquals("M1", cb2.get("vaakakirjat_monttu"));
    }

    @Test
    public void typedInValuesAreKeptLocallyAndAHandedInCargobookShowsItsNames() throws Exception {
        KPNMainActivity main = loggedIn();
        KPNPreFillActivity f = open(main);
        ((EditText) f.findViewById(R.id.kpn_prefill_customer_manual)).setText("Uusi Asiakas Oy");
        ((EditText) f.findViewById(R.id.kpn_prefill_worksite_manual)).setText("Halli 3");
        ((EditText) f.findViewById(R.id.kpn_prefill_laatu_front_manual)).setText("Multa");
        pick(f, R.id.kpn_prefill_monttu, "Monttu Nurmijärvi");
        ((EditText) f.findViewById(R.id.kpn_prefill_amount_front)).setText("8");
        click(f, "Aloita");
        assertTrue(f.isFinishing());
        // The typed-in customer and worksite have no server id, so the worksite id is sent as -1.
        assertEquals("-1", sent("pats_vaakakirjat", 1).get(0).get("vaakakirjat_tyonumerot_tyonumero"));

        // Ids of -1 show the names typed in during the previous trip, so those names are kept
        // locally.
        assertHandedInCargobookShows(main, "-1", "-1", "Uusi Asiakas Oy", "Halli 3");
        // the server's master data names the customers and worksites of its ids
        assertHandedInCargobookShows(main, "101", "1015", "Maansiirto Mäkinen", "Omakotitalo Mäkinen");
    }

    private void assertHandedInCargobookShows(KPNMainActivity main, String customerId, String worksiteId, String customer, String worksite) {
        // Each call opens a fresh form with a cargobook carrying only the two ids, so the shown
        // names must be looked up from them.
        ApeCargobook given = new ApeCargobook(21, "ABC-123");
        given.customerId = customerId;
        given.tyonumeroId = worksiteId;
        KPNPreFillActivity f = open(main, given);
        assertEquals(customer, text(f, R.id.kpn_prefill_customer_value));
        assertEquals(worksite, text(f, R.id.kpn_prefill_worksite_value));
    }

    @Test
    public void incompleteFormsAreRefused() {
        KPNMainActivity main = loggedIn();
        KPNPreFillActivity f = open(main);
        // Refusals come in two kinds, one alert for missing choices and another for a bad amount.
        String missing = main.getString(R.string.kpn_prefill_missing_values), amount = main.getString(R.string.kpn_prefill_amount_error);
        click(f, "Aloita");
        // A completely empty form is refused as missing values.
        assertEquals(missing, alert());
        pick(f, R.id.kpn_prefill_customer_value, "Rakennus Oy Esimerkki");
        pick(f, R.id.kpn_prefill_worksite_value, "Työmaa Keskusta");
        pick(f, R.id.kpn_prefill_monttu, "Monttu Nurmijärvi");
        click(f, "Aloita"); // no quality
        // Without a laatu the form is still refused as missing values.
        assertEquals(missing, alert());
        fillFront(f, "");
        click(f, "Aloita");
        // Once the choices are complete, an empty amount fails the amount check instead.
        assertEquals(amount, alert());
        ((EditText) f.findViewById(R.id.kpn_prefill_amount_front)).setText("0.01");
        click(f, "Aloita");
        // 0.01 is refused too, so the lowest accepted amount lies above it.
        assertEquals(amount, alert());
        ((EditText) f.findViewById(R.id.kpn_prefill_amount_front)).setText("1,5"); // a decimal comma
        click(f, "Aloita");
        // A decimal comma is not accepted, only a decimal point.
        assertEquals(amount, alert());
        // another customer empties the worksite chosen for the first one
        pick(f, R.id.kpn_prefill_customer_value, "Maansiirto Mäkinen");
        // Changing the customer clears the worksite chosen under the previous one, so the form is
        // back to missing values.
        assertEquals("", text(f, R.id.kpn_prefill_worksite_value));
        click(f, "Aloita");
        assertEquals(missing, alert());
        // every car type carries one load, so the rear load cannot be chosen
        assertFalse(f.findViewById(R.id.kpn_prefill_rear_rb).isEnabled());
        // Three clicks walk the unit through kg, m3 and tn in that order.
        for (String u : new String[] {"kg", "m3", "tn"}) {
            f.findViewById(R.id.kpn_prefill_unit_front).performClick();
            assertEquals(u, text(f, R.id.kpn_prefill_unit_front));
        }
        assertFalse(f.isFinishing());
        // No refused attempt finished the form or sent a cargobook row.
        assertTrue(server.store().sendRows("pats_vaakakirjat").isEmpty());
    }

    @Test
    public void newCustomerAndWorksiteAreCreatedAtTheServer() throws Exception {
        KPNMainActivity main = loggedIn();
        KPNPreFillActivity f = open(main);
        click(f, "Uusi asiakas");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.kpn_new_customer_name_value)).setText("Betoni Oy");
        // The toast count is taken before OK so the wait below can tell when a new toast follows
        // the master data refresh.
        int toasts = ShadowToast.shownToastCount();
        d.findViewById(R.id.kpn_new_customer_ok).performClick();
        // The create message carries the typed name; the test waits up to ten seconds for it.
        assertEquals("Betoni Oy", server.store().await("MJ_CREATE_CUSTOMER", 10000).params.get("customer_name"));
        assertEquals(main.getString(R.string.creating_new_customer_success), alert());
        waitFor("master data updated", () -> ShadowToast.shownToastCount() > toasts);
        // The new customer is picked from the refreshed choices.
        pick(f, R.id.kpn_prefill_customer_value, "Betoni Oy");

        click(f, "Uusi asiakas"); // the same name again
        Dialog d2 = ShadowDialog.getLatestDialog();
        ((EditText) d2.findViewById(R.id.kpn_new_customer_name_value)).setText("Betoni Oy");
        d2.findViewById(R.id.kpn_new_customer_ok).performClick();
        // Creating a second customer with the same name ends with the error alert.
        assertEquals(main.getString(R.string.creating_new_customer_error), alert());

        click(f, "Uusi työmaa");
        Dialog w = ShadowDialog.getLatestDialog();
        w.findViewById(R.id.kpn_new_worksite_ok).performClick();
        // A worksite needs a customer before anything else, and then a name.
        assertEquals("Aseta asiakas!", alert());
        // This overload of pick works on the dialog's own customer field rather than on a view of
        // the form.
        pick((TextView) w.findViewById(R.id.kpn_new_worksite_customername_value), "Rakennus Oy Esimerkki");
        w.findViewById(R.id.kpn_new_worksite_ok).performClick();
        assertEquals(main.getString(R.string.new_worksite_name_empty), alert());
        ((EditText) w.findViewById(R.id.kpn_new_worksite_name_value)).setText("Halli 2");
        int toasts2 = ShadowToast.shownToastCount();
        w.findViewById(R.id.kpn_new_worksite_ok).performClick();
        StandInStore.ClientMessage m = server.store().await("MJ_CREATE_WORKSITE", 10000);
        assertEquals("Halli 2", m.params.get("worksite_name"));
        // The chosen customer is sent by its id, 100.
        assertEquals("100", m.params.get("customer_id"));
        assertEquals(main.getString(R.string.creating_new_worksite_success), alert());
        waitFor("master data updated", () -> ShadowToast.shownToastCount() > toasts2);
        pick(f, R.id.kpn_prefill_customer_value, "Rakennus Oy Esimerkki");
        // The new worksite can be chosen under its customer once the master data has been
        // refreshed.
        pick(f, R.id.kpn_prefill_worksite_value, "Halli 2");
    }
}
