/*
 * Tests the mailbox reached from the main screen: messages fetched at login, acknowledgement of
 * unread and pushed ones, a reply to a TALK sender, and printing on a printer attached through the
 * PrinterTestBase parent. listed() reads AppGlobals.Mailbox, and the list in MailboxActivity must
 * show the same rows. The main field holds the screen from login, so openMailbox can tap its icon
 * or menu item and build the MailboxActivity that gets started.
 */
package fi.dallatra.ape.mailbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.MailboxActivity;
import fi.dallatra.ape.R;
import fi.dallatra.ape.bt.PrinterTestBase;
import fi.dallatra.ape.kpn.KPNMainActivity;
import fi.dallatra.standin.StandInStore.ClientMessage;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The mailbox. */
public class MailboxTest extends PrinterTestBase {
    private static final String MSG1 = "Tervetuloa! Tilaukset tulevat sovellukseen.";
    private static final String MSG2 = "Huomenna aloitus klo 6.30 Nurmijärven montulta.";

    /**
     * Set by loginWithMessages. openMailbox uses it, so login must run first.
     */
    private KPNMainActivity main;

    /** The message texts as the mailbox list shows them, top first. */
    private static List<String> listed() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < AppGlobals.Mailbox.getGroupCount(); i++) {
            l.add(((TextView) AppGlobals.Mailbox.getGroupView(i, false, null, null).findViewById(R.id.lblListHeaderExtra)).getText().toString());
        }
        return l;
    }

    private KPNMainActivity loginWithMessages() {
        main = login("1001", "1234");
        // Both stored messages arrive asynchronously after login, so the test polls until both
        // rows are listed.
        waitFor("messages from getMessages.php", () -> listed().contains(MSG2) && listed().contains(MSG1));
        return main;
    }

    /** Opens the mailbox by the toolbar mail icon, or by the menu item action_imsg. */
    private MailboxActivity openMailbox(boolean byMenu) {
        if (byMenu) {
            shadowOf(main).clickMenuItem(R.id.action_imsg);
        } else {
            main.findViewById(R.id.action_imsg).performClick();
        }
        // Either path must start MailboxActivity. setup() builds it fully, and the test then waits
        // until the message list exists.
        Intent i = shadowOf(main).getNextStartedActivity();
        assertEquals(MailboxActivity.class.getName(), i.getComponent().getClassName());
        MailboxActivity mb = Robolectric.buildActivity(MailboxActivity.class, i).setup().get();
        waitFor("message list", () -> mb.findViewById(R.id.activity_mailbox_messagelist) != null);
        return mb;
    }

    /** Expands a message as the driver taps it; returns its open row (text, reply, print). */
    private static View expand(ExpandableListView list, int group) {
        list.expandGroup(group);
        // After expanding group g, its open row is the laid-out child right after that group's
        // header. For example, expanding group 0 gives child 1.
        return lay(list).getChildAt(group + 1);
    }

    @Test
    public void messagesListedAcknowledgedRepliedAndPrinted() throws Exception {
        loginWithMessages();
        // the unacknowledged stored message pops up; OK sends MESSAGE_READ
        ok(alert(MSG2));
        ClientMessage read = server.store().await("MESSAGE_READ", 5000);
        assertEquals("2", read.args[1]);
        // The server stores ack=1 for message 2 once it has handled MESSAGE_READ.
        waitFor("ack stored", () -> "1".equals(server.store().table("messages").find("id", "2").get("ack")));

        // pushed by the server while on the main screen: IMsg needs OK, TALK does not
        String id = server.tmcp().pushMessage("ABC-123", "9001", "Ajojärjestely", "Kuorma valmiina Tuusulassa");
        waitFor("IMsg popup", () -> alert("Kuorma valmiina Tuusulassa") != null);
        ok(alert("Kuorma valmiina Tuusulassa"));
        // The id returned by pushMessage must come back as MESSAGE_READ's second argument.
        assertNotNull(server.store().await(m -> "MESSAGE_READ".equals(m.command) && id.equals(m.args[1]), 5000));
        server.tmcp().pushTalk("ABC-123", "1002", "Korhonen Liisa", "Olen Oulussa klo 12");
        waitFor("TALK listed", () -> listed().get(0).equals("Olen Oulussa klo 12"));
        // A TALK is listed at the top without any alert.
        assertNull(alert("Olen Oulussa"));
        // The printer is attached before the mailbox opens, and printed() reads its output stream
        // later.
        ByteArrayOutputStream printer = attachPrinter(main);

        MailboxActivity mb = openMailbox(false);
        ExpandableListView list = lay(mb.findViewById(R.id.activity_mailbox_messagelist));
        List<String> shown = new ArrayList<>();
        // With every group collapsed, each laid-out child is a group header, so the texts
        // collected here must equal listed().
        for (int g = 0; g < list.getChildCount(); g++) {
            shown.add(((TextView) list.getChildAt(g).findViewById(R.id.lblListHeaderExtra)).getText().toString());
        }
        assertEquals(listed(), shown);
        // newest on top; a note of the orders pushed at login may lie among them
        assertEquals(Arrays.asList("Olen Oulussa klo 12", "Kuorma valmiina Tuusulassa", MSG2, MSG1, mb.getString(R.string.mailbox_help)),
                shown.stream().filter(t -> !t.contains("tilaus")).collect(Collectors.toList()));
        // A TALK's header shows its sender's name.
        assertEquals("Korhonen Liisa", ((TextView) list.getChildAt(0).findViewById(R.id.lblListHeader)).getText().toString());

        // reply to the TALK sender, then print the message
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.customer_status_image).getVisibility()); // unread
        View row = expand(list, 0);
        assertEquals("Olen Oulussa klo 12", ((TextView) row.findViewById(R.id.lblListItem)).getText().toString());
        // Expanding a message marks it read and hides its unread image.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.customer_status_image).getVisibility()); // read
        ((EditText) row.findViewById(R.id.mailbox_reply_field)).setText("Selvä, nähdään");
        row.findViewById(R.id.mailbox_reply_button).performClick();
        // MTLK carries the sender yid as the second argument, the recipient yid as the fourth, and
        // the text as its file. The reply field is cleared after sending.
        ClientMessage mtlk = server.store().await("MTLK", 5000);
        assertEquals("1001", mtlk.args[1]);
        assertEquals("1002", mtlk.args[3]);
        assertEquals("Selvä, nähdään", mtlk.file);
        Map<String, String> delivered = server.store().table("messages").find("message", "Selvä, nähdään");
        assertEquals("1002", delivered.get("recipient_yid"));
        assertEquals("1001", delivered.get("senderIntraId"));
        assertEquals("", ((EditText) row.findViewById(R.id.mailbox_reply_field)).getText().toString());
        // the server echoes the reply back: listed as the driver's own, already read
        waitFor("own reply listed", () -> listed().get(0).equals("Selvä, nähdään"));
        // The echoed reply counts as read, so no new messages remain.
        assertEquals(0, AppGlobals.Mailbox.getNewMessageCount());

        row.findViewById(R.id.mailbox_printer_icon).performClick();
        // The printout holds the message followed by four newlines.
        waitFor("message printed", () -> printed(printer).contains("Olen Oulussa klo 12\n\n\n\n"));
    }

    @Test
    public void emptyReplyRefusedAndConnectionDialogFormatted() throws Exception {
        loginWithMessages();
        MailboxActivity mb = openMailbox(true);
        View row = expand(mb.findViewById(R.id.activity_mailbox_messagelist), 0);
        ((EditText) row.findViewById(R.id.mailbox_reply_field)).setText("   ");
        // A reply of only spaces is refused with the message_empty toast, and no MTLK reaches the
        // server.
        row.findViewById(R.id.mailbox_reply_button).performClick();
        assertEquals(mb.getString(R.string.message_empty), ShadowToast.getTextOfLatestToast());
        assertTrue(server.store().received("MTLK").isEmpty());

        // the internet item of the mailbox menu shows the server and the queue, not "%1$s"
        shadowOf(mb).clickMenuItem(R.id.action_mainactivity_icon_internet);
        // Reads the message of the latest alert dialog, the one the menu item opened.
        String shown = String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(shown, shown.contains("%"));
        assertTrue(shown, shown.startsWith("Yhteys palvelimeen 127.0.0.1"));
    }
}
