package fi.dallatra.ape.kpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.bt.PrinterTestBase;
import fi.dallatra.ape.order.NapapiiriOrdersActivity;
import fi.dallatra.ape.order.OrderRow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Order setup and the clicks the cargobook tests share. */
abstract class CargobookTestBase extends PrinterTestBase {
	protected KPNMainActivity main;

	/** Logs in as driver 1001, lets the server push the order and accepts it. */
	protected void acceptOrder(String orderId) throws Exception {
		main = login("1001", "1234");
		String imported = main.getString(R.string.main_sqliteupdate_success);
		waitFor("master data imported", () -> imported.equals(ShadowToast.getTextOfLatestToast()));
		server.tmcp().pushOrders("ABC-123", orderId);
		acceptAlso(orderId);
	}

	/** The accept dialog of the order with this info text (the server also offers the car's other new orders). */
	private static Dialog offer(String info) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d.findViewById(R.id.orderaccept_comment) != null && info.equals(text(d, R.id.orderaccept_comment))) return d;
		return null;
	}

	/** Accepts another order the server offers to the logged-in car. */
	protected void acceptAlso(String orderId) {
		String info = server.store().order(orderId).get("info");
		waitFor("order offered", () -> offer(info) != null);
		acceptAndAwaitImports(1, () -> offer(info).findViewById(R.id.button_accept).performClick());
	}

	/** Accepts the order and opens its cargobook from the orders screen ("begin drive"). */
	protected KPNCargobooksActivity2 openFromOrder(String orderId) throws Exception {
		acceptOrder(orderId);
		main.onOrderListClicked(null);
		return beginDrive(shadowOf(main).getNextStartedActivity(), orderId);
	}

	/** The orders screen's "begin drive" on the order opens its newest cargobook. */
	protected KPNCargobooksActivity2 beginDrive(Intent ordersScreen, String orderId) {
		NapapiiriOrdersActivity orders = Robolectric.buildActivity(NapapiiriOrdersActivity.class, ordersScreen).setup().get();
		ExpandableListView list = orders.findViewById(R.id.orderlist_listview);
		int g = 0;
		while (((OrderRow) list.getExpandableListAdapter().getGroup(g)).getRoworderid() != Integer.parseInt(orderId)) g++;
		View child = list.getExpandableListAdapter().getChildView(g, 0, true, null, list);
		child.findViewById(R.id.orderchild_begindrive_button).performClick();
		return start(shadowOf(orders).getNextStartedActivity());
	}

	/** A product row the server adds to an order before pushing it. */
	protected static void serverProduct(String orderId, String rowId, String product, String name, String pile) {
		Map<String, String> r = new LinkedHashMap<>();
		r.put("order_id", orderId);
		r.put("order_row_id", rowId);
		r.put("order_product", product);
		r.put("order_product_name", name);
		r.put("order_unit", "tn");
		r.put("order_amount", "10");
		r.put("order_pile_id", pile);
		server.store().table("order_products").add(r);
	}

	/** Opens a picker (dialog_extendedlistview) by clicking the field and picks the row with this text. */
	protected static void pick(View field, String item) {
		field.performClick();
		ListView l = dialogWith(R.id.eli_listview).findViewById(R.id.eli_listview);
		for (int i = 0; i < l.getCount(); i++)
			if (rowText(l.getAdapter().getView(i, null, l)).contains(item)) {
				l.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError("no " + item + " to pick");
	}

	private static String rowText(View v) {
		if (v instanceof TextView) return ((TextView) v).getText().toString();
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(rowText(((ViewGroup) v).getChildAt(i))).append(' ');
		return sb.toString();
	}

	/** Answers the newest yes/no alert dialog with yes. */
	protected static void yes() {
		ok(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The message of the newest alert dialog (ApeAndroid's OK and yes/no dialogs). */
	protected static String alertMessage() {
		AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
		return a == null ? null : shadowOf(a).getMessage().toString();
	}

	private final List<ActivityController<?>> started = new ArrayList<>();

	protected KPNCargobooksActivity2 start(Intent intent) {
		started.add(Robolectric.buildActivity(KPNCargobooksActivity2.class, intent).setup());
		return (KPNCargobooksActivity2) started.get(started.size() - 1).get();
	}

	/** Firestore is one store per process: screens of this test stop listening to it. */
	@After
	public void destroyCargobookScreens() {
		for (ActivityController<?> c : started) c.pause().stop().destroy();
	}

	protected long query(String sql, String... args) {
		return Long.parseLong(queryText(sql, args));
	}

	protected String queryText(String sql, String... args) {
		Cursor c = AppGlobals.Database(app).getDatabase().rawQuery(sql, args);
		try {
			return c.moveToFirst() ? c.getString(0) : "-1";
		} finally {
			c.close();
		}
	}

	/** The newest showing dialog that has a view with this id. */
	protected static Dialog dialogWith(int id) {
		for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
			Dialog d = ShadowDialog.getShownDialogs().get(i);
			if (d.isShowing() && d.findViewById(id) != null) return d;
		}
		return null;
	}

	/** Clicks row i of a dialog list whose rows carry their own click listeners. */
	protected static void clickRow(Dialog d, int listId, int i) {
		ListView l = d.findViewById(listId);
		l.getAdapter().getView(i, null, l).performClick();
	}

	/** The travel table's last row: the one for the next trip. */
	protected static View newRow(KPNCargobooksActivity2 cb) {
		TableLayout t = cb.findViewById(R.id.kpn_cargobooks_travels_table);
		return t.getChildAt(t.getChildCount() - 1);
	}

	/** A view by id in a Dialog, an Activity or a View. */
	protected static View find(Object in, int id) {
		return in instanceof Dialog ? ((Dialog) in).findViewById(id)
				: in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
	}

	protected static String text(Object in, int id) {
		return ((TextView) find(in, id)).getText().toString();
	}

	protected static void type(Object in, int id, String s) {
		((TextView) find(in, id)).setText(s);
	}

	/** Begins a trip, loads the order's first product and unloads it with a comment. */
	protected static void driveOneLoad(KPNCargobooksActivity2 cb, String amount, String comment) {
		newRow(cb).findViewById(R.id.kpn_new_travel_begin).performClick();
		load(cb, 0, amount);
		unload(cb, comment);
	}

	/** Loads the order's product at list position i. */
	protected static void load(KPNCargobooksActivity2 cb, int i, String amount) {
		newRow(cb).findViewById(R.id.kpn_new_travel_product_button).performClick();
		clickRow(dialogWith(R.id.dialog_add_product_travel_listview), R.id.dialog_add_product_travel_listview, i);
		Dialog d = dialogWith(R.id.dialog_load_product_amount_ok);
		type(d, R.id.dialog_load_product_amount_edit, amount);
		d.findViewById(R.id.dialog_load_product_amount_ok).performClick();
	}

	/** Unloads the first loaded product with its whole amount. */
	protected static void unload(KPNCargobooksActivity2 cb, String comment) {
		newRow(cb).findViewById(R.id.kpn_new_travel_product_unload_button).performClick();
		clickRow(dialogWith(R.id.dialog_add_product_travel_listview), R.id.dialog_add_product_travel_listview, 0);
		Dialog d = dialogWith(R.id.button4);
		type(d, R.id.editText3, comment);
		d.findViewById(R.id.button4).performClick();
	}
}
