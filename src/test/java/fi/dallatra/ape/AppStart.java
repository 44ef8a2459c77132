package fi.dallatra.ape;

import android.widget.Button;
import android.widget.TextView;

import fi.dallatra.ape.kpn.KPNMainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (README): the app in its host, Robolectric, started from its launcher against
 * the stand-in server, logged in as a driver of the stand-in's data. Prints what the main screen
 * shows. Run with `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`;
 * -Dape.user / -Dape.pin pick another driver.
 */
public class AppStart extends AppTestBase {

    @Test
    public void start() {
        KPNMainActivity main = login(System.getProperty("ape.user", "1001"), System.getProperty("ape.pin", "1234"));
        String imported = main.getString(R.string.main_sqliteupdate_success);
        waitFor("master data imported", () -> imported.equals(ShadowToast.getTextOfLatestToast()));
        System.out.println("== " + ((TextView) main.findViewById(R.id.text_screen_title)).getText());
        for (int id : new int[] {R.id.main_cargobooks, R.id.main_orderlist, R.id.main_orderlist2, R.id.statusButton}) {
            System.out.println("[" + ((Button) main.findViewById(id)).getText() + "]");
        }
        System.out.println(((TextView) main.findViewById(R.id.main_pausetime)).getText());
    }
}
