/*
 * Adapts a two-column cursor to key/value rows. newView picks a row layout from the current app
 * theme, bindView puts column 0 in the key view and column 1 in the value view, and the two lookup
 * methods scan the adapter's cursor to turn a string into a row position, moving the cursor as
 * they go.
 */
package fi.dallatra.ape.util;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import fi.dallatra.ape.R;

public class PATSCursorAdapter extends CursorAdapter {


    private LayoutInflater cursorInflater;


    /**
     * Passing true turns on CursorAdapter's auto-requery. The inflater is fetched once here and
     * reused for every new row.
     */
    public PATSCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, true);

        cursorInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView itemKey = view.findViewById(R.id.item_key);
        TextView itemValue = view.findViewById(R.id.item_val);

        itemKey.setText(cursor.getString(0));
        itemValue.setText(cursor.getString(1));

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // A theme of 1 picks spinner_keyvalue_item and any other value picks the _day layout. The
        // choice is made only when a view is created, so recycled rows keep the layout they were
        // inflated with.
        int theme = ApeUtil.getTheme();
        if (theme == 1) {
            return cursorInflater.inflate(R.layout.spinner_keyvalue_item, parent, false);
        } else {
            return cursorInflater.inflate(R.layout.spinner_keyvalue_item_day, parent, false);
        }
    }


    /**
     * Exact match on column 0 only. A miss or a null cursor also gives 0, the same as a match on
     * row 0. For example, keys [A, B] give 1 for "B" and 0 for "C".
     */
    public int getItemPosition(String item) {

        Cursor cu = getCursor();
        if (cu != null) {
            for (int i = 0; i < cu.getCount(); i++) {
                cu.moveToPosition(i);

                if (cu.getString(0).equals(item)) {
                    Log.d("PCA", i+" found match: " + cu.getString(0));
                    return i;
                }
            }

        }

        return 0;
    }

    /**
     * Case-sensitive substring test on column 0, then column 1. An empty item is contained in any
     * string, so it matches the first row.
     */
    public int searchItemPosition(String item) {

        Cursor cu = getCursor();
        if (cu != null) {
            for (int i = 0; i < cu.getCount(); i++) {
                cu.moveToPosition(i);

                if (cu.getString(0).contains(item) || cu.getString(1).contains(item)) {
                    Log.d("SIP", i+" found match: " + cu.getString(0));
                    return i;
                }
            }
        }

        return 0;
    }
}
