/*
 * Models a return load tied to an earlier cargobook and renders it in the same pats_vaakakirjat
 * XML layout as ApeCargobook. It is built in one of two ways: from the original cargobook's id,
 * whose "M" becomes "P", with the current time, or from the first row of a return-cargobook
 * cursor. Unlike ApeCargobook, it holds the worksite and pit ids as numbers and escapes comments
 * with ApeFormat.escapeXml instead of CDATA.
 */
package fi.dallatra.ape.kpn;

import android.database.Cursor;

import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApeReturnCargobook implements Serializable {

	public String returnCargobookId;
	/**
	 * Id of the original cargobook; only the cursor constructor fills it, while the other
	 * constructor uses its argument solely to derive returnCargobookId.
	 */
	public String cargobookId;
	public String orderId = "0";
	public Date returnCargobookTime;   // Aika jolloin kuormakirja laadittiin
	public Date returnCargobookAcceptTime; // Aika jolloin kuormakirja hyväksyttiin
	public String carRegNumber;
	public int carId;
	public String customerId;
	public long materiaaliId;
	public String materiaaliNimi;
	public String returnCargomassType;
	public double returnCargoAmountFront;
	public double returnCargoAmountRear;
	public String comment = "";
	public long tyonumeroId;
	public String tyomaaNimi;
	public int kuormakirja;
	public int monttuId;
	public String commentDriver = "";

	public enum CargoUnit {
		tn, kg, m3
	}

	private SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");

	/**
	 * Constructor - derives the return cargobook id from the cargobook id ("M" replaced with "P")
	 */
	public ApeReturnCargobook(int vehicleId, String carRegNumber, String cargobookId) {
		this.carId = vehicleId;
		this.carRegNumber = carRegNumber;

		// String.replace swaps every "M", not only the first: "M00042123456789" gives
		// "P00042123456789", and since ApeCargobook ids hold only digits after the prefix, only
		// the leading letter changes. A null cargobookId throws a NullPointerException.
		this.returnCargobookId = cargobookId.replace("M", "P");

		// Both times share one mutable Date object.
		returnCargobookAcceptTime = returnCargobookTime = new Date();

	}

	/**
	 * Constructor - initialize ApeReturnCargobook with cursor data
	 */
	public ApeReturnCargobook(int vehicleId, String vehicleName, Cursor returnCargobookCursor) {
		// Only the first row is read, and a cursor with no rows makes the column reads below fail.
		returnCargobookCursor.moveToFirst();

		this.carId = vehicleId;
		this.carRegNumber = vehicleName;

		this.customerId = returnCargobookCursor.getString(returnCargobookCursor.getColumnIndex("customer_id"));
		// worksite_id is read as an int into a long here, whereas ApeCargobook keeps it as a
		// String.
		this.tyonumeroId = returnCargobookCursor.getInt(returnCargobookCursor.getColumnIndex("worksite_id"));
		this.tyomaaNimi = returnCargobookCursor.getString(returnCargobookCursor.getColumnIndex("worksite_name"));
		this.materiaaliId = returnCargobookCursor.getInt(returnCargobookCursor.getColumnIndex("mass_id"));
		this.returnCargomassType = returnCargobookCursor.getString(returnCargobookCursor.getColumnIndex("mass_unit"));
		this.returnCargobookId = returnCargobookCursor.getString(returnCargobookCursor.getColumnIndex("returncargobook_id"));
		this.materiaaliNimi = returnCargobookCursor.getString(returnCargobookCursor.getColumnIndex("mass_name"));
		this.comment = returnCargobookCursor.getString(returnCargobookCursor.getColumnIndex("comment"));
		this.orderId = String.valueOf(returnCargobookCursor.getInt(returnCargobookCursor.getColumnIndex("order_id")));
		this.monttuId = returnCargobookCursor.getInt(returnCargobookCursor.getColumnIndex("monttu_id"));
		this.commentDriver = returnCargobookCursor.getString(returnCargobookCursor.getColumnIndex("comment_driver"));
		// Links this return load back to its original cargobook.
		this.cargobookId = returnCargobookCursor.getString(returnCargobookCursor.getColumnIndex("cargobook_id"));
		// The row holds no times, so they are taken as now, as the other constructor does.
		returnCargobookAcceptTime = returnCargobookTime = new Date();
	}

	/**
	 * Method to convert cargobook class to format, which can be used to populate XML file
	 */
	public String toXml() {

		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		xml.append("<pats_vaakakirjat>");
		xml.append("<vaakakirjat_aika>").append(ApeFormat.sqlDateTimeFormat().format(returnCargobookAcceptTime)).append("</vaakakirjat_aika>");
		xml.append("<vaakakirjat_vaakausaikaleima>").append(ApeFormat.sqlDateTimeFormat().format(returnCargobookTime)).append("</vaakakirjat_vaakausaikaleima>");
		xml.append("<vaakakirjat_pats_id>").append(returnCargobookId).append("</vaakakirjat_pats_id>");
		xml.append("<vaakakirjat_koneasema_piirinumero>0</vaakakirjat_koneasema_piirinumero>");
		xml.append("<vaakakirjat_vaakanumero>0</vaakakirjat_vaakanumero>");
		xml.append("<vaakakirjat_rekisterinumero>").append(carRegNumber).append("</vaakakirjat_rekisterinumero>");
		xml.append("<vaakakirjat_taarapaino_nuppi>0</vaakakirjat_taarapaino_nuppi>");
		// String.valueOf gives the same text as appending the double directly, e.g. 7.25 becomes
		// "7.25".
		xml.append("<vaakakirjat_nettopaino_nuppi>").append(String.valueOf(returnCargoAmountFront)).append("</vaakakirjat_nettopaino_nuppi>");
		xml.append("<vaakakirjat_taarapaino_pera>0</vaakakirjat_taarapaino_pera>");
		xml.append("<vaakakirjat_nettopaino_pera>").append(String.valueOf(returnCargoAmountRear)).append("</vaakakirjat_nettopaino_pera >");
		xml.append("<vaakakirjat_tilaavapiiri_piirinumero>0</vaakakirjat_tilaavapiiri_piirinumero>");
		xml.append("<vaakakirjat_tuotantokaudet_kausinumero>0</vaakakirjat_tuotantokaudet_kausinumero>");
		// tyonumeroId prints as plain digits, e.g. 1024 gives "1024".
		xml.append("<vaakakirjat_tyonumerot_tyonumero>").append(String.valueOf(tyonumeroId)).append("</vaakakirjat_tyonumerot_tyonumero>");
		xml.append("<vaakakirjat_tyonjohtajat_tyonjohtajanumero></vaakakirjat_tyonjohtajat_tyonjohtajanumero>");
		xml.append("<vaakakirjat_massatunnus>").append(String.valueOf(materiaaliId)).append("</vaakakirjat_massatunnus>");
		xml.append("<vaakakirjat_massanimi>").append(materiaaliNimi).append("</vaakakirjat_massanimi>");
		xml.append("<vaakakirjat_vaakatilausnumero>").append(orderId).append("</vaakakirjat_vaakatilausnumero>");
		xml.append("<vaakakirjat_oma>1</vaakakirjat_oma>");
		xml.append("<vaakakirjat_tila>1</vaakakirjat_tila>");
		// Both comments go through ApeFormat.escapeXml rather than CDATA. The field defaults keep
		// them non-null for a fresh object, but the cursor constructor copies whatever the columns
		// hold.
		xml.append("<vaakakirjat_kommentti>").append(ApeFormat.escapeXml(comment)).append("</vaakakirjat_kommentti>");
		xml.append("<vaakakirjat_materiaaliryhmat_id>0</vaakakirjat_materiaaliryhmat_id>");
		xml.append("<vaakakirjat_kuormakirja>").append(kuormakirja).append("</vaakakirjat_kuormakirja>");
		// monttuId is an int, so this element always holds a number, 0 when never set.
		xml.append("<vaakakirjat_monttu>").append(monttuId).append("</vaakakirjat_monttu>");
		xml.append("<vaakakirjat_kommentti_kuljettaja>").append(ApeFormat.escapeXml(commentDriver)).append("</vaakakirjat_kommentti_kuljettaja>");
		xml.append("</pats_vaakakirjat>");

		return xml.toString();
	}

}
