/*
 * Checks the vehicle status on the main screen. Choosing a status in the status button's dialog
 * stores it with the previous one in the local vehicle_status table, sends it to the server and
 * recolors the button. A status pushed through the server's tmcp channel updates both the table
 * and the button.
 */
package fi.dallatra.ape.login;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.standin.StandInStore;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The vehicle status chosen on the status button, and one pushed by the server. */
public class StatusTest extends LoginJobBase {

    /**
     * Returns "status/previous_status" for car ABC-123, or null when no row exists. For example,
     * after choosing working while free it reads 3/1.
     */
    private static String stored() {
        try (Cursor c = AppGlobals.Database(null).getDatabase()
                .rawQuery("SELECT status, previous_status FROM vehicle_status WHERE car_registration='ABC-123'", null)) {
            return c.moveToFirst() ? c.getString(0) + "/" + c.getString(1) : null;
        }
    }

    private static String shown(KPNMainActivity main) {
        Button b = main.findViewById(R.id.statusButton);
        // Joins the button text and its background color in hex with a slash. The cast requires
        // the background to be a ColorDrawable.
        return b.getText() + "/" + Integer.toHexString(((ColorDrawable) b.getBackground()).getColor());
    }

    private static String color(KPNMainActivity main, int id) {
        // Uses the same hex form as shown(), so a resource color compares directly with the
        // button's.
        return Integer.toHexString(main.getColor(id));
    }

    @Test
    public void chosenStatusIsStoredSentAndShownAndAPushedOneShows() throws Exception {
        KPNMainActivity main = login("1001", "1234");
        // no status stored yet: onCreate and onResume both ask the server, which has the car free
        statusRepliesHandled();
        // The server's reply of free is stored as status 1 with previous status 0.
        assertEquals("1/0", stored());

        main.findViewById(R.id.statusButton).performClick();
        Dialog choose = ShadowDialog.getLatestDialog();
        choose.findViewById(R.id.working).performClick();
        assertEquals(main.getString(R.string.working) + "/" + color(main, R.color.button_green), shown(main));
        assertEquals("3/1", stored());
        StandInStore.ClientMessage sent = server.store().await("StatusHandler/SetVehicleStatus", 20000);
        assertEquals("3", sent.params.get("status"));
        assertEquals("1", sent.params.get("previousStatus"));
        assertEquals("ABC-123", sent.params.get("carRegistration"));
        Map<String, String> atServer = server.store().table("statuses").find("car_registration", "ABC-123");
        assertEquals("3", atServer.get("status"));

        // Status 4 is pushed for the car. The button turns to maintenance in purple, and the local
        // row keeps 3 as its previous status.
        server.tmcp().pushStatus("ABC-123", 4);
        waitFor("pushed status shown", () -> shown(main).startsWith(main.getString(R.string.maintenance)));
        assertEquals(main.getString(R.string.maintenance) + "/" + color(main, R.color.button_purple), shown(main));
        assertEquals("4/3", stored());
    }
}
