/*
 * Holds the inputs of one transport: the vehicle and travel types, the real and simulated distance
 * and time, cargo left on the front and rear platforms, several TimeSpan totals, and the start and
 * end dates. Each instance owns one TransportEventData in te. The constructor creates every
 * TimeSpan, both dates and te, so after construction only SelectedNamedPrice and TP are null.
 * toJSONObject reduces each TimeSpan to TotalSeconds() and each Date to milliseconds, and nests
 * te. fromJSONObject writes those values back into the existing objects instead of replacing them.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportInfo implements IJSONable, Serializable {
	/**
	 * Each serializable class is checked against its own value, so this one is independent of the
	 * value in TransportEventData.
	 */
	static final long serialVersionUID = 1; 
	
	public int VehicleType;

	public float TripTimeM; // minutes
	public float TripTimeS; // simulated minutes
	
	public float DistanceS; // simulated km
	public float Distance; // km
	
	public int ExtraKilometers; // extra km 
	public int ExtraHourworkMinutes; // extra hourwork minutes
	public float europerTonPrice; // euro per ton
	public float customDriveTotalPrice; // custom total price
	
	public int TravelType;
	
	public boolean HourworkOnly;
	public String SelectedNamedPrice;
	public boolean CarryTripIsTimeBased;
	public String TP;
	public boolean ChargedKSContract;
	public String Sector;

	public TimeSpan BailHours; 
	public TimeSpan WorkHours;
	public TimeSpan WorkHours_secondary;
	
	public TimeSpan WaitHours;
	public TimeSpan WaitHours_secondary;  // KS odotukset
	
	public int CargoLeftFront; // etulavalla
	public int CargoLeftRear;  // takalavalla
	
	public Date DepartTime; // lähtöaika
	public Date EndTime; // lopetusaika ym. 
	
	/**
	 * Owned by this object: created in the constructor, nested under the "te" key in JSON and
	 * restored in place.
	 */
	public TransportEventData te;
	
	public TransportInfo()
	{
		// These objects are created once here and later updated through setTotalSeconds, so any
		// other holder of one of these references sees values restored from JSON.
		BailHours = new TimeSpan();
		WorkHours = new TimeSpan();
		WorkHours_secondary = new TimeSpan();
		WaitHours = new TimeSpan();
		WaitHours_secondary = new TimeSpan();
		DepartTime = new Date();
		EndTime = new Date();
		// This default is only for new objects; fromJSONObject requires a "Sector" key and throws
		// JSONException without it.
		Sector = "KY";
		te = new TransportEventData(); 
	}
	
	/**
	 * Front plus rear, for example 12 + 8 gives 20.
	 */
	public int getCargoMass() 
	{
		return CargoLeftFront + CargoLeftRear;
	}
	
	/**
	 * The test is below 1, so both zero and negative amounts count as empty.
	 */
	public boolean isFrontEmpty()
	{
		return CargoLeftFront < 1;
	}

	public boolean isRearEmpty()
	{
		return CargoLeftRear < 1;
	}
	
	public String toString()
	{
		return ToStringDBG();
	}
	
	public String ToStringDBG()
	{		
		// Debug text; leaves out the extra kilometers and minutes, the two prices, TP, EndTime and
		// te.
		return VehicleType + " Sector: " + Sector + "\n" +
				"  D: " + String.format("%.2f", Distance) +
				"  Ds: " + String.format("%.2f", DistanceS) + "\n" +
				"  T: " + String.format("%.0f", TripTimeM) +
				"  Ts: " + String.format("%.0f", TripTimeS) + "\n" +
				"  Front: " + CargoLeftFront +
				"  Rear: " + CargoLeftRear + "\n" +
				"  Traveltype: " + TravelType +
				"  SelectedNamedPrice: " + SelectedNamedPrice + "\n" +
				"  DepartTime: " + DepartTime + "\n" +
				"  HWorkOnly: " + HourworkOnly +
				" ChargedKSContract: " + ChargedKSContract + "\n" +
				"  CarryTripIsTimeBased: " + CarryTripIsTimeBased +
				"\nTUNNIT:\n" +
				"  Bail: " + BailHours +
				" Wait: " + WaitHours +
				" KSWait: " + WaitHours_secondary + "\n" +
				" Work: " + WorkHours +
				" KSh: " + WorkHours_secondary + 
				"\n";
	}

	/**
	 * The cast truncates the fraction, and the hour part is omitted when it is zero. Example:
	 * 3725.9 becomes 3725, which is 1 hour, 2 minutes and 5 seconds, giving "1h2m5s"; 125 gives
	 * "2m5s". Fields are not zero-padded despite the name.
	 */
	public static String SecondsToHHMMSS(float secs)
	{
		int seconds = (int) secs;
		int hours = seconds / 3600;
		int minutes = (seconds / 60) % 60;
		int secondsOnly = seconds % 60;

		if (hours == 0) {
			return String.format("%dm%ds", minutes, secondsOnly);
		} else {
			return String.format("%dh%dm%ds", hours, minutes, secondsOnly);
		}
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject json = new JSONObject();
		
		// Each TimeSpan is reduced to its TotalSeconds() value, which fromJSONObject feeds back
		// through setTotalSeconds.
		json.put("BailHours", BailHours.TotalSeconds());
		json.put("CargoLeftFront", CargoLeftFront);
		json.put("CargoLeftRear", CargoLeftRear);
		json.put("CarryTripIsTimeBased", CarryTripIsTimeBased);
		json.put("ChargedKSContract", ChargedKSContract);
		json.put("customDriveTotalPrice", customDriveTotalPrice);
		json.put("DepartTime", DepartTime.getTime());
		json.put("Distance", Distance);
		json.put("DistanceS", DistanceS);
		json.put("EndTime", EndTime.getTime());
		json.put("europerTonPrice", europerTonPrice);
		json.put("ExtraHourworkMinutes", ExtraHourworkMinutes);
		json.put("ExtraKilometers", ExtraKilometers);
		json.put("HourworkOnly", HourworkOnly);
		json.put("Sector", Sector);
		json.put("SelectedNamedPrice", SelectedNamedPrice);
		json.put("TP", TP);
		json.put("TravelType", TravelType);
		json.put("TripTimeM", TripTimeM);
		json.put("TripTimeS", TripTimeS);
		json.put("VehicleType", VehicleType);
		json.put("WaitHours", WaitHours.TotalSeconds());
		json.put("WaitHours_secondary", WaitHours_secondary.TotalSeconds());
		json.put("WorkHours", WorkHours.TotalSeconds());
		json.put("WorkHours_secondary", WorkHours_secondary.TotalSeconds());
		json.put("te", te.toJSONObject());
		
		return json;
	}

	@Override
	public void fromJSONObject(JSONObject json) throws JSONException {
		// The value passes through getDouble and is cast to float before it is handed to the
		// existing TimeSpan.
		BailHours.setTotalSeconds((float) json.getDouble("BailHours"));
		CargoLeftFront = json.getInt("CargoLeftFront");
		CargoLeftRear = json.getInt("CargoLeftRear");
		CarryTripIsTimeBased = json.getBoolean("CarryTripIsTimeBased");
		ChargedKSContract = json.getBoolean("ChargedKSContract");
		customDriveTotalPrice = (float) json.getDouble("customDriveTotalPrice");
		DepartTime = new Date(json.getLong("DepartTime"));
		Distance = (float) json.getDouble("Distance");
		DistanceS = (float) json.getDouble("DistanceS");
		EndTime = new Date(json.getLong("EndTime"));
		europerTonPrice = (float) json.getDouble("europerTonPrice");
		ExtraHourworkMinutes = json.getInt("ExtraHourworkMinutes");
		ExtraKilometers = json.getInt("ExtraKilometers");
		HourworkOnly = json.getBoolean("HourworkOnly");
		Sector = json.getString("Sector");
		// These two keys are read with optString, so a missing key gives an empty string instead
		// of an exception. In org.json, putting a null value leaves the key out, so a null
		// SelectedNamedPrice or TP is written as no key and comes back as an empty string.
		SelectedNamedPrice = json.optString("SelectedNamedPrice");
		TP = json.optString("TP");
		TravelType = json.getInt("TravelType");
		TripTimeM = (float) json.getDouble("TripTimeM");
		TripTimeS = (float) json.getDouble("TripTimeS");
		VehicleType = json.getInt("VehicleType");
		WaitHours.setTotalSeconds((float) json.getDouble("WaitHours"));
		WaitHours_secondary.setTotalSeconds((float) json.getDouble("WaitHours_secondary"));
		WorkHours.setTotalSeconds((float) json.getDouble("WorkHours"));
		WorkHours_secondary.setTotalSeconds((float) json.getDouble("WorkHours_secondary"));
		// The nested object is required, and it is read into the te created by the constructor,
		// not into a new object.
		te.fromJSONObject(json.getJSONObject("te"));
	}
}
