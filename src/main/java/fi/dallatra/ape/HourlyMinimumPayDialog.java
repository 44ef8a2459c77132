/*
 * Shows a dialog where the user enters hours and minutes for three time rates on a chosen date,
 * prices each rate as it is typed, and on OK validates the input, sends the total through
 * AppGlobals.Comm's sendTuntitakuuEvent and remembers the entered times per date in private shared
 * preferences. show() builds the views and attaches one TimePriceChangeActionAdapter per rate;
 * each writes its price into the shared prices array. It then preloads any remembered times for
 * today so those watchers recompute the prices. Picking a date through DatePickActionAdapter
 * stores the Date in the date field's tag and reloads that day's remembered times.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.pricecalc.PriceCalculator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * @noinspection ALL
 */
public class HourlyMinimumPayDialog {
	private final Context mCtx;
	private final SimpleDateFormat sdfDisp;
	/**
	 * Price per rate, by index 0 to 2, written by the watchers, summed by the OK handler and
	 * zeroed after a successful send.
	 */
	private final float[] prices = new float[3];
	private final Logger log;
	private final SharedPreferences sharedPreferences;
	private Dialog dlg;
	private DatePickerDialog dp = null;
	private Button btnOk, btnClose;
	private TextView etSDate;
	private EditText etNuppiH, etRekH, etKasH;
	private EditText etNuppiMin, etRekMin, etKasMin;
	private TextView tvNuppi, tvRekka, tvKasetti;

	/**
	 * custom constructor
	 * 
	 * @param ctx
	 *            context
	 */
	public HourlyMinimumPayDialog(Activity ctx) {
		mCtx = ctx;
		// Used both for display and as the preference key, so each calendar day maps to exactly
		// one stored entry.
		sdfDisp = new SimpleDateFormat("dd.MM.yyyy");
		log = Logger.getLogger("HourlyMinimumPayDialog");

		sharedPreferences = ctx.getSharedPreferences("HourlyMinimumPaySP",
				Context.MODE_PRIVATE);
	}

	/**
	 * Needs the edit fields assigned by show() first. The stored value holds seconds per rate
	 * separated by ";", split here into whole hours and leftover minutes: 5400 becomes 1 h and 30
	 * min. A malformed entry is logged and leaves the fields partly filled.
	 */
	private void preloadMemorizedPrefs(final Date sDate) {
		try {
			String dateKey = sdfDisp.format(sDate);
			log.debug("preloadMemorized key: " + dateKey);

			String stEtCol;
			if (sharedPreferences.contains(dateKey)) {
				log.debug("Found memorized: "
						+ sharedPreferences.getString(dateKey, "0;0;0"));
				stEtCol = sharedPreferences.getString(dateKey, "0;0;0");
				String[] sTpl = stEtCol.split(";");

				int nuppiSecs = Integer.parseInt(sTpl[0]);
				int rekkaSecs = Integer.parseInt(sTpl[1]);
				int kasetSecs = Integer.parseInt(sTpl[2]);

				etNuppiH.setText(String.valueOf(nuppiSecs / (60 * 60)));
				etNuppiMin.setText(String
						.valueOf((nuppiSecs % (60 * 60)) / 60));
				etRekH.setText(String.valueOf(rekkaSecs / (60 * 60)));
				etRekMin.setText(String.valueOf((rekkaSecs % (60 * 60)) / 60));
				etKasH.setText(String.valueOf(kasetSecs / (60 * 60)));
				etKasMin.setText(String.valueOf((kasetSecs % (60 * 60)) / 60));

			} else {
				// Setting text fires the attached watchers, which price the empty fields at zero.
				etNuppiH.setText(""); // will make calculator aware
				etNuppiMin.setText("");
				etRekH.setText("");
				etRekMin.setText("");
				etKasH.setText("");
				etKasMin.setText("");
			}

		} catch (Exception ex) {
			log.warn("Something went wrong loading memorized times", ex);
		}
	}

	/**
	 * shows dialog
	 */
	public void show() {
		final GregorianCalendar today = new GregorianCalendar();
		// Fixed when show() runs, three days before that moment and keeping its time of day; the
		// OK handler compares full timestamps against it.
		final GregorianCalendar minDay = new GregorianCalendar();
		minDay.add(Calendar.DAY_OF_MONTH, -3);

		dlg = new Dialog(mCtx);
		dlg.setContentView(R.layout.dialog_hourlyminimumpay);

		dlg.setTitle(R.string.main_hourlyminpay);

		etSDate = dlg.findViewById(R.id.hourlyminpay_startdate);
		// The tag, not the displayed text, is the date the OK handler reads; it starts as the
		// current moment.
		etSDate.setTag(today.getTime());
		etSDate.setText(sdfDisp.format(today.getTime()));

		etNuppiH = dlg.findViewById(R.id.hourlyminpay_hh_n);
		etNuppiMin = dlg.findViewById(R.id.hourlyminpay_min_n);
		etRekH = dlg.findViewById(R.id.hourlyminpay_hh_r);
		etRekMin = dlg.findViewById(R.id.hourlyminpay_min_r);
		etKasH = dlg.findViewById(R.id.hourlyminpay_hh_k);
		etKasMin = dlg.findViewById(R.id.hourlyminpay_min_k);

		tvNuppi = dlg.findViewById(R.id.hourlyminpay_price_n);
		tvRekka = dlg.findViewById(R.id.hourlyminpay_price_r);
		tvKasetti = dlg.findViewById(R.id.hourlyminpay_price_k);

		TextWatcher tw;
		// A flag is set only when its rate lookup succeeded. A failed lookup leaves that pair of
		// fields without a watcher, so its price stays 0.
		final boolean[] rateOk = new boolean[3];

		try {
			// Rate 0 is looked up by the session's axle count; rates 1 and 2 use GetTimeRate with
			// 1 and 2.
			tw = new TimePriceChangeActionAdapter(
					PriceCalculator.getInstance().PriceList()
							.GetRateByAxle("WorkTime0", "KY", AppGlobals
									.Comm(mCtx.getApplicationContext())
									.getSessionInfo().AxleCount), etNuppiH,
					etNuppiMin, tvNuppi, 0);
			etNuppiH.addTextChangedListener(tw);
			etNuppiMin.addTextChangedListener(tw);
			rateOk[0] = true;
		} catch (Exception ex) {
			log.error("GetRateByAxle: " + ex.getMessage());
		}

		try {
			tw = new TimePriceChangeActionAdapter(PriceCalculator.getInstance()
					.PriceList().GetTimeRate("WorkTime", 1, "KY"), etRekH,
					etRekMin, tvRekka, 1);
			etRekH.addTextChangedListener(tw);
			etRekMin.addTextChangedListener(tw);
			rateOk[1] = true;
		} catch (Exception ex) {
			log.error("GetTimeRate: " + ex.getMessage());
		}
		try {
			tw = new TimePriceChangeActionAdapter(PriceCalculator.getInstance()
					.PriceList().GetTimeRate("WorkTime", 2, "KY"), etKasH,
					etKasMin, tvKasetti, 2);
			etKasH.addTextChangedListener(tw);
			etKasMin.addTextChangedListener(tw);
			rateOk[2] = true;
		} catch (Exception ex) {
			log.error("GetTimeRate: " + ex.getMessage());
		}

		// Runs after the watchers are attached, so the preloaded values update prices and labels.
		preloadMemorizedPrefs(today.getTime());

		btnOk = dlg.findViewById(R.id.hourlyminpay_ok);
		btnClose = dlg.findViewById(R.id.hourlyminpay_cancel);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// first do checks
					Date sDate = (Date) etSDate.getTag();
					Log.d("HMP", "minDay: " + minDay.getTime());
					// An older date is rejected; the message reaches the user through the catch
					// below.
					if (sDate.before(minDay.getTime())) {
						throw new Exception("pvm sallittu maksimi 3 päivää taaksepäin");
					}
					// etGetInt writes "0" into empty fields, which also fires the watchers. Values
					// are in seconds: 2 h 15 min gives 2*3600 + 15*60 = 8100.
					int nuppi = etGetInt(etNuppiH) * 60 * 60 + etGetInt(etNuppiMin) * 60;
					int rekka = etGetInt(etRekH) * 60 * 60 + etGetInt(etRekMin) * 60;
					int kaset = etGetInt(etKasH) * 60 * 60 + etGetInt(etKasMin) * 60;

					// Each rate must stay under 16 h (57600 s), and the sum must be at least 60 s,
					// so at least one minute in total. Minutes are not bounded on their own: 0 h
					// 90 min gives 5400 s and passes.
					if (nuppi >= 16 * 60 * 60 || rekka >= 16 * 60 * 60 || kaset >= 16 * 60 * 60
						|| (nuppi + rekka + kaset) < 60) {
						throw new NumberFormatException("syötetty aika virheellinen");
					}
					// A rate without a price would be sent with a total that leaves it out.
					if ((!rateOk[0] && nuppi > 0) || (!rateOk[1] && rekka > 0)
						|| (!rateOk[2] && kaset > 0)) {
						throw new Exception("hintaa ei saatavilla");
					}

					// then do the work

					float totalPrice = prices[0] + prices[1] + prices[2];

					log.debug("Save tuntitakuut for " + sdfDisp.format(sDate));
					log.debug("Nuppi: " + nuppi);
					log.debug("Rekka: " + rekka);
					log.debug("Kaset: " + kaset);
					log.debug("TOT €: " + totalPrice);
					log.debug("Key  : " + sdfDisp.format(sDate));

					// The send comes before the toast and the save. If it throws, nothing is
					// stored and the fields keep their values.
					AppGlobals.Comm(mCtx.getApplicationContext())
							.sendTuntitakuuEvent(sDate, totalPrice,
							nuppi, rekka, kaset, 0f);

					Toast
							.makeText(
									mCtx,
									mCtx.getString(R.string.hourliminpay_saved_ok,
											sdfDisp.format(sDate)),
									Toast.LENGTH_LONG).show();

					SharedPreferences.Editor edit = sharedPreferences.edit();
					// Uses the same seconds format that preloadMemorizedPrefs parses, and replaces
					// any earlier entry for the same day.
					edit.putString(sdfDisp.format(sDate), String.format("%d;%d;%d", nuppi,
                        rekka, kaset));
					// Writes synchronously, so the entry is on disk before the view resets.
					edit.commit();

					// reset view
					etNuppiH.setText("");
					etNuppiMin.setText("");
					etRekH.setText("");
					etRekMin.setText("");
					etKasH.setText("");
					etKasMin.setText("");

					prices[0] = prices[1] = prices[2] = 0f;

				} catch (Exception e) {
					// Every failure, including the validation messages above, is shown through the
					// invalid_timeformat string with the exception message.
					Log.e("HourlyMinimumPayDialog", "HourlyMinimumPayDialog faa", e);
					Toast.makeText(mCtx, mCtx.getString(R.string.invalid_timeformat, e.getMessage()),
							Toast.LENGTH_LONG).show();
				}
			}
		});

		etSDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The picker always opens on the day show() ran, not on the date currently chosen.
				dp = new DatePickerDialog(mCtx,
						new DatePickActionAdapter(etSDate), today
								.get(Calendar.YEAR),
						today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
				// Back cannot dismiss the picker, so the user must confirm or use its buttons.
				dp.setCancelable(false);
				dp.setTitle(R.string.choose_start_date);
				dp.show();
			}
		});
		btnClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		dlg.show();
	}

	/** Convert edit text contents to integer */
	private int etGetInt(EditText hvs) throws NumberFormatException {
		// An empty field becomes "0" in the view itself before parsing. Non-numeric text throws
		// NumberFormatException, which the OK handler reports.
		if (hvs.getText().length() == 0)
			hvs.setText("0");

		return Integer.parseInt(hvs.getText().toString());
	}

	// method used to hide the soft keyboard
	protected void hideKeyboard(View view) {
		// Hides the soft keyboard attached to the given view's window.
		InputMethodManager imm = (InputMethodManager) mCtx
				.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/** Interface implementation for rates edit text fields */
	public class TimePriceChangeActionAdapter implements TextWatcher {
		/**
		 * Price per hour. The watcher multiplies the entered time, in hours, by this value.
		 */
		private final float hfee;
		private final int index;
		private final EditText eth;
		private final EditText etm;
		private final TextView tvPout;

		/**
		 * @param hf
		 *            €/h hourly fee
		 * @param i
		 *            rate index (nuppi[0], rek[1], kaset[2])
		 * @param hE
		 *            textEdit binded to hours
		 * @param mE
		 *            textEdit binded to mins
		 * @param pO
		 *            textView to show calculated price
		 */
		public TimePriceChangeActionAdapter(float hf, EditText hE,
				EditText mE, TextView pO, int i) {
			this.hfee = hf;
			this.index = i;
			this.eth = hE;
			this.etm = mE;
			this.tvPout = pO;
		}

		/**
		 * Reads both fields rather than s, so one watcher serves the hours and the minutes field
		 * alike. Unparsable text counts as zero. For example, 1 h 30 min at 40 per hour gives (1 +
		 * 30/60) * 40 = 60.00.
		 */
		public void afterTextChanged(Editable s) {
			float result = 0.0f;
			try {
				result = (float) Integer.parseInt(eth.getText().toString()) / 1f;
			} catch (NumberFormatException nfe) {
			}

			try {
				result += (float) Integer.parseInt(etm.getText().toString()) / 60f;
			} catch (NumberFormatException nfe) {
			}

			// Shared with the OK handler, which sums these slots without recomputing them.
			prices[index] = result * hfee;
			tvPout.setText(String.format("%.2f €", prices[index]));
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	}

	/** Interface implementation for the start date field */
	public class DatePickActionAdapter implements DatePickerDialog.OnDateSetListener {
		private final TextView tvTarget;

		public DatePickActionAdapter(TextView tv) {
			tvTarget = tv;
		}

		/**
		 * monthOfYear is zero-based, as GregorianCalendar expects. The resulting date is at
		 * midnight.
		 */
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			GregorianCalendar gc = new GregorianCalendar(year, monthOfYear, dayOfMonth);

			tvTarget.setText(sdfDisp.format(gc.getTime()));
			tvTarget.setTag(gc.getTime());

			// Loads the picked day's remembered times, or clears the fields when none exist.
			preloadMemorizedPrefs(gc.getTime());
		}
	}
}
