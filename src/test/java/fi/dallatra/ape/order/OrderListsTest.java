/*
 * Makes order lists on the orders screen, drives them from the main screen by loading and
 * unloading products, and closes them, checking the local tables and the server's messages and
 * store after each step. The distance driven comes from a static total on the location service
 * that the driving screen's 1 s timer reads, so the tests set it by hand and resetDistance zeroes
 * it after each test. Each test sets main first, before openOrders or driveList uses it.
 */
package fi.dallatra.ape.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Order lists, made on the orders screen and driven from the main screen. */
public class OrderListsTest extends OrderTestBase {

    /**
     * Set at the start of each test; openOrders and driveList read it.
     */
    private KPNMainActivity main;

    /** The distance total is the location service's static. */
    @After
    public void resetDistance() {
        // The static outlives the test, so without this the next test would start from the total
        // left here.
        ApeLocationService.totalDistance = 0;
    }

    private NapapiiriOrdersActivity openOrders() {
        click(main.findViewById(R.id.main_orderlist));
        return next(main, NapapiiriOrdersActivity.class);
    }

    @Test
    public void listIsMadeDrivenAndClosed() {
        main = loginWithOrders();
        String listId = newListWith(openOrders(), "Aamu", 1001, 1002);
        NapapiiriWasteOrderListActivity l = driveList(main, "Aamu");
        // The title is the list name and today's date in the app's date format.
        assertEquals("Aamu - " + fi.dallatra.ape.util.ApeFormat.dateFormat().format(new java.util.Date()), ((TextView) l.findViewById(R.id.text_screen_title)).getText().toString());
        // Orders are shown by their number 5001, not by the id 1001.
        assertEquals("5001", ((TextView) groupView(l, 0).findViewById(R.id.orderlist_group_orderid)).getText().toString());

        load(l, 0, 0, "20"); // Kalliomurske 0/32, the order's first product
        // Loading sends status L for the order.
        sent("NapapiiriOrderHandler/updateStatus", "id", "1001", "status", "L");
        // the trip runs while the cargo is aboard: the screen's 1 s timer counts the distance driven
        ApeLocationService.totalDistance = 10f;
        // The first tick sees 10, the second 11.5; the travel saved on unload holds 1.5, the
        // growth between the ticks, not the whole total.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ApeLocationService.totalDistance += 1.5f;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        unload(l, 0);
        assertEquals(1.5, Double.parseDouble(rows("SELECT distance FROM kpn_saved_travels").get(0)), 0.001);
        // The unload reports row 1 with 20.0; locally row 1 is delivered (D) and the travel holds
        // 20 as amount_front.
        sent("NapapiiriOrderHandler/updateOrderAmount", "id", "1001", "rowId", "1", "amount", "20.0");
        assertEquals(Arrays.asList("20|D"), rows("SELECT orderDeliveryAmount || '|' || orderStatus FROM orderProducts WHERE orderId=1001 AND orderRowId=1"));
        assertEquals(Arrays.asList("20"), rows("SELECT amount_front FROM kpn_saved_travels"));
        sent("NapapiiriOrderHandler/saveTravels");

        click(l.findViewById(R.id.waste_orders_close_list_button));
        // Closing asks first; yes sends FinishOrderList with the list's id, and until waits for
        // the screen to finish since the answer comes on the app's threads.
        assertEquals(l.getString(R.string.close_list_confirmation), alertText());
        yes();
        sent("FinishOrderList", "listId", listId);
        until("list closed", l::isFinishing);
        assertEquals(Arrays.asList("1"), rows("SELECT list_finished FROM order_lists"));
        // The join gives one row per order: both are closed and their cargobooks are in state 1.
        assertEquals(Arrays.asList("1|1", "1|1"), rows("SELECT orderClosed || '|' || state FROM orderRow JOIN kpn_saved_cargobooks ON order_id=rowOrderId"));
        sent("NapapiiriOrderHandler/updateStatus", "id", "1001", "status", "E");
        sent("NapapiiriOrderHandler/updateStatus", "id", "1002", "status", "E");
        assertEquals("1", server.store().table("order_lists").find("list_id", listId).get("list_finished"));
        assertEquals("1|1", server.store().order("1001").get("closed") + "|" + server.store().order("1002").get("closed"));
    }

    @Test
    public void listNeedsNameIsReorderedAndOrderMovedToAnotherList() {
        main = loginWithOrders();
        NapapiiriOrdersActivity orders = openOrders();
        click(orders.findViewById(R.id.orderlist_new_orderlist_button));
        // OK with an empty name is refused by a toast, and no list is made.
        click(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_new_order_list_ok));
        assertEquals(orders.getString(R.string.input_list_name), ShadowToast.getTextOfLatestToast());
        assertTrue(rows("SELECT list_id FROM order_lists").isEmpty());
        String aamu = newListWith(orders, "Aamu", 1001, 1002);
        String ilta = newListWith(orders, "Ilta");

        click(orders.findViewById(R.id.orderlist_orderlists));
        clickRow(ShadowDialog.getLatestDialog(), "Aamu");
        NapapiiriWasteOrderListModifyActivity m = next(orders, NapapiiriWasteOrderListModifyActivity.class);
        TouchListView tl = m.findViewById(R.id.touch_listview);
        assertEquals("5001 Rakennus Oy Esimerkki", ((TextView) tl.getChildAt(0).findViewById(R.id.label)).getText().toString());
        // Dragging row 0 onto row 1 swaps them; button8 saves, so 1002 gets position 1 and 1001
        // position 2.
        drag(tl, 0, 1);
        assertEquals("5002 Maansiirto Mäkinen", ((TextView) tl.getChildAt(0).findViewById(R.id.label)).getText().toString());
        click(m.findViewById(R.id.button8));
        assertTrue(m.isFinishing());
        assertEquals(Arrays.asList("1002:1", "1001:2"), rows("SELECT order_id || ':' || order_in_list FROM order_lists_orders ORDER BY order_in_list"));

        NapapiiriWasteOrderListActivity l = driveList(main, "Aamu");
        // The driving screen follows the saved order, so 5002 comes first.
        assertEquals("5002", ((TextView) groupView(l, 0).findViewById(R.id.orderlist_group_orderid)).getText().toString());
        ExpandableListView lv = l.findViewById(R.id.waste_orders_listview);
        // Moving group 0 (order 1002) to Ilta leaves one group here, puts 1002 at position 1 of
        // Ilta and tells the server.
        click(child(lv, 0).findViewById(R.id.orderlist_move_to_another_list));
        clickRow(ShadowDialog.getLatestDialog(), "Ilta");
        yes();
        assertEquals(1, lv.getExpandableListAdapter().getGroupCount());
        assertEquals(Arrays.asList(ilta + ":1"), rows("SELECT list_id || ':' || order_in_list FROM order_lists_orders WHERE order_id=1002"));
        sent("NapapiiriOrderHandler/moveOrderToAnotherList", "orderId", "1002", "originalListId", aamu, "newListId", ilta);
        assertEquals(ilta, server.store().order("1002").get("list_id"));

        load(l, 0, 0, "5");
        click(l.findViewById(R.id.waste_orders_close_list_button));
        // With 5 loaded and not unloaded, closing is refused with cant_close_list_undriven; yes
        // only dismisses that alert.
        assertEquals(l.getString(R.string.cant_close_list_undriven), alertText());
        yes();
        unload(l, 0);
        // The rows are cleared under the store's lock, the monitor until also takes.
        synchronized (server.store()) {
            server.store().table("order_lists").rows.clear(); // a list the server does not know: it answers false
        }
        click(l.findViewById(R.id.waste_orders_close_list_button));
        yes();
        // The refusal shows as an alert and nothing closes: the screen stays, and both lists and
        // both orders keep 0.
        until("refusal shown", () -> alertText().startsWith("Virhe listan päättämisessä"));
        assertFalse(l.isFinishing());
        assertEquals(Arrays.asList("0", "0"), rows("SELECT list_finished FROM order_lists ORDER BY list_name"));
        assertEquals(Arrays.asList("0", "0"), rows("SELECT orderClosed FROM orderRow ORDER BY rowOrderId"));
    }

    /** A long press on one row (the list's own long-click handler, as the press timer would call it), then the finger lifted over another. */
    private static void drag(TouchListView tl, int from, int to) {
        View a = tl.getChildAt(from), b = tl.getChildAt(to);
        // Both events share the down time t; the up comes 600 ms later at the middle of the target
        // row.
        long t = android.os.SystemClock.uptimeMillis();
        tl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, a.getWidth() / 2f, a.getTop() + a.getHeight() / 2f, 0));
        // The long-click handler is called directly, as no press timer runs here.
        tl.getOnItemLongClickListener().onItemLongClick(tl, a, from, 0);
        tl.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 600, android.view.MotionEvent.ACTION_UP, b.getWidth() / 2f, b.getTop() + b.getHeight() / 2f, 0));
        settle();
    }
}
