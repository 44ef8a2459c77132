package fi.dallatra.ape.kpn;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.adapters.LoadingRequestAdapter;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class KPNCargobooksActivity2 extends SQLiteSelectBaseActivity implements LoadingRequestAdapter.ClickListener, LoadingRequestAdapter.DataLoadedListener, LoadingRequestAdapter.RequestSentListener {
    private float lastUpdateDistance;
    private Date lastUpdateTime;
    private int orderId;
    private ApeCargobook apeCargobook = null;
    private Button deleteRowButton;
    private Button loadingRequestButton;
    private Button endCargobookButton;
    private TextView durationText;
    private TextView distanceText;
    private Button addProductButton;
    private boolean unloading = false;
    private HashMap<Integer, ApeTripData> tripData = new HashMap<>();
    private HashMap<Integer, Boolean> travelStarted = new HashMap<>();
    private HashMap<Integer, Boolean> travelPaused = new HashMap<>();
    private int selectedTabId = 0;
    private TableLayout travelsTable;
    private ArrayList<Button> customerTabs;
    private TextView customerText;
    private TextView worksiteText;
    private Logger log;

    /**
     * Call this periodically. It adds the time and distance since the previous call to every
     * active trip, so lastUpdateTime must be set before the first call.
     */
    private void updateViews() {
        Log.wtf("traveltest","updateViews, paused: " + travelPaused.toString());
        for(Map.Entry<Integer, ApeTripData> t : tripData.entrySet()){
            // Only trips that are started get time added, and nothing is added while unloading.
            if(travelStarted.containsKey(t.getKey()) && travelStarted.get(t.getKey()) && !unloading){
                // A trip with no paused entry is not counted. Only an explicit false counts as
                // running.
                if(travelPaused.containsKey(t.getKey()) && !travelPaused.get(t.getKey())){
                    long durationMs =  new Date().getTime() - lastUpdateTime.getTime();
                    // Whole seconds are kept and the rest is dropped, so 1999 ms adds 1 s.
                    t.getValue().drivingDuration += TimeUnit.MILLISECONDS.toSeconds(durationMs);

                    // ApeLocationService.totalDistance is a running total. The trip gets only the
                    // increase since the last call.
                    t.getValue().drivingKilometers += ApeLocationService.totalDistance - lastUpdateDistance;
                    t.getValue().tripEndKilometers = ApeLocationService.totalDistance;

                    // Only the selected tab's totals are shown, but every running trip still
                    // accumulates.
                    if(selectedTabId == t.getKey()){
                        durationText.setText(ApeFormat.secondsToHHMM(tripData.get(selectedTabId).drivingDuration));
                        distanceText.setText(String.format("%.1f", tripData.get(selectedTabId).drivingKilometers));
                    }
                }
            }
        }
        // Grey text marks a paused selected trip. A tab with no paused entry gets the day colour.
        if(travelPaused.containsKey(selectedTabId) && travelPaused.get(selectedTabId)){
            if(durationText != null && distanceText != null){
                durationText.setTextColor(getResources().getColor(R.color.apeTextDarker));
                distanceText.setTextColor(getResources().getColor(R.color.apeTextDarker));
            }
        } else {
            if(durationText != null && distanceText != null) {
                durationText.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));
                distanceText.setTextColor(getResources().getColor(R.color.apeTextDarker_Day));
            }
        }

        // The baselines are reset on every call, even when nothing was added. Time spent paused or
        // unloading is therefore never counted afterwards.
        lastUpdateDistance = ApeLocationService.totalDistance;
        lastUpdateTime = new Date();
    }

    /**
     * If any trip is still started, the user must confirm first. Confirming finishes the activity
     * without ending those trips.
     */
    public void close(View v){
        // Check if trip is started, if so -> undesirable close
        boolean notEmpty = false;
        for(Map.Entry<Integer, Boolean> s : travelStarted.entrySet()){
            if(s.getValue()){
                notEmpty = true;
                break;
            }
        }
        if(notEmpty) {
            log.debug("Trying to close activity when trip unfinished...");
            ApeAndroid.showDialog2Input(getString(R.string.travel_started_title), getString(R.string.travels_started_msg), this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Close without ending trip
                    log.info("Cancelling current trip and closing cargobooks activity...");
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    public void removeCargobook(View v){
        String title = getString(R.string.end_cargobook);
        ApeAndroid.showDialog2Input(title, getString(R.string.end_cargobook_message), this, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int which) {
                // The server is told the book is finished before the local row is marked closed.
                AppGlobals.Comm(getApplicationContext()).sendCargobookFinishedToServer(apeCargobook.cargobookId, apeCargobook.commentDriver);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(KPNCargobooksActivity2.this, "Lopetetaan kirja " + apeCargobook.cargobookId, Toast.LENGTH_SHORT).show();

                        log.info("Closing cargobook " + apeCargobook.cargobookId);

                        // These values are copied now so the later close-order dialog uses this
                        // book's order and comment, even though the tab state is reset below.
                        final String closedOrderId = apeCargobook.orderId;
                        final String finalComment = apeCargobook.commentDriver;

                        SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
                        // state=1 marks the saved cargobook as closed locally.
                        db.execSQL("UPDATE kpn_saved_cargobooks SET state=1 WHERE cargobook_id=?", new String[]{apeCargobook.cargobookId});

                        // Remove active button from view
                        int t = 0;
                        // When the selected tab is found, the view and buttons are reset.
                        // selectedTabId becomes 0, so later tabs no longer match.
                        while(t < customerTabs.size()) {
                            if(customerTabs.get(t).getId() == selectedTabId){
                                updateCustomerTabs();
                                travelsTable.removeAllViews();
                                endCargobookButton.setEnabled(false);
                                addProductButton.setEnabled(false);
                                loadingRequestButton.setEnabled(false);
                                deleteRowButton.setEnabled(false);
                                selectedTabId = 0;
                                customerText.setText(getString(R.string.customer));
                                worksiteText.setText(getString(R.string.worksite));
                            }
                            t++;
                        }

                        dialog.dismiss();
                        // Closing the order is a separate, optional confirmation. Declining leaves
                        // the order open.
                        ApeAndroid.showDialog2Input(getString(R.string.close_order), getString(R.string.close_order_confirmation_msg2), KPNCargobooksActivity2.this, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // close order to server
                                Log.wtf("testiä", "closing order: " + closedOrderId);
                                // The order status on the server is updated first. Then the local
                                // order rows are flagged closed.
                                AppGlobals.Comm(getApplicationContext()).updateOrderStatus(closedOrderId, "E", finalComment);

                                SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
                                db.execSQL("UPDATE orderRow SET orderClosed=1 WHERE rowOrderId=?", new String[]{closedOrderId});
                                log.debug("Updated order " + closedOrderId + " state to closed.");
                            }
                        });
                    }
                });
            }
        });
    }
}
