/*
 * Holds one weighing record as public mutable fields and renders it as XML text in two tag sets:
 * toString uses uppercase VAAKAKIRJAT/VAAKAKIRJA elements with one field per line, and getXml uses
 * lowercase pats_vaakakirjat elements on a single line. Callers construct it with the two fixed
 * flags, assign fields directly, then call either renderer. generateManualId builds an id string
 * from a counter, the flag and the current time. Field text is appended as-is, and a null String
 * field appears as the text null.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CargoBook implements Serializable  {
	/**
	 * Fixed serialization version; changing it stops previously serialized instances from being
	 * read back into this class.
	 */
	static final long serialVersionUID = 1;		
	public String id;
	public String rekisterinumero;
	public String tyonumero;
	public String koneasemapiiri;
	public String vaakanro;
	public String vaakatilnro;
	public String tilaavapiiri;
	public String tuotantokausi;
	public String tyonjohtajanumero;
	public String ce_todistusnumero;
	public String tyonjohtajaNimi;
	/**
	 * Both timestamps default to the moment of construction, so a record that is never updated
	 * reports its creation time.
	 */
	public Date aika= new Date();
	public Date vaakausaikaleima = new Date();
	/**
	 * Weights come in pairs: fields ending in p go to the pera tags and fields ending in n go to
	 * the nuppi tags in getXml.
	 */
	public  int taarapainop;
	public  int nettopainop;
	public  int taarapainon;
	public  int nettopainon;
	public int autotyyppi;
	public String massatunnus;
	public String massanimi;
	public String hinnastosektori;
	public int kuormasuunta;
	public int materiaaliryhma;
	public long tyonumeroID;
	public String tyomaaNimi;
	public String asiakasNimi;
	public String tyo_osoite1;
	public String tyo_osoite2;
	public String tyo_postipaikka;
	public String kommentti="";
	
	/**
	 * Set once in the constructor and never changeable afterwards, unlike every other instance
	 * field.
	 */
	public final boolean isSiirto;
	
	/**
	 * Shared by all instances; DATEFORMAT_ID yields a 12-digit timestamp with no separators, used
	 * as the tail of generated ids.
	 */
	public static final SimpleDateFormat DATEFORMAT_ID = new SimpleDateFormat("yyMMddHHmmss");	    					 
	public static final SimpleDateFormat DATEFORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public final boolean isManual;
		
	public CargoBook(boolean manual, boolean siirto){
		isManual=manual;
		isSiirto=siirto;
	}

	@Override
	public String toString(){
		// The capacity of 1024 is only an initial size; the builder grows if the record text is
		// longer.
		StringBuilder sb= new StringBuilder(1024);
		sb.append("<VAAKAKIRJAT>");
		sb.append("<VAAKAKIRJA>\n");
		// aika and vaakausaikaleima must be non-null here, because DateFormat.format cannot format
		// a null Date.
		sb.append("<AIKA>").append(DATEFORMAT.format(aika)).append("</AIKA>\n");
		sb.append("<ID>").append(id).append("</ID>\n");
		sb.append("<KONEASEMAPIIRI>").append(koneasemapiiri).append("</KONEASEMAPIIRI>\n");
		sb.append("<VAAKANRO>").append(vaakanro).append("</VAAKANRO>\n");
		sb.append("<VAAKAUSAIKALEIMA>").append(DATEFORMAT.format(vaakausaikaleima)).append("</VAAKAUSAIKALEIMA>\n");
		sb.append("<REKISTERINUMERO>").append(rekisterinumero).append("</REKISTERINUMERO>\n");
		sb.append("<TAARAPAINON>").append(taarapainon).append("</TAARAPAINON>\n");
		sb.append("<NETTOPAINON>").append(nettopainon).append("</NETTOPAINON>\n");
		sb.append("<TAARAPAINOP>").append(taarapainop).append("</TAARAPAINOP>\n");
		sb.append("<NETTOPAINOP>").append(nettopainop).append("</NETTOPAINOP>\n");
		sb.append("<TILAAVAPIIRI>").append(tilaavapiiri).append("</TILAAVAPIIRI>\n");
		sb.append("<TUOTANTOKAUSI>").append(tuotantokausi).append("</TUOTANTOKAUSI>\n");
		sb.append("<TYONUMERO>").append(tyonumero).append("</TYONUMERO>\n");
		sb.append("<TYONJOHTAJANUMERO>").append(tyonjohtajanumero).append("</TYONJOHTAJANUMERO>\n");
		sb.append("<MASSATUNNUS>").append(massatunnus).append("</MASSATUNNUS>\n");
		sb.append("<MASSANIMI>").append(massanimi).append("</MASSANIMI>\n");
		sb.append("<VAAKATILNRO>").append(vaakatilnro).append("</VAAKATILNRO>\n");
		sb.append("<HINNASTOSEKTORI>").append(hinnastosektori).append("</HINNASTOSEKTORI>\n");
		sb.append("<KUORMASUUNTA>").append(kuormasuunta).append("</KUORMASUUNTA>\n");
		sb.append("<MATERIAALIRYHMA>").append(materiaaliryhma).append("</MATERIAALIRYHMA>\n");
		sb.append("<AUTOTYYPPI>").append(autotyyppi).append("</AUTOTYYPPI>\n");
		sb.append("<CE_TODISTUSNUMERO_DOP>").append(ce_todistusnumero).append("</CE_TODISTUSNUMERO_DOP>\n");
		// The event code is always the literal I, whatever the field values are.
		sb.append("<TAPAHTUMAKOODI>").append("I").append("</TAPAHTUMAKOODI>\n");
	    
	    // The root wrapper closes right after one record, so each string carries exactly one
	    // VAAKAKIRJA.
	    sb.append("</VAAKAKIRJA>");
	    sb.append("</VAAKAKIRJAT>");
	   
	    return sb.toString();
	}

	/**
	 * Example: num 42 with siirto true gives S00042 followed by the 12-digit timestamp, 18
	 * characters in all; numbers above 99999 widen the id, and -42 becomes -0042.
	 */
	public static String generateManualId( int num, boolean siirto){
		return String.format("%c%05d%s",siirto ?'S':'M', num, DATEFORMAT_ID.format(new Date()));
	}
	
	public boolean isSiirtoajo(){
		return isSiirto;
	}
	
	/**
	 * Unlike toString, this form leaves out kuormasuunta, ce_todistusnumero and the event code,
	 * adds a constant tila of 1, and inserts no line breaks.
	 */
	public String getXml(){
		StringBuilder sb= new StringBuilder(1024);
		sb.append("<pats_vaakakirjat>");
		sb.append("<vaakakirjat_pats_id>").append(id).append("</vaakakirjat_pats_id>");
		sb.append("<vaakakirjat_aika>").append(DATEFORMAT.format(aika)).append("</vaakakirjat_aika>");
		sb.append("<vaakakirjat_rekisterinumero>").append(rekisterinumero).append("</vaakakirjat_rekisterinumero>");
		sb.append("<vaakakirjat_koneasema_piirinumero>").append(koneasemapiiri).append("</vaakakirjat_koneasema_piirinumero>");
		sb.append("<vaakakirjat_vaakanumero>").append(vaakanro).append("</vaakakirjat_vaakanumero>");
		sb.append("<vaakakirjat_vaakausaikaleima>").append(DATEFORMAT.format(vaakausaikaleima)).append("</vaakakirjat_vaakausaikaleima>");
		sb.append("<vaakakirjat_taarapaino_nuppi>").append(taarapainon).append("</vaakakirjat_taarapaino_nuppi>");
		sb.append("<vaakakirjat_nettopaino_nuppi>").append(nettopainon).append("</vaakakirjat_nettopaino_nuppi>");
		sb.append("<vaakakirjat_taarapaino_pera>").append(taarapainop).append("</vaakakirjat_taarapaino_pera>");
		sb.append("<vaakakirjat_nettopaino_pera>").append(nettopainop).append("</vaakakirjat_nettopaino_pera>");
		sb.append("<vaakakirjat_tilaavapiiri_piirinumero>").append(tilaavapiiri).append("</vaakakirjat_tilaavapiiri_piirinumero>");
		sb.append("<vaakakirjat_tuotantokaudet_kausinumero>").append(tuotantokausi).append("</vaakakirjat_tuotantokaudet_kausinumero>");
		sb.append("<vaakakirjat_tyonumerot_tyonumero>").append(tyonumero).append("</vaakakirjat_tyonumerot_tyonumero>");
		sb.append("<vaakakirjat_tyonjohtajat_tyonjohtajanumero>").append(tyonjohtajanumero).append("</vaakakirjat_tyonjohtajat_tyonjohtajanumero>");
		sb.append("<vaakakirjat_massatunnus>").append(massatunnus).append("</vaakakirjat_massatunnus>");
		sb.append("<vaakakirjat_massanimi>").append(massanimi).append("</vaakakirjat_massanimi>");
		sb.append("<vaakakirjat_vaakatilausnumero>").append(vaakatilnro).append("</vaakakirjat_vaakatilausnumero>");
		sb.append("<vaakakirjat_hinnastosektori>").append(hinnastosektori).append("</vaakakirjat_hinnastosektori>");
		sb.append("<vaakakirjat_materiaaliryhmat_id>").append(materiaaliryhma).append("</vaakakirjat_materiaaliryhmat_id>");
		sb.append("<vaakakirjat_tila>").append("1").append("</vaakakirjat_tila>");
		sb.append("<vaakakirjat_autotyyppi>").append(autotyyppi).append("</vaakakirjat_autotyyppi>");
		
		sb.append("</pats_vaakakirjat>");
			
		return sb.toString();
	}
	
}
