package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

/**
 * Laskee hinnat kuljetukselle
 */
public class PriceCalculator {

    public enum PricingMethod {
        Unused, Time, Distance
    }


    /**
     * SimpleDateFormat is not thread-safe, so one calculator instance must not format times from
     * several threads at once.
     */
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");


    private float MIN_CARGO_LOAD_KASETTI_T;
    private float MIN_CARGO_LOAD_T;
    private int AXLE_COUNT;
    private PriceList priceList;
    private StringBuilder bd;
    private boolean reCalculate;


    /**
     * Builds the price breakdown for one leg using the "KY" price list, and writes its printed
     * lines into the StringBuilder field. Throws if no price list has been loaded.
     */
    private PriceBreakdown getPriceKuopio(TransportInfo ti, final PricingMethod method, boolean carryTrip) throws Exception {
        if (priceList == null) {
            throw new Exception("ei hinnastoa ladattuna!");
        }
        BDStart();
        PriceBreakdown bd = new PriceBreakdown();


        float kuormaPituusM;

        // Sums the two cargo readings and divides by 1000. For example, 12000 and 8000 give 20.0.
        // Only loads above 0.1 are raised to the guaranteed minimum, so an empty load stays zero
        // and adds no mass part.
        kuormaPituusM = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000F;

        BDPrint("Väli", (int)ti.te.lastStopKilometers + " - " + (int)ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", ti.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);


        if (kuormaPituusM > .1f) {
            BDPrint("Kuorma t", kuormaPituusM);
            if (ti.VehicleType == 2) {
                kuormaPituusM = Math.max(MIN_CARGO_LOAD_KASETTI_T, kuormaPituusM);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                kuormaPituusM = Math.max(MIN_CARGO_LOAD_T, kuormaPituusM);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_T);
            }
        }


        float hourWorkPricePerHour = 0;

        // Bit 0x80 is tested first, so it wins over bit 1 when both are set.
        if ((ti.TravelType & 0x80) == 128) {
            // Tuntityö
            if (!this.reCalculate) {
                // Adds the trip time to WorkHours on the shared TransportInfo. It is skipped when
                // reCalculate is set, so a repeated pass does not add the same trip time twice.
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }

            hourWorkPricePerHour = priceList.GetTimeRate("WorkTime", ti.VehicleType, "KY");
            // Rates are applied in order: the generic rate, then the axle-specific rate for
            // vehicle type 0, then the selected named price, which overrides both when it exists.
            if (ti.VehicleType == 0 && priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, "KY")) {
                hourWorkPricePerHour = priceList.GetRate("WorkTime0." + AXLE_COUNT, "KY");
            }
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY")) {
                hourWorkPricePerHour = priceList.GetRate(ti.SelectedNamedPrice, "KY");
            }

            BDPrint("TUNTITYÖAJO", bd.WorkHourPrice);
        } else if ((ti.TravelType & 1) == 1 && !carryTrip) {
            // Kilometriperusteinen ajo
            int intDistance = (int)ti.Distance;
            float intPa2Price = 0;


            if (!this.reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }

            hourWorkPricePerHour = priceList.GetTimeRate("UWorkTime", ti.VehicleType, "KY");
            if (ti.VehicleType == 0 && priceList.NamedPriceExists("UWorkTime0." + AXLE_COUNT, "KY")) {
                hourWorkPricePerHour = priceList.GetRate("UWorkTime0." + AXLE_COUNT, "KY");
            }

            // Normaali km-rate
            if (!ti.HourworkOnly) {
                bd.RateUnit = "€/km";
                bd.RateValue = intDistance + " km";
                intPa2Price = priceList.GetKmRate(intDistance, ti.VehicleType, "KY");
                bd.MassPart = kuormaPituusM * intPa2Price;
                bd.TonnRate = intPa2Price + " €/t";
                BDPrint("AU", bd.MassPart);
                BDPrint(" Matka", intDistance + " km");
                BDPrint(" Taksa", bd.TonnRate);
            }
        }

        // This runs independently of the branch above, and only for carry trips.
        if (PriceHelper.HasSiirto(ti.TravelType) && carryTrip) {
            if (PriceHelper.IsSiirtoType2(ti.TravelType)) {

                // Counts only the machine drops made since the last stop.
                int siirtoKpl = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
                float siirtoKm = ti.te.tripKmKoneetOn;
                float siirtoKm10 = 0;

                float siirtoRate;
                float siirtoKmRate;


                // Tiers are below 5 km, below 10 km, and 10 km or more. Only the top tier adds a
                // per-km charge, and only for the distance beyond 10 km. For example, 12 km with 3
                // machines gives 3 × piece rate + 2 × km rate.
                if (siirtoKm < 5) {
                    siirtoRate = priceList.GetRate("SiirtoajoKonelavaKpl0", "KY");
                } else if (siirtoKm < 10) {
                    siirtoRate = priceList.GetRate("SiirtoajoKonelavaKpl1", "KY");
                } else {
                    siirtoRate = priceList.GetRate("SiirtoajoKonelavakpl2", "KY");
                    siirtoKm10 = siirtoKm - 10F;
                }

                siirtoKmRate = priceList.GetRate("SiirtoajoKonelavaKm", "KY");


                float siirto = siirtoKpl * siirtoRate;
                float siirtoKmPrice = siirtoKm10 * siirtoKmRate;

                bd.RateUnit = "€/km";
                bd.RateValue = siirtoKpl + " kpl";

                bd.CarryPart = siirto + siirtoKmPrice;
                BDPrint("SIIRTOAJO KA/PV", bd.CarryPart);
                BDPrint(" Koneet", bd.RateValue, "x " + siirtoRate + "€/kpl");

                bd.RateValue = siirtoKm + "";
                if (siirtoKm > 10) {
                    bd.RateValue = bd.RateValue + "-10 km";
                } else {
                    bd.RateValue = bd.RateValue + " km";
                }

                BDPrint(" Km", bd.RateValue);
                if (siirtoKm10 > 0) {
                    BDPrint(" Taksa", siirtoKmRate + " €/km");
                }


            } else if (PriceHelper.IsSiirtoType1(ti.TravelType)) {
                float siirtoKpl = 0;
                float siirtoKm10 = 0;
                float siirtoKmRate;


                if (ti.te.tripKmKoneetOn < 5) {
                    siirtoKpl = priceList.GetRate("SiirtoajoKpl0", "KY");
                } else if (ti.te.tripKmKoneetOn < 10) {
                    siirtoKpl = priceList.GetRate("SiirtoajoKpl1", "KY");
                } else {
                    siirtoKpl = priceList.GetRate("SiirtoajoKpl2", "KY");
                    siirtoKm10 = ti.te.tripKmKoneetOn - 10;
                }

                // Under a charged contract the per-trip fee is dropped, but any km charge beyond
                // 10 km still applies.
                if (ti.ChargedKSContract) siirtoKpl = 0F;


                siirtoKmRate = priceList.GetRate("SiirtoajoKm", "KY");

                float siirto = siirtoKpl;
                float siirtoKm = siirtoKm10 * siirtoKmRate;

                bd.RateUnit = "€/km";
                bd.RateValue = ti.te.tripKmKoneetOn + "";
                if (ti.te.tripKmKoneetOn > 10) {
                    bd.RateValue = bd.RateValue + "-10 km";
                } else {
                    bd.RateValue = bd.RateValue + " km";
                }


                bd.CarryPart = siirtoKm + siirto;

                BDPrint("SIIRTOAJO KA", bd.CarryPart);
                if (siirto > 0) {
                    BDPrint(" Ajokerta", siirto + " €/krt");
                }
                BDPrint(" Km", bd.RateValue);

                if (siirtoKm10 > 0) {
                    BDPrint(" Taksa", siirtoKmRate + " €/km");
                }


            }

            float yhdKmHinta = priceList.GetRate("YhdKm", "KY");


            // Distance driven with machines off is charged at the YhdKm rate. For example, 20 km
            // at 1.5 €/km gives 30.
            float yhdKmKpl = ti.te.tripKmKoneetOff;
            bd.CarryKmPrice = yhdKmHinta + " €/jkm";


            bd.RateUnit = "€/h";

            float siirtoKaPrice = yhdKmHinta * yhdKmKpl;

            if (siirtoKaPrice > 0) {
                BDPrint("LAVETIN HINAUS", ApeMath.round2dec(siirtoKaPrice));
                BDPrint(" Matka", ApeMath.round1dec(yhdKmKpl) + " km");
                BDPrint(" Taksa", bd.CarryKmPrice);
                bd.CarryPart += siirtoKaPrice;
            }

            TimeSpan yhdTtAika = new TimeSpan();
            // On recalculation this duration stays zero, so no loading or unloading time is
            // charged.
            if (!this.reCalculate) {
                yhdTtAika = ti.WaitHours_secondary.Add(ti.WorkHours_secondary);
            }
            float yhdTtHinta = priceList.GetRate("YhdHour", "KY");

            bd.RateValue = yhdTtAika.Hours() + "h" + yhdTtAika.Minutes() + "min";
            bd.CarryHourPrice = yhdTtHinta + " €/h";


            float yhdTtPrice = yhdTtAika.TotalHours() * yhdTtHinta;

            if (yhdTtPrice > 0) {
                BDPrint("KUORM/PURKU TT", ApeMath.round2dec(yhdTtPrice));
                BDPrint(" Aika", bd.RateValue);
                BDPrint(" Taksa", bd.CarryHourPrice);
                bd.CarryPart += yhdTtPrice;
            }

        }


        bd.WaitHourPrice = 0F + " €/h";
        bd.WorkHourPrice = hourWorkPricePerHour + " €/h";


        // The waiting rate is fixed at zero here, so WaitingPrice is zero and the ODOTUS lines are
        // never printed.
        bd.WaitingPrice = ti.WaitHours.TotalHours() * 0F;
        bd.HourworkPrice = ti.WorkHours.TotalHours() * hourWorkPricePerHour;


        if (bd.WaitingPrice > 0) {
            BDPrint("ODOTUS", bd.WaitingPrice);
            BDPrint(" Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", bd.WaitHourPrice);

        }


        if (bd.HourworkPrice > 0) {
            BDPrint("TT", bd.HourworkPrice);
            BDPrint(" Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", bd.WorkHourPrice);
        }


        BDPrint("", "--------");
        BDPrint("YHTEENSÄ", bd.TotalPrice());

        // this.bd is the StringBuilder field, which the local PriceBreakdown named bd shadows.
        bd.FullBreakdown = this.bd.toString();

        // Clears the builder so the next call starts with an empty text.
        BDStart();

        return bd;
    }


    /**
     * Tampere variant of the calculation. Waiting and hourly work are priced only for non-carry
     * legs, while KSTT time is added in every case.
     */
    private PriceBreakdown getPriceTre(TransportInfo ti, final PricingMethod method, boolean carryTrip) throws Exception {
        BDStart();
        PriceBreakdown bd = new PriceBreakdown();

        float waitPricePerHour;

        float kuormaPituusM;
        kuormaPituusM = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000F;


        BDPrint("Väli", (int)ti.te.lastStopKilometers + " - " + (int)ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("Auto", ti.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);


        if (kuormaPituusM > .1f) {
            BDPrint("Kuorma t", kuormaPituusM);
            if (ti.VehicleType == 2) {
                kuormaPituusM = Math.max(MIN_CARGO_LOAD_KASETTI_T, kuormaPituusM);
                BDPrint("Takuu t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                kuormaPituusM = Math.max(MIN_CARGO_LOAD_T, kuormaPituusM);
                BDPrint("Takuu t", MIN_CARGO_LOAD_T);
            }
        }


        // Hae hinnat: odotus
        waitPricePerHour = priceList.GetTimeRate("WaitTime", ti.VehicleType, "KY");

        // Hae hinnat: tuntityö
        float hourWorkPricePerHour = priceList.GetTimeRate("WorkTime", ti.VehicleType, "KY");

        // Akselimäärän mukainen tuntihinta, jos se on hinnastossa
        if (ti.VehicleType == 0) {
            String tiCh = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(tiCh, "KY"))
                hourWorkPricePerHour = priceList.GetRate(tiCh, "KY");
        }


        // Branch order matters: 0x80 (hourly work) is checked first, then 0x40 (fixed per-ton
        // price), then the carry types, and otherwise normal km pricing.
        if ((ti.TravelType & 0x80) == 128) {
            // Tuntityö

            bd.RateUnit = "€/h";

            if (!this.reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY")) {
                hourWorkPricePerHour = priceList.GetRate(ti.SelectedNamedPrice, "KY");
                BDPrint(" Muut kuljetukset", hourWorkPricePerHour + " " + bd.RateUnit);
                bd.Json.put("Tt", hourWorkPricePerHour);
            }
        } else if ((ti.TravelType & 0x40) == 64) {
            // The selected named price is used as a per-ton rate, and no carry part is charged.
            float pvHinta = priceList.GetRate(ti.SelectedNamedPrice, "KY");

            bd.RateUnit = "€/t";
            bd.RateValue = kuormaPituusM + " t";
            bd.TonnRate = pvHinta + " " + bd.RateUnit;
            bd.MassPart = kuormaPituusM * pvHinta;
            bd.CarryPart = 0F;

            BDPrint("KIINTEÄ", bd.TonnRate, bd.MassPart);
            bd.Json.put("Au", pvHinta);


        } else if (PriceHelper.IsSiirtoType1(ti.TravelType) || PriceHelper.IsSiirtoType2(ti.TravelType)) {
            // Siirtokuljetustyyppi
            String siirtoLaakaType;
            float kmLen;
            float keskikm;
            float siirtoKaPrice;

            // Non-carry legs zero every carry input, so their CarryPart comes out as 0.
            if (carryTrip) {
                if (PriceHelper.IsSiirtoType1(ti.TravelType)) {
                    siirtoKaPrice = priceList.GetRate("Siirto2Lavetti", "KY");
                    keskikm = priceList.GetRate("SiirtoKmLavetti", "KY");
                    siirtoLaakaType = "Lavetti";
                } else {
                    siirtoKaPrice = priceList.GetRate("Siirto2Lava", "KY");
                    keskikm = priceList.GetRate("SiirtoKmLavaLavet", "KY");
                    siirtoLaakaType = "Vaihtolava+Lavetti";
                }

                kmLen = ti.te.tripKmKoneetOn;
            } else {
                siirtoLaakaType = "";
                kmLen = 0F;
                keskikm = 0F;
                siirtoKaPrice = 0F;
            }


            if (!ti.CarryTripIsTimeBased) {
                if (carryTrip) {
                    int pudotukset = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;

                    // The per-trip fee is kept only when every loaded machine has been dropped and
                    // at least one drop happened since the last stop. Otherwise only the km part
                    // is charged.
                    if (ti.te.totalKonePudotukset == ti.te.totalKoneLastaukset && pudotukset > 0) {
                        BDPrint("Kaikki purettu", pudotukset + " kpl");
                        bd.RateUnit = "€/krt";
                    } else {
                        bd.RateUnit = "€/km";
                        siirtoKaPrice = 0F;
                    }
                } else {
                    siirtoKaPrice = 0F;
                }

                bd.RateValue = ApeMath.round1dec(kmLen) + " km";
                // For example, 7.5 km × 2 €/km + a 50 € trip fee gives 65.
                bd.CarryPart = kmLen * keskikm + siirtoKaPrice;
                if (bd.CarryPart > 0) {
                    BDPrint("SIIRTO", bd.CarryPart);
                    BDPrint(" Tyyppi", siirtoLaakaType);

                    if (keskikm > 0) {
                        BDPrint(" Matka", bd.RateValue);
                        BDPrint(" Taksa", keskikm + " €/km");
                    }
                    BDPrint(" Kertahinta", siirtoKaPrice);

                }


                bd.Json.put("KsKrt", siirtoKaPrice);
                bd.Json.put("Kskm", keskikm);
            } else if (ti.CarryTripIsTimeBased) {

                bd.RateUnit = "€/h";

                float siirto_tuntityona = priceList.GetRate("SiirtoTuntiLavetti", "KY");

                // The time is given in seconds. For example, 5400 s is 1.5 h, multiplied by the
                // hourly rate.
                TimeSpan siirtoTuntityonaAika = TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn);
                bd.CarryPart = siirtoTuntityonaAika.TotalHours() * siirto_tuntityona;

                bd.Json.put("Kstt", siirto_tuntityona);
                BDPrint("SIIRTO TUNTITYÖNÄ", bd.CarryPart);
                BDPrint(" Taksa", siirto_tuntityona + " €/h");
                BDPrint(" Aika", PriceHelper.HHMM(siirtoTuntityonaAika));
            }


            // The mass part of a carry-type order is priced on the non-carry leg only.
            if (!carryTrip && !ti.HourworkOnly) {

                int intDistance = (int)ti.Distance;
                float intPa2Price = priceList.GetKmRate(intDistance, ti.VehicleType, "KY");
                bd.MassPart = kuormaPituusM * intPa2Price;
                bd.TonnRate = intPa2Price + " €/t";
                BDPrint("AU", bd.MassPart);
                BDPrint(" Matka", intDistance + " km");
                BDPrint(" Taksa", bd.TonnRate);
                bd.Json.put("Au", intPa2Price);

            }
        } else {
            // Normaali kuljetustyyppi (ei siirtoa, ei tt)
            String priceModifier = "AU";


            if (!ti.HourworkOnly) {
                // Kilometriperusteinen

                int intDistance = (int)ti.Distance;
                float mitta;
                bd.RateUnit = "€/km";
                bd.RateValue = intDistance + " km";


                // Bit 0x20 selects the "MU" km table and prints the MURSKE label.
                if ((ti.TravelType & 0x20) != 0) {
                    mitta = priceList.GetKmRate(intDistance, ti.VehicleType, "MU");
                    priceModifier = "MURSKE";
                } else {
                    mitta = priceList.GetKmRate(intDistance, ti.VehicleType, "KY");
                }
                bd.MassPart = kuormaPituusM * mitta;
                bd.TonnRate = mitta + " €/t";
                bd.CarryPart = 0F;
                if (bd.MassPart > 0) {
                    BDPrint(priceModifier, bd.MassPart);
                    BDPrint(" Matka", bd.RateValue);
                    BDPrint(" Taksa", bd.TonnRate);
                }
                bd.Json.put("Au", mitta);
            } else {
                bd.RateUnit = "€/h";
                bd.RateValue = "TT";
            }

        }
        // Carry legs get no waiting or hourly work charge here.
        if (!carryTrip) {


            bd.WaitHourPrice = waitPricePerHour + " €/h";
            bd.WorkHourPrice = hourWorkPricePerHour + " €/h";


            bd.WaitingPrice = (float)ti.WaitHours.TotalHours() * waitPricePerHour;
            bd.HourworkPrice = (float)ti.WorkHours.TotalHours() * hourWorkPricePerHour;


            if (bd.WaitingPrice > 0) {
                BDPrint("ODOTUS", bd.WaitingPrice);
                BDPrint(" Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
                BDPrint(" Taksa", bd.WaitHourPrice);
                bd.Json.put("Od", waitPricePerHour);
            }


            if (bd.HourworkPrice > 0) {
                BDPrint("TT", bd.HourworkPrice);
                BDPrint(" Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
                BDPrint(" Taksa", bd.WorkHourPrice);
                bd.Json.put("Tt", hourWorkPricePerHour);
            }

        }


        // Kstt
        if (ti.WorkHours_secondary.TotalSeconds() > 59) {
            float siirtoTuntityonaTuntiPrice = priceList.GetTimeRate("WorkTime", 2, "KY");
            bd.WorkHourPrice = siirtoTuntityonaTuntiPrice + " €/h";

            float siirtoTuntityonaHinta = ti.WorkHours_secondary.TotalHours() * siirtoTuntityonaTuntiPrice;


            BDPrint("KSTT", ApeMath.round2dec(siirtoTuntityonaHinta));
            BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", bd.WorkHourPrice);

            bd.HourworkPrice += siirtoTuntityonaHinta;
            bd.Json.put("Tt", siirtoTuntityonaTuntiPrice);
        }


        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", bd.TotalPrice());

        bd.FullBreakdown = this.bd.toString();

        BDStart();
        return bd;
    }


}
