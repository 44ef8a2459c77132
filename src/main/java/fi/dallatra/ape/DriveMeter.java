package fi.dallatra.ape;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.Kone;
import fi.dallatra.ape.pricecalc.TransportInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class DriveMeter implements ApeLocationService.Listener, Serializable {
	static final long serialVersionUID = 1L;
	public static final String EXTRA_NAME = "fi.dallatra.ape.DriveMeter";
	public static final String METER_TOGGLE_EXTRA = "meterToggle";

	private transient long lastEventTime;
	private transient float distLatest;

	private CargoBook cargobookSiirto = null;
	private TransportInfo ti = null;
	private boolean isPaused = false;

	/* Kuljetus-aika / nosturin kaato / standby-aika alkamishetket: */
	private Date bailStartTime = null, waitStartTime = null, workStartTime = null;

	private transient boolean waiting_WaitHours_secondary = false;
	private transient boolean waiting_WaitHours = false;

	private transient Logger log = LogManager.getLogger("DriveMeter");
	private final ArrayList<CargoBook> cargobooks = new ArrayList<> ();
	private final ArrayList<Kone> cargoUnits = new ArrayList<> ();


	public DriveMeter (CargoBook cb) { // initialized with a cargobook
		this.lastEventTime = 0;
		this.distLatest = 0.0F;
		// A carry cargobook is held apart and is never part of the mass list.
		if (cb.isSiirtoajo ()) {
			cargobookSiirto = cb;
		}
		else {
			cargobooks.add (cb);
		}
	}

	public void setCarryCargobook (CargoBook cb) { // might be preset when this object is constructed
		cargobookSiirto = cb;
	}

	public TransportInfo getTransportInfo () {
		return ti;
	}

	public void setTransportInfo (TransportInfo ti) {
		this.ti = ti;
	}

	public void addKilometersDelta (float dist) {
		if (!isPaused) {
			ti.te.totalKilometers += dist;
			// The mass and carry counters can both take the same delta when both travel types are
			// set. Kilometers with machines on board and without are split by whether any Kone is
			// loaded.
			if (isMassa ()) {
				ti.Distance += dist;
			}
			if (isSiirto ()) {
				ti.DistanceS += dist;
				if (cargoUnits.size () > 0) {
					ti.te.tripKmKoneetOn += dist;
				}
				else {
					ti.te.tripKmKoneetOff += dist;
				}
			}
		}
	}

	public void addTimeDelta (float sekunnit) {
		if (!isPaused) {

			if (isMassa ()) {
				ti.TripTimeM += sekunnit;
			}
			if (isSiirto ()) {
				ti.TripTimeS += sekunnit;
			}

			if (isSiirto ()) {
				if (cargoUnits.size () > 0) {
					ti.te.tripTimeKoneetOn += sekunnit;
				}
				else {
					ti.te.tripTimeKoneetOff += sekunnit;
				}
			}

		}
		// Wait-hour counters keep running while paused; the pause only stops trip time and
		// distance.
		if (waiting_WaitHours_secondary) {
			ti.WaitHours_secondary.addSeconds (sekunnit);
		}
		if (waiting_WaitHours) {
			ti.WaitHours.addSeconds (sekunnit);
		}
	}

	@Override
	public void update () {
		// calculate distance & time travelled
		float dist = 0.0F, time = 0.0F;
		long now = SystemClock.elapsedRealtime ();
		// The first call after construction or deserialization only seeds the baselines, so it
		// adds zero time and zero distance instead of the whole uptime or odometer. While
		// totalDistance is still 0 the baseline is reseeded each call, which also gives a zero
		// delta.
		if (lastEventTime == 0) {
			Log.d ("DriveMeter", "FIRST update()");
			lastEventTime = now;
		}
		if (distLatest == 0.0F) {
			Log.d ("DriveMeter", "FIRST update()");
			distLatest = ApeLocationService.totalDistance;
		}
		// elapsedRealtime is in milliseconds and the counters take seconds: 1500 ms gives 1.5 s.
		time = (now - lastEventTime) * 0.001F;
		lastEventTime = now;
		dist = ApeLocationService.totalDistance - distLatest;
		distLatest = ApeLocationService.totalDistance;

		addKilometersDelta (dist);
		addTimeDelta (time);
	}

	@Override
	public void updateNoFix () {
		float time = 0.0F;
		long now = SystemClock.elapsedRealtime ();
		if (lastEventTime == 0) {
			lastEventTime = now;
		}
		time = (now - lastEventTime) * 0.001F;
		lastEventTime = now;

		addTimeDelta (time);
	}

	public boolean isSiirto () {
		// Carry means bit 2 or bit 4 is set.
		return ((ti.TravelType & 4) != 0 || (ti.TravelType & 2) != 0);
	}

	public boolean isMassa () {
		return ((ti.TravelType & 1) != 0);
	}

	public boolean isMurske () {
		return ((ti.TravelType & 0x20) != 0);
	}

	public boolean isTuntityo () {
		return ((ti.TravelType & 0x80) != 0);
	}

	public boolean isUrakkaOnly () {
		// Exactly 1 or 33 (bit 1 plus 0x20), so any other bit makes this false.
		return ((ti.TravelType == 1) || (ti.TravelType == 33));
	}

	public boolean isSiirtoOnly () {
		return ((ti.TravelType == 2) || (ti.TravelType == 4));
	}

	public boolean isEmpty () {
		// Empty only when both axles have less than 1 left and no Kone is loaded.
		return (ti.CargoLeftFront < 1 && ti.CargoLeftRear < 1 && cargoUnits.size () == 0);
	}

	@Override
	public String toString () {
		StringBuilder s = new StringBuilder ();
		if (cargobookSiirto != null) {
			s.append (String.format ("CB[S] %b %s %s f=%d r=%d\n", cargobookSiirto.isManual, cargobookSiirto.id,
				cargobookSiirto.tuotantokausi, cargobookSiirto.nettopainon, cargobookSiirto.nettopainop));
		}
		for (int i = 0; i < cargobooks.size (); i++) {
			CargoBook cb = cargobooks.get (i);
			s.append (String.format ("CB[%d] %b %s %s f=%d r=%d\n", i, cb.isManual, cb.id,
				cb.tuotantokausi, cb.nettopainon, cb.nettopainop));

		}
		s.append ("TI:" + ti + "\nTE:" + ti.te);
		s.append ("\nKONEKUORMA (").append (cargoUnits.size ()).append (")\n");
		for (int i = 0; i < cargoUnits.size (); i++) {
			s.append (cargoUnits.get (i).toString ()).append ("\n");
		}
		return s.toString ();
	}

	public String toStringRef () {
		// Object's identity string, since toString is overridden with the contents.
		return super.toString ();
	}

	/**
	 * The transient fields come back as defaults, so the logger must be rebuilt here or every log
	 * call would fail on null. Zeroing the baselines makes the first update after a restore add
	 * nothing. The waiting flags revert to false and must be set again.
	 */
	private void readObject (ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// applying default serialization behavior
		ois.defaultReadObject ();

		// joudutaankin erikseen resetoimaan log4j sekä suodattimeen jää talteen vain uudet datat
		log = LogManager.getLogger ("DriveMeter");
		lastEventTime = 0;
		distLatest = 0.0F;
	}

	/**
	 * For ignoring distance/time changes due to loading / A-frame / etc while waiting etc.
	 *
	 * @param isPaused
	 */
	public void setPaused (boolean isPaused) {
		this.isPaused = isPaused;
	}

	public float getTripDrivingDistance () {
		// Takes the larger of the two so a combined trip is not counted twice.
		return Math.max (ti.Distance, ti.DistanceS);
	}

	public float getTripDrivingTime () {
		return Math.max (ti.TripTimeM, ti.TripTimeS);
	}

	/**
	 * Adds Kone to list of cargounits to be dropped on destination
	 *
	 * @param kone
	 * @return always 1
	 */
	public int addKone (Kone kone) {
		cargoUnits.add (kone);
		Log.d ("DriveMeter", "kone " + kone.ID + " added");
		return 1;
	}

	/**
	 * Overwrites the Kone -list with specified range.
	 *
	 * @param newCargo list of cargounits, recreates this list from scratch when adding
	 * @return number of added cargo units
	 */
	public int addKoneRange (Kone[] newCargo) throws IllegalDriveMeterStateException {
		// Replaces the whole list. The count added is new length minus current size: 3 on board
		// and 5 given adds 2 loadings and one stop. A shorter array throws before anything is
		// changed. An equal length still replaces the list but counts no stop.
		int koneankerammaara = newCargo.length;
		int addedAmount = koneankerammaara - cargoUnits.size ();

		if (addedAmount < 0) {
			throw new IllegalDriveMeterStateException ("addKoneRange < 0");
		}

		ti.te.totalKoneLastaukset += addedAmount;
		cargoUnits.clear ();
		for (int i = 0; i < koneankerammaara; i++) {
			newCargo[ i ].AddedAlready = true;
			cargoUnits.add (newCargo[ i ]);
		}

		if (addedAmount > 0) {
			ti.te.totalPysahdykset++;
		}

		return addedAmount;
	}

	/**
	 * Removes Kone from list of cargounits when kone is unloaded in that destination.
	 *
	 * @param kone
	 * @return 0 if kone not found (not removed), 1 if kone removed from list
	 */
	public int removeKone (Kone kone) {
		boolean exists = false;
		for (int i = 0; i < cargoUnits.size (); i++) {
			// Matches by equals and removes only the first match.
			if (cargoUnits.get (i).equals (kone)) {
				exists = true;
				cargoUnits.remove (i);
				Log.d ("DriveMeter", "kone " + kone.ID + " removed.");
				break;
			}
		}
		if (exists) {
			return 1;
		}
		return 0;
	}

	/**
	 * Returns current Kone -list as an array.
	 *
	 * @return array of Kone's on board
	 */
	public Kone[] getKoneArray () {
		Kone[] arr = new Kone[ cargoUnits.size () ];
		return cargoUnits.toArray (arr);
	}

	/**
	 * Starts recording hook bailing time.
	 */
	public void startBailing () {
		// Only the first call records a start, and later calls keep it until the setter clears it.
		if (bailStartTime == null) {
			bailStartTime = new Date ();
			log.debug ("Bail started");
		}
	}

	/**
	 * Starts recording standby time
	 */
	public void startWaiting () {
		if (waitStartTime == null) {
			waitStartTime = new Date ();
			log.debug ("Wait started");
		}
	}

	/**
	 * Starts recording work time.
	 */
	public void startWorking () {
		if (workStartTime == null) {
			workStartTime = new Date ();
			log.debug ("Work started");
		}
	}

	public Date getBailStartTime () {
		return bailStartTime;
	}

	public void setBailStartTime (Date bailStartTime) {
		this.bailStartTime = bailStartTime;
	}

	public Date getWaitStartTime () {
		return waitStartTime;
	}

	public void setWaitStartTime (Date waitStartTime) {
		this.waitStartTime = waitStartTime;
	}

	public Date getWorkStartTime () {
		return workStartTime;
	}

	public void setWorkStartTime (Date workStartTime) {
		this.workStartTime = workStartTime;
	}

	public FrontAndRearBreakdown GetFrontAndRearBreakdown () {
		FrontAndRearBreakdown f = new FrontAndRearBreakdown ();
		f.NimiFront = "";
		f.NimiRear = "";
		f.TunnusFront = "";
		f.TunnusRear = "";

		// A later cargobook overwrites an earlier one on the same axle.
		for (int i = 0; i < cargobooks.size (); i++) {
			CargoBook cb = cargobooks.get (i);
			log.debug ("GetFrontAndRearBreakdown: " + cb.id + " " + cb.nettopainon + " " + cb.nettopainop);
			if (cb.nettopainon > 0) {
				f.TunnusFront = cb.massatunnus;
				f.NimiFront = cb.massanimi;
			}
			if (cb.nettopainop > 0) {
				f.TunnusRear = cb.massatunnus;
				f.NimiRear = cb.massanimi;
			}
		}
		// With no front load, the rear values are shown in the front fields too.
		if ("".equals (f.TunnusFront)) { // Try to print something with the Tunnus
			f.TunnusFront = f.TunnusRear;
			f.NimiFront = f.NimiRear;
		}
		log.debug (f);
		return f;
	}

	public class FrontAndRearBreakdown {
		public String TunnusFront;
		public String NimiFront;
		public String TunnusRear;
		public String NimiRear;

		@Override
		public String toString () {
			return String.format ("/ %s %s | %s %s |", TunnusFront, NimiFront, TunnusRear, NimiRear);
		}
	}

	public class IllegalDriveMeterStateException extends Exception {
		public IllegalDriveMeterStateException (String s) {
			super (s);
		}
	}

	/**
	 * Returns the mass cargobooks. While more than one remains, cargobooks whose mass has gone to 0
	 * are acknowledged as complete and removed.
	 */
	public CargoBook[] getMassCargoBooks (Context c) {
		if (cargobooks.size () > 1) {
			// Iterator allows removing objects while looping
			Iterator<CargoBook> iter = cargobooks.iterator ();
			// The size check keeps at least one cargobook even when every one is down to 0. Each
			// removed cargobook is acknowledged before it is dropped. Removing through the
			// iterator avoids a ConcurrentModificationException.
			while (iter.hasNext () && cargobooks.size () > 1) {
				CargoBook cb = iter.next ();
				if (cb.nettopainon + cb.nettopainop <= 0) {
					AppGlobals.Comm (c).AckCargobook (cb.id, cb.tuotantokausi, 2, false);

					iter.remove ();
					log.debug ("Removed 0-size cargobook " + cb.id);
				}
			}
		}
		CargoBook[] arr = new CargoBook[ cargobooks.size () ];
		return cargobooks.toArray (arr);
	}

	public CargoBook getCarryCargoBook () {
		return cargobookSiirto;
	}

	/**
	 * Removes unloaded cargos
	 *
	 * @param wDelta weight sum delta on front axle
	 * @param vDelta weight sum delta on rear axle
	 * @param CargobookId cargobook identifier
	 */
	public void subtractMass (int wDelta, int vDelta, String CargobookId) {
		// Totals are clamped at 0: 500 left with a delta of 700 gives 0. Every cargobook with a
		// matching id is reduced, not just the first.
		ti.CargoLeftFront -= wDelta;
		ti.CargoLeftRear -= vDelta;
		if (ti.CargoLeftFront < 0) {
			ti.CargoLeftFront = 0;
		}
		if (ti.CargoLeftRear < 0) {
			ti.CargoLeftRear = 0;
		}
		// Update possible multiple cargobooks
		for (int i = 0; i < cargobooks.size (); i++) {
			if (cargobooks.get (i).id.equals (CargobookId)) {
				CargoBook cb = cargobooks.get (i);
				cb.nettopainon -= wDelta;
				cb.nettopainop -= vDelta;
				if (cb.nettopainon < 0) {
					cb.nettopainon = 0;
				}
				if (cb.nettopainop < 0) {
					cb.nettopainop = 0;
				}
				log.debug ("CB " + CargobookId + " mass left : f=" + cb.nettopainon + " r=" + cb.nettopainop);
			}
		}
		log.debug ("Total mass left     : f=" + ti.CargoLeftFront + " r=" + ti.CargoLeftRear);
	}

	/**
	 * Restarts the transport and sets some counters to zero.
	 */
	public void restartTransport () {
		// Clears the mass and carry distances and times but not the machine-on/off carry kilometer
		// and time stats.
		ti.DepartTime = new Date ();

		ti.WaitHours.setTotalSeconds (0);
		ti.WorkHours.setTotalSeconds (0);
		ti.WorkHours_secondary.setTotalSeconds (0);
		ti.WaitHours_secondary.setTotalSeconds (0);
		ti.Distance = 0.0F;
		ti.TripTimeM = 0.0F;
		ti.DistanceS = 0.0F;
		ti.TripTimeS = 0.0F;

		log.debug ("*** RestartTransport ***");
		ti.te.Stop ();
	}

	/**
	 * Restarts carry stats+timer: hour counters, trip times, carry distance and carry km/time stats are zeroed
	 */
	public void restartTransportSiirto () {
		ti.DepartTime = new Date ();
		ti.WaitHours.setTotalSeconds (0);
		ti.WorkHours.setTotalSeconds (0);
		ti.WorkHours_secondary.setTotalSeconds (0);
		ti.WaitHours_secondary.setTotalSeconds (0);
		ti.TripTimeM = 0.0F;
		ti.DistanceS = 0.0F;
		ti.TripTimeS = 0.0F;
		ti.te.tripTimeKoneetOff = 0.0F;
		ti.te.tripTimeKoneetOn = 0.0F;
		ti.te.tripKmKoneetOff = 0.0F;
		ti.te.tripKmKoneetOn = 0.0F;

		log.debug ("*** RestartTransportSiirto ***");
		ti.te.Stop ();
	}

	/**
	 * Transport info restart only for mass (and hook work and murske), all mass-distance and timers zeroed
	 */
	public void restartTransportMassaOnly () {
		// Leaves the secondary hour counters and all carry values as they are.
		ti.DepartTime = new Date ();
		ti.WaitHours.setTotalSeconds (0);
		ti.WorkHours.setTotalSeconds (0);
		ti.Distance = 0.0F;
		ti.TripTimeM = 0.0F;

		// XXX does not clear separate carry stats
		ti.te.Stop ();
	}

	/**
	 * Restart carry portion of this transport info. NOTE WaitHours and WorkHours are not reset !!
	 */
	public void restartTransportSiirtoOnly () {
		// Leaves WaitHours, WorkHours and the mass distance and time as they are.
		ti.DepartTime = new Date ();
		ti.WorkHours_secondary.setTotalSeconds (0.0F);
		ti.WaitHours_secondary.setTotalSeconds (0.0F);
		ti.DistanceS = 0.0F;
		ti.TripTimeS = 0.0F;
		ti.te.tripTimeKoneetOff = 0.0F;
		ti.te.tripTimeKoneetOn = 0.0F;
		ti.te.tripKmKoneetOff = 0.0F;
		ti.te.tripKmKoneetOn = 0.0F;

		ti.te.Stop ();
	}

	public void setChargedMassContract (boolean c) {
		ti.HourworkOnly = c;
	}

	public void setChargedCarryContract (boolean c) {
		ti.ChargedKSContract = c;
	}

	/**
	 * Add new mass cargobook (urakkatyö at hand) to this (running) transportID
	 */
	public void addAggregateCargobook (CargoBook cb, Context c) {
		try {
			// Only the first mass cargobook is checked. If it was started manually, its remaining
			// tonnes are dropped and it is acknowledged and removed before the new one is added.
			// An empty list only logs the exception.
			CargoBook testCB = cargobooks.get (0); // throws IndexOutOfBounds exception if ArrayList is empty
			if (testCB.isManual) {
				// NOTE ONLY COMPLETES MANUALLY STARTED CARGOBOOKS
				log.debug ("-- Override tonnes of previous manual mass cargobook. Number of mass cargobooks active: " + cargobooks.size () + " --");
				ti.CargoLeftFront = 0;
				ti.CargoLeftRear = 0;

				AppGlobals.Comm (c).AckCargobook (testCB.id, testCB.tuotantokausi, 2, true);
				cargobooks.remove (testCB);
			}
		}
		catch (IndexOutOfBoundsException e) {
			log.error ("No existing mass cargobooks: " + e.getMessage ());
		}
		log.debug ("AggCB Cargobook current: " + ti.CargoLeftFront + " " + ti.CargoLeftRear);

		cargobooks.add (cb);
		log.debug ("AggCB add: +" + cb.nettopainon + " " + cb.nettopainop);
		ti.CargoLeftFront += cb.nettopainon;
		ti.CargoLeftRear += cb.nettopainop;
		log.debug ("AggCB TOTAL : " + ti.CargoLeftFront + " " + ti.CargoLeftRear);

		ti.TravelType |= 1;
		// Both axles loaded gives 2 and rear only gives 1. Front only or nothing gives 0.
		if (ti.CargoLeftFront > 0 && ti.CargoLeftRear > 0) {
			ti.VehicleType = 2;
		}
		else if (ti.CargoLeftRear > 0) {
			ti.VehicleType = 1;
		}
		else {
			ti.VehicleType = 0;
		}

		if (cb.kuormasuunta == 0) {
			// Any failure reading the regional setting is ignored, which leaves the mass distance
			// unchanged.
			try {
				JSONObject regional = RegionalManager.getInstance ().getSubRegionJSON ();
				if (regional.optBoolean ("M.zeroDistanceOnNewCargobook")) {
					ti.HourworkOnly = false;
					ti.Distance = 0.0F;
					log.info ("Mass kilometers zeroed.");
				}
				else {
					log.debug ("Mass kilometers left untouched (" + ti.Distance + ")");
				}
			}
			catch (Exception e) {
			}
		}
		else if (cb.kuormasuunta == 1) {
			log.debug ("kuormasuunta == 1, so kms not reset.");
		}
	}

	public void unsetTravelType (int t) {
		// Clears only the given bits: type 5 with t = 4 leaves 1.
		ti.TravelType = ti.TravelType & (~t);
	}

	public int numCargounitsOnBoard () {
		return this.cargoUnits.size ();
	}

	public boolean isWaiting_WaitHours_secondary () {
		return waiting_WaitHours_secondary;
	}

	public void setWaiting_WaitHours_secondary (boolean b) {
		waiting_WaitHours_secondary = b;
	}

	public boolean isWaiting_WaitHours () {
		return waiting_WaitHours;
	}

	public void setWaiting_WaitHours (boolean b) {
		waiting_WaitHours = b;
	}
}
