/*
 * Drives the extras dialog under Robolectric. It shows the dialog, checks that the extra type
 * spinner is filled from the price list and that its unit label follows the selection, then pushes
 * bad and good amounts through the OK button. A listener lambda records each handed-back triple of
 * kilometres, hours and extra entry, so the test can check both what came back and that nothing
 * came back when input was refused. The same dialog object is shown a second time to check that
 * the spinner is not filled twice.
 */
package fi.dallatra.ape.unstarted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dallatra.ape.AskExtrasDialog;
import fi.dallatra.ape.R;
import fi.dallatra.ape.pricecalc.PriceList;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** AskExtrasDialog, reached by new AskExtrasDialog(activity) + setListener + show(). */
public class AskExtrasDialogTest extends UnstartedTestBase {

    @Test
    public void extrasFromThePricelistAreAskedAndHandedBack() {
        AskExtrasDialog ask = new AskExtrasDialog(loggedIn());
        List<Object[]> got = new ArrayList<>();
        // Each OK that passes validation appends one row, so the list size counts accepted
        // submissions and index 2 of a row holds the extra entry or null.
        ask.setListener((km, hrs, epe) -> got.add(new Object[] {km, hrs, epe}));
        ask.show();
        Dialog dlg = ShadowDialog.getLatestDialog();
        Spinner sp = dlg.findViewById(R.id.dlg_extras_other_type_sp);
        EditText other = dlg.findViewById(R.id.dlg_extras_other);
        // the stand-in pricelist has one extra, E1 "Lisäpysähdys" 15 €/kpl, at most 5
        assertEquals(1, sp.getCount());
        assertEquals("Lisäpysähdys", sp.getSelectedItem().toString());
        // Spinner selection callbacks run through the main looper, so it is idled before the unit
        // label is read.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("kpl", ((TextView) dlg.findViewById(R.id.dlg_extras_other_unit)).getText().toString());

        other.setText("6");
        dlg.findViewById(R.id.dlg_extras_btn_ok).performClick();
        assertEquals("Lisän määrä liian suuri!", ShadowToast.getTextOfLatestToast());
        other.setText("x");
        dlg.findViewById(R.id.dlg_extras_btn_ok).performClick();
        assertEquals("Virheellinen lukumääräarvo!", ShadowToast.getTextOfLatestToast());
        // Neither refused amount reaches the listener, and the dialog stays open for another try.
        assertTrue(got.isEmpty() && dlg.isShowing());

        other.setText("2");
        ((EditText) dlg.findViewById(R.id.dlg_extras_km)).setText("12");
        dlg.findViewById(R.id.dlg_extras_btn_ok).performClick();
        PriceList.ExtraPriceEntry epe = (PriceList.ExtraPriceEntry) got.get(0)[2];
        assertEquals(12, got.get(0)[0]);
        // No hours were typed, so the hours value comes back as 0.
        assertEquals(0, got.get(0)[1]);
        assertEquals("E1", epe.Id);
        // Two pieces at 15 each give a subtotal of 2 × 15 = 30.
        assertEquals(30f, epe.SubTotal(), 0.001f);
        assertTrue(!dlg.isShowing());

        // shown again it lists the extras once; an amount of 0 hands back no extra
        ask.show();
        // The new dialog is fetched again because the helper's latest dialog may be a fresh
        // instance after show().
        dlg = ShadowDialog.getLatestDialog();
        assertEquals(1, ((Spinner) dlg.findViewById(R.id.dlg_extras_other_type_sp)).getCount());
        dlg.findViewById(R.id.dlg_extras_btn_ok).performClick();
        // No amount was typed this time, so the second recorded row carries null where the extra
        // entry goes.
        assertNull(got.get(1)[2]);
    }
}
