/*
 * Keeps one process-wide ShiftStateKPN and mirrors it to the private file shift_kpn.dat after each
 * change made through this class. startShift must run first: it loads the stored state and resumes
 * it if it is still active and from today's day of year. Otherwise it starts a fresh shift, and on
 * a day change it first passes the old shift to the communication layer and closes it. setEndTime
 * stamps the latest activity, endShift marks the state inactive, and toXML renders times, session
 * ids, break time and wait time.
 */
package fi.dallatra.ape.shift;

import android.content.Context;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.util.ApeFormat;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.log4j.Logger;

/**
 * Shift has one time state data that are kept and no forgotten when the
 * application gets destroyed. For persistence the state object is serialized
 * and stored to a file.
 * 
 */
public class ShiftStatisticsKPN {

	private static final String SHIFT_FILE = "shift_kpn.dat";

	private static ShiftStatisticsKPN sInstance = null;

	private ShiftStateKPN currentShift = null;

	private final Context ctx;

	private final Logger log;

	private ShiftStatisticsKPN(Context ctx) {
		// The singleton lives as long as the process, so it keeps the application context rather
		// than the caller's activity.
		this.ctx = ctx.getApplicationContext();
		log = Logger.getLogger("Shift");

	}

	public static ShiftStatisticsKPN getInstance(Context c) {
		if (sInstance == null) {
			sInstance = new ShiftStatisticsKPN(c);
		}
		return sInstance;
	}

	/**
	 * When a shift is deemed to begin
	 */
	public void startShift() {
		GregorianCalendar gc = new GregorianCalendar();
		// Only the day of year is compared, so any change of calendar day since the stored active
		// shift auto-closes it.
		int shiftDayNumber = gc.get(Calendar.DAY_OF_YEAR);
		log.debug("Beginning shift " + shiftDayNumber + "...");
		ObjectInputStream ois = null;
		FileInputStream fin = null;
		try {
			fin = ctx.openFileInput(SHIFT_FILE);
			ois = new ObjectInputStream(fin);
			currentShift = (ShiftStateKPN) ois.readObject();
			ois.close();
			ois = null;
			// A completed shift!
			if (!currentShift.shiftActive) {
				log.debug("Previous shift was manually ended.");
				beginNewShift(gc, shiftDayNumber);
			}
			// Shift day changed
			else if (currentShift.shiftDayNumber != shiftDayNumber) {
				log.debug(String.format("Shift day change detected: day %d vs. %d. Auto-closing previous shift.",
						currentShift.shiftDayNumber, shiftDayNumber));
				// The constructor is private, so getInstance returns this same object. The old
				// state is handed over while it is still active, before endShift and beginNewShift
				// replace it.
				AppGlobals.Comm(ctx).sendShiftInfoKPN(getInstance(ctx));
				endShift();
				beginNewShift(gc, shiftDayNumber);
			}
			// Resume same shift
			else {
				log.debug("Shift " + currentShift.shiftDayNumber + " resumed.");
				log.debug("Started : " + currentShift.shiftStartTime);
				log.debug("Last End: " + currentShift.shiftEndTime);
			}
		}
		// File not found or deserialization failure. Start fresh
		catch (Exception e) {
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException exc) {
				}
			} else if (fin != null) {
				try {
					fin.close();
				} catch (IOException exc) {
				}
			}
			ctx.deleteFile(SHIFT_FILE);
			log.error("Previous shiftfile not found?", e);
			beginNewShift(gc, shiftDayNumber);
		}
	}

	/**
	 * Clear all statistics
	 */
	private void beginNewShift(Calendar gc, int shiftDayNumber) {
		try {
			currentShift = new ShiftStateKPN();
			currentShift.shiftActive = true;
			// Start and end share one instant, so a shift ended before any setEndTime call reports
			// a duration of 0.
			currentShift.shiftStartTime = gc.getTime();
			currentShift.shiftEndTime = gc.getTime();
			currentShift.shiftDayNumber = shiftDayNumber;
			currentShift.totalHourwork = 0;
			currentShift.totalKSTT = 0;
			currentShift.totalMassDropped = 0;
			currentShift.totalUrakat = 0;
			currentShift.totalUrakatKasetti = 0;
			currentShift.totalUrakatNuppi = 0;
			currentShift.totalWait = 0.0f;
			currentShift.factoryAreaBailToMax = 0.0f;
			currentShift.factoryAreaWait = 0.0f;
			flushShiftFile();
			log.debug("** New shift started **");
			log.debug("StartTime: " + currentShift.shiftStartTime);
			log.debug("DayNumber: " + currentShift.shiftDayNumber);
		} catch (Exception e) {
			log.error("Starting shift", e);
		}
	}

	/**
	 * Shift has been completed
	 */
	public void endShift() {
		// Requires startShift first; until then currentShift is null and this throws
		// NullPointerException.
		log.debug("** End shift " + currentShift.shiftDayNumber + " **");
		currentShift.shiftActive = false;
		flushShiftFile();
		// Seconds between start and the last setEndTime; for example, 08:00 to 16:30 gives 30600.
		long duration = (currentShift.shiftEndTime.getTime() - currentShift.shiftStartTime.getTime()) / 1000;
		log.debug("Shift started  : " + currentShift.shiftStartTime);
		log.debug("Shift ended at : " + currentShift.shiftEndTime);
		log.debug("Shift duration : " + duration);
	}

	public void flushShiftFile() {
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces the previous file contents. Write errors are only logged, so
			// the in-memory state can get ahead of the file.
			oos = new ObjectOutputStream(ctx.openFileOutput(SHIFT_FILE, Context.MODE_PRIVATE));
			oos.writeObject(currentShift);
			oos.flush();
		} catch (IOException e) {
			log.error("flushShiftFile", e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Returns the current shift state. Callers may modify its contents
	 * directly.
	 */
	public ShiftStateKPN getShiftInfo() {
		// Changes made through this reference reach the file only on the next flushShiftFile,
		// setEndTime or endShift call.
		return currentShift;
	}

	public void setEndTime() {
		currentShift.shiftEndTime = new Date();
		flushShiftFile();
	}

	public String toXML() {
		StringBuilder sb = new StringBuilder();

		sb.append("<apeShift>");
		sb.append("<shift_start_time>").append(ApeFormat.sqlDateTimeFormat().format(currentShift.shiftStartTime))
				.append("</shift_start_time>");
		sb.append("<shift_end_time>").append(ApeFormat.sqlDateTimeFormat().format(currentShift.shiftEndTime))
				.append("</shift_end_time>");
		// Car and driver ids come from the current communication session, not from the stored
		// shift.
		sb.append("<car_id>").append(AppGlobals.Comm(ctx).getSessionInfo().CarId).append("</car_id>");
		sb.append("<driver_id>").append(AppGlobals.Comm(ctx).getSessionInfo().ShortUserId).append("</driver_id>");
		sb.append("<shift_break_time>").append((int) (currentShift.totalBreakTime / 60.0f)).append("</shift_break_time>");
		// Like break time, wait time is divided by 60 and truncated, so 125.5 becomes 2.
		sb.append("<shift_wait_time>").append((int) (currentShift.totalWait / 60.0f)).append("</shift_wait_time>");
		sb.append("</apeShift>");

		return sb.toString();
	}

}
