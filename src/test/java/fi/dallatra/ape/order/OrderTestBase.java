package fi.dallatra.ape.order;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.standin.StandInStore.ClientMessage;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Helpers for the order jobs: the local database, the stand-in's records, dialogs and pickers. */
abstract class OrderTestBase extends AppTestBase {
    /** -Dorders.logcat=true prints the app's log. */
    @org.junit.Before
    public void logcat() {
        if (Boolean.getBoolean("orders.logcat")) org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** First column of each row of a query on the app's database. */
    protected List<String> rows(String sql, String... args) {
        List<String> l = new ArrayList<>();
        try (Cursor c = AppGlobals.Database(app).getDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) l.add(c.getString(0));
        }
        return l;
    }

    /** The APECOMM message name→value that reached the server (waits for the persistent queue). */
    protected Map<String, String> sent(String action, String... kv) {
        ClientMessage[] found = {null};
        until(action + " " + String.join(",", kv), () -> {
            for (ClientMessage m : server.store().received(action)) {
                boolean all = true;
                for (int i = 0; i + 1 < kv.length; i += 2) all &= kv[i + 1].equals(m.params.get(kv[i]));
                if (all) found[0] = m;
            }
            return found[0] != null;
        });
        return found[0].params;
    }

    /**
     * Runs the main looper one task at a time with the clock a millisecond on after each, as time
     * passes on a device: the app names its queued messages by SystemClock.elapsedRealtime(), which
     * stands still under Robolectric's paused looper.
     */
    protected static void settle() {
        ShadowLooper l = shadowOf(Looper.getMainLooper());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        while (!l.isIdle()) {
            l.runOneTask();
            ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        }
    }

    /** Settles the main looper until the condition holds (replies arrive on the app's threads). */
    protected static void until(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 25000;
        while (true) {
            settle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) {
                synchronized (server.store()) {
                    for (ClientMessage m : server.store().received) System.out.println("received: " + m);
                }
                throw new AssertionError("timed out waiting for: " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** A tap, then the looper settles. */
    protected static void click(View v) {
        if (!v.performClick()) throw new AssertionError("nothing happened on click of " + v);
        settle();
    }

    /** The order-accept dialogs now on screen. */
    protected static List<Dialog> acceptDialogs() {
        List<Dialog> l = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.button_accept) != null && d.findViewById(R.id.orderaccept_customer) != null) l.add(d);
        return l;
    }

    protected static Dialog acceptDialogOf(String customer) {
        for (Dialog d : acceptDialogs())
            if (customer.equals(((TextView) d.findViewById(R.id.orderaccept_customer)).getText().toString())) return d;
        return null;
    }

    /** Logs in as driver 1001 (car ABC-123) and accepts the orders pushed at login (1001, 1002). */
    protected fi.dallatra.ape.kpn.KPNMainActivity loginWithOrders() {
        fi.dallatra.ape.kpn.KPNMainActivity main = login("1001", "1234");
        until("orders pushed at login", () -> acceptDialogs().size() == 2);
        acceptAndAwaitImports(2, () -> { for (Dialog d : acceptDialogs()) click(d.findViewById(R.id.button_accept)); });
        until("orders saved", () -> rows("SELECT rowOrderId FROM orderRow").size() == 2);
        return main;
    }

    /** Picks the row with this text in the search-list dialog that a picker view opens. */
    protected static void pick(TextView picker, String text) {
        click(picker);
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.eli_listview);
        SQLiteSelectBaseActivity.ExListAdapter a = (SQLiteSelectBaseActivity.ExListAdapter) lv.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (text.equals(a.getSelectItemText(i))) {
                lv.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in picker");
    }

    protected static AlertDialog latestAlert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Fills the add-product dialog (dialog_new_order_product) and presses OK; null leaves a picker empty. */
    protected static void fillProduct(Dialog d, String type, String pile, String product, String amount) {
        if (type != null) pick(d.findViewById(R.id.dialog_new_order_product_type), type);
        if (pile != null) pick(d.findViewById(R.id.dialog_new_order_product_monttu), pile);
        if (product != null) pick(d.findViewById(R.id.dialog_new_order_product_product), product);
        ((android.widget.EditText) d.findViewById(R.id.dialog_new_order_product_amount)).setText(amount);
        click(d.findViewById(R.id.dialog_new_order_product_ok));
    }

    /** Taps the row with this text in a dialog that lists plain text rows (the list choosers). */
    protected static void clickRow(Dialog d, String text) {
        ListView lv = find(d.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View row = lv.getAdapter().getView(i, null, lv);
            if (((TextView) row).getText().toString().startsWith(text)) {
                click(row);
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row at this position of the list in a dialog. */
    protected static void clickItem(Dialog d, int position) {
        ListView lv = find(d.getWindow().getDecorView(), ListView.class);
        click(lv.getAdapter().getView(position, null, lv));
    }

    /** Makes an order list on the orders screen and puts these orders on it; returns its id. */
    protected String newListWith(NapapiiriOrdersActivity orders, String name, int... orderIds) {
        click(orders.findViewById(R.id.orderlist_new_orderlist_button));
        Dialog nl = ShadowDialog.getLatestDialog();
        ((android.widget.EditText) nl.findViewById(R.id.dialog_new_order_list_name)).setText(name);
        click(nl.findViewById(R.id.dialog_new_order_list_ok));
        for (int id : orderIds) {
            android.widget.ExpandableListView lv = orders.findViewById(R.id.orderlist_listview);
            click(child(lv, group(lv.getExpandableListAdapter(), id)).findViewById(R.id.orderchild_add_to_list_button));
            clickRow(ShadowDialog.getLatestDialog(), name);
            yes();
        }
        return rows("SELECT list_id FROM order_lists WHERE list_name=?", name).get(0);
    }

    /** The view showing exactly this text (a button without an id). */
    protected static View withText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = withText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    private static <V extends View> V find(View v, Class<V> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                V f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    /** Message of the latest alert dialog, which must be showing. */
    protected static String alertText() {
        if (latestAlert() == null || !latestAlert().isShowing()) throw new AssertionError("no alert showing");
        return shadowOf(latestAlert()).getMessage().toString();
    }

    /** Group position of an order in an order list adapter. */
    protected static int group(android.widget.ExpandableListAdapter a, int orderId) {
        int i = position(a, orderId);
        if (i < 0) throw new AssertionError("order " + orderId + " not listed");
        return i;
    }

    /** Group position of an order, or -1 while the list does not show it. */
    protected static int position(android.widget.ExpandableListAdapter a, int orderId) {
        for (int i = 0; i < a.getGroupCount(); i++)
            if (((OrderRow) a.getGroup(i)).getRoworderid() == orderId) return i;
        return -1;
    }

    /** "Yes" (or "OK") on the latest alert dialog. */
    protected static void yes() {
        click(latestAlert().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The activity that a click started, built and shown as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        if (i == null || !type.getName().equals(i.getComponent().getClassName()))
            throw new AssertionError("expected " + type.getSimpleName() + ", started " + i);
        return Robolectric.buildActivity(type, i).setup().get();
    }

    /** The mailbox texts, newest first. */
    protected static List<String> mails() throws Exception {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < AppGlobals.Mailbox.getGroupCount(); i++) {
            Object e = AppGlobals.Mailbox.getGroup(i);
            java.lang.reflect.Field f = e.getClass().getDeclaredField("MessageBody");
            f.setAccessible(true);
            l.add((String) f.get(e));
        }
        return l;
    }

    /** Opens an order list for driving from the main screen. */
    protected static NapapiiriWasteOrderListActivity driveList(fi.dallatra.ape.kpn.KPNMainActivity main, String name) {
        click(main.findViewById(R.id.main_orderlist2));
        clickRow(ShadowDialog.getLatestDialog(), name);
        return next(main, NapapiiriWasteOrderListActivity.class);
    }

    protected static View groupView(NapapiiriWasteOrderListActivity l, int group) {
        ExpandableListView lv = l.findViewById(R.id.waste_orders_listview);
        return lv.getExpandableListAdapter().getGroupView(group, false, null, lv);
    }

    protected static void load(NapapiiriWasteOrderListActivity l, int group, int product, String amount) {
        click(groupView(l, group).findViewById(R.id.orderlist_load_button));
        clickItem(ShadowDialog.getLatestDialog(), product);
        Dialog a = ShadowDialog.getLatestDialog();
        ((EditText) a.findViewById(R.id.dialog_load_product_amount_edit)).setText(amount);
        click(a.findViewById(R.id.dialog_load_product_amount_ok));
    }

    protected static void unload(NapapiiriWasteOrderListActivity l, int group) {
        click(groupView(l, group).findViewById(R.id.orderlist_unload_button));
        clickItem(ShadowDialog.getLatestDialog(), 0);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.button4));
    }

    protected static View child(android.widget.ExpandableListView lv, int group) {
        lv.expandGroup(group);
        settle();
        return lv.getExpandableListAdapter().getChildView(group, 0, true, null, lv);
    }
}
