/*
 * Shows the car's unclosed orders that are on no order list, as an expandable list with one header
 * and one detail panel per order. loadData fills the orders list from SQLite, and getGroupView and
 * getChildView draw from it by position. The panel's buttons write to local tables and call
 * AppGlobals.Comm. Afterwards they either remove the order from orders or call loadData again,
 * then call notifyDataSetChanged. The product dialog casts the host to NapapiiriOrdersActivity for
 * its pickers and keeps the chosen driving product in the shared ajotuote field. The constructor
 * loads at once, so the database and session info must be ready before it runs.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.kpn.KPNCargobooksActivity2;
import fi.dallatra.ape.models.Product;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The add-product button casts mActivity to NapapiiriOrdersActivity, so the hosting activity must
 * be of that type or that button throws ClassCastException.
 */
public class NapapiiriOrderListAdapter extends BaseExpandableListAdapter {

    private final Activity mActivity;
    private final SQLiteDatabase db;
    private final Logger log;

    /**
     * Each loadData call replaces this list. Group positions index straight into it, and the close
     * and abandon actions remove entries from it by position.
     */
    private ArrayList<OrderRow> orders;
    private final ExpandableListView mList;
    /**
     * Only read in the choose-list dialog, where a list whose id matches this one is marked as
     * active, and only when fromDrivingList is true.
     */
    private final String listId;
    /**
     * When true, the begin-drive button is disabled on every order panel.
     */
    private final boolean fromDrivingList;

    /**
     * Driving product id returned by Product.bindProductSelectionLogic. It is shared by every
     * panel's dialog and keeps the last selection until a new quality is picked. It starts at -1,
     * and the OK check treats only 0 as "pile required".
     */
    int ajotuote = -1;

    /**
     * loadData runs as the last step, so the list is already filled when the adapter is attached.
     * It reads the session's CarRegNumber, which must be available here.
     */
    public NapapiiriOrderListAdapter(Activity activity, ExpandableListView expandableListView, boolean fromDrivingList, String listId) {
        this.fromDrivingList = fromDrivingList;
        this.listId = listId;
        mActivity = activity;
        mList = expandableListView;
        db = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase();
        log = Logger.getLogger("OrderListAdapter");
        loadData();
    }

    /**
     * Each child panel is built from the group's OrderRow in getChildView, so no child object is
     * returned here.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Builds the detail panel for orders.get(groupPosition); childPosition is not used because
     * each group has one child. Every listener is set again on each call. On a recycled view this
     * replaces the old listeners, so each closure captures the current order and position.
     */
    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        final OrderRow o = orders.get(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.orderlist_child, null);
        }

        final TextView orderTime = (TextView) convertView.findViewById(R.id.orderchild_time);
        TextView orderCustomer = (TextView) convertView.findViewById(R.id.orderchild_customer);
        TextView orderWorkSite = (TextView) convertView.findViewById(R.id.orderchild_worksite);
        TextView orderTargetTextView = (TextView) convertView.findViewById(R.id.orderchild_target);
        TableLayout table = (TableLayout) convertView.findViewById(R.id.orderchild_products_table);
        TextView orderComment = (TextView) convertView.findViewById(R.id.orderchild_comment);
        Button orderBeginDriveButton = (Button) convertView.findViewById(R.id.orderchild_begindrive_button);
        Button orderCloseOrderButton = (Button) convertView.findViewById(R.id.orderchild_closeorder_button);
        Button orderAbandonOrderButton = (Button) convertView.findViewById(R.id.orderchild_abandon_order_button);
        Button orderAddProductButton = (Button) convertView.findViewById(R.id.orderchild_add_product_button);
        Button addOrderToListButton = (Button) convertView.findViewById(R.id.orderchild_add_to_list_button);
        TextView orderId = (TextView) convertView.findViewById(R.id.orderchild_id);
        TextView orderReference = (TextView) convertView.findViewById(R.id.orderchild_reference);
        final TextView orderDeliveryTime = (TextView) convertView.findViewById(R.id.orderchild_deliverytime);
        TextView orderBillingAddress = (TextView) convertView.findViewById(R.id.orderchild_billing_address);

        // Sets the first state of begin-drive; the branch below sets it again to the same value
        // for ordinary ids.
        if (fromDrivingList) {
            orderBeginDriveButton.setEnabled(false);
        } else {
            orderBeginDriveButton.setEnabled(true);
        }

        // Order ids above 10000000 get all five action buttons disabled and "?" as the shown id.
        // For example, 10000001 shows "?", while 9999999 keeps its buttons and its id.
        if (o.getRoworderid() > 10000000) {
            orderBeginDriveButton.setEnabled(false);
            orderCloseOrderButton.setEnabled(false);
            orderAddProductButton.setEnabled(false);
            addOrderToListButton.setEnabled(false);
            orderAbandonOrderButton.setEnabled(false);
            orderId.setText("?");
        } else {
            orderBeginDriveButton.setEnabled(!fromDrivingList);
            orderCloseOrderButton.setEnabled(true);
            orderAddProductButton.setEnabled(true);
            addOrderToListButton.setEnabled(true);
            orderAbandonOrderButton.setEnabled(true);
            // Shows the order key when it is non-empty, otherwise the numeric row order id.
            if (!o.getRowOrderKey().equals("")) orderId.setText(String.valueOf(o.getRowOrderKey()));
            else orderId.setText(String.valueOf(o.getRoworderid()));
        }
        orderBeginDriveButton.setText(mActivity.getString(R.string.move_to_cargobooks));
        // Opens a dialog listing the car's unfinished order lists. Tapping a list asks for
        // confirmation, then puts this order on that list on the server and locally.
        addOrderToListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog d = new Dialog(mActivity);
                d.setTitle(mActivity.getString(R.string.choose_list));

                final ListView lv = new ListView(mActivity);

                // Local holder for one order_lists row; it exists only inside this click handler.
                class List {
                    String listName;
                    Date listDate;
                    String listId;

                    public List(String listName, Date listDate, String listId) {
                        this.listName = listName;
                        this.listDate = listDate;
                        this.listId = listId;
                    }
                }
                final ArrayList<List> lists = new ArrayList<>();


                SQLiteDatabase d2 = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase();
                // Only lists not yet finished and belonging to the session's CarId are offered,
                // sorted by date and then by name.
                Cursor c = d2.rawQuery("SELECT * FROM order_lists WHERE list_finished=0 AND list_car_id=? ORDER BY list_date, list_name ASC", new String[]{String.valueOf(AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().CarId)});
                c.moveToFirst();
                if (c.getCount() > 0) {
                    while (!c.isAfterLast()) {
                        try {
                            // A row whose list_date cannot be parsed is left out of the dialog.
                            // The cursor still advances, so the rest are read.
                            lists.add(new List(c.getString(c.getColumnIndex("list_name")), ApeFormat.sqlDateFormat().parse(c.getString(c.getColumnIndex("list_date"))), c.getString(c.getColumnIndex("list_id"))));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        c.moveToNext();
                    }
                }
                c.close();

                lv.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return lists.size();
                    }

                    @Override
                    public Object getItem(int i) {
                        return lists.get(i);
                    }

                    @Override
                    public long getItemId(int i) {
                        return 0;
                    }

                    @Override
                    public View getView(final int position, View view, ViewGroup viewGroup) {
                        if (view == null) {
                            view = LayoutInflater.from(mActivity).inflate(R.layout.item_textview, null);
                        }

                        // The "(Aktiivinen)" suffix marks the list this screen was opened from. It
                        // appears only when fromDrivingList is true and the ids match.
                        if (fromDrivingList && listId.equals(lists.get(position).listId)) {
                            ((TextView) view).setText(String.format("%s - %s (Aktiivinen)", lists.get(position).listName, ApeFormat.dateFormat().format(lists.get(position).listDate)));
                        } else {
                            ((TextView) view).setText(String.format("%s - %s", lists.get(position).listName, ApeFormat.dateFormat().format(lists.get(position).listDate)));
                        }


                        SQLiteDatabase d2 = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase();
                        // The next position in the list is MAX(order_in_list)+1, worked out when
                        // the row is drawn. For an empty list MAX is NULL and getInt gives 0, so
                        // the order gets position 1; with a maximum of 4 it gets 5.
                        Cursor c = d2.rawQuery("SELECT MAX(order_in_list) FROM order_lists_orders WHERE list_id=?", new String[]{lists.get(position).listId});
                        int orderNumber = 1;
                        if (c.getCount() > 0 && c.moveToFirst()) {
                            orderNumber += c.getInt(0);
                        }
                        c.close();

                        final int finalOrderNumber = orderNumber;

                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ApeAndroid.showDialog2Input(mActivity.getString(R.string.add_to_list), "Lisätäänkö tilaus " + o.getRoworderid() + " listalle " + lists.get(position).listName + "?", mActivity, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The server call and the local insert below use the same
                                        // list id, order id and position.
                                        AppGlobals.Comm(mActivity.getApplicationContext()).addOrderToList(String.valueOf(orders.get(groupPosition).getRoworderid()), lists.get(position).listId, String.valueOf(finalOrderNumber));

                                        dialogInterface.dismiss();
                                        // Once this row exists, loadData's filter on
                                        // order_lists_orders leaves the order out, so it leaves
                                        // this list.
                                        SQLiteStatement st = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().compileStatement("INSERT INTO order_lists_orders (list_id, order_id, order_in_list) VALUES (?, ?, ?);");
                                        st.bindString(1, lists.get(position).listId);
                                        st.bindString(2, String.valueOf(orders.get(groupPosition).getRoworderid()));
                                        st.bindString(3, String.valueOf(finalOrderNumber));
                                        st.execute();
                                        st.close();
                                        d.dismiss();
                                        // Rebuilds orders from the database and notifies the view,
                                        // so the order just added to a list drops out.
                                        loadData();
                                    }
                                });
                            }
                        });
                        return view;
                    }
                });

                d.addContentView(lv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                d.show();
            }
        });

        // Opens the newest saved cargobook for this order in KPNCargobooksActivity2 and finishes
        // this activity. If the order has no saved cargobook, the id stays 0 and the tap does
        // nothing.
        orderBeginDriveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SQLiteDatabase db = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase();

                int newestKPNCargobookId = 0;

                Cursor c = db.rawQuery("SELECT id FROM kpn_saved_cargobooks WHERE order_id = ? ORDER BY id DESC LIMIT 1", new String[]{String.valueOf(o.getRoworderid())});
                c.moveToFirst();
                Log.wtf("ordertest", "orderId: " + o.getRoworderid());
                Log.wtf("ordertest", "count: " + c.getCount());
                if (c.getCount() > 0) {
                    newestKPNCargobookId = c.getInt(c.getColumnIndex("id"));
                }
                c.close();

                if (newestKPNCargobookId > 0) {

                    Intent i = new Intent(mActivity.getApplicationContext(), KPNCargobooksActivity2.class);

                    i.putExtra("id", newestKPNCargobookId);

                    mActivity.startActivity(i);
                    mActivity.finish();
                }

            }
        });

        // Closing is refused while any cargobook for the order is still open (state=0). Otherwise
        // the user confirms, and the order is sent with status "E", marked closed locally and
        // removed from the list.
        orderCloseOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Cursor openCargobooks = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE order_id=? AND state=0", new String[]{String.valueOf(o.getRoworderid())});
                int openCount = openCargobooks.getCount();
                openCargobooks.close();
                if (openCount > 0) {
                    ApeAndroid.showDialogOk(mActivity.getString(R.string.open_cargobook), mActivity.getString(R.string.open_cargobook_exist_message), mActivity);
                    return;
                }

                ApeAndroid.showDialog2Input(mActivity.getString(R.string.close_order), mActivity.getString(R.string.close_order_confirmation_msg), mActivity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                        String orderComment = "";

                        // The driver comment from the order's newest cargobook goes with the
                        // status update. It stays empty when the order has no cargobook.
                        Cursor c1 = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().rawQuery("SELECT comment_driver FROM kpn_saved_cargobooks WHERE order_id = ? ORDER BY id DESC LIMIT 1", new String[]{String.valueOf(o.getRoworderid())});
                        if (c1.getCount() > 0 && c1.moveToFirst()) {
                            orderComment = c1.getString(c1.getColumnIndex("comment_driver"));
                        }
                        c1.close();

                        AppGlobals.Comm(mActivity.getApplicationContext()).updateOrderStatus(String.valueOf(o.getRoworderid()), "E", orderComment);
                        // orderClosed=1 keeps the order out of every later loadData result.
                        db.execSQL("UPDATE orderRow SET orderClosed=1 WHERE rowOrderId=?", new String[]{String.valueOf(o.getRoworderid())});
                        log.debug("Updated order " + o.getRoworderid() + " state to closed.");
                        // Removes the entry at the position this panel was bound for, without
                        // reloading from the database.
                        orders.remove(groupPosition);

                        // Collapses every group before the refresh, so after the removal the list
                        // is redrawn with all panels closed.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                for (int j = 0; j < getGroupCount(); j++) {
                                    mList.collapseGroup(j);
                                }

                                notifyDataSetChanged();
                            }
                        });

                    }
                });
            }
        });

        // Abandoning is refused when the order's cargobooks already have saved travels. Otherwise
        // the user confirms, and the order is sent with status "Z".
        orderAbandonOrderButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Cursor c = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().rawQuery("SELECT COUNT(*) FROM kpn_saved_travels kst JOIN kpn_saved_cargobooks ksc ON ksc.cargobook_id=kst.cargobook_id AND ksc.order_id=?" +
                                "WHERE kst.cargobook_id=ksc.cargobook_id",

                        new String[]{String.valueOf(o.getRoworderid())});
                c.moveToFirst();

                Log.wtf("travels", "count: " + c.getInt(0));

                if (c.getInt(0) > 0) {
                    ApeAndroid.showDialogOk(mActivity.getString(R.string.abandon_order), mActivity.getString(R.string.cant_abandon_order_msg), mActivity);
                } else {
                    ApeAndroid.showDialog2Input(mActivity.getString(R.string.abandon_order), mActivity.getString(R.string.abandon_order_confirmation_msg), mActivity, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // After the status update, each open cargobook is reported finished to
                            // the server and all of the order's cargobooks are set to state 1.
                            // Then the order is closed locally and removed, as in the close
                            // action.
                            AppGlobals.Comm(mActivity.getApplicationContext()).updateOrderStatus(String.valueOf(o.getRoworderid()), "Z", "");

                            Cursor modCargobook = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE order_id=? AND state=0", new String[]{String.valueOf(o.getRoworderid())});
                            modCargobook.moveToFirst();

                            while (!modCargobook.isAfterLast()) {
                                AppGlobals.Comm(mActivity.getApplicationContext()).sendCargobookFinishedToServer(modCargobook.getString(modCargobook.getColumnIndex("cargobook_id")), "");
                                modCargobook.moveToNext();
                            }
                            modCargobook.close();

                            AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET state=1 WHERE order_id=?", new String[]{String.valueOf(o.getRoworderid())});

                            db.execSQL("UPDATE orderRow SET orderClosed=1 WHERE rowOrderId=?", new String[]{String.valueOf(o.getRoworderid())});
                            log.debug("Updated order " + o.getRoworderid() + " state to rejected.");
                            orders.remove(groupPosition);

                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    for (int j = 0; j < getGroupCount(); j++) {
                                        mList.collapseGroup(j);
                                    }

                                    notifyDataSetChanged();
                                }
                            });

                        }
                    });
                }

                // The count was already read above, so the cursor is closed whether or not a
                // dialog was shown.
                c.close();
            }
        });

        // This field shows the current time when the panel is drawn, not a time stored on the
        // order.
        orderTime.setText(ApeFormat.dateTimeFormat().format(new Date()));
        orderDeliveryTime.setText(ApeFormat.dateTimeFormat().format(o.getRowDeliveryTime()));
        orderTargetTextView.setText(o.getRowdeliveryaddress());
        // The target text is the delivery address, then address2 and the phone number, each on its
        // own line. A newline is added only if text already precedes it. For example, with an
        // empty address and phone "040" the result is just "040".
        if (!o.getRowdeliveryaddress2().trim().isEmpty()) {
            if (!orderTargetTextView.getText().toString().trim().isEmpty())
                orderTargetTextView.append("\n");
            orderTargetTextView.append(o.getRowdeliveryaddress2().trim());
        }
        if (!o.getRowphonenumber().trim().isEmpty()) {
            if (!orderTargetTextView.getText().toString().trim().isEmpty())
                orderTargetTextView.append("\n");
            orderTargetTextView.append(o.getRowphonenumber().trim());
        }
        orderCustomer.setText(String.format("%s %s", String.valueOf(o.getRowcustomer()), o.getRowcustomername()));
        orderWorkSite.setText(String.format("%s %s", o.getRowworksiteid(), o.getRowworksitename()));
        orderReference.setText(o.getRowreferencenumber());

        // A recycled convertView may still hold another order's product rows, so the table is
        // cleared before rows are added.
        table.removeAllViews();

        // Null billing parts become empty strings, so a missing part gives a leading or trailing
        // space, not "null".
        orderBillingAddress.setText(String.format("%s %s", o.getRowbillingaddress() != null ? o.getRowbillingaddress() : "", o.getRowbillingaddress2() != null ? o.getRowbillingaddress2() : ""));

        // Adds one table row per product. The pile name is looked up by KasaTunnus2 and left blank
        // when no montut row matches.
        for (int i = 0; i < o.getRowProducts().size(); i++) {

            TableRow trow = (TableRow) View.inflate(mActivity, R.layout.row_new_order_product, null);
            TextView prod = (TextView) trow.findViewById(R.id.row_new_order_product_product);
            TextView pile = (TextView) trow.findViewById(R.id.row_new_order_product_monttu);
            TextView amount = (TextView) trow.findViewById(R.id.row_new_order_product_amount);
            TextView unit = (TextView) trow.findViewById(R.id.row_new_order_product_unit);

            prod.setText(o.getRowProducts().get(i).getOrderProductName());

            Cursor pilesCursor = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{o.getRowProducts().get(i).getOrderPileId()});
            String pileName = "";
            if (pilesCursor.moveToFirst() && pilesCursor.getCount() > 0) {
                pileName = pilesCursor.getString(0);
            }
            pilesCursor.close();

            pile.setText(pileName);
            amount.setText(String.valueOf(o.getRowProducts().get(i).getOrderAmount()));
            // The unit price is shown only when it is non-empty and the session's
            // PrivilegesBitField starts with "1". For example, amount 12.0, price "8.50" and unit
            // "t" give "12.0\n8.50" and "t\n€/t".
            if (!o.getRowProducts().get(i).getOrderUnitPrice().isEmpty() && AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().PrivilegesBitField.startsWith("1")) {
                amount.setText(amount.getText().toString() + "\n" + o.getRowProducts().get(i).getOrderUnitPrice());
            }
            unit.setText(o.getRowProducts().get(i).getOrderUnit());
            if (!o.getRowProducts().get(i).getOrderUnitPrice().isEmpty() && AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().PrivilegesBitField.startsWith("1")) {
                unit.setText(unit.getText().toString() + "\n€/" + o.getRowProducts().get(i).getOrderUnit());
            }

            table.addView(trow);
        }

        orderComment.setText(o.getRowinfo());

        // Final copy so the OK handler can add the new product's row to this panel's table.
        final TableLayout finalTable = table;
        // Opens a modal dialog to choose a product type, pile, quality, amount and price, then
        // saves the new product locally and sends it to the server.
        orderAddProductButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Dialog dialog = new Dialog(mActivity);
                dialog.setContentView(R.layout.dialog_new_order_product);
                dialog.setCancelable(false);

                dialog.setTitle(mActivity.getApplicationContext().getString(R.string.add_product));
                ApeUtil.setDialogSizeByScreen(mActivity.getApplicationContext(), dialog, true);

                final TextView spMonttu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_monttu);
                final TableRow monttuRow = (TableRow) dialog.findViewById(R.id.dialog_new_order_monttu_row);
                final TextView spLaatu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_product);
                final TextView spProdType = (TextView) dialog.findViewById(R.id.dialog_new_order_product_type);
                Button btCancel = (Button) dialog.findViewById(R.id.dialog_new_order_product_cancel);
                Button btOk = (Button) dialog.findViewById(R.id.dialog_new_order_product_ok);
                final EditText tvAmount = (EditText) dialog.findViewById(R.id.dialog_new_order_product_amount);
                final TextView laatu_unit = (TextView) dialog.findViewById(R.id.dialog_new_order_product_laatu_unit);
                final Spinner spinner = (Spinner) dialog.findViewById(R.id.dialog_new_order_product_laatu_spinner);
                final EditText a_price = (EditText) dialog.findViewById(R.id.dialog_new_order_product_aprice);

                // Clears text and tags so the OK check sees no earlier pile or quality. The tags,
                // not the texts, are what the check reads.
                spMonttu.setText("");
                spMonttu.setTag(null);
                spLaatu.setText("");
                spLaatu.setTag(null);
                tvAmount.setText("");
                a_price.setText("");
                laatu_unit.setText("");


                btCancel.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });

                ((NapapiiriOrdersActivity) mActivity).bindProductTypeView(spProdType, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView textView, String s, String s1) {
                        // The chosen type's name and id are saved to preferences, and the code at
                        // the end of this handler uses them to preset the type next time.
                        AppGlobals.appPrefs.edit().putString("selectedProductTypeName", s1).apply();
                        AppGlobals.appPrefs.edit().putInt("selectedProductTypeId", Integer.parseInt(s)).apply();


                        // Type 1 shows the pile row and links the pile and quality pickers.
                        // Picking a pile clears the quality and limits qualities to that pile;
                        // picking a quality clears the pile and limits piles to that quality. Any
                        // other type hides the pile row and lists the qualities of group s.
                        if (Integer.parseInt(s) == 1) {
                            // Jos on paalu, lisataan aina monttu-rivi
                            monttuRow.setVisibility(View.VISIBLE);

                            ((NapapiiriOrdersActivity) mActivity).bindMontutListViewAll(spMonttu, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView textView, String s, String s1) {
                                    spLaatu.setTag(null);
                                    spLaatu.setText("");
                                    laatu_unit.setText("");
                                    ((NapapiiriOrdersActivity) mActivity).bindLaatuListView(spLaatu, s, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                                        @Override
                                        public void itemSelected(TextView textView, String s, String s1) {
                                            // Each quality pick sets the unit label and spinner
                                            // through Product.bindProductSelectionLogic and stores
                                            // its returned driving product in ajotuote.
                                            ajotuote = Product.bindProductSelectionLogic(mActivity, s, laatu_unit, spinner);
                                        }
                                    });
                                }
                            });

                            ((NapapiiriOrdersActivity) mActivity).bindLaatuListViewAll(spLaatu, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView textView, String s, String s1) {
                                    spMonttu.setTag(null);
                                    spMonttu.setText("");
                                    Log.d("testiii", "selected: " + s);
                                    ((NapapiiriOrdersActivity) mActivity).bindMontutListView(spMonttu, s);

                                    ajotuote = Product.bindProductSelectionLogic(mActivity, s, laatu_unit, spinner);
                                }
                            });

                        } else {

                            //Kaikki muut kuin paalut
                            monttuRow.setVisibility(View.GONE);
                            ((NapapiiriOrdersActivity) mActivity).bindLaatuListViewByGroup(spLaatu, s, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView textView, String s, String s1) {
                                    ajotuote = Product.bindProductSelectionLogic(mActivity, s, laatu_unit, spinner);
                                }
                            });
                        }

                        // Any type change clears both selections, so a pile or quality chosen
                        // under the earlier type cannot be submitted.
                        spMonttu.setTag(null);
                        spMonttu.setText("");
                        spLaatu.setTag(null);
                        spLaatu.setText("");
                    }
                });

                btOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Rejects the form when no quality is chosen, or when no pile is chosen
                        // and ajotuote is 0. Any other ajotuote value lets the product be saved
                        // without a pile.
                        if ((spMonttu.getTag() == null && ajotuote == 0) || spLaatu.getTag() == null) {
                            Toast.makeText(mActivity, "Aseta tarvittavat tiedot!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The new row number is MAX(orderRowId)+1 for this order. With no products
                        // MAX is NULL and getInt gives 0, so counter is 1; with a maximum of 3 it
                        // is 4.
                        Cursor cursor = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().rawQuery("SELECT MAX(orderRowId) FROM orderProducts WHERE orderId=?", new String[]{String.valueOf(o.getRoworderid())});
                        cursor.moveToFirst();
                        int counter = 1;
                        if (cursor.getCount() > 0) {
                            counter += cursor.getInt(0);
                        }
                        cursor.close();

                        boolean isBulkGoods = false;
                        // A quality listed in waste_products is handled as a waste product and
                        // uses the waste unit list.
                        Cursor c = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().rawQuery("SELECT * FROM waste_products WHERE product_id=?", new String[]{String.valueOf(spLaatu.getTag())});
                        if (c.getCount() > 0) {
                            isBulkGoods = true;
                        }
                        c.close();

                        // Spinner position 0 counts as no unit chosen, so a waste product with the
                        // unit spinner showing must have another entry selected.
                        if (isBulkGoods && spinner.getVisibility() == View.VISIBLE && spinner.getSelectedItemPosition() == 0) {
                            Toast.makeText(mActivity, "Aseta jätetuotteen yksikkö!", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The unit comes from the spinner when it is visible, taken by position
                        // from PRODUCT_UNITS_WASTE or PRODUCT_UNITS; otherwise it is the unit
                        // label's text. A blank amount falls back to the field's hint parsed as a
                        // double. The status is "K" and the pile is the pile tag, or "" when none
                        // is chosen.
                        OrderProduct p = new OrderProduct("", o.getRoworderid(), counter, "K", Integer.parseInt(String.valueOf(spLaatu.getTag())), ajotuote,
                                spinner.getVisibility() == View.VISIBLE ? (isBulkGoods ? KPNCargobooksActivity2.PRODUCT_UNITS_WASTE.get(spinner.getSelectedItemPosition()) : KPNCargobooksActivity2.PRODUCT_UNITS.get(spinner.getSelectedItemPosition())) : laatu_unit.getText().toString(),
                                tvAmount.getText().toString().trim().isEmpty() ? Double.parseDouble(tvAmount.getHint().toString()) : Double.parseDouble(tvAmount.getText().toString()),
                                0,
                                spMonttu.getTag() == null ? "" : String.valueOf(spMonttu.getTag()), new Date(), new Date(), "A", spLaatu.getText().toString(), "", "", new Date(), 0, 0, "", 0, isBulkGoods, "", "", a_price.getText().toString());

                        // A duplicate of a product already on the order stops here, before
                        // anything is shown, stored or sent.
                        if (p.alreadyAdded(o.getRowProducts())) {
                            ApeAndroid.showDialogOk("Tuotetta ei lisätty", "Tuote on jo aiemmin lisätty tilaukseen!", mActivity);
                            return;
                        }

                        Log.wtf("xmltest", "orderproduct: " + p.toXML());

                        // The new row is drawn like the bound rows but without the unit-price
                        // lines.
                        TableRow trow = (TableRow) View.inflate(mActivity, R.layout.row_new_order_product, null);
                        TextView prod = (TextView) trow.findViewById(R.id.row_new_order_product_product);
                        TextView pile = (TextView) trow.findViewById(R.id.row_new_order_product_monttu);
                        TextView amount = (TextView) trow.findViewById(R.id.row_new_order_product_amount);
                        TextView unit = (TextView) trow.findViewById(R.id.row_new_order_product_unit);

                        prod.setText(p.getOrderProductName());

                        Cursor pilesCursor = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{p.getOrderPileId()});
                        String pileName = "";
                        if (pilesCursor.moveToFirst() && pilesCursor.getCount() > 0) {
                            pileName = pilesCursor.getString(0);
                        }
                        pilesCursor.close();

                        pile.setText(pileName);
                        amount.setText(String.valueOf(p.getOrderAmount()));
                        unit.setText(p.getOrderUnit());

                        // The product goes into the in-memory order and the visible table before
                        // it is stored, so it shows without a reload.
                        o.getRowProducts().add(p);
                        finalTable.addView(trow);

                        Log.wtf("countertest", "counter: " + counter);

                        // orderKey is stored empty and orderRowId gets counter. The twenty bind
                        // indexes follow the column order in this statement.
                        SQLiteStatement st = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().compileStatement("INSERT INTO orderProducts (orderKey,orderId,orderType,orderProduct,orderDrivingProduct,orderUnit,orderAmount,orderDeliveryAmount,orderPileId,orderStatus,orderProductName,orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount,orderUnitPrice,orderDiscount,orderRowId, a_price_driver)" +
                                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                        st.bindString(1, "");
                        st.bindLong(2, p.getOrderId());
                        st.bindString(3, p.getOrderType());
                        st.bindLong(4, p.getOrderProduct());
                        st.bindLong(5, p.getOrderDrivingProduct());
                        st.bindString(6, p.getOrderUnit());
                        st.bindDouble(7, p.getOrderAmount());
                        st.bindDouble(8, p.getOrderDeliveryAmount());
                        st.bindString(9, p.getOrderPileId());
                        st.bindString(10, p.getOrderStatus());
                        st.bindString(11, p.getOrderProductName());
                        st.bindString(12, p.getOrderTakingArea());
                        st.bindString(13, p.getOrderReceipt());
                        st.bindString(14, ApeFormat.sqlDateFormat().format(p.getOrderScaleDate()));
                        st.bindDouble(15, p.getOrderPrice());
                        st.bindDouble(16, p.getOrderPriceAmount());
                        st.bindString(17, p.getOrderUnitPrice());
                        st.bindDouble(18, p.getOrderDiscount());
                        st.bindLong(19, counter);
                        st.bindString(20, p.getAPriceDriver());
                        st.execute();
                        st.close();

                        try {
                            // Sent after the local insert. If the encoding fails, the error is
                            // logged and the local row stays.
                            AppGlobals.Comm(mActivity.getApplicationContext()).sendNewProduct(p, "");
                        } catch (UnsupportedEncodingException e) {
                            log.error("Error sending new product: " + e.getMessage());
                            e.printStackTrace();
                        }

                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                notifyDataSetChanged();
                            }
                        });
                        dialog.dismiss();
                    }
                });
                // The dialog is shown first, and the last used product type is then restored into
                // it.
                dialog.show();

                // Restores the saved type only if its name is non-empty, its id is above 0 and
                // rape_product_group still has that id with a non-empty name. The pickers are then
                // bound the same way as on a manual type pick.
                if (!AppGlobals.appPrefs.getString("selectedProductTypeName", "").isEmpty() && AppGlobals.appPrefs.getInt("selectedProductTypeId", 0) > 0) {
                    Cursor c = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().rawQuery("SELECT id, name FROM rape_product_group WHERE id=?", new String[]{String.valueOf(AppGlobals.appPrefs.getInt("selectedProductTypeId", 0))});
                    if (c.moveToFirst() && c.getCount() > 0 && !c.getString(c.getColumnIndex("name")).isEmpty()) {
                        spProdType.setText(AppGlobals.appPrefs.getString("selectedProductTypeName", ""));
                        spProdType.setTag(AppGlobals.appPrefs.getInt("selectedProductTypeId", 0));

                        if (AppGlobals.appPrefs.getInt("selectedProductTypeId", 0) == 1) {
                            // Jos on paalu, lisataan aina monttu-rivi
                            monttuRow.setVisibility(View.VISIBLE);

                            ((NapapiiriOrdersActivity) mActivity).bindMontutListViewAll(spMonttu, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView textView, String s, String s1) {
                                    spLaatu.setTag(null);
                                    spLaatu.setText("");
                                    laatu_unit.setText("");
                                    ((NapapiiriOrdersActivity) mActivity).bindLaatuListView(spLaatu, s, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                                        @Override
                                        public void itemSelected(TextView textView, String s, String s1) {
                                            ajotuote = Product.bindProductSelectionLogic(mActivity, s, laatu_unit, spinner);
                                        }
                                    });

                                }
                            });

                            ((NapapiiriOrdersActivity) mActivity).bindLaatuListViewAll(spLaatu, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView textView, String s, String s1) {

                                    spMonttu.setTag(null);
                                    spMonttu.setText("");
                                    Log.d("testiii", "selected: " + s);
                                    ((NapapiiriOrdersActivity) mActivity).bindMontutListView(spMonttu, s);

                                    ajotuote = Product.bindProductSelectionLogic(mActivity, s, laatu_unit, spinner);
                                }
                            });


                            // Jos ei ole paalu, otetaan lajin koodi (tag) ja haetaan sen alaiset laadut
                        } else {
                            monttuRow.setVisibility(View.GONE);
                            ((NapapiiriOrdersActivity) mActivity).bindLaatuListViewByGroup(spLaatu, String.valueOf(AppGlobals.appPrefs.getInt("selectedProductTypeId", 0)), new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView textView, String s, String s1) {
                                    ajotuote = Product.bindProductSelectionLogic(mActivity, s, laatu_unit, spinner);
                                }
                            });
                        }
                        // Starts the restored type with no pile or quality selected, as a manual
                        // type pick does.
                        spMonttu.setTag(null);
                        spMonttu.setText("");
                        spLaatu.setTag(null);
                        spLaatu.setText("");
                    }
                    c.close();
                }
            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each order has exactly one child, its detail panel.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return orders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return orders.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Header row for one order: delivery date, customer name and the shown id, using the same id
     * rule as the panel.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final OrderRow o = orders.get(groupPosition);
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.orderlist_group, null);
        }

        TextView orderGroupTimeView = (TextView) convertView.findViewById(R.id.orderlist_group_time);
        TextView orderGroupInfoView = (TextView) convertView.findViewById(R.id.orderlist_group_info);
        TextView orderId = (TextView) convertView.findViewById(R.id.orderlist_group_orderid);

        orderGroupTimeView.setText(ApeFormat.dateFormat().format(o.getRowDeliveryTime()));
        orderGroupInfoView.setText(o.getRowcustomername());

        if (o.getRoworderid() > 10000000) {
            orderId.setText("?");
        } else {
            if (!o.getRowOrderKey().equals(""))
                orderId.setText(String.valueOf(o.getRowOrderKey()));
            else orderId.setText(String.valueOf(o.getRoworderid()));
        }

        // Expanded headers use the brighter background. Theme 1 picks the colors without the _Day
        // suffix, and any other theme picks the _Day variants.
        if (isExpanded)
            convertView.setBackgroundColor(mActivity.getResources().getColor(ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackgroundBright : R.color.apeLVItemBackgroundBright_Day));
        else
            convertView.setBackgroundColor(mActivity.getResources().getColor(ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackground : R.color.apeLVItemBackground_Day));

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable; all interaction goes through the panel's buttons.
        return false;
    }

    /**
     * Rebuilds orders from scratch and notifies the view. loadData is called from the constructor
     * and again after an order is put on a list.
     */
    public void loadData() {
        orders = new ArrayList<OrderRow>();

        // Only unclosed orders for the session car's registration number that are in no list. The
        // join keeps only open (state=0) cargobooks, and an order with several of them comes back
        // once.
        Cursor c = db.rawQuery("SELECT o.*, k.comment_driver FROM orderRow o " +
                "LEFT JOIN kpn_saved_cargobooks k on k.order_id=o.rowOrderId AND k.state=0 " +
                "LEFT JOIN order_lists_orders ol ON o.rowOrderId=ol.order_id " +
                "WHERE o.orderClosed=0 AND o.orderCar=? AND ol.order_id IS NULL " +
                "GROUP BY o.rowOrderId", new String[]{AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().CarRegNumber});
        c.moveToFirst();
        while (!c.isAfterLast()) {
            try {
                // Products are loaded with a separate OrderProduct.loadFromDB call per order.
                // comment_driver is null when the order has no open cargobook, because of the left
                // join.
                final OrderRow o = new OrderRow(
                        c.getString(c.getColumnIndex("rowOrderKey")),
                        c.getInt(c.getColumnIndex("rowOrderId")),
                        c.getInt(c.getColumnIndex("rowCustomer")),
                        c.getString(c.getColumnIndex("rowCustomerName")),
                        c.getString(c.getColumnIndex("rowOrderer")),
                        c.getString(c.getColumnIndex("rowPhoneNumber")),
                        c.getString(c.getColumnIndex("rowBillingAddress")),
                        c.getString(c.getColumnIndex("rowBillingAddress2")),
                        c.getString(c.getColumnIndex("rowStatus")),
                        ApeFormat.sqlDateTimeFormat().parse(c.getString(c.getColumnIndex("rowDeliveryTime"))),
                        c.getString(c.getColumnIndex("rowWorksiteId")),
                        c.getString(c.getColumnIndex("rowWorksiteName")),
                        c.getString(c.getColumnIndex("rowDeliveryAddress")),
                        c.getString(c.getColumnIndex("rowDeliveryAddress2")),
                        c.getDouble(c.getColumnIndex("rowDeliveryLat")),
                        c.getDouble(c.getColumnIndex("rowDeliveryLon")),
                        c.getString(c.getColumnIndex("rowReferenceNumber")),
                        "",
                        c.getString(c.getColumnIndex("rowInfo")),
                        c.getString(c.getColumnIndex("rowNote")),
                        c.getString(c.getColumnIndex("rowPickUpAddress")),
                        c.getString(c.getColumnIndex("rowGoods")),
                        OrderProduct.loadFromDB(c.getString(c.getColumnIndex("rowOrderId")), mActivity.getApplicationContext()),
                        c.getString(c.getColumnIndex("comment_driver")));
                // A row that throws while being read is skipped, for example when rowDeliveryTime
                // cannot be parsed. The loop then goes on to the next row.
                orders.add(o);
            } catch (Exception e) {
                Log.d("testiii", e.getMessage());
            }
            c.moveToNext();
        }
        c.close();

        notifyDataSetChanged();
    }
}
