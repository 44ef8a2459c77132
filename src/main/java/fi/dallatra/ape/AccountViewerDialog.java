/*
 * Shows a dialog where the user picks a date range and enters a PIN to request a driver report
 * through the global comm object, or views a shift summary computed locally. show() builds the
 * views, fills both date fields with today and registers a report handler on the comm object. When
 * an XML report arrives, the handler formats it into a receipt formatter kept in a field, which
 * the print button later sends to the printer. Each date field holds display text plus the chosen
 * Date as its view tag, and requests read the tag. Dismissing the dialog clears the handler.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;
import fi.dallatra.ape.shift.ShiftState;
import fi.dallatra.ape.shift.ShiftStatistics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.w3c.dom.Element;

public class AccountViewerDialog {
	private final Context mCtx;
	private Dialog dlg;
	/**
	 * Shared day.month.year format used by both date fields and by the picker adapter.
	 */
	private final SimpleDateFormat sdfDisp;
	private TextView etSDate, etEDate;
	private TextView tvOutput;
	private EditText etPin;

	private DatePickerDialog datePicker = null;
	/**
	 * Last formatted report; stays null until a report arrives, and printing is skipped while it
	 * is null.
	 */
	private MTP40ReceiptFormatter rf = null;
	
	/**
	 * Writes a picked date into its target field both as display text and as the Date tag that
	 * report requests read.
	 */
	public class DatePickActionAdapter implements DatePickerDialog.OnDateSetListener {
		private final TextView tvTarget;

		public DatePickActionAdapter(TextView tvTarget) {			
			this.tvTarget = tvTarget;
		}

		public void onDateSet(DatePicker arg0, int year, int month, int day) {
			// DatePicker passes a zero-based month, which GregorianCalendar also expects, so no
			// adjustment is needed; the time is local midnight.
			GregorianCalendar cal = new GregorianCalendar(year, month, day);
			tvTarget.setText(sdfDisp.format(cal.getTime()));
			tvTarget.setTag(cal.getTime());
		}
	}

	public AccountViewerDialog(Activity act) {
		mCtx = act;
		sdfDisp = new SimpleDateFormat("dd.MM.yyyy");
	}

	public void show() {		
		final GregorianCalendar today = new GregorianCalendar();
		dlg = new Dialog(mCtx);
		dlg.setContentView(R.layout.dialog_accountreport);
		dlg.setTitle(R.string.account_viewer);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Release the report handler so the global comm object no longer refers to
				// this dialog's views.
				AppGlobals.Comm(mCtx).setXmlReportHandler(null);
			}
		});

		tvOutput = (TextView) dlg.findViewById(R.id.accountviewer_tv_output);
		Button btnGetReport = (Button) dlg.findViewById(R.id.accountviewer_getdayreport);
		Button btnShiftReport = (Button) dlg.findViewById(R.id.accountviewer_shiftreport);
		etSDate = (TextView) dlg.findViewById(R.id.accountviewer_startdate);
		etEDate = (TextView) dlg.findViewById(R.id.accountviewer_enddate);
		etPin = (EditText) dlg.findViewById(R.id.accountviewer_userpin);

		etSDate.setText(sdfDisp.format(today.getTime()));
		etEDate.setText(sdfDisp.format(today.getTime()));
		// Default tags carry the current time of day, not midnight, unlike dates chosen through
		// the picker.
		etSDate.setTag(today.getTime());
		etEDate.setTag(today.getTime());

		AppGlobals.Comm(mCtx).setXmlReportHandler(
				new IApeCommHandler() {
					public void handleXmlReport(final Element xmlReportElement) {
						// The report is formatted and shown through a post to the output view, so
						// both happen on that view's UI thread.
						tvOutput.post(new Runnable() {
							public void run() {
								rf = new MTP40ReceiptFormatter();
								rf.loadLineXml(xmlReportElement);				
								tvOutput.setText(rf.toString());			
								
								// Closes the keyboard left open by the PIN field once the result
								// is visible.
								hideKeyboard(etPin);
							}
						});
					}
				});

		btnGetReport.setOnClickListener(
				new OnClickListener() {
					public void onClick(View src) {
						try {
							// An empty PIN throws with the PIN prompt as its message, which the
							// catch shows as a toast, and no request is sent.
							if(etPin.getText().length() == 0)
								throw new Exception(mCtx.getString(R.string.user_pin));
							
							Log.d("AccountViewer", "Fetch driverreport between " + etSDate.getTag() + " - " + etEDate.getTag());
							// The result is not returned here; it arrives later through the
							// registered report handler.
							AppGlobals.Comm(mCtx).GetDriverReport((Date) etSDate.getTag(), (Date) etEDate.getTag(), 
									AppGlobals.Conf.getString("carReg"), etPin.getText().toString());
						} catch (Exception e) {
							Log.e("AccountViewer", "Getting driverreport", e);
							Toast.makeText(mCtx, e.getMessage(), Toast.LENGTH_SHORT).show();
						}
					}
				});
		
		btnShiftReport.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				SimpleDateFormat sdfTime = new SimpleDateFormat("dd.MM HH:mm");
				ShiftState shift = ShiftStatistics.getInstance(mCtx).getShiftInfo();
				Date now = new Date();
				// Elapsed shift time in seconds: the millisecond difference is divided by 1000 as
				// a float, so 90000 ms gives 90.0.
				TimeSpan t = new TimeSpan((float) (now.getTime() - shift.shiftStartTime.getTime())/1000);				
				
				// The formatted string receives, in order, shift start, now, elapsed time, the two
				// factory-area durations and total break time.
				String output = mCtx.getString(R.string.shiftreport_receipt, 
						sdfTime.format(shift.shiftStartTime), sdfTime.format(now), 
						t.toStringDisplay(),
						new TimeSpan(shift.factoryAreaBailToMax).toStringDisplayLong(),
						new TimeSpan(shift.factoryAreaWait).toStringDisplayLong(),
						TimeSpan.FromSeconds(shift.totalBreakTime));
				
				tvOutput.setText(output);
			}
		});

		etSDate.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						// The picker always opens on today's date, not on the date the field
						// currently shows.
						datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(etSDate), today.get(Calendar.YEAR),
								today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
						// Because the picker cannot be cancelled, it closes only through its own
						// buttons.
						datePicker.setCancelable(false);
						datePicker.setTitle(R.string.choose_start_date);
						datePicker.show();
					}
				});

		etEDate.setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(etEDate), today.get(Calendar.YEAR),
								today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
						datePicker.setCancelable(false);
						datePicker.setTitle(R.string.choose_end_date);
						datePicker.show();
					}
				});

		dlg.findViewById(R.id.accountviewer_printbtn).setOnClickListener(
				new OnClickListener() {
					public void onClick(View v) {
						try {
							// Prints the most recent report; any exception is reported to the user
							// as printer not attached.
							if(rf != null)
								rf.sendToPrinter(AppGlobals.Printer);
							
						} catch(Exception e) {
							Toast.makeText(mCtx, R.string.printer_not_attached, Toast.LENGTH_SHORT).show();
						}
					}
				});
		
		Button bDismiss = (Button) dlg.findViewById(R.id.accountviewer_dismiss);
		bDismiss.setOnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				dlg.dismiss();		
			}
		});
		
		dlg.show();
	}
	
	/**
	 * Uses the window token of the view that is passed in, so any view in the dialog's window
	 * would work.
	 */
	protected void hideKeyboard(View etPin) {
		InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(etPin.getWindowToken(), 0);		
	}
}
