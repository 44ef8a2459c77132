/*
 * Holds a price list read from an XML document and answers rate lookups from it. Load must be
 * called first: it replaces every table with fresh maps and fills them from the travelPrices,
 * namedPrices, extraPrices and presets sections, and until then the table fields are null. Each
 * lookup builds a string key of the form sector;id and reads one of the maps, and when the caller
 * gives no sector most lookups use the id of the first travel price group. The entry classes are
 * plain mutable holders, and the collections handed out are the maps' live value views, so changes
 * to an entry are seen by every user of the list.
 */
package fi.dallatra.ape.pricecalc;

import java.util.Collection;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PriceList {
	private final static String TAG = "PriceList";
	
	/**
	 * Travel price tables keyed by group id and zone id joined with ';', e.g. group A and zone 2
	 * give A;2.
	 */
	private HashMap<String, KilometerPriceTable> kmTables;
	/**
	 * Named prices keyed by price group id and price id joined with ';'.
	 */
	private HashMap<String, PriceEntry> namedPricesTable;
	/**
	 * Extra price entries keyed by their own id only, with no sector prefix; a later extra with
	 * the same id replaces the earlier one.
	 */
	private HashMap<String, ExtraPriceEntry> extraPricesTable;
	/**
	 * Presets keyed by id and material group number joined with ';', e.g. p1;3.
	 */
	private HashMap<String, PresetEntry> presetTable;
	/**
	 * Every group id seen in the travel and named price sections, mapped to itself, so a group
	 * found in both sections is stored once.
	 */
	private HashMap<String, String> sectorList;
	
	/**
	 * Returns the map itself, not a copy, so changes made through it alter this price list.
	 */
	public HashMap<String, ExtraPriceEntry> getExtraPricesTable() {
        return extraPricesTable;
    }
	
	public class PriceEntry {
		public String Id;
		public float Amount;
		public String Desc;
		public String Unit;
	}
	
	public class ExtraPriceEntry {
		public String Id;
		public String Description;
		public float Price;
		public String Unit;
		public int MaxAmount;
		public boolean RequireBrief;
		public String ExtraField;
		
		/**
		 * Count of added units that the caller keeps; it starts at 0 and SubTotal multiplies by
		 * it.
		 */
		public int AddedCount = 0;
		
		public String toString() {
			return Description;
		}
		
		/**
		 * With unit min the count is minutes turned into hours, so 90 at price 40 gives 1.5 * 40 =
		 * 60; any other unit gives count times price, e.g. 3 * 40 = 120.
		 */
		public float SubTotal() {
			if(Unit.equals("min")) return ((float)AddedCount / 60.0f) * Price;
			else return  (float)AddedCount * Price;
		}
		
		/**
		 * Entries are equal when their ids match, two null ids counting as equal, so list lookups
		 * such as contains find an entry by id whatever its price or count.
		 */
		public boolean equals(Object o) {
			if(!(o instanceof ExtraPriceEntry)) return false;
			String otherId = ((ExtraPriceEntry)o).Id;
			return Id == null ? otherId == null : Id.equals(otherId);
		}
	}
	
	/**
	 * The values view holds the stored objects, so AddedCount set on them stays in this price list
	 * until the next Load.
	 */
	public Collection<ExtraPriceEntry> GetExtras() {
		return extraPricesTable.values();
	}
	
	public Collection<PriceEntry> GetNamedPrices() {
        return namedPricesTable.values();
    }
	
	public Collection<PresetEntry> GetPresets() {
		return presetTable.values();
	}
	
	/**
	 * The name must be the composite key id;materialGroup built by Load; a bare preset id finds
	 * nothing and gives null.
	 */
	public PresetEntry GetPresetByName(String name) {
		return presetTable.get(name);
	}
	
	public class PresetEntry {
		public String Id;
		public String Desc;
		public int MateriaaliRyhma;
		public String MateriaaliTunnus;
		public String Tyonjohtaja;
		public String Piiri;
		public String Tyonumero;
		public int TravelType;
		
		public String Extra1, Extra2, Extra3, Extra4;
		
		public String VaakaNro;
		
		public String toString() {
			return Desc;
		}
	}
	
	/**
	 * Stays <Not loaded> until Load overwrites it with the root desc attribute, which is empty if
	 * the attribute is absent.
	 */
	private String pricelistDescription = "<Not loaded>";
	/**
	 * Id of the first travel price group in the last loaded document; null before Load or when the
	 * document has no travel price groups.
	 */
	private String defaultSector = null;
	
	public PriceList() {
		
	}
	
	/**
	 * The root must contain travelPrices and namedPrices elements, since the first of each is cast
	 * and searched with no null check; extraPrices and presets may be missing. All maps are
	 * replaced before parsing, so a number that fails to parse throws out of Load and leaves only
	 * the entries read so far.
	 */
	public void Load(Document xDoc) {
		Element xRoot = xDoc.getDocumentElement();
		
		pricelistDescription = xRoot.getAttribute("desc");
		
		// getElementsByTagName returns every descendant priceGroup in document order, not just
		// direct children.
		NodeList xmlKilometriTaksat = ((Element)xRoot.getElementsByTagName("travelPrices").item(0)).getElementsByTagName("priceGroup");
		
		kmTables = new HashMap<String, KilometerPriceTable>();
		this.namedPricesTable = new HashMap<String, PriceList.PriceEntry>();
		this.extraPricesTable = new HashMap<String, PriceList.ExtraPriceEntry>();
		sectorList = new HashMap<String, String>();
		defaultSector = null;
		this.presetTable = new HashMap<String, PriceList.PresetEntry>();
		
		// Kilometriajot
		int i,j;
		for(i = 0; i < xmlKilometriTaksat.getLength(); ++i) {
			Element partnerKmGroup = (Element)xmlKilometriTaksat.item(i);
			String groupId = partnerKmGroup.getAttribute("id");
			// The first travel price group becomes the default sector. defaultSector is reset at
			// the start of Load, so each document sets its own default.
			if(defaultSector == null) defaultSector = groupId;
			sectorList.put(groupId, groupId);
			// Child lists include whitespace text nodes between elements, so each loop below skips
			// non-element nodes before casting.
			NodeList zones = partnerKmGroup.getChildNodes();
			for(j = 0; j < zones.getLength(); ++j) {
				if(zones.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
				Element zone = (Element)zones.item(j);
				String zoneId = zone.getAttribute("id");
				KilometerPriceTable thisTable = new KilometerPriceTable();
				NodeList values = zone.getChildNodes();
				int k;
				for(k = 0; k < values.getLength(); ++k) {
					if(values.item(k).getNodeType() != Node.ELEMENT_NODE) continue;
					Element value = (Element)values.item(k);
					// Each value element's id is the kilometre bound and its text is the price;
					// non-numeric text in either throws NumberFormatException.
					int km = Integer.parseInt(value.getAttribute("id"));
					float arvo = Float.parseFloat(value.getTextContent());
					thisTable.AddPrice(km, arvo);
				}
				// A zone id repeated within one group overwrites the earlier table.
				kmTables.put(groupId + ';' + zoneId, thisTable);
			}
		}
		
		// Muut taksat
		NodeList xmlMuutTaksat = ((Element)xRoot.getElementsByTagName("namedPrices").item(0)).getElementsByTagName("priceGroup");
		for(i = 0; i < xmlMuutTaksat.getLength(); ++i) {
			Element pricegroup = (Element)xmlMuutTaksat.item(i);
			String groupId = pricegroup.getAttribute("id");
			sectorList.put(groupId, groupId);
			NodeList prices = pricegroup.getChildNodes();
			for(j = 0; j < prices.getLength(); ++j) {
				if(prices.item(j).getNodeType() != Node.ELEMENT_NODE) continue;
				Element priceElement = (Element)prices.item(j);
				String elemId = priceElement.getAttribute("id");
				PriceEntry pe = new PriceEntry();
				pe.Id = elemId;
				pe.Amount = Float.parseFloat(priceElement.getTextContent());
				pe.Unit = priceElement.getAttribute("unit");
				pe.Desc = priceElement.getAttribute("desc");
				// Keyed as group;id, e.g. group B and price x give B;x, the same form GetRate
				// builds.
				this.namedPricesTable.put(groupId + ';' + elemId, pe);
			}
		}
		
		// Lisähinnat
		Element extras = (Element)((Element)xRoot.getElementsByTagName("extraPrices").item(0));
		if(extras != null) {
			NodeList xmlExtras = extras.getElementsByTagName("extra");
			for(i = 0; i < xmlExtras.getLength(); ++i) {
				Element elem = (Element)xmlExtras.item(i);
				ExtraPriceEntry pe = new ExtraPriceEntry();
				pe.Id = elem.getAttribute("id");
				pe.Description = elem.getAttribute("desc");
				pe.Price = Float.parseFloat(elem.getAttribute("price"));
				pe.Unit = elem.getAttribute("unit");
				// maxvalue is required: a missing attribute reads as an empty string and
				// Integer.parseInt throws.
				pe.MaxAmount = Integer.parseInt(elem.getAttribute("maxvalue"));
				// Only the exact value 0 turns the brief off; a missing attribute reads as an
				// empty string and so counts as required.
				pe.RequireBrief = !elem.getAttribute("requireBrief").equals("0");
				pe.ExtraField = elem.getAttribute("extraField");
				this.extraPricesTable.put(pe.Id, pe);
			}
		}
		
		// Presets
		Element presets = (Element)((Element)xRoot.getElementsByTagName("presets").item(0));
		if(presets != null) {
			NodeList xmlPresets = presets.getElementsByTagName("preset");
			for(i = 0; i < xmlPresets.getLength(); ++i) {
				Element elem = (Element)xmlPresets.item(i);
				PresetEntry pe = new PresetEntry();
				pe.Id = elem.getAttribute("id");
				pe.MateriaaliRyhma = Integer.parseInt(elem.getAttribute("materiaaliRyhma"));
				
				pe.Desc = elem.getAttribute("desc");
				pe.MateriaaliTunnus = elem.getAttribute("materiaaliTunnus");
				pe.Tyonjohtaja = elem.getAttribute("tyonjohtajanumero");
				pe.Piiri = elem.getAttribute("piirinumero");
				pe.Tyonumero = elem.getAttribute("tyonumero");
				pe.VaakaNro = elem.getAttribute("vaakanumero");
				
				pe.Extra1 = elem.getAttribute("extra1");
				pe.Extra2 = elem.getAttribute("extra2");
				pe.Extra3 = elem.getAttribute("extra3");
				pe.Extra4 = elem.getAttribute("extra4");
				
				// travelType is optional and defaults to 0, but a present non-numeric value still
				// throws.
				if(!elem.getAttribute("travelType").isEmpty()) {
					pe.TravelType = Integer.parseInt(elem.getAttribute("travelType"));
				} else {
					pe.TravelType = 0;
				}
				
				// The material group is part of the key, so one preset id can hold one entry per
				// material group.
				this.presetTable.put(pe.Id + ';' + pe.MateriaaliRyhma, pe);
			}
		}
	}
	
	/**
	 * Kilometrimaksun suuruus
	 */
	public float GetKmRate(int km, int tableId, String sector) throws Exception {
		String key;
		// tableId is written in decimal, so it must match the zone id text exactly: zone 2
		// matches, 02 does not.
		if(sector == null || sector.isEmpty()) key = defaultSector + ';' + tableId;
		else key = sector + ';' + tableId;
		// Checked first, so a missing table throws an Exception that names the arguments instead
		// of failing on the null returned by get.
		if(!kmTables.containsKey(key)) throw new Exception("GetKmRate(" + km + "," + tableId + "," + sector + "): key not found");
		return kmTables.get(key).GetPrice(km);
	}
	
	/**
	 * Yksittäisen hinnan suuruus
	 */
	public float GetRate(String key, String sector) throws Exception {
		if(sector == null || sector.isEmpty()) sector = this.defaultSector;
		// Sector B and key x give the lookup key B;x.
		key = sector + ';' + key;
		if(!this.namedPricesTable.containsKey(key)) throw new Exception("GetRate(" + key + "): key not found");
		return this.namedPricesTable.get(key).Amount;
	}
	
	/**
	 * Same lookup as GetRate, but it returns defaultValue instead of throwing when the key is
	 * absent.
	 */
	public float optGetRate(String key, final String sector, final float defaultValue) {
		String sectorToScan = sector;
		if(sectorToScan == null || sectorToScan.isEmpty()) sectorToScan = this.defaultSector;
		key = sectorToScan + ';' + key;
		if(!this.namedPricesTable.containsKey(key)) return defaultValue;
		return this.namedPricesTable.get(key).Amount;
	}
	
	/**
	 * Akselikohtaisen hinnan suuruus (Kuten massamaksu)
	 */
	public float GetRateByAxle(String key, String sector, int axle) throws Exception {
		// Tries the axle-specific key first, e.g. sector A, key m and axle 3 give A;m.3, then
		// falls back to A;m; the sector is used as given.
		String exKey = String.format("%s;%s.%d", sector, key, axle);
		String baseKey = String.format("%s;%s", sector, key);
		
		if(this.namedPricesTable.containsKey(exKey)) return this.namedPricesTable.get(exKey).Amount;
		if(!this.namedPricesTable.containsKey(baseKey)) throw new Exception("GetRateByAxle(" + exKey + "): not found");
		return this.namedPricesTable.get(baseKey).Amount;
	}
	
	/**
	 * Aikaperusteisen hinnan suuruus; tunniste liitetään avaimen perään
	 */
	public float GetTimeRate(String key, int id, String sector) throws Exception {
		if(sector == null || sector.isEmpty()) sector = this.defaultSector;
		key = sector + ';' + key;
		// The id is appended with no separator, so sector A, key t and id 2 give A;t2.
		key += id;
		if(!this.namedPricesTable.containsKey(key)) throw new Exception("GetRate(" + key + "): key not found");
		return this.namedPricesTable.get(key).Amount;
	}
	
	/**
	 * Onko annetun hinnan arvo määritelty?
	 */
	public boolean NamedPriceExists(String key, String sector) {
		key = sector + ';' + key;
		return this.namedPricesTable.containsKey(key);
	}
	
	public String DefaultSector() {
		return this.defaultSector;
	}
	
	public String DescriptionField() {
		return this.pricelistDescription;
	}
}
