/*
 * Models one cargobook (load record) for a vehicle and turns it into the XML document sent as a
 * pats_vaakakirjat record. An instance is built in one of two ways: fresh, with a generated id and
 * the current time, or from the first row of a saved-cargobook cursor. Callers then fill the
 * remaining public fields directly. It is Serializable so the edit screen can receive it as an
 * intent extra and hand it back in its result.
 */
package fi.dallatra.ape.kpn;

import android.database.Cursor;
import android.os.SystemClock;

import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApeCargobook implements Serializable {

	public String cargobookId;
	/**
	 * Stays "0" for a fresh cargobook; the cursor constructor replaces it with the order_id column
	 * as text, and the edit screen uses it as the key for orderRow rows.
	 */
	public String orderId = "0";
	public Date cargobookTime;   // Aika jolloin kuormakirja laadittiin
	public Date cargobookAcceptTime; // Aika jolloin kuormakirja hyväksyttiin
	public String carRegNumber;
	public int carId;
	public String customerId;
	public String tyonumeroId;
	public String tyomaaNimi;
	public long materiaaliId;
	public String materiaaliNimi;
	public String cargomassType;
	public double cargoAmountFront;
	public double cargoAmountRear;
	/**
	 * Defaults to an empty string so a fresh cargobook writes an empty CDATA section; a null
	 * assigned later would be appended as the text "null".
	 */
	public String comment = "";
	public int kuormakirja;
	public String monttuId;
	public String commentDriver = "";

	public enum CargoUnit {
		tn, kg, m3;

		/** The unit named text, or current when no unit has that name. */
		public static CargoUnit fromText(String text, CargoUnit current) {
			// Matching is exact and case-sensitive on the constant name: "kg" gives kg, while "KG"
			// or null falls back to current.
			for (CargoUnit unit : values())
				if (unit.name().equals(text))
					return unit;
			return current;
		}
	}

	private SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

	/**
	 * Constructor - creates a new cargobook with a generated id
	 */
	public ApeCargobook(int vehicleId, String carRegNumber) {
		this.carId = vehicleId;
		this.carRegNumber = carRegNumber;

		long elapsedTime = SystemClock.elapsedRealtime();
		// The id is "M", then the vehicle id zero-padded to at least five digits, then the
		// milliseconds since boot; e.g. vehicle 42 at 123456789 ms gives "M00042123456789".
		// ApeReturnCargobook derives its id by turning this "M" into "P".
		cargobookId = "M" + String.format("%05d", vehicleId) + elapsedTime;

		// Both fields point at the same mutable Date object, so changing one through a setter such
		// as setTime changes the other too.
		cargobookAcceptTime = cargobookTime = new Date();
	}

	/**
	 * Constructor - initialize ApeCargobook with cursor data
	 */
	public ApeCargobook(int vehicleId, String vehicleName, Cursor cargobookCursor) {
		// Only the first row is read; the return value is ignored, so a cursor with no rows makes
		// the column reads below fail.
		cargobookCursor.moveToFirst();

		this.carId = vehicleId;
		this.carRegNumber = vehicleName;

		this.customerId = cargobookCursor.getString(cargobookCursor.getColumnIndex("customer_id"));
		this.tyonumeroId = cargobookCursor.getString(cargobookCursor.getColumnIndex("worksite_id"));
		this.tyomaaNimi = cargobookCursor.getString(cargobookCursor.getColumnIndex("worksite_name"));
		this.materiaaliId = cargobookCursor.getInt(cargobookCursor.getColumnIndex("mass_id"));
		this.cargomassType = cargobookCursor.getString(cargobookCursor.getColumnIndex("mass_unit"));
		this.cargobookId = cargobookCursor.getString(cargobookCursor.getColumnIndex("cargobook_id"));
		this.materiaaliNimi = cargobookCursor.getString(cargobookCursor.getColumnIndex("mass_name"));
		this.comment = cargobookCursor.getString(cargobookCursor.getColumnIndex("comment"));
		// The integer column becomes text, e.g. 315 gives "315".
		this.orderId = String.valueOf(cargobookCursor.getInt(cargobookCursor.getColumnIndex("order_id")));
		this.monttuId = cargobookCursor.getString(cargobookCursor.getColumnIndex("monttu_id"));
		this.commentDriver = cargobookCursor.getString(cargobookCursor.getColumnIndex("comment_driver"));

		cargobookAcceptTime = cargobookTime = new Date();
	}

	/**
	 * Meant for logging; it lists every field, the formatter included, and does not format the
	 * dates the way toXml does.
	 */
	@Override public String toString() {
		final StringBuffer sb = new StringBuffer("ApeCargobook{");
		sb.append("cargobookId='").append(cargobookId).append('\'');
		sb.append(", orderId='").append(orderId).append('\'');
		sb.append(", cargobookTime=").append(cargobookTime);
		sb.append(", cargobookAcceptTime=").append(cargobookAcceptTime);
		sb.append(", carRegNumber='").append(carRegNumber).append('\'');
		sb.append(", carId=").append(carId);
		sb.append(", customerId='").append(customerId).append('\'');
		sb.append(", tyonumeroId=").append(tyonumeroId);
		sb.append(", tyomaaNimi='").append(tyomaaNimi).append('\'');
		sb.append(", materiaaliId=").append(materiaaliId);
		sb.append(", materiaaliNimi='").append(materiaaliNimi).append('\'');
		sb.append(", cargomassType='").append(cargomassType).append('\'');
		sb.append(", cargoAmountFront=").append(cargoAmountFront);
		sb.append(", cargoAmountRear=").append(cargoAmountRear);
		sb.append(", comment='").append(comment).append('\'');
		sb.append(", kuormakirja=").append(kuormakirja);
		sb.append(", monttuId='").append(monttuId).append('\'');
		sb.append(", commentDriver='").append(commentDriver).append('\'');
		sb.append(", sdf=").append(sdf);
		sb.append('}');
		return sb.toString();
	}

	/**
	 * Method to convert cargobook class to format, which can be used to populate XML file
	 */
	public String toXml() {

		StringBuilder xml = new StringBuilder();

		// Field values are inserted as raw text with no escaping; only the two comments are
		// wrapped in CDATA so that markup characters in them stay literal.
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		xml.append("<pats_vaakakirjat>");
		// The record time comes from the accept time and the weighing timestamp from
		// cargobookTime, both formatted by ApeFormat.sqlDateTimeFormat.
		xml.append("<vaakakirjat_aika>").append(ApeFormat.sqlDateTimeFormat().format(cargobookAcceptTime)).append("</vaakakirjat_aika>");
		xml.append("<vaakakirjat_vaakausaikaleima>").append(ApeFormat.sqlDateTimeFormat().format(cargobookTime)).append("</vaakakirjat_vaakausaikaleima>");
		xml.append("<vaakakirjat_pats_id>").append(cargobookId).append("</vaakakirjat_pats_id>");
		xml.append("<vaakakirjat_koneasema_piirinumero>0</vaakakirjat_koneasema_piirinumero>");
		xml.append("<vaakakirjat_vaakanumero>0</vaakakirjat_vaakanumero>");
		xml.append("<vaakakirjat_rekisterinumero>").append(carRegNumber).append("</vaakakirjat_rekisterinumero>");
		xml.append("<vaakakirjat_taarapaino_nuppi>0</vaakakirjat_taarapaino_nuppi>");
		// Net weights are appended as doubles, so 12.5 prints as "12.5" and an unset amount as
		// "0.0"; the tare elements are fixed at 0.
		xml.append("<vaakakirjat_nettopaino_nuppi>").append(cargoAmountFront).append("</vaakakirjat_nettopaino_nuppi>");
		xml.append("<vaakakirjat_taarapaino_pera>0</vaakakirjat_taarapaino_pera>");
		xml.append("<vaakakirjat_nettopaino_pera>").append(cargoAmountRear).append("</vaakakirjat_nettopaino_pera >");
		xml.append("<vaakakirjat_tilaavapiiri_piirinumero>0</vaakakirjat_tilaavapiiri_piirinumero>");
		xml.append("<vaakakirjat_tuotantokaudet_kausinumero>0</vaakakirjat_tuotantokaudet_kausinumero>");
		xml.append("<vaakakirjat_tyonumerot_tyonumero>").append(tyonumeroId).append("</vaakakirjat_tyonumerot_tyonumero>");
		xml.append("<vaakakirjat_tyonjohtajat_tyonjohtajanumero></vaakakirjat_tyonjohtajat_tyonjohtajanumero>");
		xml.append("<vaakakirjat_massatunnus>").append(materiaaliId).append("</vaakakirjat_massatunnus>");
		xml.append("<vaakakirjat_massanimi>").append(materiaaliNimi).append("</vaakakirjat_massanimi>");
		xml.append("<vaakakirjat_vaakatilausnumero>").append(orderId).append("</vaakakirjat_vaakatilausnumero>");
		// oma and tila are always written as 1.
		xml.append("<vaakakirjat_oma>1</vaakakirjat_oma>");
		xml.append("<vaakakirjat_tila>1</vaakakirjat_tila>");
		xml.append("<vaakakirjat_kommentti><![CDATA[").append(comment).append("]]>").append("</vaakakirjat_kommentti>");
		xml.append("<vaakakirjat_materiaaliryhmat_id>0</vaakakirjat_materiaaliryhmat_id>");
		xml.append("<vaakakirjat_kuormakirja>").append(kuormakirja).append("</vaakakirjat_kuormakirja>");
		// monttuId is a String and may be null, which appears as "null" in the element.
		xml.append("<vaakakirjat_monttu>").append(monttuId).append("</vaakakirjat_monttu>");
		xml.append("<vaakakirjat_kommentti_kuljettaja><![CDATA[").append(commentDriver).append("]]>").append("</vaakakirjat_kommentti_kuljettaja>");
		xml.append("</pats_vaakakirjat>");

		return xml.toString();
	}

}
