/*
 * Lists loading vehicles read from the Firestore "vehicles" collection and takes the user from
 * picking one to posting a loading request for products of the current order row. The constructor
 * starts an asynchronous server query and fills loaders when it returns, then refreshes the list
 * and calls the data-loaded listener. Tapping a row stores that vehicle in loaderSelected and
 * keeps only the order's products whose pile has a link row in the local database. It then either
 * opens a checkable product dialog or, with exactly one product, goes straight to
 * checkRequestProducts. That method validates the selection, collects optional amounts in a second
 * dialog and posts an Order through the generated API, reporting success to the request-sent
 * listener.
 */
package fi.dallatra.ape.adapters;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.Source;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.api.ApiService;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeUtil;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.openapitools.client.model.Order;

public class LoadingRequestAdapter extends BaseAdapter {

    Context mContext;

    /**
     * Order row whose products, order id, customer and address fields are copied into the posted
     * request.
     */
    OrderRow order;
    List<Loader> loaders;
    /**
     * Set on each row tap before either dialog opens; the post reads its vehicleId, so the request
     * goes to the last tapped vehicle.
     */
    Loader loaderSelected;

    /**
     * Called on each row tap with the tapped vehicle, before the product dialog opens.
     */
    ClickListener mCallback;

    public interface ClickListener {
        public void shareClicked(Loader loaderSelected);
    }

    public void setOnShareClickedListener(ClickListener listener) {
        mCallback = listener;
    }

    /**
     * Called after a successful server query has filled loaders, following notifyDataSetChanged;
     * the failure path never calls it.
     */
    DataLoadedListener mLoadedListener;

    public interface DataLoadedListener {
        public void dataLoaded();
    }

    public void setOnDataLoadedListener(DataLoadedListener listener) {
        mLoadedListener = listener;
    }

    /**
     * Receives the number of selected products and their summary text once the server accepts a
     * request.
     */
    RequestSentListener mRequestSentListener;

    public interface RequestSentListener {
        public void requestSent(int listSize, String products);
    }

    public void setOnRequestSentListener(RequestSentListener listener) {
        mRequestSentListener = listener;
    }

    /**
     * Starts the query and returns at once, so loaders stays empty and getCount is 0 until the
     * query succeeds; on failure only a log line is written and the list stays empty.
     */
    public LoadingRequestAdapter(Context context, OrderRow order, List<Integer> selected) {
        mContext = context;
        this.order = order;
        loaders = new ArrayList<>();
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // Only vehicles with a loadingAreaId above zero are requested, and Source.SERVER reads
        // from the server rather than the local cache.
        db.collection("vehicles").whereGreaterThan("loadingAreaId", 0).get(Source.SERVER)
                .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                    @Override
                    public void onSuccess(QuerySnapshot queryDocumentSnapshots) {
                        for (DocumentSnapshot document : queryDocumentSnapshots.getDocuments()) {
                            Log.wtf("apitest", "loader: " + document.toString());
                            // A vehicle is kept only if its state is present and is neither
                            // NotStarted nor Logout, and its companyId parses to an integer above
                            // 1; for example companyId 1 is dropped and 2 is kept.
                            if (document.get("state") != null && !document.get("state").equals("NotStarted") && !document.get("state").equals("Logout") && document.get("companyId") != null && Integer.parseInt(document.get("companyId").toString()) > 1) {
                                Loader loader = new Loader();
                                // The document id is parsed as the numeric vehicle id; a missing
                                // info field becomes an empty string, so the row then reads like
                                // "XYZ-1 ()".
                                loader.vehicleId = Integer.parseInt(document.getId());
                                loader.carReg = document.get("name").toString();
                                loader.loadingAreaId = Integer.parseInt(document.get("loadingAreaId").toString());
                                loader.info = document.get("info") != null ? document.get("info").toString() : "";
                                loaders.add(loader);
                            }
                        }
                        // The list is refreshed first, so the new rows are in place by the time
                        // the listener runs.
                        notifyDataSetChanged();
                        if (mLoadedListener != null) mLoadedListener.dataLoaded();
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.wtf("apitest", "FAIL " + e);
            }
        });
    }

    @Override
    public int getCount() {
        return loaders.size();
    }

    @Override
    public Object getItem(int position) {
        return loaders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {

        // Held in a final variable so the click listener below can reach the row's context.
        final View finalConvertView;
        if (convertView == null) {
            finalConvertView = convertView = LayoutInflater.from(mContext).inflate(R.layout.row_new_order_product_large, null);
        } else {
            finalConvertView = convertView;
        }

        TextView productTextView = convertView.findViewById(R.id.row_new_order_product_product);
        TextView monttuTextView = convertView.findViewById(R.id.row_new_order_product_monttu);

        // The shared product row layout is reused: the name column gets weight 2, the area
        // column's gravity is changed and the amount column is hidden.
        LinearLayout.LayoutParams productParams = (LinearLayout.LayoutParams) productTextView.getLayoutParams();
        productParams.weight = 2F;
        productTextView.setLayoutParams(productParams);

        monttuTextView.setGravity(5);

        convertView.findViewById(R.id.row_new_order_product_amount).setVisibility(View.GONE);

        productTextView.setText(String.format(Locale.getDefault(),"%s (%s)", loaders.get(position).carReg, loaders.get(position).info));
        // The area name comes from the local monttu_alueet table, matched on the vehicle's
        // loadingAreaId; the text is set only when a row matches, and the cursor is closed either
        // way.
        Cursor monttuCursor = AppGlobals.Database(mContext).getDatabase().rawQuery("SELECT * FROM monttu_alueet WHERE alueId=?", new String[]{String.valueOf(loaders.get(position).loadingAreaId)});
        if (monttuCursor.moveToFirst())
            monttuTextView.setText(monttuCursor.getString(monttuCursor.getColumnIndex("alueNimi")));
        monttuCursor.close();

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position bound in this getView call; each rebinding sets a new
                // listener, so a recycled row always points to its current vehicle.
                loaderSelected = loaders.get(position);
                Log.wtf("loadertest", "loader: " + loaders.get(position).toString());

                // Keep only products whose pile is linked to a monttu area
                final List<OrderProduct> availableProducts = new ArrayList<>();
                for (int i = 0; i < order.getRowProducts().size(); i++) {
                    // Runs one local query per product, and a product stays only if
                    // monttu_alue_link has at least one row for its pile id.
                    Cursor monttuCursor = AppGlobals.Database(finalConvertView.getContext()).getDatabase().rawQuery("SELECT * FROM monttu_alue_link m WHERE m.monttu_kasatunnus=?", new String[]{order.getRowProducts().get(i).getOrderPileId()});
                    if (monttuCursor.moveToFirst() && monttuCursor.getCount() > 0) availableProducts.add(order.getRowProducts().get(i));
                    monttuCursor.close();
                }

                // Fires on every tap, before any dialog opens, whether or not any products
                // qualify.
                if (mCallback != null) mCallback.shareClicked(loaderSelected);

                // Show products for request selection
                final Dialog productRequestDialog = new Dialog(mContext, R.style.Dialog);
                productRequestDialog.setTitle("Valitse lastauspyynnön tuotteet");
                productRequestDialog.setCancelable(false);
                productRequestDialog.setContentView(R.layout.dialog_listview_checkable);
                // button11 only cancels the dialog; nothing is sent.
                productRequestDialog.findViewById(R.id.button11).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        productRequestDialog.cancel();
                    }
                });
                ApeUtil.setDialogSizeByScreen(mContext, productRequestDialog, false);

                final ListView productRequestLV = productRequestDialog.findViewById(R.id.dialog_multicheck_listview);
                productRequestLV.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return availableProducts.size();
                    }

                    @Override
                    public Object getItem(int position) {
                        return availableProducts.get(position);
                    }

                    @Override
                    public long getItemId(int position) {
                        return position;
                    }

                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {

                        if (convertView == null)
                            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_checked_textview, null);

                        CheckedTextView checkedTextView = convertView.findViewById(R.id.text1);
                        checkedTextView.setText(String.format("%s (%s)", availableProducts.get(position).getOrderProductName().trim(), OrderProduct.getMonttuName(mContext.getApplicationContext(), availableProducts.get(position).getOrderPileId())));

                        return convertView;
                    }
                });
                // button10 gathers the checked positions in list order and hands them to
                // checkRequestProducts, which leaves this dialog open if validation fails.
                productRequestDialog.findViewById(R.id.button10).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        List<OrderProduct> productsSelected = new ArrayList<>();
                        for (int i = 0; i < productRequestLV.getAdapter().getCount(); i++)
                            if (productRequestLV.isItemChecked(i))
                                productsSelected.add((OrderProduct) productRequestLV.getItemAtPosition(i));
                        checkRequestProducts(productRequestDialog, productRequestLV, productsSelected);
                    }
                });

                // With exactly one qualifying product the selection dialog is skipped and that
                // product is used directly. With none, the dialog opens empty, and confirming it
                // shows the select-products toast.
                if (availableProducts.size() == 1) {
                    List<OrderProduct> productsSelected = new ArrayList<>();
                    productsSelected.add((OrderProduct) productRequestLV.getItemAtPosition(0));
                    checkRequestProducts(productRequestDialog, productRequestLV, productsSelected);
                } else productRequestDialog.show();
            }
        });
        return convertView;
    }

    /**
     * Turns the chosen products into API order products with amount 0 and rejects, with a toast,
     * an empty selection or one that spans more than one pile. It then swaps the selection dialog
     * for the amount dialog. productsSelected and requestProducts share indexes, which both the
     * amount rows and the posted summary rely on.
     */
    void checkRequestProducts(final Dialog productRequestDialog, ListView productRequestLV, List<OrderProduct> productsSelected) {

        final List<org.openapitools.client.model.OrderProduct> requestProducts = new ArrayList<>();

        Log.wtf("testing", "here we are selected size: " + productsSelected.size());
        for (int i = 0; i < productsSelected.size(); i++) {
            OrderProduct product = productsSelected.get(i);
            org.openapitools.client.model.OrderProduct orderProduct = new org.openapitools.client.model.OrderProduct();
            // Zero marks an amount not yet entered; the amount dialog shows it as an empty field.
            orderProduct.setAmount(BigDecimal.valueOf(0));
            orderProduct.setProductId(product.getOrderProduct());
            orderProduct.setPileId(product.getOrderPileId());
            requestProducts.add(orderProduct);
        }

        Log.wtf("testing", "size " + requestProducts.size());

        if (requestProducts.size() == 0) {
            Toast.makeText(mContext, "Valitse tuotteet!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Collects distinct pile ids in first-seen order; for example piles K1, K1, K2 give two
        // entries, and the request is refused.
        ArrayList<String> checkMontut = new ArrayList<>();
        for (int i = 0; i < requestProducts.size(); i++) {
            if (!checkMontut.contains(requestProducts.get(i).getPileId()))
                checkMontut.add(requestProducts.get(i).getPileId());
        }
        if (checkMontut.size() > 1) {
            Toast.makeText(mContext, "Valitse tuotteet yhdeltä montulta!", Toast.LENGTH_SHORT).show();
            return;
        }

        // When the single-product shortcut calls in, this dialog was never shown, so it is
        // dismissed only if it is showing.
        if (productRequestDialog.isShowing()) productRequestDialog.dismiss();
        final Dialog productRequestAmountDialog = new Dialog(mContext, R.style.Dialog);
        productRequestAmountDialog.setContentView(R.layout.dialog_add_product_travel);
        ApeUtil.setDialogSizeByScreen(mContext, productRequestAmountDialog, false);
        productRequestAmountDialog.setCancelable(false);
        productRequestAmountDialog.setTitle("Syötä pyydettävät määrät (vapaaehtoinen)");
        Button cancelButton = productRequestAmountDialog.findViewById(R.id.dialog_add_product_travel_cancel);
        cancelButton.setText(mContext.getString(R.string.cancel));
        Button okButton = productRequestAmountDialog.findViewById(R.id.dialog_add_product_travel_ok);
        okButton.setVisibility(View.VISIBLE);
        productRequestAmountDialog.findViewById(R.id.dialog_add_product_travel_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                productRequestAmountDialog.cancel();
            }
        });
        productRequestAmountDialog.findViewById(R.id.dialog_add_product_travel_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                productRequestAmountDialog.dismiss();

                // Prepare to send selected products to server
                final StringBuilder productsText = new StringBuilder();

                Order myOrder = new Order();
                myOrder.setActive(true);
                myOrder.setDateTime(new Date());
                // The loading area is looked up from the first product's pile, which stands for
                // all of them because the check above allows only one pile.
                myOrder.setLoadingAreaId(String.valueOf(OrderProduct.getMonttuAreaId(mContext.getApplicationContext(), requestProducts.get(0).getPileId())));
                myOrder.setManual(false);
                myOrder.setStateId(1);
                myOrder.setOrderId(order.getRoworderid());
                // The car reg comes from session info, while the driver name below is set only
                // when session info exists.
                myOrder.setCarReg(AppGlobals.Comm(mContext).getSessionInfo().CarRegNumber);
                // Builds the summary passed to the listener from each product's code and trimmed
                // name, comma-separated and ending with a period; for example codes A1 and B2
                // named "Sand " and "Gravel" give "A1 Sand, B2 Gravel.".
                for (int i = 0; i < productsSelected.size(); i++) {
                    productsText.append(productsSelected.get(i).getOrderProduct()).append(" ").append(productsSelected.get(i).getOrderProductName().trim());
                    if (i < productsSelected.size() - 1) productsText.append(", ");
                    else productsText.append(".");
                }
                myOrder.setProducts(requestProducts); // Products selected with amount
                // This is the vehicle from the tap that opened this flow.
                myOrder.setVehicleId(loaderSelected.vehicleId);
                myOrder.setCustomerId(order.getRowcustomer());
                myOrder.setCustomerName(order.getRowcustomername());
                myOrder.setCustomerBillingAddress(order.getRowbillingaddress());
                myOrder.setCustomerBillingAddress2(order.getRowbillingaddress2());
                myOrder.setCustomerPhone(order.getRowphonenumber());
                myOrder.setDeliveryAddress(order.getRowdeliveryaddress());

                if (AppGlobals.Comm(mContext).getSessionInfo() != null)
                    myOrder.setDriverName(AppGlobals.Comm(mContext).getSessionInfo().UserFullname);

                try {
                    // The post is asynchronous. On success the request-sent listener gets the
                    // product count and summary, and on error a dialog is shown; the amount dialog
                    // is already dismissed in both cases.
                    ApiService.getOrderApi().orderPost(myOrder, new Response.Listener<Order>() {
                        @Override
                        public void onResponse(Order response) {
                            if (mRequestSentListener != null)
                                mRequestSentListener.requestSent(productsSelected.size(), productsText.toString());
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            ApeAndroid.showDialogOk("Virhe", "Virhe kuormauspyynnön lähetyksessä.", mContext);
                        }
                    });
                } catch (Exception e) {
                }
            }
        });
        ListView requestAmountListview = productRequestAmountDialog.findViewById(R.id.dialog_add_product_travel_listview);

        // Shows one row per selected product, and the row index is also the index into
        // requestProducts.
        requestAmountListview.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return productsSelected.size();
            }

            @Override
            public Object getItem(int i) {
                return productsSelected.get(i);
            }

            @Override
            public long getItemId(int i) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) convertView = LayoutInflater.from(mContext).inflate(R.layout.list_item_request_amount, null);

                EditText amountET = convertView.findViewById(R.id.dialog_request_amount_amount);
                // The previous row's watcher is removed first, so only one watcher edits this row.
                if (amountET.getTag() instanceof TextWatcher) amountET.removeTextChangedListener((TextWatcher) amountET.getTag());
                // Every bound row shows its own product's amount, so the field does not show a
                // value left over from another row.
                BigDecimal currentAmount = requestProducts.get(position).getAmount();
                amountET.setText(currentAmount == null || currentAmount.signum() == 0 ? "" : currentAmount.toPlainString());

                final int pos = position;
                TextWatcher amountWatcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                    @Override
                    public void afterTextChanged(Editable s) {
                        try {
                            // The text is parsed as a double, so "2.5" stores 2.5, while empty or
                            // unparsable text stores 0, the same value as an untouched field.
                            requestProducts.get(pos).setAmount(BigDecimal.valueOf(Double.parseDouble(s.toString())));
                        } catch (Exception e) {
                            requestProducts.get(pos).setAmount(BigDecimal.valueOf(0L));
                        }
                    }
                };
                amountET.addTextChangedListener(amountWatcher);
                // The tag holds this watcher so that the next binding of this recycled view can
                // remove it.
                amountET.setTag(amountWatcher);

                TextView nameTextView = convertView.findViewById(R.id.dialog_request_amount_name);
                TextView unitTextView = convertView.findViewById(R.id.dialog_request_amount_unit);
                nameTextView.setText(productsSelected.get(position).getOrderProductName());
                unitTextView.setText(productsSelected.get(position).getOrderUnit());
                return convertView;
            }
        });

        productRequestAmountDialog.show();
    }

    /**
     * Plain holder for one vehicle's fields copied from its Firestore document; toString feeds the
     * tap log.
     */
    public static class Loader {
        int vehicleId;
        String carReg;
        int loadingAreaId;
        String info;
        @Override
        public String toString() {
            return "Loader{" +
                    "vehicleId=" + vehicleId +
                    ", carReg='" + carReg + '\'' +
                    ", loadingAreaId=" + loadingAreaId +
                    ", info='" + info + '\'' +
                    '}';
        }
    }
}
