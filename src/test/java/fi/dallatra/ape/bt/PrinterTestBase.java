package fi.dallatra.ape.bt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.AppTestBase;
import fi.dallatra.ape.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Helpers of the mailbox, report and printer tests: a bonded receipt printer chosen through the app's menu. */
public abstract class PrinterTestBase extends AppTestBase {
    protected static final String PRINTER_MAC = "00:11:22:33:44:55";
    protected static final Charset IBM850 = Charset.forName("IBM850");

    private Intent pickerIntent;

    /** Bonds a printer and opens the picker from the activity's menu, as the driver would. */
    protected BluetoothActivity openPicker(Activity from) {
        BluetoothDevice dev = ShadowBluetoothDevice.newInstance(PRINTER_MAC);
        shadowOf(dev).setName("MTP-40");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(dev));
        shadowOf(from).clickMenuItem(R.id.action_bluetooth);
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(101, started.requestCode);
        pickerIntent = started.intent;
        return Robolectric.buildActivity(BluetoothActivity.class, started.intent).setup().get();
    }

    /** Picks a row of the picker and hands its result back to the activity that asked. */
    protected void pick(Activity from, BluetoothActivity picker, int row) {
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        shadowOf(list).performItemClick(row);
        shadowOf(from).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Chooses the bonded printer and returns what reaches it. */
    protected ByteArrayOutputStream attachPrinter(Activity from) throws Exception {
        pick(from, openPicker(from), 1);
        return printerOutput();
    }

    /** Waits for the printer connection and drains its socket's output on a thread of its own. */
    protected static ByteArrayOutputStream printerOutput() throws Exception {
        waitFor("printer connected", () -> AppGlobals.Printer != null && AppGlobals.Printer.isEndPointConnected());
        Field f = BluetoothService.class.getDeclaredField("socket");
        f.setAccessible(true);
        InputStream sink = shadowOf((BluetoothSocket) f.get(AppGlobals.Printer)).getOutputStreamSink();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            try {
                for (int n; (n = sink.read(b)) >= 0; ) out.write(b, 0, n);
            } catch (Exception e) {
                // printer closed
            }
        });
        t.setDaemon(true);
        t.start();
        return out;
    }

    /** Opens the report dialog by the main screen's "Raportit" button. */
    protected static Dialog openReports(Activity main) {
        withText(main.findViewById(android.R.id.content), "Raportit").performClick();
        return ShadowDialog.getLatestDialog();
    }

    /** Lays a list out tall enough to hold every row. */
    protected static <T extends View> T lay(T list) {
        shadowOf(Looper.getMainLooper()).idle();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    protected static String printed(ByteArrayOutputStream out) {
        return new String(out.toByteArray(), IBM850);
    }

    /** A showing AlertDialog whose message contains text, or null. */
    protected static AlertDialog alert(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains(text)) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    protected static void ok(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Sets a date field through the date picker it opens. */
    protected static void pickDate(TextView field, int year, int month, int day) {
        field.performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month - 1, day);
        ok(d);
    }

    /** The view under root showing exactly this text. */
    protected static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = withText(((ViewGroup) root).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }
}
