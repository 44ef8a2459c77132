/*
 * A debug screen that shows the text form of a DriveMeter and re-reads it every 500 ms. The meter
 * is handed in through the static setCounterToInspect. Until one is set, the text view keeps its
 * layout content. Polling starts in onCreate and is cancelled in onDestroy.
 */
package fi.dallatra.ape;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class CounterDebug extends AppCompatActivity {

    private Handler handler;
    private Runnable runnable;
    /**
     * Static, so a meter set before the activity starts is seen once it opens; the reference stays
     * after the activity closes.
     */
    private static DriveMeter counter;
    private final static String TAG = "CounterDebug";
    private TextView counterDebug;

    public static void setCounterToInspect(DriveMeter c){
        counter = c;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_counter_debug);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        counterDebug = (TextView) findViewById(R.id.counterDebug);
        updateTimer();
    }

    private void updateTimer(){
        // The no-argument Handler binds to the thread that runs onCreate, the main thread, so
        // setText runs on the UI thread.
        handler = new Handler();
        runnable = new Runnable() {
            public void run() {
                if (counter != null) {
                    counterDebug.setText(counter.toString());
                }
                // The runnable reposts itself even when no meter is set, so the loop runs until
                // its callbacks are removed.
                handler.postDelayed(runnable, 500);
            }
        };
        handler.post(runnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Dbg handler stop");
        // Without this the self-posting runnable would keep running and keep the destroyed
        // activity's views referenced.
        handler.removeCallbacks(runnable);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_counter_debug, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here, including the Home/Up button.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without doing anything.
            return true;
        }
        // The Up arrow just closes this screen instead of navigating to a parent.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
