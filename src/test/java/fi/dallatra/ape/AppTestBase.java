package fi.dallatra.ape;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.standin.StandInServer;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app under Robolectric against the stand-in server (stubs/server), started once per
 * JVM on loopback before BuildConfig reads its addresses, and reset to fresh data for each
 * test. The app keeps its state in statics, so each test starts from fresh ones.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static StandInServer server;
    protected Application app;

    /** Starts the server, or resets it to its data as loaded from its files. */
    public static StandInServer freshServer() throws Exception {
        if (server == null) {
            server = new StandInServer().start(0, 0);
            server.setClientProperties();
        } else {
            server.reset();
        }
        return server;
    }

    @Before
    public void startApp() throws Exception {
        freshServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT);
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("companyRegistered", true).commit();
    }

    @After
    public void stopApp() throws Exception {
        ApeComm comm = (ApeComm) getStatic(AppGlobals.class, "CommInstance");
        if (comm != null) {
            comm.stop(0);
            // what the connection delivered until it closed runs now, not in the next test
            waitFor("connection closed", () -> !comm.isConnected());
        }
        if (AppGlobals.Printer != null) {
            AppGlobals.Printer.close();
        }
        AppGlobals.nullifyInstances();
        AppGlobals.initializeDoneHandle = null;
        AppGlobals.Mailbox = null;
        AppGlobals.Printer = null;
        AppGlobals.EMOD_IMSG = AppGlobals.EMOD_METER = AppGlobals.EMOD_TDS = false;
        setStatic(ConfigureLog4J.class, "alreadyConfigured", false);
        setStatic(fi.dallatra.ape.shift.ShiftStatistics.class, "sInstance", null);
        setStatic(fi.dallatra.ape.shift.ShiftStatisticsKPN.class, "sInstance", null);
        setStatic(fi.dallatra.ape.volley.CustomVolleyRequestQueue.class, "instance", null);
        // Main screens register at the location service's static list.
        ((java.util.List<?>) getStatic(ApeLocationService.class, "listener")).clear();
    }

    /** Logs in through the launcher as a driver would and opens the main screen it starts. */
    protected KPNMainActivity login(String userId, String pin) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_user_id)).setText(userId);
        ((EditText) login.findViewById(R.id.login_pin)).setText(pin);
        login.findViewById(R.id.login_button).performClick();
        waitFor("main screen started", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        Intent main = shadowOf(login).getNextStartedActivityForResult().intent;
        ActivityController<KPNMainActivity> c = Robolectric.buildActivity(KPNMainActivity.class, main).setup();
        return c.get();
    }

    /**
     * Each order accepted makes the app ask for its master data again and re-import it on the
     * connection's thread (BaseActivity): runs the accepts and waits until those imports are acked.
     */
    public static void acceptAndAwaitImports(int accepts, Runnable accept) {
        int asked = server.store().received("PATSUpdateRequest_Western").size();
        accept.run();
        waitFor("master data imported again", () -> {
            int now = server.store().received("PATSUpdateRequest_Western").size();
            return now >= asked + accepts && server.store().received("PATSUpdateAck").size() >= now;
        });
    }

    /** Runs the main looper until the condition holds: replies arrive on the app's own threads. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for: " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Object getStatic(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    protected static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
