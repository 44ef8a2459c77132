/*
 * Drives the orders list screen end to end under Robolectric, starting from a logged-in main
 * screen whose database holds orders 1001 and 1002. Each test opens the list through the main
 * screen's button, finds an order's child row by its order id, clicks that row's buttons and
 * answers the alerts that follow. The effect is then checked three ways: in the views, in rows of
 * the local SQLite tables, and in the requests the test server recorded. Each test must set main
 * before calling openOrders, because openOrders clicks on it.
 */
package fi.dallatra.ape.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNCargobooksActivity2;
import fi.dallatra.ape.kpn.KPNMainActivity;

import fi.dallatra.ape.util.ApeFormat;

import java.util.Arrays;
import java.util.Date;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The orders list (NapapiiriOrdersActivity) and what each order offers. */
public class OrdersListTest extends OrderTestBase {

    /**
     * Assigned by loginWithOrders at the start of each test; openOrders reads it, so it has to be
     * set first.
     */
    private KPNMainActivity main;

    /**
     * Reaches the list through the main screen's button, as a user would. Tests call it again to
     * get a fresh list after the previous one finished on opening a cargobook.
     */
    private NapapiiriOrdersActivity openOrders() {
        click(main.findViewById(R.id.main_orderlist));
        return next(main, NapapiiriOrdersActivity.class);
    }

    /**
     * Resolves the group position of the given order id with group, then returns that group's
     * child view, which holds the order's details and buttons.
     */
    private static View orderChild(NapapiiriOrdersActivity orders, int orderId) {
        ExpandableListView lv = orders.findViewById(R.id.orderlist_listview);
        return child(lv, group(lv.getExpandableListAdapter(), orderId));
    }

    @Test
    public void orderMovesToCargobooks() {
        main = loginWithOrders();
        NapapiiriOrdersActivity orders = openOrders();
        ExpandableListView lv = orders.findViewById(R.id.orderlist_listview);
        // Two groups, one each for orders 1001 and 1002.
        assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
        View c = orderChild(orders, 1001);
        // Order 1001 displays 5001, so the id shown is not the local order id.
        assertEquals("5001", ((TextView) c.findViewById(R.id.orderchild_id)).getText().toString());
        assertEquals("100 Rakennus Oy Esimerkki", ((TextView) c.findViewById(R.id.orderchild_customer)).getText().toString());
        assertEquals(2, ((TableLayout) c.findViewById(R.id.orderchild_products_table)).getChildCount());

        // Beginning the drive saves a cargobook row for the order, and the started activity's "id"
        // extra must be that row's id.
        click(c.findViewById(R.id.orderchild_begindrive_button));
        String cbId = rows("SELECT id FROM kpn_saved_cargobooks WHERE order_id=1001").get(0);
        assertEquals(Integer.parseInt(cbId), shadowOf(orders).peekNextStartedActivity().getIntExtra("id", 0));
        next(orders, KPNCargobooksActivity2.class);
        // The list finishes itself once the cargobook is opened.
        assertTrue(orders.isFinishing());
        // A newly begun cargobook has state 0; abandoning its order later sets it to 1.
        assertEquals(Arrays.asList("0"), rows("SELECT state FROM kpn_saved_cargobooks WHERE id=?", cbId));
    }

    @Test
    public void closeRefusedWhileCargobookOpenAndAbandonRefusedWithTravels() {
        main = loginWithOrders();
        NapapiiriOrdersActivity orders = openOrders();
        click(orderChild(orders, 1001).findViewById(R.id.orderchild_begindrive_button)); // opens its cargobook
        next(orders, KPNCargobooksActivity2.class);
        // Order 1002 already has a saved cargobook. Giving it a travel row makes abandoning that
        // order refused.
        String cb1002 = rows("SELECT cargobook_id FROM kpn_saved_cargobooks WHERE order_id=1002").get(0);
        AppGlobals.Database(app).getDatabase().execSQL("INSERT INTO kpn_saved_travels (cargobook_id, row_id) VALUES (?, 'r1')", new String[] {cb1002});

        // A fresh list is needed because the first one finished when the cargobook opened.
        orders = openOrders();
        // Closing is refused because 1001's cargobook is still open. Abandoning 1002 is refused
        // because its cargobook has a travel. After both refusals neither order is closed.
        click(orderChild(orders, 1001).findViewById(R.id.orderchild_closeorder_button));
        assertEquals(orders.getString(R.string.open_cargobook_exist_message), alertText());
        yes();
        click(orderChild(orders, 1002).findViewById(R.id.orderchild_abandon_order_button));
        assertEquals(orders.getString(R.string.cant_abandon_order_msg), alertText());
        yes();
        assertEquals(Arrays.asList("0", "0"), rows("SELECT orderClosed FROM orderRow ORDER BY rowOrderId"));

        // With the buttons swapped, abandoning 1001 and closing 1002 each ask for confirmation and
        // succeed, which empties the list.
        click(orderChild(orders, 1001).findViewById(R.id.orderchild_abandon_order_button));
        assertEquals(orders.getString(R.string.abandon_order_confirmation_msg), alertText());
        yes();
        click(orderChild(orders, 1002).findViewById(R.id.orderchild_closeorder_button));
        assertEquals(orders.getString(R.string.close_order_confirmation_msg), alertText());
        yes();
        assertEquals(0, ((ExpandableListView) orders.findViewById(R.id.orderlist_listview)).getExpandableListAdapter().getGroupCount());
        assertEquals(Arrays.asList("1", "1"), rows("SELECT orderClosed FROM orderRow ORDER BY rowOrderId"));
        // Abandoning order 1001 also closes its cargobook, so its state goes from 0 to 1.
        assertEquals(Arrays.asList("1"), rows("SELECT state FROM kpn_saved_cargobooks WHERE order_id=1001"));
        // The server receives the abandon as status Z followed by a FinishCargobook for that
        // cargobook, and the close as status E; the server then marks 1002 closed.
        sent("NapapiiriOrderHandler/updateStatus", "id", "1001", "status", "Z");
        sent("FinishCargobook", "patsId", rows("SELECT cargobook_id FROM kpn_saved_cargobooks WHERE order_id=1001").get(0));
        sent("NapapiiriOrderHandler/updateStatus", "id", "1002", "status", "E");
        assertEquals("1", server.store().order("1002").get("closed"));
    }

    @Test
    public void productAddedOrderPutOnListAndOldOrdersDeleted() {
        main = loginWithOrders();
        // order 1002 made to look like one of two days ago that the server never numbered (NewOrderActivity's epoch-seconds id)
        String twoDaysAgo = ApeFormat.sqlDateTimeFormat().format(new Date(System.currentTimeMillis() - 48 * 3600 * 1000L));
        AppGlobals.Database(app).getDatabase().execSQL("UPDATE orderRow SET rowOrderId=1700000000, rowOrderKey='', rowStatus='N',"
                + " rowDeliveryTime=? WHERE rowOrderId=1002", new Object[] {twoDaysAgo});
        AppGlobals.Database(app).getDatabase().execSQL("UPDATE orderProducts SET orderId=1700000000 WHERE orderId=1002");
        NapapiiriOrdersActivity orders = openOrders();
        // An order without an order key shows "?" as its id, and its add-product button is
        // disabled.
        View stale = orderChild(orders, 1700000000);
        assertEquals("?", ((TextView) stale.findViewById(R.id.orderchild_id)).getText().toString());
        assertFalse(stale.findViewById(R.id.orderchild_add_product_button).isEnabled());

        View c = orderChild(orders, 1001);
        click(c.findViewById(R.id.orderchild_add_product_button));
        Dialog d = ShadowDialog.getLatestDialog();
        // With only the amount given, a toast asks for the missing data and the dialog stays open
        // for the next attempt.
        fillProduct(d, null, null, null, "2");
        assertEquals("Aseta tarvittavat tiedot!", ShadowToast.getTextOfLatestToast());
        fillProduct(d, "Murskeet", null, "Kuljetus", "2"); // already row 2 of the order
        // The duplicate is refused with an alert and nothing is added; answering it keeps the same
        // dialog in use.
        assertEquals("Tuote on jo aiemmin lisätty tilaukseen!", alertText());
        yes();
        // A complete new product closes the dialog and adds a third table row. It is stored as row
        // 3 with product 102, pile M2, amount 4 and unit tn, the ids looked up from the chosen
        // names.
        fillProduct(d, "Murskeet", "Monttu Tuusula", "Seulottu sora 0/8", "4");
        assertFalse(d.isShowing());
        assertEquals(3, ((TableLayout) c.findViewById(R.id.orderchild_products_table)).getChildCount());
        assertEquals(Arrays.asList("3|102|M2|4|tn"), rows("SELECT orderRowId || '|' || orderProduct || '|' || orderPileId || '|' || orderAmount"
                + " || '|' || orderUnit FROM orderProducts WHERE orderId=1001 AND orderRowId=3"));

        click(orders.findViewById(R.id.orderlist_new_orderlist_button));
        Dialog nl = ShadowDialog.getLatestDialog();
        ((EditText) nl.findViewById(R.id.dialog_new_order_list_name)).setText("Aamu");
        click(nl.findViewById(R.id.dialog_new_order_list_ok));
        // The new list "Aamu" is the only row in order_lists, so its id is read from there.
        String listId = rows("SELECT list_id FROM order_lists").get(0);
        // Putting 1001 on the list makes it entry 1 of that list, and the orders list then shows
        // one group fewer.
        click(orderChild(orders, 1001).findViewById(R.id.orderchild_add_to_list_button));
        clickRow(ShadowDialog.getLatestDialog(), "Aamu");
        yes();
        assertEquals(Arrays.asList(listId + ":1"), rows("SELECT list_id || ':' || order_in_list FROM order_lists_orders WHERE order_id=1001"));
        assertEquals(1, ((ExpandableListView) orders.findViewById(R.id.orderlist_listview)).getExpandableListAdapter().getGroupCount());

        // Deleting old orders first counts one undelivered order, the stale one. Confirming
        // removes it and its products, so only 1001 is left in both tables. The list then shows no
        // groups, because 1001 is on an order list. A second attempt finds nothing to delete.
        shadowOf(orders).clickMenuItem(R.id.action_deleteorders);
        assertEquals(orders.getString(R.string.found_undelivered_orders, 1), alertText());
        yes();
        assertEquals(Arrays.asList("1001"), rows("SELECT rowOrderId FROM orderRow"));
        assertEquals(Arrays.asList("1001"), rows("SELECT DISTINCT orderId FROM orderProducts"));
        assertEquals(0, ((ExpandableListView) orders.findViewById(R.id.orderlist_listview)).getExpandableListAdapter().getGroupCount());
        shadowOf(orders).clickMenuItem(R.id.action_deleteorders);
        assertEquals(orders.getString(R.string.undelivered_orders_not_found), alertText());

        // On the server, the product added with the existing-product request becomes the third
        // product row of 1001, and the list keeps the name it was created with.
        sent("NapapiiriOrderHandler/order_product_add_existing");
        assertEquals("102", server.store().table("order_products").where("order_id", "1001").get(2).get("order_product"));
        sent("NapapiiriOrderHandler/addOrderToList", "orderId", "1001", "listId", listId, "orderInList", "1");
        assertEquals("Aamu", server.store().table("order_lists").find("list_id", listId).get("list_name"));
    }
}
