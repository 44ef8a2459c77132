package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

public class PriceCalculator {
	
	final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

	/** Muuttuvia parametreja massan laskentaa varten */
	private float MAX_WEIGHT_NUPPI_T;
	private float MAX_WEIGHT_KASETTI_T;

	/** Uudelleenlaskennassa ajoaikaa ei lisätä työtunteihin */
	private boolean reCalculate;
	
	/** Ladattu hinnasto */
	private PriceList priceList;
	
	/** Hintaerittelyn tekstipuskuri */
	private StringBuilder bd;


	public enum PricingMethod {
		Unused,
		Time,
		Distance
	}
	
	/**
	 * Builds the price breakdown for one leg and throws if no price list is loaded. Both WorkHours
	 * and the text buffer bd are changed as a side effect.
	 */
	private PriceBreakdown getPriceJkl(TransportInfo ti, PricingMethod pricingMethod, boolean isMultiDrop) throws Exception {
		if (priceList == null)
			throw new Exception("ei hinnastoa ladattuna!");
		
		BDStart();
		PriceBreakdown breakdown = new PriceBreakdown();
		float mass = (ti.CargoLeftFront + ti.CargoLeftRear)/1000f;	// KUORMA PAINO Tonneissa
		float max_mass = 0f;
		if (ti.VehicleType == 2) max_mass = MAX_WEIGHT_KASETTI_T;
			else max_mass = MAX_WEIGHT_NUPPI_T;
		float max_mass_takuutus = max_mass * 0.8f; // Takuutetaan käyttörajan 80%
		// The billed mass never drops below 80% of the vehicle's limit. For example, a 20 t limit
		// gives a 16 t floor, so a 12 t load is billed as 16 t.
		if (mass < max_mass_takuutus) mass = max_mass_takuutus;

		// Selvitä kantavuus alue
		// Min/max rajat sekä muodostettu nimiavain
		float t_inf[] = { 7f, 9f, 16f, 21f, 24f, 30f, 34f, 37f, 39f, 43f, 45f, 99f };

		BDPrint("Väli",
				(int)(ti.te.lastStopKilometers) + " - " +
				(int)(ti.te.totalKilometers) );
		BDPrint("Aika",
				SDF_TIME.format(ti.te.lastStopTime) +
				" - " +
				SDF_TIME.format(ti.EndTime) );
		BDPrint("Tyyppi", ti.VehicleType);
		BDPrint("Takuu   ", max_mass_takuutus + " tn");
		
		
		String namedDkFi = "";
		int c;
		// This finds the capacity class by max_mass rather than by load. For example, 25 t matches
		// class 4, "24.0-30.0". The rate keys then become "WorkTime.4" and "WaitTime.4".
		for (c = 0; c < t_inf.length-1; c++) {
			if (max_mass >= t_inf[c] && max_mass < t_inf[c+1]) {
				namedDkFi = t_inf[c] + "-" + t_inf[c+1];
				break;
			}
		}
		// Ei osumaa: käytetään luokkaa 0
		if (c >= t_inf.length-1) c = 0;
		BDPrint("Kantavuus", namedDkFi + " tn");

		float price_hour = priceList.GetRate("WorkTime." + c, "KY");
		float price_wait = priceList.GetRate("WaitTime." + c, "KY");

		// Branch order matters. Hourwork wins over the fixed-tonne bit, and the siirto pricing
		// applies only to multi-drop legs. Non-multi-drop siirto legs fall through to the normal
		// case.
		if ( PriceHelper.IsTuntityo(ti.TravelType) ) {
			BDPrint("LOHKO", "Tuntityö €/h");
			breakdown.RateUnit = "€/h";
			
			// Ajoaika lisätään työtunteihin, ellei lasketa uudelleen
			if (!reCalculate) ti.WorkHours = ti.WorkHours.Add( TimeSpan.FromSeconds(ti.TripTimeM) );
			
			// A named price replaces the class hourly rate. That rate also feeds HourworkPrice
			// below.
			if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY")) {
				price_hour = priceList.GetRate(ti.SelectedNamedPrice, "KY");
				BDPrint("Muu ajo", price_hour + " " + breakdown.RateUnit);
			}
			
			// JSON data
			breakdown.Json.put("Tt", price_hour);

			// Ei CarryPart
		} else if ( (ti.TravelType & 0x40) != 0 ) {
			// Kiinteä hinta €/t
			BDPrint("LOHKO", "Kiinteä €/t");
			float price_tn = priceList.GetRate(ti.SelectedNamedPrice, "KY");
			breakdown.RateUnit = "€/t";
			breakdown.RateValue = mass + " t";
			breakdown.TonnRate = price_tn + " €/t";
			breakdown.MassPart = mass * price_tn;

			breakdown.CarryPart = 0f;
			BDPrint("KIINTEÄ", breakdown.MassPart);
			BDPrint(" Taksa", breakdown.TonnRate);

			// JSON data
			breakdown.Json.put("Au", price_tn);
		} else if ( PriceHelper.HasSiirto(ti.TravelType) && isMultiDrop) {
			// Koneensiirto
			int koneita = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
			int lisikoneita = koneita;
			int laskutettavia = 0;
			// With a contract, every machine is billed at the additional-machine rate. Without
			// one, 3 machines become 1 first machine plus 2 additional, and 0 machines become 0
			// and 0.
			if (!ti.ChargedKSContract) {
				// Ilman sopimusta eka kone laskutetaan 1. koneen taksalla, loput lisäkoneina
				lisikoneita = Math.max(koneita-1, 0);
				laskutettavia = Math.max(koneita-lisikoneita, 0);
			}
			if (PriceHelper.IsYhdistelma(ti.TravelType)) {
				// Yhdistelmä
				BDPrint("LOHKO", "Yhdistelmäajo");
				
				// Taksat
				float tk1 = priceList.GetRate("KS>20Yhd1", "KY");
				float tk2 = priceList.GetRate("KS>20Yhd2", "KY");
				float tk3 = priceList.GetRate("KS>20NuppiKm", "KY");

				breakdown.CarryPart = (laskutettavia * tk1) + (lisikoneita * tk2) + (ti.te.tripKmKoneetOn * tk3);
				BDPrint("SIIRTOAJO AKS " , breakdown.CarryPart);
				if (laskutettavia > 0)
					BDPrint(" 1. kone   ", tk1 + "€");
				if (lisikoneita > 0)
					BDPrint(" lisäkoneet", (lisikoneita * tk2) + "€");
				BDPrint(" Matka", ApeMath.round1dec(ti.te.tripKmKoneetOn) + "km x " + tk3 + "€");
				
				// JSON data
				breakdown.Json.put("KsKpl", tk1);
				breakdown.Json.put("Kskm", tk3);

			} else if ( PriceHelper.IsSiirtoType1(ti.TravelType) ) {
				// Siirtoajo < 20km
				BDPrint("LOHKO", "Siirtoajo <20km");
				
				BDPrint("Purku", koneita + " kpl");
				
				// Kertaveloitus, kun kaikki lastatut koneet on purettu
				if (koneita > 0 && ti.te.totalKonePudotukset == ti.te.totalKoneLastaukset) {
					float tk1;
					if (ti.te.setSiirtoSubType == 1)
						tk1 = priceList.GetRate("KS<20Nuppi", "KY");
					else if (ti.te.setSiirtoSubType == 2)
						tk1 = priceList.GetRate("KS<20Vaunu", "KY");
					else
						tk1 = priceList.GetRate("KS<20Yhd", "KY");
					breakdown.CarryPart = tk1;
					BDPrint("SIIRTOAJO", breakdown.CarryPart);
					BDPrint(" Taksa", tk1 + "€/krt");

					// JSON data
					breakdown.Json.put("KsKrt", tk1);
				}

			
			} else if ( PriceHelper.IsSiirtoType2(ti.TravelType) ) {
				// Siirtoajo >20km
				BDPrint("LOHKO", "Siirtoajo >20km");
				BDPrint("Purku", koneita + " kpl");

				if (ti.te.setSiirtoSubType == 1) {
					// Km-hinta sekä kertamaksu
					float tk1 = 0f;
					if (koneita > 0 && ti.te.totalKonePudotukset == ti.te.totalKoneLastaukset)
						tk1 = priceList.GetRate("KS>20Nuppi", "KY");
					float tk3 = priceList.GetRate("KS>20NuppiKm", "KY");
					breakdown.CarryPart = tk1 + (ti.te.tripKmKoneetOn * tk3);
					BDPrint("SIIRTOAJO NUPP" , breakdown.CarryPart);
					if (tk1 > 0f)
						BDPrint(" Kerta", tk1 + "€/krt");
					BDPrint(" Matka", ApeMath.round1dec(ti.te.tripKmKoneetOn) + "km");
					BDPrint(" Taksa", tk3 + "€/km");

					// JSON data
					breakdown.Json.put("KsKrt", tk1);
					breakdown.Json.put("Kskm", tk3);

				} else if (ti.te.setSiirtoSubType == 2) {
					float tk1 = priceList.GetRate("KS>20Vaunu1", "KY");
					float tk2 = priceList.GetRate("KS>20Vaunu2", "KY");
					float tk3 = priceList.GetRate("KS>20VaunuKm", "KY");

					breakdown.CarryPart = (laskutettavia * tk1) + (lisikoneita * tk2) + (ti.te.tripKmKoneetOn * tk3);
					BDPrint("SIIRTOAJO VAUN" , breakdown.CarryPart);
					if (laskutettavia > 0)
						BDPrint(" 1. kone   ", tk1 + "€");
					if (lisikoneita > 0)
						BDPrint(" lisäkoneet", (lisikoneita * tk2) + "€");
					BDPrint(" Matka", ApeMath.round1dec(ti.te.tripKmKoneetOn) + "km x " + tk3 + "€");
					
					// JSON data
					breakdown.Json.put("KsKpl", tk1);
					breakdown.Json.put("Kskm", tk3);

				} else if (ti.te.setSiirtoSubType == 3) {
					// Yhdistelmä
					float tk1 = priceList.GetRate("KS>20Yhd1", "KY");
					float tk2 = priceList.GetRate("KS>20Yhd2", "KY");
					float tk3 = priceList.GetRate("KS>20YhdKm", "KY");

					breakdown.CarryPart = (laskutettavia * tk1) + (lisikoneita * tk2) + (ti.te.tripKmKoneetOn * tk3);
					BDPrint("SIIRTOAJO YHDI" , breakdown.CarryPart);
					if (laskutettavia > 0)
						BDPrint(" 1. kone   ", tk1 + "€");
					if (lisikoneita > 0)
						BDPrint(" lisäkoneet", (lisikoneita * tk2) + "€");
					BDPrint(" Matka", ApeMath.round1dec(ti.te.tripKmKoneetOn) + "km x " + tk3 + "€");
					
					// JSON data
					breakdown.Json.put("KsKpl", tk1);
					breakdown.Json.put("Kskm",  tk3);
				}
			}
			
		} else {
			// Normaali tapaus. Joko TUNTI taikka MASSA
			int dist = (int) ti.Distance;
			// Distance is truncated to whole km. Anything under 15 km is priced by time only and
			// has no MassPart.
			if (ti.HourworkOnly || dist < 15) {
				TimeSpan tes = TimeSpan.FromSeconds(ti.TripTimeM);

				// Ajoaika lisätään työtunteihin, ellei lasketa uudelleen
				if (!reCalculate) ti.WorkHours = ti.WorkHours.Add( tes );

				breakdown.RateUnit = "€/h";
				breakdown.RateValue = dist + " km";
				BDPrint("MASSA", "AJO TT");
				BDPrint(" Ajoaika", tes.Hours() + "h" + tes.Minutes() + "min");
				
			}	else {
				// Matka vähintään 15 km
				breakdown.RateUnit = "€/t";
				breakdown.RateValue = dist + " km";
	
				String selite = "AU";
				if ( (ti.TravelType & 0x20) != 0) selite = "MURSKE";
	
				// Laske kuorman hinta
				float price_km = priceList.GetKmRate(dist, ti.VehicleType, "KY");
				breakdown.MassPart = mass * price_km;
				breakdown.TonnRate = price_km + " €/t";
				BDPrint(selite, breakdown.MassPart);
				BDPrint(" Matka", dist + " km");
				BDPrint(" Taksa", breakdown.TonnRate);

				// JSON data
				breakdown.Json.put("Au", price_km);
			}

		}
		
		// Multi-drop legs carry no waiting or work-hour charges. Only secondary hours below can
		// add to HourworkPrice.
		if (!isMultiDrop) {
			breakdown.WaitHourPrice = price_wait + " €/h";
			breakdown.WorkHourPrice = price_hour + " €/h";
			breakdown.WaitingPrice = ti.WaitHours.TotalHours() * price_wait;
			breakdown.HourworkPrice = ti.WorkHours.TotalHours() * price_hour;
		
			// Lines and JSON keys are written only for positive amounts, so zero charges leave no
			// trace in the breakdown.
			if (breakdown.WaitingPrice > 0f) {
			BDPrint("ODOTUS", breakdown.WaitingPrice);
			BDPrint(" Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
			BDPrint(" Taksa", breakdown.WaitHourPrice);
			
	
			// JSON data
			breakdown.Json.put("Od", price_wait);

			}

			if (breakdown.HourworkPrice > 0f) {
				BDPrint("TT", breakdown.HourworkPrice);
				BDPrint(" Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
				BDPrint(" Taksa", breakdown.WorkHourPrice);
	
				// JSON data
				breakdown.Json.put("Tt", price_hour);
			}
		
			
		}
		
		
		// Sekundaariset työtunnit
		if (ti.WorkHours_secondary.TotalSeconds() > 59f) {
			
			// The rate key depends on setSiirtoSubType, for example "SWorkTime2". This overwrites
			// the WorkHourPrice text set above.
			float price_siirto = priceList.GetRate("SWorkTime" + ti.te.setSiirtoSubType, "KY");
			breakdown.WorkHourPrice = price_siirto + "€/h";
			
			float sprice = ti.WorkHours_secondary.TotalHours() * price_siirto;
			BDPrint("KSTT", ApeMath.round2dec(sprice) );
			BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
			BDPrint(" Taksa", breakdown.WorkHourPrice);
			// The secondary-hours charge is added to, not substituted for, the primary hourwork
			// charge.
			breakdown.HourworkPrice += sprice;

			// JSON data
			breakdown.Json.put("Kstt", price_siirto);
			
		}
		

		// Breakdown puskuri muuttujaan
		breakdown.FullBreakdown = bd.toString();
		
		BDStart();
		return breakdown;
	}

}
