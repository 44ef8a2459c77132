/*
 * Drives the new-order screen, reached from the main and orders screens, and checks what a saved
 * order leaves in the app's database, what reaches the server and how the server's number replaces
 * the local one. openNewOrder must run first in each test: it logs in with the two pushed orders
 * accepted and fills main and orders, which the first test reuses to watch the orders list and to
 * drive a list. The second test walks through the toasts that refuse a save and the fields a
 * typed-in customer needs.
 */
package fi.dallatra.ape.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TextView;

import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A new order made by the driver (NewOrderActivity). */
public class NewOrderTest extends OrderTestBase {

    private KPNMainActivity main;
    /**
     * Orders screen opened by openNewOrder; it stays open after the new-order screen finishes, so
     * its list can be checked once the server renumbers the order.
     */
    private NapapiiriOrdersActivity orders;

    /**
     * Each click is followed by next, which builds the started activity and fails if a different
     * one was started instead.
     */
    private NewOrderActivity openNewOrder() {
        main = loginWithOrders();
        click(main.findViewById(R.id.main_orderlist));
        orders = next(main, NapapiiriOrdersActivity.class);
        click(orders.findViewById(R.id.orderlist_new_order_button));
        return next(orders, NewOrderActivity.class);
    }

    /**
     * A click on the products table opens the add-product dialog; this helper always uses the type
     * "Murskeet", and a null pile leaves that picker empty.
     */
    private static void addProduct(NewOrderActivity n, String pile, String product, String amount) {
        click(n.findViewById(R.id.new_order_products_table));
        fillProduct(ShadowDialog.getLatestDialog(), "Murskeet", pile, product, amount);
    }

    private static void set(NewOrderActivity n, int id, String text) {
        ((EditText) n.findViewById(id)).setText(text);
    }

    private static String text(NewOrderActivity n, int id) {
        return ((TextView) n.findViewById(id)).getText().toString();
    }

    @Test
    public void newOrderIsSavedSentAndRenumberedByTheServer() {
        NewOrderActivity n = openNewOrder();
        pick(n.findViewById(R.id.new_order_customer), "Maansiirto Mäkinen");
        assertEquals("Soratie 3", text(n, R.id.new_order_billing_address));
        assertEquals("0407654321", text(n, R.id.new_order_billing_phone));
        pick(n.findViewById(R.id.new_order_worksite), "Kotipiha Mäkinen");
        addProduct(n, "Monttu Nurmijärvi", "Kalliomurske 0/32", "12");
        addProduct(n, "Monttu Tuusula", "Seulottu sora 0/8", "7");
        assertEquals(2, ((TableLayout) n.findViewById(R.id.new_order_products_table)).getChildCount());
        set(n, R.id.new_order_reference, "REF-77");
        click(withText(n.getWindow().getDecorView(), "Tallenna"));
        assertTrue(n.isFinishing());

        // Before the server answers, the order is kept under a local id, which the test only
        // requires to be above 10000000, far above server ids such as 1004.
        String localId = rows("SELECT rowOrderId FROM orderRow WHERE rowReferenceNumber='REF-77'").get(0);
        assertTrue(Long.parseLong(localId) > 10000000);
        // The picks give customer 101 and worksite 10101; the order has status N and its saved
        // cargobook state 2.
        assertEquals(Arrays.asList("101|10101|Kotipiha Mäkinen|N"), rows("SELECT rowCustomer || '|' || rowWorksiteId || '|' || rowWorksiteName || '|' || rowStatus FROM orderRow WHERE rowOrderId=?", localId));
        assertEquals(Arrays.asList("2"), rows("SELECT state FROM kpn_saved_cargobooks WHERE order_id=?", localId));

        Map<String, String> sent = sent("NapapiiriOrderHandler/newOrder");
        // A new order is sent with an empty listId, as it was put on no list.
        assertEquals("", sent.get("listId"));
        // The server's reply is handled on the app's threads, so until polls until orderRow holds
        // the server id 1004 in place of the local one.
        until("server id in use", () -> rows("SELECT rowOrderId FROM orderRow WHERE rowReferenceNumber='REF-77'").equals(Arrays.asList("1004")));
        // The renumbering also reaches the product rows and the saved cargobook, found here by
        // amount and by customer.
        assertEquals(Arrays.asList("1004"), rows("SELECT DISTINCT orderId FROM orderProducts WHERE orderProduct=101 AND orderAmount=12"));
        assertEquals(Arrays.asList("1004"), rows("SELECT order_id FROM kpn_saved_cargobooks WHERE customer_id='101' AND worksite_id='10101'"));
        Map<String, String> o = server.store().order("1004");
        assertEquals("Maansiirto Mäkinen|10101|REF-77", o.get("customer_name") + "|" + o.get("worksite_id") + "|" + o.get("reference_number"));
        assertEquals("101", server.store().table("order_products").where("order_id", "1004").get(0).get("order_product"));
        // the rows are numbered alike here and at the server
        assertEquals(Arrays.asList("101|1", "102|2"), rows("SELECT orderProduct || '|' || orderRowId FROM orderProducts WHERE orderId=1004 ORDER BY orderRowId"));
        // The server's product rows in the store's order, joined as product|row so they compare
        // with the local rows 1 and 2.
        List<String> atServer = new ArrayList<>();
        for (Map<String, String> pr : server.store().table("order_products").where("order_id", "1004"))
            atServer.add(pr.get("order_product") + "|" + pr.get("order_row_id"));
        assertEquals(Arrays.asList("101|1", "102|2"), atServer);

        // the orders screen rebuilds its list on the main thread once the server renumbered the order
        ExpandableListView lv = orders.findViewById(R.id.orderlist_listview);
        // position gives -1 until the rebuilt list shows 1004, and group would throw if called
        // before then.
        until("order 1004 listed", () -> position(lv.getExpandableListAdapter(), 1004) >= 0);
        View c = child(lv, group(lv.getExpandableListAdapter(), 1004));
        assertEquals("1004", ((TextView) c.findViewById(R.id.orderchild_id)).getText().toString());

        // a row unloaded from a driving list is delivered at the server
        newListWith(orders, "Päivä", 1004);
        NapapiiriWasteOrderListActivity l = driveList(main, "Päivä");
        // Product index 1 is the second row of the load dialog; its unload is reported with rowId
        // 2 and amount 7.0.
        load(l, 0, 1, "7");
        unload(l, 0);
        sent("NapapiiriOrderHandler/updateOrderAmount", "id", "1004", "rowId", "2", "amount", "7.0");
        // get(1) is the second product row of 1004 at the server; startsWith("7") accepts both 7
        // and 7.0.
        until("delivered at the server", () -> server.store().table("order_products").where("order_id", "1004").get(1).get("order_delivery_amount").startsWith("7"));
    }

    @Test
    public void refusedWithoutCustomerOrProductAndTypedCustomerNeedsAddresses() {
        NewOrderActivity n = openNewOrder();
        View save = withText(n.getWindow().getDecorView(), "Tallenna");
        click(save);
        assertEquals(n.getString(R.string.fill_customer_and_tuotteet), ShadowToast.getTextOfLatestToast());
        pick(n.findViewById(R.id.new_order_customer), "Maansiirto Mäkinen");
        click(save);
        assertEquals(n.getString(R.string.fill_customer_and_tuotteet), ShadowToast.getTextOfLatestToast());

        set(n, R.id.new_order_customer_manual, "Virtanen Pekka");
        // A typed customer name replaces the picked one in the customer field and empties the
        // billing address taken from it.
        assertEquals("Virtanen Pekka", text(n, R.id.new_order_customer));
        assertEquals("", text(n, R.id.new_order_billing_address));
        addProduct(n, null, "Kuljetus", "3");
        click(save);
        // Without contact and address fields the save is refused and the screen stays open.
        assertEquals(n.getString(R.string.fill_all_manual_customer_info_no_phone), ShadowToast.getTextOfLatestToast());
        assertFalse(n.isFinishing());
        set(n, R.id.new_order_orderer_contact, "Pekka");
        set(n, R.id.new_order_destination_address, "Kuja 1");
        set(n, R.id.new_order_destination_address2, "00200 Helsinki");
        set(n, R.id.new_order_billing_address, "Kuja 1");
        // Contact, both destination lines and the first billing line are still not enough; only
        // with the second billing line set does the save go through.
        click(save);
        assertEquals(n.getString(R.string.fill_all_manual_customer_info_no_phone), ShadowToast.getTextOfLatestToast());
        set(n, R.id.new_order_billing_address_2, "00200 Helsinki");
        click(save);
        assertTrue(n.isFinishing());
        // A typed customer is saved with customer id 99999999, worksite 0 and worksite name "-".
        assertEquals(Arrays.asList("99999999|Virtanen Pekka|0|-"), rows("SELECT customer_id || '|' || customer_name || '|' || worksite_id || '|' || worksite_name FROM kpn_saved_cargobooks WHERE customer_id='99999999'"));
        sent("NapapiiriOrderHandler/newOrder");
        until("server id in use", () -> rows("SELECT rowOrderId FROM orderRow WHERE rowCustomer=99999999").equals(Arrays.asList("1004")));
        assertEquals("99999999|Virtanen Pekka|Kuja 1", server.store().order("1004").get("customer_id") + "|" + server.store().order("1004").get("customer_name")
                + "|" + server.store().order("1004").get("delivery_address"));
    }
}
