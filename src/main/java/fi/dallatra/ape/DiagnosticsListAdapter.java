/*
 * Collects localized problem messages for a diagnostics display. checkErrors rebuilds the list
 * from scratch on each call and returns an empty array when no check fails. At present the only
 * check is whether RegionalManager is ready.
 */
package fi.dallatra.ape;

import android.app.Activity;

import java.util.ArrayList;

public class DiagnosticsListAdapter {

    private Activity activity;
    private ArrayList<String> items;

    public DiagnosticsListAdapter(Activity a) {
        this.activity  = a;
        items = new ArrayList<String>();
    }

    public String[] checkErrors() {
        items.clear();

        if (!RegionalManager.getInstance().isReady())
            items.add( activity.getString(R.string.regional_setting_error, RegionalManager.getInstance().getRegion() ));

        String[] i = new String[items.size()];
        return items.toArray(i);
    }
}
