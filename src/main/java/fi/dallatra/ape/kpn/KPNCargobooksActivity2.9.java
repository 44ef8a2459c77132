package fi.dallatra.ape.kpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.adapters.LoadingRequestAdapter;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.models.DrivenTravel;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity that shows cargobook loadings per tab, takes in truck weighings from Firestore and lets
 * the driver delete saved travel rows.
 */
public class KPNCargobooksActivity2 extends SQLiteSelectBaseActivity implements
        LoadingRequestAdapter.ClickListener,
        LoadingRequestAdapter.DataLoadedListener,
        LoadingRequestAdapter.RequestSentListener {
    private OrderRow order;
    private EditText comment;
    private int orderId;
    private Logger log;

    /**
     * Order products that incoming weighing keys are matched against in loadReceivedWeighings.
     */
    ArrayList<OrderProduct> products;
    private AlertDialog requestSentDialog;
    /**
     * Products added to the travel, keyed by tab id. An entry must exist for selectedTabId before
     * a weighing is accepted.
     */
    private final HashMap<Integer, ArrayList<OrderProduct>> loadedProductsMap = new HashMap<>();

    private ApeCargobook apeCargobook = null;
    private int selectedTabId = 0;
    /**
     * Product table per tab id. Accepted weighings are appended as rows to the table of
     * selectedTabId.
     */
    private HashMap<Integer, TableLayout> productsTVs = new HashMap<>();

    /**
     * Turns a weighings document into products with the weighed amount, removes the document and
     * asks the driver whether to add them. Each field is one weighing: key "<pileId>;<productId>",
     * value the amount.
     */
    private void loadReceivedWeighings(DocumentSnapshot documentSnapshot) {
        List<OrderProduct> receivedProducts = new ArrayList<>();
        for (Map.Entry<String, Object> entry : documentSnapshot.getData().entrySet()) {
            // Only the first product matching both ids is taken, so one field yields at most one
            // received product. Fields that match no product are dropped.
            for (int i = 0; i < products.size(); i++) {
                OrderProduct product = products.get(i);
                // key format: "<pileId>;<productId>"
                String[] parsedKey = entry.getKey().split(";");
                Log.wtf("weightest", "'" + parsedKey[0] + "'");
                Log.wtf("weightest", "'" + product.getOrderPileId() + "'");
                if(parsedKey.length > 1) {
                    Log.wtf("weightest", "'" + parsedKey[1] + "'");
                }
                Log.wtf("weightest", "'" + product.getOrderProduct() + "'");

                // Keys without ';' never match. The product id is compared as text, so "12" and
                // "012" are different products.
                if (parsedKey.length > 1 && String.valueOf(product.getOrderProduct()).equals(parsedKey[1]) && product.getOrderPileId().equals(parsedKey[0])) {
                    // A copy of the matched product with the field value as its delivery amount. A
                    // non-numeric value throws here, which ends the method before the document is
                    // deleted.
                    receivedProducts.add(new OrderProduct(products.get(i).getOrderKey(), products.get(i).getOrderId(), products.get(i).getOrder_row_id(), products.get(i).getOrderType(), products.get(i).getOrderProduct(), products.get(i).getOrderDrivingProduct(), products.get(i).getOrderUnit(), products.get(i).getOrderAmount(), Double.parseDouble(entry.getValue().toString()), products.get(i).getOrderPileId(), products.get(i).getOrderStartTime(), products.get(i).getOrderEndTime(), products.get(i).getOrderStatus(), products.get(i).getOrderProductName(), products.get(i).getOrderTakingArea(), products.get(i).getOrderReceipt(), products.get(i).getOrderScaleDate(), products.get(i).getOrderPrice(), products.get(i).getOrderPriceAmount(), products.get(i).getOrderUnitPrice(), products.get(i).getOrderDiscount(), products.get(i).isWasteProduct(), products.get(i).getDriverInputKmRange(), products.get(i).getOrderProductInfo(), products.get(i).getAPriceDriver()));
                    // Both status calls run once per matched field, so several matches repeat the
                    // same calls.
                    AppGlobals.Comm(getApplicationContext()).updateOrderStatus(String.valueOf(orderId), "L", apeCargobook.commentDriver);
                    try {
                        AppGlobals.Comm(getApplicationContext()).setClientStatus(4, apeCargobook.cargobookId);
                    } catch (ApeCommException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        // Runs after all fields are read, whether or not anything matched, so the same weighings
        // are not offered again. The document path is the truck registration number and the order
        // id.
        FirebaseFirestore.getInstance()
                .collection("trucks")
                .document(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber)
                .collection("weighings")
                .document(String.valueOf(orderId)).delete();

        // Shown even when nothing matched, with an empty list.
        showReceivedWeighings(receivedProducts);
    }



    /**
     * Confirmation dialog for received weighings. "Kyllä" adds them to the selected tab and its
     * table; "Ei" drops them, and since the document is already deleted they are not offered
     * again.
     */
    private void showReceivedWeighings(List<OrderProduct> receivedWeighings) {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_add_product_travel);
        // 75% of screen width. Height is 75% in portrait and 66% in landscape, e.g. 1080x1920
        // portrait gives 810x1440.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * .75), (int) (getResources().getDisplayMetrics().heightPixels * .75));
        } else {
            dialog.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * .75), (int) (getResources().getDisplayMetrics().heightPixels * .66));
        }
        // Closes the request-sent dialog so it does not stay under this one.
        if (requestSentDialog != null && requestSentDialog.isShowing()) {
            requestSentDialog.dismiss();
        }
        dialog.setTitle("Lisätäänkö lastaustiedot ajoon?");
        // Not cancelable, so only the two buttons close it.
        dialog.setCancelable(false);

        Button cancelBtn = (Button)dialog.findViewById(R.id.dialog_add_product_travel_cancel);
        Button okBtn = (Button)dialog.findViewById(R.id.dialog_add_product_travel_ok);
        okBtn.setVisibility(View.VISIBLE);
        okBtn.setText("Kyllä");
        cancelBtn.setText("Ei");
        ListView listView = (ListView)dialog.findViewById(R.id.dialog_add_product_travel_listview);

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                loadedProductsMap.get(selectedTabId).addAll(receivedWeighings);
                // The click already runs on the UI thread, so this runs at once.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i < receivedWeighings.size(); i++) {
                            TableRow tr = (TableRow) View.inflate(KPNCargobooksActivity2.this,
                                    R.layout.row_new_order_product, null);
                            TextView productTV = tr.findViewById(R.id.row_new_order_product_product);
                            TextView pileIdTV = tr.findViewById(R.id.row_new_order_product_monttu);

                            // The pile name goes into the product text instead, as "<product id>
                            // <name> (<pile name>)".
                            pileIdTV.setVisibility(View.GONE);
                            TextView amount = tr.findViewById(R.id.row_new_order_product_amount);
                            TextView unitTV = tr.findViewById(R.id.row_new_order_product_unit);

                            final OrderProduct op = receivedWeighings.get(i);
                            String productString = op.getOrderProduct() + " " + op.getOrderProductName().trim();

                            Cursor cpiles = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{op.getOrderPileId()});
                            String pileString = "";
                            // With no matching pile row the name stays empty and the parentheses
                            // are left out.
                            if (cpiles.moveToFirst() && cpiles.getCount() > 0) {
                                pileString = cpiles.getString(0).trim();
                            }
                            cpiles.close();
                            if (!pileString.isEmpty())
                                productString += " (" + pileString + ")";
                            productTV.setText(productString);
                            amount.setText(String.valueOf(op.getOrderDeliveryAmount()));
                            unitTV.setText(op.getOrderUnit());
                            productsTVs.get(selectedTabId).addView(tr);
                        }
                    }
                });
            }
        });

        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return receivedWeighings.size();
            }

            @Override
            public Object getItem(int i) {
                return receivedWeighings.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int i, View inView, ViewGroup viewGroup) {
                // A recycled row view is reused and only its texts are reset.
                if (inView == null){
                    inView = LayoutInflater.from(KPNCargobooksActivity2.this).inflate(R.layout.row_new_order_product_large, null);
                }
                TextView productTV = inView.findViewById(R.id.row_new_order_product_product);
                TextView monttuTV = inView.findViewById(R.id.row_new_order_product_monttu);
                TextView amountTV = inView.findViewById(R.id.row_new_order_product_amount);

                productTV.setText(receivedWeighings.get(i).getOrderProductName());
                String monttuStr = "";
                Cursor cpiles = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{receivedWeighings.get(i).getOrderPileId()});
                if (cpiles.moveToFirst() && cpiles.getCount() > 0) {
                    monttuStr = cpiles.getString(0);
                }
                cpiles.close();
                monttuTV.setText(monttuStr);
                // Amount and unit are joined without a space, e.g. 12.5 and "t" give "12.5t".
                amountTV.setText(String.format("%s%s", receivedWeighings.get(i).getOrderDeliveryAmount(), receivedWeighings.get(i).getOrderUnit()));
                return inView;
            }
        });
        dialog.show();
    }

    /**
     * Lists the saved travels of the current cargobook and deletes the tapped one, first on the
     * server and then locally. Does nothing when no cargobook is set.
     */
    public void deleteRow(View view) {
        if (apeCargobook != null) {
            ArrayList<DrivenTravel> travels = new ArrayList<>();
            Cursor cStoredRows = AppGlobals.Database(getApplicationContext()).getDatabase()
                    .rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=?", new String[]{apeCargobook.cargobookId});
            // With no saved rows the dialog still opens, with an empty list.
            if (cStoredRows.getCount() > 0 && cStoredRows.moveToFirst()) {
                while (!cStoredRows.isAfterLast()) {
                    try {
                        travels.add(new DrivenTravel(cStoredRows.getInt(cStoredRows.getColumnIndex("id")),
                                ApeFormat.sqlDateTimeFormat().parse(cStoredRows.getString(cStoredRows.getColumnIndex("end_time"))),
                                cStoredRows.getDouble(cStoredRows.getColumnIndex("amount_front")),
                                cStoredRows.getString(cStoredRows.getColumnIndex("product_front")),
                                cStoredRows.getString(cStoredRows.getColumnIndex("product_name_front")),
                                cStoredRows.getString(cStoredRows.getColumnIndex("product_monttu_id")),
                                cStoredRows.getString(cStoredRows.getColumnIndex("product_monttu_name")),
                                cStoredRows.getString(cStoredRows.getColumnIndex("travels_mass_type")),
                                cStoredRows.getString(cStoredRows.getColumnIndex("driver_input_km")),
                                cStoredRows.getString(cStoredRows.getColumnIndex("comment")),
                                cStoredRows.getDouble(cStoredRows.getColumnIndex("distance"))));
                    } catch (ParseException e) {
                        // A row whose end_time cannot be parsed is left out of the list; the loop
                        // still moves on.
                        e.printStackTrace();
                    }
                    cStoredRows.moveToNext();
                }
            }

            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_add_product_travel);
            ApeUtil.setDialogSizeByScreen(getApplicationContext(), dialog, false);

            dialog.setTitle("Poista ajorivi");
            dialog.setCancelable(false);

            Button cancelBtn = (Button) dialog.findViewById(R.id.dialog_add_product_travel_cancel);
            ListView listView = (ListView) dialog.findViewById(R.id.dialog_add_product_travel_listview);

            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            listView.setAdapter(new BaseAdapter() {
                @Override
                public int getCount() {
                    return travels.size();
                }

                @Override
                public Object getItem(int i) {
                    return travels.get(i);
                }

                @Override
                public long getItemId(int i) {
                    // The item id is the saved travel id, not the list position.
                    return travels.get(i).travelId;
                }

                @Override
                public View getView(final int i, View inView, ViewGroup viewGroup) {
                    if (inView == null) {
                        inView = LayoutInflater.from(KPNCargobooksActivity2.this)
                                .inflate(R.layout.row_new_order_product_large, null);
                    }
                    TextView productTV =
                            inView.findViewById(R.id.row_new_order_product_product);
                    TextView monttuTV =
                            inView.findViewById(R.id.row_new_order_product_monttu);
                    TextView amountTV =
                            inView.findViewById(R.id.row_new_order_product_amount);
                    TextView numberTv = inView.findViewById(R.id.row_new_order_product_product_number);

                    numberTv.setVisibility(View.VISIBLE);
                    numberTv.setText(travels.get(i).massId);
                    String productString = travels.get(i).massName.trim();
                    if (!travels.get(i).pileName.trim().isEmpty())
                        productString += " (" + travels.get(i).pileName.trim() + ")";
                    productTV.setText(productString);
                    // The pile column shows the end time of the travel.
                    monttuTV.setText(ApeFormat.dateTimeFormat().format(travels.get(i).endTime));
                    amountTV.setText(String.format("%s%s", travels.get(i).amount,
                            travels.get(i).massUnit != null ? travels.get(i).massUnit : ""));

                    inView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ApeAndroid.showDialog2Input("Ajorivin poisto",
                                    "Haluatko varmasti poistaa ajon?", KPNCargobooksActivity2.this,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface di, int i1) {
                                            // The row is read again by id to get the fields the
                                            // server uses to identify the travel.
                                            Cursor cTravel = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE id=?", new String[]{String.valueOf(travels.get(i).travelId)});
                                            if (cTravel.moveToFirst()) {
                                                VolleyRequests.deleteTravelRow(new VolleyRequests.VolleyCallback() {
                                                    @Override
                                                    public void onSuccess(JSONArray response) {
                                                        try {
                                                            // The local row is deleted only when the first
                                                            // response object has success true; otherwise only
                                                            // an error dialog is shown.
                                                            if (response.getJSONObject(0).optBoolean("success")) {
                                                                // delete travel from local database
                                                                AppGlobals.Database(getApplicationContext()).getDatabase()
                                                                        .execSQL("DELETE FROM kpn_saved_travels WHERE id=?", new String[] {String.valueOf(travels.get(i).travelId)});

                                                                di.dismiss();

                                                                try {
                                                                    OrderProduct orderProduct =
                                                                            OrderProduct.loadFromDBWithRangeAndPileId(
                                                                                    order.getRoworderid(),
                                                                            Integer.valueOf(travels.get(i).massId),
                                                                            travels.get(i).driverInputKm,
                                                                            travels.get(i).comment,
                                                                            travels.get(i).pileId,
                                                                            getApplicationContext());
                                                                    if(orderProduct != null) {
                                                                        // Removes the deleted travel from the delivered
                                                                        // amount, e.g. 30.0 - 12.5 = 17.5. The server gets
                                                                        // the amount as a negative value, -12.5.
                                                                        orderProduct.setOrderDeliveryAmount(orderProduct.getOrderDeliveryAmount() - travels.get(i).amount);
                                                                        orderProduct.saveOrderProductToDB(getApplicationContext());
                                                                        AppGlobals.Comm(getApplicationContext()).updateOrderAmount(
                                                                                String.valueOf(orderProduct.getOrderId()),
                                                                                String.valueOf(-travels.get(i).amount), // set negative
                                                                                String.valueOf(orderProduct.getOrder_row_id()),
                                                                                travels.get(i).comment,
                                                                                travels.get(i).distance
                                                                        );
                                                                    }
                                                                    // Both tables are refreshed even when no matching
                                                                    // order product is found.
                                                                    updateAmountsTable();
                                                                    updateTable(selectedTabId);
                                                                } catch (Exception ex) {
                                                                    if (log != null) log.error("error deleting travel row: " + ex.toString());
                                                                }
                                                            } else {
                                                                ApeAndroid.showDialogOk("VIRHE", "Virhe ajotiedon poistossa.", KPNCargobooksActivity2.this);
                                                            }
                                                        } catch (JSONException ex) {
                                                            if (log != null) log.error("error deleting travel row: " + ex.toString());
                                                            ex.printStackTrace();
                                                        }
                                                    }

                                                    // A failed request shows nothing and leaves the
                                                    // local row in place.
                                                    @Override
                                                    public void onError(VolleyError e) {

                                                    }
                                                }, getApplicationContext(),
                                                        cTravel.getString(cTravel.getColumnIndex("cargobook_id")),
                                                        cTravel.getString(cTravel.getColumnIndex("start_time")),
                                                        cTravel.getString(cTravel.getColumnIndex("end_time")),
                                                        cTravel.getString(cTravel.getColumnIndex("amount_front")),
                                                        cTravel.getString(cTravel.getColumnIndex("row_id")));
                                            } else {
                                                ApeAndroid.showDialogOk("VIRHE", "Virhe ajotiedon poistossa.", KPNCargobooksActivity2.this);
                                            }
                                            cTravel.close();
                                        }
                                    });
                            // Closes the list as soon as a row is tapped, before the deletion is
                            // confirmed.
                            dialog.dismiss();
                        }
                    });
                    return inView;
                }
            });
            dialog.show();
            // The travels were already copied into the list, so the adapter does not need this
            // cursor.
            cStoredRows.close();
        }
    }
}
