/*
 * Builds the XML text of one travel record in a StringBuilder so it can be sent to the server. The
 * constructor writes the XML declaration, opens the rape_travels root and writes the cargo book id
 * and the start and stop times. Most public setters then append their element at once, so elements
 * appear in the order the setters are called, and a setter called twice writes its element twice.
 * getXml closes the root on its first call and returns the text, and writeToStream sends that text
 * as UTF-8 bytes. Text and attribute values pass through escapeXml, while the comment, price
 * breakdown and serialised parameters go into CDATA sections.
 */
package fi.dallatra.ape.pricecalc;

import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Ajon XML-esityksen kirjoittaja
 * 
 * Ajon tiedot esitetään palvelimelle XML-muodossa.
 * 
 */
public class RapeTravel {
	/**
	 * Set by the first getXml call so the root end tag is written only once.
	 */
	private boolean ended = false;
	private StringBuilder sb = new StringBuilder(1024);
	/**
	 * Writes year-month-day and 24-hour time to the second, in the default time zone.
	 */
	private final SimpleDateFormat DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public void setCargobookId(String s) {
	}
	
	public void setStartTime(Date start) {
	}
	
	public void setStopTime(Date stop) {
	}
	
	/**
	 * Alusta XML-kirjoittaja.
	 * 
	 * Asettaa samalla ajon vaakakirjan tunnisteen,
	 * sekä ajon lähtö- ja saapumisajan.
	 * 
	 * @param cargoBookId
	 *            Vaakakirjan tunniste
	 * @param start
	 *            Ajon lähtöaika
	 * @param stop
	 *            Ajon saapumisaika
	 */
	public RapeTravel(String cargoBookId, Date start, Date stop) {
		// The declaration and the root must come before any element, so they are written here,
		// before any setter can run.
		writeStartDocument();
		writeStartElement("rape_travels");
		
		writeElementString("travels_vaakakirjat_pats_id", cargoBookId);
		writeElementString("travels_start_time", DATETIME.format(start));
		writeElementString("travels_stop_time", DATETIME.format(stop));
	}
	
	protected void writeStartDocument() {
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
	}
	
	/**
	 * Replaces the five XML special characters with entities, e.g. a<b & c becomes a&lt;b &amp; c,
	 * so a value can go in element text or in a double-quoted attribute.
	 */
	private static String escapeXml(String s) {
		if(s == null) return null;
		StringBuilder out = new StringBuilder(s.length() + 16);
		for(int i = 0; i < s.length(); ++i) {
			char c = s.charAt(i);
			switch(c) {
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&apos;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	protected void writeElementString(String name, String content) {
		sb.append('<').append(name).append('>');
		sb.append(escapeXml(content));
		sb.append("</").append(name).append('>');
	}
	
	protected void writeStartElement(String name) {
		sb.append('<').append(name).append('>');
	}
	
	protected void writeEndElement(String name) {
		sb.append("</").append(name).append('>');
	}
	
	/**
	 * Names and values are paired by index, so values needs at least as many items as names; names
	 * are written without escaping.
	 */
	protected void writeStartElementWithAttrs(String name, String[] attrnames, String[] attrvalues) {
		sb.append('<').append(name);
		for(int i = 0; i < attrnames.length; ++i) {
			sb.append(' ');
			sb.append(attrnames[i]).append("=\"").append(escapeXml(attrvalues[i])).append('\"');
		}
		sb.append('>');
	}
	
	/**
	 * Closes the tag with />, giving an empty element that needs no end tag.
	 */
	protected void writeElementWithAttrs(String name, String[] attrnames, String[] attrvalues) {
		sb.append('<').append(name);
		for(int i = 0; i < attrnames.length; ++i) {
			sb.append(' ');
			sb.append(attrnames[i]).append("=\"").append(escapeXml(attrvalues[i])).append('\"');
		}
		sb.append("/>");
	}
	
	protected void writeText(String content) {
		sb.append(escapeXml(content));
	}
	
	protected void writeCData(String content) {
		sb.append("<![CDATA[");
		// A ]]> in the content would end the section early, so it is split across two sections:
		// a]]>b becomes <![CDATA[a]]]]><![CDATA[>b]]>.
		sb.append(content == null ? null : content.replace("]]>", "]]]]><![CDATA[>"));
		sb.append("]]>");
	}
	
	/**
	 * Kirjaa vapaaehtoisen lisäkommentin ajosta
	 * 
	 * @param comment
	 */
	public void setComment(String comment) {
		writeStartElement("travels_comment");
		writeCData(comment);
		writeEndElement("travels_comment");
	}
	
	/**
	 * Kirjaa ajon autotyyppinumeron.
	 * 
	 * @param carType
	 */
	public void setCarType(int carType) {
		writeElementString("travels_car_type", String.valueOf(carType));
	}
	
	/**
	 * Asettaa automaattisesti lasketut hinnat ajolle
	 * 
	 * @param pb
	 *            Määrittelty ajonaikainen hinnoittelu
	 */
	public void setPrices(PriceBreakdown pb) {
		// Locale.US keeps the decimal separator a dot whatever the default locale, and %f writes
		// six decimals, e.g. 12.5 becomes 12.500000.
		writeElementString("travels_wait_price", String.format(Locale.US, "%f", pb.WaitingPrice));
		writeElementString("travels_work_price", String.format(Locale.US, "%f", pb.HourworkPrice));
		writeElementString("travels_mass_price", String.format(Locale.US, "%f", pb.MassPart));
		writeElementString("travels_carry_price", String.format(Locale.US, "%f", pb.CarryPart));
		writeElementString("travels_extra_price", String.format(Locale.US, "%f", pb.TransitExtra));
	}
	
	/**
	 * Hinnoittelutyyppi
	 * 
	 * Määrittelee, mitä hinnoittelua on sovellettu
	 * 
	 * @param pricingMethod
	 *            Hinnoittelumetodi
	 */
	public void setPricingMethod(String pricingMethod) {
		writeElementString("travels_pricing_method", pricingMethod);
	}
	
	/**
	 * Hinnan laskentaperuste
	 * 
	 * Määrittelee, mitä taksa-aluetta lasketaan
	 * 
	 * @param sector
	 */
	public void setSector(String sector) {
		writeElementString("travels_sector", sector);
	}
	
	/**
	 * Ajoon käytetty aika yhteensä
	 * 
	 * @param totalTime
	 */
	public void setTripTime(int totalTime) {
		writeElementString("travels_trip_time", String.valueOf(totalTime));
	}
	
	/**
	 * Siirtoajon käytetty aika yhteensä
	 * 
	 * @param totalTime
	 */
	public void setTripTimeS(int totalTime) {
		writeElementString("travels_trip_time_siirtoajo", String.valueOf(totalTime));
	}
	
	/**
	 * Määritä ylimääräiset toiminnot
	 * 
	 * @param list
	 */
	public void setExtras(List<PriceList.ExtraPriceEntry> list) {
		// An empty list writes nothing at all, not an empty extraPrices element.
		if(list.size() > 0) {
			writeStartElement("extraPrices");
			for(int i = 0; i < list.size(); ++i) {
				// Each extra becomes one empty element carrying its id, AddedCount as amount,
				// SubTotal as totalPrice and its description as brief.
				writeElementWithAttrs("extra", new String[] { "id", "amount", "totalPrice", "brief" }, new String[] {
						list.get(i).Id, String.valueOf(list.get(i).AddedCount), String.valueOf(list.get(i).SubTotal()),
						list.get(i).Description });
			}
			writeEndElement("extraPrices");
		}
	}
	
	/**
	 * Kirjaa ajomatkan; kirjoitetaan metreinä
	 * 
	 * @param dist
	 *            Ajomatka kilometreinä
	 */
	public void setTripDistance(float dist) {
		// Kilometres are multiplied into metres, e.g. 1.25 is written as 1250.000000.
		writeElementString("travels_trip_distance", String.format(Locale.US, "%f", dist * 1000f));
	}
	
	/**
	 * Kirjaa siirtoajon matkan; kirjoitetaan metreinä
	 * 
	 * @param dist
	 *            Ajomatka kilometreinä
	 */
	public void setTripDistanceSiirtoajo(float dist) {
		writeElementString("travels_trip_distance_siirtoajo", String.format(Locale.US, "%f", dist * 1000f));
	}
	
	/**
	 * Kirjaa ajon kuormayksiköt
	 * 
	 * @param units
	 *            Kuormayksiköt
	 */
	public void setDroppedCargounits(Kone[] units) {
		// A null array writes nothing.
		if(units != null) {
			writeStartElement("cargoUnits");
			for(int i = 0; i < units.length; ++i) {
				// Start and end tags are written separately, so each unit comes out as a cargoUnit
				// element with id and type attributes and no content.
				writeStartElementWithAttrs("cargoUnit", new String[] { "id", "type" }, new String[] { units[i].ID, units[i].Type });
				writeEndElement("cargoUnit");
			}
			writeEndElement("cargoUnits");
		}
	}
	
	public void setDroppedCargounits(int count) {
		writeElementString("travels_dropped_cargounits", String.valueOf(count));
	}
	
	public void setDroppedMassRear(int mass) {
		writeElementString("travels_dropped_mass_r", String.valueOf(mass));
	}
	
	public void setDroppedMassFront(int mass) {
		writeElementString("travels_dropped_mass_f", String.valueOf(mass));
	}
	
	public void setDroppedMassUnitRear(String unit) {
		writeElementString("travels_dropped_mass_unit_r", String.valueOf(unit));
	}
	
	public void setDroppedMassUnitFront(String unit) {
		writeElementString("travels_dropped_mass_unit_f", String.valueOf(unit));
	}
	
	public void setDriverId(int code) {
		writeElementString("travels_drivers_id", String.valueOf(code));
	}
	
	public void setTyonjohtajaNumero(String code) {
		writeElementString("travels_tyonjohtajat_tyonjohtajanumero", code);
	}
	
	public void setTyonumeroId(String code) {
		writeElementString("travels_tyonumerot_id", code);
	}
	
	public void setOrigin(String originId) {
		writeElementString("travels_origin", originId);
	}
	
	public void setCarId(int carId) {
		writeElementString("travels_car_id", "" + carId);
	}
	
	/**
	 * Ajon työaika
	 * 
	 * @param time
	 *            Työaika
	 */
	public void setWorkTime(int time) {
		writeElementString("travels_work_time", String.valueOf(time));
	}
	
	/**
	 * Ajon odotusaika
	 * 
	 * @param time
	 *            Odotusaika
	 */
	public void setWaitTime(int time) {
		writeElementString("travels_wait_time", String.valueOf(time));
	}
	
	/**
	 * Ajon tyyppi
	 * 
	 * @param type
	 *            Ajon tyyppikoodi
	 */
	public void setTravelType(int type) {
		writeElementString("travels_travel_type", String.valueOf(type));
	}
	
	/**
	 * @param minutes
	 *            Lisäaika
	 */
	public void setBailTime(int minutes) {
		writeElementString("travels_bail_time", String.valueOf(minutes));
	}
	
	/**
	 * Kirjaa ajon lopetuspaikan koordinaatit.
	 * 
	 * @param latitude
	 *            Leveysaste
	 * @param longitude
	 *            Pituusaste
	 */
	public void setStopCoordinates(float latitude, float longitude) {
		// Six decimals with a dot, e.g. 1.5 is written as 1.500000.
		writeElementString("travels_stop_latitude", String.format(Locale.US, "%.6f", latitude));
		writeElementString("travels_stop_longitude", String.format(Locale.US, "%.6f", longitude));
	}
	
	/**
	 * Asettaa ajossa kuljetetun massan yhteispainon.
	 * 
	 * @param totalMass
	 *            Massan yhteispaino
	 */
	public void setMassTotalOnboard(int totalMass) {
		writeElementString("travels_mass_total_onboard", String.valueOf(totalMass));
	}
	
	/**
	 * Toissijainen vaakakirjan tunniste.
	 *
	 * @param id Vaakakirjan tunniste
	 */
	public void setSecondaryCargobookId(String id) {
		writeElementString("travels_vaakakirjat_pats_secondary_id", id);
	}
	
	/**
	 * 
	 * Mikä esiasetus on valittuna?
	 * 
	 * @param preset
	 *            Esiasetuksen tunniste
	 */
	public void setSelectedPreset(String preset) {
		// No element is written when no preset is selected.
		if(preset != null) writeElementString("travels_priceparams_preset", preset);
	}
	
	public void setPriceBreakdown(final String escapedHtmlDocument) {
        writeStartElement("travels_price_breakdown");
        // CDATA keeps markup in the document as text, so it needs no entity escaping.
        writeCData(escapedHtmlDocument);
        writeEndElement("travels_price_breakdown");
    }
	
	public void setUnitPricesJSON(final String serializedJSONUnitPrices) {
	    // The JSON goes in as escaped element text rather than CDATA, so its double quotes become
	    // &quot;.
	    writeElementString("travels_unitprices_json", serializedJSONUnitPrices);
	}
	
	public void setPriceparamsSerialJSON(final JSONObject j) {
	    writeElementCDATA("travels_priceparams_serial", j.toString());
	}
	
	protected void writeElementCDATA(String name, String content) {
        writeStartElement(name);
        writeCData(content);
        writeEndElement(name);
    }

	/**
	 * Every write must come before the first call, since later writes would land after the closing
	 * root tag; repeated calls just return the text again.
	 */
	public String getXml() {
		if(!ended) writeEndElement("rape_travels");
		ended = true;
		return sb.toString();
	}
	
	public void writeToStream(OutputStream os) throws Exception {
		// The bytes are encoded as UTF-8 to match the encoding named in the XML declaration.
		os.write(this.getXml().getBytes("UTF-8"));
	}
}
