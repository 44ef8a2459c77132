/*
 * Follows a closed order from the order list, through the closed-orders screen, back to a new
 * order. The server's closed orders for the car are listed, and the copy button returns a result
 * to NapapiiriOrdersActivity, which opens NewOrderActivity filled from order 1000. Saving sends
 * newOrder, and the local copy is renumbered. Helpers from OrderTestBase click, move to the next
 * started activity, wait and query the app database.
 */
package fi.dallatra.ape.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TextView;

import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** Closed orders fetched from the server, one copied as a new order. */
public class ClosedOrdersTest extends OrderTestBase {

    @Test
    public void closedOrderIsCopiedAsNewOrder() {
        KPNMainActivity main = loginWithOrders();
        // Copies order 1000 into a new order 999 with no products, so the list must also handle an
        // order whose group time is empty.
        Map<String, String> noProducts = new LinkedHashMap<>(server.store().order("1000"));
        noProducts.put("order_id", "999");
        server.store().table("orders").add(noProducts);
        click(main.findViewById(R.id.main_orderlist));
        NapapiiriOrdersActivity orders = next(main, NapapiiriOrdersActivity.class);
        click(orders.findViewById(R.id.orderlist_closed_orders_button));
        NapapiiriClosedOrdersActivity closed = next(orders, NapapiiriClosedOrdersActivity.class);
        ExpandableListView lv = closed.findViewById(R.id.orderlist_listview);
        // Closed orders arrive from the server asynchronously, so the adapter is polled until it
        // has a group.
        until("closed orders loaded", () -> lv.getExpandableListAdapter().getGroupCount() > 0);
        assertEquals(2, lv.getExpandableListAdapter().getGroupCount()); // 1000 and 999, the car's ones with status E
        // an order without products is listed too
        assertEquals("", ((TextView) lv.getExpandableListAdapter().getGroupView(1, false, null, lv).findViewById(R.id.orderlist_group_time)).getText().toString());
        // Order 1000's first child row shows id 5000. It offers copying but hides the close
        // button.
        View c = child(lv, 0);
        assertEquals("5000", ((TextView) c.findViewById(R.id.orderchild_id)).getText().toString());
        assertEquals(View.VISIBLE, c.findViewById(R.id.orderchild_copy_order_button).getVisibility());
        assertEquals(View.GONE, c.findViewById(R.id.orderchild_closeorder_button).getVisibility());

        click(c.findViewById(R.id.orderchild_copy_order_button));
        assertTrue(closed.isFinishing());
        // The closed screen's result is handed to the orders screen by hand, since Robolectric
        // does not deliver it when an activity finishes.
        shadowOf(orders).receiveResult(shadowOf(orders).getNextStartedActivityForResult().intent, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        NewOrderActivity n = next(orders, NewOrderActivity.class);
        assertEquals("Rakennus Oy Esimerkki", ((TextView) n.findViewById(R.id.new_order_customer)).getText().toString());
        assertEquals("Työmaa Keskusta", ((TextView) n.findViewById(R.id.new_order_worksite)).getText().toString());
        assertEquals("REF-1000", ((TextView) n.findViewById(R.id.new_order_reference)).getText().toString());
        // Customer, worksite and reference are taken from order 1000, with one product row.
        assertEquals(1, ((TableLayout) n.findViewById(R.id.new_order_products_table)).getChildCount());

        click(withText(n.getWindow().getDecorView(), "Tallenna"));
        assertTrue(n.isFinishing());
        sent("NapapiiriOrderHandler/newOrder");
        // Waits until the local copy carries id 1004. It holds product 101 with amount 45, none
        // delivered, and status N.
        until("copy renumbered", () -> !rows("SELECT rowOrderId FROM orderRow WHERE rowOrderId=1004").isEmpty());
        // the copy starts undelivered: nothing delivered, status N, its own id
        assertEquals(Arrays.asList("101|45|0|N"), rows("SELECT orderProduct || '|' || orderAmount || '|' || orderDeliveryAmount || '|' || rowStatus"
                + " FROM orderProducts JOIN orderRow ON rowOrderId=orderId WHERE orderId=1004"));
        // At the server, order 1004 has customer 100 and worksite 1005, and the original order
        // 1000 is still E.
        assertEquals("100|1005", server.store().order("1004").get("customer_id") + "|" + server.store().order("1004").get("worksite_id"));
        assertEquals("E", server.store().order("1000").get("status"));
    }
}
