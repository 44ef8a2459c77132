/*
 * Turns a JSON array of closed cargobook records into ClosedCargobook objects once, in the
 * constructor, and serves them to a list view. Each row shows the start and end times, then
 * customer and worksite with the delivery addresses below. Each row view also carries a
 * semicolon-joined string of all the record's fields as its tag. Because parsing happens only at
 * construction, later changes to the passed array do not reach the list.
 */
package fi.dallatra.ape;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.dallatra.ape.util.ApeFormat;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClosedCargobooksAdapter extends BaseAdapter {

    Context mContext;
    ArrayList<ClosedCargobook> cargobooks;
    /**
     * Kept only as the source for parseJSON; rows are served from the parsed list.
     */
    JSONArray cargobooksArray;

    ClosedCargobooksAdapter( Context c, JSONArray obj ) {
        mContext = c;
        cargobooks = new ArrayList<ClosedCargobook>();
        cargobooksArray = obj;
        parseJSON();
    }

    /**
     * A record that throws JSONException, for example one lacking cargobook_id, is skipped. A date
     * ParseException only logs and still adds the record. If beginning fails to parse, ending is
     * not attempted either.
     */
    private void parseJSON() {
        for (int i=0;i<cargobooksArray.length(); i++) {
            try {
                JSONObject jCargobook = cargobooksArray.getJSONObject(i);

                ClosedCargobook cargobook = new ClosedCargobook();
                try {
                    cargobook.beginning = ApeFormat.sqlDateTimeFormat().parse(jCargobook.getString("beginning"));
                    cargobook.ending = ApeFormat.sqlDateTimeFormat().parse(jCargobook.getString("ending"));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                cargobook.cargobookId = jCargobook.getString("cargobook_id");

                // optInt yields 0 when the key is absent or not numeric, so 0 means "try the other
                // order number". Example: no napa number plus order_number_dallatra 512 gives
                // orderId 512.
                cargobook.orderId = jCargobook.optInt("order_number_napa");

                if (cargobook.orderId == 0)
                    cargobook.orderId = jCargobook.optInt("order_number_dallatra");

                // A JSON null or empty customer_name falls back to order_maker. optString without
                // a fallback gives "" when that is also absent, and that "" becomes "-" below.
                if (!jCargobook.isNull("customer_name") && !jCargobook.optString("customer_name").isEmpty()) {
                    cargobook.customerName = jCargobook.optString("customer_name", "-");
                } else {
                    cargobook.customerName = jCargobook.optString("order_maker");
                }

                // The "-" fallback only covers a missing key, so an empty worksite_name is
                // replaced separately below.
                cargobook.worksiteName = jCargobook.optString("worksite_name", "-");

                if (cargobook.customerName.isEmpty())
                    cargobook.customerName = "-";

                if (cargobook.worksiteName.isEmpty())
                    cargobook.worksiteName = "-";

                cargobook.comment = jCargobook.optString("driver_comment", "-");
                cargobook.reference = jCargobook.optString("reference_number", "-");

                // No fallback here, so a missing key gives "". A JSON null comes through as the
                // text "null", which getView filters out for display.
                cargobook.deliveryAddress = jCargobook.optString("delivery_address");
                cargobook.deliveryAddress2 = jCargobook.optString("delivery_address2");

                cargobooks.add(cargobook);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return cargobooks.size();
    }

    @Override
    public Object getItem(int position) {
        return cargobooks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are stable only while the list is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when the list has no recycled row to reuse.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.item_closed_cargobook, parent, false);
        }

        TextView timestamp = (TextView) convertView.findViewById(R.id.grid_item_times);
        TextView content = (TextView) convertView.findViewById(R.id.grid_item_label);

        // Example: a record from 08:00 to 16:30 shows both formatted times joined by " - ".
        timestamp.setText(ApeFormat.dateTimeFormat().format(cargobooks.get(position).beginning) + " - " + ApeFormat.dateTimeFormat().format(cargobooks.get(position).ending));

        StringBuilder sb = new StringBuilder();

        content.setText(
                sb.append(cargobooks.get(position).customerName)
                        .append(" / ")
                        .append(cargobooks.get(position).worksiteName).append("\n")
                        .append(cargobooks.get(position).deliveryAddress != null && !cargobooks.get(position).deliveryAddress.equals("null") ? cargobooks.get(position).deliveryAddress : "").append(" ")
                        .append(cargobooks.get(position).deliveryAddress2 != null && !cargobooks.get(position).deliveryAddress2.equals("null") ? cargobooks.get(position).deliveryAddress2 : "")
                        .toString()
        );

        // Unlike the row text, the tag keeps the raw address values, including any "null" text.
        convertView.setTag(
            cargobooks.get(position).cargobookId + ";" +
            cargobooks.get(position).customerName + ";" +
            cargobooks.get(position).worksiteName + ";" +
            ApeFormat.dateTimeFormat().format(cargobooks.get(position).beginning) + ";" +
            ApeFormat.dateTimeFormat().format(cargobooks.get(position).ending) +";" +
            cargobooks.get(position).orderId +";" +
            cargobooks.get(position).comment + ";" +
            cargobooks.get(position).reference + ";" +
            cargobooks.get(position).deliveryAddress + ";" +
            cargobooks.get(position).deliveryAddress2
        );

        return convertView;

    }
}
