/*
 * Holds one vehicle trip's record as public mutable fields: identifiers, times, distances, masses,
 * and customer and site data for a front and a rear cargo. It turns that record into three
 * outputs. toXml builds one rape_travels XML element for both cargos and looks up an order key in
 * the local orderRow table. toXmlFrontOnly and toXmlRearOnly build the same element for one cargo
 * each, and the rear variant reads the Rear-suffixed fields. toJSONObject and fromJSONObject carry
 * a subset of the fields through JSON, storing the car type as its enum ordinal and mapping it
 * back through carTypes.
 */
package fi.dallatra.ape.kpn;

import android.content.Context;
import android.database.Cursor;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.pricecalc.IJSONable;
import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ApeTripData implements Serializable, IJSONable {

	/**
	 * The front and rear cargo ids. Of the XML builders, only toXmlRearOnly writes
	 * cargobookIDRear; toXml and toXmlFrontOnly write cargobookID.
	 */
	public String cargobookID;
	public String cargobookIDRear;
	public int carId;
	public int driverId;
	public int yid;
	/**
	 * Written as travels_generated_id by toXml only, and not carried through JSON.
	 */
	public String rowId;
	/**
	 * Every XML builder formats both trip times, and toJSONObject calls getTime on tripStartTime,
	 * so these must be non-null before conversion.
	 */
	public Date tripStartTime;
	public Date tripEndTime;
	/**
	 * In the single-cargo XML, the difference between these readings, times 1000 and truncated,
	 * becomes travels_trip_distance.
	 */
	public float tripStartKilometers;
	public float tripEndKilometers;
	public Date loadingStartTime;
	/**
	 * The duration fields are written to the XML unchanged, with no unit conversion:
	 * loadingDuration as travels_wait_time, drivingDuration as travels_trip_time and
	 * hourworkDuration as travels_work_time.
	 */
	public long loadingDuration;
	public float loadingKilometers;
	public Date drivingStartTime;
	public long drivingDuration;
	public float drivingKilometers;
	public Date hourworkStartTime;
	public long hourworkDuration;
	public int travelType;
	public String customerId;
	public String customerIdRear;
	public String customerName;
	public String customerNameRear;
	public String tyonumeroId;
	public String tyonumeroIdRear;
	public String tyonumeroName;
	public String tyonumeroNameRear;
	/**
	 * Written as the front and rear mass unit; materiaaliIdVaunu belongs to the rear cargo.
	 */
	public long materiaaliId;
	public long materiaaliIdVaunu;
	public double massAmountFront;
	public double massAmountRear;
	public String cargomassType;
	public String cargomassTypeRear;
	public String materialNameFront;
	public String materialNameRear;
	public float tripPauseTime;
	public float tripWaitTime;
	public float unloadKilometers;
	public float unloadBacksKilometers;
	/**
	 * Defaults to 0, which equals PURKUOSOITE_CONST_KOHDISTAMATON, so travels_stop_location_id is
	 * written as 0. It is left out only when this field is set to PURKUOSOITE_CONST_NULL (-1).
	 */
	public long purkuosoiteId;
	public String comment;
	public String commentRear;
	public String commentKasisyotto;
	public String commentKasisyottoRear;
	public float stopLatitude;
	public float stopLongitude;
	/**
	 * The full constructor sets this to NUPPI4, but the no-argument constructor leaves it null.
	 * Every XML builder and toJSONObject call ordinal() on it, so it must be assigned first.
	 */
	public CarType carType;
	public int carAxleCount;
	public float subKilometers;
	public float subTime;
	public double kuormamaara;
	public boolean frontCargo;
	public boolean rearCargo;
	/**
	 * Written only by toXml and not carried through JSON.
	 */
	public int kuormakirja = 0;

	/**
	 * Defaults to "0", and fromJSONObject resets it to "0" when the key is missing. toXml uses it
	 * both as the orderRow lookup key and as the fallback order number.
	 */
	public String orderId = "0";
	public String monttuId;
	public String monttuIdRear;
	public String monttuName;
	public String monttuNameRear;

	/**
	 * Kept as text. The constructor sets it to an empty string, and fromJSONObject reads it with
	 * optString, which yields an empty string when the key is absent.
	 */
	public String driverInputKm;

	/**
	 * Maps an ordinal back to its constant in fromJSONObject. It is neither static nor transient,
	 * so it is part of each object's Java serialized form.
	 */
	CarType[] carTypes = CarType.values();

	/**
	 * -1 lies outside the 0 to 6 range of the states below, so it cannot collide with a real
	 * state.
	 */
	public static final int STATE_KEEPCURRENT = -1;

	public static final int STATE_OFFLINE = 0;
	public static final int STATE_VACANT = 1;
	public static final int STATE_LOADING = 2;
	public static final int STATE_WAITING = 3;
	public static final int STATE_DRIVING = 4;
	public static final int STATE_UNLOADING = 5;
	public static final int STATE_BREAK = 6;

	/**
	 * These are the numbers travelType holds; they are written as they stand to
	 * travels_travel_type.
	 */
	public static final int TRAVELTYPE_VAPAA = 0;
	public static final int TRAVELTYPE_TUOTTAVA = 1;
	public static final int TRAVELTYPE_TUNTITYO = 2;

	/**
	 * Only PURKUOSOITE_CONST_NULL is compared in this class. Each XML builder leaves out
	 * travels_stop_location_id when purkuosoiteId equals it.
	 */
	public static final int PURKUOSOITE_CONST_NULL = -1;
	public static final int PURKUOSOITE_CONST_KOHDISTAMATON = 0;

	

	/**
	 * Leaves every field without an initializer at its Java default, so carType and both trip
	 * times are null. They must be set before XML output; fromJSONObject fills carType and
	 * tripStartTime but never tripEndTime.
	 */
	public ApeTripData() {
	}

	public ApeTripData(String cargobookID, String cargobookIDRear,
			Date tripStartTime, float tripStartKilometers, int carId,
			int driverId, int yid, int travelType) {
		this.cargobookID = cargobookID;
		this.cargobookIDRear = cargobookIDRear;
		this.tripStartTime = tripStartTime;
		// End values start equal to the start values, so a freshly built trip has zero trip
		// distance. Both Date fields refer to the same object until one of them is reassigned.
		this.tripEndTime = tripStartTime;
		this.tripStartKilometers = tripStartKilometers;
		this.tripEndKilometers = tripStartKilometers;
		this.carType = CarType.NUPPI4;
		this.carId = carId;
		this.driverId = driverId;
		this.yid = yid;
		this.travelType = travelType;

		// driverInputKm starts as an empty string rather than null, so the XML gets an empty CDATA
		// section instead of the text null.
		this.subKilometers = 0;
		this.subTime = 0;
		this.kuormamaara = 0;
		this.tripWaitTime = 0;
		this.tripPauseTime = 0;
		this.driverInputKm = "";
	}

	@Override
	public String toString() {
		// Lists every field, including the carTypes table, for logging. A null string appears as
		// null inside the quotes.
		final StringBuffer sb = new StringBuffer("ApeTripData{");
		sb.append("carTypes=").append(carTypes == null ? "null" : Arrays.asList(carTypes).toString());
		sb.append(", cargobookID='").append(cargobookID).append('\'');
		sb.append(", cargobookIDRear='").append(cargobookIDRear).append('\'');
		sb.append(", carId=").append(carId);
		sb.append(", driverId=").append(driverId);
		sb.append(", yid=").append(yid);
		sb.append(", rowId='").append(rowId).append('\'');
		sb.append(", tripStartTime=").append(tripStartTime);
		sb.append(", tripEndTime=").append(tripEndTime);
		sb.append(", tripStartKilometers=").append(tripStartKilometers);
		sb.append(", tripEndKilometers=").append(tripEndKilometers);
		sb.append(", loadingStartTime=").append(loadingStartTime);
		sb.append(", loadingDuration=").append(loadingDuration);
		sb.append(", loadingKilometers=").append(loadingKilometers);
		sb.append(", drivingStartTime=").append(drivingStartTime);
		sb.append(", drivingDuration=").append(drivingDuration);
		sb.append(", drivingKilometers=").append(drivingKilometers);
		sb.append(", hourworkStartTime=").append(hourworkStartTime);
		sb.append(", hourworkDuration=").append(hourworkDuration);
		sb.append(", travelType=").append(travelType);
		sb.append(", customerId='").append(customerId).append('\'');
		sb.append(", customerIdRear='").append(customerIdRear).append('\'');
		sb.append(", customerName='").append(customerName).append('\'');
		sb.append(", customerNameRear='").append(customerNameRear).append('\'');
		sb.append(", tyonumeroId=").append(tyonumeroId);
		sb.append(", tyonumeroIdRear=").append(tyonumeroIdRear);
		sb.append(", tyonumeroName='").append(tyonumeroName).append('\'');
		sb.append(", tyonumeroNameRear='").append(tyonumeroNameRear).append('\'');
		sb.append(", materiaaliId=").append(materiaaliId);
		sb.append(", materiaaliIdVaunu=").append(materiaaliIdVaunu);
		sb.append(", massAmountFront=").append(massAmountFront);
		sb.append(", massAmountRear=").append(massAmountRear);
		sb.append(", cargomassType='").append(cargomassType).append('\'');
		sb.append(", cargomassTypeRear='").append(cargomassTypeRear).append('\'');
		sb.append(", materialNameFront='").append(materialNameFront).append('\'');
		sb.append(", materialNameRear='").append(materialNameRear).append('\'');
		sb.append(", tripPauseTime=").append(tripPauseTime);
		sb.append(", tripWaitTime=").append(tripWaitTime);
		sb.append(", unloadKilometers=").append(unloadKilometers);
		sb.append(", unloadBacksKilometers=").append(unloadBacksKilometers);
		sb.append(", purkuosoiteId=").append(purkuosoiteId);
		sb.append(", comment='").append(comment).append('\'');
		sb.append(", commentRear='").append(commentRear).append('\'');
		sb.append(", commentKasisyotto='").append(commentKasisyotto).append('\'');
		sb.append(", commentKasisyottoRear='").append(commentKasisyottoRear).append('\'');
		sb.append(", stopLatitude=").append(stopLatitude);
		sb.append(", stopLongitude=").append(stopLongitude);
		sb.append(", carType=").append(carType);
		sb.append(", carAxleCount=").append(carAxleCount);
		sb.append(", subKilometers=").append(subKilometers);
		sb.append(", subTime=").append(subTime);
		sb.append(", kuormamaara=").append(kuormamaara);
		sb.append(", frontCargo=").append(frontCargo);
		sb.append(", rearCargo=").append(rearCargo);
		sb.append(", kuormakirja=").append(kuormakirja);
		sb.append(", orderId='").append(orderId).append('\'');
		sb.append(", monttuId='").append(monttuId).append('\'');
		sb.append(", monttuIdRear='").append(monttuIdRear).append('\'');
		sb.append(", monttuName='").append(monttuName).append('\'');
		sb.append(", monttuNameRear='").append(monttuNameRear).append('\'');
		sb.append(", driverInputKm='").append(driverInputKm).append('\'');
		sb.append('}');
		return sb.toString();
	}

	public String toXml(Context context){
		// Kilometers become whole meters by multiplying by 1000 and truncating toward zero: 2.5 km
		// gives 2500, and 0.0004 km gives 0.
		int loadingDistance = (int) (loadingKilometers * 1000);
		int drivingDistance = (int) (drivingKilometers * 1000);
		int unloadingDistance = (int) (unloadKilometers * 1000);
		StringBuilder xml = new StringBuilder();
		xml.append("<rape_travels>");
		// Values are appended as they stand, without XML escaping, and a null String field is
		// written as the text null. Only the comment, worksite name and driver input km are
		// wrapped in CDATA.
		xml.append("<travels_vaakakirjat_pats_id>").append(cargobookID).append("</travels_vaakakirjat_pats_id>");
		xml.append("<travels_start_time>").append(ApeFormat.sqlDateTimeFormat().format(tripStartTime)).append("</travels_start_time>");
		xml.append("<travels_stop_time>").append(ApeFormat.sqlDateTimeFormat().format(tripEndTime)).append("</travels_stop_time>");
		xml.append("<travels_sign_status>0</travels_sign_status>");
		xml.append("<travels_car_id>").append(carId).append("</travels_car_id>");
		xml.append("<travels_origin>OMA</travels_origin>");
		xml.append("<travels_wait_time>").append(loadingDuration).append("</travels_wait_time>");
		xml.append("<travels_trip_time>").append(drivingDuration).append("</travels_trip_time>");
		xml.append("<travels_work_time>").append(hourworkDuration).append("</travels_work_time>");
		xml.append("<travels_own_trip>1</travels_own_trip>");
		xml.append("<travels_travel_type>").append(travelType).append("</travels_travel_type>");
		xml.append("<travels_drivers_id>").append(driverId).append("</travels_drivers_id>");
		// In this combined form, the trip distance is taken from drivingKilometers, so
		// travels_trip_distance equals travels_driving_distance. The single-cargo builders compute
		// it from the start and end kilometers instead.
		xml.append("<travels_trip_distance>").append(drivingDistance).append("</travels_trip_distance>");
		xml.append("<travels_loading_distance>").append(loadingDistance).append("</travels_loading_distance>");
		xml.append("<travels_driving_distance>").append(drivingDistance).append("</travels_driving_distance>");
		xml.append("<travels_unload_distance>").append(unloadingDistance).append("</travels_unload_distance>");
		// Both cargos' masses and units are written together here, whereas each single-cargo
		// builder writes zero for the other side.
		xml.append("<travels_dropped_mass_r>").append(massAmountRear).append("</travels_dropped_mass_r>");
		xml.append("<travels_dropped_mass_f>").append(massAmountFront).append("</travels_dropped_mass_f>");
		xml.append("<travels_dropped_mass_unit_f>").append(materiaaliId).append("</travels_dropped_mass_unit_f>");
		xml.append("<travels_dropped_mass_unit_r>").append(materiaaliIdVaunu).append("</travels_dropped_mass_unit_r>");
		xml.append("<travels_mass_type>").append(cargomassType).append("</travels_mass_type>");
		xml.append("<travels_stop_latitude>").append(stopLatitude).append("</travels_stop_latitude>");
		xml.append("<travels_stop_longitude>").append(stopLongitude).append("</travels_stop_longitude>");
		xml.append("<travels_comment><![CDATA[").append(comment).append("]]>").append("</travels_comment>");
		// The car type is sent as its position in CarType.values(), so reordering the enum
		// constants changes the number the receiver sees.
		xml.append("<travels_car_type>").append(carType.ordinal()).append("</travels_car_type>");
		xml.append("<travels_extra_distance>").append((int) (subKilometers * 1000)).append("</travels_extra_distance>");
		// The fractional part is truncated, so a subTime of 12.9 is written as 12.
		xml.append("<travels_extra_work_time>").append((int) subTime).append("</travels_extra_work_time>");
		xml.append("<travels_customer>").append(customerId).append("</travels_customer>");
		xml.append("<travels_tyonumerot_id>").append(tyonumeroId).append("</travels_tyonumerot_id>");
		xml.append("<travels_kuormakirja>").append(kuormakirja).append("</travels_kuormakirja>");
		xml.append("<travels_yid>").append(yid).append("</travels_yid>");
		if (purkuosoiteId != PURKUOSOITE_CONST_NULL) {
			xml.append("<travels_stop_location_id>").append(purkuosoiteId).append("</travels_stop_location_id>");
		}
		// Always written as 1, independent of the kuormamaara field.
		xml.append("<travels_kuormamaara>1</travels_kuormamaara>");
		// Prefer the stored order key of the order row; fall back to the order id
		Cursor c = AppGlobals.Database(context).getDatabase().rawQuery(
				"SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?", new String[] {orderId});
		// Only the first matching order row is read. If its rowOrderKey is non-null and non-empty,
		// that key becomes the order number. An empty or null key, or no row at all, falls back to
		// orderId, so with orderId "0" and no row the element holds 0.
		if(c.moveToFirst()) {
			if(!c.isNull(c.getColumnIndex("rowOrderKey")) &&
					c.getString(c.getColumnIndex("rowOrderKey")) != null &&
					!c.getString(c.getColumnIndex("rowOrderKey")).isEmpty())
				xml.append("<travels_order_number>").append(c.getString(c.getColumnIndex("rowOrderKey"))).append("</travels_order_number>");
			else
				xml.append("<travels_order_number>").append(orderId).append("</travels_order_number>");
		} else {
			xml.append("<travels_order_number>").append(orderId).append("</travels_order_number>");
		}
		xml.append("<travels_monttu_id>").append(monttuId).append("</travels_monttu_id>");
		// Nothing after this line reads the cursor, so it is closed here to release the query's
		// resources.
		c.close();
		// The generated id and kuormakirja are emitted only by this combined form.
		xml.append("<travels_generated_id>").append(rowId).append("</travels_generated_id>");
		xml.append("<travels_worksite_name><![CDATA[").append(tyonumeroName).append("]]>").append("</travels_worksite_name>");
		// The branch id comes from the current session, so
		// AppGlobals.Comm(context).getSessionInfo() must return a value whenever any XML builder
		// runs.
		xml.append("<travels_toimipiste>").append(AppGlobals.Comm(context).getSessionInfo().billingId).append("</travels_toimipiste>");
		xml.append("<travels_driver_input_km><![CDATA[").append(driverInputKm).append("]]>").append("</travels_driver_input_km>");
		xml.append("</rape_travels>");
		return xml.toString();
	}

	public String toXmlFrontOnly(Context context){
		// Trip distance here comes from the kilometer readings: a start of 1000.0 and an end of
		// 1012.5 give 12.5 × 1000 = 12500 meters.
		int tripDistance = (int) ((tripEndKilometers - tripStartKilometers) * 1000);
		int loadingDistance = (int) (loadingKilometers * 1000);
		int drivingDistance = (int) (drivingKilometers * 1000);
		int unloadingDistance = (int) (unloadKilometers * 1000);
		StringBuilder xml = new StringBuilder();
		xml.append("<rape_travels>");
		xml.append("<travels_vaakakirjat_pats_id>").append(cargobookID).append("</travels_vaakakirjat_pats_id>");
		xml.append("<travels_start_time>").append(ApeFormat.sqlDateTimeFormat().format(tripStartTime)).append("</travels_start_time>");
		xml.append("<travels_stop_time>").append(ApeFormat.sqlDateTimeFormat().format(tripEndTime)).append("</travels_stop_time>");
		xml.append("<travels_sign_status>0</travels_sign_status>");
		xml.append("<travels_car_id>").append(carId).append("</travels_car_id>");
		xml.append("<travels_origin>OMA</travels_origin>");
		xml.append("<travels_wait_time>").append(loadingDuration).append("</travels_wait_time>");
		xml.append("<travels_trip_time>").append(drivingDuration).append("</travels_trip_time>");
		xml.append("<travels_work_time>").append(hourworkDuration).append("</travels_work_time>");
		xml.append("<travels_own_trip>1</travels_own_trip>");
		xml.append("<travels_travel_type>").append(travelType).append("</travels_travel_type>");
		xml.append("<travels_drivers_id>").append(driverId).append("</travels_drivers_id>");
		xml.append("<travels_trip_distance>").append(tripDistance).append("</travels_trip_distance>");
		xml.append("<travels_loading_distance>").append(loadingDistance).append("</travels_loading_distance>");
		xml.append("<travels_driving_distance>").append(drivingDistance).append("</travels_driving_distance>");
		xml.append("<travels_unload_distance>").append(unloadingDistance).append("</travels_unload_distance>");
		// The rear side is written as zero in both mass and unit, so only the front cargo is
		// reported.
		xml.append("<travels_dropped_mass_r>0</travels_dropped_mass_r>");
		xml.append("<travels_dropped_mass_f>").append(massAmountFront).append("</travels_dropped_mass_f>");
		// The front unit is the material id only when the front mass is positive; a mass of 0 or
		// less writes unit 0.
		if(massAmountFront > 0)
			xml.append("<travels_dropped_mass_unit_f>").append(materiaaliId).append("</travels_dropped_mass_unit_f>");
		else
			xml.append("<travels_dropped_mass_unit_f>0").append("</travels_dropped_mass_unit_f>");
		xml.append("<travels_dropped_mass_unit_r>0</travels_dropped_mass_unit_r>");
		xml.append("<travels_mass_type>").append(cargomassType).append("</travels_mass_type>");
		xml.append("<travels_stop_latitude>").append(stopLatitude).append("</travels_stop_latitude>");
		xml.append("<travels_stop_longitude>").append(stopLongitude).append("</travels_stop_longitude>");
		// The two comments are joined with no separator, so "A" and "B" give "AB", and a null part
		// adds the text null.
		xml.append("<travels_comment><![CDATA[").append(comment).append(commentKasisyotto).append("]]>").append("</travels_comment>");
		xml.append("<travels_car_type>").append(carType.ordinal()).append("</travels_car_type>");
		xml.append("<travels_extra_distance>").append((int) (subKilometers * 1000)).append("</travels_extra_distance>");
		xml.append("<travels_extra_work_time>").append((int) subTime).append("</travels_extra_work_time>");
		xml.append("<travels_customer>").append(customerId).append("</travels_customer>");
		xml.append("<travels_tyonumerot_id>").append(tyonumeroId).append("</travels_tyonumerot_id>");
		xml.append("<travels_yid>").append(yid).append("</travels_yid>");
		xml.append("<travels_monttu_id>").append(monttuId).append("</travels_monttu_id>");
		if (purkuosoiteId != PURKUOSOITE_CONST_NULL) {
			xml.append("<travels_stop_location_id>").append(purkuosoiteId).append("</travels_stop_location_id>");
		}
		xml.append("<travels_kuormamaara>1</travels_kuormamaara>");
		// Here orderId is written directly, with no orderRow lookup.
		xml.append("<travels_order_number>").append(orderId).append("</travels_order_number>");
		xml.append("<travels_worksite_name><![CDATA[").append(tyonumeroName).append("]]>").append("</travels_worksite_name>");
		xml.append("<travels_toimipiste>").append(AppGlobals.Comm(context).getSessionInfo().billingId).append("</travels_toimipiste>");
		xml.append("<travels_driver_input_km><![CDATA[").append(driverInputKm).append("]]>").append("</travels_driver_input_km>");
		xml.append("</rape_travels>");
		return xml.toString();
	}

	public String toXmlRearOnly(Context context){
		int tripDistance = (int) ((tripEndKilometers - tripStartKilometers) * 1000);
		int loadingDistance = (int) (loadingKilometers * 1000);
		int drivingDistance = (int) (drivingKilometers * 1000);
		int unloadingDistance = (int) (unloadKilometers * 1000);
		StringBuilder xml = new StringBuilder();
		xml.append("<rape_travels>");
		// The rear variant swaps in the rear id, mass type, customer, worksite, pit and
		// hand-entered comment, while the times, distances and vehicle data stay shared with the
		// front.
		xml.append("<travels_vaakakirjat_pats_id>").append(cargobookIDRear).append("</travels_vaakakirjat_pats_id>");
		xml.append("<travels_start_time>").append(ApeFormat.sqlDateTimeFormat().format(tripStartTime)).append("</travels_start_time>");
		xml.append("<travels_stop_time>").append(ApeFormat.sqlDateTimeFormat().format(tripEndTime)).append("</travels_stop_time>");
		xml.append("<travels_sign_status>0</travels_sign_status>");
		xml.append("<travels_car_id>").append(carId).append("</travels_car_id>");
		xml.append("<travels_origin>OMA</travels_origin>");
		xml.append("<travels_wait_time>").append(loadingDuration).append("</travels_wait_time>");
		xml.append("<travels_trip_time>").append(drivingDuration).append("</travels_trip_time>");
		xml.append("<travels_work_time>").append(hourworkDuration).append("</travels_work_time>");
		xml.append("<travels_own_trip>1</travels_own_trip>");
		xml.append("<travels_travel_type>").append(travelType).append("</travels_travel_type>");
		xml.append("<travels_drivers_id>").append(driverId).append("</travels_drivers_id>");
		xml.append("<travels_trip_distance>").append(tripDistance).append("</travels_trip_distance>");
		xml.append("<travels_loading_distance>").append(loadingDistance).append("</travels_loading_distance>");
		xml.append("<travels_driving_distance>").append(drivingDistance).append("</travels_driving_distance>");
		xml.append("<travels_unload_distance>").append(unloadingDistance).append("</travels_unload_distance>");
		// The front mass is always zero in this rear-only form.
		xml.append("<travels_dropped_mass_f>").append(0).append("</travels_dropped_mass_f>");
		xml.append("<travels_dropped_mass_r>").append(massAmountRear).append("</travels_dropped_mass_r>");
		// With a positive rear mass, the rear material id is written as both the rear and the
		// front unit. Otherwise only the rear unit is written, as 0, and no front unit element
		// appears.
		if(massAmountRear > 0) {
			xml.append("<travels_dropped_mass_unit_r>").append(materiaaliIdVaunu).append("</travels_dropped_mass_unit_r>");
			xml.append("<travels_dropped_mass_unit_f>").append(materiaaliIdVaunu).append("</travels_dropped_mass_unit_f>");
		}
		else
			xml.append("<travels_dropped_mass_unit_r>0").append("</travels_dropped_mass_unit_r>");
		xml.append("<travels_mass_type>").append(cargomassTypeRear).append("</travels_mass_type>");
		xml.append("<travels_stop_latitude>").append(stopLatitude).append("</travels_stop_latitude>");
		xml.append("<travels_stop_longitude>").append(stopLongitude).append("</travels_stop_longitude>");
		// The shared comment is followed directly by the rear hand-entered comment, with no
		// separator.
		xml.append("<travels_comment><![CDATA[").append(comment).append(commentKasisyottoRear).append("]]>").append("</travels_comment>");
		xml.append("<travels_car_type>").append(carType.ordinal()).append("</travels_car_type>");
		xml.append("<travels_extra_distance>").append((int) (subKilometers * 1000)).append("</travels_extra_distance>");
		xml.append("<travels_extra_work_time>").append((int) subTime).append("</travels_extra_work_time>");
		xml.append("<travels_customer>").append(customerIdRear).append("</travels_customer>");
		xml.append("<travels_tyonumerot_id>").append(tyonumeroIdRear).append("</travels_tyonumerot_id>");
		xml.append("<travels_yid>").append(yid).append("</travels_yid>");
		if (purkuosoiteId != PURKUOSOITE_CONST_NULL) {
			xml.append("<travels_stop_location_id>").append(purkuosoiteId).append("</travels_stop_location_id>");
		}
		xml.append("<travels_kuormamaara>1</travels_kuormamaara>");
		// The same orderId as the front form is written, again without an orderRow lookup.
		xml.append("<travels_order_number>").append(orderId).append("</travels_order_number>");
		xml.append("<travels_monttu_id>").append(monttuIdRear).append("</travels_monttu_id>");
		xml.append("<travels_worksite_name><![CDATA[").append(tyonumeroNameRear).append("]]>").append("</travels_worksite_name>");
		xml.append("<travels_toimipiste>").append(AppGlobals.Comm(context).getSessionInfo().billingId).append("</travels_toimipiste>");
		xml.append("<travels_driver_input_km><![CDATA[").append(driverInputKm).append("]]>").append("</travels_driver_input_km>");
		xml.append("</rape_travels>");
		return xml.toString();
	}

	@Override
	public JSONObject toJSONObject() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// orderId is always present in the output because it defaults to "0" rather than null.
		jsonObject.put("orderId", orderId);
		// These cargo fields are added only when non-null. org.json's put with a null value also
		// leaves the key out, so later unguarded puts of null strings, such as comment, produce no
		// key either.
		if(this.cargobookID != null)
			jsonObject.put("cargobookID", this.cargobookID);
		if(this.cargobookIDRear != null)
			jsonObject.put("cargobookIDRear", this.cargobookIDRear);
		if(this.cargomassType != null)
			jsonObject.put("cargomassType", this.cargomassType);
		if(this.cargomassTypeRear != null)
			jsonObject.put("cargomassTypeRear", this.cargomassTypeRear);
		if(this.materialNameFront != null)
			jsonObject.put("materialNameFront", this.materialNameFront);
		if(this.materialNameRear != null)
			jsonObject.put("materialNameRear", this.materialNameRear);
		jsonObject.put("carId", this.carId);
		// Stored as the ordinal, which fromJSONObject turns back into a constant through carTypes;
		// carType must therefore be non-null here.
		jsonObject.put("carType", this.carType.ordinal());
		jsonObject.put("comment", this.comment);
		jsonObject.put("customerId", this.customerId);
		jsonObject.put("customerName", this.customerName);
		jsonObject.put("customerIdRear", this.customerIdRear);
		jsonObject.put("customerNameRear", this.customerNameRear);
		jsonObject.put("monttuName", this.monttuName);
		jsonObject.put("monttuNameRear", this.monttuNameRear);
		jsonObject.put("driverId", this.driverId);
		jsonObject.put("drivingDuration", this.drivingDuration);
		jsonObject.put("drivingKilometers", this.drivingKilometers);
		// Optional times are stored as epoch milliseconds and only when set. tripStartTime has no
		// such check and must be non-null.
		if(this.drivingStartTime != null)
			jsonObject.put("drivingStartTime", this.drivingStartTime.getTime());
		jsonObject.put("massAmountFront", this.massAmountFront);
		jsonObject.put("massAmountRear", this.massAmountRear);
		jsonObject.put("materiaaliId", this.materiaaliId);
		jsonObject.put("materiaaliIdVaunu", this.materiaaliIdVaunu);
		jsonObject.put("travelType", this.travelType);
		jsonObject.put("tripStartKilometers", this.tripStartKilometers);
		jsonObject.put("tripStartTime", this.tripStartTime.getTime());
		jsonObject.put("tyonumeroId", this.tyonumeroId);
		jsonObject.put("tyonumeroName", this.tyonumeroName);
		jsonObject.put("tyonumeroIdRear", this.tyonumeroIdRear);
		jsonObject.put("tyonumeroNameRear", this.tyonumeroNameRear);
		jsonObject.put("yid",this.yid);
		jsonObject.put("hourworkDuration",this.hourworkDuration);
		if(this.hourworkStartTime != null)
			jsonObject.put("hourworkStartTime",this.hourworkStartTime.getTime());
		jsonObject.put("loadingDuration",this.loadingDuration);
		jsonObject.put("loadingKilometers",this.loadingKilometers);
		if(this.loadingStartTime != null)
			jsonObject.put("loadingStartTime",this.loadingStartTime.getTime());

		jsonObject.put("tripPauseTime",this.tripPauseTime);
		jsonObject.put("tripWaitTime",this.tripWaitTime);
		jsonObject.put("frontCargo", this.frontCargo);
		jsonObject.put("rearCargo", this.rearCargo);
		jsonObject.put("monttuId", this.monttuId);
		jsonObject.put("monttuIdRear", this.monttuIdRear);

		jsonObject.put("driverInputKm",this.driverInputKm);

		// tripEndTime, tripEndKilometers, rowId, purkuosoiteId, the stop coordinates, the unload
		// distances, the sub values, carAxleCount, kuormakirja and the comments other than comment
		// are not written, so they do not survive a JSON round trip.
		return jsonObject;
	}

	@Override
	public void fromJSONObject(JSONObject jsonObject) throws JSONException {
		//order id
		if(jsonObject.has("orderId")){
			// A missing orderId is reset to "0" rather than left at its current value.
			this.orderId = jsonObject.getString("orderId");
		}else{
			this.orderId = "0";
		}

		// Keys checked with has() leave the field's current value untouched when absent, so
		// loading into a reused object keeps whatever that field already held.
		if(jsonObject.has("cargobookID"))
			this.cargobookID = jsonObject.getString("cargobookID");
		if(jsonObject.has("cargobookIDRear"))
			this.cargobookIDRear = (jsonObject.getString("cargobookIDRear"));
		if(jsonObject.has("cargomassType"))
			this.cargomassType = jsonObject.getString("cargomassType");
		if(jsonObject.has("cargomassTypeRear"))
			this.cargomassTypeRear = jsonObject.getString("cargomassTypeRear");
		if(jsonObject.has("materialNameFront"))
			this.materialNameFront = jsonObject.getString("materialNameFront");
		if(jsonObject.has("materialNameRear"))
			this.materialNameRear = jsonObject.getString("materialNameRear");
		// Keys read with getInt, getLong, getDouble, getString or getBoolean are required. A
		// missing key throws JSONException and stops the load part-way, leaving the fields
		// assigned so far already changed.
		this.carId = jsonObject.getInt("carId");
		// The stored ordinal indexes carTypes directly. A number outside 0 to carTypes.length - 1
		// throws ArrayIndexOutOfBoundsException rather than JSONException.
		this.carType = carTypes[jsonObject.getInt("carType")];
		if(jsonObject.has("comment"))
			this.comment = jsonObject.getString("comment");
		this.customerId = jsonObject.getString("customerId");
		if(jsonObject.has("customerName"))
			this.customerName = jsonObject.getString("customerName");
		if(jsonObject.has("customerIdRear"))
			this.customerIdRear = jsonObject.getString("customerIdRear");
		if(jsonObject.has("customerNameRear"))
			this.customerNameRear = jsonObject.getString("customerNameRear");
		if(jsonObject.has("monttuName"))
			this.monttuName = jsonObject.getString("monttuName");
		if(jsonObject.has("monttuNameRear"))
			this.monttuNameRear = jsonObject.getString("monttuNameRear");
		this.driverId = jsonObject.getInt("driverId");
		this.drivingDuration = jsonObject.getLong("drivingDuration");
		// Numbers come back as double and are narrowed to float, matching the float fields.
		this.drivingKilometers = (float) jsonObject.getDouble("drivingKilometers");
		if(jsonObject.has("drivingStartTime"))
			this.drivingStartTime = new Date(jsonObject.getLong("drivingStartTime"));
		this.massAmountFront = jsonObject.getDouble("massAmountFront");
		this.massAmountRear = jsonObject.getDouble("massAmountRear");
		this.materiaaliId = jsonObject.getLong("materiaaliId");
		this.materiaaliIdVaunu = jsonObject.getLong("materiaaliIdVaunu");
		this.travelType = jsonObject.getInt("travelType");
		this.tripStartKilometers = (float) jsonObject.getDouble("tripStartKilometers");
		// The start time is rebuilt from epoch milliseconds, as written by toJSONObject.
		this.tripStartTime = new Date(jsonObject.getLong("tripStartTime"));
		// optString yields an empty string for a missing key, so a worksite id comes back as ""
		// instead of keeping its previous value.
		this.tyonumeroId = jsonObject.optString("tyonumeroId");
		if(jsonObject.has("tyonumeroName"))
			this.tyonumeroName = jsonObject.getString("tyonumeroName");
		this.tyonumeroIdRear = jsonObject.optString("tyonumeroIdRear");
		if(jsonObject.has("tyonumeroNameRear"))
			this.tyonumeroNameRear = jsonObject.getString("tyonumeroNameRear");
		this.yid = jsonObject.getInt("yid");
		this.hourworkDuration = jsonObject.getLong("hourworkDuration");
		if(jsonObject.has("hourworkStartTime"))
			this.hourworkStartTime = new Date(jsonObject.getLong("hourworkStartTime"));
		// kuormamaara is not in the JSON and is fixed to 1 on every load.
		this.kuormamaara = 1;
		this.loadingDuration = jsonObject.getLong("loadingDuration");
		this.loadingKilometers = (float) jsonObject.getDouble("loadingKilometers");
		if(jsonObject.has("loadingStartTime"))
			this.loadingStartTime = new Date(jsonObject.getLong("loadingStartTime"));

		this.tripPauseTime = (float) jsonObject.getDouble("tripPauseTime");
		this.tripWaitTime = (float) jsonObject.getDouble("tripWaitTime");
		this.frontCargo = jsonObject.getBoolean("frontCargo");
		this.rearCargo = jsonObject.getBoolean("rearCargo");
		this.monttuId = jsonObject.getString("monttuId");
		this.monttuIdRear = jsonObject.getString("monttuIdRear");

		// A missing driverInputKm becomes an empty string, which the XML then writes as an empty
		// CDATA section.
		this.driverInputKm = jsonObject.optString("driverInputKm");
	}
}
