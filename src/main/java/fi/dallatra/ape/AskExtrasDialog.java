/*
 * Builds and shows a dialog in which the driver enters kilometres, work hours and an amount of one
 * extra picked from the price list, then passes the values to the listener given to setListener.
 * The constructor only stores the context and a logger. Each show() call creates a new Dialog,
 * refills the list of extras from PriceCalculator's price list and wires the spinner and OK
 * handlers. The OK handler calls handleSetExtras, and the chosen extra comes back with its
 * AddedCount set to the entered amount.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;

import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Dialog to ask extras to be added to driver's cargo.
 */
public class AskExtrasDialog {
    private Button btnOk;
    private EditText etOtherAmt;
    private EditText etKm;
    private EditText etHourWork;
    private Spinner spOtherType;
    private TextView tvOtherUnit;
    private Context mCtx;
    private Dialog dlg;

    private ArrayList<String> extraLabels = new ArrayList<>();
    /**
     * Backs the spinner. Both the spinner selection handler and the OK handler index this list by
     * spinner position, so its order must match the adapter's.
     */
    private ArrayList<PriceList.ExtraPriceEntry> extraEpes = new ArrayList<>();

    private IOnSetExtrasListener listener = null;
    private Logger log;

    private String[] displayedMinutes = {"0", "5", "10", "15", "20", "25", "30", "35", "40", "45", "50", "55", "1h 0",
            "1h 5", "1h 10", "1h 15", "1h 20", "1h 25", "1h 30", "1h 35", "1h 40", "1h 45", "1h 50", "1h 55", "2h 0"};

    public interface IOnSetExtrasListener {
        /**
         * Returns the values of additional work from the dialog.
         *
         * @param km  km
         * @param hrs Hours
         * @param epe Selected other extra, or null if none was given
         */
        void handleSetExtras(int km, int hrs, PriceList.ExtraPriceEntry epe);
    }

    /**
     * Dialog to ask additional extras from the driver.
     */
    public AskExtrasDialog(Activity ctx) {
        mCtx = ctx;
        log = Logger.getLogger("AskExtrasDialog");
    } // ctor

    public void setListener(IOnSetExtrasListener l) {
        listener = l;
    }

    /**
     * Shows the dialog.
     */
    public void show() {
        dlg = new Dialog(mCtx);
        dlg.setContentView(R.layout.dialog_askextras);
        dlg.setTitle(R.string.account_viewer);
        etOtherAmt = (EditText) dlg.findViewById(R.id.dlg_extras_other);
        etKm = (EditText) dlg.findViewById(R.id.dlg_extras_km);
        etHourWork = (EditText) dlg.findViewById(R.id.dlg_extras_worktime);
        btnOk = (Button) dlg.findViewById(R.id.dlg_extras_btn_ok);
        spOtherType = (Spinner) dlg.findViewById(R.id.dlg_extras_other_type_sp);
        tvOtherUnit = (TextView) dlg.findViewById(R.id.dlg_extras_other_unit);

        tvOtherUnit.setText(" ");
        etOtherAmt.setText("0");

        // If the price list cannot be read, the error is logged and a toast is shown. The spinner
        // then gets whatever extraEpes holds at that moment, which may be entries from an earlier
        // show() or none.
        try {
            PriceList pl = PriceCalculator.getInstance().PriceList();
            ArrayList<PriceList.ExtraPriceEntry> elist = new ArrayList<>(pl.GetExtras());
            extraEpes.clear();
            for (PriceList.ExtraPriceEntry epi : elist) {
                // Skip entries with too short ids
                if (epi.Id.length() < 2) continue;
                // Skip meter toggle extras
                if (epi.ExtraField.equals("MeterToggleTime") || epi.ExtraField.equals("MeterToggleKm"))
                    continue;
                extraEpes.add(epi);
            }
        } catch (Exception e) {
            e.printStackTrace();
            log.error("show", e);
            Toast.makeText(mCtx, "Lisien lataus hinnastosta epäonnistui!", Toast.LENGTH_LONG).show();
        }

        spOtherType.setAdapter(
                new ArrayAdapter(mCtx, android.R.layout.simple_list_item_1, android.R.id.text1, extraEpes));
        spOtherType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> a, View arg1, int ix, long id) {
                // Changing the extra resets the amount to 0, so an amount typed for one extra is
                // not applied to another extra with a different unit or limit.
                tvOtherUnit.setText(extraEpes.get(ix).Unit);
                etOtherAmt.setText("0");
            } // onItemSelected

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        btnOk.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View view) {
                // check other
                PriceList.ExtraPriceEntry othersEpe = null;
                try {
                    // An empty or non-numeric amount throws NumberFormatException, which shows a
                    // toast and leaves the dialog open. An amount of 0 or less means no extra, and
                    // othersEpe stays null. With MaxAmount 2, an amount of 3 throws, and the
                    // exception message is shown as a toast. An amount of 2 is accepted.
                    int cnt = Integer.parseInt(etOtherAmt.getText().toString());
                    if (cnt > 0) {
                        // When nothing is selected the position is -1, and get() throws. The
                        // generic catch below then shows that exception's message.
                        othersEpe = extraEpes.get(spOtherType.getSelectedItemPosition());
                        if (cnt > othersEpe.MaxAmount) throw new Exception("Lisän määrä liian suuri!");
                        othersEpe.AddedCount = cnt;
                    }
                } catch (NumberFormatException n) {
                    Toast.makeText(mCtx, "Virheellinen lukumääräarvo!", Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception n) {
                    Toast.makeText(mCtx, n.getMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Send back the values to the original caller
                try {
                    // Empty kilometre or hour fields are written back as "0" so the parse
                    // succeeds. Non-numeric or out-of-int-range text is logged and shown as a
                    // toast, and the dialog stays open, even though AddedCount may already have
                    // been set above.
                    if (etKm.getText().length() == 0) etKm.setText("0");
                    if (etHourWork.getText().length() == 0) etHourWork.setText("0");

                    int km = Integer.parseInt(etKm.getText().toString());
                    int hrs = Integer.parseInt(etHourWork.getText().toString());
                    listener.handleSetExtras(km, hrs, othersEpe);
                } catch (NumberFormatException n) {
                    log.error("onSetStdExtras", n);
                    Toast.makeText(mCtx, "Numeroarvon muoto virheellinen", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Dismissal happens only after the listener call returns without a parse error.
                dlg.dismiss();
            }
        });

        dlg.show();

    } // show
}
