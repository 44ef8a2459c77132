/*
 * Lets the user change the customer, worksite and driver comment of an existing cargobook received
 * as the "cargobook" intent extra. onCreate shows the names passed as e1 and e2 and keeps the
 * matching ids in the views' tags, which the selection lists inherited from
 * SQLiteSelectBaseActivity update. onSaveClicked copies the tags into the cargobook, sends it with
 * AppGlobals.Comm and rewrites the local kpn_saved_cargobooks and orderRow rows. It returns the
 * edited cargobook as the activity result once the user dismisses the confirmation.
 */
package fi.dallatra.ape.kpn;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;

import org.apache.log4j.Logger;

public class KPNEditCargobookActivity extends SQLiteSelectBaseActivity {

	/**
	 * spCustomer and spWorksite show names as text and carry the selected ids in their tags; a
	 * null tag means nothing is selected.
	 */
	private TextView spCustomer, spWorksite, commentField;
	private EditText commentDriver;
	private ProgressDialog progress;
	private SQLiteStatement statement, statementOrder;
	private Logger log;
	private ApeCargobook cb;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_kpn_editcargobook);

		Intent intent = getIntent();

		progress = new ProgressDialog(this);
		progress.setMessage(getString(R.string.wait_a_moment));
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setCancelable(false);

		String customerName = intent.getStringExtra("e1");
		String worksiteName = intent.getStringExtra("e2");
		cb = (ApeCargobook)intent.getSerializableExtra("cargobook");

		log = Logger.getLogger("KPNEditCargobook");

		spCustomer = (TextView)findViewById(R.id.kpn_cargobook_customer_value);
		spWorksite = (TextView)findViewById(R.id.kpn_cargobook_worksite_value);
		commentField = (TextView)findViewById(R.id.kpn_cargobook_comment);
		commentDriver = (EditText)findViewById(R.id.kpn_cargobook_comment_driver);

		spCustomer.setText(customerName);
		spWorksite.setText(worksiteName);

		// Seeding the tags from the cargobook lets the user save without reselecting anything.
		spCustomer.setTag(cb.customerId);
		spWorksite.setTag(cb.tyonumeroId);

		commentField.setText(cb.comment);
		commentDriver.setText(cb.commentDriver);

		populateSelectionLists();

		// The office comment is shown read-only; a tap only explains that it cannot be edited.
		commentField.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				Toast.makeText(KPNEditCargobookActivity.this, getString(R.string.comment_field_not_editable), Toast.LENGTH_SHORT).show();
			}
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

	}


	protected void populateSelectionLists() {
		bindCustomerListView(spCustomer, new ISQLiteSelectionListener() {
			// Choosing a different customer clears the worksite selection and reloads the worksite
			// list for that customer, so Save stays blocked until a worksite of the new customer
			// is picked.
			@Override public void itemSelected(TextView view, String id, String name) {
				Log.d("testiii", "id: "+id);
				spWorksite.setTag(null);
				spWorksite.setText("");
				bindWorksiteListView(spWorksite, id);
			}
		});

		bindWorksiteListView(spWorksite, cb.customerId);
	}




	public void onSaveClicked(View view) {

		// Both ids must be present; otherwise nothing is changed and an error dialog is shown.
		if (spCustomer.getTag() != null && spWorksite.getTag() != null) {

			cb.customerId = String.valueOf(spCustomer.getTag());
			cb.tyonumeroId = String.valueOf(spWorksite.getTag());
			cb.commentDriver = commentDriver.getText().toString();
			cb.tyomaaNimi = spWorksite.getText().toString();

			log.info("Saving cargobook - customerId: " + cb.customerId + ", worksiteId: " + cb.tyonumeroId + ", massId: " + cb.materiaaliId + ", mONTTU: " + cb.monttuId + " " + cb.materiaaliNimi + " " + cb.carRegNumber);
			// The edited cargobook is sent through AppGlobals.Comm before the local tables are
			// updated.
			AppGlobals.Comm(this.getApplicationContext()).updateCargobook(cb);

			log.info("Saving cargobook - customerId: " + cb.customerId + ", worksiteId: " + cb.tyonumeroId + ", massId: " + cb.materiaaliId);

			// Now update database
			statement = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement(
					"UPDATE kpn_saved_cargobooks SET customer_id = ?, customer_name = ?, worksite_id = ?,"
							+ " worksite_name = ?, comment_driver = ? WHERE cargobook_id = ?");

			// Parameters follow the placeholder order: customer id and name, worksite id and name,
			// driver comment, then the cargobook id as the row key.
			statement.bindString(1, String.valueOf(spCustomer.getTag()));
			statement.bindString(2, String.valueOf(spCustomer.getText().toString()));
			statement.bindString(3, String.valueOf(spWorksite.getTag()));
			statement.bindString(4, String.valueOf(spWorksite.getText().toString()));
			statement.bindString(5, String.valueOf(commentDriver.getText().toString()));
			statement.bindString(6, cb.cargobookId);

			statement.execute();
			statement.close();

			Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId = ?", new String[] { cb.orderId });

			// orderRow is only updated when a row with this order id exists locally; the remote
			// updateOrder call below is made either way.
			if (cursor.getCount() > 0) {
				statementOrder = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("UPDATE orderRow SET rowWorksiteId=?, rowWorksiteName=?, rowNote=?, rowCustomer=?, rowCustomerName=? WHERE rowOrderId=?");

				statementOrder.bindString(1, String.valueOf(spWorksite.getTag()));
				statementOrder.bindString(2, spWorksite.getText().toString());
				// rowNote receives the read-only office comment, not the driver comment.
				statementOrder.bindString(3, commentField.getText().toString());
				statementOrder.bindString(4, String.valueOf(spCustomer.getTag()));
				statementOrder.bindString(5, spCustomer.getText().toString());

				statementOrder.bindString(6, cb.orderId);

				statementOrder.execute();
				statementOrder.close();
			}

			cursor.close();

			AppGlobals.Comm(getApplicationContext()).updateOrder(cb.orderId, String.valueOf(spCustomer.getTag()), String.valueOf(spWorksite.getTag()), cb.commentDriver);

			ApeAndroid.showDialogOk("Kuormakirjan päivitys", "Päivitys onnistui.", this, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra("customerName", spCustomer.getText().toString());
					intent.putExtra("cargobook", cb);
					// The caller receives the edited cargobook and customer name only after the
					// user confirms the success dialog.
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			});

		} else {
			ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.kpn_prefill_missing_values), this);
		}
	}




	public void close(View v) {
		// Cancelling returns no data, so the caller gets neither the edited cargobook nor a
		// customer name.
		setResult(RESULT_CANCELED);
		finish();
	}



}
