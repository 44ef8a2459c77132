package fi.dallatra.ape.kpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.adapters.LoadingRequestAdapter;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.order.WasteBasicDialog;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Activity that shows the products loaded per tab and records their unloading. Loaded products,
 * trip data and the table views are each kept in maps keyed by the selected tab id. It also
 * receives the loading-request adapter's click, data-loaded and request-sent callbacks.
 */
public class KPNCargobooksActivity2 extends SQLiteSelectBaseActivity implements LoadingRequestAdapter
        .ClickListener, LoadingRequestAdapter.DataLoadedListener, LoadingRequestAdapter.RequestSentListener {

    /**
     * Keyed by tab id; each list holds the products still on board for that tab. A row is removed
     * once it is unloaded, so list positions shift after every unload.
     */
    private final HashMap<Integer, ArrayList<OrderProduct>> loadedProductsMap = new HashMap<>();
    private Logger log;
    private int selectedTabId = 0;
    private HashMap<Integer, TableLayout> productsTVs = new HashMap<>();
    private EditText comment;
    private OrderRow order;
    private AlertDialog requestSentDialog;
    private double lastMassUnloaded;
    /**
     * Per-tab trip values. An unload overwrites them with the trip the driver chose, so the next
     * unload on the same tab starts from those values.
     */
    private HashMap<Integer, ApeTripData> tripData = new HashMap<>();
    /**
     * Not created here; it must be assigned before the first unload is confirmed. Keys have the
     * form "product name (pile);unit" and values are summed amounts.
     */
    private HashMap<String, Double> deliveredAmounts;
    /**
     * Must be set before showProductUnloadDialog runs, because its cargobookId is read as soon as
     * the dialog opens.
     */
    private ApeCargobook apeCargobook = null;

    /**
     * Lists the current tab's loaded products and lets the driver unload one. The client status is
     * set to 5 while this list is open. Cancelling the list or confirming an unload sets it back
     * to 4.
     */
    private void showProductUnloadDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_product_travel);
        ApeUtil.setDialogSizeByScreen(getApplicationContext(), dialog, false);
        dialog.setTitle("Valitse purettava tuote");
        dialog.setCancelable(false);
        try {
            // A failed status update is only printed, and the dialog still opens.
            AppGlobals.Comm(getApplicationContext()).setClientStatus(5, apeCargobook.cargobookId);
        } catch (ApeCommException e) {
            e.printStackTrace();
        }
        Button cancel = (Button) dialog.findViewById(R.id.dialog_add_product_travel_cancel);
        ListView lw = (ListView) dialog.findViewById(R.id.dialog_add_product_travel_listview);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    AppGlobals.Comm(getApplicationContext()).setClientStatus(4, apeCargobook.cargobookId);
                } catch (ApeCommException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        lw.setAdapter(new BaseAdapter() {

            @Override
            public int getCount() {
                // Expects loadedProductsMap to have an entry for selectedTabId. Unlike
                // reloadLoadedProducts, the adapter has no null check.
                return loadedProductsMap.get(selectedTabId).size();
            }

            @Override
            public Object getItem(int position) {
                return loadedProductsMap.get(selectedTabId).get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                // Rows are recycled, so every view gets its text and click listener set again
                // below. A reused view must never keep the previous row's listener.
                if (convertView == null) {
                    convertView = LayoutInflater.from(KPNCargobooksActivity2.this).inflate(R.layout
                            .row_new_order_product_large, null);
                }

                TextView productName = (TextView) convertView.findViewById(R.id
                        .row_new_order_product_product);
                TextView monttuTV = (TextView) convertView.findViewById(R.id.row_new_order_product_monttu);
                monttuTV.setVisibility(View.GONE);
                TextView productAmount = (TextView) convertView.findViewById(R.id.row_new_order_product_amount);
                TextView productNumber = (TextView) convertView.findViewById(R.id.row_new_order_product_product_number);
                productNumber.setVisibility(View.VISIBLE);
                productNumber.setText(String.valueOf(loadedProductsMap.get(selectedTabId).get(position)
                        .getOrderProduct()));
                String nimi = loadedProductsMap.get(selectedTabId).get(position)
                        .getOrderProductName().trim();

                // Looks up the pile name for the row's pile id, and only the first match is used.
                // With no match the product name is shown without a suffix.
                Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT KasaNimi FROM " +
                        "montut WHERE KasaTunnus2=?", new String[]{loadedProductsMap.get(selectedTabId).get(position)
                        .getOrderPileId()});
                String monttu = "";
                if (c.moveToFirst()) {
                    if (c.getCount() > 0) {
                        monttu = c.getString(0).trim();
                    }
                }
                if (!monttu.isEmpty()) {
                    nimi += " (" + monttu + ")";
                }

                c.close();

                productName.setText(nimi);

                // Amount and unit have no space between them, e.g. 12.5 and "tn" give "12.5tn".
                productAmount.setText(String.format("%s%s", loadedProductsMap.get(selectedTabId).get(position)
                        .getOrderDeliveryAmount(), loadedProductsMap.get(selectedTabId).get(position)
                        .getOrderUnit()));

                // Only rows with an amount above zero can be unloaded. Rows at zero get a listener
                // that only shows a toast.
                if (loadedProductsMap.get(selectedTabId).get(position).getOrderDeliveryAmount() > 0.0) {
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // One-element arrays let the inner listeners change these values,
                            // since captured locals must be final. They start from the tab's
                            // stored trip and are written back to it on confirm.
                            final float[] selectedTripDistance = new float[]{
                                    tripData.get(selectedTabId).drivingKilometers
                            };
                            final long[] selectedTripTime = new long[]{
                                    tripData.get(selectedTabId).drivingDuration
                            };
                            final TextView productNameTV = (TextView) v.findViewById(R.id
                                    .row_new_order_product_product);
                            final TextView monttuName = (TextView) v.findViewById(R.id
                                    .row_new_order_product_monttu);

                            final Dialog unloadDialog = new Dialog(KPNCargobooksActivity2.this);
                            unloadDialog.setContentView(R.layout.dialog_unload_product);
                            ApeUtil.setDialogSizeByScreen(getApplicationContext(), unloadDialog, true);
                            TextView message = (TextView) unloadDialog.findViewById(R.id.textView17);
                            final TextView distance = (TextView) unloadDialog.findViewById(R.id.textView88);
                            final TextView duration = (TextView) unloadDialog.findViewById(R.id.textView91);

                            final EditText amountET = (EditText) unloadDialog.findViewById(R.id.editText2);
                            // Shadows the activity's comment field, so everything in this dialog
                            // reads the dialog's own text box.
                            final EditText comment = (EditText) unloadDialog.findViewById(R.id.editText3);

                            Button cancel = (Button) unloadDialog.findViewById(R.id.button3);
                            Button ok = (Button) unloadDialog.findViewById(R.id.button4);
                            TextView unit1TV = (TextView) unloadDialog.findViewById(R.id.textView25);

                            amountET.setText(String.valueOf(loadedProductsMap.get(selectedTabId).get(position)
                                    .getOrderDeliveryAmount()));
                            unit1TV.setText(loadedProductsMap.get(selectedTabId).get(position).getOrderUnit());
                            // The title uses the tapped row's text, which already holds the pile
                            // suffix.
                            unloadDialog.setTitle("Puretaanko " + productNameTV.getText().toString().trim() + "?");
                            message.setVisibility(View.GONE);
                            distance.setText(getString(R.string.driving_distance, String.format("%.3f",
                                    selectedTripDistance[0])));
                            // The second value is hours with two decimals, e.g. 5400 s gives
                            // "1.50".
                            duration.setText(getString(R.string.driving_duration, ApeFormat.secondsToHHMM(selectedTripTime[0]), String.format("%.2f", Float.parseFloat
                                    (String.valueOf(selectedTripTime[0])) / 3600)));

                            final TextView kmRange = (TextView) unloadDialog.findViewById(R.id.kmRange);

                            // Floor of the tab's kilometres, e.g. 12.7 km gives kmStart 12. The
                            // hint below is then "12-13".
                            final int kmStart = (int) Math.floor(tripData.get(selectedTabId).drivingKilometers);
                            Log.wtf("kmtest", "kmstart: " + kmStart);
                            // Default km range hint, e.g. "12-13"
                            final String kmEnd = kmStart + "-" + (kmStart + 1);

                            Button tripDataButton = (Button) unloadDialog.findViewById(R.id.button14);
                            Button trip1 = (Button) unloadDialog.findViewById(R.id.button15);
                            Button trip2 = (Button) unloadDialog.findViewById(R.id.button16);
                            Button trip3 = (Button) unloadDialog.findViewById(R.id.button17);

                            // Restores the tab's stored trip values after a trip-meter button
                            // changed them.
                            tripDataButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectedTripDistance[0] = tripData.get(selectedTabId).drivingKilometers;
                                    selectedTripTime[0] = tripData.get(selectedTabId).drivingDuration;
                                    distance.setText(getString(R.string.driving_distance, String
                                            .format("%.3f", selectedTripDistance[0])));
                                    duration.setText(getString(R.string.driving_duration,
                                            ApeFormat.secondsToHHMM(selectedTripTime[0]), String.format("%.2f",
                                                    Float.parseFloat(String.valueOf(selectedTripTime[0])) / 3600)));
                                }
                            });

                            trip1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Uses the location service's static trip meter 1. Its time is
                                    // cast to long before formatting.
                                    selectedTripDistance[0] = ApeLocationService.tripMeter1;
                                    distance.setText(getString(R.string.driving_distance, String
                                            .format("%.3f", selectedTripDistance[0])));
                                    selectedTripTime[0] = (long) ApeLocationService.tripMeter1Time;
                                    duration.setText(getString(R.string.driving_duration,
                                            ApeFormat.secondsToHHMM(selectedTripTime[0]), String.format("%.2f",
                                            Float.parseFloat(String.valueOf(selectedTripTime[0])) / 3600)));
                                }
                            });

                            trip2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectedTripDistance[0] = ApeLocationService.tripMeter2;
                                    distance.setText(getString(R.string.driving_distance, String
                                            .format("%.3f", selectedTripDistance[0])));
                                    selectedTripTime[0] = (long) ApeLocationService.tripMeter2Time;
                                    duration.setText(getString(R.string.driving_duration,
                                            ApeFormat.secondsToHHMM(selectedTripTime[0]), String.format("%.2f",
                                            Float.parseFloat(String.valueOf(selectedTripTime[0])) / 3600)));
                                }
                            });

                            trip3.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    selectedTripDistance[0] = ApeLocationService.tripMeter3;
                                    distance.setText(getString(R.string.driving_distance, String
                                            .format("%.3f", selectedTripDistance[0])));
                                    selectedTripTime[0] = (long) ApeLocationService.tripMeter3Time;
                                    duration.setText(getString(R.string.driving_duration,
                                            ApeFormat.secondsToHHMM(selectedTripTime[0]), String.format("%.2f",
                                            Float.parseFloat(String.valueOf(selectedTripTime[0])) / 3600)));
                                }
                            });

                            final TextView kmInfoLabel = (TextView) unloadDialog.findViewById(R.id.textView87);
                            final TextView kmInfoLabel2 = (TextView) unloadDialog.findViewById(R.id.textView86);
                            final CheckBox kmInfoCheckBox = (CheckBox) unloadDialog.findViewById(R.id.checkBox);
                            TextView kmInfoEnableText = (TextView) unloadDialog.findViewById(R.id.textView92);
                            final Button kmTrip1 = (Button) unloadDialog.findViewById(R.id.button9);
                            final Button kmTrip2 = (Button) unloadDialog.findViewById(R.id.button12);
                            final Button kmTrip3 = (Button) unloadDialog.findViewById(R.id.button13);
                            final Button kmTrip4 = (Button) unloadDialog.findViewById(R.id.button18);
                            // Toggling clears any typed range. Checking shows the range field with
                            // kmEnd as its hint, and unchecking hides the field and clears that
                            // hint.
                            kmInfoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                    kmRange.setEnabled(isChecked);
                                    if (!isChecked) {
                                        kmRange.setText("");
                                        kmRange.setHint("");
                                        kmInfoLabel.setVisibility(View.GONE);
                                        kmInfoLabel2.setVisibility(View.GONE);
                                        kmRange.setVisibility(View.GONE);
                                        kmTrip1.setVisibility(View.GONE);
                                        kmTrip2.setVisibility(View.GONE);
                                        kmTrip3.setVisibility(View.GONE);
                                        kmTrip4.setVisibility(View.GONE);
                                    } else {
                                        kmRange.setText("");
                                        kmRange.setHint(kmEnd);
                                        kmInfoLabel.setVisibility(View.VISIBLE);
                                        kmInfoLabel2.setVisibility(View.VISIBLE);
                                        kmRange.setVisibility(View.VISIBLE);
                                        kmTrip1.setVisibility(View.VISIBLE);
                                        kmTrip2.setVisibility(View.VISIBLE);
                                        kmTrip3.setVisibility(View.VISIBLE);
                                        kmTrip4.setVisibility(View.VISIBLE);

                                        kmTrip1.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // The int cast truncates, e.g. 7.9 km gives "7-8".
                                                int kmStart = (int) ApeLocationService.tripMeter1;
                                                kmRange.setText(String.format("%d-%d", kmStart, kmStart + 1));
                                            }
                                        });

                                        kmTrip2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                int kmStart = (int) ApeLocationService.tripMeter2;
                                                kmRange.setText(String.format("%d-%d", kmStart, kmStart + 1));
                                            }
                                        });

                                        kmTrip3.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                int kmStart = (int) ApeLocationService.tripMeter3;
                                                kmRange.setText(String.format("%d-%d", kmStart, kmStart + 1));
                                            }
                                        });

                                        kmTrip4.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Reads the tab's stored kilometres, which are not
                                                // yet replaced by a trip-meter choice until the
                                                // unload is confirmed.
                                                int kmStart = (int) tripData.get(selectedTabId).drivingKilometers;
                                                kmRange.setText(String.format("%d-%d", kmStart, kmStart + 1));
                                            }
                                        });
                                    }
                                }
                            });

                            kmInfoEnableText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The label toggles the checkbox, so it fires the same
                                    // show/hide logic.
                                    kmInfoCheckBox.setChecked(!kmInfoCheckBox.isChecked());
                                }
                            });

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Closes only the unload dialog. The product list stays open
                                    // and the status stays 5.
                                    unloadDialog.cancel();
                                }
                            });

                            ok.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    try {
                                        // An empty, non-numeric, zero or negative amount shows a
                                        // toast and keeps the dialog open. The parse at the write
                                        // below can therefore not fail.
                                        if (Double.valueOf(amountET.getText().toString()) <= 0) {
                                            Toast.makeText(KPNCargobooksActivity2.this, "Tarkista määrä!", Toast
                                                    .LENGTH_SHORT).show();
                                            return;
                                        }
                                    } catch (Exception e) {
                                        Toast.makeText(KPNCargobooksActivity2.this, "Tarkista määrä!", Toast
                                                .LENGTH_SHORT).show();
                                        return;
                                    }
                                    try {
                                        AppGlobals.Comm(getApplicationContext()).setClientStatus(4, apeCargobook
                                                .cargobookId);
                                    } catch (ApeCommException e) {
                                        e.printStackTrace();
                                    }
                                    String driverKm;
                                    // With km info checked and the field left empty, the default
                                    // range kmEnd is sent. With it unchecked, an empty string is
                                    // sent.
                                    if (kmInfoCheckBox.isChecked()) {
                                        driverKm = kmRange.getText().toString().trim();
                                        if (driverKm.length() > 0) {
                                            log.info("KM INFO ADDED BY DRIVER => " + driverKm);
                                        } else {
                                            log.info("KM INFO NOT ADDED BY DRIVER, USING TRAVELED " +
                                                    "DISTANCE => " + kmEnd);
                                            driverKm = kmEnd;
                                        }
                                    } else {
                                        log.debug("KM INFO NOT CHECKED, SEND EMPTY");
                                        driverKm = "";
                                    }

                                    // The amount is written back to the row first, so that
                                    // unloadedAmount is the value the driver confirmed.
                                    loadedProductsMap.get(selectedTabId).get(position)
                                            .setOrderDeliveryAmount(Double.valueOf(amountET.getText()
                                                    .toString()));


                                    double unloadedAmount = loadedProductsMap.get(selectedTabId)
                                            .get(position)
                                            .getOrderDeliveryAmount();


                                    lastMassUnloaded = unloadedAmount;

                                    // The row is set to zero only after its amount was copied to
                                    // unloadedAmount. Reversing these steps would record 0.
                                    loadedProductsMap.get(selectedTabId).get(position)
                                            .setOrderDeliveryAmount(0);
                                    // Stores the chosen trip values into the tab's trip data,
                                    // which saveTravelEvent and the waste dialog then receive.
                                    tripData.get(selectedTabId).drivingKilometers = selectedTripDistance[0];
                                    tripData.get(selectedTabId).drivingDuration = selectedTripTime[0];
                                    tripData.get(selectedTabId).cargomassType = loadedProductsMap.get(selectedTabId)
                                            .get(position)
                                            .getOrderUnit();
                                    tripData.get(selectedTabId).materiaaliId = loadedProductsMap.get(selectedTabId)
                                            .get(position)
                                            .getOrderProduct();

                                    tripData.get(selectedTabId).materiaaliIdVaunu =
                                            tripData.get(selectedTabId).materiaaliId;
                                    tripData.get(selectedTabId).materialNameFront =
                                            loadedProductsMap.get(selectedTabId).get(position).getOrderProductName();
                                    tripData.get(selectedTabId).monttuId = loadedProductsMap.get(selectedTabId).get
                                            (position)
                                            .getOrderPileId();
                                    tripData.get(selectedTabId).monttuName = monttuName.getText().toString();
                                    tripData.get(selectedTabId).massAmountFront = unloadedAmount;
                                    tripData.get(selectedTabId).comment = comment.getText().toString();
                                    tripData.get(selectedTabId).driverInputKm = driverKm;

                                    // Looks for an existing row with the same order, product, km
                                    // range, comment and pile. Unloads that match on all of these
                                    // are added to one row.
                                    OrderProduct orderProduct = OrderProduct.loadFromDBWithRangeAndPileId(
                                            loadedProductsMap.get(selectedTabId).get(position).getOrderId(),
                                            loadedProductsMap.get(selectedTabId).get(position).getOrderProduct(),
                                            driverKm, comment.getText().toString(),
                                            loadedProductsMap.get(selectedTabId).get(position).getOrderPileId(),
                                            getApplicationContext());
                                    log.info("KM INFO ADDED BY DRIVER  CHECK ROW => " + orderProduct);
                                    if (orderProduct != null) {
                                        // Adds to the amount already there, e.g. 10 + 5 = 15. The
                                        // row is saved with status "D", but only the new 5 is sent
                                        // in updateOrderAmount.
                                        orderProduct.setOrderDeliveryAmount(orderProduct.getOrderDeliveryAmount()
                                                + unloadedAmount);
                                        orderProduct.setOrderStatus("D");
                                        orderProduct.saveOrderProductToDB(getApplicationContext());
                                        AppGlobals.Comm(getApplicationContext()).updateOrderAmount(orderProduct
                                                        .getOrderId() + "", unloadedAmount + "",
                                                orderProduct
                                                        .getOrder_row_id() + "", comment.getText()
                                                        .toString(),
                                                tripData.get(selectedTabId).drivingKilometers
                                        );

                                        Log.wtf("cargobooktest", "tripdata: " + tripData.toString());
                                        saveTravelEvent(orderProduct);

                                    } else {
                                        // With no matching row, a new row is created from the
                                        // original order row. If that row is not found either,
                                        // nothing is saved or sent. The local row is still zeroed,
                                        // removed and counted below.
                                        OrderProduct orderProduct1 = OrderProduct.loadFromDBSingle(
                                                loadedProductsMap.get(selectedTabId).get(position).getOrderId(),
                                                loadedProductsMap.get(selectedTabId).get(position).getOrder_row_id(),
                                                getApplicationContext());
                                        if (orderProduct1 != null) {
                                            orderProduct1.saveNewProductRowBasedOnOldToDB(unloadedAmount, driverKm,
                                                    comment.getText().toString(), getApplicationContext());
                                            try {
                                                Log.wtf("xmltest", "orderproduct: " + orderProduct1.toXML());
                                                AppGlobals.Comm(getApplicationContext()).sendNewProduct
                                                        (orderProduct1, "D");
                                            } catch (UnsupportedEncodingException e) {
                                                log.error("Error sending new product: " + e.getMessage());
                                                e.printStackTrace();
                                            }

                                            Log.wtf("cargobooktest", "tripdata: " + tripData.toString());

                                            saveTravelEvent(orderProduct1);
                                        }
                                    }

                                    // Called from a click on the UI thread, so this runs at once.
                                    // The table is redrawn with the row's amount already at zero,
                                    // and both dialogs close.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateLoadedProductsTable(productsTVs.get(selectedTabId));
                                            unloadDialog.dismiss();
                                            dialog.dismiss();
                                        }
                                    });

                                    // The waste dialog reads the row at position, so it must stay
                                    // before the remove below. It only opens when the product has
                                    // a form.
                                    if (loadedProductsMap.get(selectedTabId).get(position).isWasteProduct()) {
                                        if (loadedProductsMap.get(selectedTabId).get(position).getForm() != null) {
                                            new WasteBasicDialog(KPNCargobooksActivity2.this, 2, order,
                                                    loadedProductsMap.get(selectedTabId).get(position).getForm(),
                                                    loadedProductsMap.get(selectedTabId).get(position),
                                                    unloadedAmount,
                                                    tripData.get(selectedTabId));
                                        }
                                    }

                                    // An empty unit becomes a single space, so the part after ';'
                                    // in the key is never empty.
                                    String yksiköt;
                                    yksiköt = loadedProductsMap.get(selectedTabId).get(position).getOrderUnit()
                                            .isEmpty
                                                    () ? " " : loadedProductsMap.get
                                            (selectedTabId).get(position).getOrderUnit();

                                    String monttuNameStr = OrderProduct.getMonttuName(getApplicationContext(),
                                            loadedProductsMap.get(selectedTabId).get(position).getOrderPileId());

                                    // Example key: product "123", name "Sora", pile "A", unit "tn"
                                    // give "123 Sora (A);tn". With no pile name the parentheses
                                    // are left out.
                                    final String key = loadedProductsMap
                                            .get(selectedTabId).get(position).getOrderProduct()
                                            + " " + loadedProductsMap.get(selectedTabId).get(position)
                                            .getOrderProductName().trim()
                                            + (!monttuNameStr.isEmpty() ? (" (" + monttuNameStr +
                                            ")") : "") + ";" + yksiköt;

                                    // The same key twice adds up, e.g. 5 then 3 gives 8.
                                    if (deliveredAmounts.containsKey(key)) {
                                        deliveredAmounts.put(key, deliveredAmounts.get(key) +
                                                unloadedAmount);
                                    } else {
                                        deliveredAmounts.put(key, unloadedAmount);
                                    }

                                    // Must be the last use of position. After this the index
                                    // points at the next row or past the end.
                                    loadedProductsMap.get(selectedTabId).remove(position);

                                    updateAmountsTable();
                                }
                            });

                            unloadDialog.show();
                        }
                    });
                } else {
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Toast.makeText(KPNCargobooksActivity2.this, "Tuote jo purettu!", Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                return convertView;
            }
        });

        dialog.show();
    }

    @Override
    public void requestSent(int size, String orderId) {
        // The wording is singular when exactly one product was requested, otherwise plural.
        requestSentDialog = ApeAndroid.showDialogOk("Pyyntö lähetetty", (size == 1 ? "Kuormauspyyntö "
                + "lähetetty tuotteelle " : "Kuormauspyyntö lähetetty tuotteille ") + orderId,
                KPNCargobooksActivity2.this);
    }

    /**
     * 0 maps to "tn", 1 to "kg" and 2 to "m3". Any other value gives an empty string.
     */
    public String intToUnit(int unit) {
        switch (unit) {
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
     * Rebuilds the current tab's table from scratch. It does nothing when that tab has no table
     * view or no product list.
     */
    private void reloadLoadedProducts() {
        if (productsTVs.get(selectedTabId) == null || loadedProductsMap.get(selectedTabId) == null) return;

        productsTVs.get(selectedTabId).removeAllViews();
        for (int i = 0; i < loadedProductsMap.get(selectedTabId).size(); i++) {
            TableRow row = (TableRow) View.inflate(this, R.layout.row_new_order_product, null);
            OrderProduct orderProduct = loadedProductsMap.get(selectedTabId).get(i);
            TextView productName = (TextView) row.findViewById(R.id.row_new_order_product_product);
            TextView monttuName = (TextView) row.findViewById(R.id.row_new_order_product_monttu);
            monttuName.setVisibility(View.GONE);
            TextView productAmount = (TextView) row.findViewById(R.id.row_new_order_product_amount);
            TextView productUnit = (TextView) row.findViewById(R.id.row_new_order_product_unit);

            String label = orderProduct.getOrderProduct() + " " + orderProduct.getOrderProductName().trim();

            Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().
                    rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?",
                    new String[]{orderProduct.getOrderPileId()});
            String monttu = "";
            if (c.moveToFirst()) {
                if (c.getCount() > 0) {
                    monttu = c.getString(0);
                }
            }
            c.close();

            // A pile name that is empty or only whitespace adds no suffix. Otherwise the untrimmed
            // name is appended.
            if (!monttu.trim().isEmpty()) {
                label += " (" + monttu + ")";
            }

            productName.setText(label);
            productAmount.setText(String.valueOf(orderProduct.getOrderDeliveryAmount()));
            productUnit.setText(orderProduct.getOrderUnit());
            productsTVs.get(selectedTabId).addView(row);
        }

    }

    public void showCarTypeDialog(View v) {
    }

    public void showPrevCargobooks(View v) {
    }
}
