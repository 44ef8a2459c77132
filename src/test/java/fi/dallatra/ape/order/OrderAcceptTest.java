/*
 * Checks how the app handles orders the server pushes: an accept dialog for a new order, a changes
 * dialog for an order it already holds, and a dialog for a product inserted later. Pushes come at
 * login or through server.tmcp() and are handled on the app's threads, so each step polls with
 * until before checking the local tables, the server's received messages and store, and the
 * mailbox.
 */
package fi.dallatra.ape.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import fi.dallatra.ape.R;

import android.view.View;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Orders pushed by the server are accepted or declined from the accept dialog. */
public class OrderAcceptTest extends OrderTestBase {

    @Test
    public void ordersPushedAtLoginAreAcceptedOrDeclined() throws Exception {
        // Login pushes orders 1001 and 1002; each shown order is reported to the server with
        // status W.
        login("1001", "1234");
        until("orders pushed at login", () -> acceptDialogs().size() == 2);
        sent("NapapiiriOrderHandler/updateStatus", "id", "1001", "status", "W");
        sent("NapapiiriOrderHandler/updateStatus", "id", "1002", "status", "W");
        // The mailbox note counts the two new orders.
        assertTrue(mails().contains("2 uutta tilausta lisätty."));

        // With two dialogs open at once, each is found by its customer text.
        Dialog accept = acceptDialogOf("Rakennus Oy Esimerkki");
        assertEquals("Työmaa Keskusta", ((TextView) accept.findViewById(R.id.orderaccept_worksite)).getText().toString());
        acceptAndAwaitImports(1, () -> click(accept.findViewById(R.id.button_accept)));
        click(acceptDialogOf("Maansiirto Mäkinen").findViewById(R.id.button_decline));
        until("dialogs closed", () -> acceptDialogs().isEmpty());

        // Only the accepted order is stored, with product rows 1 and 2 and a saved cargobook in
        // state 2.
        assertEquals(Arrays.asList("1001"), rows("SELECT rowOrderId FROM orderRow"));
        assertEquals(Arrays.asList("1", "2"), rows("SELECT orderRowId FROM orderProducts WHERE orderId=1001 ORDER BY orderRowId"));
        assertEquals(Arrays.asList("2"), rows("SELECT state FROM kpn_saved_cargobooks WHERE order_id=1001"));
        // Accepting sends status A, declining sends Z.
        sent("NapapiiriOrderHandler/updateStatus", "id", "1001", "status", "A");
        sent("NapapiiriOrderHandler/updateStatus", "id", "1002", "status", "Z");
        // The cargobook id is read locally, then polled for at the server.
        String cb = rows("SELECT cargobook_id FROM kpn_saved_cargobooks WHERE order_id=1001").get(0);
        until("cargobook sent", () -> server.store().cargobook(cb) != null);
        assertEquals("1001", server.store().cargobook(cb).get("order_id"));
        assertEquals("Z", server.store().order("1002").get("status"));
    }

    @Test
    public void changedKnownOrderShowsItsChangesAndInsertedProductIsAdded() throws Exception {
        loginWithOrders();
        // The edits take the store's lock, the same monitor until holds while printing received
        // messages.
        synchronized (server.store()) {
            server.store().order("1001").put("delivery_address", "Asemakatu 9");
            server.store().order("1001").put("delivery_address2", "00510 Helsinki");
            // A copy of 1002's first product row, so that row stays as it was, becomes row 3 of
            // 1001.
            Map<String, String> row = new LinkedHashMap<>(server.store().table("order_products").where("order_id", "1002").get(0));
            row.put("order_id", "1001");
            row.put("order_row_id", "3");
            server.store().table("order_products").add(row);
        }
        // 1001 is already held, so no accept dialog opens, only the changes dialog.
        server.tmcp().pushOrders("ABC-123", "1001");
        until("changes shown", () -> ShadowDialog.getLatestDialog().findViewById(R.id.order_changes_ok) != null);
        Dialog changes = ShadowDialog.getLatestDialog();
        assertTrue(acceptDialogs().isEmpty());
        assertEquals("Keskuskatu 5", text(changes, R.id.order_changes_delivery_address_old));
        assertEquals("Asemakatu 9", text(changes, R.id.order_changes_delivery_address_new));
        assertEquals("00510 Helsinki", text(changes, R.id.order_changes_delivery_address2_new));
        // The customer name did not change, so its row is hidden.
        assertEquals(View.GONE, changes.findViewById(R.id.order_changes_customer_name_row).getVisibility());
        // The local order already has the new address before OK is pressed.
        assertEquals(Arrays.asList("Asemakatu 9"), rows("SELECT rowDeliveryAddress FROM orderRow WHERE rowOrderId=1001"));
        // The mail starts with 5001, the order's shown number rather than its id 1001, and lists
        // the address as old -> new; the mail itself is the failure message.
        assertTrue(mails().get(0), mails().get(0).startsWith("Tilaus 5001 muuttui:\n") && mails().get(0).contains("Keskuskatu 5 -> Asemakatu 9"));
        click(changes.findViewById(R.id.order_changes_ok));
        // a known order gets no row of a product added on the server: that comes as its own insert
        assertEquals(Arrays.asList("1", "2"), rows("SELECT orderRowId FROM orderProducts WHERE orderId=1001 ORDER BY orderRowId"));

        // The row 3 insert, pushed on its own, adds the row and shows its product name.
        server.tmcp().pushProductInsert("ABC-123", "1001", "3");
        until("insert shown", () -> ShadowDialog.getLatestDialog().findViewById(R.id.Product_insert_layout) != null);
        assertEquals("Toutenimi : Seulottu sora 0/8", text(ShadowDialog.getLatestDialog(), R.id.Product_name));
        assertEquals(Arrays.asList("1", "2", "3"), rows("SELECT orderRowId FROM orderProducts WHERE orderId=1001 ORDER BY orderRowId"));
    }

    @Test
    public void orderAcceptedOnOrdersListIsListed() throws Exception {
        fi.dallatra.ape.kpn.KPNMainActivity main = loginWithOrders();
        click(main.findViewById(R.id.main_orderlist));
        NapapiiriOrdersActivity orders = next(main, NapapiiriOrdersActivity.class);
        android.widget.ExpandableListView lv = orders.findViewById(R.id.orderlist_listview);
        // The orders screen stays open while a new order arrives; it lists 2 orders before.
        assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
        server.tmcp().pushOrders("ABC-123", "1003");
        until("order shown", () -> acceptDialogs().size() == 1);
        acceptAndAwaitImports(1, () -> click(acceptDialogs().get(0).findViewById(R.id.button_accept)));
        // Accepting 1003 adds it to the open screen's list as the third group, at position 2.
        assertEquals(3, ((android.widget.ExpandableListView) orders.findViewById(R.id.orderlist_listview)).getExpandableListAdapter().getGroupCount());
        assertEquals("1003", String.valueOf(((OrderRow) ((android.widget.ExpandableListView) orders.findViewById(R.id.orderlist_listview))
                .getExpandableListAdapter().getGroup(2)).getRoworderid()));
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
