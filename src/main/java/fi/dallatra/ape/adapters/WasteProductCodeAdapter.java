/*
 * Supplies WasteProductTypeCode entries to a list view, each shown as its code in bold, then a
 * dash and its name. The entries either come from WasteProductTypeCode.getWasteProductTypeCodes
 * for a code type or are passed in as they are, and each item's id is the entry's id field.
 */
package fi.dallatra.ape.adapters;

import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import fi.dallatra.ape.models.WasteProductTypeCode;

import java.util.ArrayList;

public class WasteProductCodeAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<WasteProductTypeCode> wasteProductTypeCodes;

    public WasteProductCodeAdapter(Context context, WasteProductTypeCode.CodeType codeType) {
        wasteProductTypeCodes = WasteProductTypeCode.getWasteProductTypeCodes(context, codeType, true);
        this.context = context;
    }

    /**
     * The given list is stored as is and must not be null, since getCount calls size on it.
     */
    public WasteProductCodeAdapter(Context context, ArrayList<WasteProductTypeCode> wasteProductTypeCodes) {
        this.wasteProductTypeCodes = wasteProductTypeCodes;
        this.context = context;
    }

    @Override
    public int getCount() {
        return wasteProductTypeCodes.size();
    }

    @Override
    public Object getItem(int position) {
        return wasteProductTypeCodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return wasteProductTypeCodes.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new TextView is built on each call and convertView is ignored; for example code 12
        // with name Foo renders as a bold 12 followed by " - Foo".
        TextView text = new TextView(context.getApplicationContext());
        text.setText(Html.fromHtml(String.format("<b>%s</b> - %s", wasteProductTypeCodes.get(position).code, wasteProductTypeCodes.get(position).name)));
        text.setTextColor(context.getResources().getColor(android.R.color.black));
        text.setTextSize(24);
        text.setPadding(5, 5, 5, 5);
        return text;
    }
}
