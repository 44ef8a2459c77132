/*
 * Checks the main screen's toolbar after login. The internet, GPS and mail icons reflect a live
 * connection, no fix yet and one unread message, and tapping them shows explanatory alerts. The
 * trip meter dialog accumulates distance from ApeLocationService only while its meter is started.
 * Time is advanced with the main looper's idleFor, and locations are fed straight into a service
 * built from the service intent the app started.
 */
package fi.dallatra.ape.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The toolbar's GPS/internet/mail indicators and the trip meters dialog. */
public class ToolbarTest extends LoginJobBase {

    private static void tick(int seconds) {
        // Runs the main-looper tasks due within the given seconds, so timed toolbar refreshes
        // happen without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static int icon(KPNMainActivity main, int id) {
        // Returns the resource id the ImageView's drawable was created from, so icons compare by
        // their R.drawable id.
        return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void indicatorsShowTheStateAndTheTripMeterCountsWhileStarted() throws Exception {
        KPNMainActivity main = login("1001", "1234");
        // The service is created from the next started service intent, and its onLocationChanged
        // is called directly below.
        ApeLocationService gps = Robolectric.buildService(ApeLocationService.class, shadowOf(app).getNextStartedService())
                .create().get();
        tick(1);
        assertEquals(R.drawable.gprs_green, icon(main, R.id.action_mainactivity_icon_internet));
        // No location has arrived yet, so the GPS icon is red. The mail icon shows one new
        // message.
        assertEquals(R.drawable.gps_red, icon(main, R.id.action_gps));
        assertEquals(R.drawable.new_email_1, icon(main, R.id.action_imsg));

        main.findViewById(R.id.action_mainactivity_icon_internet).performClick();
        // The expected text holds the server address and the number of unsent files, read from the
        // comm right after the tap. The server then records a PONG.
        int unsent = AppGlobals.Comm(app).getNumberOfUnsentFiles();
        assertEquals(main.getString(R.string.gprs_connection_ok, "127.0.0.1", unsent), alertMessage());
        assertTrue(server.store().await("PONG", 5000) != null);
        main.findViewById(R.id.action_gps).performClick();
        assertEquals(main.getString(R.string.gps_not_ok), alertMessage());

        main.findViewById(R.id.toolbar_trip1).performClick();
        Dialog trips = ShadowDialog.getLatestDialog();
        trips.findViewById(R.id.dialog_trip1_start).performClick();
        assertEquals("Pysäytä", text(trips, R.id.dialog_trip1_start));
        gps.onLocationChanged(at(60.0, 25.0));
        tick(10);
        gps.onLocationChanged(at(60.001, 25.0)); // 111 m in 10 s
        tick(1);
        // 0.001 degrees of latitude is about 111 m, which shows as 0.1km with one decimal. Trip 2
        // was never started, so its time and distance stay at zero.
        assertEquals(String.format("%.1fkm", 0.1), text(trips, R.id.dialog_trip1_distance));
        assertTrue(ApeLocationService.tripMeter1Time > 0);
        assertEquals(0f, ApeLocationService.tripMeter2Time, 0f);
        assertEquals(String.format("%.1fkm", 0.0), text(trips, R.id.dialog_trip2_distance));
        assertEquals(String.format("Trip1\n%.1fkm", 0.1), ((TextView) main.findViewById(R.id.toolbar_trip1)).getText().toString());
        // Once a fix has arrived, the GPS icon turns green.
        assertEquals(R.drawable.gps_green, icon(main, R.id.action_gps));

        // With the meter stopped, another 111 m move adds no distance and leaves tripMeter1Time
        // where it was.
        trips.findViewById(R.id.dialog_trip1_start).performClick();
        assertEquals("Aloita", text(trips, R.id.dialog_trip1_start));
        float time = ApeLocationService.tripMeter1Time;
        gps.onLocationChanged(at(60.002, 25.0));
        tick(1);
        assertEquals(String.format("%.1fkm", 0.1), text(trips, R.id.dialog_trip1_distance));
        assertEquals(time, ApeLocationService.tripMeter1Time, 0f);
        // Reset zeroes both the static tripMeter1 and the dialog's distance text.
        trips.findViewById(R.id.dialog_trip1_reset).performClick();
        assertEquals("0,0km", text(trips, R.id.dialog_trip1_distance));
        assertEquals(0f, ApeLocationService.tripMeter1, 0f);
        trips.findViewById(R.id.dialog_trips_close).performClick();
        assertFalse(trips.isShowing());
    }
}
