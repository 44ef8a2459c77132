/*
 * Exercises the screen for choosing the units a vehicle carries: the types list, the list of added
 * units with editable ids and delete buttons, the load-previous button, and the Kone array
 * returned as the activity result. Helpers open the activity with an optional array of units
 * already aboard, build a row of the added list, click a type by its label and unpack the result.
 * The first test adds, fills and returns units, then opens a second instance and reloads them, so
 * it depends on the first instance having finished with OK. The second checks that units passed in
 * as already added stay in the result and cannot be deleted.
 */
package fi.dallatra.ape.unstarted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.CarryBoardCargounitsActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.pricecalc.Kone;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** CarryBoardCargounitsActivity, explicit intent with extra "BCU.Units" (Kone[]), result under the same name. */
public class CarryBoardCargounitsActivityTest extends UnstartedTestBase {

    private CarryBoardCargounitsActivity open(Kone... aboard) {
        Intent i = new Intent(app, CarryBoardCargounitsActivity.class);
        // A null array leaves the extra out entirely; callers pass (Kone[]) null so the varargs
        // parameter itself is null rather than a one-element array holding null.
        if (aboard != null) i.putExtra(CarryBoardCargounitsActivity.EXTRA_CARGOUNITS_ARRAY_IN, aboard);
        return Robolectric.buildActivity(CarryBoardCargounitsActivity.class, i).setup().get();
    }

    /** Row of the boarded list as the list shows it. */
    private static View row(Activity a, int pos) {
        ListView lv = a.findViewById(R.id.carry_boardunits_addedlist);
        // The row is built through the adapter with a null convertView instead of being taken from
        // the laid-out children of the list, which Robolectric may not have measured.
        return lv.getAdapter().getView(pos, null, lv);
    }

    private static void addType(Activity a, String type) {
        ListView types = a.findViewById(R.id.carry_boardunits_typeslist);
        ListAdapter ad = types.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            // Matches the adapter item itself, so the items are expected to be the type label
            // strings; position and id are both passed as the index.
            if (type.equals(ad.getItem(i))) {
                types.performItemClick(null, i, i);
                return;
            }
        }
        // Failing here keeps a misspelled or missing type from letting the test go on with a
        // shorter list.
        throw new AssertionError("no type " + type);
    }

    private static Kone[] result(Activity a) {
        // The result code is checked first, so a cancelled or unset result fails with a clear
        // assertion rather than on a null intent.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Object[] o = (Object[]) shadowOf(a).getResultIntent().getSerializableExtra(CarryBoardCargounitsActivity.RESULT_CARGOUNITS_ARRAY);
        // The extra comes back as Object[], so Arrays.copyOf with Kone[].class copies it into a
        // real Kone array that callers can index and print.
        return Arrays.copyOf(o, o.length, Kone[].class);
    }

    @Test
    public void unitsAreAddedReturnedAndRemembered() {
        CarryBoardCargounitsActivity a = open((Kone[]) null);
        ListView types = a.findViewById(R.id.carry_boardunits_typeslist);
        assertEquals(7, types.getAdapter().getCount()); // R.raw.cargounits
        assertEquals("Kaivinkone", types.getAdapter().getItem(0));

        addType(a, "Kaivinkone");
        addType(a, "Muu kone");
        // Both added units still have empty ids, so OK is refused with the fill error toast and
        // the activity does not finish.
        click(a, "OK");
        assertEquals(a.getString(R.string.carry_board_cargounits_fill_error), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        ((EditText) row(a, 0).findViewById(R.id.cargounit_row_id)).setText("KV-7");
        ((EditText) row(a, 1).findViewById(R.id.cargounit_row_id)).setText("M-2");
        assertEquals("Muu kone", ((TextView) row(a, 1).findViewById(R.id.cargounit_row_text)).getText().toString());
        click(a, "OK");
        assertTrue(a.isFinishing());
        Kone[] k = result(a);
        assertEquals(2, k.length);
        // Each unit prints as its id followed by its type name, in the order the types were added.
        assertEquals("KV-7 Kaivinkone", k[0].toString());
        assertEquals("M-2 Muu kone", k[1].toString());

        // next time the remembered units can be loaded back; a unit can be removed before OK
        CarryBoardCargounitsActivity b = open((Kone[]) null);
        // The second instance has no units aboard, so loading previous units is allowed and brings
        // back the two units the first instance returned.
        b.findViewById(R.id.carry_boardunits_loadprevious).performClick();
        ListView added = b.findViewById(R.id.carry_boardunits_addedlist);
        assertEquals(2, added.getAdapter().getCount());
        // The order of the reloaded units is not relied on, so the row holding KV-7 is found
        // before its delete button is pressed.
        int kv = "KV-7".equals(((Kone) added.getAdapter().getItem(0)).ID) ? 0 : 1;
        row(b, kv).findViewById(R.id.cargounit_delete).performClick();
        click(b, "OK");
        assertEquals("[M-2 Muu kone]", Arrays.toString(result(b)));
    }

    @Test
    public void unitsAlreadyAboardStayAndBlockLoadingPrevious() {
        Kone aboard = new Kone("J-1", "Jyrä");
        aboard.AddedAlready = true;
        CarryBoardCargounitsActivity a = open(aboard);
        // A unit marked as already added disables loading previous units and hides its own delete
        // button.
        assertFalse(a.findViewById(R.id.carry_boardunits_loadprevious).isEnabled());
        assertEquals(View.INVISIBLE, row(a, 0).findViewById(R.id.cargounit_delete).getVisibility());
        // The new type is appended after the unit already aboard, so it is filled in at row 1.
        addType(a, "Trukki");
        ((EditText) row(a, 1).findViewById(R.id.cargounit_row_id)).setText("T-9");
        click(a, "OK");
        // The unit already aboard stays first in the result, ahead of the one added here.
        assertEquals("[J-1 Jyrä, T-9 Trukki]", Arrays.toString(result(a)));
    }
}
