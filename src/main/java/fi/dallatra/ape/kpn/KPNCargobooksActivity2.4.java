package fi.dallatra.ape.kpn;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.adapters.LoadingRequestAdapter;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.order.Kuljetustapahtuma;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Screen for a car's open cargobooks, one customer tab per book. It records travels into
 * kpn_saved_travels and lets the driver edit or move saved rows.
 */
public class KPNCargobooksActivity2 extends SQLiteSelectBaseActivity implements
        LoadingRequestAdapter.ClickListener,
        LoadingRequestAdapter.DataLoadedListener,
        LoadingRequestAdapter.RequestSentListener
{

    private Logger log;
    private ApeCargobook apeCargobook;
    private ArrayList<Button> customerTabs;
    private TableRow table;
    /**
     * Cached once so a unit spinner position can be turned into a CargoUnit. The units spinner
     * must list units in the same order as CargoUnit.values().
     */
    private final ApeCargobook.CargoUnit[] cargoUnits = ApeCargobook.CargoUnit.values();
    /**
     * View id of the selected customer tab. It is also the key into tripData, and -1 means no tab
     * is selected.
     */
    private int selectedTabId;
    private CarType carType;
    /**
     * One trip in progress per customer tab, keyed by the tab's view id.
     */
    private HashMap<Integer, ApeTripData> tripData = new HashMap<Integer, ApeTripData>();
    /**
     * Pending UPDATE built by the dialog handlers. It is executed only in the OK handler, which
     * then resets it to null.
     */
    private SQLiteStatement statement;

    /**
     * Closes the selected tab's trip and stores it locally. It then sends it as a travel event and
     * as a kuljetustapahtuma XML file.
     */
    private void saveTravelEvent(OrderProduct product)
    {
        // These two durations are bound to wait_start and wait_end below, so a newly saved travel
        // always has 0 in both wait columns.
        tripData.get(selectedTabId).loadingDuration = 0;
        tripData.get(selectedTabId).hourworkDuration = 0;
        tripData.get(selectedTabId).tripEndTime = new Date();

        // The 22 columns and 22 placeholders are bound by position. Adding a column means adding a
        // "?" and shifting every later bind index.
        SQLiteStatement t = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement(
                "INSERT INTO kpn_saved_travels(" +
                        "cargobook_id, " +
                        "start_time, " +
                        "end_time, " +
                        "duration, " +
                        "distance, " +
                        "amount_front, " +
                        "amount_rear, " +
                        "car_id, " +
                        "car_reg, " +
                        "drivers_id, " +
                        "drivers_name, " +
                        "car_type, " +
                        "row_id, " +
                        "travels_mass_type, " +
                        "wait_start, " +
                        "wait_end, " +
                        "product_front, " +
                        "product_name_front, " +
                        "product_monttu_id, " +
                        "product_monttu_name, " +
                        "comment, " +
                        "driver_input_km" +

                        ")" +

                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        t.bindString(1, apeCargobook.cargobookId);
        t.bindString(2, ApeFormat.sqlDateTimeFormat().format(tripData.get(selectedTabId).tripStartTime));
        t.bindString(3, ApeFormat.sqlDateTimeFormat().format(tripData.get(selectedTabId).tripEndTime));
        t.bindLong(4, tripData.get(selectedTabId).drivingDuration);
        Log.wtf("apptest","final km: " + tripData.get(selectedTabId).drivingKilometers);
        t.bindDouble(5, tripData.get(selectedTabId).drivingKilometers);
        t.bindDouble(6, tripData.get(selectedTabId).massAmountFront);
        t.bindDouble(7, tripData.get(selectedTabId).massAmountRear);
        t.bindLong(8, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId);
        t.bindString(9, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
        t.bindLong(10, AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId);
        t.bindString(11, AppGlobals.Comm(getApplicationContext()).getSessionInfo().UserFullname);
        // Stored as the enum ordinal, so reordering or inserting CarType constants changes the
        // meaning of rows already saved.
        t.bindLong(12, carType.ordinal());
        t.bindString(13, String.valueOf(tripData.get(selectedTabId).rowId));
        t.bindString(14, tripData.get(selectedTabId).cargomassType);
        t.bindLong(15, tripData.get(selectedTabId).loadingDuration);
        t.bindLong(16, tripData.get(selectedTabId).hourworkDuration);
        t.bindLong(17, tripData.get(selectedTabId).materiaaliId);
        t.bindString(18, tripData.get(selectedTabId).materialNameFront);
        t.bindString(19, tripData.get(selectedTabId).monttuId);
        t.bindString(20, tripData.get(selectedTabId).monttuName);
        t.bindString(21, tripData.get(selectedTabId).comment);
        t.bindString(22, tripData.get(selectedTabId).driverInputKm);

        t.execute();
        log.info("Saving cargobook travel");
        log.info(tripData.toString());

        // This runs before orderId is looked up from orderRow below, so the travel event carries
        // the orderId the trip already had. Only the XML gets the replaced value.
        AppGlobals.Comm(
                getApplicationContext()).KPNsendTravelEvent(tripData.get(selectedTabId));

        Kuljetustapahtuma kuljetustapahtuma = new Kuljetustapahtuma();

        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE " +
                "cargobook_id=? AND row_id=?", new String[] {apeCargobook.cargobookId, tripData.get(selectedTabId).rowId});
        c.moveToFirst();

        Cursor o = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?",
                new String[] {this.apeCargobook.orderId});

        // Only the first orderRow match is used, and a null or empty rowOrderKey leaves the
        // existing orderId in place.
        if (o.moveToFirst()) {
            if (o.getString(0) != null && !o.getString(0).isEmpty()) {
                tripData.get(selectedTabId).orderId = o.getString(0) ;
            }
        }
        o.close();

        try {
            // The millisecond suffix gives each send its own file name, for example
            // "kuljetustapahtuma_123.sav". If encoding fails, only the XML send is skipped,
            // because the local row and travel event are already done.
            AppGlobals.Comm(getApplicationContext()).sendTravelsToWestern(kuljetustapahtuma.makeXML(tripData.get(selectedTabId), getApplicationContext()), "kuljetustapahtuma_" +
                    System.currentTimeMillis()+".sav");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        c.close();
    }

    @Override
    public void onBackPressed() {
        close(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 2 returns a replacement cargobook. Its customer name is written onto the
        // selected tab, and the click reloads that tab.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            apeCargobook = (ApeCargobook) data.getSerializableExtra("cargobook");
            if (selectedTabId != -1) {
                Button tb = (Button)table.findViewById(selectedTabId);
                tb.setText(data.getStringExtra("customerName"));
                tb.performClick();
            }
        }
    }

    /**
     * Opens a dialog to edit one column of a saved travel row. rowName is concatenated into UPDATE
     * statements, so it must be one of the fixed column names used below. The row_id comes from
     * the tag of the TableRow that holds the tapped view.
     */
    private void changeValue(final View view, final String rowName) {
        log.debug("Changing value for " + rowName);

        TextView field = (TextView) view;
        String value = field.getText().toString();

        final Dialog dialog = new Dialog(this, android.R.style.Theme_Light);
        final String cargobookIdNumber = apeCargobook.cargobookId.replaceAll("[^0-9]", "P");

        dialog.setTitle("Muuta tietoa");

        final TableRow parent = (TableRow) view.getParent();

        dialog.setContentView(R.layout.kpn_dialog_changevalue);

        Spinner spinner = (Spinner) dialog.findViewById(R.id.changeBookSpinner);
        ArrayList<String> bookNames = new ArrayList<String>();

        // Open cargobooks (state=0) for this car. Spinner positions map one to one onto this
        // cursor's rows. The cursor stays open for the move and OK handlers.
        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE state=0 AND car_reg=?", new String[] {AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
        c.moveToFirst();

        while (!c.isAfterLast())
        {

            bookNames.add(c.getString(c.getColumnIndex("customer_name")) + " - " + c.getString(c.getColumnIndex("worksite_name")));
            c.moveToNext();

        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(KPNCargobooksActivity2.this, android.R.layout.simple_spinner_dropdown_item, bookNames);
        spinner.setAdapter(adapter);

        EditText newValue = (EditText) dialog.findViewById(R.id.changedValue);


        if (rowName == "distance" || rowName == "amount_front" || rowName == "amount_rear")
            newValue.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);

        else if (rowName == "start_time" || rowName == "end_time") {
            newValue.setInputType(InputType.TYPE_CLASS_DATETIME);
        }

        Button ok = (Button) dialog.findViewById(R.id.kpn_changevalue_ok);
        Button cancel = (Button) dialog.findViewById(R.id.kpn_changevalue_cancel);
        Button move = (Button) dialog.findViewById(R.id.moveBtn);

        // Kept open for the OK handler, which parses start_time and end_time from it when a time
        // is edited.
        final Cursor travelCursor =
                AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT start_time, end_time, wait_start, wait_end, cargobook_id" +
                " FROM kpn_saved_travels WHERE row_id=?", new String[] {String.valueOf(parent.getTag().toString())});

        travelCursor.moveToFirst();

        TextView begin = (TextView) parent.findViewById(R.id.kpn_new_travel_begin_time);
        TextView end = (TextView) parent.findViewById(R.id.kpn_new_travel_end_time);
        TextView dur = (TextView) parent.findViewById(R.id.kpn_new_travel_duration);
        TextView dist = (TextView) parent.findViewById(R.id.kpn_new_travel_distance);

        TextView c1 = (TextView) dialog.findViewById(R.id.c1);
        TextView c2 = (TextView) dialog.findViewById(R.id.c2);
        TextView c3 = (TextView) dialog.findViewById(R.id.c3);
        TextView c4 = (TextView) dialog.findViewById(R.id.c4);

        Spinner h = (Spinner) dialog.findViewById(R.id.spinnerH);
        Spinner m = (Spinner) dialog.findViewById(R.id.spinnerM);
        Spinner u = (Spinner) dialog.findViewById(R.id.uSpinner);
        LinearLayout spinnerLayout = (LinearLayout) dialog.findViewById(R.id.spinnerLayout);

        final TextView durationField = (TextView) parent.findViewById(R.id.kpn_new_travel_duration);

        final Cursor customerCursor = c;

        Boolean spinners = false;

        ArrayAdapter<String> adapter2 = new ArrayAdapter<String>(KPNCargobooksActivity2.this, R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.spinnerItems_hours)));
        h.setAdapter(adapter2);
        ArrayAdapter<String> adapter3 = new ArrayAdapter<String>(KPNCargobooksActivity2.this, R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.spinnerItems_mins)));
        m.setAdapter(adapter3);
        ArrayAdapter<String> adapter4 = new ArrayAdapter<String>(KPNCargobooksActivity2.this, R.layout.spinner_item, Arrays.asList(getResources().getStringArray(R.array.units)));
        u.setAdapter(adapter4);

        // Preview copies the row's current begin, end, duration and distance into the dialog.
        c1.setText(begin.getText().toString());
        c2.setText(end.getText().toString());
        c3.setText(dur.getText().toString());
        c4.setText(dist.getText().toString());

        TextView currentChangeField = null;


        switch (rowName) {


            case "distance":
                currentChangeField = c4;
                break;

            case "start_time":


                currentChangeField = c1;
                try {
                    Date date = ApeFormat.sqlDateTimeFormat().parse(travelCursor.getString(travelCursor.getColumnIndex("start_time")));

                    // Spinner position is used directly as hour and minute. The hour array must
                    // therefore start at 0 and run 0..23, and the minute array 0..59.
                    h.setSelection(date.getHours());
                    m.setSelection(date.getMinutes());

                    int waitHours = travelCursor.getInt(travelCursor.getColumnIndex("wait_start")) / 3600;
                    int waitMins =  travelCursor.getInt(travelCursor.getColumnIndex("wait_start")) / 60;

                    spinners = true;

                } catch (ParseException e) {
                    e.printStackTrace();
                    // The spinners are shown even when the stored time cannot be parsed, leaving
                    // them at their first item.
                    spinners = true;

                }

                break;

            case "duration":

                currentChangeField = c3;
                break;

            case "end_time":
                currentChangeField = c2;
                try {
                    Date date = ApeFormat.sqlDateTimeFormat().parse(travelCursor.getString(travelCursor.getColumnIndex("end_time")));

                    h.setSelection(date.getHours());
                    m.setSelection(date.getMinutes());

                    int waitHours = travelCursor.getInt(travelCursor.getColumnIndex("wait_end")) / 3600;
                    int waitMins =  travelCursor.getInt(travelCursor.getColumnIndex("wait_end")) / 60;

                } catch (ParseException e) {
                    e.printStackTrace();
                }

                spinners = true;
                break;


        }

        // Start and end times are edited with the hour and minute spinners, and every other column
        // with the text field.
        if (spinners) {
            newValue.setVisibility(View.GONE);
            spinnerLayout.setVisibility(View.VISIBLE);
        }

        else {
            spinnerLayout.setVisibility(View.GONE);
            newValue.setVisibility(View.VISIBLE);
        }

        // Fields without a preview (e.g. amounts) have nothing to highlight
        if (currentChangeField != null) {
            currentChangeField.setBackgroundResource(R.drawable.rounded_red_borders);
        }




        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();
                InputMethodManager m = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                m.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            }
        });

        move.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The same spinner position indexes both customerCursor and customerTabs, so both
                // must list the cargobooks in the same order.
                customerCursor.moveToPosition(spinner.getSelectedItemPosition());
                int selected = spinner.getSelectedItemPosition();
                String eli = customerTabs.get(spinner.getSelectedItemPosition()).getText().toString();
                Log.i("loki", "valittu indeksi" + selected + "eli " + eli + "eli id " + customerCursor.getString(customerCursor.getColumnIndex("cargobook_id")));

                statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_travels SET cargobook_id = ? WHERE row_id = ?");
                statement.bindString(1, customerCursor.getString(customerCursor.getColumnIndex("cargobook_id")));
                statement.bindString(2, parent.getTag().toString());

                dialog.dismiss();
                ApeUtil.hideKeyboard(KPNCargobooksActivity2.this);

            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the text field is checked; spinner values come from fixed lists.
                if (newValue.getVisibility() == View.VISIBLE) {
                    if (!isNumeric(newValue.getText().toString())) {
                        Toast.makeText(KPNCargobooksActivity2.this, "Kenttä ei voi olla tyhjä!", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }

                String newVal = "";
                String newValWait = "";
                String waitColumn = "";
                customerCursor.moveToPosition(spinner.getSelectedItemPosition());

                // Non-time columns; start_time and end_time are handled in the else branch.
                if (rowName != "end_time" && rowName != "start_time") {


                    // The database gets intToUnit(position) but the server gets the CargoUnit
                    // name. Both read the same spinner position.
                    if (rowName == "travels_mass_type") {
                        statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowName + " = ? WHERE row_id = ?");
                        statement.bindString(1, intToUnit(u.getSelectedItemPosition()));
                        statement.bindString(2, parent.getTag().toString());
                        newVal = String.valueOf(cargoUnits[u.getSelectedItemPosition()]);
                    }

                    else if (rowName == "amount_front" || rowName == "amount_rear") {

                        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT travels_mass_type FROM kpn_saved_travels WHERE row_id=?", new String[] {String.valueOf(parent.getTag().toString())});
                        c.moveToFirst();


                        Log.i("loki", c.getString(c.getColumnIndex("travels_mass_type")));

                        Float value = Float.parseFloat(newValue.getText().toString());

                        statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowName + " = ? WHERE row_id = ?");
                        statement.bindString(1, value.toString().replace(',', '.'));
                        statement.bindString(2, parent.getTag().toString());

                        newVal = value.toString().replace(',', '.');

                        Cursor woId = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT " + rowName + ", k.order_id FROM kpn_saved_travels t LEFT JOIN kpn_saved_cargobooks k ON k.cargobook_id=t.cargobook_id " +
                                "WHERE row_id=?", new String[] {parent.getTag().toString()});
                        woId.moveToFirst();

                        double amount = woId.getDouble(0);
                        String orderId = woId.getString(woId.getColumnIndex("order_id"));

                        woId.close();


                    }
                    else {

                        Log.d("testiii", "rowName: " + rowName);

                        statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowName + " = ? WHERE row_id = ?");
                        statement.bindString(1, newValue.getText().toString().replace(',', '.'));
                        statement.bindString(2, parent.getTag().toString());
                        // The database keeps the typed value but the server is sent it times 1000.
                        // For example, 12,5 is stored as "12.5" and sent as "12500.0".
                        newVal = String.valueOf(Float.valueOf(newValue.getText().toString().replace(',','.')) * 1000);
                    }
                }

                /**
                 * Jos muokataan aloitus- tai lopetusaikaa
                 */
                else {


                    try {

                        int valNewH = h.getSelectedItemPosition();
                        int valNewM = m.getSelectedItemPosition();
                        Log.i("loki", "uudet arvot tunti " + valNewH + " minuutti " + valNewM);

                        // Both times are read from the saved row; only the edited one is then
                        // changed.
                        Date startDate_ = ApeFormat.sqlDateTimeFormat().parse(travelCursor.getString(travelCursor.getColumnIndex("start_time")));
                        Date endDate_ = ApeFormat.sqlDateTimeFormat().parse(travelCursor.getString(travelCursor.getColumnIndex("end_time")));
                        travelCursor.close();


                        Date decided = null;

                        if (rowName == "start_time")  {
                            decided = startDate_;
                            waitColumn = "wait_start";
                        }

                        else if (rowName == "end_time") {
                            decided = endDate_;
                            waitColumn = "wait_end";
                        }

                        // Only hour and minute are replaced and seconds are zeroed, so the date
                        // part stays. For example, 07:42:15 set to 8 and 30 becomes 08:30:00 on
                        // the same day.
                        decided.setHours(valNewH);
                        decided.setMinutes(valNewM);
                        decided.setSeconds(0);




                        // decided is the same Date object as startDate_ or endDate_, so this
                        // difference already reflects the new time.
                        long diffInMin = getDateDiff(startDate_, endDate_, TimeUnit.MINUTES);

                        Log.d("testiii", "min: " + diffInMin);


                        long diffInSec = getDateDiff(startDate_, endDate_, TimeUnit.SECONDS);

                        // Minutes only decide whether the edit is accepted. The duration column
                        // gets the second count. For example, intVal 105 logs "1:45".
                        if (diffInMin >= 0) {
                            int intVal = (int) diffInMin;

                            Log.i("loki", "uusi kesto on " + intVal/60 + ":" + intVal%60);

                            statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE kpn_saved_travels SET " + rowName + " = ?, duration = ?, " + waitColumn + "=?  WHERE row_id = ?");
                            statement.bindString(1, ApeFormat.sqlDateTimeFormat().format(decided));
                            statement.bindString(2, diffInSec +"");
                            // Editing a time clears the matching wait column to an empty string.
                            statement.bindString(3, "");
                            statement.bindString(4, parent.getTag().toString());

                            newVal = ApeFormat.sqlDateTimeFormat().format(decided);

                            Log.d("testiii", "statement: " + statement.toString());

                        }


                        else if (diffInMin < 0) {
                            Log.i("loki", "loppu suurempi ku alku");
                            Toast.makeText(KPNCargobooksActivity2.this, "Aloitusaika ei voi olla myöhempi kuin lopetusaika!", Toast.LENGTH_SHORT).show();
                            // With no statement, nothing is written or refreshed. newVal is still
                            // empty, so nothing is sent to the server either.
                            statement = null;
                        }

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                travelCursor.close();
                dialog.dismiss();
                InputMethodManager m = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                m.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                Log.d("testiii", "newVal: " + newVal);
                Log.d("testiii", "newValWait: " + newValWait);


                // The server is told only when a new value was produced, and this happens before
                // the local UPDATE runs.
                if (!newVal.isEmpty()) {
                    AppGlobals.Comm(getApplicationContext()).updateTravel(rowName, newVal, parent.getTag().toString());
                }

                if (!newValWait.isEmpty()) {
                    AppGlobals.Comm(getApplicationContext()).updateTravel(waitColumn, newValWait, parent.getTag().toString());
                }

                // The local write and table refresh happen only for a statement built in this
                // click. Clearing it keeps a later OK from rerunning it.
                if (statement != null) {


                    statement.execute();
                    statement = null;

                    updateTable(selectedTabId);


                }

            }
        });

        dialog.show();

    }


}
