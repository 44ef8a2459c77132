package fi.dallatra.ape.kpn;

import android.database.Cursor;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.adapters.LoadingRequestAdapter;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.util.ApeFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Shows one customer tab at a time: its saved travels grouped by row, per-product delivered
 * totals, and the running trip's duration, distance and pause state.
 */
public class KPNCargobooksActivity2 extends SQLiteSelectBaseActivity implements LoadingRequestAdapter.ClickListener, LoadingRequestAdapter.DataLoadedListener, LoadingRequestAdapter.RequestSentListener {

    private ArrayList<Button> customerTabs;
    private TextView customerText, worksiteText;
    /**
     * Key is "product;unit", value is the summed amount for the shown cargobook.
     */
    private HashMap<String, Double> deliveredAmounts;
    private TableLayout travelsTable;

    private ToggleButton pauseToggle;

    private TextView distanceText;
    private TextView durationText;
    /**
     * These maps are keyed by tab id, which is the same value passed as customer_id.
     */
    private HashMap<Integer, Boolean> travelStarted = new HashMap<>();
    private HashMap<Integer, Boolean> travelPaused = new HashMap<>();
    private HashMap<Integer, ApeTripData> tripData = new HashMap<>();


    private ApeCargobook apeCargobook = null;
    /**
     * 0 means no tab selected yet; it changes only when updateTable gets a positive id.
     */
    private int selectedTabId = 0;

    private Logger log;

    /**
     * Rebuilds the selected tab's view from the database. With customer_id <= 0 only the tabs and
     * loaded products are refreshed, and the table and toggle are left as they were.
     */
    private void updateTable(int customer_id) {
        Log.wtf("traveltest", "updateTable");

        // A fresh map on every call, so totals never carry over from a previous tab or refresh.
        deliveredAmounts = new HashMap<>();
        updateCustomerTabs();

        if (customer_id > 0) {
            selectedTabId = customer_id;
            // Cargobooks whose order appears in order_lists_orders are excluded (ol.order_id IS
            // NULL). Rows are limited to the session's car registration.
            Cursor cargobooks_cursor = AppGlobals.Database(getApplicationContext()).getDatabase()
                    .rawQuery("SELECT kpc.*, wo.* FROM kpn_saved_cargobooks kpc LEFT JOIN orderRow wo ON kpc.order_id = wo.rowOrderId LEFT JOIN order_lists_orders ol ON ol.order_id = kpc.order_id WHERE id=? AND kpc.car_reg=? AND ol.order_id IS NULL", new String[]{String.valueOf(customer_id), AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
            apeCargobook = new ApeCargobook(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber, cargobooks_cursor);
            // The reads below assume the query returned a row for this id.
            cargobooks_cursor.moveToFirst();
            customerText.setText(cargobooks_cursor.getString(cargobooks_cursor.getColumnIndex("rowCustomerName")));
            customerText.setTag(cargobooks_cursor.getInt(cargobooks_cursor.getColumnIndex("customer_id")));
            worksiteText.setText(cargobooks_cursor.getString(cargobooks_cursor.getColumnIndex("worksite_name")));
            worksiteText.setTag(cargobooks_cursor.getInt(cargobooks_cursor.getColumnIndex("worksite_id")));

            String cargobookId = cargobooks_cursor.getString(cargobooks_cursor.getColumnIndex("cargobook_id"));
            String delivered = cargobookId.replaceAll("[^0-9]", "P");

            log.info("cargobook_id: " + cargobookId);

            // Set the selected tab's background by its order state (open, driving or closed)
             for (int tabIndex = 0; tabIndex < customerTabs.size(); tabIndex++) {

               // Iterate id's until we found the one we are looking for id = tabid
                if (String.valueOf(customerTabs.get(tabIndex).getId()).equals(String.valueOf(customer_id))) {
                    Cursor carbook_with_order =
                            AppGlobals.Database(getApplicationContext()).getDatabase()
                                    .rawQuery("SELECT wo.orderClosed FROM kpn_saved_cargobooks ksc LEFT JOIN orderRow wo on wo.rowOrderId=ksc.order_id WHERE ksc.id=? AND ksc.car_reg=?", new String[]{String.valueOf(customerTabs.get(tabIndex).getId()), AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
                    carbook_with_order.moveToFirst();
                    // A tab is shown closed when no row is found or orderClosed is 1. Otherwise it
                    // is open, or driving if travelStarted is true for that tab id.
                    if (carbook_with_order.getCount() > 0 && carbook_with_order.getInt(0) != 1) {
                        if (travelStarted.containsKey(customerTabs.get(tabIndex).getId())
                                && travelStarted.get(customerTabs.get(tabIndex).getId())) {
                            customerTabs.get(tabIndex).setBackgroundResource(R.drawable.rounded_red_borders_driving);

                        } else {
                            customerTabs.get(tabIndex).setBackgroundResource(R.drawable.rounded_red_borders);
                        }
                    } else {
                        customerTabs.get(tabIndex).setBackgroundResource(R.drawable.rounded_red_borders_closed);
                    }
                }
            }

            travelsTable.removeAllViews();

            // Ordering matters for the grouping below, which merges only consecutive records with
            // the same row_id. The same row_id appearing again later opens a second row.
            Cursor travels_cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=? ORDER BY id", new String[]{cargobookId});

            travels_cursor.moveToFirst();

            // This placeholder only keeps products_tv non-null. currentRowId starts empty, so the
            // first record opens a new row unless its own row_id is empty.
            LinearLayout products_tv = new LinearLayout(this);
            Log.wtf("ordertest", "-----------------------------------------------------------------------------------------------");
            String currentRowId = "";
            while (!travels_cursor.isAfterLast()) {

                // Records of the trip now running on the selected tab are left out. Its row_id
                // matches tripData and travelStarted is true for that tab.
                if (tripData.get(selectedTabId) != null
                        && travels_cursor.getString(travels_cursor.getColumnIndex("row_id")).equals(tripData.get(selectedTabId).rowId)
                        && travelStarted.get(selectedTabId)) {
                    Log.wtf("ordertest", "not adding this row: " + travels_cursor.getString(travels_cursor.getColumnIndex("row_id")));
                } else {
                    Log.wtf("ordertest", "adding " + travels_cursor.getString(travels_cursor.getColumnIndex("row_id")));

                    // Records sharing a row_id form one table row. Only a change of row_id starts
                    // a new row with times, duration and distance. Otherwise the else branch only
                    // appends another product line to the previous row's products_tv.
                    if (!currentRowId.equals(travels_cursor.getString(travels_cursor.getColumnIndex("row_id")))) {
                        currentRowId = travels_cursor.getString(travels_cursor.getColumnIndex("row_id"));
                        TableRow row = (TableRow) LayoutInflater.from(this).inflate(R.layout.kpn_new_travel_row2, null);
                        row.findViewById(R.id.kpn_new_travel_begin).setVisibility(View.GONE);
                        row.findViewById(R.id.kpn_new_travel_product_button).setVisibility(View.GONE);

                        TextView begin = (TextView) row.findViewById(R.id.kpn_new_travel_begin_time);
                        TextView end = (TextView) row.findViewById(R.id.kpn_new_travel_end_time);
                        TextView duration = (TextView) row.findViewById(R.id.kpn_new_travel_duration);
                        TextView distance = (TextView) row.findViewById(R.id.kpn_new_travel_distance);
                        products_tv = (LinearLayout) row.findViewById(R.id.kpn_new_travel_product_tv);

                        begin.setVisibility(View.VISIBLE);
                        end.setVisibility(View.VISIBLE);

                        if (Build.VERSION.SDK_INT >= 21) {
                            begin.setBackground(getDrawable(R.drawable.textview_long_click));
                            end.setBackground(getDrawable(R.drawable.textview_long_click));
                            distance.setBackground(getDrawable(R.drawable.textview_long_click));
                            duration.setBackground(getDrawable(R.drawable.textview_long_click));
                        }

                        (row.findViewById(R.id.kpn_new_travel_begin_time)).setVisibility(View.VISIBLE);
                        (row.findViewById(R.id.kpn_new_travel_end_time)).setVisibility(View.VISIBLE);

                        try {
                            begin.setText(ApeFormat.dateTimeNoYearFormat().format(ApeFormat.sqlDateTimeFormat().parse(travels_cursor.getString(travels_cursor.getColumnIndex("start_time")))));
                            end.setText(ApeFormat.dateTimeNoYearFormat().format(ApeFormat.sqlDateTimeFormat().parse(travels_cursor.getString(travels_cursor.getColumnIndex("end_time")))));
                            long time = travels_cursor.getInt(travels_cursor.getColumnIndex("duration"));
                            // duration is in seconds and leftover seconds are dropped. For
                            // example, 5430 gives h = 1 and m = (5430 - 3600) / 60 = 30, shown as
                            // "01:30".
                            int h = (int) (time / 3600);
                            int m = (int) ((time - h * 3600) / 60);
                            duration.setText(String.format("%02d", h) + ":" + String.format("%02d", m));
                            // String.format uses the default locale, so the decimal separator may
                            // be a comma.
                            distance.setText(String.format("%.1f", travels_cursor.getFloat(travels_cursor.getColumnIndex("distance"))));

                            TableRow trow = (TableRow) View.inflate(this, R.layout.row_new_order_product, null);

                            TextView product = (TextView) trow.findViewById(R.id.row_new_order_product_product);
                            TextView monttu = (TextView) trow.findViewById(R.id.row_new_order_product_monttu);
                            monttu.setVisibility(View.GONE);

                            TextView val = (TextView) trow.findViewById(R.id.row_new_order_product_amount);
                            TextView unit = (TextView) trow.findViewById(R.id.row_new_order_product_unit);

                            String product_name = travels_cursor.getString(travels_cursor.getColumnIndex("product_front"));
                            product_name += " ";
                            product_name += travels_cursor.getString(travels_cursor.getColumnIndex("product_name_front")).trim();
                            String monttu_name = OrderProduct.getMonttuName(this.getApplicationContext(), travels_cursor.getString(travels_cursor.getColumnIndex("product_monttu_id")));
                            if (!monttu_name.isEmpty()) {
                                product_name += " (" + monttu_name + ")";
                            }
                            product.setText(product_name);
                            val.setText(travels_cursor.getString(travels_cursor.getColumnIndex("amount_front")));
                            unit.setText(travels_cursor.getString(travels_cursor.getColumnIndex("travels_mass_type")));

                            // An empty unit becomes a single space, so the key always has text
                            // after ';', e.g. "Sand 0-8;t".
                            String unit_tv = " ";
                            if (!unit.getText().toString().isEmpty()) {
                                unit_tv = unit.getText().toString();
                            }
                            String _key = product.getText().toString() + ";" + unit_tv;

                            // Add amount to totals
                            if (deliveredAmounts.containsKey(_key)) {
                                // amount_front must parse as a double. Unlike the new-row path,
                                // this else branch has no try, so a non-numeric amount throws out
                                // of updateTable.
                                deliveredAmounts.put(_key, deliveredAmounts.get(_key) + Double.valueOf(val.getText().toString()));
                            } else {
                                deliveredAmounts.put(_key, Double.valueOf(val.getText().toString()));
                            }

                            products_tv.addView(trow);
                        } catch (Exception parseException) {
                            parseException.printStackTrace();
                        }

                        if (travels_cursor.getString(travels_cursor.getColumnIndex("cargobook_id")).equals(delivered)) {
                            row.setBackgroundResource(R.drawable.textarea_return);
                            row.setTag(travels_cursor.getString(travels_cursor.getColumnIndex("row_id")));
                        } else {
                            row.setBackgroundResource(R.drawable.textarea_travels);
                            row.setTag(travels_cursor.getString(travels_cursor.getColumnIndex("row_id")));
                        }
                        travelsTable.addView(row);
                    } else {
                        TableRow trow = (TableRow) View.inflate(this, R.layout.row_new_order_product, null);

                        TextView product = (TextView) trow.findViewById(R.id.row_new_order_product_product);
                        TextView monttu = (TextView) trow.findViewById(R.id.row_new_order_product_monttu);
                        monttu.setVisibility(View.GONE);

                        TextView val = (TextView) trow.findViewById(R.id.row_new_order_product_amount);
                        TextView unit = (TextView) trow.findViewById(R.id.row_new_order_product_unit);

                        String product_name = travels_cursor.getString(travels_cursor.getColumnIndex("product_front"));
                        product_name += " ";
                        product_name += travels_cursor.getString(travels_cursor.getColumnIndex("product_name_front")).trim();
                        String monttu_name = OrderProduct.getMonttuName(this.getApplicationContext(), travels_cursor.getString(travels_cursor.getColumnIndex("product_monttu_id")));
                        if (!monttu_name.isEmpty()) {
                            product_name += " (" + monttu_name + ")";
                        }
                        product.setText(product_name);
                        val.setText(travels_cursor.getString(travels_cursor.getColumnIndex("amount_front")));
                        unit.setText(travels_cursor.getString(travels_cursor.getColumnIndex("travels_mass_type")));

                        products_tv.addView(trow);

                        String unit_tv = " ";
                        if (!unit.getText().toString().isEmpty()) {
                            unit_tv = unit.getText().toString();
                        }
                        String _key = product.getText().toString() + ";" + unit_tv;

                        // Add amount to totals
                        if (deliveredAmounts.containsKey(_key)) {
                            deliveredAmounts.put(_key, deliveredAmounts.get(_key) + Double.valueOf(val.getText().toString()));
                        } else {
                            deliveredAmounts.put(_key, Double.valueOf(val.getText().toString()));
                        }
                    }
                }
                travels_cursor.moveToNext();
            }
            travels_cursor.close();

            // Add last row for new Delivery
            addNewTravelRow(customer_id);
            if (!travels_cursor.isClosed()) {
                travels_cursor.close();
            }

            // Must run after the loop, which fills deliveredAmounts.
            updateAmountsTable();

            // The pause toggle is usable only while the selected tab's trip is started. A missing
            // paused entry counts as not paused.
            if (travelStarted.containsKey(selectedTabId)) {
                if (travelStarted.get(selectedTabId)) {
                    // Assumes tripData holds an entry for every tab whose travel is started.
                    durationText.setText(ApeFormat.secondsToHHMM(tripData.get(selectedTabId).drivingDuration));
                    distanceText.setText(String.format("%.1f", tripData.get(selectedTabId).drivingKilometers));
                    pauseToggle.setEnabled(true);
                    if (travelPaused.containsKey(selectedTabId)) {
                        pauseToggle.setChecked(travelPaused.get(selectedTabId));
                    } else {
                        pauseToggle.setChecked(false);
                    }
                } else {
                    pauseToggle.setChecked(false);
                    pauseToggle.setEnabled(false);
                }
            } else {
                pauseToggle.setChecked(false);
                pauseToggle.setEnabled(false);
            }

            // A paused trip shows its counters in apeTextDarker, otherwise in apeTextDarker_Day.
            if (travelPaused.containsKey(selectedTabId) && travelPaused.get(selectedTabId)) {
                durationText.setTextColor(getResources().getColor(R.color.apeTextDarker));
                distanceText.setTextColor(getResources().getColor(R.color.apeTextDarker));
            } else {
                durationText.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));
                distanceText.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));
            }

        }

        // Runs even when no tab is selected.
        reloadLoadedProducts();

    }

}
