/*
 * Lets the driver reorder the orders of one list by drag and drop and stores the new positions.
 * onCreate loads the list's rows for the session car, ordered by their stored position, into
 * listOrders. The same ArrayList backs the adapter, so each drop edits it directly. Save writes
 * each row's current index as its new position and closes. Cancel closes without writing anything.
 */
package fi.dallatra.ape.order;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;

import java.util.ArrayList;

public class NapapiiriWasteOrderListModifyActivity extends BaseActivity {

    /**
     * Backing list shared with ListAdapter. ArrayAdapter's remove and insert change this list, so
     * a drop reorders it.
     */
    ArrayList<ListOrder> listOrders = new ArrayList<>();
    String listId;
    private ListAdapter adapter = null;
    private Button save;
    private Button cancel;

    /**
     * For [A,B,C], drop(0,2) removes A to give [B,C], then inserts it at 2 to give [B,C,A].
     */
    private final TouchListView.DropListener onDrop = new TouchListView.DropListener() {
        @Override
        public void drop(int from, int to) {
            ListOrder item = adapter.getItem(from);

            adapter.remove(item);
            adapter.insert(item, to);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_napapiiri_waste_order_list_modify);

        listId = getIntent().getStringExtra("listId");

        SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
        // The join keeps only orders placed in this list whose orderCar matches the session car's
        // registration number, sorted by their stored position.
        Cursor result = db.rawQuery("SELECT * FROM orderRow o JOIN order_lists_orders ol ON ol.order_id=o.rowOrderId AND ol.list_id=? WHERE o.orderCar=? ORDER BY ol.order_in_list ASC", new String[]{listId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
        result.moveToFirst();
        // An empty result leaves listOrders empty, and the screen shows an empty list.
        while (!result.isAfterLast()) {
            listOrders.add(new ListOrder(result.getInt(result.getColumnIndex("order_id")), result.getInt(result.getColumnIndex("order_in_list")), result.getString(result.getColumnIndex("rowCustomerName")), result.getString(result.getColumnIndex("rowOrderKey"))));
            result.moveToNext();
        }
        result.close();

        TouchListView listView = findViewById(R.id.touch_listview);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);
        listView.setDropListener(onDrop);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        cancel = findViewById(R.id.button7);
        save = findViewById(R.id.button8);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each order number is taken from the row's position in listOrders, so
                // after a move the values follow the new order.
                for (int i = 0; i < listOrders.size(); i++) {
                    // One statement is compiled and closed per row. Positions are 1-based, so
                    // [B,C,A] stores B=1, C=2, A=3 for this list.
                    SQLiteStatement insertStatement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE order_lists_orders SET order_in_list=? WHERE order_id=? AND list_id=?");
                    insertStatement.bindLong(1, i + 1);
                    insertStatement.bindLong(2, listOrders.get(i).orderId);
                    insertStatement.bindString(3, listId);
                    insertStatement.execute();
                    insertStatement.close();
                }

                finish();
            }
        });
    }

    class ListAdapter extends ArrayAdapter<ListOrder> {
        /**
         * Passing listOrders makes the adapter work on the activity's list instead of a copy.
         */
        ListAdapter() {
            super(NapapiiriWasteOrderListModifyActivity.this, R.layout.adapter_layout, listOrders);
        }

        @Override
        public View getView(int position, View convertView,
                            ViewGroup parent) {

            if (convertView == null) {
                convertView = LayoutInflater.from(NapapiiriWasteOrderListModifyActivity.this).
                        inflate(R.layout.adapter_layout, parent, false);
            }
            // The order number follows the row's current position in the list
            listOrders.get(position).orderInList = position+1;

            TextView label = convertView.findViewById(R.id.label);
            // The label shows orderKey when it is non-null and non-empty, otherwise the numeric
            // order id, followed by the customer name.
            if (listOrders.get(position).orderKey != null && !listOrders.get(position).orderKey.isEmpty())
                label.setText(listOrders.get(position).orderKey + " " + listOrders.get(position).customerName);
            else
                label.setText(listOrders.get(position).orderId + " " + listOrders.get(position).customerName);

            return (convertView);
        }
    }

    class ListOrder {
        int orderId;
        int orderInList;
        String customerName;
        String orderKey;

        public ListOrder(int orderId, int orderInList, String customerName, String orderKey) {
            this.orderId = orderId;
            this.orderInList = orderInList;
            this.customerName = customerName;
            this.orderKey = orderKey;
        }
    }
}
