/*
 * Shows the travels of one cargobook fetched from the server as a read-only table, with totals for
 * driving time, distance and delivered amounts, and prints three kinds of receipts from the same
 * data. onCreate reads the intent extras, clears the "totalDeliveries" preferences and calls
 * updateTable. updateTable makes one request, and its success callback walks the JSON array once.
 * That pass fills the table rows, the drivenTravels list, the koonnit grouping map and the
 * per-product sums in preferences. The print button listeners are attached inside that callback
 * and capture these results, so the buttons do nothing until a load has succeeded.
 */
package fi.dallatra.ape.kpn;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.VolleyError;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.models.DrivenTravel;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.volley.VolleyRequests;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen with no editing. The strings taken from the intent in onCreate are kept in fields
 * so that the print listeners can use them later.
 */
public class KPNClosedCargobookActivity extends BaseActivity {

    /**
     * Trip state codes. The state field below is final and initialised to STATE_IDLE, so the state
     * never changes on this screen.
     */
    final static int STATE_IDLE = 0;
    final static int STATE_WAITING_START = 1;
    final static int STATE_DRIVING = 2;
    final static int STATE_WAITING_END = 3;
    /**
     * Request code that onActivityResult matches before it reads the returned cargobook.
     */
    private static final int ACTIVITYRESULT_EDIT_CARGOBOOK = 2;
    private final int state = STATE_IDLE;

    /**
     * Created anew on each updateTable call. It is dismissed on success and cancelled on error.
     */
    private ProgressDialog progress;
    private TextView customerText, worksiteText, durationTotalText, distanceTotalText, productsTotalText;
    private TableLayout travelsTable;
    private Button printButton, printAllButton, printKoontiButton, endCargobookButton;
    private Logger log;
    private TableRow table;
    /**
     * Set only from an ApeCargobook returned through onActivityResult.
     */
    private ApeCargobook apeCargobook = null;
    private SharedPreferences prefs;
    private final int selectedTabId = 0;
    /**
     * Overwritten by every travel in the loop, so after loading it holds the last travel's
     * travels_tyonumerot_id. The receipts print it only when it is greater than zero.
     */
    private int worksiteId = 0;
    /**
     * The first three default to "" when their extra is absent, so the receipts can call trim() on
     * them. orderId is taken as it comes.
     */
    private String reference,deliveryAddress,deliveryAddress2,orderId;
    /**
     * May be null when the intent has no "comment" extra. The full-travels receipt checks for null
     * before printing it.
     */
    private String comment;
    /**
     * Private preferences file used as an accumulator that maps "product label;unit" to a summed
     * float amount. It is cleared in onCreate, so the sums cover only the current load.
     */
    private SharedPreferences totalDeliveries;
    private SharedPreferences.Editor totalDeliveriesEditor;


    /**
     * Subtracts date1 from date2 in milliseconds and converts the difference to the given unit.
     * Converting to a coarser unit truncates, so 90,000 ms in MINUTES gives 1. The result is
     * negative when date2 is earlier than date1.
     */
    public static long getDateDiff(Date date1, Date date2, TimeUnit timeUnit) {
        long diffInMillies = date2.getTime() - date1.getTime();
        return timeUnit.convert(diffInMillies, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true for any text that Float.parseFloat accepts. That includes padded or special
     * forms such as " 2.5 ", "1e3", "3f" and "NaN", and the parsed value itself is discarded.
     */
    public static boolean isNumeric(String str) {
        try {
            float f = Float.parseFloat(str);
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    /**
     * Sets up the screen and starts the only data load.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpn_cargobooks);
        // commit() runs synchronously, so the accumulator is guaranteed empty before updateTable
        // starts adding sums to it.
        totalDeliveries = getSharedPreferences("totalDeliveries", Context.MODE_PRIVATE);
        totalDeliveriesEditor = totalDeliveries.edit();
        totalDeliveriesEditor.clear().commit();
        // Hides the controls that edit or extend a cargobook, and shows the totals block and the
        // second back button instead.
        findViewById(R.id.kpn_cargobooks_remove_cargobook).setVisibility(View.GONE);
        findViewById(R.id.kpn_cargobooks_loading_request).setVisibility(View.GONE);
        findViewById(R.id.kpn_cargobooks_pause_toggle).setVisibility(View.GONE);

        findViewById(R.id.kpn_cargobooks_table_totals).setVisibility(View.VISIBLE);
        findViewById(R.id.kpn_cargobooks_back_button2).setVisibility(View.VISIBLE);

        log = Logger.getLogger("KPNCargobooks");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The tab row is kept in a field because onActivityResult looks a button up inside it,
        // even though the row stays hidden here.
        table = (TableRow) findViewById(R.id.kpn_cargobooks_tabs);
        table.setVisibility(View.GONE);
        customerText = (TextView) findViewById(R.id.kpn_cargobooks_customer);
        worksiteText = (TextView) findViewById(R.id.kpn_cargobooks_worksite);

        durationTotalText = (TextView) findViewById(R.id.kpn_cargobooks_total_duration);
        distanceTotalText = (TextView) findViewById(R.id.kpn_cargobooks_total_distance);
        productsTotalText = (TextView) findViewById(R.id.kpn_cargobooks_total_amounts);
        travelsTable = (TableLayout) findViewById(R.id.kpn_cargobooks_travels_table);
        endCargobookButton = (Button) findViewById(R.id.kpn_cargobooks_end_button);
        // The end button stays disabled on this screen.
        endCargobookButton.setEnabled(false);
        // All three print buttons are made visible now, but they get click listeners only after
        // the travels load successfully.
        printButton = (Button) findViewById(R.id.kpn_cargobooks_print_button);
        printButton.setVisibility(View.VISIBLE);
        printKoontiButton = (Button) findViewById(R.id.kpn_cargobooks_print_koonti_button);
        printKoontiButton.setVisibility(View.VISIBLE);
        printAllButton = (Button) findViewById(R.id.kpn_cargobooks_print_all_button);
        printAllButton.setVisibility(View.VISIBLE);
        comment = getIntent().getStringExtra("comment");

        // Extras that are missing become "" so that later trim() and string concatenation never
        // see null.
        if(getIntent().getStringExtra("reference") != null){
            reference =getIntent().getStringExtra("reference");
        }else{
            reference ="";
        }
        if(getIntent().getStringExtra("deliveryAddress") != null){
            deliveryAddress =getIntent().getStringExtra("deliveryAddress");
        }else{
            deliveryAddress ="";
        }
        if(getIntent().getStringExtra("deliveryAddress2") != null){
            deliveryAddress2=getIntent().getStringExtra("deliveryAddress2");
        }else{
            deliveryAddress2="";
        }
        orderId=getIntent().getStringExtra("orderId");


        // When the cargobookId extra is null or empty, updateTable returns at once. The table then
        // stays empty and the print buttons have no listeners.
        updateTable(getIntent().getStringExtra("cargobookId"), getIntent().getStringExtra("customerName"), getIntent().getStringExtra("worksiteName"));
    }

    @Override
    public void onResume() {
        super.onResume();
        log.info("CB onResume");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log.info("CB onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        log.info("CB onPause");
    }

    @Override
    protected void updateIcons() {
        super.updateIcons();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_cargobooks, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow closes the screen the same way the back key does.
        if (id == android.R.id.home) {
            close(null);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fills the header, shows a spinner and requests the closed cargobook's travels. The callback
     * builds the table and all totals, then wires the print buttons.
     */
    private void updateTable(final String cargobookId, final String customerName, final String worksiteName) {

        // Without an id there is nothing to request, so the screen is left as onCreate built it.
        if (cargobookId == null || cargobookId.isEmpty())
            return;
        progress = new ProgressDialog(this);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(getString(R.string.wait_a_moment));
        progress.show();
        customerText.setText(customerName);
        worksiteText.setText(worksiteName);
        // Clears any previous rows so that a repeated call does not append duplicates.
        travelsTable.removeAllViews();
        // cargobookId is passed after the callback and the context. The callback runs once, either
        // onSuccess with the JSON array or onError.
        VolleyRequests.getClosedCargobookTravels(new VolleyRequests.VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                // The dialog is dismissed before parsing, so any parsing delay happens without the
                // spinner showing.
                progress.dismiss();
                // Rows of the same trip share this layout; it is replaced whenever a new trip row begins
                LinearLayout productsLayout = new LinearLayout(KPNClosedCargobookActivity.this);
                // Holds one entry per travel whose stop time parses. This list is the only source
                // for the full-travels receipt.
                List<DrivenTravel> drivenTravels = new ArrayList<>();
                // Starting from "" makes the first travel open a new trip row. Travels of one trip
                // must be consecutive in the array, or the trip is counted and drawn again.
                String lastGeneratedId = "";
                float totalDistance = 0;
                int tripCount = 0;
                long totalDuration = 0;

                // A TreeMap sorts the groups by their key string, so the grouped receipt lists
                // them by km text first. For example, "0;…" comes before "12;…".
                Map<String, Koontikuitti> koonnit = new TreeMap<>();


                    for (int i = 0; i < result.length(); i++) {

                        // A JSONException is caught per element, so a bad element is skipped.
                        // Anything added to drivenTravels or koonnit before the failing getString
                        // call is kept.
                        try {
                            JSONObject jsonTravel = result.getJSONObject(i);

                            worksiteId = jsonTravel.optInt("travels_tyonumerot_id");


                            // Groups travels by km, product and pile. For example, km "12", unit
                            // text "A", product "Sand" and pile "North" give "12;A Sand;North".
                            // Mass type "h" forces the km part to "0". A JSON null km becomes the
                            // text "null", which the grouped receipt later blanks out.
                            String key = (jsonTravel.optString("travels_mass_type").equals("h") ? "0" : jsonTravel.optString("travels_driver_input_km")) + ";" + jsonTravel.optString("travels_dropped_mass_unit_f").trim() + " " + jsonTravel.optString("product_name").trim() + ";" +
                                    jsonTravel.optString("MonttuNimi").trim();

                            Log.wtf("koontitest", "key: "+key);


                            try {
                                // The DrivenTravel is added only when travels_stop_time parses. On
                                // a parse failure the travel still appears in the table and in
                                // koonnit, but not in the full-travels receipt.
                                drivenTravels.add(new DrivenTravel(jsonTravel.optInt("travels_id"), ApeFormat.sqlDateTimeFormat().parse(jsonTravel.optString("travels_stop_time")), jsonTravel.optDouble("travels_dropped_mass_f"), jsonTravel.optString("travels_dropped_mass_unit_f"),
                                        jsonTravel.optString("product_name").trim(), jsonTravel.optString("travels_monttu_id"), "", jsonTravel.optString("travels_mass_type").trim(), jsonTravel.optString("travels_driver_input_km"), jsonTravel.optString("travelComment"), jsonTravel.optDouble("travels_trip_distance")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // Adds this travel's amount to the existing group and records the
                            // travel under it. A missing amount comes back from optDouble as NaN,
                            // and that makes the group total NaN.
                            if (koonnit.containsKey(key)) {
                                Koontikuitti koontikuitti = koonnit.get(key);
                                koontikuitti.totalAmount += jsonTravel.optDouble("travels_dropped_mass_f");
                                KoontiTravel koontiTravel = new KoontiTravel();
                                try {
                                    koontiTravel.stopTime = ApeFormat.dateTimeFormat().format(ApeFormat.sqlDateTimeFormat().parse(jsonTravel.optString("travels_stop_time")));
                                } catch (ParseException e) {
                                    // When the stop time cannot be parsed, the current time is
                                    // shown in its place, so the receipt line is still printed.
                                    koontiTravel.stopTime = ApeFormat.dateTimeFormat().format(new Date());
                                    e.printStackTrace();
                                }
                                koontiTravel.koontiKuittiKey = key;
                                koontiTravel.amount = jsonTravel.optDouble("travels_dropped_mass_f");
                                koontikuitti.travels.add(koontiTravel);
                                // Puts the same object back under the same key, so the map entry
                                // does not change.
                                koonnit.put(key, koontikuitti);
                                Log.wtf("koonti", "updated existing: "+koontikuitti.toString());
                            } else {
                                Koontikuitti koontikuitti = new Koontikuitti();
                                koontikuitti.key = key;
                                koontikuitti.totalAmount += jsonTravel.optDouble("travels_dropped_mass_f");
                                // The group unit is taken from the mass type of the group's first
                                // travel. Later travels in the group do not change it, even when
                                // their mass type differs.
                                koontikuitti.unit = jsonTravel.optString("travels_mass_type");

                                KoontiTravel koontiTravel = new KoontiTravel();



                                try {
                                    koontiTravel.stopTime = ApeFormat.dateTimeFormat().format(ApeFormat.sqlDateTimeFormat().parse(jsonTravel.optString("travels_stop_time")));
                                } catch (ParseException e) {
                                    Log.wtf("koontitest", "parse error: "+e.toString());
                                    koontiTravel.stopTime = ApeFormat.dateTimeFormat().format(new Date());
                                    e.printStackTrace();
                                }
                                koontiTravel.koontiKuittiKey = key;
                                koontiTravel.amount = jsonTravel.optDouble("travels_dropped_mass_f");
                                koontikuitti.travels.add(koontiTravel);
                                koonnit.put(key, koontikuitti);
                                Log.wtf("koonti", "added new koonti: "+koontikuitti.toString());
                            }


                            // A new travels_generated_id starts a new trip row and counts one more
                            // trip. A repeated id adds only a product line to the current row.
                            if (!lastGeneratedId.equals(jsonTravel.getString("travels_generated_id"))) {
                                lastGeneratedId = jsonTravel.getString("travels_generated_id");
                                tripCount++;
                                // Inflated without a parent, so the row's own layout parameters
                                // apply only once it is added to travelsTable.
                                TableRow newRow = (TableRow) LayoutInflater.from(KPNClosedCargobookActivity.this).inflate(R.layout.kpn_new_travel_row2, null);
                                newRow.findViewById(R.id.kpn_new_travel_begin).setVisibility(View.GONE);
                                newRow.findViewById(R.id.kpn_new_travel_product_button).setVisibility(View.GONE);
                                TextView startStopTime = (TextView) newRow.findViewById(R.id.kpn_new_travel_begin_time);
                                TextView stopStopTime = (TextView) newRow.findViewById(R.id.kpn_new_travel_end_time);
                                TextView durationTV = (TextView) newRow.findViewById(R.id.kpn_new_travel_duration);
                                TextView distanceTV = (TextView) newRow.findViewById(R.id.kpn_new_travel_distance);
                                // Later product lines of the same trip are added to this layout
                                // until the next trip row replaces it.
                                productsLayout = (LinearLayout) newRow.findViewById(R.id.kpn_new_travel_product_tv);
                                startStopTime.setVisibility(View.VISIBLE);
                                stopStopTime.setVisibility(View.VISIBLE);
                                startStopTime.setVisibility(View.VISIBLE);
                                stopStopTime.setVisibility(View.VISIBLE);
                                try {
                                    startStopTime.setText(ApeFormat.dateTimeNoYearFormat().format(ApeFormat.sqlDateTimeFormat().parse(jsonTravel.getString("travels_start_time"))));
                                    stopStopTime.setText(ApeFormat.dateTimeNoYearFormat().format(ApeFormat.sqlDateTimeFormat().parse(jsonTravel.getString("travels_stop_time"))));
                                    // getLong still fails if travels_trip_time is missing, and
                                    // that skips the timing and distance of this trip. The value shown
                                    // comes from stop minus start in seconds. For example,
                                    // 08:00:00 to 09:35:30 gives 5730 s, shown as "01:35".
                                    long duration = jsonTravel.getLong("travels_trip_time");
                                    duration = (ApeFormat.sqlDateTimeFormat().parse(jsonTravel.getString("travels_stop_time")).getTime() - ApeFormat.sqlDateTimeFormat().parse(jsonTravel.getString("travels_start_time")).getTime()) / 1000;
                                    totalDuration += duration;
                                    // The casts truncate, so leftover seconds are dropped from the
                                    // minutes. Hours are not capped, so 30 hours shows as "30:00".
                                    int hours = (int) duration / 3600;
                                    int minutes = (int) (duration - hours * 3600) / 60;
                                    durationTV.setText(String.format("%02d", hours) + ":" + String.format("%02d", minutes));
                                    // Converts metres to kilometres with one decimal in the device
                                    // locale. For example, 12345 m shows as "12.3", or as "12,3"
                                    // where the locale uses a comma.
                                    distanceTV.setText(String.format("%.1f", jsonTravel.getDouble("travels_trip_distance") / 1000));
                                    // The total adds the unrounded kilometres, so it can differ
                                    // from the sum of the rounded values shown on the rows.
                                    totalDistance += (jsonTravel.getDouble("travels_trip_distance")) / 1000;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                    // The first product line of a new trip is built here and goes
                                    // into the layout of the row that was just created.
                                    try {
                                        TableRow productRow = (TableRow) View.inflate(KPNClosedCargobookActivity.this, R.layout.row_new_order_product, null);
                                        TextView hiddenId = (TextView) productRow.findViewById(R.id.row_new_order_product_product);
                                        TextView hiddenMonttu = (TextView) productRow.findViewById(R.id.row_new_order_product_monttu);
                                        hiddenMonttu.setVisibility(View.GONE);
                                        TextView amountTV = (TextView) productRow.findViewById(R.id.row_new_order_product_amount);
                                        TextView unitTV = (TextView) productRow.findViewById(R.id.row_new_order_product_unit);
                                        // The label is the unit text and the product name. A pile
                                        // name is appended in parentheses unless it is empty or
                                        // "-", for example "A Sand (North)".
                                        String productname = jsonTravel.optString("travels_dropped_mass_unit_f").trim() + " " + jsonTravel.optString("product_name").trim();

                                        String pileName = jsonTravel.optString("MonttuNimi").trim();
                                        if(!pileName.isEmpty() && !pileName.equals("-")) {
                                            productname += " (" + pileName + ")";
                                        }

                                        hiddenId.setText(productname);

                                            unitTV.setText(jsonTravel.getString("travels_mass_type"));
                                            amountTV.setText(String.format("%.2f", jsonTravel.getDouble("travels_dropped_mass_f")));
                                            productsLayout.addView(productRow);
                                            // Adds the amount to the running sum stored under
                                            // "label;unit". For example, two 12.5 deliveries of "A
                                            // Sand;tn" leave 25.0 under that key. The value is
                                            // read back with a default of 0 before each addition.
                                            totalDeliveriesEditor.putFloat(hiddenId.getText().toString()+";"+unitTV.getText().toString(), totalDeliveries.getFloat(hiddenId.getText().toString()+";"+unitTV.getText().toString(), 0) + (float)jsonTravel.getDouble("travels_dropped_mass_f"));
                                            totalDeliveriesEditor.commit();

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                // The row is tagged with the trip's generated id so that the row
                                // can be matched to its trip.
                                newRow.setBackgroundResource(R.drawable.textarea_travels);
                                newRow.setTag(jsonTravel.getString("travels_generated_id"));
                                travelsTable.addView(newRow);
                            } else {
                                TableRow productRow = (TableRow) View.inflate(KPNClosedCargobookActivity.this, R.layout.row_new_order_product, null);
                                TextView hiddenId = (TextView) productRow.findViewById(R.id.row_new_order_product_product);
                                TextView hiddenMonttu = (TextView) productRow.findViewById(R.id.row_new_order_product_monttu);
                                hiddenMonttu.setVisibility(View.GONE);
                                TextView amountTV = (TextView) productRow.findViewById(R.id.row_new_order_product_amount);
                                TextView unitTV = (TextView) productRow.findViewById(R.id.row_new_order_product_unit);
                                String productname =jsonTravel.optString("travels_dropped_mass_unit_f").trim() + " " + jsonTravel.optString("product_name").trim();
                                String pileName = jsonTravel.optString("MonttuNimi").trim();
                                if(!pileName.isEmpty() && !pileName.equals("-")) {
                                    productname += " (" + pileName + ")";
                                }
                                hiddenId.setText(productname);
                                amountTV.setText(String.format("%.2f", jsonTravel.getDouble("travels_dropped_mass_f")));
                                unitTV.setText(jsonTravel.getString("travels_mass_type"));
                                // productsLayout belongs to the most recent trip row. If no row
                                // has been created yet, it is the detached layout made before the
                                // loop, and the line is never shown.
                                productsLayout.addView(productRow);
                                totalDeliveriesEditor.putFloat(hiddenId.getText().toString()+";"+unitTV.getText().toString(), totalDeliveries.getFloat(hiddenId.getText().toString()+";"+unitTV.getText().toString(), 0) + (float)jsonTravel.getDouble("travels_dropped_mass_f"));
                                totalDeliveriesEditor.commit();
                            }
                        } catch (JSONException e) {
                            Log.wtf("koontitest", "koonti error: "+e.toString());
                            e.printStackTrace();
                        }

                    }

                    // Copied into final locals so the print listeners created below can capture
                    // the totals.
                    final long finalTotalDuration = totalDuration;
                    final float finalTotalDistance = totalDistance;
                    final int finalTripCount = tripCount;

                    // Example: 9000 s gives 2 hours and 1800 remaining seconds, shown as "02:30".
                    int hoursTotal = (int) totalDuration / 3600;
                    int minutesTotal = (int) (totalDuration - hoursTotal * 3600) / 60;
                    durationTotalText.setText(String.format("%02d", hoursTotal) + ":" + String.format("%02d", minutesTotal));
                    distanceTotalText.setText(String.format("%.1f", totalDistance));

                    // A snapshot of the accumulated sums. It is reused by the summary print
                    // listener, so that receipt shows exactly the totals listed on screen.
                    Map<String, ?> keys = totalDeliveries.getAll();

                    // Appends one line per product key, adding a newline before every line except
                    // the first.
                    for(Map.Entry<String, ?> entry : keys.entrySet()) {
                        if(!productsTotalText.getText().toString().equals("")){
                            productsTotalText.setText(productsTotalText.getText().toString() + "\n");
                        }
                        // The key is split back into label and unit, and the unit is appended
                        // straight after the amount. For example, "A Sand;tn" with 25.0 shows as
                        // "A Sand   25.00tn".
                        productsTotalText.setText(productsTotalText.getText().toString() + entry.getKey().split(";")[0] + "   "+    String.format("%.2f", entry.getValue())+entry.getKey().split(";")[1]);
                    }
                    // Prints the summary receipt: header, trip count, distance, driving time and
                    // the per-product totals.
                    printButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {


                                ReceiptFormatter formatter = new MTP40ReceiptFormatter();
                                // Enlarged, emphasised mode is switched on for the loaded heading
                                // only and switched off again right after it is sent.
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                                formatter.load("TOSITE");
                                try {
                                    formatter.sendToPrinter(AppGlobals.Printer);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }


                                // A fresh formatter is used after each send, so text already sent
                                // is not printed twice.
                                formatter = new MTP40ReceiptFormatter();
                                formatter.feed(1);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);
                                // Reads orderId from the intent again rather than from the field.
                                // The value is the same, because the field was set from the same
                                // extra.
                                formatter.printL("Tilausnumero " + getIntent().getStringExtra("orderId"));
                                formatter.printL(ApeFormat.dateTimeFormat().format(new Date()));
                                formatter.feed(1);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                                formatter.printL(getString(R.string.customer));
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                                formatter.printL(customerName);
                                formatter.feed(1);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                                formatter.printL(getString(R.string.worksite));
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                                formatter.printL(worksiteName);
                                formatter.feed(1);
                                // The car registration and the company name come from the current
                                // session, not from the cargobook data.
                                formatter.printLR(getString(R.string.car), AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
                                formatter.printR(AppGlobals.Comm(getApplicationContext()).getSessionInfo().carCompanyName);
                                // The beginning and ending extras are printed on two lines under
                                // the time-interval label.
                                formatter.printLR(getString(R.string.time_interval), getIntent().getStringExtra("beginning"));
                                formatter.printLR("", getIntent().getStringExtra("ending"));
                                formatter.printLR(getString(R.string.number_of_trips), String.valueOf(finalTripCount));
                                // The decimal point is replaced with a comma. For example, 12.34
                                // km prints as "12,3 km".
                                formatter.printLR(getString(R.string.kilometers), String.format("%.1f", finalTotalDistance).replace(".", ",") + " km");
                                formatter.printLR(getString(R.string.driving_time), TimeSpan.FromSeconds(finalTotalDuration).toStringDisplay());
                                formatter.feed(1);
                                // Uses the same snapshot as the on-screen totals. The label is
                                // trimmed and the unit follows the amount with no space.
                                for(Map.Entry<String, ?> entry : keys.entrySet()) {
                                    formatter.printLRLongLeft((entry.getKey().split(";"))[0].trim(), String.format("%.2f", entry.getValue())+(entry.getKey().split(";"))[1]);
                                }
                                formatter.feed(1);
                                // Each receipt ends with a label, an underline for a signature and
                                // three feed lines.
                                formatter.printL("Kuittaus");
                                formatter.printUnderline();
                                formatter.feed(3);
                                formatter.sendToPrinter(AppGlobals.Printer);

                            } catch (Exception e) {
                                e.printStackTrace();
                                ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.printer_not_attached), KPNClosedCargobookActivity.this);
                            }
                        }
                    });

                    // Prints the grouped receipt: a header block, then one section per koonnit
                    // group with its total and every stop time and amount in it.
                    printKoontiButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {


                                ReceiptFormatter formatter = new MTP40ReceiptFormatter();
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                                // Same heading sequence as the summary receipt. Only the loaded
                                // title differs.
                                formatter.load("KOONTIKUITTI");
                                formatter.sendToPrinter(AppGlobals.Printer);


                                formatter = new MTP40ReceiptFormatter();
                                formatter.feed(1);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);

                                formatter.printL(ApeFormat.dateTimeFormat().format(new Date()));
                                formatter.printLEvenRight("Tilausnumero ", orderId);
                                formatter.printLEvenRight("Auto         ", (AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber + " (" + AppGlobals.Comm(getApplicationContext()).getSessionInfo().carCompanyName + ")"));
                                formatter.feed(1);
                                // Each field prints as a label and a value. Blank or "-" values
                                // for the worksite name become empty.
                                formatter.printLEvenRight("Asiakas      ", customerName.isEmpty() ? "" : customerName.trim());
                                formatter.printLEvenRight("Toimitus     ", deliveryAddress);
                                formatter.printLEvenRight("Puhelin      ", deliveryAddress2);
                                formatter.printLEvenRight("Työmaan nro  ", worksiteId > 0 ? String.valueOf(worksiteId) : "");
                                formatter.printLEvenRight("Työmaan nimi ", worksiteName.trim().isEmpty() || worksiteName.equals("-") ? "" : worksiteName.trim());
                                formatter.feed(1);
                                formatter.printLEvenRight("Viite        ", reference.trim());
                                formatter.printLEvenRight("Kommentti    ", comment);
                                formatter.feed(1);
                                formatter.sendToPrinter(AppGlobals.Printer);

                                String key;
                                String productName, monttu, km, totalAmount;
                                String unit;
                                ArrayList<KoontiTravel> travels;
                                String[] arr;

                                // Iterates in TreeMap key order. Each key is split back into km,
                                // product label and optional pile.
                                for(Map.Entry<String, Koontikuitti> entry : koonnit.entrySet()) {
                                    key = entry.getKey();
                                    arr = key.split(";");
                                    // arr[1] is always present, because every key is built with
                                    // two ";" separators.
                                    productName = arr[1].trim();
                                    monttu = "";
                                    // Like the on-screen label, the pile is shown only when it is
                                    // non-blank and not "-".
                                    if(arr.length > 2 && !arr[2].trim().isEmpty() && !arr[2].trim().equals("-")){
                                        monttu = "("+arr[2].trim()+")";
                                    }
                                    // km stays blank for hourly groups and for keys whose km text
                                    // is "null". Otherwise " km" is appended, for example "12 km".
                                    km = (entry.getValue().unit.equals("h") || String.valueOf(arr[0]).equals("null")? "" : String.valueOf(arr[0]));
                                    if(!km.isEmpty()){
                                        km += " km";
                                    }
                                    unit = entry.getValue().unit;
                                    // Locale.US keeps a dot as the decimal separator here, unlike
                                    // the default-locale formatting on screen. For example, 25.0
                                    // tn prints as "25.00 tn".
                                    totalAmount = String.format(Locale.US, "%.2f", entry.getValue().totalAmount) + " " + unit;
                                    travels = entry.getValue().travels;

                                    formatter = new MTP40ReceiptFormatter();
                                    // The group heading, the optional pile line and the total line
                                    // are printed emphasised. The travel lines below are printed
                                    // plain.
                                    AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                                    formatter.printL(productName);
                                    if(!monttu.isEmpty()){
                                        formatter.printL(monttu);
                                    }
                                    formatter.printLR(totalAmount, km);
                                    formatter.sendToPrinter(AppGlobals.Printer);


                                    formatter = new MTP40ReceiptFormatter();
                                    AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                                    // One indented line per travel in load order, each showing its
                                    // stop time and its amount with the group unit.
                                    for(int i = 0; i < travels.size(); i++) {
                                        formatter.printLRLongLeft("  "+travels.get(i).stopTime, String.format(Locale.US, "%.2f", travels.get(i).amount) + " " + entry.getValue().unit);
                                    }
                                    formatter.feed(1);
                                    formatter.sendToPrinter(AppGlobals.Printer);
                                }
                                // The signature footer is sent separately after all groups.
                                formatter = new MTP40ReceiptFormatter();
                                formatter.printL("Kuittaus");
                                formatter.printUnderline();
                                formatter.feed(3);
                                formatter.sendToPrinter(AppGlobals.Printer);

                            } catch (IOException e) {
                                e.printStackTrace();
                                ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.printer_not_attached), KPNClosedCargobookActivity.this);
                            }
                        }
                    });
                    // Prints every travel that has a parsed stop time, in response order, after a
                    // header block like the grouped receipt.
                    printAllButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                            ReceiptFormatter formatter = new MTP40ReceiptFormatter();
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                                formatter.load("KAIKKI AJOTIEDOT");
                                formatter.sendToPrinter(AppGlobals.Printer);


                                formatter = new MTP40ReceiptFormatter();
                                formatter.feed(1);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);

                                formatter.printL(ApeFormat.dateTimeFormat().format(new Date()));
                                formatter.printLEvenRight("Tilausnumero ", orderId);
                                formatter.printLEvenRight("Auto         ", (AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber + " (" + AppGlobals.Comm(getApplicationContext()).getSessionInfo().carCompanyName + ")"));
                                formatter.feed(1);
                                formatter.printLEvenRight("Asiakas      ", customerName.isEmpty() ? "" : customerName.trim());
                                formatter.printLEvenRight("Toimitus     ", deliveryAddress.trim());
                                formatter.printLEvenRight("Puhelin      ", deliveryAddress2.trim());
                                formatter.printLEvenRight("Työmaan nro  ", worksiteId > 0 ? String.valueOf(worksiteId) : "");
                                formatter.printLEvenRight("Työmaan nimi ", worksiteName.trim().isEmpty() || worksiteName.equals("-") ? "" : worksiteName.trim());
                                formatter.feed(1);
                                formatter.printLEvenRight("Viite        ", reference.trim());
                                // The comment line is left out entirely when no comment extra was
                                // given.
                                if(comment != null) {
                                    formatter.printLEvenRight("Kommentti    ", comment);
                                }
                                formatter.feed(1);
                                formatter.sendToPrinter(AppGlobals.Printer);

                                // Each travel is sent as two chunks: an emphasised heading and
                                // amount, then a plain comment and a blank line.
                                for(int i = 0; i < drivenTravels.size(); i++) {
                                    formatter = new MTP40ReceiptFormatter();
                                    AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                                    // Starts from "" so that massId is concatenated as text with
                                    // the trimmed mass name.
                                    formatter.printL("" +
                                            drivenTravels.get(i).massId +
                                            " " +
                                            drivenTravels.get(i).massName.trim());

                                    // The pile name is looked up from the travel's pile id through
                                    // OrderProduct. An empty result prints an empty line, so every
                                    // entry keeps the same height.
                                    String monttuName = OrderProduct.getMonttuName(KPNClosedCargobookActivity.this.getApplicationContext(), drivenTravels.get(i).pileId);
                                    if(!monttuName.isEmpty()) {
                                        formatter.printL("   (" + monttuName + ")");
                                    } else {
                                        formatter.printL("");
                                    }
                                    // The amount and massUnit are concatenated with no separator,
                                    // using Java's default double text.
                                    formatter.printLRLongLeft("  "+ApeFormat.dateTimeFormat().format(drivenTravels.get(i).endTime),
                                            drivenTravels.get(i).amount + drivenTravels.get(i).massUnit);
                                    formatter.sendToPrinter(AppGlobals.Printer);
                                    // Print travel comments here
                                    formatter = new MTP40ReceiptFormatter();
                                    AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                                    // A comment line is printed only when the trimmed comment is
                                    // non-empty.
                                    if(!drivenTravels.get(i).comment.trim().isEmpty()) {
                                        formatter.printLEvenRight("  ", drivenTravels.get(i).comment.trim());
                                    }
                                    formatter.feed(1);
                                    formatter.sendToPrinter(AppGlobals.Printer);
                                }
                                formatter = new MTP40ReceiptFormatter();
                                formatter.printL("Kuittaus");
                                formatter.printUnderline();
                                formatter.feed(3);
                                formatter.sendToPrinter(AppGlobals.Printer);
                            } catch (IOException e) {
                                e.printStackTrace();
                                ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.printer_not_attached), KPNClosedCargobookActivity.this);
                            }
                        }
                    });
            }

            @Override
            public void onError(VolleyError error) {
                progress.cancel();
                ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.error_retrieving_data), KPNClosedCargobookActivity.this);
                log.debug("Getting closed cargobook travels error: " + error.toString());
            }
        }, this, cargobookId);
    }

    @Override
    public void onBackPressed() {
        close(null);
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        if (reqCode == ACTIVITYRESULT_EDIT_CARGOBOOK) {
            if (resCode == RESULT_OK) {
                apeCargobook = (ApeCargobook) data.getSerializableExtra("cargobook");
                Button b = (Button) table.findViewById(0);
                b.setText(data.getStringExtra("customerName"));
                b.performClick();
            }
        }
    }

    /**
     * Takes a View so it can serve as a layout click handler. It only finishes the activity.
     */
    public void close(View view) {
        finish();
    }

    /**
     * No-op click handler.
     */
    public void showSummary(View view) {
    }

    /**
     * No-op click handler.
     */
    public void showPrevCargobooks(View view) {
    }

    /**
     * No-op click handler.
     */
    public void showCarTypeDialog(View view) {
    }

    /**
     * No-op click handler.
     */
    public void addNewProduct(View view) {
    }

    /**
     * No-op click handler.
     */
    public void deleteRow(View view) {
    }

    /**
     * "tn" and any unrecognised text both map to 0. Like any String switch, it throws
     * NullPointerException for null.
     */
    public int unitToInt(String mode) {
        switch (mode) {
            case "tn":
            default:
                return 0;
            case "kg":
                return 1;
            case "m3":
                return 2;
        }
    }

    /**
     * Inverse of unitToInt for 0 to 2. Any other value gives "". A round trip of "m3" returns
     * "m3", but "lb" comes back as "tn".
     */
    public String intToUnit(int mode) {
        switch (mode) {
            case 0:
                return "tn";
            case 1:
                return "kg";
            case 2:
                return "m3";
            default:
                return "";
        }
    }

    /**
     * No-op click handler.
     */
    public void openLoadingRequest(View view) {
    }

}
