/*
 * Hosts an expandable list backed by NapapiiriClosedOrdersListAdapter, reusing the orders layout
 * but hiding its closed-orders, new-order and order-list controls. Only one group stays expanded
 * at a time, tracked through lastExpandedPosition. The options menu can wipe every row of
 * western_orders, after which the screen finishes with a cancelled result.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class NapapiiriClosedOrdersActivity extends SQLiteSelectBaseActivity  {

    private ExpandableListView listview;
    private NapapiiriClosedOrdersListAdapter adapter;
    private Logger log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_western_orders);

        log = LogManager.getLogger("OrdersActivity");
        this.listview = (ExpandableListView) findViewById(R.id.orderlist_listview);
        this.adapter = new NapapiiriClosedOrdersListAdapter(NapapiiriClosedOrdersActivity.this, this.listview);
        this.listview.setAdapter(this.adapter);

        // Poista turhat näkyvistä
        View closedButton = findViewById(R.id.orderlist_closed_orders_button);
        // INVISIBLE hides these views but keeps their space in the layout, unlike GONE.
        closedButton.setVisibility(View.INVISIBLE);

        View newOrderButton = findViewById(R.id.orderlist_new_order_button);
        newOrderButton.setVisibility(View.INVISIBLE);

        View orderListsText = findViewById(R.id.orderlist_orderlists);
        orderListsText.setVisibility(View.INVISIBLE);

        View orderListsButton = findViewById(R.id.orderlist_new_orderlist_button);
        orderListsButton.setVisibility(View.INVISIBLE);

        listview.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int i) {
                // The previous group is collapsed before the new index is recorded, so opening
                // group 3 while group 1 is open closes group 1. Re-expanding the same group leaves
                // it alone.
                if(lastExpandedPosition != -1 && i != lastExpandedPosition){
                    listview.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = i;
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_orderlist, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * -1 marks that no group has been expanded yet.
     */
    private int lastExpandedPosition = -1;

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    public void launchOrderLists(View v) {

    }

    public void showClosedOrders(View v) {

    }

    public void close(View v) {

        // This is used both as a click handler and from the delete action. The view argument is
        // ignored, so null is accepted.
        setResult(Activity.RESULT_CANCELED);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == R.id.action_deleteorders) {
            // Deletes all rows of the table, not just the ones shown, and then closes. super is
            // still called afterwards for any other handling.
            AppGlobals.Database(getApplicationContext()).getDatabase().execSQL("DELETE FROM western_orders");
            close(null);
        }
        return super.onOptionsItemSelected(item);
    }



}
