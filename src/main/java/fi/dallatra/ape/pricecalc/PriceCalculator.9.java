package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PriceCalculator {
    public enum PricingMethod {
        Unused, Time, Distance
    }

    /**
     * SimpleDateFormat keeps internal state, so this shared instance must not be used from several
     * threads at once.
     */
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    private int AXLE_COUNT;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;
    private float MAX_WEIGHT_NUPPI_T;
    private float MAX_WEIGHT_KASETTI_T;

    private boolean reCalculate;
    private PriceList priceList;
    private Logger log;
    private StringBuilder bd;

    /**
     * Laskee kuljetuksen hinnan erittelyineen ladatun hinnaston mukaan.
     *
     * @throws Exception jos hinnastoa ei ole ladattu
     */
    private PriceBreakdown getPricePori(TransportInfo t, PricingMethod
            pricingMethod, boolean shouldSubtractCarryStops) throws Exception {
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");
        BDStart();

        // Muuttujien alustukset
        PriceBreakdown b = new PriceBreakdown();
        b.Json = new JSONObject();
        // Front and rear loads are summed and converted to tonnes, so 6000 + 4000 kg gives 10 t.
        float cargo = (t.CargoLeftFront + t.CargoLeftRear) / 1000.0f; // kg -> tonni
        float wait_per_hour = 0;
        float work_per_hour = 0;
        float tt_per_hour;

        if (t.VehicleType == 2) { // vaihtolava/kasetti

            log.debug("Max weight: " + (MAX_WEIGHT_KASETTI_T + MAX_WEIGHT_NUPPI_T) + " tn");

            // A combined max weight of 50 t or less selects the _50 rates. Anything heavier
            // selects the _60 rates.
            if (MAX_WEIGHT_KASETTI_T + MAX_WEIGHT_NUPPI_T <= 50) {
                work_per_hour = priceList.GetRate("WorkTime2_50", "KY");
                wait_per_hour = priceList.GetRate("WaitTime2_50", "KY");
            } else { // 50-60 tonni
                work_per_hour = priceList.GetRate("WorkTime2_60", "KY");
                wait_per_hour = priceList.GetRate("WaitTime2_60", "KY");
            }
        } else if (t.VehicleType == 1) { // rekka
            work_per_hour = priceList.GetRate("WorkTime1", "KY");
            wait_per_hour = priceList.GetRate("WaitTime1", "KY");
        } else {
            // The rate key is built from the axle count, for example "WorkTime0.3".
            work_per_hour = priceList.GetRate("WorkTime0." + AXLE_COUNT, "KY");
            wait_per_hour = priceList.GetRate("WaitTime0." + AXLE_COUNT, "KY");
        }

        // The minimum load applies only above 0.1 t, so an empty leg is never raised to the
        // guaranteed tonnage. Example: 8 t against a 12 t minimum is billed as 12 t.
        if (cargo > 0.1f) { // kuorma
            BDPrint("Kuorma", cargo + " tn");
            if (t.VehicleType == 2) {
                cargo = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargo);
                BDPrint("Takuu", MIN_CARGO_LOAD_KASETTI_T + " tn");
            } else {
                cargo = Math.max(MIN_CARGO_LOAD_T, cargo);
                BDPrint("Takuu", MIN_CARGO_LOAD_T + " tn");
            }
        }
        BDPrint("Väli ", (int) t.te.lastStopKilometers + " - " + (int) t.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(t.te.lastStopTime) + " - " + SDF_TIME.format(t.EndTime));

        BDPrint("Tyyppi", t.VehicleType);
        BDPrint("Takuu ", cargo + " tn");

        if (PriceHelper.IsTuntityo(t.TravelType)) { // tuntityötä tehty
            BDPrint("LOHKO", "Tuntityö €/h");
            b.RateUnit = "€/h";
            // When recalculating, the trip time has already been added once. Adding it again would
            // double the work hours.
            if (!reCalculate)
                t.WorkHours = t.WorkHours.Add(TimeSpan.FromSeconds(t.TripTimeM));

            tt_per_hour = work_per_hour;
            if (t.SelectedNamedPrice.equals("Massa_TT") || t.SelectedNamedPrice.equals("Kiviaines_TT")) {
                if (t.VehicleType == 2) {
                    if (MAX_WEIGHT_KASETTI_T + MAX_WEIGHT_NUPPI_T <= 50) {
                        tt_per_hour = priceList.GetRate("MassaTT_50", "KY");
                    } else {
                        tt_per_hour = priceList.GetRate("MassaTT_60", "KY");
                    }
                } else if (t.VehicleType == 1) {
                    tt_per_hour = priceList.GetRate("MassaTT1", "KY");
                } else {
                    tt_per_hour = priceList.GetRate("MassaTT." + AXLE_COUNT, "KY");
                }
            }

            // A named price from the list overrides both the plain work rate and the mass rate
            // chosen above.
            if (priceList.NamedPriceExists(t.SelectedNamedPrice, "KY")) {
                tt_per_hour = priceList.GetRate(t.SelectedNamedPrice, "KY");
                BDPrint("Muu ajo", tt_per_hour + " " + b.RateUnit);
            }
            b.Json.put("Tt", tt_per_hour);
        } else { // ei tuntityötä
            if (PriceHelper.HasSiirto(t.TravelType) && shouldSubtractCarryStops) { // kalustonsiirtoa tehty
                // Counts machine drops since the previous stop. Zero or a negative count skips the
                // unload charge entirely.
                int purut = t.te.totalKonePudotukset - t.te.lastStopKonePudotukset;

                if (PriceHelper.IsSiirtoType1(t.TravelType)) { // nupissa
                    BDPrint("LOHKO ", "Siirtoajo nuppi");
                    BDPrint("Purku", purut + " kpl");
                    float purku_krt_hinta = 0;
                    float siirto_km_hinta = 0;

                    if (purut > 0 && t.CarryTripIsTimeBased) {
                        if (t.te.totalPysahdykset == 1 || t.te.totalPurut >= t.te.totalPysahdykset) {
                            // With a single stop, or when unloads already reach the stop count,
                            // one share of the machine rate is charged, split over all unloads
                            // plus one. Example: rate 100, totalPurut 3 gives 100 / 4 = 25.
                            purku_krt_hinta = priceList.GetRate("SiirtoajoNuppiKone", "KY")
                                    / (t.te.totalPurut + 1);
                        } else {
                            // Otherwise one diminishing share is added per unload, capped at the
                            // stops not yet covered by unloads. Example: rate 120,
                            // lastStopKonePudotukset 1, two unloads gives 120/2 + 120/3 = 100.
                            int min_coerced_purut = Math.min(t.te.totalPysahdykset - t.te.totalPurut, purut);

                            for (int i = 1; i <= min_coerced_purut; i++) {
                                purku_krt_hinta += priceList.GetRate("SiirtoajoNuppiKone", "KY")
                                        / (t.te.lastStopKonePudotukset + i);
                            }
                        }
                    }

                    // The unload charge exists only for time-based trips. Other trips are priced
                    // per km alone, using the 120 rate.
                    if (t.CarryTripIsTimeBased) {
                        siirto_km_hinta = priceList.GetRate("SiirtoajoNuppi", "KY");
                    } else {
                        siirto_km_hinta = priceList.GetRate("SiirtoajoNuppi120", "KY");
                    }

                    // Combination trips use Distance, all other trips use DistanceS.
                    if (PriceHelper.IsYhdistelma(t.TravelType)) {
                        b.CarryPart = t.Distance * siirto_km_hinta + purku_krt_hinta;
                    } else {
                        b.CarryPart = t.DistanceS * siirto_km_hinta + purku_krt_hinta;
                    }

                    if (t.CarryTripIsTimeBased) {
                        BDPrint("SIIRTOAJO <120km", b.CarryPart);
                        BDPrint(" Taksa", purku_krt_hinta + "€/krt " + siirto_km_hinta + "€/km");
                    } else {
                        BDPrint("SIIRTOAJO >120km", b.CarryPart);
                        BDPrint(" Taksa", siirto_km_hinta + "€/km");
                    }
                    b.Json.put("KsKrt", purku_krt_hinta);
                    b.Json.put("KsKm", siirto_km_hinta);
                } else if (PriceHelper.IsSiirtoType2(t.TravelType)) { // lavetissa
                    BDPrint("LOHKO ", "Siirtoajo lavetti");
                    BDPrint("Purku", purut + " kpl");
                    float purku_krt_hinta = 0;
                    float siirto_km_hinta = 0;

                    if (purut > 0 && t.CarryTripIsTimeBased) {
                        if (t.te.totalPysahdykset == 1 || t.te.totalPurut >= t.te.totalPysahdykset) {
                            purku_krt_hinta = priceList.GetRate("SiirtoajoLavettiKone", "KY")
                                    / (t.te.totalPurut + 1);
                        } else {

                            int min_coerced_purut = Math.min(t.te.totalPysahdykset - t.te.totalPurut, purut);

                            for (int i = 1; i <= min_coerced_purut; i++) {
                                purku_krt_hinta += priceList.GetRate("SiirtoajoLavettiKone",
                                        "KY")
                                        / (t.te.lastStopKonePudotukset + i);
                            }
                        }
                    }

                    if (t.CarryTripIsTimeBased) {
                        siirto_km_hinta = priceList.GetRate("SiirtoajoLavetti", "KY");
                    } else {
                        siirto_km_hinta = priceList.GetRate("SiirtoajoLavetti120", "KY");
                    }

                    if (PriceHelper.IsYhdistelma(t.TravelType)) {
                        b.CarryPart = t.Distance * siirto_km_hinta + purku_krt_hinta;
                    } else {
                        b.CarryPart = t.DistanceS * siirto_km_hinta + purku_krt_hinta;
                    }

                    if (t.CarryTripIsTimeBased) {
                        BDPrint("SIIRTOAJO <120km", b.CarryPart);
                        BDPrint(" Taksa", purku_krt_hinta + "€/krt " + siirto_km_hinta + "€/km");
                    } else {
                        BDPrint("SIIRTOAJO >120km", b.CarryPart);
                        BDPrint(" Taksa", siirto_km_hinta + "€/km");
                    }
                    b.Json.put("KsKrt", purku_krt_hinta);
                    b.Json.put("KsKm", siirto_km_hinta);
                }
            } else { // ei siirtoa; normaali au-laskutus
                // The distance is truncated to whole kilometres before the rate lookup, so 49.9 km
                // is priced as 49 km.
                int km = (int) t.Distance;

                if (!t.HourworkOnly) {
                    // paluukuorman kerroin ajoneuvotyypin mukaan
                    float hinaus_kerroin = (t.TravelType & 8) != 0 ? (t.VehicleType == 2 ? 0.6f
                            : (t.VehicleType == 1 ? 0.5f : 0.4f))
                            : 1;
                    b.RateUnit = "€/t";
                    b.RateValue = km + " km";

                    // Bit 0x20 prices from the "TH" table and ignores the return load factor.
                    if ((t.TravelType & 0x20) != 0) {
                        // This branch is also reached for transfer trips when
                        // shouldSubtractCarryStops is false. The km rate is then 0, so the mass
                        // part is 0.
                        float kmrate2 = PriceHelper.HasSiirto(t.TravelType) ? 0 : priceList
                                .GetKmRate(km, t.VehicleType, "TH");
                        b.MassPart = cargo * kmrate2;
                        b.TonnRate = kmrate2 + " €/t";

                        BDPrint("MURSKE", b.MassPart);
                        BDPrint(" Matka", km + " km");
                        BDPrint(" Taksa", b.TonnRate);
                        b.Json.put("Au", kmrate2);
                    } else {
                        float kmrate = PriceHelper.HasSiirto(t.TravelType) ? 0 : priceList
                                .GetKmRate(km, t.VehicleType, "KY");
                        b.MassPart = cargo * kmrate * hinaus_kerroin;
                        b.TonnRate = (kmrate * hinaus_kerroin) + " €/t";

                        BDPrint("AU", b.MassPart);
                        BDPrint(" Matka", km + " km");
                        BDPrint(" Taksa", b.TonnRate);

                        if (hinaus_kerroin < 1) {
                            BDPrint(" Paluukuorma, kerroin", hinaus_kerroin);
                        }
                        b.Json.put("Au", kmrate);
                    }
                }
            }
            tt_per_hour = work_per_hour;
        }

        // Waiting and hourwork are priced here only when carry stops are not subtracted.
        if (!shouldSubtractCarryStops) {
            b.WaitHourPrice = wait_per_hour + " €/h";
            b.WorkHourPrice = tt_per_hour + " €/h";
            b.WaitingPrice = t.WaitHours.TotalHours() * wait_per_hour;
            b.HourworkPrice = t.WorkHours.TotalHours() * tt_per_hour;
            if (b.WaitingPrice > 0) {
                BDPrint("ODOTUS", b.WaitingPrice);
                BDPrint(" Kesto", t.WaitHours.Hours() + "h" + t.WaitHours.Minutes() + "min");
                BDPrint(" Taksa", b.WaitHourPrice);
            }

            if (b.HourworkPrice > 0) {
                BDPrint("TT", b.HourworkPrice);
                BDPrint(" Kesto", t.WorkHours.Hours() + "h" + t.WorkHours.Minutes() + "min");
                BDPrint(" Taksa", b.WorkHourPrice);
            }
        }

        // Secondary hours count only from a full minute upward. They are added on top of
        // HourworkPrice and replace the WorkHourPrice text.
        if (t.WorkHours_secondary.TotalSeconds() > 59) {
            b.WorkHourPrice = tt_per_hour + "\u20AC/h";
            float TTPrice = t.WorkHours_secondary.TotalHours() * tt_per_hour;
            BDPrint("KSTT", ApeMath.round2dec(TTPrice));
            BDPrint(" Kesto", t.WorkHours_secondary.Hours() + "h" + t.WorkHours_secondary.Minutes()
                    + "min");
            BDPrint(" Taksa", b.WorkHourPrice);
            b.HourworkPrice += TTPrice;

            b.Json.put("Kstt", tt_per_hour);
        }

        // Requested extra minutes are shown using the plain work rate, for example 30 min at 60
        // €/h gives 30. They are not added to any price field.
        if (t.ExtraHourworkMinutes > 0) {
            BDPrint();
            BDPrint("TT € Pyydetty lisä",
                    ApeMath.round2dec(work_per_hour * t.ExtraHourworkMinutes / 60.0f));
            BDPrint(" Kesto", t.ExtraHourworkMinutes + " min");
        }

        // Requested extra kilometres are only listed, never priced.
        if (t.ExtraKilometers > 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", t.ExtraKilometers + " km");
        }

        b.FullBreakdown = bd.toString();

        // The buffer is reset after copying, so the next breakdown starts empty.
        BDStart();
        return b;
    }

    private String getCTT(int arg) {
        switch (arg) {
            case 0:
                return "Nuppi";
            case 1:
                return "Rekka";
            // Any other value, including negatives, yields "Kasetti".
            default:
                return "Kasetti";
        }
    }

    public String VersionString() {
        return "v3.0";
    }
}
