/*
 * Shows closed orders in an expandable list. Each group is one order, showing a date, the customer
 * name and the order key or id, and its single child shows the order's details, its products and a
 * copy button. The constructor builds a spinner dialog and calls loadData. loadData clears the
 * list, shows the dialog and asks VolleyRequests.getClosedOrders for a JSON array; its callback
 * turns each element into an OrderRow with OrderProduct entries and appends it to the shared
 * orders list. Pressing copy hands the chosen OrderRow back to the calling activity as its result
 * and finishes that activity.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.VolleyError;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Adapter whose group positions index straight into orders, so getGroup, getGroupView and
 * getChildView all read the same OrderRow for a given position.
 */
public class NapapiiriClosedOrdersListAdapter extends BaseExpandableListAdapter {

    private final Activity mActivity;
    private final ExpandableListView mList;
    private final Logger log;
    /**
     * Spinner dialog shown while the closed-orders request is pending; the success path dismisses
     * it and the error path cancels it.
     */
    private final ProgressDialog progress;
    int ajotuote = -1;
    /**
     * Replaced with a new empty list on each loadData call and filled by the request callback, so
     * it is empty until a reply arrives.
     */
    private ArrayList<OrderRow> orders;
    private SQLiteDatabase db;


    /**
     * Calling loadData here means the dialog and the network request start as soon as the adapter
     * is created, before it is attached to a list.
     */
    public NapapiiriClosedOrdersListAdapter(Activity activity, ExpandableListView list) {
        mActivity = activity;
        mList = list;
        log = Logger.getLogger("OrderListAdapter");
        progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setTitle(activity.getString(R.string.wait_a_moment));
        loadData();
    }

    /**
     * The child view is built from the group's OrderRow instead, so no separate child object
     * exists.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    /**
     * Builds the detail panel for the order at groupPosition; childPosition is not read, because
     * each group has exactly one child.
     */
    @Override
    public View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        OrderRow row = orders.get(groupPosition);

        View rowView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.orderlist_child, null);
        } else
            rowView = convertView;


        final TextView timeView = (TextView) rowView.findViewById(R.id.orderchild_time);
        final TextView customerView = (TextView) rowView.findViewById(R.id.orderchild_customer);
        final TextView worksiteView = (TextView) rowView.findViewById(R.id.orderchild_worksite);
        final TableLayout tableLayout = (TableLayout) rowView.findViewById(R.id.orderchild_products_table);
        final TextView targetView = (TextView) rowView.findViewById(R.id.orderchild_target);
        final TextView commentView = (TextView) rowView.findViewById(R.id.orderchild_comment);
        final Button beginDriveButton = (Button) rowView.findViewById(R.id.orderchild_begindrive_button);
        final Button closeOrderButton = (Button) rowView.findViewById(R.id.orderchild_closeorder_button);
        final Button abandonOrderButton = (Button) rowView.findViewById(R.id.orderchild_abandon_order_button);
        final Button addProductButton = (Button) rowView.findViewById(R.id.orderchild_add_product_button);
        final Button addToListButton = (Button) rowView.findViewById(R.id.orderchild_add_to_list_button);
        final TextView orderidView = (TextView) rowView.findViewById(R.id.orderchild_id);
        final TextView referenceView = (TextView) rowView.findViewById(R.id.orderchild_reference);
        final TextView deliveryTimeView = (TextView) rowView.findViewById(R.id.orderchild_deliverytime);
        final Button copyOrderButton = (Button) rowView.findViewById(R.id.orderchild_copy_order_button);

        // Visibility is set on every call because a recycled view may come from the shared
        // orderlist_child layout; only copy stays visible for closed orders.
        copyOrderButton.setVisibility(View.VISIBLE);
        beginDriveButton.setVisibility(View.GONE);
        closeOrderButton.setVisibility(View.GONE);
        addToListButton.setVisibility(View.GONE);
        abandonOrderButton.setVisibility(View.GONE);

        // The time field shows the moment the view is drawn, not a time taken from the order.
        timeView.setText(ApeFormat.dateTimeFormat().format(new Date()));
        deliveryTimeView.setText(ApeFormat.dateTimeFormat().format(row.getRowDeliveryTime()));
        targetView.setText(row.getRowdeliveryaddress());
        // Extra address and phone lines are joined with a newline only when the field already has
        // text, so an empty first address leaves no leading blank line.
        if (!row.getRowdeliveryaddress2().trim().isEmpty()) {
            if (!targetView.getText().toString().trim().isEmpty())
                targetView.append("\n");
            targetView.append(row.getRowdeliveryaddress2().trim());
        }
        if (!row.getRowphonenumber().trim().isEmpty()) {
            if (!targetView.getText().toString().trim().isEmpty())
                targetView.append("\n");
            targetView.append(row.getRowphonenumber().trim());
        }
        customerView.setText(row.getRowcustomer() + " " + row.getRowcustomername());
        worksiteView.setText(row.getRowworksiteid() + " " + row.getRowworksitename());
        referenceView.setText(row.getRowreferencenumber());
        // A recycled view still holds the previous order's product rows, so they must be cleared
        // before new ones are added.
        tableLayout.removeAllViews();
        addProductButton.setVisibility(View.GONE);

        // One table row is inflated per product.
        for (int i = 0; i < row.getRowProducts().size(); i++) {
            TableRow tr = (TableRow) TableRow.inflate(mActivity, R.layout.row_new_order_product, null);
            TextView product = (TextView) tr.findViewById(R.id.row_new_order_product_product);
            TextView monttu = (TextView) tr.findViewById(R.id.row_new_order_product_monttu);
            TextView kpl = (TextView) tr.findViewById(R.id.row_new_order_product_amount);
            TextView unit = (TextView) tr.findViewById(R.id.row_new_order_product_unit);
            product.setText(row.getRowProducts().get(i).getOrderProductName());
            monttu.setText("");
            kpl.setText(String.valueOf(row.getRowProducts().get(i).getOrderAmount()));
            // Prices are added only when the product has a unit price and the session privilege
            // field starts with "1". For example, amount 12.0, unit price "8.50" and unit "t" give
            // "12.0\n8.50" in the amount cell and "t\n€/t" in the unit cell.
            if (!row.getRowProducts().get(i).getOrderUnitPrice().isEmpty()) {
                if (AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().PrivilegesBitField.startsWith("1")) {
                    kpl.setText(String.format("%s\n%s", kpl.getText().toString(), row.getRowProducts().get(i).getOrderUnitPrice()));
                }
            }
            unit.setText(row.getRowProducts().get(i).getOrderUnit());
            if (!row.getRowProducts().get(i).getOrderUnitPrice().isEmpty()) {
                if (AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().PrivilegesBitField.startsWith("1")) {
                    unit.setText(String.format("%s\n\u20ac/%s", unit.getText().toString(), row.getRowProducts().get(i).getOrderUnit()));
                }
            }

            tableLayout.addView(tr);
        }
        // A non-empty order key is preferred over the numeric order id; the parser stores a
        // missing or null key as "", which is what this check relies on.
        if (!row.getRowOrderKey().equals("")) {
            orderidView.setText(String.valueOf(row.getRowOrderKey()));
        } else {
            orderidView.setText(String.valueOf(row.getRoworderid()));
        }
        commentView.setText(row.getRowinfo());

        // The listener reads orders at click time using the captured groupPosition. The cast needs
        // OrderRow to be Serializable, or the click throws ClassCastException.
        copyOrderButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.putExtra("order", (Serializable) orders.get(groupPosition));
                mActivity.setResult(Activity.RESULT_OK, i);
                mActivity.finish();
            }
        });


        return rowView;
    }

    /**
     * Each order has one child, its detail panel, so the list only asks for child 0.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return orders.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return orders.size();
    }

    /**
     * Every group returns id 0, which fits hasStableIds returning false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    /**
     * Builds the collapsed header for one order: the date of the first product, the customer name,
     * and the order key or id.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        OrderRow row = orders.get(groupPosition);

        View rowView;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.orderlist_group, null);
        } else
            rowView = convertView;


        final TextView timeView = (TextView) rowView.findViewById(R.id.orderlist_group_time);
        final TextView infoView = (TextView) rowView.findViewById(R.id.orderlist_group_info);
        final TextView orderIdView = (TextView) rowView.findViewById(R.id.orderlist_group_orderid);

        // The group date is the first product's scale date; an order without products shows none.
        timeView.setText(row.getRowProducts().isEmpty() ? "" : ApeFormat.dateFormat().format(row.getRowProducts().get(0).getOrderScaleDate()));
        infoView.setText(row.getRowcustomername());
        if (!row.getRowOrderKey().equals("")) {
            orderIdView.setText(String.valueOf(row.getRowOrderKey()));
        } else {
            orderIdView.setText(String.valueOf(row.getRoworderid()));
        }

        // The background follows the expanded state and the theme; a theme value of 1 selects the
        // colours without the _Day suffix.
        if (isExpanded) {
            rowView.setBackgroundColor(mActivity.getResources().getColor(ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackgroundBright : R.color.apeLVItemBackgroundBright_Day));
        } else {
            rowView.setBackgroundColor(mActivity.getResources().getColor(ApeUtil.getTheme() == 1 ? R.color.apeLVItemBackground : R.color.apeLVItemBackground_Day));
        }

        return rowView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    /**
     * Restarts loading from scratch: it clears the list, shows the dialog and sends an
     * asynchronous request whose callback fills orders later.
     */
    public void loadData() {
        // The list is emptied and the view refreshed first, so stale orders disappear while the
        // reply is pending.
        orders = new ArrayList<>();
        notifyDataSetChanged();

        progress.show();

        VolleyRequests.VolleyCallback callback = new VolleyRequests.VolleyCallback() {
            @Override
            public void onSuccess(JSONArray result) {
                OrderProduct product = null;
                for (int i = 0; i < result.length(); i++) {
                    try {
                        JSONObject obj = result.getJSONObject(i);

                        // getJSONArray throws if "products" is missing, so such an order is
                        // skipped whole by the outer catch.
                        JSONArray products = obj.getJSONArray("products");
                        ArrayList<OrderProduct> rowProducts = new ArrayList<>();
                        for (int j = 0; j < products.length(); j++) {
                            JSONObject object = products.getJSONObject(j);
                            product = new OrderProduct();
                            product.setOrderId(object.optInt("order_id"));
                            // isNull is tested first because optString turns a JSON null into the
                            // text "null"; storing "" keeps the empty-key checks in the views
                            // working.
                            product.setOrderKey(object.isNull("order_key") ? "" : object.optString("order_key"));
                            product.setOrderRowId(object.optInt("order_row_id"));
                            product.setOrderType(object.optString("order_type"));
                            product.setOrderDrivingProduct((object.optInt("order_driving_product")));
                            product.setOrderProduct(object.optInt("order_product"));
                            product.setOrderUnit(object.optString("order_unit"));
                            product.setOrderAmount(object.optDouble("order_amount"));
                            product.setOrderDeliveryAmount(object.optDouble("order_delivery_amount"));
                            product.setOrderPileId(object.optString("order_pile_id"));
                            product.setOrderStatus(object.optString("order_status"));
                            product.setOrderProductName(object.optString("order_product_name"));
                            product.setOrderTakingArea(object.optString("order_taking_area"));
                            product.setOrderReceipt(object.optString("order_receipt"));
                            // A failed parse on any of the three dates sets all three to the
                            // current time, including any already parsed. For example, a valid
                            // scale date with an empty start time still ends up as now. A missing
                            // field gives "", which fails to parse.
                            try {
                                product.setOrderScaleDate(ApeFormat.sqlDateFormat().parse(object.optString("order_scale_date")));
                                product.setOrderStartTime(ApeFormat.sqlDateTimeFormat().parse(object.optString("order_start_time")));
                                product.setOrderEndTime(ApeFormat.sqlDateTimeFormat().parse(object.optString("order_end_time")));
                            } catch (ParseException e) {
                                product.setOrderScaleDate(new Date());
                                product.setOrderStartTime(new Date());
                                product.setOrderEndTime(new Date());
                                e.printStackTrace();
                            }
                            product.setOrderUnitPrice(object.optString("order_unit_price"));
                            product.setOrderPriceAmount(object.optInt("order_price_amount"));
                            product.setOrderDiscount(object.optDouble("order_discount"));
                            rowProducts.add(product);
                        }

                        // western_id 0 (also the optInt default when the field is missing) falls
                        // back to order_id. For customer id 99999999 the name comes from
                        // customer_name, otherwise from customers_name. A delivery_time that fails
                        // to parse throws into the outer catch and drops the whole order, unlike
                        // the product dates.
                        OrderRow row = new OrderRow(
                                obj.isNull("order_key") ? "" : obj.optString("order_key"),
                                (obj.optInt("western_id") == 0) ? obj.optInt("order_id") : obj.optInt("western_id"),
                                obj.optInt("customer_id"),
                                (obj.optInt("customer_id") == 99999999) ? obj.optString("customer_name") : obj.optString("customers_name"),
                                obj.optString("order_maker"),
                                obj.optString("phone_number"),
                                obj.optString("billing_address"),
                                obj.optString("billing_address2"),
                                obj.optString("status"),
                                ApeFormat.sqlDateTimeFormat().parse(obj.optString("delivery_time")),
                                obj.optString("worksite_id"),
                                obj.optString("worksite_nimi"),
                                obj.optString("delivery_address"),
                                obj.optString("delivery_address2"),
                                obj.optDouble("delivery_lat"),
                                obj.optDouble("delivery_lon"),
                                obj.optString("reference_number"),
                                obj.optString("driver_number"),
                                obj.optString("info"),
                                obj.optString("note"),
                                obj.optString("pickup_address"),
                                obj.optString("products"),
                                rowProducts,
                                obj.optString("driver_comment")
                        );
                        orders.add(row);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The dialog is dismissed and the list refreshed once, after all elements are
                // processed.
                progress.dismiss();
                notifyDataSetChanged();
            }

            @Override
            public void onError(VolleyError result) {
                Log.wtf("closedorders", "error result: " + result.toString());
                progress.cancel();
            }
        };
        // The call returns before the reply arrives; orders is filled only inside onSuccess.
        VolleyRequests.getClosedOrders(callback, mActivity);
    }
}
