/*
 * Runs the main screen of a logged-in vehicle session. onCreate calls ApiService.authenticate,
 * starts the location service, registers comm handlers for data, price-list and file requests,
 * fetches server messages, and starts the shift. onResume checks for session problems, requests
 * vehicle status and refreshes the title and the counts shown on the buttons. The location service
 * drives update and updateNoFix, which add elapsed time to break, wait and trip-meter totals,
 * refresh the views, trigger a periodic incremental data download and decide when to send a
 * waypoint. TDS callbacks arrive on other threads and pass order dialogs to the UI thread, and
 * logOut stops the service, mailbox and TDS before either ending or keeping the shift.
 */
package fi.dallatra.ape.kpn;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;

import fi.dallatra.ape.AccountViewerDialogKPN;
import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.BaseActivity;
import fi.dallatra.ape.DiagnosticsListAdapter;
import fi.dallatra.ape.Mailbox;
import fi.dallatra.ape.R;
import fi.dallatra.ape.api.ApiService;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.comm.IXmlFileHandler;
import fi.dallatra.ape.order.NapapiiriOrdersActivity;
import fi.dallatra.ape.order.NapapiiriWasteOrderListActivity;
import fi.dallatra.ape.order.OrderManager;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.tds.ITdsHandler;
import fi.dallatra.ape.tds.Poi;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

/**
 * Implements two callback interfaces: the location service calls update and updateNoFix, and the
 * TDS module calls the tds_ methods once initTDSModule has registered this instance as its event
 * handler.
 */
public class KPNMainActivity extends BaseActivity implements ApeLocationService.Listener, ITdsHandler {
	private final static String TAG = "MainActivity";

	/**
	 * Result code used when dupe slot found
	 */
	public final static int RESULT_DUPE = 99;

	private final int maintenance_holiday_boolean = 0;

	/**
	 * Reference time for calculateTimes, which moves it forward on every call. Because it is set
	 * when the instance is built, the first difference covers the time since construction.
	 */
	private long lastUpdate = System.currentTimeMillis();
	/**
	 * Kept so that logOut stops the same service that onCreate started. logOut sets it back to
	 * null.
	 */
	private Intent locationIntent = null;

	private Logger log;
	private boolean isDebug = false;

	/**
	 * Restored from saved state when the activity is recreated. A value of 0 makes onCreate copy
	 * the car id and registration number from the session info.
	 */
	private int my_carId = 0;
	private int my_carType = 0;
	private String my_regNum = "";

	private Button cargobooksButton, orderListButton, orderListButton2;
	private TextView pauseTimeTV;

	/**
	 * Counter for MOD_PATS database update
	 */
	private int databaseUpdate = 900;
	/**
	 * Starts at 0, so the first update sees a very large gap and sends a waypoint at once.
	 */
	private long lastWaypointSendTime = 0;
	private float lastWaypointSpeed = 0f;

	/**
	 * Set only by the session-problem dialog in onResume, just before it calls logOut. It makes
	 * logOut return RESULT_DUPE without ending the shift.
	 */
	private boolean dupeConnection = false;

	private ProgressDialog progressDialog;

	public KPNMainActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before any layout or comm setup.
		ApiService.authenticate(getApplicationContext());

		// Not cancellable by the user; the CSV update handler closes it, on success or on
		// failure. It is also closed when no update is requested or the request fails.
		progressDialog = new ProgressDialog(this, 0);
		progressDialog.setTitle("Odota hetki...");
		progressDialog.setCancelable(false);
		progressDialog.show();

		dupeConnection = false;

		setContentView(R.layout.activity_main_activity_kpn);

		try {
			// A comm failure is only printed, and onCreate goes on. onResume repeats this request.
			AppGlobals.Comm(getApplicationContext()).requestVehicleStatus();
		} catch (ApeCommException e) {
			e.printStackTrace();
		}

		pauseTimeTV = (TextView) findViewById(R.id.main_pausetime);
		cargobooksButton = (Button) findViewById(R.id.main_cargobooks);
		orderListButton = (Button) findViewById(R.id.main_orderlist);
		orderListButton2 = (Button) findViewById(R.id.main_orderlist2);

		boolean resume = false;
		// Values saved by onSaveInstanceState. They are read before the session fallback below, so
		// a recreated activity keeps its earlier car.
		if (savedInstanceState != null) {
			resume = savedInstanceState.getBoolean("resume", false);
			my_regNum = savedInstanceState.getString("my_regNum", "");
			my_carId = savedInstanceState.getInt("my_carId", 0);
			my_carType = savedInstanceState.getInt("my_carType", 0);
		}

		AppGlobals.initialize(this.getApplicationContext());


		this.log = Logger.getLogger("KPNMainActivity");
		this.log.info("MainActivity onCreate");

		// Tests the FLAG_DEBUGGABLE bit of the application flags. The result only controls whether
		// the change-region menu item is visible.
		isDebug = (0 != (getApplicationContext().getApplicationInfo().flags &
				android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE));

		if (my_carId == 0) {
			my_carId = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId;
			my_regNum = AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber;
		}

		//Start GPS activity
		if(locationIntent == null) {
			locationIntent = new Intent(this, ApeLocationService.class);
			// On API 26 and later the service is started with startForegroundService, as the
			// platform requires for a service that will run in the foreground. Older versions use
			// startService.
			if (Build.VERSION.SDK_INT >= 26) {
				startForegroundService(locationIntent);
			} else {
				startService(locationIntent);
			}
		}

		LocationManager locationManager = (LocationManager)getSystemService( Context.LOCATION_SERVICE );
		// The check runs once per onCreate. The dialog only offers to open the location settings
		// and does not block the rest of setup.
		if ( !locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
			buildAlertMessageNoGps();
		}

		// Resets the distance shown by the speed indicator in updateViews at the start of each
		// screen creation.
		ApeLocationService.nonProfitDistance = 0f;

		// The mailbox is created once and shared through AppGlobals. It must exist before the
		// getMessages callback below calls createMessage on it.
		if (AppGlobals.Mailbox == null) {
			log.debug("Mailbox created");
			AppGlobals.Mailbox = new Mailbox(this);
		}

		initTDSModule(savedInstanceState);

		// The FILE_GET handler is registered on every onCreate, including after an orientation
		// change, whereas getUpdates runs only on the first one.
		fileGetHandler();

		// Request updates only at the first onCreate.
		// Do not request at orientation changes.
		if (!resume) {
			getUpdates();
		} else {
			log.debug("Omitting getUpdates.");
			// On a recreated activity no CSV handler is going to close the dialog, so it is
			// dismissed here.
			progressDialog.dismiss();
		}
		showNotifications();

		// Registered after the views are bound, because update and updateNoFix write to
		// pauseTimeTV and the speed indicator.
		ApeLocationService.addListener(this);

		ShiftStatisticsKPN.getInstance(getApplicationContext()).startShift();

		AppGlobals.Comm(getApplicationContext()).getSessionInfo();

		// Hides the debug button, so copyDB cannot be reached from it on this screen.
		findViewById(R.id.main_debug_copydb).setVisibility(View.GONE);

		// Runs before onResume counts the saved cargobooks, so rows that are claimed here are
		// included in the button count.
		updateDBData();

		VolleyRequests.getMessages(new VolleyRequests.VolleyCallback() {
			@Override
			public void onSuccess(JSONArray result) {
				Log.wtf("messagestest", "result: " + result.toString());

				// Walks the array from its last element to its first, so messages are created in
				// reverse of the server order.
				for(int i=result.length()-1;i>=0;i--) {
					try {
						JSONObject obj = result.getJSONObject(i);

						// ack 1 sets the first flag and ack 0 sets the second. A missing ack makes
						// optInt return 0, which also sets the second flag. A timestamp that fails
						// to parse skips only that message.
						AppGlobals.Mailbox.createMessage(obj.optString("message"),
								false,
								obj.optString("nimi"),
								ApeFormat.sqlDateTimeFormat().parse(obj.optString("timestamp")),
								obj.optString("senderIntraId"),
								obj.optInt("ack") == 1,
								obj.optInt("ack") == 0,
								obj.optString("id"),
								KPNMainActivity.this);

					} catch (JSONException | ParseException e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public void onError(VolleyError error) {
				Log.wtf("messagestest", "error: ", error);
			}
		}, KPNMainActivity.this);

		//Request undelivered orders from server; the orders it pushes may arrive before onResume
		getOrdersHandler();
		// A null view skips the ten-second button lock inside checkForOrdersInLogin.
		checkForOrdersInLogin(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		this.menu = menu;

		// Non-debuggable builds hide the change-region action, so changeRegionDialog is reached
		// only in debuggable builds.
		if (!isDebug)
			menu.findItem(R.id.action_change_region).setVisible(false);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		if (id == R.id.action_chauffeursettings) {
			showChauffeurSettingsDialog();
			return true;
		}
		else if (id == R.id.action_test_activity) {
			return true;
		}
		else if (id == R.id.action_change_region) {
			changeRegionDialog();
			return true;
		}


		return super.onOptionsItemSelected(item);
	}

	protected void showNotifications() {
		DiagnosticsListAdapter diagAdapter = new DiagnosticsListAdapter(this);
		String[] errors = diagAdapter.checkErrors();

		// Each error becomes one line with a leading asterisk. For example, errors a and b produce
		// "*a\n*b\n". When the list is empty, no dialog is shown.
		if (errors.length > 0) {
			StringBuilder errBuilder = new StringBuilder();
			for(int i=0;i<errors.length;i++) {
				errBuilder.append("*" + errors[i] + "\n");
			}

			ApeAndroid.showDialogOk(getString(R.string.diag_errors_title), errBuilder.toString(), this);
		}


	}

	/************************************************************************/
	/* Chauffeur settings
	 */
	public void showChauffeurSettingsDialog() {
		// The form is filled from AppGlobals.Conf. A missing meterDiscount makes optInt return 0,
		// so the field shows 0.
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dialog_chauffeursettings);
		dlg.setTitle("Liikennöitsijä-asetukset");

		final EditText etCName = (EditText) dlg.findViewById(R.id.chauffeur_cname);
		final EditText etCId = (EditText) dlg.findViewById(R.id.chauffeur_cid);
		final EditText etCPhone = (EditText) dlg.findViewById(R.id.chauffeur_cphone);
		final EditText etDiscount = (EditText) dlg.findViewById(R.id.chauffeur_discount);
		final TextView tvTP = (TextView)dlg.findViewById(R.id.chauffeur_travelpaymentid);
		final EditText etEMail = (EditText) dlg.findViewById(R.id.chauffeur_cemail);

		etCName.setText(AppGlobals.Conf.optString("cCompanyName"));
		etCId.setText(AppGlobals.Conf.optString("cCompanyId"));
		etCPhone.setText(AppGlobals.Conf.optString("cPhone"));
		etDiscount.setText(String.valueOf(AppGlobals.Conf.optInt("meterDiscount")));
		etEMail.setText(AppGlobals.Conf.optString("cEmail"));

		Button okButton = (Button) dlg.findViewById(R.id.chauffeur_okBtn);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save settings
				try {
					log.info("CHAUFFEUR SETTINGS MODIFIED:");

					log.debug("My discount-%: " + etDiscount.getText());
					// Integer.valueOf runs before any put. Non-numeric input therefore throws
					// before Conf changes, and the dialog stays open with the format toast.
					AppGlobals.Conf.put("meterDiscount", Integer.valueOf(etDiscount.getText().toString()));
					AppGlobals.Conf.put("cCompanyName", etCName.getText());
					AppGlobals.Conf.put("cCompanyId", etCId.getText());
					AppGlobals.Conf.put("cPhone", etCPhone.getText());
					AppGlobals.Conf.put("cEmail", etEMail.getText());

					// The settings are persisted only after all five values have been put, and
					// only then is the dialog closed.
					AppGlobals.saveClientConf(getApplicationContext());
					Toast.makeText(getApplicationContext(), "Asetukset tallennettu onnistuneesti!", Toast.LENGTH_SHORT).show();
					dlg.dismiss();
				} catch (NumberFormatException nfe) {
					log.error("saveChauffeurSettings NFE", nfe);
					Toast.makeText(getApplicationContext(), "Alennus-% on väärässä muodossa! Syötä numeroarvo väliltä 0-100!",
							Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {
					log.error("saveChauffeurSettings", ex);
					Toast.makeText(getApplicationContext(), "Odottamaton virhe tallennuksessa!",
							Toast.LENGTH_SHORT).show();
				}

			}
		});

		Button cancelButton = (Button) dlg.findViewById(R.id.chauffeur_cancelBtn);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		dlg.show();
	}

	/************************************************************************/
	/* Lifecycle events
	 */

	/**
	 * This is called also at orientation changes so onDestroy will be called after.
	 * Use Resume-flag to prevent getUpdates etc. from running again
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		log.warn("MainActivity onSaveInstanceState called. Abrupt termination detected? car " + my_carId);
		super.onSaveInstanceState(outState);

		// onCreate reads this flag to skip getUpdates, so the data and price-list requests are not
		// repeated after an orientation change.
		outState.putBoolean("resume", true);
		outState.putString("my_regNum", my_regNum);
		outState.putInt("my_carId", my_carId);
		outState.putInt("my_carType", my_carType);
		// Saved even when the TDS module is disabled. initTDSModule reads it back only when
		// EMOD_TDS is set.
		outState.putBoolean("tdsAcceptOrders", AppGlobals.TDS(getApplicationContext()).isAcceptingOrders());
	}

	private void initTDSModule(Bundle savedInstanceState) {
		log.debug("TDS Init: " + AppGlobals.EMOD_TDS);

		// When EMOD_TDS is off, no TDS handler is set and the accepting state is left as it was.
		if (AppGlobals.EMOD_TDS) {
			AppGlobals.TDS(getApplicationContext()).setTdsEventHandler(this);
			// If previous state exists, defaults are not used
			if (savedInstanceState != null) {

				// getBoolean defaults to false if the key is missing, so a restored bundle without
				// it turns order acceptance off.
				AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(savedInstanceState.getBoolean("tdsAcceptOrders"));
				log.debug("TDS Init state from memory");
			} else {
				AppGlobals.TDS(getApplicationContext()).setAcceptingOrders(true);
				log.debug("TDS Init state to true");
			}
		}
	}

	/************************************************************************/
	/* TDS events, from the TDS locator and comm threads
	 */
	@Override
	public void tds_handleEnterStation(Poi poi) {
		try {
			// The station is recorded only after the accept message has been sent. If
			// sendAcceptTds throws, setEnterStation is skipped.
			AppGlobals.Comm(getApplicationContext()).sendAcceptTds(poi.id, 0);
			AppGlobals.TDS(getApplicationContext()).setEnterStation(poi);
		} catch (ApeCommException e) {
			log.error("tds_handleEnterStation: " + e.getMessage());
		}
	}

	@Override
	public void tds_handleLeaveStation() {
		try {
			// Sends 0 in both fields when the vehicle leaves the station, where entering a station
			// sends poi.id and 0.
			AppGlobals.Comm(getApplicationContext()).sendAcceptTds(0, 0);
		} catch (ApeCommException e) {
			log.error("tds_handleLeaveStation: " + e.getMessage());
		}
	}

	@Override
	public void tds_handleOrderAccept(String orderXml) {
		try {
			// An exception while reading the XML or creating rows stops the whole batch, so no
			// dialog is shown for that message.
			Document doc = AppGlobals.AFS(getApplicationContext()).readXmlDocument(orderXml);
			for (final OrderRow o : new OrderManager(this).createFromXML(doc)) {
				// These callbacks come from TDS threads, so each order dialog is posted to the UI
				// thread. The OrderRow is final so the Runnable can capture it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						showOrderAccept(o, true);
					}
				});
			}
		} catch (Exception e) {
			log.error("tds_handleOrderAccept", e);
		}
	}

	private void getUpdates() {

		AppGlobals.Comm(getApplicationContext()).setAppVersionUpdateHandler(new IApeCommHandler() {

			@Override
			public void handleAppVersionUpdate(int resultCode, String versionXml) {
			}

		});

		// All handlers are registered before the requests at the end of this method, so a reply
		// cannot arrive without a handler to receive it.
		AppGlobals.Comm(getApplicationContext()).setSqliteUpdateCSVHandler(new IApeCommHandler() {

			@Override
			public void handleSQLiteUpdateCSV(String csvFile) {
				// The start time is taken before the old data are deleted and is sent in both the
				// success and the failure acknowledgement.
				Date startTime = new Date();
				FileInputStream fin = null;

				try {

					//Clear old data
					AppGlobals.Database(getApplicationContext()).deleteKPNData();

					fin = openFileInput(csvFile);
					AppGlobals.Database(getApplicationContext()).importCSV(new InputStreamReader(fin, "UTF-8"));

					// The timestamp stored here is what updateViews later passes to
					// GetPatsDataUpdateCSV for incremental updates.
					AppGlobals.Database(getApplicationContext()).setLastUpdateTimestamp();

					deleteFile(csvFile);

					AppGlobals.Comm(getApplicationContext()).SendPatsDataUpdateAck(startTime, true, "OK");
					// The toast, the button counts and the dialog touch views, so they run on the
					// UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_success, Toast.LENGTH_SHORT).show();
							setCountsToButtonTexts();
							progressDialog.cancel();
						}
					});

				} catch (Exception ex2) {
					log.error("CSV-import", ex2);
					progressDialog.cancel();

					// If the failure acknowledgement cannot be sent either, that exception is
					// ignored. The error toast is still posted.
					try {
						AppGlobals.Comm(getApplicationContext()).SendPatsDataUpdateAck(startTime, false, ex2.getMessage());
					} catch (Exception acke) {
					}

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getApplicationContext(), R.string.main_sqliteupdate_error, Toast.LENGTH_SHORT).show();
						}
					});

				} finally {
					try {
						fin.close();
					} catch (Exception ex) {
					}
				}
			}

		});


		AppGlobals.Comm(getApplicationContext()).setPricelistUpdateHandler(new IXmlFileHandler() {
			@Override
			public void handle(String xmlFile) {
				FileInputStream fis = null;
				try {
					fis = openFileInput(xmlFile);
					log.info("** Updated pricelist received: " + xmlFile);

					PriceList uPriceList = new PriceList();
					uPriceList.Load(AppGlobals.AFS(getApplicationContext()).readXmlDocument(fis));

					// The calculator receives the new list only after Load has succeeded. Any
					// failure before that point is logged, and loadPrices is not called.
					PriceCalculator.getInstance().loadPrices(uPriceList);
					log.info("Pricelist successfully activated for: " + uPriceList.DescriptionField());
				} catch (Exception xe) {
					log.error("load updated pricelist", xe);
				} finally {
					if(fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		try {
			// The first request passes true with a fixed early timestamp. updateViews later passes
			// false with the stored last-update timestamp.
			AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(true, "2000-01-01 00:00:00");
			AppGlobals.Comm(getApplicationContext()).GetPricelistXml("2000-01-01");

		} catch (Exception e) {
			log.error("getUpdates", e);
			progressDialog.cancel();
		}

	}

	private void fileGetHandler() {
		AppGlobals.Comm(getApplicationContext()).setFileGetHandler(new IApeCommHandler() {
			@Override
			public void handleFILE_GET(String fileName) {
				FileInputStream in = null;
				try {
					// File listing request
					if (fileName.equals("ls")) {
						AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse(fileName,
								AppGlobals.AFS(getApplicationContext()).listFiles(), 0);
						return;
					}
					// Try regular location
					log.debug("Trying " + fileName);
					in = openFileInput(fileName);

					// The whole file is read into memory and sent in one response.
					byte[] csvBytes = ApeUtil.streamReadToEndBytes(in);
					AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse(fileName, csvBytes, 0);

				} catch (FileNotFoundException fnfE) {

					// Try the root location
					String fileNameAt = AppGlobals.LogFileRoot + File.separator + fileName;
					log.debug("FNF: trying " + fileNameAt);

					try {
						// Both paths are made canonical so that "..", "." and links are resolved
						// before they are compared. For example, root/../x becomes the root's
						// parent plus x, whose ancestors never include root, so that request is
						// rejected.
						File rootDir = new File(AppGlobals.LogFileRoot).getCanonicalFile();
						File requested = new File(fileNameAt).getCanonicalFile();
						if (!isInsideDirectory(rootDir, requested)) {
							// A path outside the log root is treated like a missing file, and the
							// catch below sends an ERROR response with the file name as the
							// message.
							throw new FileNotFoundException(fileName);
						}
						in = new FileInputStream(requested);
						byte[] csvBytes = ApeUtil.streamReadToEndBytes(in);
						AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse(fileName, csvBytes, 0);

					} catch (Exception ex) {

						try {
							AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse("ERROR", ex.getMessage(), 0);
						} catch (Exception cmde) {
							Log.e(TAG, "Allfail!", cmde);
						}
					}

				} catch (Exception ex) {

					// Covers failures other than a missing file, such as read or send errors, and
					// answers with an ERROR response.
					log.error("FILE_GET error: " + ex.getMessage());

					try {
						AppGlobals.Comm(getApplicationContext()).SendSqlMessageResponse("ERROR", ex.getMessage(), 0);
					} catch (Exception c) {
						log.error("Error in error", c);
					}
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (Exception cl) {
						}
					}
				}
			}
		});
	}

	/**
	 * Walks the ancestors of file upward and compares each with dir using File.equals, which
	 * compares path strings. Both arguments must already be canonical. A file equal to dir itself
	 * returns false, because only strict ancestors are checked.
	 */
	private static boolean isInsideDirectory(File dir, File file) {
		for (File f = file.getParentFile(); f != null; f = f.getParentFile()) {
			if (f.equals(dir)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Show dialog if GPS is not enabled
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog cannot be dismissed with back. Yes opens the location source settings, and No
		// only closes the dialog.
		builder.setMessage(R.string.no_gps_msg)
				.setCancelable(false)
				.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.no_button, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onResume() {
		super.onResume();

		Log.wtf("instancetest", "session problem: " + AppGlobals.Comm(getApplicationContext()).getSessionInfo().sessionProblem);

		// Checked on every resume. Confirming the dialog marks the connection as a dupe, so logOut
		// returns RESULT_DUPE.
		if (AppGlobals.Comm(getApplicationContext()).getSessionInfo().sessionProblem) {
			ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.error_in_session), this, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dupeConnection = true;
					logOut(null);
				}
			});
		}

		//First get vehicle status and update the TextView
		//in onResume() method after retrieving vehicle status
		try {
			AppGlobals.Comm(getApplicationContext()).requestVehicleStatus();
		} catch (ApeCommException e) {
			e.printStackTrace();
		}
		// Shows the shift's total break seconds formatted by secondsToHHMM. updateViews later
		// overwrites this with the TimeSpan display format.
		pauseTimeTV.setText(ApeFormat.secondsToHHMM(ShiftStatisticsKPN.getInstance(this).getShiftInfo().totalBreakTime));

		Log.d(TAG, "Resume MainActivity");

		setCountsToButtonTexts();
		// The title is rebuilt from session info on each resume, so it shows the current
		// registration number and user name.
		setTitle(getString(R.string.title_activity_main) + " (" + AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber + " " +
				AppGlobals.Comm(getApplicationContext()).getSessionInfo().UserFullname + ")");

		//Set system status - delete error as app resumes...
		try {
			AppGlobals.Comm(getApplicationContext()).setClientStatus(1, "");
		} catch (ApeCommException e) {
			e.printStackTrace();
		}
	}

	private void setCountsToButtonTexts() {
		// The LEFT JOIN with "ol.order_id IS NULL" counts only cargobooks in state 0 for this car
		// that are not yet in any order list.
		Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase()
				.rawQuery("SELECT COUNT(*) FROM kpn_saved_cargobooks ksc LEFT JOIN order_lists_orders ol ON ol.order_id = ksc.order_id WHERE car_reg=? AND state=0 AND ol.order_id IS NULL",
						new String[]{AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
		cursor.moveToFirst();
		// A count of 3 gives the title followed by " (3)". A count of 0 shows the bare title.
		if (cursor.getInt(0) > 0) {
			cargobooksButton.setText(getString(R.string.title_activity_kpn_cargobooks) + " (" + cursor.getInt(0) + ")");
		} else {
			cargobooksButton.setText(getString(R.string.title_activity_kpn_cargobooks));
		}
		cursor.close();

		//Set order button text
		Cursor orderCountCursor = AppGlobals.Database(getApplicationContext()).getDatabase()
				.rawQuery("SELECT COUNT(*) FROM orderRow LEFT JOIN order_lists_orders ol ON ol.order_id = rowOrderId WHERE orderCar=? AND orderClosed=0 AND ol.order_id IS NULL",
						new String[]{AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
		orderCountCursor.moveToFirst();

		if (orderCountCursor.getInt(0) > 0) {
			orderListButton.setText(getString(R.string.orders) + " (" + orderCountCursor.getInt(0) + ")");
		} else{
			orderListButton.setText(getString(R.string.orders));
		}
		orderCountCursor.close();

		// Order lists are matched by the numeric CarId, not by the registration number that the
		// two queries above use.
		Cursor cursor2 = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT COUNT(*) FROM order_lists WHERE list_finished=0 and list_car_id=?",
				new String[]{String.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId)});
		cursor2.moveToFirst();
		if(cursor2.getInt(0) > 0) {
			orderListButton2.setText(getString(R.string.order_lists) + " (" + cursor2.getInt(0) + ")");
		} else {
			orderListButton2.setText(getString(R.string.order_lists));
		}
		cursor2.close();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "MainActivity onPause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the registration made in onCreate.
		ApeLocationService.removeListener(this);
	}

	/************************************************************************/
	/* LocListener
	 */
	private void updateViews() {

		//Update the pause time in Times-window
		pauseTimeTV.setText(TimeSpan.FromSeconds(ShiftStatisticsKPN.getInstance(this).getShiftInfo().totalBreakTime).toStringDisplay());

		// The counter is decremented once per updateViews call. Starting from 900, the 900th call
		// requests an incremental CSV using the stored last-update timestamp, and then the count
		// starts over.
		if (--databaseUpdate <= 0) {
			try {
				String lastUpdate = AppGlobals.Database(getApplicationContext()).getLastUpdateTimestamp();
				AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(false, lastUpdate);
			} catch (ApeCommException ace) {
				ace.printStackTrace();
			}
			databaseUpdate = 900;
		}

		//Update GPS-related indicators
		((TextView) findViewById(R.id.main_indicator_speed)).setText(
				getString(R.string.main_speed_indicator_string, ApeLocationService.nonProfitDistance, ApeLocationService.currentSpeed));
	}

	/**
	 * Handles logout here (called from BaseActivity)
	 * and collects shift information.
	 *
	 * @param view The view that triggered the logout, or null.
	 */
	@Override
	public void logOut(View view) {
		// The base class runs its own logout first, and the location service, mailbox and TDS
		// module are stopped after it.
		super.logOut(view);

		//Stop GPS-activity
		stopService(locationIntent);
		locationIntent = null;
		log.debug("Location service stopped.");

		//Stop mailbox module
		if (AppGlobals.Mailbox != null) {
			AppGlobals.Mailbox.stop();
		}

		//Stop TDS module
		AppGlobals.TDS(getApplicationContext()).stop();

		//RESULT_DUPE returned if dupe connection found. Do not end shifts.
		if (dupeConnection) {
			setResult(RESULT_DUPE);
			finish();
		}
		//Normal logout: send shift data to server
		else {

			try {
				final ShiftStatisticsKPN stats = ShiftStatisticsKPN.getInstance(getApplicationContext());
				// The end time is set before the dialog is shown, whichever button is then chosen.
				stats.setEndTime();

				// OK
				DialogInterface.OnClickListener okHandler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						//Send shift statistics to server
						AppGlobals.Comm(getApplicationContext()).sendShiftInfoKPN(ShiftStatisticsKPN.getInstance(getApplicationContext()));

						log.debug("Endind shift...");
						log.debug(stats.toXML());

						// The shift is ended only after its statistics have been handed to
						// sendShiftInfoKPN. The cancel path finishes without calling endShift.
						stats.endShift();

						finish();
					}
				};

				// Cancel
				DialogInterface.OnClickListener cancelHandler = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						log.debug("Logging out without ending shift...");
						log.debug(stats.toXML());

						finish();
					}
				};

				ApeAndroid.showDialog2Input(getString(R.string.shift_enddialog_title),
						getString(R.string.shift_enddialog_prompt, ApeFormat.dateTimeFormat().format(stats.getShiftInfo().shiftStartTime)),
						this,
						okHandler,
						cancelHandler);

				// The dialog does not block, so the shift file is flushed as soon as the dialog is
				// shown, before the user answers.
				stats.flushShiftFile();

			} catch (Exception ex) {
				// Any exception while preparing the end-of-shift dialog still finishes the
				// activity.
				log.warn("ShiftStatistics:ENDSHIFT failed: " + ex.getMessage() + ". APE has crashed at runtime?");

				finish();
			}
		}
	}

	public void OnReportsClick(View ignored) {
		final AccountViewerDialogKPN dialog = new AccountViewerDialogKPN(this);
		dialog.show();
	}

	@Override
	protected void updateIcons() {
		super.updateIcons();
	}

	/**
	 * Called from location service
	 */
	@Override
	public void update() {
		try {
			// Times are advanced and views refreshed before the waypoint decision, and updateNoFix
			// repeats these two steps without it.
			calculateTimes();
			updateViews();

			// Extra waypoint sends
			long secsFromLastWaypoint = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lastWaypointSendTime);
			boolean sendWP = false;

			if (AppGlobals.Conf.optBoolean("preciseLocation")) {   // Precise mode: every x seconds
				// In precise mode the gap is compared with >=, defaulting to 10 seconds. With the
				// default, a gap of exactly 10 seconds sends a waypoint.
				sendWP = secsFromLastWaypoint >= AppGlobals.Conf.optInt("preciseLocationInterval", 10);
			} else  // Normal mode: every 20 secs if speed > 80, every 30 secs if speed > 50, every 40 secs if speed > 20 and rest 120 secs
				if (ApeLocationService.currentSpeed > 80 && secsFromLastWaypoint > 20
						|| ApeLocationService.currentSpeed > 50 && secsFromLastWaypoint > 30
						|| ApeLocationService.currentSpeed > 20 && secsFromLastWaypoint > 40
						|| secsFromLastWaypoint > 120) {
					sendWP = true;
				}

			lastWaypointSpeed = ApeLocationService.currentSpeed;

			if (sendWP) {
				AppGlobals.Comm(getApplicationContext()).sendWaypoint(
						ApeLocationService.latitude,
						ApeLocationService.longitude,
						0,
						ApeLocationService.currentSpeed,
						ApeLocationService.bearing,
						0
				);

				// The send time moves forward only after sendWaypoint returns. If it throws, the
				// next update tries again.
				lastWaypointSendTime = System.currentTimeMillis();
				Log.d("waypoint", "waypoint sent. speed: " + ApeLocationService.currentSpeed);
			}
		} catch (ApeCommException ace) {
			log.error("ApeComm ex: " + ace.getMessage());
		} catch (Exception ex) {
			log.error("backgroundThread: " + ex.getMessage());
		}
	}

	@Override
	public void updateNoFix() {
		calculateTimes();
		updateViews();
	}

	private void calculateTimes() {
		// Calculate time diff
		float diff = (System.currentTimeMillis() - lastUpdate) / 1000f;
		lastUpdate = System.currentTimeMillis();

		// Client status 6 adds the time to totalBreakTime, status 3 adds it to totalWait, and any
		// other status adds it to neither.
		if (AppGlobals.Comm(getApplicationContext()).getClientStatus() == 6) {
			ShiftStatisticsKPN.getInstance(getApplicationContext()).getShiftInfo().totalBreakTime += diff;

		} else if (AppGlobals.Comm(getApplicationContext()).getClientStatus() == 3) {
			ShiftStatisticsKPN.getInstance(getApplicationContext()).getShiftInfo().totalWait += diff;
		}

		// Each of the three trip meters accumulates time only while it is not paused.
		if (!ApeLocationService.tripMeter1Paused) ApeLocationService.tripMeter1Time += diff;
		if (!ApeLocationService.tripMeter2Paused) ApeLocationService.tripMeter2Time += diff;
		if (!ApeLocationService.tripMeter3Paused) ApeLocationService.tripMeter3Time += diff;
	}

	public void onCargobooksClicked(View view) {
		Intent i = new Intent(this, KPNCargobooksActivity2.class);
		startActivity(i);
	}

	public void onOrderListClicked(View view) {
		//Old Napapiiri- order list
		Intent i = new Intent(this, NapapiiriOrdersActivity.class);
		startActivity(i);
	}

	public void onOrderList2Clicked(View ignored) {
		final Dialog dialog = new Dialog(this);
		dialog.setTitle(getString(R.string.choose_list));
		ListView getListsListView = new ListView(this);

		// A local holder for one order list's name, date and id. It shadows java.util.List inside
		// this method.
		class List {

			final String listName;
			final Date listDate;
			final String listId;
			public List(String listName, Date listDate, String listId) {
				this.listName = listName;
				this.listDate = listDate;
				this.listId = listId;
			}
		}

		final ArrayList<List> list = new ArrayList<>();
		// Selects the unfinished lists for this car's CarId, ordered by date and then by name.
		Cursor listsCursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM order_lists WHERE list_finished=0 AND list_car_id=? ORDER BY list_date, list_name ASC", new String[]{String.valueOf(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId)});
		listsCursor.moveToFirst();

		if (listsCursor.getCount() > 0) {
			while (!listsCursor.isAfterLast()) {
				try {
					// A row whose list_date does not parse is left out of the dialog, and the loop
					// goes on to the next row.
					list.add(new List(listsCursor.getString(listsCursor.getColumnIndex("list_name")), ApeFormat.sqlDateFormat().parse(listsCursor.getString(listsCursor.getColumnIndex("list_date"))), listsCursor.getString(listsCursor.getColumnIndex("list_id"))));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				listsCursor.moveToNext();
			}
		}

		listsCursor.close();

		getListsListView.setAdapter(new BaseAdapter() {
			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				// A recycled view is reused, but its text and click listener are reset, so it
				// never shows an earlier position's list.
				if (convertView == null) {
					convertView = LayoutInflater.from(KPNMainActivity.this).inflate(R.layout.item_textview, null);
				}
				convertView.setPadding(5, 10, 5, 10);
				TextView tv = ((TextView) convertView);
				tv.setText(list.get(position).listName + " - " + ApeFormat.dateFormat().format(list.get(position).listDate));
				tv.setGravity(Gravity.CENTER);

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						Intent i = new Intent(KPNMainActivity.this, NapapiiriWasteOrderListActivity.class);
						i.putExtra("listId", list.get(position).listId);
						i.putExtra("listName", list.get(position).listName);
						// The date is passed as a display-formatted string, not in the SQL date
						// format read from the database.
						i.putExtra("listDate", ApeFormat.dateFormat().format(list.get(position).listDate));
						startActivity(i);
					}
				});
				return convertView;
			}
		});
		// With no rows, a plain OK dialog is shown and the list dialog is never opened.
		if (list.size() > 0) {
			dialog.addContentView(getListsListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			ApeUtil.setDialogSizeByScreen(this, dialog, true);
			dialog.show();
		} else {
			ApeAndroid.showDialogOk("", "Ei listoja.", this);
		}
	}

	public void copyDB(View view) {
		String path = AppGlobals.Database(getApplicationContext()).getDatabase().getPath();

		try {
			File sd = Environment.getExternalStorageDirectory();

			// Copies only when external storage is writable. Otherwise it logs the problem and
			// shows a failure toast.
			if (sd.canWrite()) {
				String backupDBPath = "ape.db3";
				File currentDB = new File(path);
				File backupDB = new File(sd, backupDBPath);

				log.info("Trying to backup: " + currentDB.toString() + " -> " + backupDB.toString());

				// Any previous ape.db3 in the external storage root is removed before the copy.
				if (backupDB.exists()) {
					backupDB.delete();
				}

				FileChannel src = new FileInputStream(currentDB).getChannel();
				FileChannel dst = new FileOutputStream(backupDB).getChannel();
				// Copies the database file in one transferFrom call, from position 0 up to the
				// source size.
				dst.transferFrom(src, 0, src.size());
				src.close();
				dst.close();

				log.info(backupDBPath + " backuped successfully to: " + backupDB.toString());
				Toast.makeText(getApplicationContext(), "Kopiointi onnistui", Toast.LENGTH_SHORT).show();

			} else {
				log.error("ape.db3 backup: " + sd.toString() + " not writable!");
				Toast.makeText(getApplicationContext(), "Kopiointi epäonnistui!!!", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception ex) {
			log.error("copyDatabase", ex);
		}
	}

	/**
	 * Cargobooks saved with an empty car_reg are given the current session's registration number,
	 * so the cargobook count in setCountsToButtonTexts includes them.
	 */
	private void updateDBData() {
		// Assign saved cargobooks without a car to the current car
		AppGlobals.Database(getApplicationContext()).getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET car_reg=? WHERE car_reg=''", new String[]{AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
	}

	public void checkForOrdersInLogin(final View view) {
		if(view != null) {
			// Disables the triggering view for 10000 ms (ten seconds), which limits repeated
			// requests from one button.
			view.setEnabled(false);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					view.setEnabled(true);
				}
			}, 10000);
		}
		// The success and error callbacks only log what they receive.
		VolleyRequests.getUndeliveredOrders(new VolleyRequests.VolleyCallback() {
			@Override
			public void onSuccess(JSONArray result) {
				Log.wtf("testing","---------------------------------------------------");
				Log.wtf("testing", "result: " + result.toString());
			}

			@Override
			public void onError(VolleyError error) {
				Log.wtf("testing","---------------------------------------------------");
				Log.wtf("testing", "error: " + error);
			}
		}, getApplicationContext());
	}

	/**
	 * The back key does nothing here, so this screen is closed through the finish calls in logOut.
	 */
	@Override
	public void onBackPressed() {
		//Disable back button
		return;
	}

	public void testSS(View ignored) {
	}
}
