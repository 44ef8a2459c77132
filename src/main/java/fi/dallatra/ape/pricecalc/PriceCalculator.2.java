package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

/**
 * Helper class to calculate transport prices from a price list.
 */
public class PriceCalculator {

    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    private float MURSKEAJO_ALENNUS;
    private int AXLE_COUNT;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;
    private boolean reCalculate;
    private PriceList priceList;
    private StringBuilder bd;

    public enum PricingMethod {Unused, Time, Distance}
    ;

    // Hinnan laskenta SJK-hinnaston mukaan
    private PriceBreakdown getPriceSjk(TransportInfo ti, PricingMethod pm, boolean applyDiscounts) throws Exception {

        // Every calculation needs a loaded price list.
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown pb = new PriceBreakdown();

        // The two cargo values are divided by 1000, from kilograms to tonnes.
        float cargoTons = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", ti.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);

        // Loads of 0.1 t or less skip the minimum. Larger loads are raised to the guaranteed
        // tonnage. Example: 3.2 t with an 8 t minimum is charged as 8 t.
        if (cargoTons > 0.1f) {

            BDPrint("Kuorma t", cargoTons);

            if (ti.VehicleType == 2) {
                cargoTons = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoTons);
                BDPrint("Takuu t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                cargoTons = Math.max(MIN_CARGO_LOAD_T, cargoTons);
                BDPrint("Takuu t", MIN_CARGO_LOAD_T);
            }
        }

        float waitHourRate, hourRate;
        waitHourRate = priceList.GetTimeRate("WaitTime", ti.VehicleType, "KY");
        hourRate = priceList.GetTimeRate("WorkTime", ti.VehicleType, "KY");

        if (ti.VehicleType == 0) {
            String rateName = "WorkTime0." + AXLE_COUNT;
            // Type 0 prefers the axle-specific rate, for example "WorkTime0.3", and falls back to
            // the type rate.
            hourRate = priceList.optGetRate(rateName, "KY", hourRate);
            rateName = "WaitTime0." + AXLE_COUNT;
            waitHourRate = priceList.optGetRate(rateName, "KY", waitHourRate);

            // A carry run of type 0 waits at the type 2 wait rate.
            if ((ti.TravelType & 4) != 0)
                waitHourRate = priceList.GetTimeRate("WaitTime", 2, "KY");
        }

        // Hinnan (maksun) laskeminen.


        // 1. Kuljetus
        // 1.1 au
        int tt_carry = ti.TravelType & 4;
        int tt_containerCarry = ti.TravelType & 2;
        int tt_wholeVehicleCarry = ti.TravelType & 1;

        // Hinnoitellaanko kuorma tonneina (ei tunti- eikä kilometriajo)
        boolean cargoPriced = true;

        if ((ti.TravelType & 0x80) != 0) {

            // This mutates the caller's TransportInfo. reCalculate must be set on repeated runs,
            // or the trip time is added to WorkHours again.
            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            pb.RateUnit = "€/h";
            pb.RateValue = ti.WorkHours.toStringDisplay();

            BDPrint("TUNTITYÖAJO", pb.RateValue);

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY")) {
                hourRate = priceList.GetRate(ti.SelectedNamedPrice, "KY");
                BDPrint(" Muut siirtotyöt", hourRate + " " + pb.RateUnit);
            }
            cargoPriced = false;
        }
        else if ((ti.TravelType & 0x100) != 0)
        {

            float distance = ti.te.totalKilometers - ti.te.lastStopKilometers;

            // Jos uusi hinta on olemassa.
            float kmRate;
            // A named price overrides the type-based km rate. A missing rate gives a price of 0,
            // not an error.
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY"))
                kmRate = priceList.GetRate(ti.SelectedNamedPrice, "KY");
            else {
                if (ti.VehicleType == 0) {

                    if (priceList.NamedPriceExists("kmAjo0." + AXLE_COUNT, "KY")) {
                        String hinnastoSelite = "kmAjo0." + AXLE_COUNT;
                        kmRate = priceList.GetRate(hinnastoSelite, "KY");
                    } else kmRate = 0;
                } else if (ti.VehicleType == 2) {

                    // Tällä rivillä varaudutaan tilanteeseen että hintaa ei määritelty.
                    if (priceList.NamedPriceExists("kmAjo2", "KY"))
                        kmRate = priceList.GetRate("kmAjo2", "KY");
                    else kmRate = 0;
                } else kmRate = 0;
            }

            pb.RateUnit = "€/km";
            pb.RateValue = distance + " km";
            // Only the km driven since the last stop are charged.
            pb.MassPart = distance * kmRate;
            pb.TonnRate = kmRate + " €/km";
            pb.CarryPart = 0;


            BDPrint("KILOMETRIAJO", pb.MassPart);
            BDPrint(" Matka", pb.RateValue);
            BDPrint(" Taksa", pb.TonnRate);

            cargoPriced = false;

        } else if ((ti.TravelType & 0x40) != 0) {

            // Kiinteä tonnihinta
            float fixedTonRate = priceList.GetRate(ti.SelectedNamedPrice, "KY");

            pb.RateUnit = "€/t";
            pb.RateValue = cargoTons + " t";
            pb.TonnRate = fixedTonRate + " €/t";
            pb.MassPart = fixedTonRate * cargoTons;
            pb.CarryPart = 0;

            BDPrint("KIINTEÄ", pb.TonnRate, pb.MassPart);

        } else if ((tt_carry != 0 || tt_containerCarry != 0) && applyDiscounts) {

            int ks_yhdistelmaPudotukset = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;

            int ks_yks_lahiSiirtoja = 0;

            // The distance is rounded to whole km. The last stop is subtracted only from 15 km up.
            // Example: a total of 42.6 and a stop at 20.4 give 43 − 20 = 23. A stop at 10.0 gives
            // 43.
            float Tpitka = Math.round(ti.te.totalKilometers); // Siirron etäisyys (km)

            // Väli otetaan huomioon vain kun (edellisen jälkeinen) paaajo
            // oli vahintaan 15 km.
            if (ti.te.lastStopKilometers >= 15)
                Tpitka -= (float) Math.round(ti.te.lastStopKilometers);

            int siirtojakaukopakuja = 0; // Sisäinen muuttuja

            // Ensimmäinen pudotus hinnoitellaan perussiirtona, loput lisäsiirtoina.
            if (!ti.ChargedKSContract) {
                // Only the first drop is a base transfer and the rest are extra drops. Example: 3
                // drops give 1 base and 2 extra. 0 drops give 0 and 0. When ChargedKSContract is
                // set, the base count stays 0 and every drop is charged at the extra rate.
                siirtojakaukopakuja = ks_yhdistelmaPudotukset - 1;
                siirtojakaukopakuja = Math.max(siirtojakaukopakuja, 0);
                ks_yks_lahiSiirtoja = ks_yhdistelmaPudotukset - siirtojakaukopakuja;
                ks_yks_lahiSiirtoja = Math.max(ks_yks_lahiSiirtoja, 0);
                ks_yhdistelmaPudotukset = siirtojakaukopakuja;
            }

            // Yhdistelmäsiirto
            if (tt_wholeVehicleCarry != 0) {
                float rate_kasetti1 = priceList.GetRate("yhdLisa", "KY"),
                        rate_kasetti2 = priceList.GetRate("yhdSiirto", "KY");

                pb.CarryPart = ks_yhdistelmaPudotukset * rate_kasetti1;
                pb.CarryPart += ks_yks_lahiSiirtoja * rate_kasetti2;

                BDPrint("YHDISTELMÄSIIRTO", pb.CarryPart);
                BDPrint(ks_yks_lahiSiirtoja, "kpl", ks_yks_lahiSiirtoja * rate_kasetti2);
                BDPrint("+", ks_yhdistelmaPudotukset, "kpl", ks_yhdistelmaPudotukset * rate_kasetti1);

            } else if (ti.te.totalKilometers < 15) {

                // Lähisiirto
                float rate_kasetti1 = priceList.GetRate("siirtoLahiLisa", "KY");
                float rate_kasetti2 = priceList.GetRate("siirtoLahi", "KY");

                pb.CarryPart = ks_yhdistelmaPudotukset * rate_kasetti1;
                pb.CarryPart += ks_yks_lahiSiirtoja * rate_kasetti2;

                BDPrint("LÄHISIIRTO", pb.CarryPart);
                BDPrint(ks_yks_lahiSiirtoja, "kpl", ks_yks_lahiSiirtoja * rate_kasetti2);
                BDPrint("+", ks_yhdistelmaPudotukset, "kpl", ks_yhdistelmaPudotukset * rate_kasetti1);

            } else if (ti.te.totalKilometers >= 15) {

                String erikoisAuTyyppi = "";
                float kaukoRate = 0, kaukoLisaRate = 0, kaukoKm = 0, kaukoKmRate = 0;

                // Kaukosiirto
                // Paalaustapa
                if (tt_containerCarry == 0) {
                    erikoisAuTyyppi = "+VAUNU";
                    kaukoLisaRate = priceList.GetRate("siirtoKaukoVaunuLisa", "KY");
                    kaukoRate = priceList.GetRate("siirtoKaukoVaunu", "KY");
                    kaukoKmRate = priceList.GetRate("siirtoKaukoVaunuKm", "KY");
                    kaukoKm = Tpitka * kaukoKmRate;
                } else {
                    kaukoLisaRate = priceList.GetRate("siirtoKaukoLisa", "KY");
                    kaukoRate = priceList.GetRate("siirtoKauko", "KY");

                    if (ti.te.setSiirtoSubType == 2) {
                        kaukoKmRate = priceList.GetRate("siirtoKaukoKm2", "KY");
                        BDPrint("ERIKOISAJO", kaukoKmRate + "€/km");

                    } else kaukoKmRate = priceList.GetRate("siirtoKaukoKm", "KY");

                    kaukoKm = Tpitka * kaukoKmRate;

                }

                pb.CarryPart = ks_yhdistelmaPudotukset * kaukoLisaRate;
                pb.CarryPart += ks_yks_lahiSiirtoja * kaukoRate;
                // This term equals kaukoKm. It is recomputed here, so the breakdown line and the
                // total use the same product.
                pb.CarryPart += Tpitka * kaukoKmRate;

                BDPrint("KAUKOSIIRTO", erikoisAuTyyppi, pb.CarryPart);
                BDPrint(ks_yks_lahiSiirtoja, "kpl", ks_yks_lahiSiirtoja * kaukoRate);
                BDPrint("+", ks_yhdistelmaPudotukset, "kpl", ks_yhdistelmaPudotukset * kaukoLisaRate);
                BDPrint(Tpitka, "km", kaukoKm);
                BDPrint("  €/km", kaukoKmRate);

            }

        }


        // 2. Ajo ilman siirtoa
        if (tt_wholeVehicleCarry == 1) {
            if (tt_carry == 0 && tt_containerCarry == 0) {
                if (cargoPriced) {

                    // Kuorman vahennys:
                    float cargReduction = 1;

                    int kmRateDistance = (int) ti.te.totalKilometers;
                    if ((ti.TravelType & 0x20) != 0) {
                        // A crushed-stone run uses the full odometer distance with a reduced rate.
                        // A return load halves the rate and uses only the km since the last stop.
                        cargReduction = 1 - MURSKEAJO_ALENNUS;
                        BDPrint("MURSKE x", cargReduction);
                    } else if ((ti.TravelType & 8) != 0) {
                        cargReduction = 0.5f;
                        kmRateDistance = (int) (ti.te.totalKilometers - ti.te.lastStopKilometers);
                        BDPrint("PALUUKUORMA x", cargReduction);
                    }

                    if (!ti.HourworkOnly) {

                        pb.RateUnit = "€/km";
                        pb.RateValue = "€/t";

                        float tonKmRate = priceList.GetKmRate(kmRateDistance, ti.VehicleType, "KY") * cargReduction;

                        // The discount is added to the per-tonne rate as stored, before
                        // multiplying by the tonnes.
                        if (ti.te.euroTonDiscount != 0) {
                            tonKmRate += ti.te.euroTonDiscount;
                            BDPrint("AU-ale", ti.te.euroTonDiscount + " €/t");
                        }

                        pb.MassPart = tonKmRate * cargoTons;
                        pb.TonnRate = tonKmRate + " €/t";

                        BDPrint("AU", pb.MassPart);
                        BDPrint(" Matka", kmRateDistance + " km");
                        BDPrint(" Taksa", pb.TonnRate);
                        BDPrint(" Sektori", "KY");

                    } else {
                        pb.RateUnit = "€/h";
                        pb.RateValue = "TT";
                    }
                }
            } else if (!reCalculate) {
                // Sisäkkäisten kuljetusten laskujaksonsisäinen laskenta:
                ti.WorkHours_secondary = ti.WorkHours_secondary.Add(TimeSpan.FromSeconds(Math.max(ti.TripTimeS, ti.TripTimeM)));
            }
        }


        float hourrateKS = priceList.GetRate("WorkTime2", "KY");


        // Veloitetejen kokoamiskerros
        pb.WaitHourPrice = waitHourRate + " €/h";
        pb.WorkHourPrice = hourRate + " €/h";
        pb.CarryHourPrice = hourrateKS + " €/h";

        pb.WaitingPrice = ti.WaitHours.TotalHours() * waitHourRate;
        pb.HourworkPrice = ti.WorkHours.TotalHours() * hourRate;
        pb.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * hourrateKS;


        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }

        if (pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }

        if (pb.CarryHour2Price > 0) {
            BDPrint("KSTT", pb.CarryHour2Price);
            BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", pb.CarryHourPrice);
            // With discounts, secondary carry hours count toward CarryPart, otherwise toward
            // MassPart.
            if (applyDiscounts)
                pb.CarryPart += pb.CarryHour2Price;
            else pb.MassPart += pb.CarryHour2Price;
        }

        // KS waiting uses the ordinary wait rate and is added into WaitingPrice.
        float ksSeisontaToimittajalisa = ti.WaitHours_secondary.TotalHours() * waitHourRate;
        if (ksSeisontaToimittajalisa > 0) {
            BDPrint("KS-ODOTUS", ksSeisontaToimittajalisa);
            BDPrint("  Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            BDPrint("  Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += ksSeisontaToimittajalisa;
        }

        BDPrint("--------------", "");
        BDPrint("YHT", pb.TotalPrice());

        // The text is captured before BDStart() runs again for the next calculation.
        pb.FullBreakdown = bd.toString();
        BDStart();

        return pb;
    }

    private PriceBreakdown getPriceTku(TransportInfo ti, PricingMethod pm, boolean applyDiscounts) throws Exception {

        // This overwrites the field on every call. Later SJK calculations on this instance then
        // also use 0.25, so crushed-stone rates become 0.75 × the km rate.
        MURSKEAJO_ALENNUS = 0.25f;
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown pb = new PriceBreakdown();

        float cargoTons = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        // Basic Info
        BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", ti.VehicleType);

        if (cargoTons > 0.1f) {
            BDPrint("Kuorma t", String.valueOf(cargoTons));
            if (ti.VehicleType == 2) {
                cargoTons = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoTons);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                cargoTons = Math.max(MIN_CARGO_LOAD_T, cargoTons);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_T);
            }
        }

        // Hourrates
        float waitHourRate, carryHourRate, hourRate;
        waitHourRate = priceList.GetTimeRate("WaitTime", ti.VehicleType, "KY");
        hourRate = priceList.GetTimeRate("WorkTime", ti.VehicleType, "KY");
        carryHourRate = 0; // Will be reset later if needed
        // TKU
        if (ti.VehicleType == 0) {
            // If GetRate throws for a missing axle-specific rate, the type-based rate read above
            // is kept.
            try {
                String rateName = "WorkTime0." + AXLE_COUNT;
                hourRate = priceList.GetRate(rateName, "KY");
            } catch (Exception e) {
                // Do not worry even if not there
            }

            try {
                String rateName = "WaitTime0." + AXLE_COUNT;
                waitHourRate = priceList.GetRate(rateName, "KY");
            } catch (Exception e) {
                // Do not worry even if not there
            }
        }

        // Calculate transports:

        // 1. Kuljetus
        // 1.1 au

        // Transport travel type bits
        int tt_carry = ti.TravelType & 4;
        int tt_containerCarry = ti.TravelType & 2;
        int tt_wholeVehicleCarry = ti.TravelType & 1;

        // This is the sum of the bits. 3 means whole vehicle plus container, and 5 means whole
        // vehicle plus carry.
        int tt_calculated_transports = tt_carry + tt_containerCarry + tt_wholeVehicleCarry;

        if ((ti.TravelType & 0x80) == 128) {
            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            pb.RateUnit = "€/h";
            pb.RateValue = ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min";

            BDPrint("TUNTITYÖAJO", pb.RateValue);

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY")) {

                hourRate = priceList.GetRate(ti.SelectedNamedPrice, "KY");
                BDPrint(" Muut siirtotyöt", hourRate + " " + pb.RateUnit);

            }

        } else if ((ti.TravelType & 0x40) == 64) {

            // Unlike the SJK calculation, a missing named price is an error here.
            if (!priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY"))
                throw new PresetNotFoundException("SelectedNamedPrice " + ti.SelectedNamedPrice + " not found");

            float kmRate = priceList.GetRate(ti.SelectedNamedPrice, "KY");

            pb.RateUnit = "€/t";
            pb.RateValue = cargoTons + " t";
            pb.TonnRate = kmRate + " €/t";
            pb.MassPart = kmRate * cargoTons;
            pb.CarryPart = 0;


            BDPrint("KIINTEÄ", pb.TonnRate, pb.MassPart);

        } else if (tt_carry == 4 || tt_containerCarry == 2 || tt_calculated_transports == 3 || tt_calculated_transports == 5) {
            // Carrys
            if (ti.CarryTripIsTimeBased) {
                float hourlyRate = 0;
                // Time-based carries charge the longer of TripTimeM and TripTimeS.
                TimeSpan timeSpan = TimeSpan.FromSeconds(Math.max(ti.TripTimeM, ti.TripTimeS));

                if ((ti.TravelType & 4) != 0)
                    hourlyRate = priceList.GetRate("SiirtoajoLMK", "KY");
                else if ((ti.TravelType & 2) != 0)
                    hourlyRate = priceList.GetRate("SiirtoajoOma", "KY");


                pb.CarryHourPrice = hourlyRate + " €/h";
                pb.RateUnit = "€/h";
                pb.RateValue = timeSpan.Hours() + "h " + timeSpan.Minutes() + "min";

                pb.CarryPart = hourlyRate * timeSpan.TotalHours();
                pb.MassPart = 0;

                BDPrint("SIIRTOAJO", pb.CarryPart);
                BDPrint(" Kesto", pb.RateValue);
                BDPrint(" Taksa", pb.CarryHourPrice);
                BDPrint(" H-per", pb.RateUnit);

            } else {
                float kmDistance = ti.te.totalKilometers - ti.te.lastStopKilometers;
                float kmRate = 0;

                if ((ti.TravelType & 4) != 0)
                    kmRate = priceList.GetRate("SiirtoajoLMK_Km", "KY");
                else if ((ti.TravelType & 2) != 0)
                    kmRate = priceList.GetRate("SiirtoajoOma_Km", "KY");

                pb.CarryKmPrice = kmRate + " €/km";
                pb.RateUnit = "€/km";
                pb.RateValue = kmDistance + " km";
                pb.CarryPart = kmRate * kmDistance;
                pb.MassPart = 0;

                BDPrint("SIIRTOAJO", pb.CarryPart);
                BDPrint(" Matka", pb.RateValue);
                BDPrint(" Taksa", pb.CarryKmPrice);
                BDPrint(" H-per", pb.RateUnit);

            }


            float carryHourlyRate = 0;
            if ((ti.TravelType & 4) != 0)
                carryHourlyRate = priceList.GetRate("SiirtoajoLMK", "KY");
            else if ((ti.TravelType & 2) != 0)
                carryHourlyRate = priceList.GetRate("SiirtoajoOma", "KY");

            carryHourRate = carryHourlyRate;
            pb.CarryHourPrice = carryHourlyRate + " €/h";
            // Secondary hours are priced at the carry hourly rate and included in CarryPart.
            pb.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * carryHourlyRate;
            pb.CarryPart += pb.CarryHour2Price; // Update also mother object
            if (pb.CarryHour2Price > 0) {
                BDPrint("KSTT", pb.CarryHour2Price);
                BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                BDPrint(" Taksa", pb.CarryHourPrice);
            }


        } else {
            // Handle Ku costs

            float kmRateDistance = 1;
            if ((ti.TravelType & 0x20) != 0) {
                kmRateDistance = 1 - MURSKEAJO_ALENNUS;
                BDPrint("MURSKE", (-MURSKEAJO_ALENNUS * 100) + "%");
            }



            if (!ti.HourworkOnly) {

                // This branch uses ti.Distance, not the odometer difference used elsewhere.
                int cargoAdjDistance = (int) ti.Distance;

                pb.RateUnit = "€/km";
                pb.RateValue = cargoAdjDistance + " km";

                float tonKmRate = priceList.GetKmRate(cargoAdjDistance, ti.VehicleType, "KY") * kmRateDistance;
                pb.MassPart = cargoTons * tonKmRate;
                pb.TonnRate = tonKmRate + " €/t";

                pb.CarryPart = 0;
                pb.TransitExtra = 0;

                BDPrint("AU", pb.MassPart);
                BDPrint(" Matka", cargoAdjDistance + " km");
                BDPrint(" Taksa", pb.TonnRate);
                BDPrint(" Sektori", "KY");

            } else {
                pb.RateUnit = "€/h";
                pb.RateValue = "TT";
            }
        }
        // Calculate followings as ordinary

        pb.WaitHourPrice = waitHourRate + " €/h";
        pb.WorkHourPrice = hourRate + " €/h";

        pb.WaitingPrice = ti.WaitHours.TotalHours() * waitHourRate;
        pb.HourworkPrice = ti.WorkHours.TotalHours() * hourRate;


        if (pb.WaitingPrice > 0) {
            BDPrint("ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
        }

        if (pb.HourworkPrice > 0) {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto", ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint(" Taksa", pb.WorkHourPrice);
        }

        // KS waiting: carry hour rate minus 15 €/h
        float ksSeisontaToimittajalisa = 0;
        // KS waiting is paid at the carry hour rate minus 15 €/h. Example: a 60 €/h rate and 2 h
        // give 45 × 2 = 90. Outside the carry branch carryHourRate stays 0, so diffPrice is −15,
        // the result is negative and nothing is added.
        float diffPrice = carryHourRate - 15;
        ksSeisontaToimittajalisa = ApeMath.round2dec(ti.WaitHours_secondary.TotalHours() * diffPrice);

        if (ksSeisontaToimittajalisa > 0) {
            BDPrint("KS-ODOTUS", ksSeisontaToimittajalisa);
            BDPrint("  Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            BDPrint("  Taksa", diffPrice + " €/h");
            pb.WaitingPrice += ksSeisontaToimittajalisa;
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;

    }

}
