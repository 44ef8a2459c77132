/*
 * Shows a dialog of driver account reports with four actions: a day report, a local shift summary,
 * a list of closed cargobooks, and an email of cargobooks over a date range. The day report is
 * requested through the global comm object, and its XML reply comes back later through a handler
 * that `show` registers and the dismiss listener clears. That handler stores a receipt formatter
 * in `rf`, which the print button later sends to the printer. Each date field shows text for the
 * user and holds a `Date` in its tag, and `DatePickActionAdapter` keeps the two in step.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.kpn.KPNClosedCargobookActivity;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;
import fi.dallatra.ape.shift.ShiftStateKPN;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Element;

/**
 * Needs an Activity context, because it shows dialogs and starts an activity. Each call to `show`
 * builds a new dialog and rebinds the view fields to it.
 */
public class AccountViewerDialogKPN {

    /**
     * Shared by the initial date texts and by every `DatePickActionAdapter`, so all picked dates
     * use the day.month.year pattern.
     */
    private final SimpleDateFormat sdfDisp; //disp format
    private final Context mCtx;
    /**
     * Holds only the most recently opened picker; each date-field click replaces it.
     */
    private DatePickerDialog datePicker = null;
    private Dialog dlg;
    /**
     * Stays null until the first XML report arrives, and the print button does nothing while it is
     * null.
     */
    private MTP40ReceiptFormatter rf = null;
    private TextView tvOutput;
    private TextView etSDate, etEDate;
    private EditText etPin;
    private Button btnDayReport, closedCargobooks, btnShiftReport, emailCargobooks;
    /**
     * Spinner for the closed-cargobooks request. Success dismisses it and error cancels it, so it
     * is closed on both paths.
     */
    private final ProgressDialog progress;

    /**
     * Prepares only the formatter and the spinner; no views exist until `show` runs.
     */
    public AccountViewerDialogKPN(Activity ctx) {
        mCtx = ctx;
        sdfDisp = new SimpleDateFormat("dd.MM.yyyy");
        progress = new ProgressDialog(mCtx);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage(ctx.getString(R.string.wait_a_moment));
    }

    public void show() {
        // Captured once per `show`. Every date picker in this dialog and in the email dialog opens
        // at this date, not at the field's current value.
        final GregorianCalendar today = new GregorianCalendar();

        dlg = new Dialog(mCtx);
        dlg.setContentView(R.layout.dialog_accountreport);
        dlg.setTitle(R.string.account_viewer);
        ApeUtil.setDialogSizeByScreen(mCtx, dlg, true);
        tvOutput = (TextView) dlg.findViewById(R.id.accountviewer_tv_output);

        btnDayReport = dlg.findViewById(R.id.accountviewer_getdayreport); //send user report request
        btnShiftReport = dlg.findViewById(R.id.accountviewer_shiftreport);
        etSDate = dlg.findViewById(R.id.accountviewer_startdate);
        etEDate = dlg.findViewById(R.id.accountviewer_enddate);

        etPin = (EditText) dlg.findViewById(R.id.accountviewer_userpin);

        etSDate.setText(sdfDisp.format(today.getTime()));
        etEDate.setText(sdfDisp.format(today.getTime()));
        // The day report reads these tags, not the text. They start at the current instant
        // including time of day, while a picked date replaces them with local midnight.
        etSDate.setTag(today.getTime());
        etEDate.setTag(today.getTime());

        closedCargobooks = dlg.findViewById(R.id.accountviewer_closed_cargobooks);
        closedCargobooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progress.show();
                VolleyRequests.getClosedCargobooks(new VolleyRequests.VolleyCallback() {
                    @Override
                    public void onSuccess(JSONArray result) {
                        progress.dismiss();

                        // A second dialog lists the result. The main dialog is dismissed before it
                        // is shown, which also unregisters the XML report handler through the
                        // dismiss listener.
                        final Dialog dialog = new Dialog(mCtx);
                        dialog.setCancelable(true);
                        dialog.setTitle(mCtx.getString(R.string.closed_cargobooks));
                        dialog.setContentView(R.layout.dialog_closed_cargobooks);
                        ApeUtil.setDialogSizeByScreen(mCtx, dialog, true);

                        ListView listView = dialog.findViewById(R.id.closed_orders_listview);
                        ClosedCargobooksAdapter adapter =
                                new ClosedCargobooksAdapter(mCtx, result);
                        listView.setAdapter(adapter);
                        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                dialog.dismiss();
                                Intent intent = new Intent(mCtx, KPNClosedCargobookActivity.class);
                                // The row tag must be a semicolon-joined string with at least six
                                // parts. Parts 6 to 9 are optional and default to "". For example,
                                // "a;b;c;d;e;f" leaves comment, reference and both addresses
                                // empty. `split` drops trailing empty strings, so
                                // "a;b;c;d;e;f;x;;" yields seven parts, and reference and both
                                // addresses fall back to "".
                                String[] cargobookIds = String.valueOf(view.getTag()).split(";");
                                intent.putExtra("cargobookId", cargobookIds[0]);
                                intent.putExtra("customerName", cargobookIds[1]);
                                intent.putExtra("worksiteName", cargobookIds[2]);
                                intent.putExtra("beginning", cargobookIds[3]);
                                intent.putExtra("ending", cargobookIds[4]);
                                intent.putExtra("orderId", cargobookIds[5]);
                                intent.putExtra("comment", (cargobookIds.length > 6 && cargobookIds[6] != null) ? cargobookIds[6] : "");
                                intent.putExtra("reference", (cargobookIds.length > 7 && cargobookIds[7] != null) ? cargobookIds[7] : "");
                                intent.putExtra("deliveryAddress", (cargobookIds.length > 8 && cargobookIds[8] != null) ? cargobookIds[8] : "");
                                intent.putExtra("deliveryAddress2", (cargobookIds.length > 9 && cargobookIds[9] != null) ? cargobookIds[9] : "");

                                mCtx.startActivity(intent);
                            }
                        });
                        dlg.dismiss();
                        dialog.show();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        progress.cancel();
                        ApeAndroid.showDialogOk(mCtx.getString(R.string.error_title),
                                "Virhe tietoja haettaessa!", mCtx);
                    }
                }, mCtx);
            }
        });

        // Replaces any handler already set on the shared comm object. Posting to `tvOutput` moves
        // the view updates onto the UI thread, whatever thread delivers the report.
        AppGlobals.Comm(mCtx).setXmlReportHandler(new IApeCommHandler() {
            @Override
            public void handleXmlReport(final Element xmlReportElement) {
                tvOutput.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each report gets a new formatter, so printing always sends the latest
                        // report shown.
                        rf = new MTP40ReceiptFormatter();
                        rf.loadLineXml(xmlReportElement);
                        tvOutput.setText(rf.toString());
                        hideKeyboard(etPin);
                    }
                });
            }
        });
        // Released on dismiss so the global comm no longer refers to this dialog's views.
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                AppGlobals.Comm(mCtx).setXmlReportHandler(null);
            }
        });

        //wire up
        btnDayReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // An empty PIN throws with the `user_pin` string as its message, and the catch
                    // shows that message as a toast. Any exception from the request is shown the
                    // same way.
                    if (etPin.getText().length() == 0)
                        throw new Exception(mCtx.getString(R.string.user_pin));
                    // The report does not come back from this call; it arrives asynchronously
                    // through the XML handler registered above.
                    AppGlobals.Comm(mCtx).GetDriverReport((Date) etSDate.getTag(), (Date) etEDate.getTag(), AppGlobals.Conf.getString("carReg"),
                            etPin.getText().toString());
                } catch (Exception ex) {
                    Log.e("AccountViewer", "Getting driverreport", ex);
                    Toast.makeText(mCtx, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnShiftReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM HH:mm");
                ShiftStateKPN shiftStateKpn = ShiftStatisticsKPN.getInstance(mCtx).getShiftInfo();
                Date curTime = new Date();
                // Elapsed shift time in seconds as a float. For example, a start 2 h 30 min ago
                // gives 9,000,000 ms / 1000 = 9000.0 s.
                float totalTime = (curTime.getTime() - shiftStateKpn.shiftStartTime.getTime()) / 1000F;
                TimeSpan tsTotal = new TimeSpan(totalTime);
                // Break and wait totals are passed through `TimeSpan.FromSeconds`, while the total
                // uses `toStringDisplay` on the computed span.
                tvOutput.setText(mCtx.getString(R.string.shiftreport_receipt_kpn,
                        sdf.format(shiftStateKpn.shiftStartTime),
                        sdf.format(curTime),
                        tsTotal.toStringDisplay(),
                        TimeSpan.FromSeconds(shiftStateKpn.totalBreakTime),
                        TimeSpan.FromSeconds(shiftStateKpn.totalWait)));
            }
        });

        etSDate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Opens at today's date, not the field's current date. Because it is not
                // cancelable, the back key and outside taps do not close it.
                datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(etSDate), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                datePicker.setCancelable(false);
                datePicker.setTitle(R.string.choose_start_date);
                datePicker.show();
            }
        });
        etEDate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(etEDate), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                datePicker.setCancelable(false);
                datePicker.setTitle(R.string.choose_end_date);
                datePicker.show();
            }
        });

        dlg.findViewById(R.id.accountviewer_printbtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Does nothing until a report has loaded. Any exception while sending is
                    // reported as a printer-not-attached toast.
                    if (rf != null)
                        rf.sendToPrinter(AppGlobals.Printer);
                } catch (Exception ex) {
                    Toast.makeText(mCtx, R.string.printer_not_attached, Toast.LENGTH_SHORT).show();
                }
            }
        });
        ((Button) dlg.findViewById(R.id.accountviewer_dismiss)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });

        emailCargobooks = dlg.findViewById(R.id.accountviewer_cargobooks_email);
        emailCargobooks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new email dialog is built on each click. Its date fields are read back from
                // their text, not from tags.
                final Dialog dialog = new Dialog(mCtx);
                dialog.setContentView(R.layout.dialog_send_cargobooks_email);
                dialog.setTitle(mCtx.getString(R.string.send_cargobooks_by_email));
                dialog.setCancelable(true);

                final TextView startDate = dialog.findViewById(R.id.textView3);
                final TextView endDate = dialog.findViewById(R.id.textView6);
                final Button cancel = dialog.findViewById(R.id.button);
                final Button send = dialog.findViewById(R.id.button2);
                final EditText emailText = dialog.findViewById(R.id.editText);

                // Prefilled from the stored preference, which is overwritten with the entered
                // address once validation passes.
                emailText.setText(AppGlobals.appPrefs.getString("email", ""));
                // After a pick, the adapter rewrites this text using `sdfDisp`'s pattern, and the
                // parse on send must accept that text. A `ParseException` is only printed, and
                // nothing is sent.
                startDate.setText(ApeFormat.dateFormat().format(new Date()));
                endDate.setText(ApeFormat.dateFormat().format(new Date()));
                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.cancel();
                    }
                });
                startDate.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(startDate), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                        datePicker.setCancelable(false);
                        datePicker.setTitle(R.string.choose_start_date);
                        datePicker.show();
                    }
                });
                endDate.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        datePicker = new DatePickerDialog(mCtx, new DatePickActionAdapter(endDate), today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
                        datePicker.setCancelable(false);
                        datePicker.setTitle(R.string.choose_end_date);
                        datePicker.show();
                    }
                });
                send.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // The dialog closes before validation, so any error message appears
                            // with the form already gone.
                            dialog.dismiss();
                            Date dateStart = ApeFormat.dateFormat().parse(startDate.getText().toString());
                            Date dateEnd = ApeFormat.dateFormat().parse(endDate.getText().toString());

                            // Checked in order: start after end, then range length, then empty
                            // email. Only the first failing rule is reported.
                            if (dateStart.getTime() > dateEnd.getTime()) {
                                ApeAndroid.showDialogOk(
                                        mCtx.getString(R.string.error_title),
                                        mCtx.getString(R.string.start_date_greater_than_end),
                                        mCtx
                                );
                            } else if ((dateEnd.getTime() - dateStart.getTime()) / (24 * 60 * 60 * 1000) > 30) {
                                ApeAndroid.showDialogOk(
                                        mCtx.getString(R.string.error_title),
                                        mCtx.getString(R.string.max_interval_30_days),
                                        mCtx
                                );
                            } else {
                                if (emailText.getText().toString().trim().isEmpty()) {
                                    ApeAndroid.showDialogOk(
                                            mCtx.getString(R.string.error_title),
                                            mCtx.getString(R.string.set_email),
                                            mCtx
                                    );
                                } else {
                                    AppGlobals.appPrefs.edit().putString("email", emailText.getText().toString()).apply();
                                    // Dates are sent reformatted with `sqlDateFormat` after
                                    // parsing the displayed text again.
                                    VolleyRequests.sendCargobooksEmail(new VolleyRequests.VolleyCallback() {
                                        @Override
                                        public void onSuccess(JSONArray result) {
                                            // Stays 0 if the array is empty or the first object
                                            // has no integer "count", because the JSONException is
                                            // caught. That case shows the no-cargobooks message.
                                            int count = 0;
                                            try {
                                                count = result.getJSONObject(0).getInt("count");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            if (count == 0) {
                                                ApeAndroid.showDialogOk(
                                                        mCtx.getString(R.string.send_cargobooks_by_email),
                                                        mCtx.getString(R.string.no_cargobooks_to_be_sent),
                                                        mCtx
                                                );
                                            } else {
                                                ApeAndroid.showDialogOk(
                                                        mCtx.getString(R.string.send_cargobooks_by_email),
                                                        mCtx.getString(R.string.no_of_cargobooks_sent, count),
                                                        mCtx
                                                );
                                            }
                                        }

                                        @Override
                                        public void onError(VolleyError error) {
                                            ApeAndroid.showDialogOk(
                                                    mCtx.getString(R.string.error_title),
                                                    mCtx.getString(R.string.error_sending_email),
                                                    mCtx
                                            );
                                            Log.wtf("testiii", "error: " + error.toString());
                                        }
                                    }, mCtx,
                                            emailText.getText().toString(),
                                            ApeFormat.sqlDateFormat().format(ApeFormat.dateFormat().parse(startDate.getText().toString())),
                                            ApeFormat.sqlDateFormat().format(ApeFormat.dateFormat().parse(endDate.getText().toString())));
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                });
                dialog.show();
                hideKeyboard(emailText);
            }
        });

        dlg.show();
    }

    /**
     * Uses the given view's window token, so it works for a view in either dialog. The soft
     * keyboard can be hidden only while that view is attached.
     */
    protected void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) mCtx.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * An inner class, so it can use the outer `sdfDisp`. The same instance writes both the text
     * and the `Date` tag of its target view.
     */
    public class DatePickActionAdapter implements DatePickerDialog.OnDateSetListener {
        private final TextView tvTarget;
        public DatePickActionAdapter(TextView tv) {
            tvTarget = tv;
        }
        @Override public void onDateSet(DatePicker arg0, int year, int month, int day) {
            // The picker's month is zero-based like `GregorianCalendar`'s, so it passes straight
            // through. The time of day is local midnight.
            GregorianCalendar dt = new GregorianCalendar(year, month, day);
            tvTarget.setText(sdfDisp.format(dt.getTime())); // the text
            tvTarget.setTag(dt.getTime()); //the object
        }
    }
}
