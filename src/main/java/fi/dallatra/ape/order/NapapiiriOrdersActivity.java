/*
 * Shows orders in an expandable list that can be limited to one driving list passed in the intent,
 * and offers actions to add orders, reopen closed ones, delete old undelivered rows, and create or
 * pick order lists for the session's car. Two handlers registered on the shared comm object
 * rebuild the list adapter on the UI thread whenever order or western ids change, and onDestroy
 * removes them again. Only one group is open at a time; lastExpandedPosition records it so a
 * rebuilt list can reopen it. A new order list is sent through comm and also stored in the local
 * order_lists table, where the list picker reads it back.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NapapiiriOrdersActivity extends SQLiteSelectBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_western_orders);

        log = LogManager.getLogger("OrdersActivity");

        listview = (ExpandableListView)findViewById(R.id.orderlist_listview);
        // A missing extra counts as false, so a plain start shows the list without a driving list
        // filter.
        fromDrivingList = getIntent().getBooleanExtra("fromDrivingList", false);

        if(fromDrivingList){
            listId = getIntent().getStringExtra("listId");
        }else{
            // An empty string rather than null, so the adapter always receives a string for the
            // list id.
            listId = "";
        }

        adapter = new NapapiiriOrderListAdapter(this, listview, fromDrivingList, listId);
        listview.setAdapter(adapter);


        //Set up updating comm
        AppGlobals.Comm(getApplicationContext()).setUpdateOrderIdHandler(orderIdHandler = new IApeCommHandler() {
            @Override
            public void handleUpdateOrderId(final String id, final String recid) {
                // The comm callback may arrive off the UI thread, so the rebuild is posted with
                // runOnUiThread, which runs it at once when already on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new adapter replaces the old one rather than reloading it, and a new
                        // adapter starts with every group collapsed, so the group last opened is
                        // expanded again on the next line.
                        adapter = new NapapiiriOrderListAdapter(NapapiiriOrdersActivity.this, listview, fromDrivingList, listId);
                        listview.setAdapter(adapter);
                        if(lastExpandedPosition >= 0)listview.expandGroup(lastExpandedPosition);
                    }
                });
            }
        });

        AppGlobals.Comm(getApplicationContext()).setUpdateWesternIdHandler(westernIdHandler = new IApeCommHandler() {
            @Override
            public void handleUpdateWesternId() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter = new NapapiiriOrderListAdapter(NapapiiriOrdersActivity.this, listview, fromDrivingList, listId);
                        listview.setAdapter(adapter);
                        if(lastExpandedPosition >= 0)listview.expandGroup(lastExpandedPosition);
                    }
                });
            }
        });

        listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Keeps a single open group: with group 2 open, expanding group 5 collapses 2 and
                // stores 5. Expanding the stored index again, as the rebuild does, skips the
                // collapse.
                if(lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition){
                    listview.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.menu_orderlist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy(){
        // Released only while still this screen's: a screen started from here may have set its
        // own.
        ApeComm comm = AppGlobals.Comm(getApplicationContext());
        if (comm.getUpdateOrderIdHandler() == orderIdHandler) comm.setUpdateOrderIdHandler(null);
        if (comm.getUpdateWesternIdHandler() == westernIdHandler) comm.setUpdateWesternIdHandler(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        if(item.getItemId() == R.id.action_deleteorders){

            // The cutoff is now minus 24 hours, formatted the same way the delivery times are
            // compared in the query below.
            Calendar checkTime = Calendar.getInstance();
            checkTime.add(Calendar.HOUR, -24);
            String checkTimeString = ApeFormat.sqlDateTimeFormat().format(checkTime.getTime());

            // Selects rows with an order id above the bound 10000000, a delivery time before the
            // cutoff and status N; all three values are passed as strings.
            final Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase()
                    .rawQuery("SELECT * FROM orderrow WHERE rowOrderId > ? AND rowDeliveryTime < ? AND rowStatus = ?", new String[]{"10000000", checkTimeString, "N"});
            // Positions the cursor on its first row so the delete loop below starts there; when
            // there are no rows, the count check closes the cursor straight away.
            c.moveToFirst();

            if(c.getCount() == 0){
                ApeAndroid.showDialogOk(getString(R.string.delete_undelivered_orders), getString(R.string.undelivered_orders_not_found), this);
                c.close();
            }else{

                // The cursor stays open while the dialog is shown, and each button closes it.
                // Confirming deletes the orderrow and orderproducts rows for each order id found.
                ApeAndroid.showDialog2Input(getString(R.string.delete_undelivered_orders),
                        getString(R.string.found_undelivered_orders, c.getCount()),
                        this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each cursor row removes its order from both tables by id; when
                                // an id occurs twice, the second delete simply matches no rows.
                                while(!c.isAfterLast()){
                                    AppGlobals.Database(getApplicationContext()).getDatabase()
                                            .execSQL("DELETE FROM orderrow WHERE rowOrderId=?", new String[]{c.getString(c.getColumnIndex("rowOrderId"))});
                                    AppGlobals.Database(getApplicationContext()).getDatabase()
                                            .execSQL("DELETE FROM orderproducts WHERE orderId=?", new String[]{c.getString(c.getColumnIndex("rowOrderId"))});
                                    c.moveToNext();
                                }
                                // Closing and reloading happen together on the UI thread, and the
                                // adapter reloads its data instead of being replaced, so the open
                                // group is kept.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        c.close();
                                        adapter.loadData();
                                    }
                                });
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                c.close();
                            }
                        });
            }
        }
        return super.onOptionsItemSelected(item);
    }

    public void close(View view){
        finish();
    }

    public void showClosedOrders(View view){
        Intent i = new Intent(this, NapapiiriClosedOrdersActivity.class);
        // The chosen closed order comes back through onActivityResult under this request code.
        startActivityForResult(i, ACTIVITYRESULT_CLOSED_ORDERS);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The list is reloaded whatever the result code, so a cancelled new order still triggers a
        // reload.
        if(requestCode == ACTIVITYRESULT_NEW_ORDER) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.loadData();
                }
            });
        } else if(requestCode == ACTIVITYRESULT_CLOSED_ORDERS) {

            // The closed orders screen returns an OrderRow in the order extra. It opens in
            // NewOrderActivity under the new order code, so returning from that screen reloads the
            // list. An OK result without the extra does nothing.
            if(resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if ((OrderRow) data.getSerializableExtra("order") != null) {
                        OrderRow order = (OrderRow) data.getSerializableExtra("order");
                        Intent i = new Intent(this, NewOrderActivity.class);
                        i.putExtra("order", order);
                        startActivityForResult(i, ACTIVITYRESULT_NEW_ORDER);
                    }
                } else {
                    Toast.makeText(this, "data null!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    public void launchNewOrder(View view){
        startActivityForResult(new Intent(this, NewOrderActivity.class), ACTIVITYRESULT_NEW_ORDER);
    }

    /**
     * Builds a dialog of the session car's unfinished order lists, sorted by date and then name.
     * Tapping one closes the dialog and opens the list editor with the list's id, its name and its
     * date formatted for display.
     */
    public void launchOrderLists(View view){

        final Dialog dialog = new Dialog(this);
        dialog.setTitle(getString(R.string.choose_list));
        ListView displayListView = new ListView(this);

        // One unfinished order list of this car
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

        final Cursor listCursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery(
                "SELECT * FROM order_lists WHERE list_finished=0 AND list_car_id=? ORDER BY list_date, list_name ASC",
                new String[]{String.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId)});

        listCursor.moveToFirst();


        if(listCursor.getCount() > 0){
            while(!listCursor.isAfterLast()){
                // A row whose date fails to parse is left out of the dialog, and its stack trace
                // is printed.
                try {
                    lists.add(new List(
                            listCursor.getString(listCursor.getColumnIndex("list_name")),
                            ApeFormat.sqlDateFormat().parse(listCursor.getString(listCursor.getColumnIndex("list_date"))),
                            listCursor.getString(listCursor.getColumnIndex("list_id"))));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                listCursor.moveToNext();
            }
        }
        listCursor.close();

        displayListView.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {return lists.size();}

            @Override
            public Object getItem(int position) {return lists.get(position);}

            // Every item id is 0; clicks use the captured position instead.
            @Override
            public long getItemId(int position) {return 0;}

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // A recycled row view is reused as it is; the click listener is set again on each
                // bind, so the captured position always matches the text shown.
                if (convertView == null) convertView = LayoutInflater.from(NapapiiriOrdersActivity.this).inflate(R.layout.item_textview, null);

                // The padding values are raw pixels, not density-scaled units.
                convertView.setPadding(5, 10, 5, 10);
                ((TextView) convertView).setText(lists.get(position).listName + " - "
                        + ApeFormat.dateFormat().format(lists.get(position).listDate));
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        Intent intent = new Intent(NapapiiriOrdersActivity.this, NapapiiriWasteOrderListModifyActivity.class);
                        intent.putExtra("listId", lists.get(position).listId);
                        intent.putExtra("listName", lists.get(position).listName);
                        intent.putExtra("listDate", ApeFormat.dateFormat().format(lists.get(position).listDate));

                        startActivity(intent);
                    }
                });
                return convertView;
            }
        });
        dialog.addContentView(displayListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.show();
    }

    /**
     * The dialog cannot be dismissed by back or outside taps, so only Cancel or an OK with a valid
     * name closes it. calendar starts at the current time and holds the chosen date for both the
     * label and the insert.
     */
    public void openNewOrderListDialog(View view){

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_new_order_list);
        dialog.setTitle(getString(R.string.new_order_list));
        dialog.setCancelable(false);

        final Calendar calendar = Calendar.getInstance();

        final EditText listName = (EditText)dialog.findViewById(R.id.dialog_new_order_list_name);
        final Button listDate = (Button)dialog.findViewById(R.id.dialog_new_order_list_date);
        Button cancel = (Button)dialog.findViewById(R.id.dialog_new_order_list_cancel);
        Button ok = (Button)dialog.findViewById(R.id.dialog_new_order_list_ok);
        listDate.setText(ApeFormat.dateFormat().format(new Date()));

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Whitespace-only names are rejected, but the name that is sent and stored keeps
                // its surrounding spaces.
                if(listName.getText().toString().trim().isEmpty()){
                    Toast.makeText(NapapiiriOrdersActivity.this, getString(R.string.input_list_name), Toast.LENGTH_SHORT).show();
                }else{

                    // The id is C, then the car id, then the current milliseconds: car 12 at
                    // millisecond value 5000 gives C125000.
                    String id = "C" + AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId + System.currentTimeMillis();
                    // The list goes to the server first and is then inserted locally with
                    // list_finished 0, so launchOrderLists shows it for the same car.
                    AppGlobals.Comm(getApplicationContext()).sendNewOrderList(listName.getText().toString(), calendar.getTime(), id);

                    SQLiteStatement query = AppGlobals.Database(getApplicationContext()).getDatabase().
                            compileStatement("INSERT INTO order_lists (list_id,list_name,list_car_id,list_date,list_finished) VALUES (?,?,?,?,?)");

                    query.bindString(1, id);
                    query.bindString(2, listName.getText().toString());
                    query.bindLong(3, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
                    query.bindString(4, ApeFormat.sqlDateFormat().format(calendar.getTime()));
                    query.bindLong(5, 0);
                    query.execute();

                    dialog.dismiss();
                }
            }
        });

        listDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePicker = new DatePickerDialog(NapapiiriOrdersActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                                  int dayOfMonth) {

                                // Only year, month and day change, and the time of day stays as it
                                // was when the dialog opened.
                                calendar.set(year, monthOfYear, dayOfMonth);
                                listDate.setText(ApeFormat.dateFormat().format(calendar.getTime()));
                            }
                        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),calendar.get(Calendar.DAY_OF_MONTH));
                datePicker.show();
            }
        });

        dialog.show();
    }

    /**
     * Rebuilds the adapter like the comm handlers do, but it does not expand the last open group
     * again. It can be called from any thread.
     */
    public void loadAdapter(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter = new NapapiiriOrderListAdapter(NapapiiriOrdersActivity.this, listview,
                        fromDrivingList, listId);
                listview.setAdapter(adapter);
            }
        });
    }

    private Logger log;

    private NapapiiriOrderListAdapter adapter;

    /**
     * Request codes that onActivityResult uses to tell the two started screens apart.
     */
    private static final int ACTIVITYRESULT_NEW_ORDER = 1;
    private static final int ACTIVITYRESULT_CLOSED_ORDERS = 2;
    /**
     * Kept so onDestroy can check whether comm still holds these exact handler instances.
     */
    private IApeCommHandler orderIdHandler, westernIdHandler;
    /**
     * -1 means no group has been expanded yet. The value is not reset when the user collapses a
     * group.
     */
    private int lastExpandedPosition = -1;
    private boolean fromDrivingList;
    /**
     * Id of the driving list from the intent, or an empty string when the screen was not started
     * from a driving list.
     */
    private String listId;

    private ExpandableListView listview;
}
