package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

public class PriceCalculator {

    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    private float MURSKEAJO_ALENNUS;

    private int AXLE_COUNT;

    private boolean reCalculate;

    private PriceList priceList;

    private StringBuilder bd;

    public enum PricingMethod {
        Unused,
        Time,
        Distance
    }

    /**
     * Builds the price breakdown for one trip leg from the loaded price list, always with the "KY"
     * sector. It adds time to ti.WorkHours in place unless reCalculate is set. Throws if no price
     * list is loaded.
     */
    private PriceBreakdown getPriceLpr(TransportInfo ti, PricingMethod priceMethod, boolean swapPrice) throws Exception {
        if(priceList == null) {
            throw new Exception("ei hinnastoa ladattuna!");
        }

        BDStart();

        // Sum of the two cargo values divided by 1000, so 12000 + 8000 gives 20.0 t.
        float cargoTn = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000.0f;
        BDPrint("Väli", (int)ti.te.lastStopKilometers + " - " + (int)ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", ti.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);
        if(cargoTn > 0.1f) {
            BDPrint("Kuorma t", cargoTn);
        }

        TimeSpan carryTime = new TimeSpan();

        float waitHourPrice = 0.0f;
        float workHourPrice = 0.0f;

        int travType = ti.TravelType;

        // Vehicle type 0 looks up rates keyed by axle count: 3 axles reads "WorkTime0.3" and
        // "WaitTime0.3".
        if(ti.VehicleType == 0) {
            workHourPrice = priceList.GetRate("WorkTime0." + AXLE_COUNT, "KY");
            waitHourPrice = priceList.GetRate("WaitTime0." + AXLE_COUNT, "KY");
        }
        else {
            waitHourPrice = priceList.GetTimeRate("WaitTime", ti.VehicleType , "KY");
            workHourPrice = priceList.GetTimeRate("WorkTime", ti.VehicleType , "KY");
        }

        PriceBreakdown pb = new PriceBreakdown();
        // Sum of the LMK (4), own machine (2) and combined (1) bits
        int travelModeBits = (travType & 4) + (travType & 2) + (travType & 1);

        float onRate;

        // Tuntityöt, kun köröllä tehty
        if((travType & 128) == 128) {
            pb.RateUnit = "€/h";
            // Siirtoajo lavettitraktorilla
            if((travType & 4) == 4) {
                carryTime = TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn);

                // WorkHours is changed in place, so a repeated calculation must not add the same
                // trip time again.
                if(!reCalculate) {
                    ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
                }

                onRate = priceList.GetRate("SiirtoajoLMK", "KY");
                pb.CarryHour2Price = onRate;
                pb.CarryHourPrice = pb.CarryHour2Price + " €/h";
            }
            // Siirtoajo omalla koneella
            else if((travType & 2) == 2) {
                carryTime = TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn);

                if(!reCalculate) {
                    ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
                }

                onRate = priceList.GetRate("SiirtoajoOma", "KY");
                pb.CarryHour2Price = onRate;
                pb.CarryHourPrice = pb.CarryHour2Price + " €/h";
            }
            // Tuntityötä
            else {
                if(!reCalculate) {
                    ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
                }

                // If no named price matches, workHourPrice keeps the rate picked above by vehicle
                // type.
                if("Hiab0".equals(ti.SelectedNamedPrice)) {
                    workHourPrice = priceList.GetRate("Hiab0." + AXLE_COUNT, "KY");
                    BDPrint("HIAB", workHourPrice + " " + pb.RateUnit);
                }
                else if("Vaihtolava0".equals(ti.SelectedNamedPrice)) {
                    workHourPrice = priceList.GetRate("Vaihtolava0." + AXLE_COUNT, "KY");
                    BDPrint("Vaihtolava", workHourPrice + " " + pb.RateUnit);
                }
                else if(priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY")) {
                    workHourPrice = priceList.GetRate(ti.SelectedNamedPrice, "KY");
                    BDPrint("Muut tuntityöt", workHourPrice + " " + pb.RateUnit);
                }

                // Hourwork has no carry charge, so onPrice below stays zero.
                onRate = 0.0f;
            }
        }
        else {
            // Kiinteähintainen kuorma
            if((travType & 64) == 64) {
                // Fixed load: the rate per tonne times the cargo, so 8.5 €/t × 20 t gives 170.
                float tn = priceList.GetRate(ti.SelectedNamedPrice, "KY");

                pb.RateUnit = "€/t";

                pb.RateValue = cargoTn + " t";
                pb.TonnRate = tn + " €/t";
                pb.MassPart = tn * cargoTn;
                pb.CarryPart = 0.0f;

                BDPrint("KIINTEÄ", pb.TonnRate, pb.MassPart);
            }
            // Kilometritaksa ja avokuljetus
            else {
                String CarriageName = "Oma";

                // 3 is combined with own machine and 5 is combined with LMK. The value 7 falls to
                // the next branch, and combined alone (1) falls to distance pricing.
                if(travelModeBits == 3 || travelModeBits == 5) {
                    // The longer of the two trip times is billed.
                    carryTime = TimeSpan.FromSeconds(Math.max(ti.TripTimeS, ti.TripTimeM));

                    float mk = ti.te.totalKilometers;
                    float siirtoKm = ti.te.lastStopKilometers;

                    if((travType & 4) != 0) {
                        onRate = priceList.GetRate("YhdLMK", "KY");
                        CarriageName = "LMK";

                        if(ti.te.setIsErikoisAjo) {
                            onRate += priceList.GetRate("YhdLMKLisa", "KY");
                        }
                    }
                    else if((travType & 2) != 0) {
                        onRate = priceList.GetRate("YhdOma", "KY");
                    }
                    else {
                        onRate = 0;
                        CarriageName = "";
                    }

                    pb.RateUnit = "€/h";
                    pb.CarryHourPrice = onRate + " €/h";
                    pb.RateValue = carryTime.Hours() + "h " + carryTime.Minutes() + "min";

                    pb.MassPart = 0.0f;
                    pb.CarryPart = onRate * (float)carryTime.TotalHours();

                    BDPrint("AKS", pb.CarryPart);
                    BDPrint(" Lavetti", CarriageName);
                    BDPrint(" Aika", pb.RateValue);
                    BDPrint(" Taksa", pb.CarryHourPrice);

                    // Secondary work hours are billed at the same carry rate and added to
                    // CarryPart, so 90 €/h × 1.5 h adds 135.
                    pb.CarryHourPrice = onRate + " €/h";
                    pb.CarryHour2Price = onRate * (float)ti.WorkHours_secondary.TotalHours();
                    pb.CarryPart = pb.CarryPart + pb.CarryHour2Price;

                    if(pb.CarryHour2Price > 0) {
                        BDPrint("KSTT", pb.CarryHour2Price);
                        BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                        BDPrint(" Taksa", pb.CarryHourPrice);
                    }
                }
                else if((travType & 4) == 4 || (travType & 2) == 2) {
                    carryTime = TimeSpan.FromSeconds(ti.TripTimeS);

                    // LMK carry is always time-based. An own machine is time-based only when
                    // CarryTripIsTimeBased is set; otherwise it is priced by km plus time.
                    if(ti.CarryTripIsTimeBased || (travType & 4) != 0) {
                        if((travType & 4) != 0) {
                            onRate = priceList.GetRate("SiirtoajoLMK", "KY");
                            CarriageName = "LMK";

                            if(ti.te.setIsErikoisAjo) {
                                onRate += priceList.GetRate("YhdLMKLisa", "KY");
                            }
                        }
                        else if((travType & 2) != 0) {
                            onRate = priceList.GetRate("SiirtoajoOma", "KY");
                            CarriageName = "Oma";
                        }
                        else {
                            onRate = 0;
                            CarriageName = "";
                        }

                        pb.CarryHourPrice = onRate + " €/h";
                        pb.CarryKmPrice = pb.CarryHourPrice;

                        pb.RateUnit = "€/h";
                        pb.RateValue = carryTime.Hours() + "h " + carryTime.Minutes() + "min";
                        pb.MassPart = 0.0f;
                        pb.CarryPart = onRate * (float)carryTime.TotalHours();

                        BDPrint("SIIRTOAJO", pb.CarryPart);
                        BDPrint(" Lavetti", CarriageName);
                        BDPrint(" Taksa", pb.CarryHourPrice);
                        BDPrint(" Kesto", pb.RateValue);
                    }
                    else {
                        float km = ti.DistanceS;

                        // Yli 15km lavetilla ajo
                        String rateText = "€/km";
                        BDPrint("Yli 15km siirto", rateText);

                        float carryKmRate = priceList.GetRate("SiirtoajoOma_Km", "KY");

                        onRate = priceList.GetRate("SiirtoYli15km", "KY");

                        pb.CarryHourPrice = onRate + "€/h";
                        pb.CarryKmPrice = carryKmRate + "€/km";
                        pb.CarryKmPrice = pb.CarryHourPrice + " + " + pb.CarryKmPrice;

                        pb.RateUnit = "€/km";
                        pb.RateValue = ApeMath.round1dec(km) + " km";
                        // Price per km plus price per hour, so 1.2 €/km × 30 km + 60 €/h × 0.5 h
                        // gives 66.
                        pb.CarryPart = carryKmRate * km + carryTime.TotalHours() * onRate;
                        pb.MassPart = 0.0f;

                        BDPrint("SIIRTOAJO", pb.CarryPart);
                        BDPrint(" Lavetti", "Oma");
                        BDPrint(" Matka", pb.RateValue);
                        BDPrint(" Aika", carryTime.Hours() + "h" + carryTime.Minutes() + "min");
                        BDPrint(" Taksa", pb.CarryKmPrice);
                    }

                    // This overwrites the carry-hour text set in either branch above, so the shown
                    // rate always ends in " €/h".
                    pb.CarryHourPrice = onRate + " €/h";
                    pb.CarryHour2Price = onRate * (float)ti.WorkHours_secondary.TotalHours();
                    pb.CarryPart = pb.CarryPart + pb.CarryHour2Price;

                    if(pb.CarryHour2Price > 0) {
                        BDPrint("KSTT", pb.CarryHour2Price);
                        BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                        BDPrint(" Taksa", pb.CarryHourPrice);
                    }
                }
                else {
                    float distanceScale = 1.0f;
                    // Murskeajoalennus
                    if((travType & 32) != 0) {
                        // The discount is a fraction: 0.1 gives a scale of 0.9 and prints
                        // "-10.0%".
                        distanceScale = 1.0f - MURSKEAJO_ALENNUS;
                        BDPrint("MURSKE", (-MURSKEAJO_ALENNUS * 100) + "%");
                    }
                    if(!ti.HourworkOnly) {
                        // The distance is truncated before the rate lookup, so 23.9 km is priced
                        // as 23 km.
                        int distance = (int)ti.Distance;

                        pb.RateUnit = "€/km";
                        pb.RateValue = distance + " km";

                        float tonn = priceList.GetKmRate(distance, ti.VehicleType, "KY") * distanceScale;

                        pb.MassPart = tonn * cargoTn;
                        pb.TonnRate = tonn + " €/t";
                        pb.CarryPart = 0.0f;
                        pb.TransitExtra = 0.0f;

                        BDPrint("AU", pb.MassPart);
                        BDPrint(" Matka", distance + " km");
                        BDPrint(" Taksa", pb.TonnRate);
                        BDPrint(" Sektori", "KY");
                    }
                    // Tuntitaksa
                    else {
                        // Only the unit is set here. The charge comes from the WorkHours and
                        // WaitHours totals below.
                        pb.RateUnit = "€/h";

                        pb.RateValue = "TT";
                    }
                }
            }

            // Carry charges in this branch already sit in CarryPart. Zeroing onRate keeps onPrice
            // from counting them twice.
            onRate = 0.0f;
        }

        pb.WaitHourPrice = waitHourPrice + " €/h";
        pb.WorkHourPrice = workHourPrice + " €/h";

        // onPrice is non-zero only for bit 128 combined with bit 4 or bit 2. It is rounded to two
        // decimals.
        float onPrice = ApeMath.round2dec(onRate * (float)carryTime.TotalHours());

        pb.WaitingPrice = ti.WaitHours.TotalHours() * waitHourPrice;
        pb.HourworkPrice = ti.WorkHours.TotalHours() * workHourPrice;

        if(pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }
        if(pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }
        if(onPrice > 0) {
            BDPrint("KSTT", onPrice);
            BDPrint(" Kesto", carryTime.Hours() + "h" + carryTime.Minutes() + "min");
            BDPrint(" Taksa", onRate + " €/h");
        }

        // onPrice is folded in after the TT line is printed, so TT and KSTT appear as separate
        // lines in the breakdown.
        pb.HourworkPrice = pb.HourworkPrice + onPrice;
        // Secondary waiting uses the same wait rate and is added to WaitingPrice only when the
        // rounded value is positive.
        float waitedPrice = ApeMath.round2dec(ti.WaitHours_secondary.TotalHours() * waitHourPrice);
        if(waitedPrice > 0) {
            BDPrint("KS-ODOTUS", waitedPrice);
            BDPrint("  Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            BDPrint("  Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += waitedPrice;
        }

        BDPrint("--------------", "");
        // The total is read only after every part above has been added.
        BDPrint("YHTEENSÄ", pb.TotalPrice());
        // The text is copied out before BDStart() runs again.
        pb.FullBreakdown = bd.toString();
        BDStart();

        return pb;
    }
}
