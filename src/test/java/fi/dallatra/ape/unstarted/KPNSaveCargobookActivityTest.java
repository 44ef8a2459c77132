/*
 * Tests the screen that saves a cargobook. A handed-in cargobook fills its fields, and Tallenna
 * checks that every field is set. On success Tallenna sends a pats_vaakakirjat row, stores the
 * record in the local kpn_saved_cargobooks table and returns it together with that row's id, while
 * Peruuta cancels. The second test checks that choosing another customer empties the worksite,
 * that missing fields keep the screen open, and that cancelling sends nothing.
 */
package fi.dallatra.ape.unstarted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.kpn.KPNSaveCargobookActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/** KPNSaveCargobookActivity, explicit intent with extra "cargobook" (ApeCargobook); result extras "id" and "cargobook". */
public class KPNSaveCargobookActivityTest extends UnstartedTestBase {

    private KPNSaveCargobookActivity open(KPNMainActivity main, ApeCargobook given) {
        Intent i = new Intent(main, KPNSaveCargobookActivity.class);
        // The extra is put only for a non-null cargobook, so open(main, null) gives an empty
        // screen.
        if (given != null) i.putExtra("cargobook", given);
        return Robolectric.buildActivity(KPNSaveCargobookActivity.class, i).setup().get();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void givenCargobookIsSavedAndReturned() {
        KPNMainActivity main = loggedIn();
        ApeCargobook given = new ApeCargobook(21, "ABC-123");
        given.customerId = "100";
        given.tyonumeroId = "1005";
        given.tyomaaNimi = "Työmaa Keskusta";
        given.materiaaliId = 101;
        given.materiaaliNimi = "Kalliomurske 0/32";
        given.monttuId = "M1";
        given.cargomassType = "m3";
        given.commentDriver = "Portti 3";
        KPNSaveCargobookActivity s = open(main, given);
        // The customer and monttu names are looked up from ids 100 and M1, while the worksite and
        // laatu names come as given.
        assertEquals("Rakennus Oy Esimerkki", text(s, R.id.kpn_cargobook_customer_value));
        assertEquals("Työmaa Keskusta", text(s, R.id.kpn_cargobook_worksite_value));
        assertEquals("Monttu Nurmijärvi", text(s, R.id.kpn_cargobook_monttu));
        assertEquals("Kalliomurske 0/32", text(s, R.id.kpn_cargobook_laatu));
        assertEquals("m3", text(s, R.id.kpn_cargobook_laatu_unit));
        assertEquals("Portti 3", text(s, R.id.kpn_cargobook_comment));

        click(s, "Tallenna");
        // Everything but the company comes from the cargobook, so the first save is refused.
        assertEquals(main.getString(R.string.fill_all_info_needed), alert()); // no company
        pick(s, R.id.kpn_cargobook_company_value, "Stand-in Kuljetus Oy");
        click(s, "Tallenna");

        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent r = shadowOf(s).getResultIntent();
        // The returned cargobook keeps the given fields and gains the id under which its row was
        // sent.
        ApeCargobook back = (ApeCargobook) r.getSerializableExtra("cargobook");
        assertEquals("100", back.customerId);
        assertEquals("1005", back.tyonumeroId);
        assertEquals(101, back.materiaaliId);
        assertEquals("M1", back.monttuId);
        assertEquals("m3", back.cargomassType);
        assertEquals("Portti 3", back.commentDriver);
        Map<String, String> cb = sent("pats_vaakakirjat", 1).get(0);
        assertEquals(back.cargobookId, cb.get("vaakakirjat_pats_id"));
        assertEquals("1005", cb.get("vaakakirjat_tyonumerot_tyonumero"));
        assertEquals("M1", cb.get("vaakakirjat_monttu"));
        // A cargobook saved from this screen is sent with the kuormakirja column set to 1.
        assertEquals("1", cb.get("vaakakirjat_kuormakirja"));
        assertEquals("Portti 3", cb.get("vaakakirjat_kommentti_kuljettaja"));
        // The saved row is looked up by the id result extra, with 0 if that extra is absent;
        // try-with-resources closes the cursor.
        try (Cursor c = AppGlobals.Database(app).getDatabase().rawQuery(
                "SELECT cargobook_id, worksite_name, mass_unit, monttu_id FROM kpn_saved_cargobooks WHERE id=?",
                new String[] {String.valueOf(r.getIntExtra("id", 0))})) {
            // Fails if no saved row has the returned id.
            assertTrue(c.moveToFirst());
            assertEquals(back.cargobookId, c.getString(0));
            assertEquals("Työmaa Keskusta", c.getString(1));
            assertEquals("m3", c.getString(2));
            assertEquals("M1", c.getString(3));
        }
    }

    @Test
    public void selectionsRebindAndCancelReturnsNothing() {
        KPNMainActivity main = loggedIn();
        KPNSaveCargobookActivity s = open(main, null);
        pick(s, R.id.kpn_cargobook_customer_value, "Maansiirto Mäkinen");
        pick(s, R.id.kpn_cargobook_worksite_value, "Omakotitalo Mäkinen");
        pick(s, R.id.kpn_cargobook_customer_value, "Rakennus Oy Esimerkki");
        // Choosing a second customer clears the worksite chosen for the first.
        assertEquals("", text(s, R.id.kpn_cargobook_worksite_value));
        pick(s, R.id.kpn_cargobook_monttu, "Monttu Tuusula");
        pick(s, R.id.kpn_cargobook_laatu, "Seulottu sora 0/8");
        ((EditText) s.findViewById(R.id.kpn_cargobook_comment)).setText("x");
        click(s, "Tallenna");
        // Monttu, laatu and comment are set, but the worksite and company are not, so saving is
        // refused and the screen stays open.
        assertEquals(main.getString(R.string.fill_all_info_needed), alert()); // worksite and company missing
        assertFalse(s.isFinishing());
        click(s, "Peruuta");
        // Cancelling sets RESULT_CANCELED and finishes without sending any cargobook row.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
        assertTrue(s.isFinishing());
        assertTrue(server.store().sendRows("pats_vaakakirjat").isEmpty());
    }
}
