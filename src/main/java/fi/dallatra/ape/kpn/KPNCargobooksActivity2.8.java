package fi.dallatra.ape.kpn;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.adapters.LoadingRequestAdapter;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.models.Product;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

public class KPNCargobooksActivity2 extends SQLiteSelectBaseActivity implements
        LoadingRequestAdapter.ClickListener,
        LoadingRequestAdapter.DataLoadedListener,
        LoadingRequestAdapter.RequestSentListener {
    private TableLayout amountsTable;
    private OrderRow order;
    ArrayList<OrderProduct> products;
    private int orderId;
    private HashMap<String, Double> deliveredAmounts;
    private Logger log;
    private Dialog loaderDialog;
    private SQLiteStatement statement = null;
    DocumentReference docRef;
    ListenerRegistration registration;

    /**
     * Index positions match the unit spinner, and the empty first entry means no unit was picked.
     * PRODUCT_UNITS_WASTE holds only the first three entries.
     */
    public static ArrayList<String> PRODUCT_UNITS = new ArrayList<>(Arrays.asList("", "tn", "m3", "h", "km"));
    public static ArrayList<String> PRODUCT_UNITS_WASTE = new ArrayList<>(Arrays.asList("", "tn", "m3"));

    public void addNewProduct(View v) {
        // One-element array so the nested listeners can overwrite the driving product; it stays -1
        // until a product is picked, then holds what bindProductSelectionLogic returned.
        final int[] ajotuote = {-1};
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_new_order_product);
        dialog.setCancelable(false);
        dialog.setTitle(getString(R.string.add_product));

        ApeUtil.setDialogSizeByScreen(getApplicationContext(), dialog, true);

        final TextView spMonttu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_monttu);
        final TableRow monttuRow = (TableRow) dialog.findViewById(R.id.dialog_new_order_monttu_row);
        final TextView spLaatu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_product);
        TextView spType = (TextView) dialog.findViewById(R.id.dialog_new_order_product_type);
        Button btCancel = (Button) dialog.findViewById(R.id.dialog_new_order_product_cancel);
        Button btOk = (Button) dialog.findViewById(R.id.dialog_new_order_product_ok);
        final EditText etAmount = (EditText) dialog.findViewById(R.id.dialog_new_order_product_amount);
        final EditText etAprice = (EditText) dialog.findViewById(R.id.dialog_new_order_product_aprice);
        final TextView laatuUnit = (TextView) dialog.findViewById(R.id.dialog_new_order_product_laatu_unit);
        final Spinner unitSpinner = (Spinner) dialog.findViewById(R.id.dialog_new_order_product_laatu_spinner);

        spMonttu.setText("");
        spMonttu.setTag(null);
        spLaatu.setText("");
        spLaatu.setTag(null);
        etAmount.setText("");
        etAprice.setText("");
        laatuUnit.setText("");

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        bindProductTypeView(spType, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView tv, final String id, final String noise) {

                // The chosen type is remembered so the next opening of this dialog can preselect
                // it. parseInt throws if the id is not numeric.
                AppGlobals.appPrefs.edit().putString("selectedProductTypeName", noise).apply();
                AppGlobals.appPrefs.edit().putInt("selectedProductTypeId", Integer.parseInt(id)).apply();

                // Only type 1 uses piles. Picking a pile narrows the products, and picking a
                // product narrows the piles.
                if (Integer.parseInt(id) == 1) {
                    monttuRow.setVisibility(View.VISIBLE);
                    bindMontutListViewAll(spMonttu, new ISQLiteSelectionListener() {
                        @Override
                        public void itemSelected(TextView tv, final String id, final String noise) {
                            // A product chosen for the previous pile may not belong to the new
                            // one, so it and its unit are cleared.
                            spLaatu.setTag(null);
                            spLaatu.setText("");

                            laatuUnit.setText("");

                            bindLaatuListView(spLaatu, id, new ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView tv, final String id, final String noise) {
                                    ajotuote[0] = Product.bindProductSelectionLogic(KPNCargobooksActivity2.this, id, laatuUnit, unitSpinner);
                                }
                            });
                        }
                    });
                    bindLaatuListViewAll(spLaatu, new ISQLiteSelectionListener() {
                        @Override
                        public void itemSelected(TextView tv, final String id, final String noise) {
                            spMonttu.setTag(null);
                            spMonttu.setText("");
                            bindMontutListView(spMonttu, id);
                            ajotuote[0] = Product.bindProductSelectionLogic(KPNCargobooksActivity2.this, id, laatuUnit, unitSpinner);
                        }
                    });
                } else {
                    monttuRow.setVisibility(View.GONE);

                    bindLaatuListViewByGroup(spLaatu, id, new ISQLiteSelectionListener() {
                        @Override
                        public void itemSelected(TextView tv, final String id, final String noise) {
                            ajotuote[0] = Product.bindProductSelectionLogic(KPNCargobooksActivity2.this, id, laatuUnit, unitSpinner);
                        }
                    });
                }

                // Earlier pile and product picks belonged to the previous type, so both are
                // cleared after rebinding.
                spMonttu.setTag(null);
                spMonttu.setText("");
                spLaatu.setTag(null);
                spLaatu.setText("");
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because && binds tighter than ||, this rejects the row when no product is
                // chosen, or when no pile is chosen and the driving product is still 0. The
                // initial -1 alone never triggers the first half.
                if (spMonttu.getTag() == null && ajotuote[0] == 0 || spLaatu.getTag() == null) {
                    Toast.makeText(KPNCargobooksActivity2.this, "Aseta tarvittavat tiedot!", Toast.LENGTH_SHORT).show();
                } else {
                    // Next order row id for this order
                    SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();

                    // An aggregate without GROUP BY always yields exactly one row, NULL when the
                    // order has no rows yet. With existing row ids 1, 2 and 5 the new counter is
                    // 6.
                    Cursor counterCursor = db.rawQuery("SELECT MAX(orderRowId) FROM orderProducts WHERE orderId=?", new String[]{String.valueOf(order.getRoworderid())});
                    counterCursor.moveToFirst();
                    int counter = 1;
                    if (counterCursor.getCount() > 0) {
                        counter = counterCursor.getInt(0) + 1;
                    }
                    counterCursor.close();

                    Cursor wasteCursor = db.rawQuery("SELECT * FROM waste_products WHERE product_id=?", new String[]{String.valueOf(spLaatu.getTag())});
                    boolean wasteproduct = false;
                    if (wasteCursor.getCount() > 0) wasteproduct = true;
                    wasteCursor.close();

                    // Position 0 is the empty unit, so a waste product needs an explicit "tn" or
                    // "m3".
                    if (wasteproduct && unitSpinner.getVisibility() == View.VISIBLE && unitSpinner.getSelectedItemPosition() == 0) {
                        Toast.makeText(KPNCargobooksActivity2.this, "Aseta jätetuotteen yksikkö!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // With the spinner visible, its position indexes PRODUCT_UNITS_WASTE or
                    // PRODUCT_UNITS, so spinner entries must match that list's order and length.
                    // Otherwise the fixed unit text is used. A blank amount falls back to the
                    // field's hint, and parseDouble throws on non-numeric text.
                    final OrderProduct orderProduct = new OrderProduct(
                            "",
                            order.getRoworderid(),
                            counter, // OrderRowId
                            "K",
                            Integer.parseInt(String.valueOf(spLaatu.getTag())), // orderProduct
                            ajotuote[0], // orderDrivingProduct
                            (unitSpinner.getVisibility()==View.VISIBLE ? (wasteproduct ? PRODUCT_UNITS_WASTE.get(unitSpinner.getSelectedItemPosition()) : PRODUCT_UNITS.get(unitSpinner.getSelectedItemPosition())) : laatuUnit.getText().toString()), // orderUnit
                            etAmount.getText().toString().trim().isEmpty() ? Double.parseDouble(etAmount.getHint().toString()) : Double.parseDouble(etAmount.getText().toString()),
                            0,
                            (spMonttu.getTag() == null) ? "" : String.valueOf(spMonttu.getTag()),
                            new Date(),
                            new Date(),
                            "A",
                            spLaatu.getText().toString(),
                            "",
                            "",
                            new Date(),
                            0,
                            0,
                            "",
                            0,
                            wasteproduct,
                            "",
                            "",
                            etAprice.getText().toString());

                    // The duplicate check runs before anything is drawn, stored or sent, so a
                    // rejected product leaves the lists, the table and the database untouched.
                    if (orderProduct.alreadyAdded(products)) {
                        ApeAndroid.showDialogOk("Tuotetta ei lisätty", "Tuote on jo aiemmin lisätty tilaukseen! " +
                                "Jos haluat ajaa kyseistä tuotetta aloita ajo ja paina Lastaus-nappia.", KPNCargobooksActivity2.this);
                        return;
                    }

                    // check that unit is selected for waste
                    if (orderProduct.isWasteProduct() && (orderProduct.getOrderUnit().isEmpty() || (!orderProduct.getOrderUnit().equals("tn") && !orderProduct.getOrderUnit().equals("m3")))) {
                        // This second check also covers a hidden spinner, where the fixed unit
                        // text must be "tn" or "m3" for a waste product.
                        Toast.makeText(getApplicationContext(), "Aseta jätetuotteen yksikkö!", Toast.LENGTH_SHORT).show();
                        return;
                    }

                    final TableRow productRow = (TableRow) View.inflate(KPNCargobooksActivity2.this, R.layout.row_new_order_product, null);
                    TextView productProduct = (TextView) productRow.findViewById(R.id.row_new_order_product_product);
                    TextView productMonttu = (TextView) productRow.findViewById(R.id.row_new_order_product_monttu);
                    productMonttu.setVisibility(View.GONE);
                    TextView productAmount = (TextView) productRow.findViewById(R.id.row_new_order_product_amount);
                    TextView productUnit = (TextView) productRow.findViewById(R.id.row_new_order_product_unit);

                    // PRODUCT TEXT
                    String productName = orderProduct.getOrderProduct() + " " + orderProduct.getOrderProductName().trim();
                    String pileName = "";
                    Cursor cMontut = db.rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{orderProduct.getOrderPileId()});
                    if (cMontut.moveToFirst()) {
                        if (cMontut.getCount() > 0) pileName = cMontut.getString(0).trim();
                    }
                    cMontut.close();
                    productName += !pileName.isEmpty() ? " (" + pileName + ")" : "";
                    productProduct.setText(productName);

                    productAmount.setText(String.valueOf(orderProduct.getOrderAmount()));
                    productUnit.setText(orderProduct.getOrderUnit());

                    // Both lists are updated before the insert; later alreadyAdded calls check
                    // against products.
                    order.getRowProducts().add(orderProduct);
                    products.add(orderProduct);

                    Log.wtf("countertest", "counter: " + counter);

                    String sql = "INSERT INTO orderProducts (orderKey,orderId,orderType,orderProduct,orderDrivingProduct,orderUnit,orderAmount,orderDeliveryAmount,orderPileId,orderStatus,orderProductName,orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount,orderUnitPrice,orderDiscount,orderRowId, a_price_driver)" +
                            "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                    SQLiteStatement statement = db.compileStatement(sql);
                    statement.bindString(1, ""); // orderKey
                    statement.bindLong(2, orderProduct.getOrderId()); // orderId
                    statement.bindString(3, orderProduct.getOrderType()); // orderType
                    statement.bindLong(4, orderProduct.getOrderProduct()); // orderProduct
                    statement.bindLong(5, orderProduct.getOrderDrivingProduct()); // orderDrivingProduct
                    statement.bindString(6, orderProduct.getOrderUnit()); // orderUnit
                    statement.bindDouble(7, orderProduct.getOrderAmount()); // orderAmount
                    statement.bindDouble(8, orderProduct.getOrderDeliveryAmount()); // orderDeliveryAmount
                    statement.bindString(9, orderProduct.getOrderPileId()); // orderPileId
                    statement.bindString(10, orderProduct.getOrderStatus()); // orderStatus
                    statement.bindString(11, orderProduct.getOrderProductName()); // orderProductName
                    statement.bindString(12, orderProduct.getOrderTakingArea()); // orderTakingArea
                    statement.bindString(13, orderProduct.getOrderReceipt()); // orderReceipt
                    statement.bindString(14, ApeFormat.sqlDateFormat().format(orderProduct.getOrderScaleDate())); // orderScaleDate
                    statement.bindDouble(15, orderProduct.getOrderPrice()); // orderPrice
                    statement.bindDouble(16, orderProduct.getOrderPriceAmount()); // orderPriceAmount
                    statement.bindString(17, orderProduct.getOrderUnitPrice()); // orderUnitPrice
                    statement.bindDouble(18, orderProduct.getOrderDiscount()); // orderDiscount
                    // orderRowId reuses the counter computed above, so it must match the
                    // OrderProduct built with the same value.
                    statement.bindLong(19, counter); // orderRowId
                    statement.bindString(20, orderProduct.getAPriceDriver()); // a_price_driver
                    statement.execute();

                    try {
                        // The row is already in the local database. A send failure is only logged
                        // and the dialog still closes.
                        AppGlobals.Comm(getApplicationContext()).sendNewProduct(orderProduct, "");
                    } catch (UnsupportedEncodingException e) {
                        log.error("Error sending new product: " + e.getMessage());
                        e.printStackTrace();
                    }
                    dialog.dismiss();
                }
            }
        });

        // The dialog is shown first, and the saved product type is restored into it afterwards.
        dialog.show();

        // The saved type is restored only if both preferences are set and the group still exists
        // with a non-empty name. Otherwise the type field stays blank.
        if (!AppGlobals.appPrefs.getString("selectedProductTypeName", "").isEmpty() && AppGlobals.appPrefs.getInt("selectedProductTypeId", 0) > 0) {
            Cursor typeCursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT id, name FROM rape_product_group WHERE id=?", new String[]{String.valueOf(AppGlobals.appPrefs.getInt("selectedProductTypeId", 0))});

            if (typeCursor.moveToFirst()) {
                if (typeCursor.getCount() > 0 && !typeCursor.getString(typeCursor.getColumnIndex("name")).isEmpty()) {
                    spType.setText(AppGlobals.appPrefs.getString("selectedProductTypeName", ""));
                    spType.setTag(AppGlobals.appPrefs.getInt("selectedProductTypeId", 0));

                    // This repeats the type 1 branch of the type listener, so a restored type
                    // wires the same pile and product lookups as a fresh pick.
                    if (AppGlobals.appPrefs.getInt("selectedProductTypeId", 0) == 1) {
                        monttuRow.setVisibility(View.VISIBLE);
                        bindMontutListViewAll(spMonttu, new ISQLiteSelectionListener() {
                            @Override
                            public void itemSelected(TextView tv, String id, String noise) {
                                spLaatu.setTag(null);
                                spLaatu.setText("");

                                laatuUnit.setText("");

                                bindLaatuListView(spLaatu, id, new ISQLiteSelectionListener() {
                                    @Override
                                    public void itemSelected(TextView tv, String id, String noise) {
                                        ajotuote[0] = Product.bindProductSelectionLogic(KPNCargobooksActivity2.this, id, laatuUnit, unitSpinner);
                                    }
                                });
                            }
                        });

                        ISQLiteSelectionListener temp = new ISQLiteSelectionListener() {
                            @Override
                            public void itemSelected(TextView tv, String id, String noise) {
                                spMonttu.setTag(null);
                                spMonttu.setText("");
                                bindMontutListView(spMonttu, id);
                                ajotuote[0] = Product.bindProductSelectionLogic(KPNCargobooksActivity2.this, id, laatuUnit, unitSpinner);
                            }
                        };

                        bindLaatuListViewAll(spLaatu, temp);
                    } else {
                        monttuRow.setVisibility(View.GONE);

                        bindLaatuListViewByGroup(spLaatu, String.valueOf(AppGlobals.appPrefs.getInt("selectedProductTypeId", 0)), new ISQLiteSelectionListener() {
                            @Override
                            public void itemSelected(TextView tv, String id, String noise) {
                                ajotuote[0] = Product.bindProductSelectionLogic(KPNCargobooksActivity2.this, id, laatuUnit, unitSpinner);
                            }
                        });
                    }

                    spMonttu.setTag(null);
                    spMonttu.setText("");
                    spLaatu.setTag(null);
                    spLaatu.setText("");
                }
            }
            typeCursor.close();
        }
    }

    /**
     * Posted to the UI thread because it can be reached from the weighings snapshot callback.
     */
    private void updateAmountsTable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Rows are cleared first so repeated refreshes do not stack duplicates.
                amountsTable.removeAllViews();
                if (deliveredAmounts.size() > 0) {
                    for (Map.Entry<String, Double> entry : deliveredAmounts.entrySet()) {
                        Log.wtf("koontitest", entry.getKey());
                        TableRow row = (TableRow) LayoutInflater.from(KPNCargobooksActivity2.this).inflate(R.layout.item_amounts_table_row, null);
                        TextView tvProduct = (TextView) row.findViewById(R.id.item_amounts_table_product);
                        TextView tvAmount = (TextView) row.findViewById(R.id.item_amounts_table_amount);
                        TextView tvUnit = (TextView) row.findViewById(R.id.item_amounts_table_unit);
                        // Keys have the form "name;unit". For example, "ABC;tn" shows "ABC" with
                        // unit "tn". A key without ';' throws here.
                        String productName = entry.getKey().split(";")[0];
                        String productUnit = entry.getKey().split(";")[1];
                        Double productAmount = entry.getValue();
                        tvProduct.setText(productName.trim());
                        // Locale.US keeps a dot separator whatever the device locale; 12.5 shows
                        // as "12.50".
                        tvAmount.setText(String.format(Locale.US, "%.2f", productAmount));
                        tvUnit.setText(productUnit);
                        amountsTable.addView(row);
                    }
                } else {
                    // An empty map still gets one placeholder row, so the table is never blank.
                    TableRow row = (TableRow) LayoutInflater.from(KPNCargobooksActivity2.this).inflate(R.layout.item_amounts_table_row, null);
                    TextView tvProduct = (TextView) row.findViewById(R.id.item_amounts_table_product);
                    TextView tvAmount = (TextView) row.findViewById(R.id.item_amounts_table_amount);
                    TextView tvUnit = (TextView) row.findViewById(R.id.item_amounts_table_unit);
                    tvProduct.setText(getString(R.string.no_travels));
                    tvAmount.setText("");
                    tvUnit.setText("");
                    amountsTable.addView(row);
                }
            }
        });
    }

    /**
     * Stays null until a loader is picked in the loader dialog.
     */
    private LoadingRequestAdapter.Loader loaderSelected;

    @Override
    public void shareClicked(LoadingRequestAdapter.Loader selected) {
        // Picking a loader closes the dialog and keeps the choice in loaderSelected.
        loaderDialog.dismiss();
        loaderSelected = selected;
        Log.wtf("areatest", "loaderSelected: " + loaderSelected.toString());
    }

    /**
     * Only the first link row per pile counts. Areas that are NULL or not above zero are skipped,
     * and each area id is added once.
     */
    public void openLoadingRequest(View v) {
        // Collect the area ids of the piles used by this order's products
        List<Integer> areaIds = new ArrayList<>();
        for (int i = 0; i < order.getRowProducts().size(); i++) {
            String pileId = ((OrderProduct) order.getRowProducts().get(i)).getOrderPileId();
            Log.wtf("areatest", "checking pile " + pileId);
            if (pileId != null && !pileId.isEmpty()) {
                Cursor areaCursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT monttu_alue_id FROM monttu_alue_link WHERE monttu_kasatunnus=?", new String[]{pileId});
                if (areaCursor.moveToFirst() && !areaCursor.isNull(0) && areaCursor.getInt(0) > 0) {
                    int areaId = areaCursor.getInt(0);
                    Log.wtf("areatest", "found areaId " + areaId);
                    if (!areaIds.contains(areaId)) {
                        areaIds.add(areaId);
                        Log.wtf("areatest", "added to list");
                    } else {
                        Log.wtf("areatest", "was already in the list");
                    }
                }
                areaCursor.close();
            }
        }

        loaderDialog = new Dialog(this, R.style.Dialog);
        loaderDialog.setTitle("Valitse pyöräkuormaaja");
        loaderDialog.setContentView(R.layout.dialog_add_product_travel);
        ApeUtil.setDialogSizeByScreen(getApplicationContext(), loaderDialog, false);
        // The progress view stays visible until dataLoaded hides it.
        loaderDialog.findViewById(R.id.dialog_progress).setVisibility(View.VISIBLE);
        loaderDialog.setCancelable(false);

        loaderDialog.findViewById(R.id.dialog_add_product_travel_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loaderDialog.cancel();
            }
        });

        ListView loaderList = (ListView) loaderDialog.findViewById(R.id.dialog_add_product_travel_listview);
        // Without any area there is nothing to load, so no adapter is attached and the spinner is
        // hidden at once. The dialog then offers only cancel.
        if (!areaIds.isEmpty()) {
            LoadingRequestAdapter adapter = new LoadingRequestAdapter(this, order, areaIds);
            adapter.setOnShareClickedListener(this);
            adapter.setOnDataLoadedListener(this);
            adapter.setOnRequestSentListener(this);
            loaderList.setAdapter(adapter);
        } else {
            loaderDialog.findViewById(R.id.dialog_progress).setVisibility(View.GONE);
        }

        loaderDialog.show();
    }

    @Override
    public void dataLoaded() {
        // The null check covers dataLoaded running before any loader dialog has been built.
        if (loaderDialog != null)
            loaderDialog.findViewById(R.id.dialog_progress).setVisibility(View.GONE);
    }

    /**
     * Listens to trucks/{CarRegNumber}/weighings/{orderId} and loads each snapshot of that
     * document.
     */
    private void listenForWeighings() {
        docRef = FirebaseFirestore.getInstance()
                .collection("trucks")
                .document(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber)
                .collection("weighings")
                .document(String.valueOf(orderId));

        // The old listener must be removed before registration is overwritten below, or it would
        // keep firing.
        stopListeningWeighings();

        Log.wtf("registration", "add registration for order " + orderId);

        registration = docRef.addSnapshotListener(new EventListener<DocumentSnapshot>() {
            @Override
            public void onEvent(DocumentSnapshot snapshot, FirebaseFirestoreException e) {
                // On a listen error the callback returns without loading anything.
                if (e != null) {
                    Log.w("registration", "Listen failed.", e);
                    return;
                }

                // A missing document loads nothing, so the last shown data remains.
                if (snapshot != null && snapshot.exists()) {
                    Log.d("registration", "Current data: " + snapshot.getData());
                    loadReceivedWeighings(snapshot);
                } else {
                    Log.d("registration", "Current data: null");
                }
            }
        });
    }

    /**
     * registration is not cleared here, so a later call removes the same registration again.
     */
    private void stopListeningWeighings() {
        if (registration != null) {
            Log.wtf("registration", "remove registration");
            registration.remove();
        } else {
            Log.wtf("registration", "was no registration to remove");
        }
    }
}
