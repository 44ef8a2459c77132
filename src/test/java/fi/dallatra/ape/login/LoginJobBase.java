package fi.dallatra.ape.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.LoginActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNMainActivity;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the login/main-screen job tests: the launcher form, dialogs, and rows at the stand-in. */
abstract class LoginJobBase extends AppTestBase {

    private Intent mainIntent;

    protected LoginActivity form() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Types the driver number and PIN and presses the login button. */
    protected static void submit(LoginActivity login, String user, String pin) {
        ((EditText) login.findViewById(R.id.login_user_id)).setText(user);
        ((EditText) login.findViewById(R.id.login_pin)).setText(pin);
        login.findViewById(R.id.login_button).performClick();
    }

    /** Waits for the main screen the login form starts and creates it from that intent. */
    protected ActivityController<KPNMainActivity> mainOf(LoginActivity login) {
        waitFor("main screen started", () -> shadowOf(login).peekNextStartedActivityForResult() != null);
        mainIntent = shadowOf(login).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(KPNMainActivity.class, mainIntent).setup();
    }

    /**
     * Waits until the vehicle status replies that the main screen's start asked for have run on the
     * main thread. Its resume sends SetStatus after its last request, so once the stand-in has that,
     * the replies are on the connection ahead of a PING sent now, and the connection's thread
     * answers PONG only after it has handed each of them to the main thread.
     */
    protected void statusRepliesHandled() {
        waitFor("SetStatus at the server", () -> !server.store().received("SetStatus").isEmpty());
        int pongs = server.store().received("PONG").size();
        server.tmcp().sendRaw(AppGlobals.Comm(app).getSessionInfo().CarRegNumber, "PING");
        waitFor("PONG at the server", () -> server.store().received("PONG").size() > pongs);
    }

    /** Hands the main screen's result back to the login form, as the system does when it finishes. */
    protected void returnTo(LoginActivity login, KPNMainActivity main) {
        shadowOf(login).receiveResult(mainIntent, shadowOf(main).getResultCode(), shadowOf(main).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Message of the latest AlertDialog while it is showing, else null. */
    protected static String alertMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    /** A showing AlertDialog whose message passes the test, or null. */
    protected static AlertDialog alert(Predicate<String> message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && message.test(String.valueOf(shadowOf((AlertDialog) d).getMessage()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** Presses a button of a dialog; the dialog handles the press on the main looper. */
    protected static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view of the tree whose text is the given one. */
    protected static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Waits until the stand-in has stored a SEND row of that root element, and returns the rows. */
    protected static List<Map<String, String>> sendRows(String root) {
        waitFor(root + " row at the server", () -> !server.store().sendRows(root).isEmpty());
        return server.store().sendRows(root);
    }

    protected File queueDir() {
        return new File(app.getFilesDir(), "apecomm0");
    }
}
