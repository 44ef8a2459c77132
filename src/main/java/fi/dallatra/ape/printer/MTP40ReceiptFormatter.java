/*
 * Builds receipt text for a 32-column printer by appending fixed-width lines to one StringBuilder,
 * in the order the print methods are called. sendToPrinter then encodes the whole buffer and sends
 * it over Bluetooth, using IBM850 or ISO-8859-1 when IBM850 is unavailable. load replaces the
 * buffer, and loadLineXml turns Line elements into printL or printLR calls.
 */
package fi.dallatra.ape.printer;

import android.util.Log;

import fi.dallatra.ape.bt.BluetoothService;
import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MTP40ReceiptFormatter extends ReceiptFormatter {

	private StringBuilder sb = new StringBuilder();
	private Charset charset;

	private final static String TAG = "MTP40";

	public MTP40ReceiptFormatter() {
		try {
			charset = Charset.forName("IBM850");
			Log.d(TAG, "Charset: " + charset.displayName());
		} catch (UnsupportedCharsetException uce) {
			Log.e(TAG, "Charset IBM850 not supported, fallback to ISO-8859-1");
			charset = Charset.forName("ISO-8859-1");
		}
	}

	/**
	 * Both two-column patterns fill 32 columns (15+1+16 and 23+1+8). %s pads but never truncates,
	 * so longer text runs past the paper width.
	 */
	final String FORMAT_LR="%-15s %16s%n";
	final String FORMAT_LR_LONG_LEFT="%-23s %8s%n";

	final String FORMAT_L="%s%n";

	final String FORMAT_R = "%32s%n";
	
	final String UNDERLINE = "________________________________";

	@Override
	public void printL(String L) {
		sb.append(String.format(FORMAT_L,L));
	}

	@Override
	public void printLEvenRight(String text1, String text2) {
		List<String> list = null;
		// An empty text1 counts as width 1 and is replaced by a space below, so wrapped lines are
		// indented by exactly leftWidth. For example, text1 "Qty: " asks for pieces of text2 27
		// columns wide.
		int leftWidth = text1.isEmpty() ? 1 : text1.length();
		if (text2.isEmpty()) {
			text2 = " ";
		}
		if (text1.isEmpty()) {
			text1 = " ";
		}
		list = ApeUtil.splitter(text2, 32 - leftWidth);
		printL(text1 + list.get(0));
		for (int a = 1; a < list.size(); a++) {
			StringBuilder spaces = new StringBuilder();
			for (int i = 0; i < text1.length(); i ++) {
				spaces.append(" ");
			}
			printL(spaces.toString() + list.get(a));
		}
	}
	
	@Override
	public void printR(String R) {
		sb.append(String.format(FORMAT_R, R));
	}
	
	@Override
	public void printLR(String L, String R) {
		sb.append(String.format(FORMAT_LR,L,R));
	}
	
	@Override
	public void printLRLongLeft(String L, String R) {
		sb.append(String.format(FORMAT_LR_LONG_LEFT,L,R));
	}
	
	@Override
	public void printUnderline() {
		sb.append(UNDERLINE);
		sb.append('\n');
	}

	@Override
	public void feed(int lines) {
		// Each fed line holds a single space; a count of zero or less adds nothing.
		for (int i=0; i<lines; i++) {
			sb.append(String.format(FORMAT_L," "));
		}
	}

	@Override
	public void load(String text) {
		// Everything printed so far is discarded, and later print calls append after text.
		sb = new StringBuilder(text);
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	@Override
	public void sendToPrinter(BluetoothService service) throws IOException {
		// A null service is ignored without error. The buffer is kept after sending, so a second
		// call sends the same receipt again.
		if (service!=null) {
			if (!service.isEndPointConnected()) {
				throw new IOException("BT endpoint is not connected");
			} else {
				service.send(sb.toString().getBytes(charset));
			}
		}
	}

	@Override
	public boolean isConnectedPrintable() {
		// Printer ALWAYS accepts print orders
		return true;
	}

	public void loadLineXml(Element el) {
		try {
			NodeList lineElements = el.getElementsByTagName("Line");
			for (int i = 0; i < lineElements.getLength(); i++) {
				Element lineElement = (Element)lineElements.item(i);
				Log.d(TAG, "Line " + i + ": " + lineElement.getTextContent());
				// getElementsByTagName searches all descendants, and only the first L and first R
				// are used. A Line with R but no L prints nothing.
				Node l = lineElement.getElementsByTagName("L").item(0);
				Node r = lineElement.getElementsByTagName("R").item(0);
				if (l != null && r != null) {
					printLR(l.getTextContent(), r.getTextContent());
				} else if (l != null) {
					printL(l.getTextContent());
				}
			}
		} catch (Exception e) {
			// Any exception stops the loop, and its message is written into the receipt instead of
			// being thrown.
			sb.append(e.getMessage());
		}
	}
}
