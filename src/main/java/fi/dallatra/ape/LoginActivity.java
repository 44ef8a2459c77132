package fi.dallatra.ape;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.IConnectionHandler;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.ape.registration.CompanyRegistration;
import fi.dallatra.ape.util.ApeUtil;

import java.util.ArrayList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The launcher. Sends an unregistered install to CompanyRegistration, asks the permissions the
 * location service needs, initializes AppGlobals and logs the driver in to the TMCP server. The
 * main screen is started for a result; when it returns, the connection is closed and the form is
 * ready for the next driver.
 */
public class LoginActivity extends AppCompatActivity implements IConnectionHandler {

    private static final int REQ_MAIN = 1;
    private static final int REQ_PERMISSIONS = 2;

    private Logger log;
    private ProgressDialog progress;
    private EditText userId, userPin, carReg, kilometers, carPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ConfigureLog4J.configure(getApplicationContext());
        ApeUtil.onActivityCreateSetTheme(this);
        super.onCreate(savedInstanceState);
        log = LogManager.getLogger("LoginActivity");

        // CompanyRegistration writes the flag into the preferences named "" and comes back here.
        if (!getSharedPreferences("", MODE_PRIVATE).getBoolean("companyRegistered", false)) {
            startActivity(new Intent(this, CompanyRegistration.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        userId = findViewById(R.id.login_user_id);
        userPin = findViewById(R.id.login_pin);
        carReg = findViewById(R.id.login_car_reg);
        kilometers = findViewById(R.id.login_km);
        carPin = findViewById(R.id.login_cpin);
        userId.setText(AppGlobals.appPrefs.getString(AppGlobals.PREFS_SESSIONINFO_USERID, ""));
        carReg.setText(AppGlobals.appPrefs.getString(AppGlobals.PREFS_SESSIONINFO_CARREG, ""));

        // ApeLocationService starts in the foreground only with the location permission.
        ArrayList<String> missing = new ArrayList<>();
        missing.add(Manifest.permission.ACCESS_FINE_LOCATION);
        if (Build.VERSION.SDK_INT >= 33) {
            missing.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        for (int i = missing.size() - 1; i >= 0; i--) {
            if (ContextCompat.checkSelfPermission(this, missing.get(i)) == PackageManager.PERMISSION_GRANTED) {
                missing.remove(i);
            }
        }
        if (missing.isEmpty()) {
            AppGlobals.initialize(getApplicationContext());
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AppGlobals.initialize(getApplicationContext());
    }

    /**
     * Login button. Only the user id and PIN are checked by the server; the car comes back in AREP.
     */
    public void login(View view) {
        Context ctx = getApplicationContext();
        AppGlobals.initialize(ctx);
        int km = 0;
        try {
            km = Integer.parseInt(kilometers.getText().toString().trim());
        } catch (NumberFormatException e) {
            // the odometer reading is optional
        }
        String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        ApeComm comm = AppGlobals.Comm(ctx);
        comm.setConnHandler(this);
        progress = ProgressDialog.show(this, null, getString(R.string.login_connecting), true, false);
        comm.start(userId.getText().toString().trim(), carReg.getText().toString().trim(),
                carPin.getText().toString().trim(), km, userPin.getText().toString().trim(), deviceId);
    }

    /**
     * Called once per start() on the sender thread.
     */
    @Override
    public void connectionEvent(final boolean connected, final String failcode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progress != null) {
                    progress.dismiss();
                }
                if (connected) {
                    loggedIn();
                } else {
                    loginFailed(failcode);
                }
            }
        });
    }

    private void loggedIn() {
        Context ctx = getApplicationContext();
        ApeComm.SessionInfo session = AppGlobals.Comm(ctx).getSessionInfo();
        log.info("logged in: " + session);
        AppGlobals.Database(ctx).deleteInLogin();
        try {
            AppGlobals.Conf.put("carReg", session.CarRegNumber);
            AppGlobals.Conf.put("carReady", true);
            AppGlobals.saveClientConf(ctx);
        } catch (Exception e) {
            log.error("saving client.conf", e);
        }
        if (AppGlobals.EMOD_TDS) {
            AppGlobals.TDS(ctx).start();
        }
        userPin.setText("");
        startActivityForResult(new Intent(this, KPNMainActivity.class), REQ_MAIN);
    }

    private void loginFailed(String failcode) {
        log.warn("login failed: " + failcode);
        int msg = R.string.apecomm_unknown;
        if ("apecomm_auth".equals(failcode)) {
            msg = R.string.apecomm_auth;
        } else if ("apecomm_unknownhost".equals(failcode)) {
            msg = R.string.apecomm_unknownhost;
        } else if ("apecomm_socketerr".equals(failcode)) {
            msg = R.string.apecomm_socketerr;
        } else if ("apecomm_notconnected".equals(failcode)) {
            msg = R.string.apecomm_notconnected;
        }
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.ok, null).show();
        // After a failed start the sender thread stays set, so a second start() would do nothing.
        renewComm(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_MAIN) {
            return;
        }
        // The main screen returns only through its log out. RESULT_DUPE: the session was lost or
        // taken by another login, and the shift was left open.
        if (resultCode == KPNMainActivity.RESULT_DUPE) {
            new AlertDialog.Builder(this).setMessage(R.string.error_in_session).setPositiveButton(R.string.ok, null).show();
        }
        // The next driver gets a mailbox of their own; the main screen makes one when there is none.
        AppGlobals.Mailbox = null;
        // The odometer at logout: the reading given at login plus the distance driven since.
        final ApeComm comm = AppGlobals.Comm(getApplicationContext());
        final ApeComm.SessionInfo session = comm.getSessionInfo();
        session.logOutKilometers = session.Kilometers + Math.round(ApeLocationService.totalDistance);
        // The shift statistics were just queued; the queue sends every 10 s, so give it up to 30 s
        // while connected before QUIT closes the connection.
        progress = ProgressDialog.show(this, null, getString(R.string.login_logging_out), true, false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 150 && comm.isConnected() && comm.getNumberOfUnsentFiles() > 0; i++) {
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();
                        renewComm(session.logOutKilometers);
                    }
                });
            }
        }).start();
    }

    /**
     * Closes the connection (QUIT with the given kilometres when logged in) and builds new
     * instances for the next login.
     */
    private void renewComm(int logoutKilometers) {
        ApeComm comm = AppGlobals.Comm(getApplicationContext());
        if (comm != null) {
            comm.stop(logoutKilometers);
        }
        AppGlobals.nullifyInstances();
        AppGlobals.forceReinitialize(getApplicationContext());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing() && AppGlobals.initializeDoneHandle != null) {
            AppGlobals.deinitialize();
        }
    }
}
