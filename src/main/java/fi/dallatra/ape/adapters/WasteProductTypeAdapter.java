/*
 * Supplies WasteProductType entries to a list view as plain name rows in black, size-24 text,
 * using each entry's id field as the item id.
 */
package fi.dallatra.ape.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.dallatra.ape.models.WasteProductType;

import java.util.ArrayList;

public class WasteProductTypeAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<WasteProductType> wasteProductTypes;

    public WasteProductTypeAdapter(Context context, ArrayList<WasteProductType> wasteProductTypes) {
        this.context = context;
        // A null list is replaced by an empty one, so getCount returns 0 instead of failing.
        if (wasteProductTypes != null) this.wasteProductTypes = wasteProductTypes;
        else this.wasteProductTypes = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return wasteProductTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return wasteProductTypes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return wasteProductTypes.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Builds a fresh TextView on the application context on each call instead of reusing
        // convertView.
        TextView text = new TextView(context.getApplicationContext());
        text.setText(wasteProductTypes.get(position).name);
        text.setTextColor(context.getResources().getColor(android.R.color.black));
        text.setTextSize(24);
        text.setPadding(5, 5, 5, 5);
        return text;
    }
}
