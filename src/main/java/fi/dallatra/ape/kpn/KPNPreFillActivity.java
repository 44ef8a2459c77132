/*
 * An Android activity with a form for one or two cargo loads, front and rear, filled in before a
 * trip starts. Each selection TextView keeps the chosen database id in its tag: null means nothing
 * is chosen and "-1" means the user typed the value by hand. onCreate finds the views, wires the
 * manual-entry watchers and toggles, binds the pick lists and, if one was passed in, copies a
 * cargobook into the front fields. onBeginTrip validates the form, stores hand-typed entries in
 * local SQLite tables, saves every field to SharedPreferences for loadPrevInfo, builds one or two
 * ApeCargobook objects and an ApeTripData, sends the cargobooks through AppGlobals.Comm and
 * finishes.
 */
package fi.dallatra.ape.kpn;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.kpn.ApeCargobook.CargoUnit;
import fi.dallatra.ape.util.ApeAndroid;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Form screen built on SQLiteSelectBaseActivity. The inherited bind*ListView helpers attach pick
 * lists to the TextViews. The activity only reads and writes their text and tag.
 */
public class KPNPreFillActivity extends SQLiteSelectBaseActivity {

	/**
	 * Front customer pick. The tag holds the selected customer id, or "-1" after manual entry.
	 * onBeginTrip treats a null tag as an unfilled front side.
	 */
	private TextView spCustomer;
	private TextView spCustomerRear;
	private TextView spWorksite;
	private TextView spWorksiteRear;
	/**
	 * Front pick for the monttu. Choosing one rebinds the front laatu list with the chosen id, and
	 * its tag is required for a front load.
	 */
	private TextView spMonttu;
	private TextView spMonttuRear;
	private TextView spLaatuFront;
	private TextView spLaatuRear;
	/**
	 * The amount-label and side-label fields below are declared but are not assigned anywhere in
	 * this class.
	 */
	private TextView frontAmountLabel;
	private TextView rearAmountLabel;
	private TextView frontLabel;
	private TextView rearLabel;
	private TextView carTypeName;
	private EditText cargoAmountFront;
	private EditText cargoAmountRear;
	private EditText commentField;
	private EditText customerManual;
	private EditText worksiteManual;
	private EditText laatuManual;
	private RadioButton frontRB;
	private RadioButton rearRB;
	private ScrollView rearTable;
	private ScrollView frontTable;
	private LinearLayout carTypeLayout; 

	/**
	 * Snapshot of ApeLocationService.totalDistance taken in onCreate. onBeginTrip subtracts it
	 * from the current total to get loadingKilometers.
	 */
	private float tripStartKilometers;
	
	/**
	 * Unit currently shown for each side. The click listeners cycle it, and loadPrevInfo recovers
	 * it from the saved text.
	 */
	private ApeCargobook.CargoUnit cargoUnitFront = CargoUnit.tn;
	private ApeCargobook.CargoUnit cargoUnitRear = CargoUnit.tn;
	/**
	 * Every CargoUnit constant in declaration order, so index i equals ordinal i. The unit click
	 * listeners rely on this when they step to the next unit.
	 */
	private ApeCargobook.CargoUnit[] cargoUnits = CargoUnit.values();

	private ImageButton carTypeButton;
	/**
	 * Indexed by the ordinal stored under PREFS_DEFAULT_CARTYPE and PREFS_PREV_CARTYPE. A stored
	 * int must therefore be a valid index into this array.
	 */
	private CarType[] carTypes;
	private CarType carType;

	private TextView cargoUnitTVFront;
	private TextView cargoUnitTVRear;

	/**
	 * Set false around programmatic clears of the manual EditTexts. This keeps their TextWatchers
	 * from wiping the selection that triggered the clear.
	 */
	private boolean update = true;

	/**
	 * Cargobook passed in the intent extra "cargobook", or null. The single-load path in
	 * onBeginTrip reuses it, so its id and orderId carry into the trip, and creates a new one only
	 * when this is null.
	 */
	private ApeCargobook cargoBook = null;

	private Logger log;

	/**
	 * Time the form was opened. onBeginTrip uses it for tripStartTime and to compute
	 * loadingDuration.
	 */
	private Date tripStartTime;

	/**
	 * Preference file and key for the default car type. They are public so other code can use the
	 * same store.
	 */
	public static final String PREFS_NAME = "KPNPrefillPrefs";
	public static final String PREFS_DEFAULT_CARTYPE = "defaultCarType";

	private SharedPreferences prefs;
	/**
	 * One editor is reused for every save in onBeginTrip and in the car type dialog. Each save
	 * ends with commit().
	 */
	private Editor editor;

	/**
	 * Keys written by onBeginTrip and read back by loadPrevInfo. Id keys store
	 * String.valueOf(tag), so a missing selection is saved as the text "null".
	 */
	private static final String PREFS_PREV_CARTYPE = "prevCartype";
	private static final String PREFS_PREV_CUSTOMER = "prevCustomer";
	private static final String PREFS_PREV_CUSTOMER_TEXT = "prevCustomerText";
	private static final String PREFS_PREV_CUSTOMER_REAR = "prevCustomerRear";
	private static final String PREFS_PREV_CUSTOMER_TEXT_REAR = "prevCustomerTextRear";
	private static final String PREFS_PREV_WORKSITE = "prevWorksite";
	private static final String PREFS_PREV_WORKSITE_TEXT = "prevWorksiteText";
	private static final String PREFS_PREV_WORKSITE_REAR = "prevWorksiteRear";
	private static final String PREFS_PREV_WORKSITE_TEXT_REAR = "prevWorksiteTextRear";
	private static final String PREFS_PREV_LAATU_FRONT = "prevLaatuFront";
	private static final String PREFS_PREV_LAATU_FRONT_TEXT = "prevLaatuFrontText";		
	private static final String PREFS_PREV_LAATU_REAR = "prevLaatuRear";
	private static final String PREFS_PREV_LAATU_REAR_TEXT = "prevLaatuRearText";
	private static final String PREFS_PREV_AMOUNT_FRONT = "prevAmountFront";
	private static final String PREFS_PREV_AMOUNT_REAR = "prevAmountRear";
	private static final String PREFS_PREV_COMMENT = "prevComment";
	private static final String PREFS_PREV_CARGOUNIT_FRONT = "prevCargoUnitFront";
	private static final String PREFS_PREV_CARGOUNIT_REAR = "prevCargoUnitRear";
	
	private static final String PREFS_PREV_MONTTU_FRONT = "prevMonttuFront";
	private static final String PREFS_PREV_MONTTU_REAR = "prevMonttuRear";
	private static final String PREFS_PREV_MONTTU_FRONT_TEXT = "prevMonttuFrontText";
	private static final String PREFS_PREV_MONTTU_REAR_TEXT = "prevMonttuRearText";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before any findViewById call below, or every lookup returns null.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kpnpre_fill);

		
		log = Logger.getLogger("KPNPreFill");
		
		//Shared Preferences
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		editor = prefs.edit();

		
		//Save current trip information
		tripStartTime = new Date();
		// Records where and when the trip begins, before the user spends time filling the form.
		// The differences computed later then measure the loading phase.
		tripStartKilometers = ApeLocationService.totalDistance;
		
		//Set cargo units

		cargoUnitTVFront = (TextView) findViewById(R.id.kpn_prefill_unit_front);
		// Both sides start on the first CargoUnit constant. Saved units are only restored when
		// loadPrevInfo runs.
		cargoUnitTVFront.setText(String.valueOf(cargoUnits[0]));
		cargoUnitFront = cargoUnits[0];
		cargoUnitTVFront.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int ordinal = cargoUnitFront.ordinal();
				// Steps to the next unit and wraps at the end. For example, with three units,
				// ordinal 2 gives (2 + 1) % 3 = 0, which is back to the first.
				int next = (ordinal + 1) % cargoUnits.length; 
				cargoUnitFront = cargoUnits[next];
				cargoUnitTVFront.setText(String.valueOf(cargoUnitFront));
			}
		});
		
		cargoUnitTVRear = (TextView) findViewById(R.id.kpn_prefill_unit_rear);
		cargoUnitTVRear.setText(String.valueOf(cargoUnits[0]));
		cargoUnitRear = cargoUnits[0];
		cargoUnitTVRear.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int ordinal = cargoUnitRear.ordinal();
				// Same cycling as the front unit, kept separately so each side can use its own
				// unit.
				int next = (ordinal + 1) % cargoUnits.length; 
				cargoUnitRear = cargoUnits[next];
				cargoUnitTVRear.setText(String.valueOf(cargoUnitRear));
			}
		});
		
		carTypes = CarType.values();
		// Uses the stored default car type, or index 0 when none has been saved. The stored value
		// is written by the car type dialog or onBeginTrip as an ordinal.
		int cartypeSetting = prefs.getInt(PREFS_DEFAULT_CARTYPE, 0);
		carType = carTypes[cartypeSetting];
		carTypeButton = (ImageButton) findViewById(R.id.kpn_prefill_cartype_button);
		carTypeName = (TextView) findViewById(R.id.kpn_prefill_cartype_name);
		spCustomer = (TextView) findViewById(R.id.kpn_prefill_customer_value);
		spCustomerRear = (TextView) findViewById(R.id.kpn_prefill_customer_value_rear);
		spMonttu = (TextView) findViewById(R.id.kpn_prefill_monttu);
		spMonttuRear = (TextView) findViewById(R.id.kpn_prefill_monttu_rear);
		
		customerManual = (EditText) findViewById(R.id.kpn_prefill_customer_manual);
		// Typing a customer by hand overrides any picked customer. The tag becomes "-1" and the
		// worksite list is rebound with no customer. Clearing the text empties both customer and
		// worksite and makes the worksite pick unclickable.
		customerManual.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (update) {
					if (!s.toString().trim().isEmpty()) {
						spCustomer.setText(s.toString());
						spCustomer.setTag("-1");
						// spWorksite is assigned further down in onCreate. This line only works
						// because the watcher runs on later edits, after that assignment.
						bindWorksiteListView(spWorksite, null);
					} else {
						spCustomer.setTag(null);
						spCustomer.setText("");
						spWorksite.setTag(null);
						spWorksite.setText("");
						spWorksite.setClickable(false);
					}
				}
			}  
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}  
			public void  onTextChanged (CharSequence s, int start, int before, int count)  {}  
		});
		
		
		spWorksite = (TextView) findViewById(R.id.kpn_prefill_worksite_value);
		spWorksiteRear = (TextView) findViewById(R.id.kpn_prefill_worksite_value_rear);

		worksiteManual = (EditText) findViewById(R.id.kpn_prefill_worksite_manual);
		// A hand-typed worksite replaces the pick with tag "-1". Clearing it resets the worksite
		// to unselected, while the customer is left alone.
		worksiteManual.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (update) {
					if (!s.toString().trim().isEmpty()) {
						spWorksite.setText(s.toString());
						spWorksite.setTag("-1");
					} else {
						spWorksite.setTag(null);
						spWorksite.setText("");
					}
				}
			}  
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}  
			public void  onTextChanged (CharSequence s, int start, int before, int count)  {}  
		});		

		spLaatuFront = (TextView) findViewById(R.id.kpn_prefill_laatu_front);
		laatuManual = (EditText) findViewById(R.id.kpn_prefill_laatu_front_manual);
		// Manual entry exists only for the front laatu. The rear laatu can only be picked from its
		// list.
		laatuManual.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				if (update) {
					if (!s.toString().trim().isEmpty()) {
						spLaatuFront.setText(s.toString());
						spLaatuFront.setTag("-1");
					} else {
						spLaatuFront.setTag(null);
						spLaatuFront.setText("");
					}
				}
			}  
			public void  beforeTextChanged(CharSequence s, int start, int count, int after) {}  
			public void  onTextChanged (CharSequence s, int start, int before, int count)  {}  
		});
		spLaatuRear = (TextView) findViewById(R.id.kpn_prefill_laatu_rear);

		cargoAmountFront = (EditText) findViewById(R.id.kpn_prefill_amount_front);
		cargoAmountRear = (EditText) findViewById(R.id.kpn_prefill_amount_rear);
		commentField = (EditText) findViewById(R.id.kpn_prefill_comment);
		frontRB = (RadioButton) findViewById(R.id.kpn_prefill_front_rb);
		rearRB = (RadioButton) findViewById(R.id.kpn_prefill_rear_rb);
		frontTable = (ScrollView) findViewById(R.id.kpn_drive_form);
		rearTable = (ScrollView) findViewById(R.id.kpn_drive_form_rear);
		carTypeLayout = (LinearLayout) findViewById(R.id.kpn_prefill_cartype_layout);
		
		// Switching to the front side shows the front form and the car type chooser and hides the
		// rear form. Only the checked event acts, so the uncheck of the other button does nothing.
		frontRB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				if (b) {
					frontTable.setVisibility(View.VISIBLE);
					rearTable.setVisibility(View.GONE);
					carTypeLayout.setVisibility(View.VISIBLE);
				}
			}
		});
		
		// The rear side hides the car type chooser, so the type can only be changed while the
		// front form is shown.
		rearRB.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean b) {
				if (b) {
					frontTable.setVisibility(View.GONE);
					rearTable.setVisibility(View.VISIBLE);
					carTypeLayout.setVisibility(View.GONE);
				}
			}
		});
		
		// Needs carType from above and rearRB already looked up, because it enables or disables
		// the rear option.
		setCarTypeLayout();		
		
				
		// Binds the pick lists only after every TextView field has been found, since the listeners
		// refer to them.
		populateSelectionLists();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
		//Set client status
		try {
			// Reports client status 2 to the comm layer. A failure is only printed and does not
			// stop the form from opening.
			AppGlobals.Comm(getApplicationContext()).setClientStatus(2, "");
		} catch (ApeCommException e1) {
			e1.printStackTrace();
		}

        // A cargobook sent by the caller pre-fills the front fields. This must run after the views
        // are bound so that its values are not overwritten.
        if (getIntent().getSerializableExtra("cargobook") != null) {
        	cargoBook = (ApeCargobook) getIntent().getSerializableExtra("cargobook");
        	Log.d("testiii",cargoBook.toXml());
        	loadCargobookToForm();
        }
		
	}

	/**
	 * Copies the passed cargobook into the front fields only. Customer and worksite names are
	 * looked up by id in the local tables, and "?" is shown when no row matches. The monttu tag is
	 * not set here, so a front load still needs a monttu picked.
	 */
	private void loadCargobookToForm() {
		
		
		commentField.setText(cargoBook.comment);
		spCustomer.setTag(cargoBook.customerId);
		SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
		Cursor customerCursor = db.rawQuery("SELECT nimi FROM kpn_omatAsiakkaat WHERE id=?", new String[]{String.valueOf(cargoBook.customerId)});
		// getString is reached only when the query returned a row. With an empty result "?" is
		// shown instead of reading the cursor.
		customerCursor.moveToFirst();
		if (customerCursor.getCount() == 0)
			spCustomer.setText("?");
		else
			spCustomer.setText(customerCursor.getString(0));
		customerCursor.close();
		
		spWorksite.setTag(cargoBook.tyonumeroId);
		
		Cursor cursor2 = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT nimi FROM kpn_tyonumerot WHERE id=?", new String[]{String.valueOf(cargoBook.tyonumeroId)});
		cursor2.moveToFirst();
		if (cursor2.getCount() == 0)
				spWorksite.setText("?");		
		else{			
			spWorksite.setText(cursor2.getString(0));
		}
		cursor2.close();
		
		// Material id and name come straight from the cargobook without a database lookup.
		spLaatuFront.setTag(cargoBook.materiaaliId);
		spLaatuFront.setText(cargoBook.materiaaliNimi);
		
		cargoAmountFront.setText(String.valueOf(cargoBook.cargoAmountFront));

	}
	
	private void setCarTypeLayout() {
		// A rear load is offered only for car types whose maxKuormat is exactly 2.
		if (carType.maxKuormat == 2)
			rearRB.setEnabled(true);
		else
			rearRB.setEnabled(false);
		
		// Resolves the drawable by the resource name stored in the car type. getIdentifier returns
		// 0 when no drawable has that name.
		carTypeButton.setImageResource(getApplicationContext().getResources().getIdentifier(carType.imageResource, "drawable", getApplicationContext().getPackageName()));
		carTypeName.setText(carType.displayName);		
	}
	
	/**
	 * Binds every pick list and its chaining: customer rebinds the worksite list, and monttu
	 * rebinds the laatu list. It runs again after a new customer or worksite is created so that
	 * the lists reflect the refreshed data.
	 */
	protected void populateSelectionLists() {
		bindCustomerListView(spCustomer, new ISQLiteSelectionListener() {				
			@Override
			public void itemSelected(TextView selectedView, String selectedItem, String selectedId) {
				Log.d("testiii",selectedItem);
				// With update false, clearing the manual fields does not reach their empty-text
				// branch. That branch would null the customer tag just set by this selection.
				update = false;
				customerManual.setText("");
				worksiteManual.setText("");
				update = true;

				
				spWorksite.setTag(null);
				spWorksite.setText("");
				// The worksite list is filtered by the chosen item's text, not by its id. Any
				// earlier worksite is dropped first so it cannot stay paired with a different
				// customer.
				bindWorksiteListView(spWorksite, selectedItem);
			}
		});
		// Picking a front monttu rebinds the front laatu list with that monttu's id, so the
		// material choices depend on the monttu.
		bindMontutListViewAll(spMonttu, (v, id, text) -> bindLaatuListView(spLaatuFront, id));
		
		bindCustomerListView(spCustomerRear, new ISQLiteSelectionListener() {				
			@Override
			public void itemSelected(TextView selectedView, String selectedItem, String selectedId) {
				spWorksiteRear.setTag(null);
				spWorksiteRear.setText("");
				bindWorksiteListView(spWorksiteRear, selectedItem);
			}
		});
		bindMontutListViewAll(spMonttuRear, (v, id, text) -> bindLaatuListView(spLaatuRear, id));

		// The rear laatu list is bound once with no monttu, so it is usable before a rear monttu
		// is chosen.
		bindLaatuListView(spLaatuRear, null);
	}

	
	/** Called when the user clicks the create cargobooks button */
	public void onBeginTrip(View view) {
		// Decides which sides are complete, validates their amounts and records the entries. It
		// then builds and sends one cargobook per complete side and finishes the activity. Any
		// validation failure shows a dialog and returns early, leaving the form open.
		boolean hasFront = false; 
		boolean hasRear = false; 
		// A front load counts only when all four front picks, customer, worksite, laatu and
		// monttu, have a non-null tag.
		if (spCustomer.getTag() != null && spWorksite.getTag() != null && spLaatuFront.getTag() != null && spMonttu.getTag() != null)
			hasFront = true;
		
		// A rear load also needs a car type that allows two loads, even if rear values were
		// restored while the rear option is disabled.
		if (carType.maxKuormat < 2 || (spCustomerRear.getTag() == null || spWorksiteRear.getTag() == null || spLaatuRear.getTag() == null || spMonttuRear.getTag() == null))
				hasRear = false;
		else 
			hasRear = true; 
				
		if (!hasFront && !hasRear) {
			ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_missing_values), KPNPreFillActivity.this);
			return;
		}

		// Amounts are checked only for the sides that count. A blank rear amount is fine when only
		// the front is used.
		if (hasFront) {
			if (isAmountInvalid(cargoAmountFront.getText().toString())) {
				ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_amount_error), KPNPreFillActivity.this);
				return;
			}
		}
		
		if (hasRear) {
			if (isAmountInvalid(cargoAmountRear.getText().toString())) {
				ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_amount_error_rear), KPNPreFillActivity.this);
				return;
			}	
		}
		
		// Hand-typed front values, those with tag "-1", are written into the local tables with id
		// "-1" and flag "I". The table rows then hold the typed customer, worksite or material.
		// Rear values are never hand-typed, so only the front side is handled.
		if (hasFront) {
			if (String.valueOf(spCustomer.getTag()).equals("-1")) {
				log.info("Manually inserted customer: " + spCustomer.getText().toString());
				
				SQLiteStatement statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("REPLACE INTO kpn_omatAsiakkaat VALUES "+
						" (?, ?, '', '', '', '', ?)");
				statement.bindString(1,"-1");
				statement.bindString(2,spCustomer.getText().toString());
				statement.bindString(3,"I");
				statement.execute();
			}
			
			if (String.valueOf(spWorksite.getTag()).equals("-1")) {
				log.info("Manually inserted worksite: " + spWorksite.getText().toString());

				// Any earlier "-1" worksite row is deleted before the new one is written, so the
				// table keeps one hand-typed worksite at most.
				AppGlobals.Database(getApplicationContext()).getDatabase().execSQL("DELETE FROM kpn_tyonumerot WHERE id=?", new String[]{"-1"});
				SQLiteStatement statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("REPLACE INTO kpn_tyonumerot VALUES "+
						" (?, 0, 0, ?, ?, '', '','','','','','','','','',?,'','',?)");
				statement.bindString(1,"-1");
				statement.bindString(2,"-1");
				statement.bindString(3,spWorksite.getText().toString());
				statement.bindString(4,"I");		
				// Links the typed worksite to the customer tag, which is itself "-1" when the
				// customer was also typed by hand.
				statement.bindString(5,String.valueOf(spCustomer.getTag()));		
				statement.execute();
			}
			
			if (String.valueOf(spLaatuFront.getTag()).equals("-1")) {
				log.info("Manually inserted mass: " + spLaatuFront.getText().toString());
				
				SQLiteStatement statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("REPLACE INTO kpn_omatTuotteet VALUES "+
						" (?, ?, ?)");
				statement.bindString(1,"-1");
				statement.bindString(2,spLaatuFront.getText().toString());
				statement.bindString(3,"I");
				statement.execute();
				
				// Removes any earlier price row for product "-1", then adds one tying the current
				// worksite tag to that product.
				AppGlobals.Database(getApplicationContext()).getDatabase().execSQL("DELETE FROM kpn_product_tprice WHERE product_id=?", new String[]{"-1"});

				SQLiteStatement statement2 = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("REPLACE INTO kpn_product_tprice VALUES "+
						" (?, ?, ?, ?, '')");
				statement2.bindString(1,"1");
				statement2.bindString(2,String.valueOf(spWorksite.getTag()));
				statement2.bindString(3,"-1");
				statement2.bindString(4,"I");
				statement2.execute();
			}
		}
		
		// Save all values to prefs
		editor.putInt(PREFS_PREV_CARTYPE, carType.ordinal());
		editor.putInt(PREFS_DEFAULT_CARTYPE, carType.ordinal());
		editor.putString(PREFS_PREV_CUSTOMER, String.valueOf(spCustomer.getTag()));
		editor.putString(PREFS_PREV_CUSTOMER_TEXT, spCustomer.getText().toString());
		editor.putString(PREFS_PREV_CUSTOMER_REAR, String.valueOf(spCustomerRear.getTag()));
		editor.putString(PREFS_PREV_CUSTOMER_TEXT_REAR, spCustomerRear.getText().toString());
		editor.putString(PREFS_PREV_WORKSITE, String.valueOf(spWorksite.getTag()));
		editor.putString(PREFS_PREV_WORKSITE_TEXT, spWorksite.getText().toString());
		editor.putString(PREFS_PREV_WORKSITE_REAR, String.valueOf(spWorksiteRear.getTag()));
		editor.putString(PREFS_PREV_WORKSITE_TEXT_REAR, spWorksiteRear.getText().toString());
		editor.putString(PREFS_PREV_LAATU_FRONT, String.valueOf(spLaatuFront.getTag()));
		editor.putString(PREFS_PREV_LAATU_FRONT_TEXT, spLaatuFront.getText().toString());		
		editor.putString(PREFS_PREV_LAATU_REAR, String.valueOf(spLaatuRear.getTag()));
		editor.putString(PREFS_PREV_LAATU_REAR_TEXT, spLaatuRear.getText().toString());
		editor.putString(PREFS_PREV_AMOUNT_FRONT, cargoAmountFront.getText().toString());
		editor.putString(PREFS_PREV_AMOUNT_REAR, cargoAmountRear.getText().toString());
		editor.putString(PREFS_PREV_COMMENT, ((EditText) findViewById(R.id.kpn_prefill_comment)).getText().toString());
		editor.putString(PREFS_PREV_CARGOUNIT_FRONT, cargoUnitTVFront.getText().toString());
		editor.putString(PREFS_PREV_CARGOUNIT_REAR, cargoUnitTVRear.getText().toString());
		editor.putString(PREFS_PREV_MONTTU_FRONT, String.valueOf(spMonttu.getTag()));
		editor.putString(PREFS_PREV_MONTTU_REAR, String.valueOf(spMonttuRear.getTag()));		
		editor.putString(PREFS_PREV_MONTTU_FRONT_TEXT, String.valueOf(spMonttu.getText().toString()));
		editor.putString(PREFS_PREV_MONTTU_REAR_TEXT, String.valueOf(spMonttuRear.getText().toString()));

		// commit() writes synchronously, so the values are on disk before the send and finish
		// below.
		editor.commit();
		
		// Two loads produce two cargobooks, one per side, each with the other side's amount set to
		// 0. Their ids go into a single ApeTripData.
		if (hasFront && hasRear) {
			try {
				ApeCargobook cargobookFront = new ApeCargobook(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
				ApeCargobook cargobookRear=  new ApeCargobook(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
				
				ApeTripData tripData = new ApeTripData(cargobookFront.cargobookId, cargobookRear.cargobookId, cargobookFront.cargobookAcceptTime, ApeLocationService.totalDistance, 
						AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId, Integer.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID),
						getIntent().getIntExtra("travelType", 1));

	    		//Trip start data 
				tripData.tripStartTime = tripStartTime;
	    		tripData.tripStartKilometers = tripStartKilometers;
				
				cargobookFront.customerId = String.valueOf(spCustomer.getTag());
				// The amounts already passed isAmountInvalid, so they parse as numbers here. A
				// non-numeric tag in the Long.valueOf calls below would throw and be reported by
				// the catch.
				cargobookFront.cargoAmountFront = Double.valueOf(cargoAmountFront.getText().toString());
				cargobookFront.cargoAmountRear = 0d;
				cargobookFront.tyonumeroId = String.valueOf(spWorksite.getTag());
				// A hand-typed material has tag "-1", so materiaaliId becomes -1, matching the row
				// written above.
				cargobookFront.materiaaliId = Long.valueOf(String.valueOf(spLaatuFront.getTag()));
				cargobookFront.materiaaliNimi = spLaatuFront.getText().toString();
				cargobookFront.cargomassType = cargoUnitTVFront.getText().toString();
				cargobookFront.monttuId = String.valueOf(spMonttu.getTag());

				cargobookRear.customerId = String.valueOf(spCustomerRear.getTag());
				cargobookRear.cargoAmountFront = 0d;
				cargobookRear.cargoAmountRear = Double.valueOf(cargoAmountRear.getText().toString());
				cargobookRear.tyonumeroId = String.valueOf(spWorksiteRear.getTag());
				cargobookRear.materiaaliId = Long.valueOf(String.valueOf(spLaatuRear.getTag()));
				cargobookRear.materiaaliNimi = spLaatuRear.getText().toString();
				cargobookRear.cargomassType = cargoUnitTVRear.getText().toString();
				cargobookRear.monttuId = String.valueOf(spMonttuRear.getTag());

				// The front cargobook is sent first, then the rear. If the rear send throws, the
				// front one has already gone.
				AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(cargobookFront);
				AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(cargobookRear);
				
				tripData.comment = ((EditText) findViewById(R.id.kpn_prefill_comment)).getText().toString();
				
				tripData.customerId = String.valueOf(spCustomer.getTag());
				tripData.customerName = spCustomer.getText().toString();
				
				tripData.customerIdRear = String.valueOf(spCustomerRear.getTag());
				tripData.customerNameRear = spCustomerRear.getText().toString();

				tripData.carType = carType;

				tripData.cargomassType = cargobookFront.cargomassType;
				tripData.cargomassTypeRear = cargoUnitTVRear.getText().toString();
				
				tripData.massAmountFront = cargobookFront.cargoAmountFront;
				tripData.massAmountRear = cargobookRear.cargoAmountRear;	

				tripData.materiaaliId = cargobookFront.materiaaliId;		
				tripData.materiaaliIdVaunu = cargobookRear.materiaaliId;
				
				tripData.tyonumeroId = cargobookFront.tyonumeroId;
				tripData.tyonumeroName = spWorksite.getText().toString();
				
				tripData.tyonumeroIdRear = cargobookRear.tyonumeroId;
				tripData.tyonumeroNameRear = spWorksiteRear.getText().toString();
						
		    	
				// Seconds from opening the form until now, truncated. For example, a difference of
				// 150 500 ms gives 150.
				tripData.loadingDuration = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - tripData.tripStartTime.getTime());
				// Distance covered while the form was open, taken from the start snapshot.
				tripData.loadingKilometers = ApeLocationService.totalDistance - tripData.tripStartKilometers;
		    	
				tripData.materialNameFront = cargobookFront.materiaaliNimi;
				tripData.materialNameRear  = cargobookRear.materiaaliNimi;
				tripData.frontCargo = hasFront;
				tripData.rearCargo = hasRear;
				// 2 when both sides are loaded. The single-load path below sets 1.
				tripData.kuormamaara = 2d;

				//Monttu in use
				tripData.monttuId = cargobookFront.monttuId;
				tripData.monttuIdRear = cargobookRear.monttuId;
				tripData.monttuName = spMonttu.getText().toString();
				tripData.monttuNameRear = spMonttuRear.getText().toString();
		    	
	        	log.debug("Started cargo drive");
	        	
	        	log.debug(tripData.toString());

	        	// Reached only if nothing above threw. On an exception the form stays open and
	        	// shows the message.
	        	finish();
			} catch (Exception e) {
				log.error("Error starting cargo drive: " + e.getMessage());
				ApeAndroid.showDialogOk(getString(R.string.error_title), e.getMessage(), KPNPreFillActivity.this);
			}
		}
		else {
			// Exactly one side is loaded here, because the both-false case returned earlier. The
			// else branches below therefore always mean a rear-only load.
			try {
				
				if (cargoBook == null){
					cargoBook = new ApeCargobook(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
					Log.d("testiii","created new cargobook");
				} else {
					Log.d("testiii","using sent cargobook");
				}
				// The single cargobook id goes into the front or rear trip slot, depending on
				// which side is loaded. The other slot gets null.
				ApeTripData tripData = new ApeTripData(hasFront ? cargoBook.cargobookId : null, hasRear ? cargoBook.cargobookId : null, 
						cargoBook.cargobookAcceptTime, ApeLocationService.totalDistance, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().ShortUserId, Integer.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().YID),
						getIntent().getIntExtra("travelType", 1));

	    		//Trip start data 
				tripData.tripStartTime = tripStartTime;
	    		tripData.tripStartKilometers = tripStartKilometers;
				
	    		if (hasFront) {
					cargoBook.customerId = String.valueOf(spCustomer.getTag());
					cargoBook.cargoAmountFront = Double.valueOf(cargoAmountFront.getText().toString());
					cargoBook.cargoAmountRear = 0d; 
					cargoBook.tyonumeroId = String.valueOf(spWorksite.getTag());
					cargoBook.materiaaliId = Long.valueOf(String.valueOf(spLaatuFront.getTag()));
					cargoBook.materiaaliNimi = spLaatuFront.getText().toString();
		
					cargoBook.cargomassType = cargoUnitTVFront.getText().toString();
					
					cargoBook.monttuId = String.valueOf(spMonttu.getTag());
					
	    		} else {
					// Rear-only load: the rear fields fill the cargobook, and the front amount is
					// 0.
					cargoBook.customerId = String.valueOf(spCustomerRear.getTag());
					cargoBook.cargoAmountFront = 0d;
					cargoBook.cargoAmountRear = Double.valueOf(cargoAmountRear.getText().toString());
					cargoBook.tyonumeroId = String.valueOf(spWorksiteRear.getTag());
					cargoBook.materiaaliId = Long.valueOf(String.valueOf(spLaatuRear.getTag()));
					cargoBook.materiaaliNimi = spLaatuRear.getText().toString();		
					cargoBook.cargomassType = cargoUnitTVRear.getText().toString();
					cargoBook.monttuId = String.valueOf(spMonttuRear.getTag());

	    		}

				// The cargobook is sent before tripData is filled in, so a later failure in this
				// block comes after the send.
				AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(cargoBook);
				
				// The unused side gets placeholder ids of "0", empty names and amount 0. The used
				// side is copied from the cargobook just sent.
				if (hasFront) {
					tripData.customerName = spCustomer.getText().toString();
					tripData.customerNameRear = "";		
					tripData.customerId = cargoBook.customerId;
					tripData.customerIdRear = "0";
					
					tripData.massAmountFront = cargoBook.cargoAmountFront;
					tripData.massAmountRear = 0d;
					
					tripData.materiaaliId = cargoBook.materiaaliId;			
					tripData.materiaaliIdVaunu = 0L;
					
					tripData.materialNameFront = cargoBook.materiaaliNimi;
					tripData.materialNameRear = "";
					
					tripData.tyonumeroId = cargoBook.tyonumeroId;
					tripData.tyonumeroIdRear = "0";
					
					tripData.cargomassType = cargoBook.cargomassType;		
					tripData.cargomassTypeRear = "";		

					tripData.tyonumeroName = spWorksite.getText().toString();
					tripData.tyonumeroNameRear = "";
					
					//Monttu
					tripData.monttuId = cargoBook.monttuId;
					tripData.monttuIdRear = "0";
					tripData.monttuName = spMonttu.getText().toString();
					tripData.monttuNameRear = "";
					
				} else {
					tripData.customerNameRear = spCustomerRear.getText().toString();
					tripData.customerName = "";
					tripData.customerIdRear = cargoBook.customerId;
					tripData.customerId = "0";
					
					tripData.massAmountRear = cargoBook.cargoAmountRear;
					tripData.massAmountFront = 0d;
					
					tripData.materiaaliIdVaunu = cargoBook.materiaaliId;		
					tripData.materiaaliId = 0l;
					
					tripData.materialNameRear = cargoBook.materiaaliNimi;
					tripData.materialNameFront = "";

					tripData.tyonumeroIdRear = cargoBook.tyonumeroId;
					tripData.tyonumeroId = "0";
					
					tripData.cargomassTypeRear = cargoBook.cargomassType;		
					tripData.cargomassType = "";		

					tripData.tyonumeroNameRear = spWorksiteRear.getText().toString();
					tripData.tyonumeroName = "";		
					
					tripData.monttuIdRear = cargoBook.monttuId;
					tripData.monttuName = "";
					tripData.monttuNameRear = spMonttuRear.getText().toString();
					tripData.monttuId = "0";
		    		
				}
				
				tripData.comment = ((EditText) findViewById(R.id.kpn_prefill_comment)).getText().toString();
				
				tripData.carType = carType;
				
				tripData.loadingDuration = TimeUnit.MILLISECONDS.toSeconds(new Date().getTime() - tripData.tripStartTime.getTime());
				tripData.loadingKilometers = ApeLocationService.totalDistance - tripData.tripStartKilometers;
		    	
				// One load on this path, compared with 2 in the two-cargobook branch.
				tripData.kuormamaara = 1d;
				tripData.frontCargo = hasFront;
				tripData.rearCargo = hasRear;
				
				// Carries the orderId from the cargobook, which can come from the intent.
				tripData.orderId = cargoBook.orderId; 
		    	
	        	log.debug("Started cargo drive");
	        	
	        	log.debug(tripData.toString());

	        	finish();
			} catch (Exception e2) {
				ApeAndroid.showDialogOk(getString(R.string.error_title), e2.getMessage(), KPNPreFillActivity.this);
			}
			
			
		}
		
	}
		
	/**
	 * Asks the comm layer to create a customer from the typed name. The reply handler must be
	 * registered before addNewCustomer is called so that the reply can find it. A result of "1"
	 * shows success, requests a data update and rebinds the lists, and "0" shows an error.
	 */
	public void onNewCustomerClicked(View view) {
		final Dialog dialog = new Dialog(KPNPreFillActivity.this);
		dialog.setTitle(R.string.add_new_customer);
		dialog.setContentView(R.layout.kpn_dialog_new_customer);
				
		final EditText customerName = (EditText) dialog.findViewById(R.id.kpn_new_customer_name_value);
		
		dialog.findViewById(R.id.kpn_new_customer_cancel).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.cancel();				
			}
		});		

		dialog.findViewById(R.id.kpn_new_customer_ok).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				AppGlobals.Comm(getApplicationContext()).setKPNNewCustomerHandler(new IApeCommHandler() {			
					@Override
					public void handleKPNNewCustomer(final String result) {
						// The UI work is posted to the main thread, so dialogs and views are
						// touched there whichever thread delivers the result.
						KPNPreFillActivity.this.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								// Only "0" and "1" are handled. Any other result produces no
								// message.
								if (result.equals("0")) {
									ApeAndroid.showDialogOk(getString(R.string.creating_new_customer), getString(R.string.creating_new_customer_error), KPNPreFillActivity.this);
									log.debug("Error creating new customer.");
								} else if (result.equals("1")) {
									ApeAndroid.showDialogOk(getString(R.string.creating_new_customer), getString(R.string.creating_new_customer_success), KPNPreFillActivity.this);
									log.debug("New customer created");
									try {
										// Asks for an update since the last stored timestamp so
										// that the new customer can appear in the lists rebound on
										// the next line.
										AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(false, AppGlobals.Database(getApplicationContext()).getLastUpdateTimestamp());
									} catch (ApeCommException e) {
										e.printStackTrace();
									}
									populateSelectionLists();
								}
							}
						});
					}
				});
				
				try {
					AppGlobals.Comm(getApplicationContext()).addNewCustomer(customerName.getText().toString());
					// The dialog closes only if the request was accepted without an exception. On
					// failure it stays open and the trace is only printed.
					dialog.dismiss();
				} catch (ApeCommException e) {
					e.printStackTrace();
				}
			}
		});

	    dialog.show();
	}
	
	/**
	 * Dialog for creating a worksite under a customer picked inside the dialog. A customer and a
	 * non-blank name are required, while the number is sent unchecked. The reply is handled like a
	 * new customer and, on "1", refreshes the data and the lists.
	 */
	public void onNewWorksiteClicked(View view) {
		final Dialog dialog = new Dialog(KPNPreFillActivity.this);
		dialog.setTitle(R.string.add_new_worksite);
		dialog.setContentView(R.layout.kpn_dialog_new_worksite);

		final TextView spCustomerName = (TextView) dialog.findViewById(R.id.kpn_new_worksite_customername_value);
		final EditText worksiteName    = (EditText) dialog.findViewById(R.id.kpn_new_worksite_name_value);
		final EditText worksiteNumber  = (EditText) dialog.findViewById(R.id.kpn_new_worksite_number_value);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
	    // The no-op listener is enough here because the OK handler reads the selected customer id
	    // straight from the view's tag.
	    bindCustomerListView(spCustomerName, new ISQLiteSelectionListener() {
			
			@Override
			public void itemSelected(TextView selectedView, String selectedItem, String selectedId) {
			}
		});
		
		dialog.findViewById(R.id.kpn_new_worksite_cancel).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				dialog.cancel();				
			}
		});		

		dialog.findViewById(R.id.kpn_new_worksite_ok).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				// The customer tag stays null until a customer is picked in the dialog's own list,
				// which is separate from the main form.
				if (spCustomerName.getTag() == null) {
					KPNPreFillActivity.this.runOnUiThread(new Runnable() {							
						@Override
						public void run() {
							ApeAndroid.showDialogOk(getString(R.string.error_title), "Aseta asiakas!", KPNPreFillActivity.this);
						}
					});
					return;
				}
				if (worksiteName.getText().toString().trim().isEmpty()) {
					KPNPreFillActivity.this.runOnUiThread(new Runnable() {							
						@Override
						public void run() {
							ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.new_worksite_name_empty), KPNPreFillActivity.this);
						}
					});
					return;
				}
				

				
				AppGlobals.Comm(getApplicationContext()).setKPNNewWorksiteHandler(new IApeCommHandler() {
					
					@Override
					public void handleKPNNewWorksite(final String result) {
						KPNPreFillActivity.this.runOnUiThread(new Runnable() {							
							@Override
							public void run() {
								if (result.equals("0")) {
									ApeAndroid.showDialogOk(getString(R.string.creating_new_worksite), getString(R.string.creating_new_worksite_error), KPNPreFillActivity.this);
									log.debug("Error creating new worksite.");
								} else if (result.equals("1")) {
									ApeAndroid.showDialogOk(getString(R.string.creating_new_worksite), getString(R.string.creating_new_worksite_success), KPNPreFillActivity.this);
									log.debug("New worksite created.");
									try {
										AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(false, AppGlobals.Database(getApplicationContext()).getLastUpdateTimestamp());
									} catch (ApeCommException e) {
										e.printStackTrace();
									}
									populateSelectionLists();									
								}
							}
						});
						
					}
				});
				
				try {
					// The customer is sent as the text of its tag, which the check above
					// guarantees is not null.
					AppGlobals.Comm(getApplicationContext()).addNewWorksite(worksiteName.getText().toString(), worksiteNumber.getText().toString(), String.valueOf(spCustomerName.getTag()));
					dialog.dismiss();
				} catch (ApeCommException e) {
					e.printStackTrace();
				}
			}
		});

	    dialog.show();	
		
		
	}

	/**
	 * Builds one row per car type. Choosing a row sets carType, updates the rear option and image,
	 * and stores its index as the default type for the next onCreate.
	 */
	public void showCarTypeDialog(View view) {
		final Dialog dialog = new Dialog(KPNPreFillActivity.this);
		dialog.setTitle(getString(R.string.car_type));
		dialog.setContentView(R.layout.kpn_cartype_dialog);
		
		TableLayout tl = (TableLayout) dialog.findViewById(R.id.kpn_cartype_dialog_table);
		
		for (int i = 0; i < carTypes.length; i++) {
			TableRow tr = (TableRow) LayoutInflater.from(this).inflate(R.layout.kpn_cartype_table_row, null);
			final ImageButton ib = (ImageButton) tr.findViewById(R.id.kpn_cartype_row_image);
			// The button id holds the index of its car type
			ib.setId(i);
			ib.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads back the index stored in the button id. Because carTypes is
					// CarType.values(), that index is also the ordinal saved by onBeginTrip.
					carType = carTypes[ib.getId()];
					setCarTypeLayout();
					// Saves only the default car type. PREFS_PREV_CARTYPE changes only when a trip
					// is started.
					editor.putInt(PREFS_DEFAULT_CARTYPE, ib.getId());
					editor.commit();
					dialog.dismiss();
			}});
			TextView tv = (TextView) tr.findViewById(R.id.kpn_cartype_row_text);
			ib.setImageResource(getApplicationContext().getResources().getIdentifier(carTypes[i].imageResource, "drawable", getApplicationContext().getPackageName()));
			tv.setText(carTypes[i].displayName);
			tl.addView(tr);			
		}
		
	    dialog.show();
	}

	public void close(View v) {
		finish();
	}

	/**
	 * An amount is valid only when it parses as a float greater than 0.01. For example, "0.01" is
	 * rejected and "0.02" accepted. "abc" and "5,5" throw NumberFormatException and count as
	 * invalid. Float.valueOf ignores surrounding spaces, so " 3 " is accepted.
	 */
	private boolean isAmountInvalid(String text) {
		try {
			return text.trim().isEmpty() || Float.valueOf(text) <= 0.01;
		} catch (NumberFormatException e) {
			return true;
		}
	}
	
	/**
	 * Restores the values saved by the last onBeginTrip. Each saved "null" tag is reset to a real
	 * null so that the completeness checks work. Any exception is only logged, which can leave the
	 * form partly restored.
	 */
	public void loadPrevInfo(View view) {
		try { 			
			// The saved ordinal indexes carTypes. When nothing is saved, index 0 is used.
			carType = carTypes[prefs.getInt(PREFS_PREV_CARTYPE, 0)];
			setCarTypeLayout();
			spCustomer.setTag(prefs.getString(PREFS_PREV_CUSTOMER, null));
			// String.valueOf turns both a missing tag and the saved text "null" into "null", and
			// either becomes a real null here.
			if (String.valueOf(spCustomer.getTag()).equals("null"))
				spCustomer.setTag(null);
			spCustomer.setText(prefs.getString(PREFS_PREV_CUSTOMER_TEXT, ""));
			spCustomerRear.setTag(prefs.getString(PREFS_PREV_CUSTOMER_REAR, null));
			if (String.valueOf(spCustomerRear.getTag()).equals("null"))
				spCustomerRear.setTag(null);
			spCustomerRear.setText(prefs.getString(PREFS_PREV_CUSTOMER_TEXT_REAR, ""));
			spWorksite.setTag(prefs.getString(PREFS_PREV_WORKSITE, null));
			if (String.valueOf(spWorksite.getTag()).equals("null"))
				spWorksite.setTag(null);
			spWorksite.setText(prefs.getString(PREFS_PREV_WORKSITE_TEXT, ""));
			spWorksiteRear.setTag(prefs.getString(PREFS_PREV_WORKSITE_REAR, null));
			if (String.valueOf(spWorksiteRear.getTag()).equals("null"))
				spWorksiteRear.setTag(null);
			spWorksiteRear.setText(prefs.getString(PREFS_PREV_WORKSITE_TEXT_REAR, ""));	
			spLaatuFront.setTag(prefs.getString(PREFS_PREV_LAATU_FRONT, null));
			spLaatuFront.setText(prefs.getString(PREFS_PREV_LAATU_FRONT_TEXT, ""));	
			
			spLaatuRear.setTag(prefs.getString(PREFS_PREV_LAATU_REAR, null));
			// Both laatu tags are checked here, after both have been set. Only the checks need to
			// come before the next use.
			if (String.valueOf(spLaatuFront.getTag()).equals("null"))
				spLaatuFront.setTag(null);
			
			if (String.valueOf(spLaatuRear.getTag()).equals("null"))
				spLaatuRear.setTag(null);
			
			spLaatuRear.setText(prefs.getString(PREFS_PREV_LAATU_REAR_TEXT, ""));	
			cargoAmountFront.setText(prefs.getString(PREFS_PREV_AMOUNT_FRONT, ""));
			cargoAmountRear.setText(prefs.getString(PREFS_PREV_AMOUNT_REAR, ""));		
			commentField.setText(prefs.getString(PREFS_PREV_COMMENT, ""));
			cargoUnitTVFront.setText(prefs.getString(PREFS_PREV_CARGOUNIT_FRONT, "tn"));
			// The unit is recovered from the restored label text, with the current unit passed as
			// the second argument.
			cargoUnitFront = CargoUnit.fromText(cargoUnitTVFront.getText().toString(), cargoUnitFront);
			cargoUnitTVRear.setText(prefs.getString(PREFS_PREV_CARGOUNIT_REAR, "tn"));	
			
			cargoUnitRear = CargoUnit.fromText(cargoUnitTVRear.getText().toString(), cargoUnitRear);
			spMonttu.setTag(prefs.getString(PREFS_PREV_MONTTU_FRONT, null));
			spMonttu.setText(prefs.getString(PREFS_PREV_MONTTU_FRONT_TEXT, ""));
			if (String.valueOf(spMonttu.getTag()).equals("null"))
				spMonttu.setTag(null);
			
			spMonttuRear.setTag(prefs.getString(PREFS_PREV_MONTTU_REAR, null));
			spMonttuRear.setText(prefs.getString(PREFS_PREV_MONTTU_REAR_TEXT, ""));	
			if (String.valueOf(spMonttuRear.getTag()).equals("null"))
				spMonttuRear.setTag(null);

		} catch (Exception e) {
			// Only the message is logged. Fields set before the failure keep their restored
			// values.
			log.error("Error setting prev data: " + e.getMessage());
		}
		
	}
}
