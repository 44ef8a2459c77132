/*
 * Feeds simulated GPS fixes through the location service to a drive meter and checks the distance,
 * time and price it builds up, and the debug screen that displays it. The test logs in, takes the
 * service the main activity started, creates it and enables the GPS provider, then sends fixes
 * northward along one meridian while advancing the paused main looper clock. The meter is
 * registered as a listener only after two fixes have gone by, a pause is checked, the collected
 * transport info is priced, and the debug activity is opened on the same meter. The finally block
 * undoes the static listener and inspected-counter registrations and destroys the service so they
 * do not leak into other tests.
 */
package fi.dallatra.ape.unstarted;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.CounterDebug;
import fi.dallatra.ape.DriveMeter;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.TransportInfo;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * DriveMeter (an ApeLocationService.Listener, started by new DriveMeter(cargobook) +
 * setTransportInfo + ApeLocationService.addListener) and CounterDebug (explicit intent, after
 * CounterDebug.setCounterToInspect(meter)).
 */
public class DriveMeterTest extends UnstartedTestBase {

    /**
     * Set once the service exists; fix() uses it, so no fix may be sent before that.
     */
    private LocationManager lm;

    /** A GPS fix north of 60°N, 24°E, after the given seconds of driving. */
    private void fix(double km, int afterSeconds) {
        // Advancing the looper clock first makes the time stamps taken below lie afterSeconds
        // later than the previous fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(afterSeconds));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // One degree of latitude is taken as 111.195 km, so the fix lies about km kilometres north
        // of the start; for km = 2.5 that is about 0.0225 degrees.
        l.setLatitude(60.0 + km / 111.195);
        l.setLongitude(24.0);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        // Idling again lets the location reach the listeners before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void meterCountsLocationUpdatesAndPricesThem() throws Exception {
        KPNMainActivity main = loggedIn();
        // Logging in started the location service; its intent is taken here and the service is
        // built from it only as far as create.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(ApeLocationService.class.getName(), service.getComponent().getClassName());
        ServiceController<ApeLocationService> sc = Robolectric.buildService(ApeLocationService.class, service).create();
        lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        CargoBook cb = new CargoBook(true, false);
        cb.id = CargoBook.generateManualId(21, false);
        cb.nettopainon = 12000;
        TransportInfo ti = new TransportInfo();
        ti.TravelType = 1; // mass
        ti.CargoLeftFront = 12000;
        DriveMeter meter = new DriveMeter(cb);
        meter.setTransportInfo(ti);
        fix(0, 0);
        // The meter is not yet a listener, so these first fixes never reach it.
        fix(1, 100); // 1 km before the meter runs
        ApeLocationService.addListener(meter);
        try {
            fix(1.5, 50); // the first update only sets the meter's baselines
            fix(2.5, 100);
            fix(5.0, 150);
            // Distance counts from the baseline fix at 1.5 km: 5.0 − 1.5 = 3.5 km, and the time
            // value equals the 100 + 150 seconds driven after that fix.
            assertEquals(3.5f, ti.Distance, 0.01f);
            assertEquals(3.5f, ti.te.totalKilometers, 0.01f);
            assertEquals(0f, ti.DistanceS, 0f);
            assertEquals(250f, ti.TripTimeM, 0.5f);
            assertEquals(3.5f, meter.getTripDrivingDistance(), 0.01f);

            meter.setPaused(true);
            fix(6.0, 100);
            // The fix received while paused adds nothing, so the distance stays at 3.5.
            assertEquals(3.5f, ti.Distance, 0.01f);
            meter.setPaused(false);

            // Uusimaa (contractPriceCalcType 0 of client.json): 12 t is raised to the 18 t minimum,
            // stand-in KY zone 0 gives 2.30 €/t for 3 whole km
            PriceBreakdown pb = PriceCalculator.getInstance().getPrice(ti, PriceCalculator.PricingMethod.Distance, false, false);
            // The mass part is the 18 t minimum times the per-tonne rate, 18 × 2.30 = 41.40, which
            // is also the whole total.
            assertEquals(18 * 2.30f, pb.MassPart, 0.01f);
            assertEquals("41.40", pb.TotalPrice());

            CounterDebug.setCounterToInspect(meter);
            // The static counter must be set before the activity is built, since the activity is
            // given no other link to the meter.
            CounterDebug dbg = Robolectric.buildActivity(CounterDebug.class, new Intent(main, CounterDebug.class)).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            String shown = ((TextView) dbg.findViewById(R.id.counterDebug)).getText().toString();
            // Only the prefix and a few fragments of the debug text are checked, so the rest of
            // its layout may change.
            assertTrue(shown, shown.startsWith("CB[0] true " + cb.id));
            assertTrue(shown, shown.contains("D: 3.50"));
            assertTrue(shown, shown.contains("T: 250"));
            fix(7.0, 100);
            // The screen is read again only after half a second of looper time, which lets its
            // refresh run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            shown = ((TextView) dbg.findViewById(R.id.counterDebug)).getText().toString();
            // 3.5 + (7.0 − 6.0) = 4.5, so the fix received while paused still moved the meter's
            // baseline forward.
            assertTrue(shown, shown.contains("D: 4.50"));
        } finally {
            ApeLocationService.removeListener(meter);
            CounterDebug.setCounterToInspect(null);
            sc.destroy();
        }
    }
}
