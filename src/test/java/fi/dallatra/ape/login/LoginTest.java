/*
 * Drives the login flow through Robolectric activities against the server held by the LoginJobBase
 * parent. A fresh install is sent from LoginActivity to CompanyRegistration and back to a working
 * form. A wrong PIN shows the auth alert, and a retry with the right PIN opens the main screen and
 * fills the session. A stopped server shows the socket error. Each test reads alerts through
 * alertMessage() and checks what the server recorded through its store.
 */
package fi.dallatra.ape.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.LoginActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.registration.CompanyRegistration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Company registration, then the login form; logging in, wrong PIN and retry. */
public class LoginTest extends LoginJobBase {

    @Test
    public void unregisteredInstallGoesThroughCompanyRegistrationToTheForm() {
        // Setting companyRegistered to false in the default-named prefs makes the first
        // LoginActivity finish at once and start registration instead of showing the form.
        app.getSharedPreferences("", Context.MODE_PRIVATE).edit().putBoolean("companyRegistered", false).commit();

        LoginActivity first = form();
        assertTrue(first.isFinishing());
        Intent reg = shadowOf(first).getNextStartedActivity();
        assertEquals(CompanyRegistration.class.getName(), reg.getComponent().getClassName());

        // setup() runs create, start and resume. Registration completes within that pass: it is
        // already finishing, has set the flag to true and has started LoginActivity again.
        CompanyRegistration registration = Robolectric.buildActivity(CompanyRegistration.class, reg).setup().get();
        assertTrue(registration.isFinishing());
        assertTrue(app.getSharedPreferences("", Context.MODE_PRIVATE).getBoolean("companyRegistered", false));
        Intent back = shadowOf(registration).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), back.getComponent().getClassName());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, back).setup().get();
        assertFalse(login.isFinishing());
        assertNotNull(login.findViewById(R.id.login_user_id));
        assertNotNull(login.findViewById(R.id.login_button));
    }

    @Test
    public void wrongPinShowsItsMessageAndARetryWithTheRightPinLogsIn() throws Exception {
        LoginActivity login = form();
        String refused = login.getString(R.string.apecomm_auth);

        submit(login, "1001", "9999");
        // The wrong PIN must start no activity for result, so the main screen stays closed. The
        // server logs the attempt as FAIL with the typed yid.
        waitFor("auth error shown", () -> refused.equals(alertMessage()));
        assertNull(shadowOf(login).peekNextStartedActivityForResult());
        assertEquals("1001", server.store().await("FAIL", 1000).params.get("yid"));

        submit(login, "1001", "1234");
        mainOf(login);
        assertNotNull(server.store().await("AREP", 5000));

        // The session fields match the server's records for driver 1001 and car 21. The
        // registration is also copied into AppGlobals.Conf under carReg, and the PIN field is
        // emptied after a successful login.
        ApeComm.SessionInfo s = AppGlobals.Comm(app).getSessionInfo();
        assertEquals(21, s.CarId);
        assertEquals("ABC-123", s.CarRegNumber);
        assertEquals("1001", s.YID);
        assertEquals(11, s.ShortUserId);
        assertEquals("Virtanen Matti", s.UserFullname);
        assertEquals(101, s.carNumber);
        assertEquals(32000, s.MaxFrontWeight);
        assertEquals("Stand-in Kuljetus Oy", s.carCompanyName);
        assertEquals("ABC-123", AppGlobals.Conf.getString("carReg"));
        assertEquals("", ((EditText) login.findViewById(R.id.login_pin)).getText().toString());
        assertFalse(s.sessionProblem);
    }

    @Test
    public void unreachableServerShowsTheConnectionError() throws Exception {
        LoginActivity login = form();
        // The ports are read before stop so that finally can restart the server on the same ports,
        // even when an assertion in the try block fails.
        int tmcp = server.tmcpPort(), http = server.httpPort();
        server.stop();
        try {
            submit(login, "1001", "1234");
            waitFor("socket error shown", () -> login.getString(R.string.apecomm_socketerr).equals(alertMessage()));
            assertNull(shadowOf(login).peekNextStartedActivityForResult());
        } finally {
            server.start(tmcp, http);
        }
    }
}
