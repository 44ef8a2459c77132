/*
 * Shows the orders of one driving list in an expandable list. It also lets the driver add a new
 * order, open the orders screen, pull orders from another unfinished list of the same car, and
 * close the list. Loading rows, distance refreshes, the unloading check and closing all go through
 * WasteOrderListAdapter. The activity routes screen results back to that adapter. After a new
 * order it registers a comm handler, so the id the comm layer assigns inserts the row. After the
 * orders screen, or a nested copy of this screen, it reloads all rows. The chooser dialog reopens
 * this same activity in adding mode for the chosen list, carrying the current list as the target.
 */
package fi.dallatra.ape.order;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

public class NapapiiriWasteOrderListActivity extends SQLiteSelectBaseActivity {

    /**
     * Request code for NewOrderActivity. On return the screen does not reload; it waits for the
     * comm layer to report the new order's id.
     */
    static final int ACTIVITYRESULT_NEW_ORDER = 1;
    /**
     * Request code shared by the orders screen and the nested copy of this screen opened from the
     * chooser. Both lead to a full reload on return.
     */
    static final int ACTIVITYRESULT_ORDERLIST = 2;

    ExpandableListView orderList;
    /**
     * -1 means no group has been expanded yet, so the first expansion collapses nothing.
     */
    private int lastExpandedPosition = -1;
    private Button orderListButton;
    private Button moveFromAnotherList;
    private Button newOrderButton;
    private Button closeListButton;
    private String listName;
    private String listId;
    private WasteOrderListAdapter wasteOrderListAdapter;
    /**
     * Kept so onDestroy can tell whether the comm layer still holds this screen's handler before
     * clearing it.
     */
    private IApeCommHandler orderIdHandler;
    /**
     * True only when this instance was opened from another list's chooser. It hides the list-level
     * buttons and is passed to the adapter with the target list.
     */
    private boolean addingToAnotherList;
    /**
     * Stays empty unless adding mode fills it from the extras, so the adapter gets a value even in
     * normal mode.
     */
    private String listIdToAddOn = "";
    private String listNameToAddOn = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_napapiiri_waste_order_list);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        orderList = findViewById(R.id.waste_orders_listview);
        listName = getIntent().getStringExtra("listName");
        listId = getIntent().getStringExtra("listId");
        addingToAnotherList = getIntent().getBooleanExtra("addingToAnotherList", false);
        newOrderButton = findViewById(R.id.waste_orders_new_order_button);
        newOrderButton.setText(getString(R.string.new_order_to_list, ""));
        orderListButton = findViewById(R.id.waste_orders_orderlist_button);
        closeListButton = findViewById(R.id.waste_orders_close_list_button);
        moveFromAnotherList = findViewById(R.id.waste_orders_order_from_another_list_button);

        // The date extra arrives already formatted; the chooser below formats it with
        // ApeFormat.dateFormat() before passing it.
        setTitle(getIntent().getStringExtra("listName") + " - " + getIntent().getStringExtra("listDate"));

        // In adding mode only the new-order button and the adapter's own row actions remain. The
        // target list's id and name come from the extras the chooser set.
        if (addingToAnotherList) {
            orderListButton.setVisibility(View.GONE);
            moveFromAnotherList.setVisibility(View.GONE);
            closeListButton.setVisibility(View.GONE);
            listIdToAddOn = getIntent().getStringExtra("listIdToAddOn");
            listNameToAddOn = getIntent().getStringExtra("listNameToAddOn");
        }

        wasteOrderListAdapter = new WasteOrderListAdapter(this, orderList, listId, addingToAnotherList, listIdToAddOn, listNameToAddOn);
        orderList.setAdapter(wasteOrderListAdapter);

        // Keep only one group expanded at a time
        orderList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                // Expanding group 3 while group 1 is open collapses 1 and records 3. Re-expanding
                // the recorded group collapses nothing.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    orderList.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;
            }
        });

        orderListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(NapapiiriWasteOrderListActivity.this, NapapiiriOrdersActivity.class);
                intent.putExtra("fromDrivingList", true);
                intent.putExtra("listId", listId);
                startActivityForResult(intent, ACTIVITYRESULT_ORDERLIST);
            }
        });

        moveFromAnotherList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog and its list are built fresh on every click, so the lists shown
                // reflect the database at that moment.
                final Dialog d = new Dialog(NapapiiriWasteOrderListActivity.this);
                d.setTitle(getString(R.string.choose_list));
                ListView listView = new ListView(NapapiiriWasteOrderListActivity.this);

                // Local holder for one chooser row: the name and parsed date to display, and the
                // id to pass on.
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
                SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
                // Only unfinished lists of the session's car, sorted by date and then by name.
                final Cursor result = db.rawQuery("SELECT * FROM order_lists WHERE list_finished=0 AND list_car_id=? ORDER BY list_date, list_name ASC", new String[]{String.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId)});
                result.moveToFirst();
                // An empty cursor skips the loop, leaving the chooser empty.
                if (result.getCount() > 0) {
                    while (!result.isAfterLast()) {
                        try {
                            // The list already shown is left out. A row whose date fails to parse
                            // is skipped with a printed stack trace, and the loop goes on to the
                            // next row.
                            if (!result.getString(result.getColumnIndex("list_id")).equals(listId))
                                lists.add(new List(result.getString(result.getColumnIndex("list_name")), ApeFormat.sqlDateFormat().parse(result.getString(result.getColumnIndex("list_date"))), result.getString(result.getColumnIndex("list_id"))));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        result.moveToNext();
                    }
                }
                // The cursor can be closed here because every needed value has been copied into
                // lists.
                result.close();
                listView.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return lists.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return lists.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        // Every item reports id 0; rows are told apart only by position.
                        return 0;
                    }

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        // A recycled view is reused as is; the inflated layout's root is cast to
                        // TextView.
                        if (convertView == null)
                            convertView = LayoutInflater.from(NapapiiriWasteOrderListActivity.this).inflate(R.layout.item_textview, null);
                        ((TextView) convertView).setText(String.format("%s - %s", lists.get(position).listName, ApeFormat.dateFormat().format(lists.get(position).listDate)));
                        // The listener is set again on each bind, so a recycled view opens the row
                        // it now shows rather than an earlier one.
                        convertView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                // Opens another copy of this screen for the chosen list, with the
                                // current list as the target. It returns under
                                // ACTIVITYRESULT_ORDERLIST, so this list reloads afterwards.
                                Intent i = new Intent(NapapiiriWasteOrderListActivity.this, NapapiiriWasteOrderListActivity.class);
                                i.putExtra("listId", lists.get(position).listId);
                                i.putExtra("listName", lists.get(position).listName);
                                i.putExtra("listDate", ApeFormat.dateFormat().format(lists.get(position).listDate));
                                i.putExtra("addingToAnotherList", true);
                                i.putExtra("listIdToAddOn", listId);
                                i.putExtra("listNameToAddOn", listName);
                                startActivityForResult(i, ACTIVITYRESULT_ORDERLIST);
                            }
                        });
                        return convertView;
                    }
                });
                d.addContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                d.show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up button goes through the same unloading check as the back button.
        if (id == android.R.id.home) {
            close(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        close(null);
    }

    @Override
    public void updateIcons() {
        super.updateIcons();
        // Distances and durations are refreshed only once the adapter exists.
        if (wasteOrderListAdapter != null) {
            wasteOrderListAdapter.updateDistancesAndDurations();
        }
    }

    /**
     * Finishes at once when the adapter reports no unfinished unloadings. Otherwise it asks for
     * confirmation and finishes only from the dialog's listener.
     */
    public void close(View v) {
        if (!wasteOrderListAdapter.unfinishedUnloadings()) {
            finish();
        } else {
            ApeAndroid.showDialog2Input(getString(R.string.ending_unload), getString(R.string.ending_unload_all_not_unloaded), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }
    }

    /**
     * While unloadings are unfinished, only an OK notice is shown. Otherwise, after confirmation,
     * the adapter closes everything and this screen stays open.
     */
    public void closeList(View v) {
        if (wasteOrderListAdapter.unfinishedUnloadings()) {
            ApeAndroid.showDialogOk(getString(R.string.close_list), getString(R.string.cant_close_list_undriven), this);
        } else {
            ApeAndroid.showDialog2Input(getString(R.string.close_list), getString(R.string.close_list_confirmation), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    wasteOrderListAdapter.closeAll();
                }
            });
        }
    }

    /**
     * Finishes without the unloading check that close(View) makes.
     */
    public void close() {
        finish();
    }

    /**
     * The new order screen receives this list's id and name so the order can be tied to it.
     */
    public void launchNewOrder(View v) {
        Intent intent = new Intent(this, NewOrderActivity.class);
        intent.putExtra("listId", listId);
        intent.putExtra("listName", listName);
        startActivityForResult(intent, ACTIVITYRESULT_NEW_ORDER);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not checked. The handler is stored in orderIdHandler so onDestroy can
        // recognise it, and it inserts the row for the id the comm layer reports.
        if (requestCode == ACTIVITYRESULT_NEW_ORDER) {
            AppGlobals.Comm(getApplicationContext()).setUpdateOrderIdHandler(orderIdHandler = new IApeCommHandler() {
                @Override
                public void handleUpdateOrderId(String oldId, final String newId) {
                    wasteOrderListAdapter.insertNewRow(newId);
                }
            });
        } else if (requestCode == ACTIVITYRESULT_ORDERLIST) {
            // Data is reloaded first, then the change notice is posted to the UI thread.
            wasteOrderListAdapter.loadData();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    wasteOrderListAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // The id handler refers to this screen's adapter, so it is released with the screen, while
        // no other screen has set its own.
        ApeComm comm = AppGlobals.Comm(getApplicationContext());
        if (comm.getUpdateOrderIdHandler() == orderIdHandler) comm.setUpdateOrderIdHandler(null);
        super.onDestroy();
    }
}
