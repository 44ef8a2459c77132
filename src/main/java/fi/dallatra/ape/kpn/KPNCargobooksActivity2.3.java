package fi.dallatra.ape.kpn;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.adapters.LoadingRequestAdapter;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Shows a cargobook's travel rows behind customer tabs. Per-trip state sits in maps keyed by
 * selectedTabId, which is compared against the tab buttons' view ids.
 */
public class KPNCargobooksActivity2 extends SQLiteSelectBaseActivity implements LoadingRequestAdapter.ClickListener, LoadingRequestAdapter.DataLoadedListener, LoadingRequestAdapter.RequestSentListener
{
    private Logger log;

    private TableLayout travelsTable;
    private ScrollView scroll;
    private Button endCargobookButton;
    private ImageButton carTypeButton;
    private Button deleteRowButton;
    private EditText comment;
    private OrderRow order;
    private double lastMassUnloaded;
    private TextView durationText;
    private TextView distanceText;

    private float lastUpdateDistance;
    private Date lastUpdateTime;

    private CarType carType;
    private ArrayList<Button> customerTabs;
    private int orderId;
    private ToggleButton pauseToggle;
    ArrayList<OrderProduct> products;
    private TextView worksiteText;
    private final HashMap<Integer, ArrayList<OrderProduct>> loadedProductsMap = new HashMap<>();
    private int state = 0;
    private HashMap<Integer, Boolean> travelStarted = new HashMap<>();
    private HashMap<Integer, Boolean> travelPaused = new HashMap<>();
    private boolean unloading = false;
    private HashMap<Integer, ApeTripData> tripData = new HashMap<>();
    private ApeCargobook apeCargobook = null;
    private int selectedTabId = 0;
    private HashMap<Integer, TableLayout> productsTVs = new HashMap<>();


    /**
     * Adds new travel row to the Activitys layout.
     */
    private void addNewTravelRow(final int cargobookId) {
        log.debug("Add new travel row");

        final TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.kpn_new_travel_row2, null);

        final Button beginButton = (Button) row.findViewById(R.id.kpn_new_travel_begin);
        final TextView beginTime = (TextView) row.findViewById(R.id.kpn_new_travel_begin_time);
        final TextView endTime = (TextView) row.findViewById(R.id.kpn_new_travel_end_time);
        final Button productButton = (Button) row.findViewById(R.id.kpn_new_travel_product_button);
        // Only the newest row's products table stays reachable for each tab, because every new row
        // replaces the entry under the current tab id.
        productsTVs.put(selectedTabId, ((TableLayout) row.findViewById(R.id.kpn_new_travel_product_tv)));
        final Button productUnloadButton = (Button) row.findViewById(R.id.kpn_new_travel_product_unload_button);
        productUnloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProductUnloadDialog();
            }
        });
        final Button productAllUnloadButton = (Button) row.findViewById(R.id.kpn_new_travel_product_all_unloaded_button);
        productAllUnloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // This stays true while the confirmation dialog is open, and both dialog buttons
                // set it back to false.
                unloading = true;
                boolean allZero = true;
                // An empty product list counts as all zero, so the trip then ends without asking.
                // Any product with a delivery amount above zero triggers the confirmation dialog.
                // This expects the tab's list to have been created when the trip began.
                for (int i = 0; i < loadedProductsMap.get(selectedTabId).size(); i++) {
                    if (loadedProductsMap.get(selectedTabId).get(i).getOrderDeliveryAmount() > 0) {
                        allZero = false;
                        break;
                    }
                }
                // Lasti ennen kuin kaikki tuotteet on laitettu miinusnollaan
                if (!allZero) {
                    log.debug("All not unloaded, showing conformation message");
                    ApeAndroid.showDialog2Input(getString(R.string.ending_unload), getString(R.string.ending_unload_all_not_unloaded), KPNCargobooksActivity2.this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            log.debug("Unload done confirmated. Trip ended.");
                            // Tab buttons are matched by view id, so a tab's id must equal the key
                            // used in the per-tab maps.
                            for (int i = 0; i < customerTabs.size(); i++) {
                                if (customerTabs.get(i).getId() == selectedTabId) {
                                    customerTabs.get(i).setBackgroundResource(R.drawable.rounded_red_borders);
                                    break;
                                }
                            }
                            v.setVisibility(View.GONE);
                            productUnloadButton.setVisibility(View.GONE);
                            // The list is emptied in place rather than replaced, so any holder of
                            // the same list object sees it empty too.
                            loadedProductsMap.get(selectedTabId).clear();
                            try {
                                // A failed status update is only printed, and the trip still ends
                                // locally.
                                AppGlobals.Comm(getApplicationContext()).setClientStatus(1, "");
                            } catch (ApeCommException e) {
                                e.printStackTrace();
                            }
                            travelStarted.put(selectedTabId, false);
                            pauseToggle.setChecked(false);
                            pauseToggle.setEnabled(false);

                            if (durationText != null && distanceText != null) {
                                durationText.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));
                                distanceText.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));
                            }

                            stopListeningWeighings();
                            unloading = false;
                            endCargobookButton.setEnabled(true);
                            // On a confirmed end with products still loaded, the delete button
                            // stays disabled. On the all-zero path below, it is enabled again.
                            deleteRowButton.setEnabled(false);
                            carTypeButton.setEnabled(true);
                            // getDrawable(int) and this background change need API 21. On older
                            // devices the ended row keeps its backgrounds.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                beginTime.setBackground(getDrawable(R.drawable.textview_long_click));
                                endTime.setBackground(getDrawable(R.drawable.textview_long_click));
                                distanceText.setBackground(getDrawable(R.drawable.textview_long_click));
                                durationText.setBackground(getDrawable(R.drawable.textview_long_click));
                            }
                            for (int i = 0; i < customerTabs.size(); i++) {
                                customerTabs.get(i).setEnabled(true);
                            }
                            // This must run before addNewTravelRow, because the new row replaces
                            // this tab's products table in productsTVs and the ended trip's
                            // unloaded products would then go into the wrong table.
                            updateLatestTravelsUnloadedProducts(productsTVs.get(selectedTabId), tripData.get(selectedTabId).rowId);
                            // This recursion appends the next empty row for the same cargobook. It
                            // also repoints durationText and distanceText to the new row's views,
                            // so any styling meant for the ended row has to happen above this
                            // line. The tab's trip is now marked not started, so the new row shows
                            // only its begin button.
                            addNewTravelRow(cargobookId);
                            row.setBackgroundResource(R.drawable.textarea_travels);
                            endTime.setVisibility(View.VISIBLE);
                            tripData.get(selectedTabId).tripEndTime = new Date();
                            endTime.setText(ApeFormat.dateTimeNoYearFormat().format(tripData.get(selectedTabId).tripEndTime));
                            v.setVisibility(View.GONE);
                            productButton.setVisibility(View.GONE);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            unloading = false;
                            dialog.cancel();
                        }
                    });
                } else {
                    log.debug("Trip ended.");
                    v.setVisibility(View.GONE);
                    for (int i = 0; i < customerTabs.size(); i++) {
                        if (customerTabs.get(i).getId() == selectedTabId) {
                            customerTabs.get(i).setBackgroundResource(R.drawable.rounded_red_borders);
                            break;
                        }
                    }
                    productUnloadButton.setVisibility(View.GONE);
                    loadedProductsMap.get(selectedTabId).clear();
                    try {
                        AppGlobals.Comm(getApplicationContext()).setClientStatus(1, "");
                    } catch (ApeCommException e) {
                        e.printStackTrace();
                    }
                    travelStarted.put(selectedTabId, false);

                    if (durationText != null && distanceText != null) {
                        durationText.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));
                        distanceText.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));
                    }

                    pauseToggle.setChecked(false);
                    pauseToggle.setEnabled(false);
                    stopListeningWeighings();
                    unloading = false;
                    endCargobookButton.setEnabled(true);
                    deleteRowButton.setEnabled(true);
                    carTypeButton.setEnabled(true);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        beginTime.setBackground(getDrawable(R.drawable.textview_long_click));
                        endTime.setBackground(getDrawable(R.drawable.textview_long_click));
                        distanceText.setBackground(getDrawable(R.drawable.textview_long_click));
                        durationText.setBackground(getDrawable(R.drawable.textview_long_click));
                    }
                    for (int i = 0; i < customerTabs.size(); i++) {
                        customerTabs.get(i).setEnabled(true);
                    }
                    // The same ordering applies here. Update the ended row's products table before
                    // addNewTravelRow overwrites the productsTVs entry for this tab.
                    updateLatestTravelsUnloadedProducts(productsTVs.get(selectedTabId), tripData.get(selectedTabId).rowId);
                    // After this call, durationText and distanceText belong to the fresh row. The
                    // tripData entry is kept, so the end time below still lands on the ended trip.
                    addNewTravelRow(cargobookId);
                    row.setBackgroundResource(R.drawable.textarea_travels);
                    endTime.setVisibility(View.VISIBLE);
                    tripData.get(selectedTabId).tripEndTime = new Date();
                    endTime.setText(ApeFormat.dateTimeNoYearFormat().format(tripData.get(selectedTabId).tripEndTime));
                    v.setVisibility(View.GONE);
                    productButton.setVisibility(View.GONE);
                }
            }
        });
        durationText = (TextView) row.findViewById(R.id.kpn_new_travel_duration);
        distanceText = (TextView) row.findViewById(R.id.kpn_new_travel_distance);
        // This expects a saved cargobook with this id. The first row is read without checking that
        // one exists.
        final Cursor cargobooks = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT order_id FROM kpn_saved_cargobooks WHERE id=?", new String[] {String.valueOf(cargobookId)});
        cargobooks.moveToFirst();
        orderId = cargobooks.getInt(0);
        cargobooks.close();
        Cursor orders = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?", new String[] {String.valueOf(orderId)});
        // If no orderRow matches, order keeps whatever it held before.
        if (orders.moveToFirst()) {
            order = OrderRow.loadFromDB(String.valueOf(orderId), orders.getString(orders.getColumnIndex("rowOrderKey")), getApplicationContext());
        }
        orders.close();

        products = OrderProduct.loadFromDB(String.valueOf(orderId), getApplicationContext());
        Log.wtf("loaded", "products: " + products.toString());
        productButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedTabId is read when the button is clicked, not when the row was built.
                // Every listener in this row therefore acts on whichever tab is selected at that
                // moment.
                OrderProduct.showLoadingProduct(KPNCargobooksActivity2.this, apeCargobook, products, loadedProductsMap.get(selectedTabId), orderId, productsTVs.get(selectedTabId), order, lastMassUnloaded, tripData.get(selectedTabId));
            }
        });
        // When a row is rebuilt for a tab whose trip is already running, the started state is
        // restored from the tab's tripData. An entry must therefore exist for that tab.
        if (travelStarted.containsKey(selectedTabId) && travelStarted.get(selectedTabId)) {
            productUnloadButton.setVisibility(View.VISIBLE);
            productAllUnloadButton.setVisibility(View.VISIBLE);
            productButton.setVisibility(View.VISIBLE);
            beginTime.setVisibility(View.VISIBLE);
            beginTime.setText(ApeFormat.dateTimeNoYearFormat().format(tripData.get(selectedTabId).tripStartTime));
            beginButton.setVisibility(View.GONE);
            endCargobookButton.setEnabled(false);
            carTypeButton.setEnabled(false);
            deleteRowButton.setEnabled(false);
        }
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                productUnloadButton.setVisibility(View.VISIBLE);
                productAllUnloadButton.setVisibility(View.VISIBLE);
                productButton.setVisibility(View.VISIBLE);
                log.debug("Begin trip, changing state to drive");
                for (int i = 0; i < customerTabs.size(); i++) {
                    if (customerTabs.get(i).getId() == selectedTabId) {
                        customerTabs.get(i).setBackgroundResource(R.drawable.rounded_red_borders_driving);
                        break;
                    }
                }
                state = 2;
                try {
                    // Status 4 with the cargobook id is sent on begin, and status 1 with an empty
                    // string is sent on end. A failure is only printed, and the trip starts
                    // anyway.
                    AppGlobals.Comm(getApplicationContext()).setClientStatus(4, apeCargobook.cargobookId);
                } catch (ApeCommException e) {
                    e.printStackTrace();
                }

                lastUpdateDistance = ApeLocationService.totalDistance;
                lastUpdateTime = new Date();
                beginTime.setText(ApeFormat.dateTimeNoYearFormat().format(lastUpdateTime));
                beginTime.setVisibility(View.VISIBLE);
                v.setVisibility(View.GONE);
                endCargobookButton.setEnabled(false);
                carTypeButton.setEnabled(false);
                deleteRowButton.setEnabled(false);

                // Each new trip gets a fresh loaded-products list before weighings start arriving.
                loadedProductsMap.put(selectedTabId, new ArrayList<OrderProduct>());
                travelStarted.put(selectedTabId, true);
                pauseToggle.setEnabled(true);
                travelPaused.put(selectedTabId, false);
                for (int i = 0; i < customerTabs.size(); i++) {
                }

                listenForWeighings();

                ApeTripData tripData = new ApeTripData(apeCargobook.cargobookId, null, new Date(),
                        ApeLocationService.totalDistance,
                        AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId,
                        AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId,
                        Integer.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID),
                        1);

                tripData.kuormakirja = 1;
                tripData.orderId = apeCargobook.orderId;
                // The row id is CarId followed by the current milliseconds, for example CarId 12
                // and millis 5000 give "125000". It is unique only while one car starts at most
                // one trip per millisecond.
                tripData.rowId = String.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId) + System.currentTimeMillis();
                tripData.tripStartTime = lastUpdateTime;
                tripData.tripStartKilometers = ApeLocationService.totalDistance;
                tripData.comment = apeCargobook.commentDriver;
                tripData.customerId = apeCargobook.customerId;
                tripData.carType = carType;
                tripData.cargomassType = apeCargobook.cargomassType;
                tripData.materiaaliId = apeCargobook.materiaaliId;
                tripData.materiaaliIdVaunu = apeCargobook.materiaaliId;
                tripData.tyonumeroId = apeCargobook.tyonumeroId;
                tripData.tyonumeroName = worksiteText.getText().toString();
                tripData.tyonumeroNameRear = worksiteText.getText().toString();
                tripData.loadingDuration = 0L;
                tripData.loadingKilometers = 0f;
                tripData.unloadKilometers = 0f;
                tripData.hourworkDuration = 0L;
                tripData.kuormamaara = 1;
                tripData.materialNameFront = apeCargobook.materiaaliNimi;
                tripData.monttuId = apeCargobook.monttuId;

                // The row is tagged with its trip's rowId so it can be matched to its trip data.
                row.setTag(tripData.rowId);
                // The qualified name is needed because the local tripData shadows the field.
                KPNCargobooksActivity2.this.tripData.put(selectedTabId, tripData);

                log.info("Starting cargobook drive");
                log.info(tripData.toString());
            }
        });
        travelsTable.addView(row);

        // Posting defers the scroll until the new row has been laid out, so the scroll reaches the
        // real bottom.
        scroll.post(new Runnable() {
            @Override
            public void run() {
                scroll.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }
}
