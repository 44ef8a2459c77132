/*
 * Wraps each subclass's screen layout in a shared frame with a toolbar showing connection, GPS,
 * mailbox and three trip-meter indicators, and adds a common options menu. A one-second timer,
 * started in onResume and stopped in onPause, refreshes those indicators and checks the API token
 * every sixty ticks. Each resume registers handlers on the shared comm object for vehicle status,
 * incoming orders and product inserts. New orders open accept dialogs, and a pending-accept
 * counter holds product inserts back until every open order dialog is resolved. A driver status
 * button is saved through the status class and restored from the database.
 */
package fi.dallatra.ape;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import fi.dallatra.ape.api.ApiService;
import fi.dallatra.ape.bt.BluetoothActivity;
import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.order.NapapiiriOrdersActivity;
import fi.dallatra.ape.order.OrderManager;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.order.ProductInsert;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.tds.status;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

/**
 * Base activity for other main activities. Contains menu.
 * 
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Tag for android.util.Log calls; the log4j logger in the log field is created separately in
     * onCreate and named after the local class name.
     */
    private static final String TAG = "BaseActivity";
	/**
	 * Number of one-second timer ticks between token checks. Because the runnable reposts itself
	 * every 1000 ms, 60 ticks puts ApiService.checkAndUpdateToken roughly one minute apart,
	 * counted only while the activity is resumed.
	 */
	private static final int ORDER_FETCH_INTERVAL = 60; 
    
    /**
     * Built once in onCreate, posted in onResume and removed in onPause, so the tick runs only
     * while this activity is in the foreground. onResume dereferences both, so baseBackgroundTimer
     * must have run first.
     */
    private Handler bgHandler;
    private Runnable bgRunnable;
    private Toolbar toolbar;
    private ImageView gpsIcon;
    private ImageView wifiIcon;
    private ImageView mailIcon;
    
    private TextView activityTitle;
    private TextView tripMeter1;
    private TextView tripMeter2;
    private TextView tripMeter3;
    private Logger log;
    /**
     * Null until onCreateOptionsMenu runs; onResume and the mailbox toggle item read it to sync
     * the auto-show checkbox.
     */
    protected Menu menu = null;
    private MenuItem mailboxMenuItem;

    /**
     * Countdown of timer ticks left until the next token check; reset to ORDER_FETCH_INTERVAL each
     * time it reaches zero.
     */
    private int orderFetchCounter;
    /**
     * True while any order accept is unresolved. It is volatile because the product-insert handler
     * polls it in a sleep loop while dialog button clicks change it.
     */
    private volatile boolean acceptProcess = false;
    /**
     * Number of showOrderAccept calls not yet resolved. acceptProcess is recomputed from it on
     * every exit path, so two overlapping order dialogs keep the flag raised until both are
     * answered.
     */
    private int pendingAccepts = 0;
    /**
     * Refresher of the most recently opened trip dialog, kept so onDestroy can cancel it. Opening
     * another trip dialog overwrites both references.
     */
    private Handler tripHandler;
    private Runnable tripRefresh;
    private boolean processingOrder = false;
    /**
     * Request code for the Bluetooth device picker; onActivityResult matches on it.
     */
    private static final int ACTIVITYRESULT_BLUETOOTH = 101;

    public static final int RESULT_CONTINUE = 1;
    public static final int RESULT_END = 2;
    public static final int RESULT_ABORTED = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.wtf("activityname", "activity: " + getLocalClassName());
        // The countdown starts full, so the first token check happens after 60 ticks rather than
        // on the first tick.
        orderFetchCounter = ORDER_FETCH_INTERVAL;
        ApeUtil.onActivityCreateSetTheme(this);
        // Goes through the override below, so the toolbar, title and icon fields are assigned
        // before the timer and onResume touch them.
        setContentView(R.layout.activity_base);
        log = Logger.getLogger(this.getLocalClassName());
        // Only builds the runnable; onResume posts it the first time.
        baseBackgroundTimer();
	}

    protected Toolbar getToolbar(){
        return toolbar;
    }

    @Override
    public void setContentView(int layoutResID){
        // Every layout id passed here is inflated into layout_container of a fresh activity_base
        // tree. A subclass calling setContentView(R.layout.x) therefore gets x inside the shared
        // toolbar frame instead of replacing it.
        CoordinatorLayout fullView = (CoordinatorLayout)getLayoutInflater().inflate(R.layout.activity_base, null);
        FrameLayout activityContainer = fullView.findViewById(R.id.layout_container);
        activityTitle = fullView.findViewById(R.id.text_screen_title);
        toolbar = fullView.findViewById(R.id.toolbar);
        // The toolbar becomes the support action bar. Its default title is hidden because the
        // screen title is written to the separate text_screen_title view instead.
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getLayoutInflater().inflate(layoutResID, activityContainer, true);
        // Takes the title from the activity's label resource. A String argument resolves to the
        // setTitle(String) overload in this class, which writes to activityTitle. If the lookup or
        // the resource read throws, the title becomes empty.
        try{
            ActivityInfo activityInfo = getPackageManager().getActivityInfo(this.getComponentName(), 0);
            int resId = activityInfo.labelRes;
            setTitle(getResources().getString(resId));
        } catch (Exception e){
            e.printStackTrace();
            this.setTitle("");
        }
        wifiIcon = toolbar.findViewById(R.id.action_mainactivity_icon_internet);
        // Sends a ping, then reports the server address and unsent-file count when connected, or
        // only the unsent count when not. Any exception from the comm calls shows the
        // broken-connection text. The internet menu item repeats the same logic.
        wifiIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                try {
                    AppGlobals.Comm(getApplicationContext()).sendPING();
                    if (AppGlobals.Comm(getApplicationContext()).isConnected()) {
                        ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(R.string.gprs_connection_ok,
                                AppGlobals.Comm(getApplicationContext()).getConnectedServerAddr(),
                                AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles()), BaseActivity.this);
                    } else {
                        ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(R.string.gprs_connection_notok,
                                AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles()), BaseActivity.this);
                    }
                } catch (Exception e) {
                    ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(R.string.gprs_connection_broke,
                            AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles()), BaseActivity.this);
                }
            }
        });
        gpsIcon = toolbar.findViewById(R.id.action_gps);
        gpsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                // Reads the static fix flag of ApeLocationService at click time, so the dialog
                // reflects the current fix, not the icon's last refresh.
                if (ApeLocationService.hasGPSFix) {
                    ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_ok), BaseActivity.this);
                } else {
                    ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_not_ok), BaseActivity.this);
                }
            }
        });
        mailIcon = toolbar.findViewById(R.id.action_imsg);
        mailIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                AppGlobals.Mailbox.showMailbox(BaseActivity.this);
            }
        });
        // All three trip views open the same dialog, which shows every meter at once.
        tripMeter1 = toolbar.findViewById(R.id.toolbar_trip1);
        tripMeter1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                showMeterTripsDialog();
            }
        });
        tripMeter2 = toolbar.findViewById(R.id.toolbar_trip2);
        tripMeter2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                showMeterTripsDialog();
            }
        });
        tripMeter3 = toolbar.findViewById(R.id.toolbar_trip3);
        tripMeter3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                showMeterTripsDialog();
            }
        });

        // Hands the combined tree to the platform. Views of the subclass layout are found
        // afterwards through findViewById, because they live in the same hierarchy.
        super.setContentView(fullView);
	}

	/**
	 * Shows distance and time for the three trip meters held in static fields of
	 * ApeLocationService. Running meters are drawn bold italic and paused ones normal. A handler
	 * refreshes the values every second until Close is pressed or the activity is destroyed. Reset
	 * and start/stop buttons write straight into those shared static fields.
	 */
	private void showMeterTripsDialog(){
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_trip_meters);
        dialog.setCancelable(false);
        Button close = dialog.findViewById(R.id.dialog_trips_close);
        final TextView trip1 = dialog.findViewById(R.id.dialog_trip1_distance);
        final TextView trip2 = dialog.findViewById(R.id.dialog_trip2_distance);
        final TextView trip3 = dialog.findViewById(R.id.dialog_trip3_distance);
        final TextView trip1Time = dialog.findViewById(R.id.dialog_trip1_time);
        final TextView trip2Time = dialog.findViewById(R.id.dialog_trip2_time);
        final TextView trip3Time = dialog.findViewById(R.id.dialog_trip3_time);
        // String.format uses the default locale with one decimal. For example, 12.34 becomes
        // "12.3km", or "12,3km" under a locale with a decimal comma.
        trip1.setText(String.format("%.1f",ApeLocationService.tripMeter1) + "km");
        trip2.setText(String.format("%.1f",ApeLocationService.tripMeter2) + "km");
        trip3.setText(String.format("%.1f",ApeLocationService.tripMeter3) + "km");
        // Elapsed times are rendered by ApeFormat.secondsToHHMM from the seconds counters.
        trip1Time.setText(ApeFormat.secondsToHHMM(ApeLocationService.tripMeter1Time));
        trip2Time.setText(ApeFormat.secondsToHHMM(ApeLocationService.tripMeter2Time));
        trip3Time.setText(ApeFormat.secondsToHHMM(ApeLocationService.tripMeter3Time));

        // Bold italic marks a meter that is counting; the same rule is applied again on each
        // refresh below.
        if (!ApeLocationService.tripMeter1Paused){
            trip1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            trip1Time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        } else {
            trip1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            trip1Time.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        if (!ApeLocationService.tripMeter2Paused){
            trip2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            trip2Time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        } else {
            trip2.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            trip2Time.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        if (!ApeLocationService.tripMeter3Paused){
            trip3.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            trip3Time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
        } else {
            trip3.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            trip3Time.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
        }

        // The handler is bound to the looper of the thread calling this method. The runnable
        // reposts itself every 1000 ms, so the dialog tracks the meters until removeCallbacks
        // stops it.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run(){
                trip1.setText(String.format("%.1f",ApeLocationService.tripMeter1) + "km");
                trip2.setText(String.format("%.1f",ApeLocationService.tripMeter2) + "km");
                trip3.setText(String.format("%.1f",ApeLocationService.tripMeter3) + "km");
                trip1Time.setText(ApeFormat.secondsToHHMM(ApeLocationService.tripMeter1Time));
                trip2Time.setText(ApeFormat.secondsToHHMM(ApeLocationService.tripMeter2Time));
                trip3Time.setText(ApeFormat.secondsToHHMM(ApeLocationService.tripMeter3Time));
                if (!ApeLocationService.tripMeter1Paused){
                    trip1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                    trip1Time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                } else {
                    trip1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    trip1Time.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }

                if (!ApeLocationService.tripMeter2Paused){
                    trip2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                    trip2Time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                } else {
                    trip2.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    trip2Time.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }

                if (!ApeLocationService.tripMeter3Paused){
                    trip3.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                    trip3Time.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
                } else {
                    trip3.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                    trip3Time.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
                }
                handler.postDelayed(this, 1000);
            }
        };
        handler.postDelayed(r, 1000);
        // Stored so onDestroy can cancel the refresh if the activity goes away while the dialog is
        // still open.
        tripHandler = handler;
        tripRefresh = r;
        Button resetTrip1 = dialog.findViewById(R.id.dialog_trip1_reset);
        Button resetTrip2 = dialog.findViewById(R.id.dialog_trip2_reset);
        Button resetTrip3 = dialog.findViewById(R.id.dialog_trip3_reset);
        resetTrip1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Zeroes the shared static meter, so the toolbar reading also drops to zero on its
                // next tick. The dialog text is set at once rather than waiting up to a second for
                // the refresh.
                ApeLocationService.tripMeter1 = 0.0f;
                ApeLocationService.tripMeter1Time = 0.0f;
                trip1.setText("0,0km");
                trip1Time.setText("00:00");
            }
        });
        resetTrip2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApeLocationService.tripMeter2 = 0.0f;
                ApeLocationService.tripMeter2Time = 0.0f;
                trip2.setText("0,0km");
                trip2Time.setText("00:00");
            }
        });
        resetTrip3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApeLocationService.tripMeter3 = 0.0f;
                ApeLocationService.tripMeter3Time = 0.0f;
                trip3.setText("0,0km");
                trip3Time.setText("00:00");
            }
        });
        final Button trip1Start = dialog.findViewById(R.id.dialog_trip1_start);
        final Button trip2Start = dialog.findViewById(R.id.dialog_trip2_start);
        final Button trip3Start = dialog.findViewById(R.id.dialog_trip3_start);
        // Running meters get "Pysäytä" at open; paused ones keep the label from the layout.
        if (!ApeLocationService.tripMeter1Paused){
            trip1Start.setText("Pysäytä");
        }
        if (!ApeLocationService.tripMeter2Paused){
            trip2Start.setText("Pysäytä");
        }
        if (!ApeLocationService.tripMeter3Paused){
            trip3Start.setText("Pysäytä");
        }

        trip1Start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            // XOR with true flips the paused flag. A running meter becomes paused and shows
            // "Aloita"; a paused one resumes and shows "Pysäytä". The typeface follows on the next
            // refresh tick.
            ApeLocationService.tripMeter1Paused ^= true;
            if (!ApeLocationService.tripMeter1Paused){
                trip1Start.setText("Pysäytä");
            } else {
                trip1Start.setText("Aloita");
            }

            }
        });
        // Same toggle as the first meter, applied to the second meter's paused flag.
        trip2Start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            ApeLocationService.tripMeter2Paused ^= true;
            if (!ApeLocationService.tripMeter2Paused){
                trip2Start.setText("Pysäytä");
            } else {
                trip2Start.setText("Aloita");
            }

            }
        });
        // Same toggle as the first meter, applied to the third meter's paused flag.
        trip3Start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            ApeLocationService.tripMeter3Paused ^= true;
            if (!ApeLocationService.tripMeter3Paused){
                trip3Start.setText("Pysäytä");
            } else {
                trip3Start.setText("Aloita");
            }

            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresher is stopped before dismissing, so it no longer reposts itself
                // against the views of a closed dialog.
                handler.removeCallbacks(r);
                dialog.dismiss();
            }
        });
        // The dialog is sized to the screen before it is shown.
        ApeUtil.setDialogSizeByScreen(this, dialog, true);
        dialog.show();
    }

    /**
     * Overload for String arguments. Calls with a String, including those in setContentView, land
     * here and update the toolbar's own title view instead of the action bar title.
     */
    protected void setTitle(String title){
        activityTitle.setText(title);
    }

	@Override
    public void onStart() {
		super.onStart();
		
	}
	
	@Override
    public void onStop() {
        super.onStop();
    }

	@Override
    public void onPause(){
        super.onPause();
        // Stops the one-second tick while the activity is not in the foreground; onResume posts it
        // again.
        bgHandler.removeCallbacks(bgRunnable);
    }

    /**
     * Sets up the once-a-second background timer that refreshes icons and periodically checks the API token.
     */
    protected void baseBackgroundTimer() {
        bgHandler = new Handler();
        bgRunnable = new Runnable() {
            @Override
            public void run() {
                // For example, after 60 runs the counter goes from 60 to 0. It then resets to 60
                // and triggers a token check, so each check is one minute of resumed time after
                // the last.
                orderFetchCounter--;
                if (orderFetchCounter <= 0){
                    orderFetchCounter = ORDER_FETCH_INTERVAL;
                    ApiService.checkAndUpdateToken();
                }
                // Indicators are refreshed on every tick, so connection, GPS and mail state lag by
                // at most about a second.
                updateIcons();
                // Check if there are waiting orders
                if (AppGlobals.Comm(getApplicationContext()).nextOrderIsAwaiting() && !processingOrder){
                    processingOrder = true;
                }
                // Reposting keeps the chain alive; only the removeCallbacks in onPause breaks it.
                bgHandler.postDelayed(this, 1000);
            }
        };
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_base, menu);
        // Kept so onResume and the mailbox toggle can look up menu items later.
        this.menu = menu;
        // The mailbox global may be null. The auto-show checkbox and mailbox item are only wired
        // when it exists.
        if (AppGlobals.Mailbox != null) {
            MenuItem track = menu.findItem(R.id.action_mailbox_newmessages);
            track.setChecked(AppGlobals.Mailbox.isAutoShowNewMessage());
            mailboxMenuItem = menu.findItem(R.id.action_imsg);
        }
		Log.wtf("test", "init item");
        // Refreshes the indicators at once so the toolbar does not wait for the next timer tick.
        updateIcons();
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Handle item selection
        int id = item.getItemId();
        // The settings item is consumed without any action here.
        if (id == R.id.action_settings){
            return true;
        }
        // Same connection check and dialogs as the internet icon click set up in setContentView.
        if (id == R.id.action_mainactivity_icon_internet) {
            try {
                AppGlobals.Comm(getApplicationContext()).sendPING();
                if (AppGlobals.Comm(getApplicationContext()).isConnected()) {
                    ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(R.string.gprs_connection_ok,
                            AppGlobals.Comm(getApplicationContext()).getConnectedServerAddr(),
                            AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles()), BaseActivity.this);
                } else {
                    ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(R.string.gprs_connection_notok,
                            AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles()), BaseActivity.this);
                }
            } catch (Exception e) {
                ApeAndroid.showDialogOk(getString(R.string.gprs_connection), getString(R.string.gprs_connection_broke,
                        AppGlobals.Comm(getApplicationContext()).getNumberOfUnsentFiles()), BaseActivity.this);
            }
            return true;
        }
        if (id == R.id.action_mailbox_newmessages) {
            MenuItem track = menu.findItem(R.id.action_mailbox_newmessages);

            // The new checked state is the inverse of the current one. It is stored as the mailbox
            // auto-show setting, and a toast reports the on or off result.
            boolean isHiding = !track.isChecked();
            Log.d(TAG, "set autoShowNewMessages: " + isHiding);
            track.setChecked(isHiding);
            AppGlobals.Mailbox.setAutoShowNewMessage(isHiding);
            if (isHiding) {
                Toast.makeText(this, R.string.action_mailbox_newmessages_on, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.action_mailbox_newmessages_off, Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (id == R.id.action_imsg) {
            AppGlobals.Mailbox.showMailbox(BaseActivity.this);
            return true;
        }
        // Shows the GPS dialog. This branch has no return, so control continues to
        // super.onOptionsItemSelected at the end.
        if (id == R.id.action_gps) {
            if (ApeLocationService.hasGPSFix) {
                ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_ok), BaseActivity.this);
            } else {
                ApeAndroid.showDialogOk(getString(R.string.gps_connection), getString(R.string.gps_not_ok), BaseActivity.this);
            }
        }
        else if(id == R.id.action_theme) {
        }
        else if (id == R.id.action_sessioninfo) {
            // Shows whether the location data is ready and its version. A failure is only logged,
            // and the item still counts as handled.
            try {
                ApeAndroid.showDialogOk(getString(R.string.sessioninfo_title), getString(R.string.sessioninfo_str,
                        AppGlobals.TDS(getApplicationContext()).isLocationsReady(),
                        AppGlobals.TDS(getApplicationContext()).getLocationsVersion()), BaseActivity.this);
            }catch (Exception e) {
                log.error("Datainfo show: ", e);
            }
            return true;
        } else if(id == R.id.action_manualsqliteupdate){
            try {
                log.info("** Manual SQLiteUpdate invoked **");
                // Deletes the KPN data, then requests a forced CSV update from a fixed early
                // timestamp, not the stored last-update time. A failure in either step shows an
                // error dialog.
                AppGlobals.Database(getApplicationContext()).deleteKPNData();
                AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(true, "2000-01-01 00:00:00");
            } catch (Exception e) {
                log.error("action_manualsqliteupdate", e);
                ApeAndroid.showDialogOk("Virhe", "Päivityspyynnön lähetys ei onnistu. Yhteyskatko?", BaseActivity.this);
            }
        } else if (id == android.R.id.home) {
            // The home/up arrow simply finishes this activity.
            finish();
            return true;
        } else if (id == R.id.action_versioninfo) {
            // The car text defaults to the not-registered string and is replaced by carReg only
            // when carReady is true. A config read error is caught together with dialog errors.
            String car = getString(R.string.productinfo_notreg);
        	try {
        		if (AppGlobals.Conf.getBoolean("carReady")) {
        			car = AppGlobals.Conf.getString("carReg");
        		}
	            
	            ApeAndroid.showDialogOk(getString(R.string.productinfo_title),
	            		getString(R.string.productinfo_sw) + "Android/WesternAPE\n" +
	            		getString(R.string.productinfo_version) + ProductInfo.getApeVersion(getApplicationContext()) + "\n" +
	            		getString(R.string.productinfo_car) + car,
	            		BaseActivity.this);
	        } catch (Exception e) {
	            log.error("versionInfo", e);
	        }

            return true;
        } else if (id ==  R.id.action_bluetooth){
            // Opens the device picker with the printer purpose as an extra. The chosen address
            // comes back in onActivityResult under ACTIVITYRESULT_BLUETOOTH.
            Intent bluetoothIntent = new Intent(getApplicationContext(), BluetoothActivity.class);
            bluetoothIntent.putExtra("BluetoothActivity.EXTRA_QUERY_DEVICE_TYPE", getString(R.string.bluetooth_device_purpose_printer));
            startActivityForResult(bluetoothIntent, ACTIVITYRESULT_BLUETOOTH);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy(){
        // tripHandler stays null if the trip dialog was never opened, hence the guard.
        if (tripHandler != null) {
            tripHandler.removeCallbacks(tripRefresh);
        }
        super.onDestroy();
    }
    
	public void logOut(View view) {
		Log.d("testi", this.getLocalClassName() + " logOut");
	}
	
	@Override
	public void onResume(){
		// The status button is refreshed first, then the tick chain is restarted with a one-second
		// delay.
		UpdateStatus();
		bgHandler.postDelayed(bgRunnable, 1000);
		super.onResume();
        if (AppGlobals.Mailbox != null) {
            // Binds the mailbox to this activity so the mailbox works against whichever screen
            // resumed last.
            AppGlobals.Mailbox.setmActivity(this);
        }
        updateIcons();
        if (menu != null) {
            try {
                // Re-syncs the auto-show checkbox. An exception here, such as from a null mailbox,
                // is ignored.
                MenuItem track = menu.findItem(R.id.action_mailbox_newmessages);
                track.setChecked(AppGlobals.Mailbox.isAutoShowNewMessage());
            } catch (Exception e){

            }
        }
        // Registers the order and product-insert handlers on the shared comm object each time this
        // activity resumes.
        getOrdersHandler();
        // Parses the vehicle-status XML, stores it through the status class, then refreshes the
        // button on the UI thread. This completes the request that UpdateStatus sends when the
        // stored status is 0. Parse or save errors are only logged.
        AppGlobals.Comm(getApplicationContext()).setVehicleStatusHandler(new IApeCommHandler(){
            @Override
            public void handleVehicleStatus(String xmldata){
                Document doc = null;
                try {
                    doc = AppGlobals.AFS(getApplicationContext()).readXmlDocument(xmldata);
                    status status = new status().createFromXML(doc);
                    status.saveToDB(status, getApplicationContext());
                    BaseActivity.this.runOnUiThread(new Runnable(){
                        @Override
                        public void run(){
                            UpdateStatus();
                        }
                    });
                } catch (Exception e){
                    Log.wtf("Exception", e);
                }

            }
        });
	}

	/**
	 * Called from every timer tick, from onCreateOptionsMenu and from onResume. The icons are
	 * null-checked but the trip views are not, and a NullPointerException anywhere in the block is
	 * caught and logged.
	 */
	protected void updateIcons(){
	    try {
            if (mailIcon != null && AppGlobals.Mailbox != null) {
                if (AppGlobals.Mailbox.getNewMessageCount() > 0) {
                    mailIcon.setImageDrawable(getResources().getDrawable(R.drawable.new_email_1));
                } else {
                    mailIcon.setImageDrawable(getResources().getDrawable(R.drawable.email_1));
                }
            }
            if (wifiIcon != null) {
                if (AppGlobals.Comm(getApplicationContext()).isConnected()) {
                    wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.gprs_green));
                } else {
                    wifiIcon.setImageDrawable(getResources().getDrawable(R.drawable.gprs_red));
                }
            }
            if (gpsIcon != null) {
                if (ApeLocationService.hasGPSFix) {
                    gpsIcon.setImageDrawable(getResources().getDrawable(R.drawable.gps_green));
                } else {
                    gpsIcon.setImageDrawable(getResources().getDrawable(R.drawable.gps_red));
                }
            }
            // For example, a trip meter value of 12.34 gives "Trip1" and "12.3km" on two lines. As
            // in the dialog, the decimal separator follows the default locale.
            tripMeter1.setText(String.format("Trip1\n%skm", String.format("%.1f", (ApeLocationService.tripMeter1))));
            tripMeter2.setText(String.format("Trip2\n%skm", String.format("%.1f", (ApeLocationService.tripMeter2))));
            tripMeter3.setText(String.format("Trip3\n%skm", String.format("%.1f", (ApeLocationService.tripMeter3))));

            // Bold italic marks a counting meter and normal a paused one, matching the trip
            // dialog.
            if (!ApeLocationService.tripMeter1Paused){
                tripMeter1.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            } else {
                tripMeter1.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            if (!ApeLocationService.tripMeter2Paused){
                tripMeter2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            } else {
                tripMeter2.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
            if (!ApeLocationService.tripMeter3Paused){
                tripMeter3.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD_ITALIC));
            } else {
                tripMeter3.setTypeface(Typeface.defaultFromStyle(Typeface.NORMAL));
            }
        }catch (NullPointerException e){
	        log.error("NPE at updateIcons" , e);
        }
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth picker result is handled; other request codes fall through the switch
        // unchanged.
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: " + requestCode + " " + resultCode);
        switch(requestCode) {
            case ACTIVITYRESULT_BLUETOOTH:
                log.info("ACTIVITYRESULT_BLUETOOTH: " + resultCode);
                if (resultCode == Activity.RESULT_OK){
                    // The picker returns the chosen device address. An empty string is treated as
                    // the user turning the printer off.
                    String MacAddr = data.getStringExtra("BluetoothActivity.RESULT_DEVICE_ADDRESS");
                    log.debug("Selected BTdev address: " + MacAddr);


                    // Any open printer connection is closed before the global is replaced.
                    if (AppGlobals.Printer != null){
                        AppGlobals.Printer.close();
                    }

                    try {
                        // The address is saved to the client config before the new connection
                        // starts. A save error is logged without aborting the switch.
                        AppGlobals.Conf.put("BT.Printer", MacAddr);
                        AppGlobals.saveClientConf(getApplicationContext());
                    } catch (Exception e){
                        log.error("Error saving BT address: " + e.getMessage());
                    }

                    // A new service object is always created, but it is only started and sent a
                    // test line when an address was chosen.
                    AppGlobals.Printer = new BluetoothService("Printer");
                    if (!MacAddr.equals("")) {
                        AppGlobals.Printer.start(MacAddr);
                        try{
                            // The test line is sent as UTF-8 bytes; UnsupportedEncodingException
                            // is declared by getBytes(String) and only printed here.
                            AppGlobals.Printer.send("TULOSTIN KYTKETTY\n".getBytes("UTF-8"));
                        }catch (UnsupportedEncodingException e){
                            e.printStackTrace();
                        }

                    } else {
                        log.debug("BT Printer: user disabled printer.");
                    }
                }
        }
    }

    /**
     * Lets the user pick a sub-region, which sets the price calculation type. Options for the
     * configured region are loaded first. An empty list or a lookup error shows the message as a
     * toast, and no dialog opens.
     */
    protected void changeRegionDialog(){
        String[] scOptions;
        String[] rkeys;
        String[] opts;
        try {
            scOptions = RegionalManager.getSubRegionOptions(getApplicationContext(), AppGlobals.Conf.getString("region"));
            if (scOptions.length ==0) {
                throw new Exception(getString(R.string.unknown_country, AppGlobals.Conf.getString("region")));
            }
        } catch (Exception e) {
            Toast.makeText(BaseActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        final Dialog dlg = new Dialog(this);
        dlg.setTitle("Valitse paikkakunta");
        dlg.setContentView(R.layout.dialog_changeregion);
        Button save = dlg.findViewById(R.id.changereg_save_button);
        final Spinner spDepa = dlg.findViewById(R.id.companyreg_department);

        rkeys = new String[scOptions.length];
        opts = new String[scOptions.length];

        // The current type is read as a string, defaulting to "0", so it can be compared with the
        // key text of each option.
        String currentType = AppGlobals.Conf.optString("contractPriceCalcType", "0");
        TextView pricelistInfo = dlg.findViewById(R.id.changereg_pricelist);
        try {
            // Shows the active price list's description; any error leaves the layout's text in
            // place.
            pricelistInfo.setText(PriceCalculator.getInstance().PriceList().DescriptionField());
        } catch (Exception e){
            e.printStackTrace();
        }

        int selIndex = 0;
        // Each option is split on spaces into a key and a label. For example, "3 Label" gives key
        // "3" and label "Label". If the config holds "3", that entry is preselected; with no
        // match, index 0 is used.
        for (int i = 0; i < scOptions.length; ++i) {
            Log.d("CompanyReg", "processing "+scOptions[i]);
            String[] pieces = scOptions[i].split(" ");
            rkeys[i] = pieces[0];
            opts[i] = pieces[1];
            if (rkeys[i].equals(currentType))
                selIndex = i;
        }

        // The spinner shows only the labels; rkeys keeps the matching keys at the same indexes.
        ArrayAdapter<String> sList = new ArrayAdapter<>(this, android. R.layout.simple_spinner_item, opts);
        sList.setDropDownViewResource(android. R.layout.simple_spinner_dropdown_item);

        spDepa.setAdapter(sList);
        spDepa.setSelection(selIndex);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The selected key is parsed as an int, stored as contractPriceCalcType,
                    // applied to the region and the price calculator, and confirmed in a dialog.
                    // Any failure, such as a non-numeric key, is only logged. The dialog is
                    // dismissed either way.
                    int selectedRegion = spDepa.getSelectedItemPosition();
                    int calcType = Integer.parseInt(rkeys[selectedRegion]);
                    AppGlobals.Conf.put("contractPriceCalcType", calcType);
                    String opt = RegionalManager.getInstance().setRegion(AppGlobals.Conf.getString("region"), calcType);
                    AppGlobals.saveClientConf(getApplicationContext());

                    PriceCalculator.getInstance().ChangePriceCalcType(calcType);
                    ApeAndroid.showDialogOk(getString(R.string.regional_changed_title),
                            getString(R.string.regional_changed_to, opt),
                            BaseActivity.this);
                } catch (Exception e) {
                    log.error("ChangeRegion", e);
                }

                dlg.dismiss();
            }
        });

        dlg.show();
    }

    protected void getOrdersHandler () {
        final BaseActivity activity = this;
        // For each order row in the XML, checks the orderRow table by rowOrderId. Rows not yet
        // stored get an accept dialog; stored ones are saved and acknowledged silently. Dialogs
        // are built through runOnUiThread, and a mailbox message reports the count.
        AppGlobals.Comm(getApplicationContext()).setGetWesternOrderHandler(new IApeCommHandler() {

            @Override
            public void handleGetWesternOrders(String xmlData) {
                try {
                    Document doc = AppGlobals.AFS(getApplicationContext()).readXmlDocument(xmlData);
                    OrderManager orderRows = new OrderManager(activity);
                    OrderRow[] OrderRowsArray = orderRows.createFromXML(doc);
                    int orderCount = 0;
                    for (int i=0; i<OrderRowsArray.length;i++) {
                        final OrderRow o = OrderRowsArray[i];
                        // show is true only when the query returns no row, i.e. the order is not
                        // yet in the local table.
                        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[]{String.valueOf(o.getRoworderid())});
                        final boolean show = !c.moveToFirst();
                        c.close();
                        // The counter includes already stored orders too, so the message counts
                        // every row in the XML.
                        orderCount++;
                        BaseActivity.this.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showOrderAccept(o, show);
                            }
                        });
                    }
                    // One row produces the singular message; for example, three rows give "3 uutta
                    // tilausta lisätty." No message is created when the XML holds no rows.
                    if(orderCount > 0){
                        if(orderCount == 1){
                            AppGlobals.Mailbox.createMessage("1 uusi tilaus lisätty.", false, "APE", new Date(), "0001", false, false, "", activity);
                        }
                        else {
                            AppGlobals.Mailbox.createMessage(orderCount + " uutta tilausta lisätty.", false, "APE", new Date(), "0001", false, false, "", activity);
                        }
                    }

                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Parses product rows, saves them and shows a dialog listing what was actually inserted.
        // It first waits until no order accept is pending, so products land after their orders
        // have been resolved.
        AppGlobals.Comm(getApplicationContext()).setProductInsertHandler(new IApeCommHandler() {

            @Override
            public void handleProductInsert(String xmlData) {
                // Waiting for orderaccept process to finish
                try{
                    while (isInAcceptProcess())Thread.sleep(1000);
                }catch  (InterruptedException e){
                    e.printStackTrace();
                }

                try {
                    Document doc = AppGlobals.AFS(getApplicationContext()).readXmlDocument(xmlData);
                    ProductInsert productInsert = new ProductInsert(activity);
                    ArrayList<OrderProduct> productRows = productInsert.createFromXML(doc);
                    // saveProductsToDB returns the rows actually inserted. An empty result is only
                    // logged, and no dialog is shown.
                    final ArrayList<OrderProduct> productInserted = productInsert.saveProductsToDB(productRows);
                    if(productInserted.isEmpty()){
                        log.info("Nothing has been added to order for product_row : " + productRows.toString());
                    } else {
                        activity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                showProductInsert(productInserted);
                            }
                        });
                    }

                } catch(Exception e){
                    e.printStackTrace();
                }
                // The base handler runs after processing, including when parsing or saving threw.
                super.handleProductInsert(xmlData);
            }
        });

    }

    /**
     * Uses the given view's window token, so the view must be attached to a window.
     */
    protected void hideKeyboard(View v){
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * acceptProcess is true from entry until every pending order is resolved. Each exit lowers the
     * pending count: a direct save of a known order, accept, decline, or an exception while
     * building the dialog. The flag is cleared when the count reaches zero.
     * The product-insert handler waits on this flag.
     */
    public void showOrderAccept(final OrderRow order, boolean show) {
        // Counter and flag are raised before anything else, so every branch below can lower the
        // counter exactly once.
        pendingAccepts++;
        acceptProcess = true;
        // An order already in the local table is saved again and marked "A" straight away, with no
        // dialog. For example, one pending accept goes from 1 back to 0 and the flag clears.
        if (!show) {
            new OrderManager(this).saveOrderToDB(order);
            AppGlobals.Comm(getApplicationContext()).updateOrderStatus(String.valueOf(order.getRoworderid()), "A", "");
            acceptProcess = --pendingAccepts > 0;
        } else {

            try {
				final OrderManager omg = new OrderManager(this);

				final OrderRow have = order;
                log.debug("Showing order: " + order.toString());
                // Full-screen and not cancelable, so only Accept or Decline can resolve the order
                // and lower the counter.
                final Dialog dialog = new Dialog(this, R.style.AppTheme);
                dialog.setContentView(R.layout.dialog_orderaccept);
                dialog.setCancelable(false);
                dialog.setTitle(getString(R.string.new_order));

                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                Button Accept = dialog.findViewById(R.id.button_accept);
                Button Decline = dialog.findViewById(R.id.button_decline);

                Accept.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        // Saves the order, marks it "A", dismisses and lowers the counter. For
                        // example, with two dialogs open the counter goes from 2 to 1 and the flag
                        // stays true.
                        omg.saveOrderToDB(have);
                        AppGlobals.Comm(getApplicationContext()).updateOrderStatus(String.valueOf(have.getRoworderid()), "A", "");
                        dialog.dismiss();
                        acceptProcess = --pendingAccepts > 0;
                        // Compared against the fully qualified class name; getLocalClassName() drops
                        // the package prefix when it equals the application's package.
                        if (getComponentName().getClassName().equals("fi.dallatra.ape.order.NapapiiriOrdersActivity")) {
                            ((NapapiiriOrdersActivity) BaseActivity.this).loadAdapter();
                        }
						try {
							// After an accept, requests an unforced data update from the last
							// stored update timestamp. A comm failure is only printed.
							AppGlobals.Comm(getApplicationContext()).GetPatsDataUpdateCSV(false, AppGlobals.Database(getApplicationContext()).getLastUpdateTimestamp());
						} catch (ApeCommException e) {
							e.printStackTrace();
						}
                    }
                });
                Decline.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        // Declined orders are not saved locally; they are only marked "Z" on the
                        // server side.
                        AppGlobals.Comm(getApplicationContext()).updateOrderStatus(String.valueOf(have.getRoworderid()), "Z", "");
                        dialog.dismiss();
                        acceptProcess = --pendingAccepts > 0;
                    }
                });

                TextView oTime = (TextView) dialog.findViewById(R.id.orderaccept_time);
                oTime.setText(ApeFormat.dateTimeFormat().format(have.getRowDeliveryTime()));

                TextView customer = (TextView) dialog.findViewById(R.id.orderaccept_customer);
                customer.setText(have.getRowcustomername());

                TextView address = (TextView) dialog.findViewById(R.id.orderaccept_worksite);
                address.setText(have.getRowworksitename());

                TextView target = (TextView) dialog.findViewById(R.id.orderchild_target);
                target.setText(have.getRowdeliveryaddress());

                // Extra address lines and the phone number are appended on new lines, but only
                // when non-blank. A newline is added only if the field already has text. For
                // example, an empty address with address2 "B" gives "B" with no leading newline.
                if (!have.getRowdeliveryaddress2().trim().isEmpty()) {
                    if (!target.getText().toString().trim().isEmpty()) {
                        target.append("\n");
                    }
                    target.append(have.getRowdeliveryaddress2().trim());
                }
                if (!have.getRowphonenumber().trim().isEmpty()) {
                    if (!target.getText().toString().trim().isEmpty()) {
                        target.append("\n");
                    }
                    target.append(have.getRowphonenumber().trim());
                }

                LinearLayout Product_insert = (LinearLayout) dialog.findViewById(R.id.Product_insert_new_order);
                // Lists the order's products using the unlabelled row layout.
                fillProductInsertTableNewOrder(Product_insert, have.getRowProducts());

                TextView comment = (TextView) dialog.findViewById(R.id.orderaccept_comment);
                comment.setText(have.getRowinfo());
                // The order is marked "W" just before the dialog is shown and stays in that state
                // until a button is pressed.
                AppGlobals.Comm(getApplicationContext()).updateOrderStatus(String.valueOf(order.getRoworderid()), "W", "");
                dialog.show();
            } catch (Exception e) {
                // The counter is lowered here too. Otherwise a failed dialog would keep
                // acceptProcess true and block the product-insert handler indefinitely.
                log.error("showCargobookAccept", e);
                acceptProcess = --pendingAccepts > 0;
            }
        }
    }

    /**
     * Read by the product-insert handler's wait loop.
     */
    public Boolean isInAcceptProcess(){
        return acceptProcess;
    }

    /**
     * Shows a cancelable dialog listing the products that were inserted into existing orders. Any
     * error while building it is logged.
     */
    public void showProductInsert(ArrayList<OrderProduct> productsToOrder) {
        Log.wtf("hey", productsToOrder.toString());
        try {
            final Dialog dialog = new Dialog(this);
            dialog.setContentView(R.layout.dialog_add_product);
            dialog.setCancelable(true);
            dialog.setTitle("Tuotteita lisätty tilaukseen");

            LinearLayout Product_insert = (LinearLayout) dialog.findViewById(R.id.Product_insert_layout);
            fillProductInsertTable(Product_insert, productsToOrder);

            Button accept = (Button) dialog.findViewById(R.id.button_accept);


            accept.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } catch (Exception e) {
            log.info(e);
        }


    }
    /**
     * Adds one inflated row per product, with labelled fields for order key, product name, amount
     * with unit, and pickup area.
     */
    private void fillProductInsertTable(LinearLayout llroot, ArrayList<OrderProduct> insertedProduct){

        for (OrderProduct p : insertedProduct){
            LinearLayout llrow = (LinearLayout) View.inflate(this, R.layout.product_insert_listview, null);
            TextView header = llrow.findViewById(R.id.Product_header_list);
            TextView product = llrow.findViewById(R.id.Product_name);
            TextView amount = llrow.findViewById(R.id.Product_amount);
            TextView takingArea = llrow.findViewById(R.id.product_orderTakingArea);

            header.setText("Tilausnumero : " + p.getOrderKey());
            product.setText("Toutenimi : " + p.getOrderProductName());
            amount.setText("Tilattu määrä : " + p.getOrderAmount() + " " + p.getOrderUnit());
            takingArea.setText("Nouto : " + p.getOrderTakingArea());
            llroot.addView(llrow);
        }
    }

    /**
     * Same per-product rows as fillProductInsertTable but with bare values, for the new-order
     * accept dialog.
     */
    private void fillProductInsertTableNewOrder(LinearLayout llroot, ArrayList<OrderProduct> insertedProduct){

        for (OrderProduct p : insertedProduct){
            LinearLayout llrow = (LinearLayout) View.inflate(this, R.layout.product_insert_new_order, null);
            TextView product = llrow.findViewById(R.id.Product_name);
            TextView amount = llrow.findViewById(R.id.Product_amount);
            TextView takingArea = llrow.findViewById(R.id.product_orderTakingArea);

            product.setText(p.getOrderProductName());
            amount.setText(p.getOrderAmount() + " " + p.getOrderUnit());
            takingArea.setText(p.getOrderTakingArea());
            llroot.addView(llrow);
        }
    }


    /**
     * Count the open cargobooks and orders and set the counts to Button texts
     */
    private void setCountsToButtonTexts(){

        // Counts cargobooks with state 0 for the car registration of the current session.
        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT COUNT(*) FROM kpn_saved_cargobooks WHERE state=0 AND car_reg=?", new String[]{AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
        c.moveToFirst();

        try {
            // A non-zero count is appended to the title. For example, 3 open cargobooks show as
            // the title followed by " (3)"; zero shows the bare title.
            if (c.getInt(0) > 0) {
                Button b = findViewById(R.id.main_cargobooks);
                b.setText(getString(R.string.title_activity_kpn_cargobooks) + " (" + c.getInt(0) + ")");
            } else {
                Button b = findViewById(R.id.main_cargobooks);
                b.setText(getString(R.string.title_activity_kpn_cargobooks));
            }

            // Same pattern for orders with order_closed 0 on this car.
            c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT COUNT(*) FROM orders WHERE order_closed=0 AND order_car_reg=?", new String[]{AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
            c.moveToFirst();
            if (c.getInt(0) > 0) {
                Button b = findViewById(R.id.main_orderlist);
                b.setText(getString(R.string.orders) + " (" + c.getInt(0) + ")");
            } else {
                Button b = findViewById(R.id.main_orderlist);
                b.setText(getString(R.string.orders));
            }


        } catch (Exception e) {
        }
        c.close();
    }

    /**
     * Offers the five driver statuses; each button saves its status and updates the status button.
     */
    public void openStatusSelect(View view){
        final Dialog dialog = new Dialog(this);
        dialog.setTitle("Valitse tila");
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_choose_status);
        ApeUtil.setDialogSizeByScreen(BaseActivity.this, dialog, true);

        ((Button) dialog.findViewById(R.id.free)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusFreeClicked();
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.working)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The dialog is dismissed only if saving succeeds; on an ApeCommException it
                    // stays open.
                    statusWorkingClicked();
                    dialog.dismiss();
                } catch (ApeCommException e) {
                    e.printStackTrace();
                }
            }
        });
        ((Button) dialog.findViewById(R.id.maintenance)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusMaintenanceClicked();
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.morning_free)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Here the dialog is dismissed whether or not saving threw.
                    statusMorningFreeClicked();
                } catch (ApeCommException e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.holiday)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusHolidayClicked();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Sets status code 1 with the yellow button and clears both start and end dates. The button
     * changes before saving, so a save failure, which is only printed, leaves the button showing
     * the new state.
     */
    public void statusFreeClicked(){
        Button statusButton = findViewById(R.id.statusButton);
        Date timeStamp = Calendar.getInstance().getTime();
        statusButton.setText(getString(R.string.free));
        statusButton.setBackgroundColor(getResources().getColor(R.color.button_yellow));
        status s = new status();
        s.setStatus(1);
        s.setCarRegistration(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
        s.setComment(null);
        s.setTimeStamp(timeStamp);
        s.setStartDate(null);
        s.setEndDate(null);
        try {
            status.SaveStatus(s, getApplicationContext());
        } catch (ApeCommException e) {
            e.printStackTrace();
        }
    }
    /**
     * Status code 2, also yellow. Save errors propagate to the caller, which catches them in
     * openStatusSelect.
     */
    public void statusMorningFreeClicked() throws ApeCommException {
        Button statusButton = findViewById(R.id.statusButton);
        statusButton.setText(getString(R.string.morning_free));
        statusButton.setBackgroundColor(getResources().getColor(R.color.button_yellow));
        status s = new status();
        s.setStatus(2);
        s.setCarRegistration(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
        s.setComment(null);
        s.setTimeStamp(Calendar.getInstance().getTime());
        status.SaveStatus(s, getApplicationContext());

    }

    /**
     * Status code 3 with the green button; save errors propagate to the caller.
     */
    public void statusWorkingClicked() throws ApeCommException {
        Button statusButton = findViewById(R.id.statusButton);
        statusButton.setText(getString(R.string.working));
        statusButton.setBackgroundColor(getResources().getColor(R.color.button_green));
        status s = new status();
        s.setStatus(3);
        s.setCarRegistration(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
        s.setComment(null);
        s.setTimeStamp(Calendar.getInstance().getTime());
        status.SaveStatus(s, getApplicationContext());
    }

    /**
     * Status code 4 with the purple button; save errors are printed and the button keeps the new
     * state.
     */
    public void statusMaintenanceClicked(){
        Button statusButton = findViewById(R.id.statusButton);
        statusButton.setText(getString(R.string.maintenance));
        statusButton.setBackgroundColor(getResources().getColor(R.color.button_purple));
        status s = new status();
        s.setStatus(4);
        s.setCarRegistration(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
        s.setComment(null);
        s.setTimeStamp(Calendar.getInstance().getTime());
        try {
            status.SaveStatus(s, getApplicationContext());
        } catch (ApeCommException e) {
            e.printStackTrace();
        }
    }

    /**
     * Status code 5, also purple; save errors are printed and the button keeps the new state.
     */
    public void statusHolidayClicked(){
        Button statusButton = findViewById(R.id.statusButton);
        statusButton.setText(getString(R.string.holiday));
        statusButton.setBackgroundColor(getResources().getColor(R.color.button_purple));
        status s = new status();
        s.setStatus(5);
        s.setCarRegistration(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
        s.setComment(null);
        s.setTimeStamp(Calendar.getInstance().getTime());
        try {
            status.SaveStatus(s, getApplicationContext());
        } catch (ApeCommException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the status button from the status stored in the database. Codes 1 to 5 map to the
     * same texts and colours the status methods set, and any other code leaves the button as it
     * was.
     */
    private void UpdateStatus(){
        status s = status.loadFromDB(getApplicationContext());
        // Code 0 triggers a server request. The vehicle-status handler registered in onResume
        // saves the reply and calls this method again.
        if (s.getStatus() == 0) {
            try {
                AppGlobals.Comm(getApplicationContext()).requestVehicleStatus();
            } catch (ApeCommException e) {
                e.printStackTrace();
            }
        }
        Button statusButton = findViewById(R.id.statusButton);
        if(s.getStatus()==1){ statusButton.setText(getString(R.string.free));
            statusButton.setBackgroundColor(getResources().getColor(R.color.button_yellow));
        } else if (s.getStatus() == 2){
            statusButton.setText(getString(R.string.morning_free));
            statusButton.setBackgroundColor(getResources().getColor(R.color.button_yellow));
        } else if (s.getStatus() == 3){
            statusButton.setText(getString(R.string.working));
            statusButton.setBackgroundColor(getResources().getColor(R.color.button_green));
        } else if (s.getStatus() == 4 ){
            statusButton.setText(getString(R.string.maintenance));
            statusButton.setBackgroundColor(getResources().getColor(R.color.button_purple));
        } else if (s.getStatus() == 5){
            statusButton.setText(getString(R.string.holiday));
            statusButton.setBackgroundColor(getResources().getColor(R.color.button_purple));
        }
    }
}
