package fi.dallatra.ape.tds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.sync.ServerJobsTest;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.standin.StandInStore.ClientMessage;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Station detection (TDS) with the module enabled in the client conf. */
public class StationDetectionTest extends AppTestBase {
    private static final String CAR = "ABC-123";

    private KPNMainActivity main;
    private ServiceController<ApeLocationService> gps;

    /** Logs in with EMOD_TDS on in the saved client conf (as saved by a first login), with the location service running. */
    private void loggedInWithTds() throws Exception {
        String conf = ApeUtil.streamReadToEnd(app.getResources().openRawResource(R.raw.client));
        Files.write(new File(app.getFilesDir(), "client.conf").toPath(), conf.getBytes("UTF-8"));
        main = login("1001", "1234");
        gps = Robolectric.buildService(ApeLocationService.class).create();
        waitFor("locations loaded", () -> AppGlobals.TDS(app).isLocationsReady());
    }

    @After
    public void stopTds() throws Exception {
        AppGlobals.TDS(app).stop();
        AppGlobals.EMOD_TDS = false;
        if (gps != null) {
            gps.destroy();
        }
        ((List<?>) getStatic(ApeLocationService.class, "listener")).clear();
        ApeLocationService.latitude = 0;
        ApeLocationService.longitude = 0;
    }

    /** A GPS fix, at least the service's 1 s update interval after the previous one. */
    private void driveTo(double lat, double lon) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ClientMessage await(Predicate<ClientMessage> p) throws InterruptedException {
        ClientMessage m = server.store().await(p, 15000);
        assertNotNull("not reported to the server", m);
        return m;
    }

    /** GETORDERMANUALLY with the stored order 1003; returns the dialog that offers it. */
    private Dialog pushTdsOrder() {
        server.tmcp().pushTdsOrder(CAR, server.store().ordersXml(Collections.singletonList(server.store().order("1003"))));
        return ServerJobsTest.offered("Yksityisasiakas Laine");
    }

    private static Predicate<ClientMessage> setLocation(String poi, String area) {
        return m -> "SETLOCATION".equals(m.command) && poi.equals(m.args[1]) && area.equals(m.args[2]);
    }

    @Test
    public void stationsDetectedAndTdsOrderAccepted() throws Exception {
        loggedInWithTds();
        // locations.xml from the server, shown in the session info
        assertEquals("2000-01-01 00:00:00", await(m -> "GetLocations".equals(m.action)).params.get("myVersion"));
        shadowOf(main).clickMenuItem(R.id.action_sessioninfo);
        assertEquals("Alueet ladattu: true\nAluetietokanta: 2026-12-01 00:00:00",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // entering station P1 (Monttu Nurmijärvi) and leaving it
        driveTo(60.4647, 24.8073);
        await(setLocation("1", "0"));
        driveTo(60.5000, 24.8073);
        await(setLocation("0", "0"));

        // a TDS order offered by the server is shown and accepted
        acceptAndAwaitImports(1, () -> pushTdsOrder().findViewById(R.id.button_accept).performClick());
        assertEquals(1, DatabaseUtils.queryNumEntries(AppGlobals.Database(app).getDatabase(), "orderRow", "rowOrderId=1003"));
        await(m -> "NapapiiriOrderHandler/updateStatus".equals(m.action) && "1003".equals(m.params.get("id")) && "A".equals(m.params.get("status")));
        assertEquals("A", server.store().order("1003").get("status"));
    }

    @Test
    public void acceptingSurvivesRecreateAndStopsAtAnOrder() throws Exception {
        loggedInWithTds();
        // the recreated main screen keeps accepting orders and handles the station events
        main.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppGlobals.TDS(app).isAcceptingOrders());
        driveTo(60.4647, 24.8073);
        await(setLocation("1", "0"));
        // an order stops accepting: the station is left although the car stays
        pushTdsOrder();
        assertFalse(AppGlobals.TDS(app).isAcceptingOrders());
        await(setLocation("0", "0"));
    }
}
