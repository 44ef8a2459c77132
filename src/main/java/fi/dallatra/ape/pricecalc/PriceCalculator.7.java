package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

public class PriceCalculator {
	
	final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
		
	public enum PricingMethod {
		Unused, Time, Distance
	}
	
	private float MURSKEAJO_ALENNUS; //murskeajon alennus hintakertoimesta
	private float SOVA_LAHISIIRTO_MAX_KM; //sovassa lahi/pitkasiirron kilometrirajoitukset
	private float SOVA_PITKASIIRTO_MAX_KM;
	private int AXLE_COUNT;
	private float MIN_CARGO_LOAD_T;
	private float MIN_CARGO_LOAD_KASETTI_T;
	
	private boolean reCalculate;
	
	private PriceList priceList;
	
	private StringBuilder bd;
	
	/**
	 * Prices one leg since the last stop and returns its parts with a printed breakdown; which
	 * branch applies depends on the TravelType bits, checked in the order below.
	 */
	private PriceBreakdown getPriceSova(TransportInfo src,
			PricingMethod distanceCostPricingMethod, boolean forcePriceByCarryAndMass) throws Exception {
		if (priceList==null) throw new Exception("ei hinnastoa ladattuna!");

		// Clears the breakdown buffer so this leg's lines start empty.
		BDStart();
		
		PriceBreakdown summary = new PriceBreakdown();
		
		String  sp_sectorName = src.Sector;
		// The two cargo values are divided by 1000 to give tonnes, e.g. 12000 + 8500 gives 20.5 t.
		float sp_totalTn = ( (float)(src.CargoLeftFront + src.CargoLeftRear) ) / 1000f;
		
		BDPrint("Väli", (int)src.te.lastStopKilometers + " - " +
				(int)src.te.totalKilometers);
		BDPrint("Aika", SDF_TIME.format(src.te.lastStopTime) + " - " +
				SDF_TIME.format(src.EndTime));
		
		BDPrint("ATyyppi", src.VehicleType);
		BDPrint("Akselit", AXLE_COUNT);
		// The guaranteed minimum load applies only above 0.1 t, so an empty leg is never billed at
		// the minimum.
		if (sp_totalTn>0.1f) {
			BDPrint("Kuorma t", sp_totalTn);
		
			if (src.VehicleType==2) {
				sp_totalTn = Math.max(MIN_CARGO_LOAD_KASETTI_T , sp_totalTn);
				BDPrint("Takuu  t", MIN_CARGO_LOAD_KASETTI_T);
			} else {				
				sp_totalTn = Math.max(MIN_CARGO_LOAD_T , sp_totalTn);
				BDPrint("Takuu  t", MIN_CARGO_LOAD_T);
			}
		}
			
		float sp_WaitTimeRate = priceList.GetTimeRate("WaitTime", 
					src.VehicleType, sp_sectorName);
		
		float sp_WorkTimeRate = priceList.GetTimeRate("WorkTime", 
				src.VehicleType, sp_sectorName);
		
		// For vehicle type 0 the axle count picks the rate, e.g. "WorkTime0.4"; if that lookup
		// throws, the generic rate fetched above stays.
		if (src.VehicleType==0) {
			//sovassa normaali suora on edelleen dynaaminen
			try {
				String paraTmpRateName="WorkTime0."+AXLE_COUNT;
				sp_WorkTimeRate = priceList.GetRate(paraTmpRateName,
						sp_sectorName);
			} catch (Exception e) {}
			
			try {
				String paraTmpRateName="WaitTime0."+AXLE_COUNT;
				sp_WaitTimeRate = priceList.GetRate(paraTmpRateName,
						sp_sectorName);
			} catch (Exception e) {}
		}
		
		int travelTypeTemp1 = (src.TravelType & 4);
		int travelTypeTemp2 = (src.TravelType & 2);
		int travelTypeTemp3 = (src.TravelType & 1);
		
		// Only the low three bits are kept here, e.g. TravelType 0x25 gives 5.
		int travelTypeToLookFor = travelTypeTemp1 + travelTypeTemp2 + travelTypeTemp3;
		
			
		// This test comes first, so its bits win over the 0x80 and 0x40 cases below.
		if ((travelTypeTemp1 == 4 || 
				travelTypeTemp2 == 2) &&
				src.te.setIsErikoisAjo) {
			//special case: erikoiskuljetus
			String typeText="";
			if (src.te.setIsHinaus) {
				typeText="lavetti";
				sp_WorkTimeRate = priceList.GetTimeRate("sovaWorkTime",2,sp_sectorName);
			} else {
				typeText="nuppi";
				sp_WorkTimeRate = priceList.GetTimeRate("sovaWorkTime",0,sp_sectorName);
			}

			TimeSpan timeT = TimeSpan.FromSeconds(src.TripTimeS);
			summary.RateUnit="€/h";
			summary.RateValue=timeT.Hours()+"h"+timeT.Minutes()+"min";
			// Example: 5400 s is 1.5 h, and at 80 €/h that gives 120.00.
			summary.MassPart = ApeMath.round2dec( (float)timeT.TotalHours()*sp_WorkTimeRate );
			summary.CarryPart = 0f;
			
			BDPrint("ERIKOISAJO", summary.MassPart);
			BDPrint(" Tyyppi", typeText);
			BDPrint(" Taksa", sp_WorkTimeRate + summary.RateUnit);
			BDPrint(" Aika", summary.RateValue);
			
		} else if ((src.TravelType & 0x80) != 0) {
			//special case: tunnityöajo
			if (!reCalculate) {
				src.WorkHours = src.WorkHours.Add(
						TimeSpan.FromSeconds(src.TripTimeM)
						);
			}
			
			summary.RateUnit="€/h";
			summary.RateValue=src.WorkHours.Hours()+"h"+
							src.WorkHours.Minutes()+"min";
			
			BDPrint("TUNTITYÖAJO", summary.RateValue);
			
			// No amount is set here; the price comes from WorkHours times this rate after the
			// branches.
			sp_WorkTimeRate = priceList.GetTimeRate("sovaWorkTime",
					src.VehicleType, sp_sectorName);
			
		} else if ((src.TravelType & 0x40) != 0) {
			//special case: rc-bulkkaus
			
			float sp_totalPrice = priceList.GetRate(src.SelectedNamedPrice, sp_sectorName);			
			summary.RateUnit="€/t";
			summary.RateValue=sp_totalTn + " t";
			summary.TonnRate=sp_totalPrice + " €/t";
			
			// Uses the load after the guaranteed minimum was applied.
			summary.MassPart = sp_totalPrice*sp_totalTn;
			summary.CarryPart = 0f;
			
			BDPrint("RC-ROUHE", summary.MassPart);
			BDPrint(" Taksa", summary.TonnRate);
		
		} else if (travelTypeTemp3 == 1 && !forcePriceByCarryAndMass) {
			//special case: hevosajo ja murskeajo
			float alennusTekija=1f;
			int flooredKM = (int)src.te.totalKilometers; 
			
			if ((src.TravelType & 0x20) != 0) {				
				// Example: a discount of 0.1 gives a factor of 0.9 on the km rate.
				alennusTekija=1f-MURSKEAJO_ALENNUS;
				BDPrint("MURSKE x", alennusTekija);
			}
			
			// Hourly-only legs get no mass or carry part, only the hourly charges after the
			// branches.
			if (!src.HourworkOnly) {
				// Low bits 3 (1+2) and 5 (1+4) are combined runs, priced as one fixed piece
				// charge.
				if (travelTypeToLookFor != 3 &&
						travelTypeToLookFor != 5) {
					
					summary.RateUnit="€/km";
					summary.RateValue="€/t";
							
					float tonnRate = priceList.GetKmRate(flooredKM, 
							src.VehicleType, sp_sectorName) * alennusTekija;
					summary.MassPart=tonnRate*sp_totalTn;
					summary.TonnRate=tonnRate+" €/t";
					
					BDPrint("AU", summary.MassPart);
					BDPrint(" Matka", flooredKM + " km");
					BDPrint(" Taksa", summary.TonnRate);
					BDPrint(" Sektori", sp_sectorName);
					
				} else {
					//jalkari				
					summary.CarryPart = priceList.GetRate("sovaKplKone","KY");
					summary.TonnRate=String.valueOf(summary.CarryPart);
					
					BDPrint("YHDISTELMÄAJO", summary.CarryPart);
					BDPrint(" Massa", "1 x", summary.TonnRate);
				}
			}
			
		} else if ((travelTypeTemp1 == 4 || travelTypeTemp2 == 2) &&
					forcePriceByCarryAndMass) {
			//special case: KM + KP
			int konePurkuja = src.te.totalKonePudotukset - src.te.lastStopKonePudotukset;			
			int valiPurkuja = 
					Math.max(src.te.totalPysahdykset - src.te.lastStopPysahdykset - 1 , 0);
			int valipurkuPura = 0;
			
			if (konePurkuja != 0) {
				//valipurku/loppupurku saadaan vain kun konePurkuja ei ole 0
				if (src.te.totalKonePudotukset != src.te.totalKoneLastaukset) {
					BDPrint("Välipurku", "");
					valipurkuPura = 1;
				} else {
					BDPrint("Loppupurku", "");					
				}
				
			}

			// The first unload is charged at the base piece rate and the rest at the extra rate;
			// e.g. 3 unloads give 1 + 2, and 0 or fewer give 0 + 0.
			int lisaKMPurkuja = Math.max(konePurkuja-1, 0);
			int turaPurkuja = Math.max(konePurkuja - lisaKMPurkuja, 0);
			
			// Under this contract every unload, the first one too, is charged at the extra rate.
			if (src.ChargedKSContract) {
				turaPurkuja=0;
				
				//purkuhintoja kaikkiinensimmäisiinkin
				lisaKMPurkuja=konePurkuja;
			}
			
			boolean paluu = src.te.setIsPaluuSuunta;
			// Only km past the short-transfer limit, or past the last stop if that is later, are
			// charged; e.g. limit 20, last stop 15, total 50 gives 30 km.
			float turaKm = src.te.totalKilometers-
					Math.max(SOVA_LAHISIIRTO_MAX_KM,
						src.te.lastStopKilometers); //max(0, y-x); 
			turaKm = Math.max(turaKm , 0f);
			
			float lisaPurkuHinta = lisaKMPurkuja * priceList.GetRate("sovaKplLisakone","KY");
			float purkumaksu = turaPurkuja * priceList.GetRate("sovaKplKone","KY");
			float valilastaus = valiPurkuja * priceList.GetRate("sovaKplVali","KY");
			float valipurku = valipurkuPura * priceList.GetRate("sovaKplVali","KY");
			
			summary.CarryPart = lisaPurkuHinta +
					purkumaksu + valilastaus + valipurku;
			
			BDPrint(turaPurkuja, "kpl", purkumaksu);
			BDPrint("+", lisaKMPurkuja, "kpl", lisaPurkuHinta);
			if (valiPurkuja>0) BDPrint("Välilastaus ", valiPurkuja, "kpl", valilastaus);
			if (valipurkuPura>0) BDPrint("Välipurku ", valipurkuPura, "kpl", valipurku);
							
			if (turaKm>0f) {
				if ( src.te.totalKilometers < SOVA_PITKASIIRTO_MAX_KM) {
					float kmTaksa = 0f;
					if (src.te.setIsHinaus) {				
						kmTaksa = priceList.GetRate("sovaLavettiKm","KY");
					} else {			
						kmTaksa = priceList.GetRate("sovaNuppiKm","KY");			
					}
					float kmHinta = ApeMath.round2dec(kmTaksa*turaKm);

					BDPrint("KM-HINTA", kmHinta);
					BDPrint(" Taksa", kmTaksa+" €/km");
					BDPrint(" Matka", ApeMath.round1dec(turaKm)+" km");
					summary.CarryPart+=kmHinta;
					
				} else {
					float kmTaksa = 0f;
					if (src.te.setIsHinaus) {				
						kmTaksa = priceList.GetRate("sovaLavettiKm200","KY");
					} else {			
						kmTaksa = priceList.GetRate("sovaNuppiKm200","KY");			
					}
					// The long-distance rate rounds the distance first, while the short one above
					// rounds the product.
					float kmHinta = ApeMath.round1dec(turaKm)*kmTaksa;

					BDPrint("KM-HINTA", kmHinta);
					BDPrint(" Taksa", kmTaksa+" €/km");
					BDPrint(" Matka", ApeMath.round1dec(turaKm)+" km");
					summary.CarryPart+=kmHinta;					
				}
			}
			
			// Secondary work of 60 s or less is not charged.
			if (src.WorkHours_secondary.TotalSeconds() > 60) {
				//kalustomaksu: tuntityötaksa hinauksen (lavetti) tai nupin mukaan
				int truckTypeT = src.te.setIsHinaus ? 2 : 0;
				float workTimeRate = priceList.GetTimeRate("sovaWorkTime",							
							truckTypeT, sp_sectorName);				
				float ksttRate = (float)src.WorkHours_secondary.TotalHours() *
						workTimeRate;
				
				BDPrint("KSTT", ApeMath.round2dec(ksttRate));
				BDPrint(" Taksa", ApeMath.round2dec(workTimeRate) + " €/h");
				BDPrint(" Kesto", src.WorkHours_secondary.Hours()+"h"+
						src.WorkHours_secondary.Minutes()+"min");
				
				summary.CarryPart+=ksttRate;
			}
			
			try {
				sp_WaitTimeRate = priceList.GetTimeRate("sovaWorkTime",0,sp_sectorName);
			} catch (Exception e) {}
			
		}

		summary.WaitHourPrice = sp_WaitTimeRate + " €/h";
		summary.WorkHourPrice = sp_WorkTimeRate + " €/h";
		summary.WaitingPrice = (float)src.WaitHours.TotalHours() * sp_WaitTimeRate;
		summary.HourworkPrice = (float)src.WorkHours.TotalHours() * sp_WorkTimeRate;
		
		if (summary.WaitingPrice >0f) {
			BDPrint("ODOTUS", summary.WaitingPrice);
			BDPrint(" Kesto", src.WaitHours.Hours()+"h"+
					src.WaitHours.Minutes()+"min");
			BDPrint(" Taksa", summary.WaitHourPrice);
		}
			
		if (summary.HourworkPrice >0f) {
			BDPrint("TT", summary.HourworkPrice);
			BDPrint(" Kesto", src.WorkHours.Hours()+"h"+
					src.WorkHours.Minutes()+"min");
			BDPrint(" Taksa", summary.WorkHourPrice);
		}
		
		// Secondary waiting is added to WaitingPrice only after ODOTUS was printed, so that line
		// shows the primary wait alone.
		float ksOdotus = sp_WaitTimeRate * 
				(float)src.WaitHours_secondary.TotalHours();
		ksOdotus = ApeMath.round2dec(ksOdotus);
		
		if (ksOdotus>0f) {
			BDPrint("KS-ODOTUS", ksOdotus);
			BDPrint("  Kesto", src.WaitHours_secondary.Hours()+"h"+
					src.WaitHours_secondary.Minutes()+"min");			
			BDPrint("  Taksa", summary.WaitHourPrice);
			summary.WaitingPrice+=ksOdotus;
		}
		
		BDPrint("--------------", "");
		BDPrint("YHT", summary.TotalPrice());
		
		// The text is taken before the buffer is cleared for the next call.
		summary.FullBreakdown=bd.toString();	
		BDStart();
		return summary;
	}

}
