package fi.dallatra.ape.printer;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.bt.BluetoothService;

import java.io.IOException;

/**
 * Base for printer-specific receipt builders. The byte arrays are raw printer escape sequences to
 * be sent as-is.
 */
public abstract class ReceiptFormatter {
    
	public static final byte[] INIT_PRINTER = { 0x1b,0x40 }; // ESC @
	public static final byte[] UNDERLINE_ON = { 0x1b,0x2d,0x01 }; // ESC ‘-’ n1 n1=1: 1dot underline ON
	public static final byte[] UNDERLINE_OFF = { 0x1b,0x2d,0x00 }; // ESC ‘-’ n1 n1=0: 1dot underline OFF
	public static final byte[] CANCEL_CHINESE_MODE = { 0x1c,0x2e }; // FS . function cancel Chinese character mode
	public static final byte[] CHINESE_MODE = { 0x1c,0x26 }; //  FS &   function of Chinese character mode
	 // ESC R n – select an international character set (see manual for n codes)
	public static final byte[] CHARACTER_SET_SWEDISH = { 0x1b,0x52,0x05 };
	public static final byte[] CHARACTER_CODE_TABLE_NORDIC = { 0x1b,0x74,0x05 }; // ESC t n  select a character code table
	public static final byte[] CHARACTER_WESTERN_12x24 = { 0x1b,0x21,0x00 }; // default 12 x 24 western characters
	public static final byte[] CHARACTER_WESTERN_8x16 = { 0x1b,0x21,0x01 }; // 8 x 16 western characters
	public static final byte[] CHARACTER_WESTERN_9x24 = { 0x1b,0x21,0x11 }; // 9 x 24 western characters
	public static final byte[] DOUBLE_HEIGHT_ON = { 0x1d,0x21,0x01 }; // use double height characters
	public static final byte[] DOUBLE_HEIGHT_OFF = { 0x1d,0x21,0x00 }; // use single height characters
	/**
	 * DOUBLE_WIDTH_* and DOUBLE_DOUBLESTRIKE_* use the same ESC G prefix and differ only in the
	 * last byte.
	 */
	public static final byte[] DOUBLE_WIDTH_ON = { 0x1b,0x47,0x41 }; // use double width characters (ESC G)
	public static final byte[] DOUBLE_WIDTH_OFF = { 0x1b,0x47,0x40 }; // use single width characters (ESC G)
	public static final byte[] DOUBLE_EMPHASIZED_ON = { 0x1b,0x45,0x01 }; // emphasized mode on, ESC E
	public static final byte[] DOUBLE_EMPHASIZED_OFF = { 0x1b,0x45,0x00 }; // emphasized mode off, ESC E
	public static final byte[] DOUBLE_DOUBLESTRIKE_ON = { 0x1b,0x47,0x01 }; // double-strike on, ESC G
	public static final byte[] DOUBLE_DOUBLESTRIKE_OFF = { 0x1b,0x47,0x00 }; // double-strike off, ESC G


	/**
	 * Whether a print order can be sent now; the MTP40 implementation always returns true.
	 */
	public abstract boolean isConnectedPrintable();

	/**
	 * Replaces the whole buffered receipt with the given text.
	 */
	public abstract void load(String text);

	public abstract void printL(String L);

	/**
	 * Prints text1 followed by text2. Text2 is wrapped onto following lines,
	 * indented by the width of text1.
	 */
	public abstract void printLEvenRight(String text1, String text2);
		
	public abstract void printR(String R);

	public abstract void printLR(String L, String R);

	public abstract void printLRLongLeft(String L, String R);

	/**
	 * Prints full width underline 
	 */

	public abstract void printUnderline();

	/**
	 * Appends the given number of blank lines.
	 */
	public abstract void feed(int lines);

	/**
	 * Sends the buffered receipt; throws IOException when the Bluetooth endpoint is not connected.
	 */
	public abstract void sendToPrinter(BluetoothService service) throws IOException;

	/**
	 * printerModel must not be null, since equals is called on it. Every model, known or not,
	 * currently gets an MTP40ReceiptFormatter.
	 */
	public static ReceiptFormatter getForModel(String printerModel) {
		if (printerModel.equals("MTP-40")) {
			return new MTP40ReceiptFormatter();
		} else {
			return new MTP40ReceiptFormatter();
		}
	}

	public static ReceiptFormatter getDefault() {
		// The model name is read from the configuration key "BT.Printer.Model".
		return getForModel(AppGlobals.Conf.optString("BT.Printer.Model"));
	}

}
