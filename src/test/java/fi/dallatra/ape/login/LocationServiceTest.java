/*
 * Logs in, starts the GPS tracking service and feeds it four simulated fixes. The test checks
 * which steps count toward the driven distance, the speed the service reports and the main
 * screen's indicator. It then checks the waypoint row the server receives and waits for the send
 * queue to empty.
 */
package fi.dallatra.ape.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLocationManager;

/** The GPS tracking service counts distance from the fixes and the main screen sends waypoints. */
public class LocationServiceTest extends LoginJobBase {

    /**
     * Set once the service exists; fix reports locations through it.
     */
    private ShadowLocationManager gps;

    /** A fix reaches the service after the given seconds. */
    private void fix(int afterSeconds, double lat, double lon) {
        // Moving the looper's clock first gives each fix a later time, so the service sees the
        // seconds between fixes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(afterSeconds));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // 10 m/s, which the service is expected to report as 36 km/h (10 × 3.6).
        l.setSpeed(10f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        // Runs the location callbacks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void serviceCountsDistanceDropsJumpsAndShortStepsAndWaypointsReachTheServer() {
        KPNMainActivity main = login("1001", "1234");
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ApeLocationService.class.getName(), started.getComponent().getClassName());
        ApeLocationService service = Robolectric.buildService(ApeLocationService.class, started).create().get();
        // The service runs in the foreground with notification id 1337.
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        gps = shadowOf(app.getSystemService(LocationManager.class));

        fix(1, 65.0, 25.5);
        fix(10, 65.001, 25.5);   // 111 m in 10 s: counted
        fix(10, 65.00109, 25.5); // 10 m: under the 20 m step, not counted yet
        fix(1, 65.011, 25.5);    // 1.1 km in 1 s: a jump, dropped
        // 0.001 degrees of latitude is about 111 m, kept as 0.111 km; the 10 m step and the 1.1 km
        // jump add nothing.
        assertEquals(0.111, ApeLocationService.totalDistance, 0.001);
        assertEquals(0.111, ApeLocationService.nonProfitDistance, 0.001);
        assertEquals(36f, ApeLocationService.currentSpeed, 0.01f);
        assertEquals(main.getString(R.string.main_speed_indicator_string, ApeLocationService.nonProfitDistance, 36f),
                ((TextView) main.findViewById(R.id.main_indicator_speed)).getText().toString());

        // The first waypoint comes from the first fix, with the speed in km/h.
        Map<String, String> wp = sendRows("tm_waypoints").get(0);
        assertEquals("65.0", wp.get("latitude"));
        assertEquals("25.5", wp.get("longitude"));
        assertEquals("21", wp.get("car_id"));
        assertEquals("36.0", wp.get("speed"));
        // The queue directory is empty once every queued message has been sent and acknowledged.
        waitFor("queue sent and acked", () -> queueDir().list().length == 0);
    }
}
