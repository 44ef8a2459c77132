package fi.dallatra.ape.unstarted;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.pricecalc.PriceCalculator;

import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers shared by the tests of the parts that nothing in the app starts. */
public abstract class UnstartedTestBase extends AppTestBase {

    /** Driver 1001 logged in, master data imported, the stand-in's pricelist loaded and the unread message seen. */
    protected KPNMainActivity loggedIn() {
        KPNMainActivity main = login("1001", "1234");
        String imported = main.getString(R.string.main_sqliteupdate_success);
        waitFor("master data imported", () -> imported.equals(ShadowToast.getTextOfLatestToast()));
        waitFor("pricelist loaded", () -> {
            try {
                return PriceCalculator.getInstance().PriceList() != null;
            } catch (Exception e) {
                return false;
            }
        });
        // the driver's unread message pops up once fetched: closed here, so the next alert is the test's own
        waitFor("unread message shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).endsWith("montulta."));
        alert();
        return main;
    }

    /** Taps a selector of SQLiteSelectBaseActivity and picks the row with this text from its list dialog. */
    protected static void pick(Activity a, int viewId, String text) {
        pick(a.findViewById(viewId), text);
    }

    protected static void pick(TextView selector, String text) {
        selector.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ListView lv = d.findViewById(R.id.eli_listview);
        SQLiteSelectBaseActivity.ExListAdapter ad = (SQLiteSelectBaseActivity.ExListAdapter) lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            if (text.equals(ad.getSelectItemText(i))) {
                lv.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no row '" + text + "' in the list");
    }

    /** Clicks the view (a button of a layout) that shows this text. */
    protected static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no view '" + text + "'");
        v.performClick();
    }

    protected static void click(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString()) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Message of the latest AlertDialog (a server's reply shows it later), then dismisses it. */
    protected static String alert() {
        waitFor("a dialog shown", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String m = String.valueOf(shadowOf(d).getMessage());
        d.dismiss();
        ShadowAlertDialog.reset();
        return m;
    }

    /** Rows the stand-in server recorded for this SEND root element, once there are n of them. */
    protected static List<Map<String, String>> sent(String root, int n) {
        waitFor(n + " " + root + " rows at the server", () -> server.store().sendRows(root).size() >= n);
        return server.store().sendRows(root);
    }
}
