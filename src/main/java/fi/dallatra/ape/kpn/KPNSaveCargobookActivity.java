/*
 * Lets the driver build a cargobook by picking company, customer, worksite, pit and material from
 * database-backed selection views, then sends it, stores a copy in kpn_saved_cargobooks and
 * returns it to the caller. Each selection view keeps the chosen row id in its tag and the display
 * name in its text, and saving is refused until all five tags are set. A cargobook passed in the
 * launching intent prefills the views, with the customer and pit names looked up by id. The result
 * intent carries the new local row id and the sent cargobook, while backing out gives
 * RESULT_CANCELED.
 */
package fi.dallatra.ape.kpn;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;

import org.apache.log4j.Logger;

public class KPNSaveCargobookActivity extends SQLiteSelectBaseActivity {

    private TextView spCustomer;
    private TextView spWorksite;
    private TextView spCompany;
    private TextView spLaatu;
    private TextView spMonttu;

    private Logger log;

    private TextView cargoUnitText;
    /**
     * Unit shown in cargoUnitText. It starts at tn and moves to the next value of cargoUnits on
     * each tap.
     */
    private ApeCargobook.CargoUnit cargoUnit = ApeCargobook.CargoUnit.tn;
    private ApeCargobook.CargoUnit[] cargoUnits = ApeCargobook.CargoUnit.values();
    private EditText commentField;

    /**
     * Comes from the launching intent's "cargobook" extra, or is null when none was sent. Non-null
     * means the views get prefilled.
     */
    private ApeCargobook cargobook = null;
    /**
     * Local id of the row stored by the last save, returned under the "id" extra.
     */
    private  int lastInsertedId = 0;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpn_savecargobook);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        log = Logger.getLogger("KPNSaveCargobook");

        cargobook = (ApeCargobook)getIntent().getSerializableExtra("cargobook");

        spCustomer  = (TextView)findViewById(R.id.kpn_cargobook_customer_value);
        spWorksite  = (TextView)findViewById(R.id.kpn_cargobook_worksite_value);
        spLaatu     = (TextView)findViewById(R.id.kpn_cargobook_laatu);
        spMonttu    = (TextView)findViewById(R.id.kpn_cargobook_monttu);
        spCompany   = (TextView)findViewById(R.id.kpn_cargobook_company_value);
        commentField= (EditText) findViewById(R.id.kpn_cargobook_comment);

        cargoUnitText = (TextView)findViewById(R.id.kpn_cargobook_laatu_unit);
        cargoUnitText.setText(String.valueOf(cargoUnit));

        cargoUnitText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Wraps around: with three units, ordinal 2 gives (2+1)%3 = 0, which is the first
                // unit again.
                int newUnitOrdinal = (cargoUnit.ordinal() + 1) % cargoUnits.length;
                cargoUnit = cargoUnits[newUnitOrdinal];
                cargoUnitText.setText(String.valueOf(cargoUnit));
            }
        });

        // Runs only after every view has been found, because the prefill writes to all of them,
        // cargoUnitText included.
        populateSelectionLists();

        // hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /*
        Toolbar close
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow cancels the same way as the close button. Any other item is left
        // unhandled by returning false.
        if (id == android.R.id.home) {
            close(null);
            return true;
        }
        return false;
    }

	protected void populateSelectionLists(){
        // The company choice has no dependent view, so its listener does nothing.
        bindCompanyListView(spCompany, new ISQLiteSelectionListener() {
            @Override public void itemSelected(TextView selectionView, String id, String text) {}
        });
        // Choosing a customer clears the worksite tag and text, then rebinds the worksite list
        // with that customer's id, so a worksite from an earlier customer cannot stay selected.
        bindCustomerListView(spCustomer, new ISQLiteSelectionListener() {
            @Override public void itemSelected(TextView selectionView, String id, String text) {
                spWorksite.setTag(null);
                spWorksite.setText("");

                bindWorksiteListView(spWorksite, id);
            }
        });
        // Pit and material filter each other: picking one clears the other and rebinds its list by
        // the picked id.
        bindMontutListViewAll(spMonttu, new ISQLiteSelectionListener() {
            @Override public void itemSelected(TextView selectionView, String id, String text) {
                spLaatu.setTag(null);
                spLaatu.setText("");

                bindLaatuListView(spLaatu, id);
            }
        });
        bindLaatuListViewAll(spLaatu, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView selectionView, String id, String text) {
                spMonttu.setTag(null);
                spMonttu.setText("");

                bindMontutListView(spMonttu, id);
            }
        });

        // Prefill path. Names the cargobook does not carry are looked up by id. If no row matches,
        // the name stays empty while the tag still holds the id.
        if(cargobook != null) {
            Cursor qRes = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery(
                    "SELECT nimi FROM kpn_omatAsiakkaat WHERE id=?",
                    new String[]{cargobook.customerId});

            String customerNimi = "";
            String monttuNimi   = "";

            if(qRes.getCount() > 0)
            {
                qRes.moveToFirst();
                customerNimi = qRes.getString(0);
            }

            // The first cursor is closed before the variable is reused for the pit query.
            qRes.close();
            qRes = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery(
                    "SELECT monttu_nimi FROM western_montut WHERE monttu_id=?",
                    new String[]{ String.valueOf(cargobook.monttuId)});


            if(qRes.getCount() > 0)
            {
                qRes.moveToFirst();
                monttuNimi = qRes.getString(0);
            }

            qRes.close();
 
            spCustomer.setTag(cargobook.customerId);
            spCustomer.setText(customerNimi);
            spWorksite.setTag(cargobook.tyonumeroId);
            spWorksite.setText(cargobook.tyomaaNimi);
            spLaatu.setTag(cargobook.materiaaliId);
            spLaatu.setText(cargobook.materiaaliNimi);
            spMonttu.setTag(cargobook.monttuId);
            spMonttu.setText(monttuNimi);
            // The cargoUnit field follows the shown text when it names a known unit, so the next
            // tap cycles from it.
            cargoUnitText.setText(cargobook.cargomassType);
            cargoUnit = ApeCargobook.CargoUnit.fromText(cargobook.cargomassType, cargoUnit);
            commentField.setText(cargobook.commentDriver);
        }
    }

    public void onSaveClicked(View view){
        // All five tags must be non-null. A parent change resets its dependent tag to null, so a
        // cleared dependent pick also stops the save here.
        if(spCustomer.getTag() == null || spLaatu.getTag() == null || spCompany.getTag() == null || spWorksite.getTag() == null || spMonttu.getTag() == null){
            ApeAndroid.showDialogOk(getString(R.string.error_title),getString(R.string.fill_all_info_needed), this);
            return;
        }

        // Front and rear amounts are always sent as zero.
        double dA = 0.0;
        double dB = 0.0;

        ApeCargobook acb = new ApeCargobook(
                AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId,
                AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);

        // the cargobook
        acb.orderId = "0";
        acb.customerId = String.valueOf(spCustomer.getTag());
        acb.cargoAmountFront = dA;
        acb.cargoAmountRear = dB;
        acb.tyonumeroId = spWorksite.getTag() == null ? "-1" : String.valueOf(spWorksite.getTag());
        // The material tag must parse as a long, or NumberFormatException is thrown here.
        acb.materiaaliId = Long.valueOf(String.valueOf(spLaatu.getTag()));
        acb.materiaaliNimi = spLaatu.getText().toString();
        // The unit is read from the shown text, which can be a prefilled value that is not in the
        // tap cycle.
        acb.cargomassType = cargoUnitText.getText().toString();
        acb.kuormakirja = 1;
        acb.commentDriver = commentField.getText().toString();
        acb.monttuId = (spMonttu.getTag() == null ? "-1" : String.valueOf(spMonttu.getTag()));

        log.info("Saving cargobook - customerId: " + acb.customerId +
                ", worksiteId: " + acb.tyonumeroId + ", massId: " + acb.materiaaliId);

        AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(acb);


        // Thirteen placeholders, bound by position in the order the columns are listed.
        SQLiteStatement ins = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement(
                "INSERT INTO kpn_saved_cargobooks(" +
                        "order_id, customer_id, customer_name, worksite_id, worksite_name," +
                        "mass_id, mass_name, comment_driver, cargobook_id, mass_unit, monttu_id, comment, car_reg" +
                        ")" +
                "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)");

        // orderId was set to "0" above, so this binds 0.
        ins.bindLong(1, Integer.valueOf(acb.orderId)); 
        ins.bindLong(2, Integer.valueOf(String.valueOf(spCustomer.getTag())));
        ins.bindString(3, spCustomer.getText().toString());
        // worksite_id is always stored as -1; the worksite's display name goes in worksite_name.
        ins.bindLong(4, -1); 
        if(spWorksite.getText().toString() == null)
        {
            ins.bindNull(5);
        }
        else
        {
            ins.bindString(5, spWorksite.getText().toString()); 
        }
            // Material ids are parsed as ints; a non-numeric tag throws. Pit ids are text.
            ins.bindLong(6, Integer.valueOf(String.valueOf(spLaatu.getTag())));
            ins.bindString(7, spLaatu.getText().toString());
            ins.bindString(8, commentField.getText().toString());
            ins.bindString(9, acb.cargobookId);
            ins.bindString(10, cargoUnitText.getText().toString());

            // The pit id is stored in its string form, or as -1 when there is no tag.
            if(spMonttu.getTag() == null)
            {
                ins.bindLong(11, -1);
            }
            else
            {
                ins.bindString(11, String.valueOf(spMonttu.getTag()));
            }
            ins.bindString(12, acb.comment);
            ins.bindString(13, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);

            ins.execute();
            ins.close();

            // The new row's id is read back as the highest id in the table.
            Cursor qlastInserted = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery(
                    "SELECT id FROM kpn_saved_cargobooks ORDER BY id DESC LIMIT 1", null);
            qlastInserted.moveToFirst();
            lastInsertedId = qlastInserted.getInt(qlastInserted.getColumnIndex("id"));
            Log.d("testiii", "last inserted id: " + lastInsertedId);
            qlastInserted.close();
        
        // The caller receives the local id under "id" and the sent cargobook under "cargobook".
        Intent intent = new Intent();
        intent.putExtra("id",lastInsertedId);
        intent.putExtra("cargobook",acb);

        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Also serves the toolbar up arrow, which passes a null view.
     */
    public void close(View view){
        setResult(RESULT_CANCELED);
        finish();
    }
}
