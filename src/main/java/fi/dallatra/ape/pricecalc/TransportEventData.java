/*
 * Keeps the running counters of one trip together with a copy of some of those counters taken at
 * the last stop point. The constructor zeroes the counters and then calls Stop, so the stop copy
 * starts equal to the zero totals. Stop takes a new copy of the four totals and the current time,
 * and CancelStop rolls back only totalKonePudotukset to that copy. toJSONObject and fromJSONObject
 * write and read each of the 23 instance fields under a key named after the field, with the two
 * Date fields stored as epoch milliseconds.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportEventData implements IJSONable, Serializable {
	/**
	 * Java serialization compares this value with the one in the stream, so changing it makes
	 * previously serialized instances fail to deserialize.
	 */
	static final long serialVersionUID = 2; 

	public Date tripStartTime;
	public int totalKoneLastaukset;
	public int totalKonePudotukset;
	public float totalKilometers;
	public int totalPysahdykset;
	
	// values saved at the last stop point, see Stop()
	public boolean setIsErikoisAjo;
	public Date lastStopTime;
	public int lastStopKoneLastaukset;
	public int lastStopKonePudotukset;
	public float lastStopKilometers;	
	public int lastStopPysahdykset;
	
	/**
	 * Stop and CancelStop never touch these four trip values; in this class they are only zeroed,
	 * serialized and printed.
	 */
	public float tripTimeKoneetOn;
	public float tripTimeKoneetOff;
	public float tripKmKoneetOff;
	public float tripKmKoneetOn;
	
	// toiminnot
	public boolean setIsHinaus;
	public boolean setIsHiab;
	public boolean setIsPaluuSuunta;
	public float euroTonDiscount;
	public float percentTonDiscount;
	public float lastEmptyKLoadKilometers;  // muistetaan tyhjän kuormauskoneen kilometrit
	public int setSiirtoSubType;
	public int totalPurut;
		
	public TransportEventData () {
		tripStartTime = new Date();
		totalKoneLastaukset = 0;
		totalKonePudotukset = 0;
		totalKilometers = 0;
		totalPysahdykset = 0;
		
		tripTimeKoneetOn = 0;
		tripTimeKoneetOff = 0;
		tripKmKoneetOff = 0;
		tripKmKoneetOn = 0;

		setIsHinaus = false;
		setIsHiab = false;
		setIsPaluuSuunta = false;
		euroTonDiscount = 0;
		percentTonDiscount = 0;
		// Starts at 999999 rather than zero like the other numbers here, so code that compares
		// against it sees a large value until it is set or restored from JSON.
		lastEmptyKLoadKilometers = 999999;
		setSiirtoSubType = 0;
		totalPurut = 0;
		
		// Must come after the totals are zeroed, because Stop copies them; lastStopTime gets its
		// own new Date, which can differ from tripStartTime by a few milliseconds.
		Stop();
	}

	/**
	 * Copies only the four total counters and the time; totalPurut, the trip Koneet values and the
	 * flags are not part of the stop copy. Example: with totals of 3 loads and 12.5 km, the stop
	 * fields become 3 and 12.5.
	 */
	public void Stop () {
		// jätetään muistiin pysäytyskohdan tiedot
		lastStopTime = new Date();
		lastStopKoneLastaukset = totalKoneLastaukset;
		lastStopKonePudotukset = totalKonePudotukset;
		lastStopKilometers = totalKilometers;
		lastStopPysahdykset = totalPysahdykset;
	}	
	
	/**
	 * Only drops are rolled back; loads, kilometers, stop counts and lastStopTime keep their
	 * current values. Example: if the stop copy holds 2 drops and the total has grown to 5, the
	 * total goes back to 2.
	 */
	public void CancelStop () {
		// palautetaan pudotukset pysäytyskohdan arvoon
		totalKonePudotukset = lastStopKonePudotukset;
	}
	
	/**
	 * Debug text that leaves out the two discounts, setIsHiab and setIsPaluuSuunta.
	 */
	public String toString()
	{
		return "" + 
				"tripStartTime: " + tripStartTime +
				"\n totalKoneLastaukset: " + totalKoneLastaukset + 
				"\n totalKonePudotukset: " + totalKonePudotukset + 
				"\n totalKilometers: " + totalKilometers + 
				"\n totalPysahdykset: " + totalPysahdykset + 
				"\n lastStopKoneLastaukset: " + lastStopKoneLastaukset + 
				"\n lastStopKonePudotukset: " + lastStopKonePudotukset + 
				"\n lastStopKilometers: " + lastStopKilometers + 
				"\n lastStopPysahdykset: " + lastStopPysahdykset + 
				"\n lastStopTime: " + lastStopTime +
				"\n setIsHinaus: " + setIsHinaus +
						" setIsErikoisAjo: " + setIsErikoisAjo +
				"\n TimeKoneet On: " + tripTimeKoneetOn +
				" Off: " + tripTimeKoneetOff +
				"\n KmKoneet On: " + tripKmKoneetOn +
				" Off: " + tripKmKoneetOff +
				"\n lastEmptyKLoadKilometers: " + lastEmptyKLoadKilometers +
				"\n setSiirtoSubType: " + setSiirtoSubType +
				"\n totalPurut: " + totalPurut;
	}


	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();

		json.put("euroTonDiscount", euroTonDiscount);
		json.put("lastEmptyKLoadKilometers", lastEmptyKLoadKilometers);
		json.put("lastStopKilometers", lastStopKilometers);
		json.put("lastStopKoneLastaukset", lastStopKoneLastaukset);
		json.put("lastStopKonePudotukset", lastStopKonePudotukset);
		json.put("lastStopPysahdykset", lastStopPysahdykset);
		// Dates are stored as epoch milliseconds, and fromJSONObject rebuilds them with new
		// Date(long).
		json.put("lastStopTime", lastStopTime.getTime());
		json.put("percentTonDiscount", percentTonDiscount);
		json.put("setIsErikoisAjo", setIsErikoisAjo);
		json.put("setIsHiab", setIsHiab);
		json.put("setIsHinaus", setIsHinaus);
		json.put("setIsPaluuSuunta", setIsPaluuSuunta);
		json.put("setSiirtoSubType", setSiirtoSubType);
		json.put("totalKilometers", totalKilometers);
		json.put("totalKoneLastaukset", totalKoneLastaukset);
		json.put("totalKonePudotukset", totalKonePudotukset);
		json.put("totalPysahdykset", totalPysahdykset);
		json.put("tripKmKoneetOff", tripKmKoneetOff);
		json.put("tripKmKoneetOn", tripKmKoneetOn);
		json.put("tripStartTime", tripStartTime.getTime());
		json.put("tripTimeKoneetOff", tripTimeKoneetOff);
		json.put("tripTimeKoneetOn", tripTimeKoneetOn);
		json.put("totalPurut", totalPurut);

		return json;
	}

	@Override
	public void fromJSONObject(JSONObject json) throws JSONException {
		// Each value is read with a get method, so a missing key throws JSONException partway
		// through, leaving the fields read before it already overwritten. Float fields come back
		// through getDouble and are narrowed to float again.
		euroTonDiscount = (float) json.getDouble("euroTonDiscount");
		lastEmptyKLoadKilometers = (float) json.getDouble("lastEmptyKLoadKilometers");
		lastStopKilometers = (float) json.getDouble("lastStopKilometers");
		lastStopKoneLastaukset = json.getInt("lastStopKoneLastaukset");
		lastStopKonePudotukset = json.getInt("lastStopKonePudotukset");
		lastStopPysahdykset = json.getInt("lastStopPysahdykset");
		lastStopTime = new Date(json.getLong("lastStopTime"));
		percentTonDiscount = (float) json.getDouble("percentTonDiscount");
		setIsErikoisAjo = json.getBoolean("setIsErikoisAjo");
		setIsHiab = json.getBoolean("setIsHiab");
		setIsHinaus = json.getBoolean("setIsHinaus");
		setIsPaluuSuunta = json.getBoolean("setIsPaluuSuunta");
		setSiirtoSubType = json.getInt("setSiirtoSubType");
		totalKilometers = (float) json.getDouble("totalKilometers");
		totalKoneLastaukset = json.getInt("totalKoneLastaukset");
		totalKonePudotukset = json.getInt("totalKonePudotukset");
		totalPysahdykset = json.getInt("totalPysahdykset");
		tripKmKoneetOff = (float) json.getDouble("tripKmKoneetOff");
		tripKmKoneetOn = (float) json.getDouble("tripKmKoneetOn");
		tripStartTime = new Date(json.getLong("tripStartTime"));
		tripTimeKoneetOff = (float) json.getDouble("tripTimeKoneetOff");
		tripTimeKoneetOn = (float) json.getDouble("tripTimeKoneetOn");
		totalPurut = json.getInt("totalPurut");
	}
}
