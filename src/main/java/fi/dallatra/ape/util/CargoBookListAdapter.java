/*
 * Adapts an array of CargoBook records to a ListView, one row per array element, filling the
 * item_cargobook_info layout from each record's fields.
 */
package fi.dallatra.ape.util;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.dallatra.ape.R;
import fi.dallatra.ape.pricecalc.CargoBook;

public class CargoBookListAdapter extends BaseAdapter {
    private Activity mCtx;
    private CargoBook[] cargobooks;

    /**
     * The array reference itself is kept, so it must be non-null for getCount, and changes to its
     * elements show on the next redraw.
     */
    public CargoBookListAdapter(CargoBook[] cargobooks, Activity c) {
        this.cargobooks = cargobooks;
        this.mCtx = c;
    }

    @Override
    public int getCount() {
        return cargobooks.length;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return cargobooks[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and a new one is inflated only when the list has none to give.
        // It is inflated without a parent.
        if (convertView == null) {
            LayoutInflater inf = mCtx.getLayoutInflater();
            //generates itemview from custom listview item layout
            convertView = inf.inflate(R.layout.item_cargobook_info, null);
        }
        ((TextView) convertView.findViewById(R.id.item_cargobook_id)).setText(cargobooks[position].id);
        ((TextView) convertView.findViewById(R.id.item_cargobook_f_amt)).setText(String.valueOf(cargobooks[position].nettopainon));
        ((TextView) convertView.findViewById(R.id.item_cargobook_r_amt)).setText(String.valueOf(cargobooks[position].nettopainop));
        ((TextView) convertView.findViewById(R.id.item_cargobook_materialname_front)).setText(cargobooks[position].massanimi);
        ((TextView) convertView.findViewById(R.id.item_cargobook_worksite)).setText(cargobooks[position].tyonumero + " " +
                cargobooks[position].tyomaaNimi + "\n" +
                cargobooks[position].tyonjohtajaNimi);

        return convertView;
    }

}
