/*
 * Shows the orders of one order list for the current car as an expandable list and records their
 * loading, unloading, moves and closure. Each group row shows an order with load and unload
 * buttons, or a move button when adding to another list, and its single child shows addresses,
 * products, saved travels and products aboard, with navigation, move, add-product and route-list
 * controls. Eight ArrayLists hold per-order state at the same index as orderList: loadData and
 * insertNewRow append to all of them together, and every move removes that index from all of them.
 * An unload writes a travel row through saveTravelEvent and updates order amounts locally and on
 * the server. updateDistancesAndDurations adds elapsed time and distance to trips with cargo
 * aboard, and closeAll finishes the list once the server confirms.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.kpn.CarType;
import fi.dallatra.ape.kpn.KPNCargobooksActivity2;
import fi.dallatra.ape.models.Product;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Adapter with one group per order and exactly one child per group. All per-order data lives in
 * parallel lists indexed by group position. Any add or remove must touch every list at the same
 * index, or later rows will read another order's cargobook, products or trip.
 */
public class WasteOrderListAdapter extends BaseExpandableListAdapter {

    /**
     * Used as a plain Context and also cast to Activity and NapapiiriWasteOrderListActivity for
     * UI-thread posts, selection binding and closing. The adapter must therefore be created with
     * that activity.
     */
    private final Context mCtx;
    /**
     * Source of the groups. A position in this list is also the index into every other parallel
     * list below.
     */
    private final ArrayList<OrderRow> orderList;
    /**
     * Cargobook for each order, built from kpn_saved_cargobooks. Its id keys the saved travels,
     * the client status calls and the finish messages sent by closeAll.
     */
    private final ArrayList<ApeCargobook> cargobooks;
    /**
     * All product rows of each order as read from the database. addProduct appends to the inner
     * list of its group.
     */
    private final ArrayList<ArrayList<OrderProduct>> products;
    /**
     * Products currently aboard for each order; each inner list is handed to the loading dialog.
     * An unload removes its entry. A non-empty list makes updateDistancesAndDurations run the trip
     * and turns the row yellow.
     */
    private final ArrayList<ArrayList<OrderProduct>> loadedProducts;
    /**
     * Trip record for each order. It is seeded in loadData or insertNewRow with the current time
     * and distance, and updateDistancesAndDurations accumulates into it.
     */
    private final ArrayList<ApeTripData> tripDatas;
    /**
     * Whether time and distance accrue for the order. It is set true on each update while products
     * are aboard and false once the last one is unloaded. The move action is refused while it is
     * true.
     */
    private final ArrayList<Boolean> tripRunning;
    /**
     * Running unloaded total for each order. Any positive value turns a row with nothing aboard
     * green.
     */
    private final ArrayList<Double> unloadedAmounts;
    /**
     * Per-order state of the route-list toggle. It is copied to the waste form when a waste
     * product of that order is unloaded.
     */
    private final ArrayList<Boolean> addToRouteList;
    /**
     * Set by Product.bindProductSelectionLogic whenever a quality is chosen in addProduct, and
     * read by its OK check. It is shared by all add dialogs and starts at -1, a value that also
     * passes the `!= 0` test there.
     */
    int ajotuote = -1;
    private final ExpandableListView orderListview;
    /**
     * Baselines for the deltas in updateDistancesAndDurations. Both are seeded on the first call,
     * so that call adds nothing.
     */
    private Date lastUpdateTime = null;
    private float lastUpdateDistance = 0;
    /**
     * List whose orders are shown. It is used in the load queries, as the source list when an
     * order is moved away and as the list closed by closeAll.
     */
    private String activeListId = "";
    /**
     * Amount of the most recent unload on any order. It is passed to the loading dialog.
     */
    private double lastMassUnloaded = 0;
    /**
     * When true, group rows offer only moving the order to listIdToAddOn, and the load, unload and
     * child action buttons are hidden.
     */
    private final boolean addingToAnotherList;
    private final String listIdToAddOn;
    private final String listNameToAddOn;

    private final Logger log;

    /**
     * Stores the list context and mode, creates the eight empty parallel lists and fills them from
     * the database. log is assigned after loadData runs, so loadData must not use it.
     */
    public WasteOrderListAdapter(Context context, ExpandableListView orderListview, String actvListId, boolean addingToAnotherList, String listIdToAddOn, String listNameToAddon) {
        mCtx = context;
        orderList = new ArrayList<>();
        this.orderListview = orderListview;
        this.activeListId = actvListId;
        this.addingToAnotherList = addingToAnotherList;
        this.listIdToAddOn = listIdToAddOn;
        this.listNameToAddOn = listNameToAddon;
        cargobooks = new ArrayList<>();
        products = new ArrayList<>();
        loadedProducts = new ArrayList<>();
        tripDatas = new ArrayList<>();
        tripRunning = new ArrayList<>();
        unloadedAmounts = new ArrayList<>();
        this.addToRouteList = new ArrayList<>();

        loadData();
        log = Logger.getLogger("KPNCargobooks");
    }

    @Override
    public int getGroupCount() {
        return orderList.size();
    }

    /**
     * Every order has one child, the detail view built by getChildView, so the child position
     * never matters.
     */
    @Override
    public int getChildrenCount(int i) {
        return 1;
    }

    @Override
    public Object getGroup(int i) {
        return orderList.get(i);
    }

    /**
     * The child view is built straight from the group's data, so no child object is returned and
     * every child id is 0.
     */
    @Override
    public Object getChild(int i, int i1) {
        return null;
    }

    /**
     * The order id serves as the group id. loadData skips ids already present, which keeps these
     * ids unique for hasStableIds.
     */
    @Override
    public long getGroupId(int i) {
        return orderList.get(i).getRoworderid();
    }

    @Override
    public long getChildId(int i, int i1) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Builds the header row for order i: customer name, order key or id, trip distance and
     * duration, the load, unload or move buttons, and a background that reflects cargo state.
     * Listeners are set again on each call, so a recycled view acts on the order now at its
     * position.
     */
    @Override
    public View getGroupView(final int i, final boolean b, View view, final ViewGroup viewGroup) {

        final OrderRow order = orderList.get(i);

        View rowView;
        // A recycled view is reused when one is given; otherwise the group layout is inflated.
        if (view == null) {
            rowView = LayoutInflater.from(mCtx).inflate(R.layout.waste_orderlist_group, null);
        } else {
            rowView = view;
        }

        final TextView info = (TextView) rowView.findViewById(R.id.orderlist_group_info);
        final TextView orderId = (TextView) rowView.findViewById(R.id.orderlist_group_orderid);
        final TextView loadButton = (TextView) rowView.findViewById(R.id.orderlist_load_button);
        final TextView unloadButton = (TextView) rowView.findViewById(R.id.orderlist_unload_button);
        final TextView distance = (TextView) rowView.findViewById(R.id.orderlist_distance_tv);
        final TextView duration = (TextView) rowView.findViewById(R.id.orderlist_duration_tv);
        final TextView addToList = (TextView) rowView.findViewById(R.id.orderlist_add_to_another_list_button);

        // In add-to-another-list mode the row gains a move button aimed at listIdToAddOn, and
        // loading and unloading are hidden.
        if (addingToAnotherList)
        {
            addToList.setVisibility(View.VISIBLE);
            addToList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ApeAndroid.showDialog2Input(mCtx.getString(R.string.move_to_another_list), "Siirretäänkö tilaus " + order.getRoworderid() + " listalle " + listNameToAddOn + "?", mCtx, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The new position is one past the highest order_in_list on the target
                            // list. For example, a current maximum of 4 places the order at 5.
                            Cursor cursor11 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT MAX(order_in_list) FROM order_lists_orders WHERE list_id=?", new String[]{listIdToAddOn});
                            int counter=0;
                            if (cursor11.getCount() > 0 && cursor11.moveToFirst()) {
                                counter = cursor11.getInt(0) + 1;
                            }
                            cursor11.close();

                            dialog.dismiss();

                            // Moves the order by rewriting its list_id and position locally, then
                            // reports the move to the server with the old list id, the new list id
                            // and the position.
                            SQLiteStatement stmt = AppGlobals.Database(mCtx).getDatabase().compileStatement("UPDATE order_lists_orders SET list_id=?, order_in_list=? WHERE order_id=? ");
                            stmt.bindString(1, listIdToAddOn);
                            stmt.bindString(2, String.valueOf(counter));
                            stmt.bindString(3, String.valueOf(order.getRoworderid()));
                            stmt.execute();
                            AppGlobals.Comm(mCtx).moveOrderToAnotherList(String.valueOf(order.getRoworderid()), activeListId, listIdToAddOn, String.valueOf(counter));
                            // Finds the order by id rather than by the captured position, then
                            // drops that index from all eight lists so they stay aligned.
                            for (int i=0; i<orderList.size();i++)
                            {
                                if (orderList.get(i).getRoworderid() == order.getRoworderid())
                                {
                                    orderList.remove(i);
                                    tripDatas.remove(i);
                                    tripRunning.remove(i);
                                    cargobooks.remove(i);
                                    products.remove(i);
                                    loadedProducts.remove(i);
                                    unloadedAmounts.remove(i);
                                    addToRouteList.remove(i);
                                    break;
                                }
                            }
                            stmt.close();
                            dialog.dismiss();
                            // Reloads the active list. Orders already shown are skipped by
                            // loadData's id check, so only rows not yet present are appended.
                            loadData();
                            WasteOrderListAdapter.this.notifyDataSetChanged();
                        }
                    });
                }
            });
            loadButton.setVisibility(View.GONE);
            unloadButton.setVisibility(View.GONE);
        }

        // Trip figures are shown once a trip record exists. Distance has one decimal, and duration
        // is formatted by ApeFormat.secondsToHHMM from seconds.
        if (tripDatas.get(i) != null) {
            distance.setText(String.format("%.1f", tripDatas.get(i).drivingKilometers, Locale.US) + " km");
            duration.setText(ApeFormat.secondsToHHMM(tripDatas.get(i).drivingDuration));
        }

        info.setText(order.getRowcustomername());

        // Shows the order key when one is set and falls back to the numeric order id.
        if (!order.getRowOrderKey().equals(""))
            orderId.setText(order.getRowOrderKey());
        else
            orderId.setText(String.valueOf(order.getRoworderid()));

        loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Loading is handed to OrderProduct.showLoadingProduct. It receives this order's
                // cargobook, all products, the list of products aboard, the trip record and the
                // last unloaded mass.
                OrderProduct.showLoadingProduct((Activity) mCtx, cargobooks.get(i), products.get(i), loadedProducts.get(i), order.getRoworderid(), null, order, lastMassUnloaded, tripDatas.get(i));
            }
        });

        unloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unload opens a non-cancellable picker of the products aboard. Client status 5 is
                // reported for the cargobook while the picker is open; a failure to report is only
                // printed.
                final Dialog dialog = new Dialog(mCtx);

                dialog.setContentView(R.layout.dialog_add_product_travel);
                ApeUtil.setDialogSizeByScreen(mCtx, dialog, false);
                dialog.setTitle("Valitse purettava tuote");
                dialog.setCancelable(false);

                try {
                    AppGlobals.Comm(mCtx).setClientStatus(5, cargobooks.get(i).cargobookId);
                } catch (ApeCommException e) {
                    e.printStackTrace();
                }

                Button cancel = (Button) dialog.findViewById(R.id.dialog_add_product_travel_cancel);
                ListView loadingProductsLv = (ListView) dialog.findViewById(R.id.dialog_add_product_travel_listview);

                // Back and outside touches cannot close the picker, so cancelling goes through
                // here and reports status 4 back before dismissing.
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            AppGlobals.Comm(mCtx).setClientStatus(4, cargobooks.get(i).cargobookId);
                        } catch (ApeCommException e) {
                            e.printStackTrace();
                        }
                        dialog.dismiss();
                    }
                });

                // Lists loadedProducts for this order. Positions are indices into that inner list,
                // which the OK handler below shrinks, so counts and rows are read live on each
                // redraw.
                loadingProductsLv.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return loadedProducts.get(i).size();
                    }

                    @Override
                    public Object getItem(int i1) {
                        return loadedProducts.get(i).get(i1);
                    }

                    @Override
                    public long getItemId(int i1) {
                        return i1;
                    }

                    @Override
                    public View getView(final int i1, View view, ViewGroup viewGroup) {
                        View rowView;
                        if (view == null) {
                            rowView = LayoutInflater.from(mCtx).inflate(R.layout.row_new_order_product_large, null);
                        } else {
                            rowView = view;
                        }

                        TextView tvProduct = (TextView) rowView.findViewById(R.id.row_new_order_product_product);
                        TextView tvMonttu = (TextView) rowView.findViewById(R.id.row_new_order_product_monttu);
                        TextView tvAmount = (TextView) rowView.findViewById(R.id.row_new_order_product_amount);

                        tvProduct.setText(loadedProducts.get(i).get(i1).getOrderProductName());

                        // Looks up the pile name in montut by KasaTunnus2. An unknown pile leaves
                        // the column empty.
                        Cursor cursor6 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{loadedProducts.get(i).get(i1).getOrderPileId()});
                        String monttuName = "";
                        if (cursor6.moveToFirst() && cursor6.getCount() > 0) {
                            monttuName = cursor6.getString(0);
                        }
                        cursor6.close();
                        tvMonttu.setText(monttuName);
                        tvAmount.setText(loadedProducts.get(i).get(i1).getOrderDeliveryAmount() + loadedProducts.get(i).get(i1).getOrderUnit());

                        // Only rows with a delivery amount above zero can be unloaded. An unload
                        // sets that amount to 0, so a row in that state only shows a notice.
                        if (loadedProducts.get(i).get(i1).getOrderDeliveryAmount() > 0) {
                            rowView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    final TextView productTv = (TextView) view.findViewById(R.id.row_new_order_product_product);
                                    final TextView monttuTv = (TextView) view.findViewById(R.id.row_new_order_product_monttu);

                                    // Confirmation dialog for one product. Unused controls of the
                                    // shared layout are hidden, the trip distance and duration are
                                    // shown, and the amount is prefilled with the loaded quantity
                                    // and may be edited.
                                    final Dialog dialogedit = new Dialog(mCtx);
                                    dialogedit.setContentView(R.layout.dialog_unload_product);
                                    ApeUtil.setDialogSizeByScreen(mCtx, dialogedit, true);

                                    dialogedit.findViewById(R.id.textView92).setVisibility(View.GONE);
                                    dialogedit.findViewById(R.id.checkBox).setVisibility(View.GONE);
                                    dialogedit.findViewById(R.id.button14).setVisibility(View.GONE);
                                    dialogedit.findViewById(R.id.button15).setVisibility(View.GONE);
                                    dialogedit.findViewById(R.id.button16).setVisibility(View.GONE);
                                    dialogedit.findViewById(R.id.button17).setVisibility(View.GONE);

                                    final TextView title = (TextView) dialogedit.findViewById(R.id.textView17);
                                    final EditText amount = (EditText) dialogedit.findViewById(R.id.editText2);
                                    final EditText info = (EditText) dialogedit.findViewById(R.id.editText3);
                                    Button cancel = (Button) dialogedit.findViewById(R.id.button3);
                                    Button ok = (Button) dialogedit.findViewById(R.id.button4);
                                    final TextView unit = (TextView) dialogedit.findViewById(R.id.textView25);
                                    final TextView kmRange = (TextView) dialogedit.findViewById(R.id.kmRange);
                                    TextView km = (TextView) dialogedit.findViewById(R.id.textView88);
                                    TextView length = (TextView) dialogedit.findViewById(R.id.textView91);

                                    km.setText(mCtx.getString(R.string.driving_distance, String.format("%.3f", tripDatas.get(i).drivingKilometers)));
                                    // Duration appears both as HH:MM and as decimal hours. For
                                    // example, 5400 seconds gives 5400 / 3600 = 1.50.
                                    length.setText(mCtx.getString(R.string.driving_duration, ApeFormat.secondsToHHMM(tripDatas.get(i).drivingDuration), String.format("%.2f", (Float.parseFloat(String.valueOf(tripDatas.get(i).drivingDuration)))/3600f)));

                                    amount.setText(String.valueOf(loadedProducts.get(i).get(i1).getOrderDeliveryAmount()));
                                    unit.setText(loadedProducts.get(i).get(i1).getOrderUnit());
                                    // The title names the product taken from the tapped row's
                                    // text.
                                    title.setText("Puretaanko " + productTv.getText().toString().trim() + "?");
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialogedit.cancel();
                                        }
                                    });

                                    ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            // Rejects text that does not parse as a number, and
                                            // any amount of zero or less. The dialog stays open
                                            // for correction.
                                            double a = 0;
                                            try {
                                                a = Double.valueOf(amount.getText().toString());

                                                if (a <= 0) {
                                                    Toast.makeText(mCtx, "Tarkista määrä!", Toast.LENGTH_SHORT).show();
                                                    return;
                                                }
                                            } catch (Exception e) {
                                                Toast.makeText(mCtx, "Tarkista määrä!", Toast.LENGTH_SHORT).show();
                                                return;
                                            }

                                            try {
                                                // Reports status 4 to end the unloading state before
                                                // the unload is recorded.
                                                AppGlobals.Comm(mCtx).setClientStatus(4, cargobooks.get(i).cargobookId);
                                            } catch (ApeCommException e) {
                                                e.printStackTrace();
                                            }

                                            // The amount was validated above. For example, 2.5 is
                                            // added to this order's unloadedAmounts, becomes
                                            // lastMassUnloaded and is stored as the product's
                                            // unloaded amount, while its delivery amount drops to
                                            // 0.
                                            double amountFront = Double.valueOf(amount.getText().toString());

                                            unloadedAmounts.set(i, unloadedAmounts.get(i) + amountFront);

                                            lastMassUnloaded = amountFront;

                                            loadedProducts.get(i).get(i1).setOrderUnloadedAmount(amountFront);
                                            loadedProducts.get(i).get(i1).setOrderDeliveryAmount(0);

                                            // Copies the product, unit and pile details into the
                                            // trip record so the travel row and events saved next
                                            // describe this unload.
                                            tripDatas.get(i).cargomassType = loadedProducts.get(i).get(i1).getOrderUnit();
                                            tripDatas.get(i).materiaaliId = loadedProducts.get(i).get(i1).getOrderProduct();
                                            tripDatas.get(i).materiaaliIdVaunu = tripDatas.get(i).materiaaliId;

                                            tripDatas.get(i).materialNameFront = loadedProducts.get(i).get(i1).getOrderProductName();
                                            tripDatas.get(i).monttuId = loadedProducts.get(i).get(i1).getOrderPileId();
                                            tripDatas.get(i).monttuName = monttuTv.getText().toString();

                                            tripDatas.get(i).massAmountFront = amountFront;


                                            tripDatas.get(i).comment = info.getText().toString();
                                            // The kmRange text is only logged, not stored.
                                            if (kmRange.getText().toString().trim().length() > 0) {
                                                log.info("KM INFO ADDED BY DRIVER => " + kmRange.getText());
                                            } else {
                                                log.info("KM INFO NOT ADDED BY DRIVER.");
                                            }

                                            Log.wtf("cargobooktest", "tripdata: " + tripDatas.get(i).toString());
                                            // Stores the travel row and sends the events before
                                            // the order amounts are updated.
                                            saveTravelEvent(tripDatas.get(i), cargobooks.get(i));

                                            // Adds to the amount already delivered in the
                                            // database. With 3.0 stored and 2.5 unloaded, the row
                                            // becomes 5.5 with status "D". When no row matches,
                                            // the base is 0.
                                            double currentDeliveredAmount = 0;
                                            Cursor cursor3 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT orderDeliveryAmount FROM orderProducts WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(loadedProducts.get(i).get(i1).getOrderId()), String.valueOf(loadedProducts.get(i).get(i1).getOrder_row_id())});
                                            cursor3.moveToFirst();
                                            if (cursor3.getCount() > 0) {
                                                currentDeliveredAmount = cursor3.getDouble(cursor3.getColumnIndex("orderDeliveryAmount"));
                                            }
                                            cursor3.close();

                                            Log.wtf("ordertest", "unloading orderid: " + loadedProducts.get(i).get(i1).getOrderId() + ", rowId: " + loadedProducts.get(i).get(i1).getOrder_row_id());
                                            // The server update carries only this unload's amount
                                            // and the trip distance, while the local row receives
                                            // the accumulated total.
                                            AppGlobals.Comm(mCtx).updateOrderAmount(String.valueOf(loadedProducts.get(i).get(i1).getOrderId()), String.valueOf(amountFront), String.valueOf(loadedProducts.get(i).get(i1).getOrder_row_id()), info.getText().toString(), tripDatas.get(i).drivingKilometers);

                                            AppGlobals.Database(mCtx).getDatabase().execSQL("UPDATE orderProducts SET orderDeliveryAmount=?, orderStatus=? WHERE orderId=? AND orderRowId=?", new String[]{String.valueOf(currentDeliveredAmount + amountFront), "D", String.valueOf(loadedProducts.get(i).get(i1).getOrderId()), String.valueOf(loadedProducts.get(i).get(i1).getOrder_row_id())});

                                            ((Activity) mCtx).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Both the confirmation and the picker close once
                                                    // the unload is recorded, posted to the UI thread.
                                                    dialogedit.dismiss();
                                                    dialog.dismiss();
                                                }
                                            });

                                            // For a waste product that carries a form, the order's
                                            // route-list choice is copied to the form and the
                                            // waste dialog opens for the unloaded amount.
                                            if (loadedProducts.get(i).get(i1).isWasteProduct() && loadedProducts.get(i).get(i1).getForm() != null) {
                                                // Handle waste unloading
                                                loadedProducts.get(i).get(i1).getForm().setAddToRouteList(addToRouteList.get(i));
                                                new WasteBasicDialog(mCtx, 2, order, loadedProducts.get(i).get(i1).getForm(), loadedProducts.get(i).get(i1), amountFront, tripDatas.get(i));
                                            }

                                            String unloadedProduct = loadedProducts.get(i).get(i1).getOrderProductName() + ";" + ((loadedProducts.get(i).get(i1).getOrderUnit().isEmpty()) ? " " : loadedProducts.get(i).get(i1).getOrderUnit());

                                            // The removal must follow every use of
                                            // loadedProducts.get(i).get(i1) above, since it shifts
                                            // later entries down one position.
                                            loadedProducts.get(i).remove(i1);

                                            // if cargo bay empty => collapse group and stop the trip
                                            if (loadedProducts.get(i).size() == 0) {
                                                orderListview.collapseGroup(i);
                                                tripRunning.set(i, false);
                                            }
                                        }
                                    });
                                    dialogedit.show();
                                }
                            });
                        } else {
                            rowView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Toast.makeText(mCtx, "Tuote jo purettu!", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                        return rowView;
                    }
                });
                dialog.show();
            }
        });

        // An expanded group shows its name and id in bold italic.
        if (b) {
            info.setTypeface(null, Typeface.BOLD_ITALIC);
            orderId.setTypeface(null, Typeface.BOLD_ITALIC);
        } else {
            info.setTypeface(null, Typeface.NORMAL);
            orderId.setTypeface(null, Typeface.NORMAL);
        }

        // Background priority: a yellow tint while anything is aboard, then green once some amount
        // has been unloaded, otherwise the bright or normal list colour depending on expansion. A
        // theme value of 1 picks the first resource of each pair.
        if (loadedProducts.get(i).size() > 0) {
            rowView.setBackgroundColor((ApeUtil.getTheme() == 1) ? mCtx.getResources().getColor(R.color.apeTextYellowTint) : mCtx.getResources().getColor(R.color.apeTextYellowTint_Day));
        } else {
            if (unloadedAmounts.get(i) > 0) {
                rowView.setBackgroundColor((ApeUtil.getTheme() == 1) ? mCtx.getResources().getColor(R.color.button_green) : mCtx.getResources().getColor(R.color.button_green));
            } else {
                if (b) {
                    rowView.setBackgroundColor(mCtx.getResources().getColor((ApeUtil.getTheme() == 1) ? R.color.apeLVItemBackgroundBright : R.color.apeLVItemBackgroundBright_Day));
                } else {
                    rowView.setBackgroundColor(mCtx.getResources().getColor((ApeUtil.getTheme() == 1) ? R.color.apeLVItemBackground : R.color.apeLVItemBackground_Day));
                }
            }
        }
        return rowView;
    }

    /**
     * Builds the detail child of order i: delivery time, address lines, customer, worksite,
     * reference, ordered products, saved travels and products aboard, plus the navigation, move,
     * add-product and route-list controls. The tables are cleared first because a recycled view
     * still holds another order's rows.
     */
    @Override
    public View getChildView(final int i, int i1, boolean b, View view, ViewGroup viewGroup) {

        View rowView;
        if (view == null) {
            final LayoutInflater layoutInflater = (LayoutInflater) mCtx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            rowView = layoutInflater.inflate(R.layout.waste_orderlist_child, null);
        } else {
            rowView = view;
        }

        final OrderRow order = orderList.get(i);

        TextView time = (TextView) rowView.findViewById(R.id.orderchild_time);
        TextView customer = (TextView) rowView.findViewById(R.id.orderchild_customer);
        TextView worksite = (TextView) rowView.findViewById(R.id.orderchild_worksite);
        TableLayout productsTable = (TableLayout) rowView.findViewById(R.id.orderchild_products_table);
        TableLayout drivenTable = (TableLayout) rowView.findViewById(R.id.orderchild_driven_table);
        TableLayout loadedTable = (TableLayout) rowView.findViewById(R.id.wastelist_loaded_table);
        TextView target = (TextView) rowView.findViewById(R.id.orderchild_target);
        TextView comment = (TextView) rowView.findViewById(R.id.orderchild_comment);
        TextView id = (TextView) rowView.findViewById(R.id.orderchild_id);
        TextView reference = (TextView) rowView.findViewById(R.id.orderchild_reference);
        TextView deliveryTime = (TextView) rowView.findViewById(R.id.orderchild_deliverytime);

        TextView showOnMap = (TextView) rowView.findViewById(R.id.orderlist_navi_button);
        final Button addProductButton = (Button) rowView.findViewById(R.id.orderlist_add_product);
        final Button moveToAnotherList = (Button) rowView.findViewById(R.id.orderlist_move_to_another_list);
        final ToggleButton addToRouteListTb = (ToggleButton) rowView.findViewById(R.id.orderlist_add_to_route_list);

        deliveryTime.setText(ApeFormat.dateTimeFormat().format(order.getRowDeliveryTime()));
        target.setText(order.getRowdeliveryaddress());
        // The second address line and the phone number are appended, each on a new line only when
        // text already precedes it, so an empty first line leaves no leading newline.
        if (!order.getRowdeliveryaddress2().trim().isEmpty()) {
            if (!target.getText().toString().trim().isEmpty()) {
                target.append("\n");
            }
            target.append(order.getRowdeliveryaddress2().trim());
        }
        if (!order.getRowphonenumber().trim().isEmpty()) {
            if (!target.getText().toString().trim().isEmpty()) {
                target.append("\n");
            }
            target.append(order.getRowphonenumber().trim());
        }
        customer.setText(order.getRowcustomer() + " " + order.getRowcustomername());
        worksite.setText(order.getRowworksiteid() + " " + order.getRowworksitename());
        reference.setText(order.getRowreferencenumber());

        productsTable.removeAllViews();
        drivenTable.removeAllViews();
        loadedTable.removeAllViews();

        // Add-to-another-list mode hides every child action.
        if (addingToAnotherList)
        {
            addProductButton.setVisibility(View.GONE);
            showOnMap.setVisibility(View.GONE);
            moveToAnotherList.setVisibility(View.GONE);
            addToRouteListTb.setVisibility(View.GONE);
        }

        ArrayList<OrderProduct> orderProducts = products.get(i);

        // The toggle shows only when the first product is a waste product and something is aboard.
        // It reads index 0, so the order needs at least one product. The listener is set before
        // setChecked so that, in a recycled view, the programmatic change writes this order's slot
        // and not the previous order's.
        if (orderProducts.get(0).isWasteProduct() && loadedProducts.get(i).size() > 0) {
            addToRouteListTb.setVisibility(View.VISIBLE);
            addToRouteListTb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    addToRouteList.set(i, b);
                }
            });
            addToRouteListTb.setChecked(addToRouteList.get(i));
        } else {
            addToRouteListTb.setVisibility(View.GONE);
        }

        // Navigation dialog prefilled from the stored delivery address. An empty address is
        // refused with a notice and the dialog stays open.
        showOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog dialog = new Dialog(mCtx);
                dialog.setTitle(mCtx.getString(R.string.navigation));
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.dialog_navigation);
                Button cancelButton = (Button) dialog.findViewById(R.id.dialog_navigation_cancel);
                Button okButton = (Button) dialog.findViewById(R.id.dialog_navigation_ok);
                final EditText address = (EditText) dialog.findViewById(R.id.dialog_navigation_address_edit);

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });

                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String navigationAddress = address.getText().toString();
                        if (navigationAddress.trim().isEmpty()) {
                            Toast.makeText(mCtx, mCtx.getString(R.string.input_navigation_address), Toast.LENGTH_SHORT).show();
                        } else {
                            dialog.dismiss();

                            // Targets the maps app's activity explicitly and checks
                            // resolveActivity first, so a device without it gets a notice instead
                            // of a failed start.
                            Intent intent2 = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + navigationAddress));
                            intent2.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
                            if (intent2.resolveActivity(mCtx.getPackageManager()) != null) {
                                mCtx.startActivity(intent2);
                            } else {
                                Toast.makeText(mCtx, "Navigointisovellusta ei löytynyt!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });

                // Reads both address columns from orderRow and joins them with a space. A missing
                // row leaves the field empty.
                Cursor cursor1 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[]{String.valueOf(order.getRoworderid())});
                if (cursor1.moveToFirst()) {
                    address.setText(cursor1.getString(cursor1.getColumnIndex("rowDeliveryAddress")) + " " + cursor1.getString(cursor1.getColumnIndex("rowDeliveryAddress2")));
                } else {
                    address.setText("");
                }
                // Puts the cursor at the end of the prefilled address for editing.
                address.setSelection(address.getText().length());
                cursor1.close();
                dialog.show();
            }
        });

        moveToAnotherList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moving is refused while a trip is running for the order, and a notice explains
                // why.
                if (!tripRunning.get(i)) {

                    final Dialog listDialog = new Dialog(mCtx);
                    listDialog.setTitle(mCtx.getString(R.string.choose_list));

                    ListView listView = new ListView(mCtx);

                    // Unfinished order list the order can be moved to
                    class List {
                        final String listName;
                        final Date listDate;
                        final String listId;

                        public List(String listName, Date listDate, String listId) {
                            this.listName = listName;
                            this.listDate = listDate;
                            this.listId = listId;
                        }
                    }

                    final ArrayList<List> lists = new ArrayList<List>();
                    // Candidates are the unfinished lists for the current car, sorted by date and
                    // then name. The active list is filtered out in the loop below, and a row
                    // whose date fails to parse is skipped.
                    Cursor cursor5 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT * FROM order_lists WHERE list_finished=0 AND list_car_id=? ORDER BY list_date, list_name ASC", new String[]{String.valueOf(AppGlobals.Comm(mCtx).getSessionInfo().CarId)});
                    cursor5.moveToFirst();
                    if (cursor5.getCount() > 0) {
                        while (!cursor5.isAfterLast()) {
                            try {
                                if (!cursor5.getString(cursor5.getColumnIndex("list_id")).equals(activeListId)) {
                                    lists.add(new List(cursor5.getString(cursor5.getColumnIndex("list_name")), ApeFormat.sqlDateFormat().parse(cursor5.getString(cursor5.getColumnIndex("list_date"))), cursor5.getString(cursor5.getColumnIndex("list_id"))));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            cursor5.moveToNext();
                        }
                    }
                    cursor5.close();
                    listView.setAdapter(new BaseAdapter() {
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
                        public View getView(final int i, View view, ViewGroup viewGroup) {
                            if (view == null) {
                                LayoutInflater inflater = LayoutInflater.from(mCtx);
                                view = inflater.inflate(R.layout.item_textview, null);
                            }
                            TextView titleText = (TextView) view;
                            titleText.setText(String.format("%s - %s", lists.get(i).listName, ApeFormat.dateFormat().format(lists.get(i).listDate)));

                            // The target position is computed for each row as it is drawn, one
                            // past the current maximum order_in_list of that list.
                            Cursor cursor = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT MAX(order_in_list) FROM order_lists_orders WHERE list_id=?", new String[]{lists.get(i).listId});
                            int counter = 1;
                            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                                counter = cursor.getInt(0) + 1;
                            }
                            cursor.close();

                            final int finalCounter = counter;
                            view.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    ApeAndroid.showDialog2Input(mCtx.getString(R.string.move_to_another_list), "Siirretäänkö tilaus " + order.getRoworderid() + " listalle " + lists.get(i).listName + "?", mCtx, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Follows the same move steps as the
                                            // add-to-another-list button: local update, server
                                            // notice, then removal by order id from all parallel
                                            // lists. Unlike that path, loadData is not rerun here.
                                            SQLiteStatement stmt = AppGlobals.Database(mCtx).getDatabase().compileStatement("UPDATE order_lists_orders SET list_id=?, order_in_list=? WHERE order_id=? ");
                                            stmt.bindString(1, lists.get(i).listId);
                                            stmt.bindString(2, String.valueOf(finalCounter));
                                            stmt.bindString(3, String.valueOf(order.getRoworderid()));
                                            stmt.execute();
                                            AppGlobals.Comm(mCtx).moveOrderToAnotherList(String.valueOf(order.getRoworderid()), activeListId, lists.get(i).listId, String.valueOf(finalCounter));
                                            for (int j = 0; j < orderList.size(); j++) {
                                                if (orderList.get(j).getRoworderid() == order.getRoworderid()) {
                                                    orderList.remove(j);
                                                    tripDatas.remove(j);
                                                    tripRunning.remove(j);
                                                    cargobooks.remove(j);
                                                    products.remove(j);
                                                    loadedProducts.remove(j);
                                                    unloadedAmounts.remove(j);
                                                    addToRouteList.remove(j);
                                                    break;
                                                }
                                            }
                                            stmt.close();
                                            listDialog.dismiss();
                                            ((Activity) mCtx).runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    WasteOrderListAdapter.this.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                            return view;
                        }
                    });
                    listDialog.addContentView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    ApeUtil.setDialogSizeByScreen(mCtx, listDialog, false);
                    listDialog.show();
                } else {
                    ApeAndroid.showDialogOk(mCtx.getString(R.string.move_to_another_list), mCtx.getString(R.string.cant_move_to_another_list), mCtx);
                }
            }
        });

        // New products go to this order's inner products list and to its products table.
        addProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addProduct(order, productsTable, products.get(i));
            }
        });

        // Lists the ordered products. A unit price and a per-unit line are added only when a price
        // exists and the session's PrivilegesBitField starts with "1".
        for (int k = 0; k < order.getRowProducts().size(); k++) {
            TableRow row = (TableRow) View.inflate(mCtx, R.layout.row_new_order_product2, null);
            TextView product = (TextView) row.findViewById(R.id.row_new_order_product_product);
            TextView amount = (TextView) row.findViewById(R.id.row_new_order_product_amount);
            TextView unit = (TextView) row.findViewById(R.id.row_new_order_product_unit);

            product.setText(order.getRowProducts().get(k).getOrderProductName().trim());
            amount.setText(String.valueOf(order.getRowProducts().get(k).getOrderAmount()));
            if (!order.getRowProducts().get(k).getOrderUnitPrice().isEmpty() && AppGlobals.Comm(mCtx).getSessionInfo().PrivilegesBitField.startsWith("1"))
                amount.setText(amount.getText().toString() + "\n" + order.getRowProducts().get(k).getOrderUnitPrice());
            unit.setText(order.getRowProducts().get(k).getOrderUnit());
            if (!order.getRowProducts().get(k).getOrderUnitPrice().isEmpty() && AppGlobals.Comm(mCtx).getSessionInfo().PrivilegesBitField.startsWith("1"))
                unit.setText(unit.getText().toString() + "\n€/" + order.getRowProducts().get(k).getOrderUnit());
            productsTable.addView(row);
        }

        // The driven table lists the saved travels of this order's cargobook, with amounts to two
        // decimals and the stored mass type as unit.
        Cursor cursor = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=?", new String[]{cargobooks.get(i).cargobookId});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            TableRow row = (TableRow) View.inflate(mCtx, R.layout.row_new_order_product2, null);
            row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            row.setGravity(Gravity.RIGHT);
            TextView product = (TextView) row.findViewById(R.id.row_new_order_product_product);
            TextView amount = (TextView) row.findViewById(R.id.row_new_order_product_amount);
            TextView unit = (TextView) row.findViewById(R.id.row_new_order_product_unit);
            product.setText(cursor.getString(cursor.getColumnIndex("product_name_front")));
            amount.setText(String.format("%.2f", cursor.getDouble(cursor.getColumnIndex("amount_front"))));
            unit.setText(cursor.getString(cursor.getColumnIndex("travels_mass_type")));
            drivenTable.addView(row);
            cursor.moveToNext();
        }
        cursor.close();

        // The loaded table shows each product aboard with its current delivery amount.
        for (int z = 0; z < loadedProducts.get(i).size(); z++) {
            TableRow row2 = (TableRow) View.inflate(mCtx, R.layout.row_new_order_product2, null);
            row2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            row2.setGravity(Gravity.RIGHT);
            TextView product2 = (TextView) row2.findViewById(R.id.row_new_order_product_product);
            TextView amount2 = (TextView) row2.findViewById(R.id.row_new_order_product_amount);
            TextView unit2 = (TextView) row2.findViewById(R.id.row_new_order_product_unit);
            product2.setText(loadedProducts.get(i).get(z).getOrderProductName());
            amount2.setText(String.valueOf(loadedProducts.get(i).get(z).getOrderDeliveryAmount()));
            unit2.setText(loadedProducts.get(i).get(z).getOrderUnit());
            loadedTable.addView(row2);
        }

        // Uses the same key-or-id rule as the group header.
        if (!order.getRowOrderKey().equals(""))
            id.setText(String.valueOf(order.getRowOrderKey()));
        else
            id.setText(String.valueOf(order.getRoworderid()));

        comment.setText(order.getRowinfo());

        return rowView;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return false;
    }

    /**
     * Appends each order of the active list for the current car in order_in_list order, skipping
     * ids already in orderList, so it can run again after a move. Each new order adds one entry to
     * all eight parallel lists. Orders no longer on the list are not removed here.
     */
    void loadData() {
        Cursor cursor = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT * FROM orderRow o JOIN order_lists_orders ol ON ol.order_id=o.rowOrderId AND ol.list_id=? WHERE o.orderCar=? ORDER BY ol.order_in_list ASC", new String[]{activeListId, AppGlobals.Comm(mCtx).getSessionInfo().CarRegNumber});
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {

            // OrderRow.loadFromDB reads the order with its products. The id check below compares
            // its numeric order id.
            OrderRow order = OrderRow.loadFromDB(cursor.getString(cursor.getColumnIndex("rowOrderId")), cursor.getString(cursor.getColumnIndex("rowOrderKey")), mCtx);

            boolean found = false;
            for (int i = 0; i < orderList.size(); i++) {
                if (orderList.get(i).getRoworderid() == order.getRoworderid()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                orderList.add(order);

                // The starting unloaded total is the sum of the products' delivery amounts. For
                // example, 1.5 and 2.0 give 3.5, so an order that was already delivered shows
                // green.
                double unloaded = 0;

                for (int i = 0; i < order.getRowProducts().size(); i++) {
                    unloaded += order.getRowProducts().get(i).getOrderDeliveryAmount();
                }

                Log.wtf("amounttest", "unloaded for " + order.getRoworderid() + " " + unloaded);
                unloadedAmounts.add(unloaded);

                // The cargobook is built from the saved cargobook for this order and car, joined
                // to its order row.
                Cursor cursor22 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks kpc LEFT JOIN orderRow wo ON kpc.order_id = wo.rowOrderId WHERE kpc.order_id=? AND kpc.car_reg=?", new String[]{String.valueOf(order.getRoworderid()), AppGlobals.Comm(mCtx).getSessionInfo().CarRegNumber});
                ApeCargobook cargobook = new ApeCargobook(AppGlobals.Comm(mCtx).getSessionInfo().CarId, AppGlobals.Comm(mCtx).getSessionInfo().CarRegNumber, cursor22);
                cargobooks.add(cargobook);
                addToRouteList.add(false);
                cursor22.close();

                // Product lists are added in step. The list of products aboard starts empty, so no
                // trip runs yet.
                products.add(OrderProduct.loadFromDB(String.valueOf(order.getRoworderid()), mCtx));
                loadedProducts.add(new ArrayList<OrderProduct>());

                // The trip record starts at the current time and at the current totalDistance, so
                // later deltas count only driving from this point on.
                ApeTripData data = new ApeTripData(cargobook.cargobookId, null, new Date(), ApeLocationService.totalDistance, AppGlobals.Comm(mCtx).getSessionInfo().CarId, AppGlobals.Comm(mCtx).getSessionInfo().ShortUserId, Integer.valueOf(AppGlobals.Comm(mCtx).getSessionInfo().YID), 1);
                data.kuormakirja = 1;
                data.orderId = cargobook.orderId;
                // The row id joins the car id and the current millisecond count as text. For
                // example, car 12 at 1000 ms gives "121000".
                data.rowId = String.valueOf(AppGlobals.Comm(mCtx).getSessionInfo().CarId) + System.currentTimeMillis();
                data.tripStartTime = new Date();
                data.tripStartKilometers = ApeLocationService.totalDistance;
                data.comment = cargobook.commentDriver;
                data.customerId = cargobook.customerId;
                data.carType = CarType.NUPPI4;
                data.cargomassType = cargobook.cargomassType;
                data.materiaaliId = cargobook.materiaaliId;
                data.materiaaliIdVaunu = cargobook.materiaaliId;
                data.tyonumeroId = cargobook.tyonumeroId;
                data.tyonumeroName = order.getRowworksitename();
                data.tyonumeroNameRear = order.getRowworksitename();
                data.loadingDuration = 0;
                data.loadingKilometers = 0;
                data.unloadKilometers = 0;
                data.hourworkDuration = 0;
                data.kuormamaara = 1;
                data.materialNameFront = cargobook.materiaaliNimi;
                data.monttuId = cargobook.monttuId;
                tripDatas.add(data);
                tripRunning.add(false);
            }

            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Adds one order of the active list by id. Database reads happen on the calling thread, while
     * all eight lists are appended inside a single UI-thread Runnable together with the change
     * notice, so the adapter never sees them out of step. The new-order dialog is posted even when
     * the query finds nothing.
     */
    void insertNewRow(String orderId) {

        Log.wtf("insertNewRow", "orderId: " + orderId);

        Cursor cursor = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT * FROM orderRow o JOIN order_lists_orders ol ON ol.order_id=o.rowOrderId AND ol.list_id=? WHERE o.orderCar=? AND o.rowOrderId=?", new String[]{activeListId, AppGlobals.Comm(mCtx).getSessionInfo().CarRegNumber, orderId});

        // When no row is found nothing is added, and the cursor is still closed below.
        if (cursor.moveToFirst() && cursor.getCount() > 0) {

            final OrderRow order = OrderRow.loadFromDB(cursor.getString(cursor.getColumnIndex("rowOrderId")), cursor.getString(cursor.getColumnIndex("rowOrderKey")), mCtx);

            Cursor cursor22 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks kpc LEFT JOIN orderRow wo ON kpc.order_id = wo.rowOrderId WHERE kpc.order_id=? AND kpc.car_reg=?", new String[]{String.valueOf(order.getRoworderid()), AppGlobals.Comm(mCtx).getSessionInfo().CarRegNumber});
            final ApeCargobook cargobook = new ApeCargobook(AppGlobals.Comm(mCtx).getSessionInfo().CarId, AppGlobals.Comm(mCtx).getSessionInfo().CarRegNumber, cursor22);
            cursor22.close();

            final ArrayList<OrderProduct> orderProducts = OrderProduct.loadFromDB(String.valueOf(order.getRoworderid()), mCtx);

            final ApeTripData data = new ApeTripData(cargobook.cargobookId, null, new Date(), ApeLocationService.totalDistance, AppGlobals.Comm(mCtx).getSessionInfo().CarId, AppGlobals.Comm(mCtx).getSessionInfo().ShortUserId, Integer.parseInt(AppGlobals.Comm(mCtx).getSessionInfo().YID), 1);
            data.kuormakirja = 1;
            data.orderId = cargobook.orderId;
            data.rowId = String.valueOf(AppGlobals.Comm(mCtx).getSessionInfo().CarId) + System.currentTimeMillis();
            data.tripStartTime = new Date();
            data.tripStartKilometers = ApeLocationService.totalDistance;
            data.comment = cargobook.commentDriver;
            data.customerId = cargobook.customerId;
            data.carType = CarType.NUPPI4;
            data.cargomassType = cargobook.cargomassType;
            data.materiaaliId = cargobook.materiaaliId;
            data.materiaaliIdVaunu = cargobook.materiaaliId;
            data.tyonumeroId = cargobook.tyonumeroId;
            data.tyonumeroName = order.getRowworksitename();
            data.tyonumeroNameRear = order.getRowworksitename();
            data.loadingDuration = 0;
            data.loadingKilometers = 0;
            data.unloadKilometers = 0;
            data.hourworkDuration = 0;
            data.kuormamaara = 1;
            data.materialNameFront = cargobook.materiaaliNimi;
            data.monttuId = cargobook.monttuId;
            ((Activity) mCtx).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    orderList.add(order);

                    // The order starts at zero unloaded, unlike loadData, which sums the delivery
                    // amounts.
                    unloadedAmounts.add((double) 0);
                    cargobooks.add(cargobook);
                    addToRouteList.add(false);
                    products.add(orderProducts);
                    loadedProducts.add(new ArrayList<OrderProduct>());
                    tripDatas.add(data);
                    tripRunning.add(false);
                    WasteOrderListAdapter.this.notifyDataSetChanged();
                }
            });
        }
        cursor.close();
        ((Activity) mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ApeAndroid.showDialogOk(mCtx.getString(R.string.new_order), mCtx.getString(R.string.new_order_added_to_list), mCtx);
            }
        });
    }

    /**
     * Returns the adapter's own list, so callers see and change the live trip records.
     */
    public ArrayList<ApeTripData> getTripDatas() {
        return tripDatas;
    }

    /**
     * Closes the trip segment for an unload. It zeroes the loading and hourwork durations, stamps
     * the end time and stores a kpn_saved_travels row, then sends the trip event and an XML travel
     * file.
     */
    private void saveTravelEvent(ApeTripData data, ApeCargobook cargobook) {

        data.loadingDuration = 0;
        data.hourworkDuration = 0;
        data.tripEndTime = new Date();

        SQLiteStatement stmt = AppGlobals.Database(mCtx).getDatabase().compileStatement("INSERT INTO kpn_saved_travels(cargobook_id, start_time, end_time, duration, distance, amount_front, amount_rear, car_id, car_reg, drivers_id, drivers_name, car_type, row_id, travels_mass_type, wait_start, wait_end, product_front, product_name_front, product_monttu_id, product_monttu_name, comment)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        stmt.bindString(1, cargobook.cargobookId);
        stmt.bindString(2, ApeFormat.sqlDateTimeFormat().format(data.tripStartTime));
        stmt.bindString(3, ApeFormat.sqlDateTimeFormat().format(data.tripEndTime));
        stmt.bindLong(4, data.drivingDuration);
        stmt.bindDouble(5, data.drivingKilometers);
        stmt.bindDouble(6, data.massAmountFront);
        stmt.bindDouble(7, data.massAmountRear);
        stmt.bindLong(8, AppGlobals.Comm(mCtx).getSessionInfo().CarId);
        stmt.bindString(9, AppGlobals.Comm(mCtx).getSessionInfo().CarRegNumber);
        stmt.bindLong(10, AppGlobals.Comm(mCtx).getSessionInfo().ShortUserId);
        stmt.bindString(11, AppGlobals.Comm(mCtx).getSessionInfo().UserFullname);
        // car_type is stored as 0, and wait_start and wait_end receive the durations that were
        // zeroed above.
        stmt.bindLong(12, 0);
        stmt.bindString(13, data.rowId);
        stmt.bindString(14, data.cargomassType);
        stmt.bindLong(15, data.loadingDuration);
        stmt.bindLong(16, data.hourworkDuration);
        stmt.bindLong(17, data.materiaaliId);
        stmt.bindString(18, data.materialNameFront);
        stmt.bindString(19, data.monttuId);
        stmt.bindString(20, data.monttuName);
        stmt.bindString(21, data.comment);
        stmt.execute();
        stmt.close();
        log.info("Saving cargobook travel");
        log.info(data.toString());
        // Sent before orderId may be replaced with the order key below.
        AppGlobals.Comm(mCtx).KPNsendTravelEvent(data);

        Kuljetustapahtuma kuljetustapahtuma = new Kuljetustapahtuma(); // For generating xml from tripData

        Cursor cursor5 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=? AND row_id=?", new String[]{cargobook.cargobookId, data.rowId});
        cursor5.moveToFirst();
        // When the order has a non-empty rowOrderKey, that key replaces data.orderId for the XML.
        // The change stays on the trip record afterwards.
        Cursor cursor3 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?", new String[]{cargobook.orderId});
        if (cursor3.moveToFirst() && cursor3.getString(0) != null && !cursor3.getString(0).isEmpty()) {
            data.orderId = cursor3.getString(0);
        }
        cursor3.close();
        try {
            AppGlobals.Comm(mCtx).sendTravelsToWestern(kuljetustapahtuma.makeXML(data, mCtx), "kuljetustapahtuma_" + System.currentTimeMillis() + ".sav");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        cursor5.close();
    }

    /**
     * True while any order still has products aboard.
     */
    protected boolean unfinishedUnloadings() {
        for (int i = 0; i < orderList.size(); i++) {
            if (loadedProducts.get(i).size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the time and distance since the previous call to each running trip. For example, 30 s
     * after the last call, with totalDistance up from 12.4 to 12.9, each running trip gains 30 s
     * and 0.5. The baselines advance on every call, whether trips run or not, so idle periods are
     * never counted later.
     */
    public void updateDistancesAndDurations() {

        if (lastUpdateDistance == 0) {
            lastUpdateDistance = ApeLocationService.totalDistance;
        }
        if (lastUpdateTime == null) {
            lastUpdateTime = new Date();
        }

        if (tripDatas != null) {
            for (int i = 0; i < tripDatas.size(); i++) {
                // The trip runs while cargo is aboard: a load starts it, the last unload stops it.
                if (!loadedProducts.get(i).isEmpty()) {
                    tripRunning.set(i, true);
                }
                if (tripRunning.get(i)) {
                    // Elapsed milliseconds are truncated to whole seconds before being added.
                    tripDatas.get(i).drivingDuration += TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - lastUpdateTime.getTime());
                    tripDatas.get(i).drivingKilometers += ApeLocationService.totalDistance - lastUpdateDistance;
                    tripDatas.get(i).tripEndKilometers = ApeLocationService.totalDistance;
                }
            }
        }

        lastUpdateDistance = ApeLocationService.totalDistance;
        lastUpdateTime = new Date();

        ((Activity) mCtx).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WasteOrderListAdapter.this.notifyDataSetChanged();
            }
        });
    }

    /**
     * Finishes the active list. The result handler is registered before the server request, so the
     * reply cannot arrive without a handler. The spinner cannot be cancelled and closes when the
     * result comes.
     */
    protected void closeAll() {
        final ProgressDialog progress = new ProgressDialog(mCtx);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setCancelable(false);
        progress.setTitle(mCtx.getString(R.string.wait_a_moment));
        progress.show();

        AppGlobals.Comm(mCtx).setFinishOrderListHandler(new IApeCommHandler() {
            @Override
            public void handleFinishOrderList(boolean success) {
                progress.cancel();
                // A failure only shows an error. Nothing is marked finished, so the user can try
                // again.
                if (!success) {
                    ((Activity) mCtx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ApeAndroid.showDialogOk(mCtx.getString(R.string.error_title), "Virhe listan päättämisessä, yritä myöhemmin uudelleen.", mCtx);
                        }
                    });
                } else {
                    // On success, marks the list finished. For each cargobook it sets state 1,
                    // reports the cargobook finished, closes its order locally and sets status "E"
                    // on the server, and then the activity is closed.
                    AppGlobals.Database(mCtx).getDatabase().execSQL("UPDATE order_lists SET list_finished=1 WHERE list_id=?", new String[]{activeListId});
                    for (int i = 0; i < cargobooks.size(); i++) {
                        AppGlobals.Database(mCtx).getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET state=1 WHERE cargobook_id=?", new String[]{cargobooks.get(i).cargobookId});
                        AppGlobals.Comm(mCtx).sendCargobookFinishedToServer(cargobooks.get(i).cargobookId, cargobooks.get(i).commentDriver);
                        AppGlobals.Database(mCtx).getDatabase().execSQL("UPDATE orderRow SET orderClosed=1 WHERE rowOrderId=?", new String[]{cargobooks.get(i).orderId});
                        AppGlobals.Comm(mCtx).updateOrderStatus(cargobooks.get(i).orderId, "E", cargobooks.get(i).commentDriver);
                    }
                    ((NapapiiriWasteOrderListActivity) mCtx).close();
                }
            }
        });
        AppGlobals.Comm(mCtx).sendListFinishedToServer(activeListId);
    }

    /**
     * Dialog that adds a product to order. products is the order's inner list from the adapter,
     * and productsTable is the child's table that receives the new row.
     */
    private void addProduct(final OrderRow order, final TableLayout productsTable, final ArrayList<OrderProduct> products) {
        final Dialog dialog = new Dialog(mCtx);
        dialog.setContentView(R.layout.dialog_new_order_product);
        ApeUtil.setDialogSizeByScreen(mCtx, dialog, true);
        dialog.setCancelable(false);
        dialog.setTitle(mCtx.getString(R.string.add_product));

        final TextView spMonttu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_monttu);
        final TableRow tableRowMonttu = (TableRow) dialog.findViewById(R.id.dialog_new_order_monttu_row);
        final TextView spLaatu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_product);
        final TextView spLaatuType = (TextView) dialog.findViewById(R.id.dialog_new_order_product_type);
        Button cancel = (Button) dialog.findViewById(R.id.dialog_new_order_product_cancel);
        Button ok = (Button) dialog.findViewById(R.id.dialog_new_order_product_ok);
        final EditText amount = (EditText) dialog.findViewById(R.id.dialog_new_order_product_amount);
        final TextView unit_tv = (TextView) dialog.findViewById(R.id.dialog_new_order_product_laatu_unit);
        final Spinner unit_spinner = (Spinner) dialog.findViewById(R.id.dialog_new_order_product_laatu_spinner);
        final EditText tvPrice = (EditText) dialog.findViewById(R.id.dialog_new_order_product_aprice);


        // Fields start empty with no tags. The tags hold the selected ids, and the OK check reads
        // them.
        spMonttu.setText("");
        spMonttu.setTag(null);
        spLaatu.setText("");
        spLaatu.setTag(null);
        amount.setText("");
        tvPrice.setText("");
        unit_tv.setText("");

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        ((NapapiiriWasteOrderListActivity) mCtx).bindProductTypeView(spLaatuType, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView tv, String id, String value) {
                // Type id 1 shows the pile row and binds both ways: choosing a pile narrows the
                // qualities to it, and choosing a quality narrows the piles to it. Other types
                // hide the pile row and list the qualities of that group.
                if (Integer.parseInt(id) == 1) {
                    tableRowMonttu.setVisibility(View.VISIBLE);
                    ((NapapiiriWasteOrderListActivity) mCtx).bindMontutListViewAll(spMonttu, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                        @Override
                        public void itemSelected(TextView tv, String id, String value) {
                            spLaatu.setTag(null);
                            spLaatu.setText("");
                            unit_tv.setText("");

                            ((NapapiiriWasteOrderListActivity) mCtx).bindLaatuListView(spLaatu, id, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView tv, String id, String value) {
                                    // The returned value is kept in the shared ajotuote field for
                                    // the OK handler.
                                    ajotuote = Product.bindProductSelectionLogic((Activity) mCtx, id, unit_tv, unit_spinner);
                                }
                            });
                        }
                    });

                    ((NapapiiriWasteOrderListActivity) mCtx).bindLaatuListViewAll(spLaatu, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                        @Override
                        public void itemSelected(TextView tv, String id, String value) {
                            spMonttu.setTag(null);
                            spMonttu.setText("");
                            Log.d("testiii", "selected: " + id);
                            ((NapapiiriWasteOrderListActivity) mCtx).bindMontutListView(spMonttu, id);
                            ajotuote = Product.bindProductSelectionLogic((Activity) mCtx, id, unit_tv, unit_spinner);
                        }
                    });
                } else {
                    tableRowMonttu.setVisibility(View.GONE);
                    ((NapapiiriWasteOrderListActivity) mCtx).bindLaatuListViewByGroup(spLaatu, id, new SQLiteSelectBaseActivity.ISQLiteSelectionListener() {
                        @Override
                        public void itemSelected(TextView tv, String id, String value) {
                            ajotuote = Product.bindProductSelectionLogic((Activity) mCtx, id, unit_tv, unit_spinner);
                        }
                    });
                }
                // Each type change clears the pile and quality selections, so a choice made under
                // the previous type is not kept.
                spMonttu.setTag(null);
                spMonttu.setText("");
                spLaatu.setTag(null);
                spLaatu.setText("");
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requires a quality plus either a pile or a nonzero ajotuote.
                if ((spMonttu.getTag() != null || ajotuote != 0) && spLaatu.getTag() != null) {

                    // The next row id is one past the order's highest orderRowId. For example, a
                    // maximum of 3 gives 4.
                    Cursor cursor33 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT MAX(orderRowId) FROM orderProducts WHERE orderId=?", new String[]{String.valueOf(order.getRoworderid())});
                    cursor33.moveToFirst();
                    int counter = 1;
                    if (cursor33.getCount() > 0) {
                        counter = cursor33.getInt(0) + 1;
                    }
                    cursor33.close();


                    // A product counts as waste when its product_id is in waste_products. A waste
                    // product must have a unit chosen beyond spinner position 0.
                    Cursor cursorWaste = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT * FROM waste_products WHERE product_id=?", new String[]{String.valueOf(spLaatu.getTag())});
                    boolean wasteProduct = false;
                    if (cursorWaste.getCount() > 0) {
                        wasteProduct = true;
                    }
                    cursorWaste.close();

                    if (wasteProduct && unit_spinner.getVisibility() == View.VISIBLE && unit_spinner.getSelectedItemPosition() == 0) {
                        Toast.makeText((Activity) mCtx, "Aseta jätetuotteen yksikkö!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The unit comes from the spinner when it is visible, by position in
                    // PRODUCT_UNITS_WASTE or PRODUCT_UNITS, and otherwise from the unit label. An
                    // empty amount falls back to the field's hint.
                    OrderProduct orderProduct = new OrderProduct("", order.getRoworderid(), counter, "K", Integer.parseInt(String.valueOf(spLaatu.getTag())), ajotuote, (unit_spinner.getVisibility() == View.VISIBLE) ? (wasteProduct ? KPNCargobooksActivity2.PRODUCT_UNITS_WASTE.get(unit_spinner.getSelectedItemPosition()) : KPNCargobooksActivity2.PRODUCT_UNITS.get(unit_spinner.getSelectedItemPosition())) : unit_tv.getText().toString(), (amount.getText().toString().trim().isEmpty() ? Double.parseDouble(amount.getHint().toString()) : Double.parseDouble(amount.getText().toString())), 0, (spMonttu.getTag() != null) ? String.valueOf(spMonttu.getTag()) : "", new Date(), new Date(), "A", spLaatu.getText().toString(), "", "", new Date(), 0, 0, "", 0, wasteProduct, "", "", tvPrice.getText().toString());

                    // A duplicate is refused with a dialog, and the add dialog stays open.
                    if (orderProduct.alreadyAdded(products)) {
                        ApeAndroid.showDialogOk("Tuotetta ei lisätty", "Tuote on jo aiemmin lisätty tilaukseen!", mCtx);
                    } else {
                        Log.wtf("xmltest", "orderproduct: " + orderProduct.toXML());

                        // Uses the row layout with a pile column, unlike the rows built in
                        // getChildView.
                        TableRow row = (TableRow) View.inflate(mCtx, R.layout.row_new_order_product, null);
                        TextView product = (TextView) row.findViewById(R.id.row_new_order_product_product);
                        TextView monttu = (TextView) row.findViewById(R.id.row_new_order_product_monttu);
                        TextView amount = (TextView) row.findViewById(R.id.row_new_order_product_amount);
                        TextView unit_tv = (TextView) row.findViewById(R.id.row_new_order_product_unit);

                        product.setText(orderProduct.getOrderProductName());
                        Cursor cursor6 = AppGlobals.Database(mCtx).getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{orderProduct.getOrderPileId()});
                        String monttuName = "";
                        if (cursor6.moveToFirst() && cursor6.getCount() > 0) {
                            monttuName = cursor6.getString(0);
                        }
                        cursor6.close();
                        monttu.setText(monttuName);
                        amount.setText(String.valueOf(orderProduct.getOrderAmount()));
                        unit_tv.setText(orderProduct.getOrderUnit());

                        // The product is added to the order, to the shown table, to the adapter's
                        // product list and to orderProducts with the computed row id, and is then
                        // sent to the server.
                        order.getRowProducts().add(orderProduct);
                        productsTable.addView(row);
                        products.add(orderProduct);
                        Log.wtf("countertest", "counter: " + counter);
                        SQLiteStatement stmt = AppGlobals.Database(mCtx).getDatabase().compileStatement("INSERT INTO orderProducts (orderKey,orderId,orderType,orderProduct,orderDrivingProduct,orderUnit,orderAmount,orderDeliveryAmount,orderPileId,orderStatus,orderProductName,orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount,orderUnitPrice,orderDiscount,orderRowId,a_price_driver)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                        stmt.bindString(1, "");
                        stmt.bindLong(2, orderProduct.getOrderId());
                        stmt.bindString(3, orderProduct.getOrderType());
                        stmt.bindLong(4, orderProduct.getOrderProduct());
                        stmt.bindLong(5, orderProduct.getOrderDrivingProduct());
                        stmt.bindString(6, orderProduct.getOrderUnit());
                        stmt.bindDouble(7, orderProduct.getOrderAmount());
                        stmt.bindDouble(8, orderProduct.getOrderDeliveryAmount());
                        stmt.bindString(9, orderProduct.getOrderPileId());
                        stmt.bindString(10, orderProduct.getOrderStatus());
                        stmt.bindString(11, orderProduct.getOrderProductName());
                        stmt.bindString(12, orderProduct.getOrderTakingArea());
                        stmt.bindString(13, orderProduct.getOrderReceipt());
                        stmt.bindString(14, ApeFormat.sqlDateFormat().format(orderProduct.getOrderScaleDate()));
                        stmt.bindDouble(15, orderProduct.getOrderPrice());
                        stmt.bindDouble(16, orderProduct.getOrderPriceAmount());
                        stmt.bindString(17, orderProduct.getOrderUnitPrice());
                        stmt.bindDouble(18, orderProduct.getOrderDiscount());
                        stmt.bindLong(19, counter);
                        stmt.bindString(20, orderProduct.getAPriceDriver());
                        stmt.execute();
                        stmt.close();

                        try {

                            // A send failure is logged and does not undo the local insert.
                            AppGlobals.Comm(mCtx).sendNewProduct(orderProduct, "");

                        } catch (UnsupportedEncodingException e) {
                            log.error("Error sending new product: " + e.getMessage());
                            e.printStackTrace();
                        }
                        ((NapapiiriWasteOrderListActivity) mCtx).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WasteOrderListAdapter.this.notifyDataSetChanged();
                            }
                        });

                        // The dialog closes only after a successful add; validation failures and
                        // duplicates leave it open.
                        dialog.dismiss();
                    }
                } else {
                    // A missing quality, or a missing pile together with a zero ajotuote, shows a
                    // notice.
                    Toast.makeText(mCtx, "Aseta tarvittavat tiedot!", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }
}
