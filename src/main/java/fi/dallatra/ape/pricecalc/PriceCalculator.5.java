package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds regional price breakdowns. Each result carries both the price parts and a printable
 * row-by-row text breakdown.
 */
public class PriceCalculator
{
    /**
     * Only hours and minutes are shown in breakdowns, so the date part of a time is dropped.
     */
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");
    private int AXLE_COUNT;
    private float MIN_CARGO_LOAD_T;
    private float MIN_CARGO_LOAD_KASETTI_T;
    private boolean reCalculate;
    private PriceList priceList;
    /**
     * This shared builder collects the breakdown rows between BDStart calls.
     */
    private StringBuilder bd;

    public static enum PricingMethod {
        Unused,
        Time,
        Distance
    }

    /**
     * Create price breakdown for Lahti
     *
     * @param ti                    data to create breakdown from
     *
     * @param isReCalculate         when set, the distance based part is skipped
     *
     * @param travelTypePrefix      contract type, modifies some of the rates
     *
     * @return price breakdown object
     * @throws Exception
     */
    private PriceBreakdown getPriceLahti(TransportInfo ti, PricingMethod pm ,boolean isReCalculate, String travelTypePrefix) throws Exception
    {
        BDStart();
        float rateMin, rateHr, rateT;

        PriceBreakdown pb = new PriceBreakdown();
        // Cargo axle loads are in kilograms and are summed, then converted to tonnes, e.g. 12500 +
        // 8000 kg gives 20.5 t. All €/t rates below are multiplied by this value.
        float cargoT = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint( "Väli", (int)ti.te.lastStopKilometers + " - " + (int)ti.te.totalKilometers);
        BDPrint( "Aika" ,  SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime) );
        BDPrint( "Auto" , ti.VehicleType) ;
        BDPrint( "Sopimus" ,  travelTypePrefix);
        BDPrint( "Akselit" ,AXLE_COUNT );
		if( cargoT > 0.1f )
			BDPrint( "Kuorma t" ,cargoT);

        rateMin = priceList.GetTimeRate("WaitTime", ti.VehicleType, "KY");
        rateHr = priceList.GetTimeRate("WorkTime", ti.VehicleType, "KY");

        // Axle count specific hour rate, named "WorkTime0.<axles>" in the price list
        if (ti.VehicleType == 0)
        {
            // For example, with 4 axles the looked-up name is "WorkTime0.4". If that name is
            // absent, the vehicle type rate stays in use.
            String konePrice = "WorkTime0." + AXLE_COUNT;

            if (  priceList.NamedPriceExists(konePrice, "KY"))
            {
                rateHr = priceList.GetRate(konePrice,"KY");
            }
        }

        // Contract specific rates; rateHr2 is the hour rate of the transfer drive
        float rateHr2;
        switch (travelTypePrefix)
        {
            case "TT" :
                BDPrint("Tuntiauto" ,rateHr + " €/h" );
                rateHr2 = 0;
                break;
            case "LTi":
                if (ti.VehicleType == 2)
                    rateHr = priceList.GetRate("LTiWorkTime2", "KY");
                rateHr2 = priceList.GetRate("LTiSiirtoHour", "KY");
                break;
            case "KTi":
                rateMin = priceList.GetRate("KTiWaitTime", "KY");
                // Under "KTi" the work hour rate and the transfer hour rate are the same price.
                rateHr = rateHr2 = priceList.GetRate("KTiSiirtoHour","KY");
                break;
            default:
                rateHr2 = 0;
                break;
        }

        // Set when the tonnage/distance based part is to be priced
        boolean priceByDistance;

        // Bit 0x80 marks hour work. Without it the trip is a transfer (bits 4 or 2), a fixed-price
        // trip (0x40) or a plain tonnage trip.
        if ((ti.TravelType & 0x80) != 0x80)
        {
            // Siirtoajot
            if ((ti.TravelType & 4) != 0 || (ti.TravelType & 2) != 0)
            {
                TimeSpan tsTripS = TimeSpan.FromSeconds(ti.TripTimeS);

                pb.CarryHourPrice = rateHr2 + " €/h";
                pb.RateUnit = "€/h";
                pb.RateValue = tsTripS.Hours() + "h " + tsTripS.Minutes() + "min";
                // rateHr2 stays 0 for the "TT" and default contracts, so the transfer and
                // secondary work parts are nonzero only for "LTi" and "KTi".
                pb.CarryPart = tsTripS.TotalHours() * rateHr2;

                BDPrint( "SIIRTOAJO", pb.CarryPart);
                BDPrint( " Taksa", pb.CarryHourPrice);
                BDPrint(" Aika", pb.RateValue);

                // Secondary work hours are priced with the transfer hour rate
                tsTripS = ti.WorkHours_secondary;
                pb.RateValue = tsTripS.Hours() + "h " + tsTripS.Minutes() + "min";

                float price = rateHr2 * tsTripS.TotalHours();
                pb.CarryPart += price;

                BDPrint( "KSTT", ApeMath.round2dec(price));
                BDPrint( " Taksa", pb.CarryHourPrice);
                BDPrint( " Aika",  pb.RateValue);
                // Transfers still get the tonnage part below, unless isReCalculate is set.
                priceByDistance = true;
            }
            else if ((ti.TravelType & 0x40) != 0)  //kiinteähintainen
            {
                rateT = priceList.GetRate(ti.SelectedNamedPrice, "KY");
                pb.RateUnit = "€/t";
                pb.RateValue = cargoT + " t";
                pb.TonnRate = rateT + " €/t";
                pb.MassPart = rateT * cargoT;
                // A fixed-price trip has no carry part and skips the distance pricing.
                pb.CarryPart = 0;

                BDPrint("KIINTEÄ" ,pb.MassPart);
                BDPrint(" Taksa",pb.TonnRate);
                priceByDistance = false;
            }
            else
            {
                priceByDistance = true;
            }
        }
        else
        {
            // Hour work
            pb.RateUnit = "€/h";

            // This adds TripTimeM to ti.WorkHours in place, so every call without the reCalculate
            // field set adds the trip time again. The check is on the field, not on the
            // isReCalculate parameter.
            if (!reCalculate)
                ti.WorkHours= ti.WorkHours.Add( TimeSpan.FromSeconds(ti.TripTimeM));

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY"))
            {
                rateHr = priceList.GetRate(ti.SelectedNamedPrice, "KY");
                BDPrint("Muu ajo",  rateHr + " " + pb.RateUnit);
            }
            priceByDistance = false;
        }

        if (priceByDistance && !isReCalculate)
        {
            // Bit 8 is the return leg, priced in sector "KY" at half the km rate.
            int ramp = ti.TravelType & 8;
            String rowTitle = "MU";
            String sector;
            float rateFactor;

            if (ramp != 0 )
            {
                rowTitle = "PALUUK -50%";
                sector = "KY";
                rateFactor = 0.5f;
            }
            else
            {
                // Bit 0x20 switches the km rate to sector "MU". The row title then keeps its
                // initial "MU".
                if ((ti.TravelType & 0x20) != 0)
                {
                    BDPrint("MURSKE", "");
                    sector = "MU";
                }
                else
                {
                    rowTitle = "AU";
                    sector = "KY";
                }
                rateFactor = 1f;
            }

            if (!ti.HourworkOnly)
            {
                int iDist = (int)(ti.Distance);

                pb.RateUnit = "€/km";
                pb.RateValue = iDist + " km";

                // The km rate is per tonne. For example, 20.5 t at 3.00 €/t gives a MassPart of
                // 61.5.
                rateT = priceList.GetKmRate(iDist, ti.VehicleType,sector) * rateFactor;
                pb.MassPart = cargoT * rateT;
                pb.TonnRate = rateT + " €/t" ;

                if (pb.MassPart > 0)
                {
                    BDPrint(rowTitle, pb.MassPart);
                    BDPrint(" Matka", iDist + " km" );
                    BDPrint(" Taksa", pb.TonnRate);
                }
            }
        }

        TimeSpan tsODOTUS = ti.WaitHours;
        pb.WaitHourPrice = rateMin + " €/h";
        pb.WorkHourPrice = rateHr + " €/h";
        pb.WaitingPrice = tsODOTUS.TotalHours() * rateMin;
        pb.HourworkPrice = ti.WorkHours.TotalHours() * rateHr;

        if (pb.WaitingPrice > 0)
        {
            BDPrint( "ODOTUS", pb.WaitingPrice);
            BDPrint(" Kesto", tsODOTUS.Hours() + "h" + tsODOTUS.Minutes() + "min");
            BDPrint(" Taksa" ,  pb.WaitHourPrice);
        }

        if (pb.HourworkPrice > 0)
        {
            BDPrint("TT", pb.HourworkPrice);
            BDPrint(" Kesto",  ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint(" Taksa" ,  pb.WorkHourPrice);
        }

		// Secondary waiting is rounded to two decimals before it joins WaitingPrice. The main
		// waiting price is not rounded.
		float price3 = ApeMath.round2dec(ti.WaitHours_secondary.TotalHours() * rateMin);

		if (price3 > 0f)
        {
            BDPrint("KS-ODOTUS", price3);
            BDPrint(" Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += price3;
        }

		BDPrint("--------------","");
        BDPrint( "YHTEENSÄ", pb.TotalPrice());

        // The breakdown text is copied out before BDStart clears the shared builder. Calls on one
        // instance must not overlap, or their rows would mix.
        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * Price breakdown for Joensuu billing
     */
    private PriceBreakdown getPriceJoensuu(TransportInfo ti, PricingMethod pm, boolean isReCalculate) throws Exception
    {
        // Unlike getPriceLahti, this method refuses to run without a loaded price list.
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        float rateMin, rateHr, rateT;
        PriceBreakdown pb = new PriceBreakdown();

        float cargoT = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint( "Kok m.",  (int)ti.te.totalKilometers + " km");
        // The end of the time span is the current clock time, not ti.EndTime.
        BDPrint(  "Aika",  SDF_TIME.format(ti.te.lastStopTime) + "-" + SDF_TIME.format(new Date()) );
        BDPrint( "Auto",  getCTT(ti.VehicleType));

        // The guaranteed minimum applies only when there is real cargo, so an empty trip stays at
        // 0 t. For example, 8 t with a 12 t minimum is priced as 12 t.
        if (cargoT > 0.1f)
        {
            // Cargo is priced at least with the guaranteed minimum load
            BDPrint( "Kuorma",  cargoT + " tn");
            if (ti.VehicleType == 2)
            {
                cargoT = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoT);
                BDPrint( "Takuu",  MIN_CARGO_LOAD_KASETTI_T + " tn");
            }
            else
            {
                cargoT = Math.max(MIN_CARGO_LOAD_T, cargoT);
                BDPrint( "Takuu",  MIN_CARGO_LOAD_T + " tn");
            }
        }

        //ajoneuvotyypistä riippuvat hinnat
        rateMin = priceList.GetTimeRate("WaitTime", ti.VehicleType, "KY");
        rateHr = priceList.GetTimeRate("WorkTime", ti.VehicleType, "KY");

        // Axle count specific hour rate
        if (ti.VehicleType == 0)
        {
            String percalePrice = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(percalePrice, "KY"))
            {
                rateHr = priceList.GetRate(percalePrice,"KY");
                BDPrint( "Akselit" , AXLE_COUNT);
            }
        }
        else if (ti.VehicleType == 2)
        {
            String SLPrice = "WorkTime2." + AXLE_COUNT;
            if (priceList.NamedPriceExists(SLPrice, "KY"))
            {
                rateHr = priceList.GetRate(SLPrice,"KY");
                BDPrint( "Akselit" ,  AXLE_COUNT);
            }
        }

        int lavetti = ti.TravelType & 4;
        int nuppi = ti.TravelType & 2;
        // routeOptions combines bits 4, 2 and 1. The value 3 (nuppi plus bit 1) or 5 (lavetti plus
        // bit 1) means a combined drive. Other values with bit 4 or 2 fall to the plain transfer
        // branch.
        int routeOptions = lavetti + nuppi + (ti.TravelType & 1);

        // Hour rate used for the hour work part
        float workRate;
        if ((ti.TravelType & 0x80) == 0x80)
        {
            pb.RateUnit = "€/h";
            if (!reCalculate)
                ti.WorkHours= ti.WorkHours.Add( TimeSpan.FromSeconds(ti.TripTimeM));

            workRate = rateHr;
            if (routeOptions == 3 || routeOptions == 5)
            {
                workRate = priceList.GetRate("SiirtoajoLavetti", "KY");
            }
            // A named price overrides both the vehicle rate and the lavetti rate. It also replaces
            // rateHr, which feeds the requested extra hour work line.
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY"))
            {
                workRate = priceList.GetRate(ti.SelectedNamedPrice, "KY");
                BDPrint("Muut tuntityöt", workRate + " " + pb.RateUnit);
                rateHr = workRate;
            }
        }
        else  {

            // Siirtoajot =================================================
            if (routeOptions == 3 || routeOptions == 5) // Combined drive, priced by distance and time
            {
                // The longer of the two trip times is charged.
                TimeSpan tsTripS = TimeSpan.FromSeconds(Math.max(ti.TripTimeS, ti.TripTimeM));
                // This holds the kilometres driven since the last stop, e.g. 152.4 − 130.0 = 22.4
                // km.
                float firstTransferMinutes = ti.te.totalKilometers - ti.te.lastStopKilometers;

                float carryHr = priceList.GetRate("SiirtoajoLavetti_25", "KY");
                float km = priceList.GetRate("SiirtoajoLavetti_km", "KY");
                float rate2hr = priceList.GetRate("SiirtoajoLavetti", "KY");

                pb.CarryHourPrice = carryHr + "€/h";
                pb.CarryKmPrice = km + "€/km";
                pb.WorkHourPrice = rate2hr + "€/h";
                // CarryKmPrice is overwritten with the combined "hour + km" text shown in the
                // breakdown.
                pb.CarryKmPrice = pb.CarryHourPrice + " + " + pb.CarryKmPrice;

                pb.RateUnit = "€/km";
                pb.RateValue = ApeMath.round1dec(firstTransferMinutes) + " km";
                // For example, 22.4 km × 2.00 €/km + 1.5 h × 80 €/h gives 44.8 + 120 = 164.8.
                pb.CarryPart = km * firstTransferMinutes + carryHr * tsTripS.TotalHours();
                pb.MassPart = 0;

                BDPrint("YHDISTELMÄAJO", pb.CarryPart);
                BDPrint(" Matka", pb.RateValue);
                BDPrint(" Aika ", tsTripS.Hours() + "h" + tsTripS.Minutes() + "min");
                BDPrint(" Taksa", pb.CarryKmPrice);

                // Secondary work hours with the lavetti hour rate
                pb.CarryHourPrice = rate2hr + " €/h";
                pb.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * rate2hr;
                pb.CarryPart += pb.CarryHour2Price;
                if (pb.CarryHour2Price > 0)
                {
                    BDPrint("KSTT", pb.CarryHour2Price);
                    BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                    BDPrint(" Taksa", pb.CarryHourPrice);
                }
            }

            else if (lavetti == 4 || nuppi == 2) // Nuppi or lavetti transfer
            {
                TimeSpan tsTripS = TimeSpan.FromSeconds(ti.TripTimeS);
                float rateHr2 = 0;

                if (ti.CarryTripIsTimeBased) // Time based
                {
                    String typeName = "";
                    // Valitse hinta sen mukaan kumpi siirtoajotila on valittuna
                    if ((ti.TravelType & 2) != 0)
                    {
                        rateHr2 = priceList.GetRate("SiirtoajoNuppi", "KY");
                        typeName = "Nuppi";
                    }
                    else if ((ti.TravelType & 4) != 0)
                    {
                        rateHr2 = priceList.GetRate("SiirtoajoLavetti", "KY");
                        typeName = "Lavetti";
                    }

                    pb.RateUnit = "€/h";
                    pb.CarryHourPrice = rateHr2 + " €/h";

                    // Time based transfer prices
                    pb.RateValue = tsTripS.Hours() + "h " + tsTripS.Minutes() + "min";
                    pb.CarryKmPrice = pb.CarryHourPrice;
                    pb.CarryPart = tsTripS.TotalHours() * rateHr2;
                    pb.MassPart = 0; //ei hinnoitella tupla

                    BDPrint( "SIIRTOAJO", pb.CarryPart);
                    BDPrint( " Tyyppi", typeName);
                    BDPrint( " Taksa" ,pb.CarryHourPrice);
                    BDPrint( " Kesto" , pb.RateValue);

                    // Waiting is charged with the transfer hour rate
                    rateMin = rateHr2;
                }
                else // Distance based
                {
                    float km = 0;
                    // Distance based transfers use DistanceS, not the loaded distance ti.Distance.
                    float totalDistance = ti.DistanceS;

                    // Valitse hinta sen mukaan kumpi siirtoajotila on valittuna
                    String typeName = "";
                    BDPrint("Yli 25km siirto", "€/km");
                    if ((ti.TravelType & 2) != 0)
                    {
                        km = priceList.GetRate("SiirtoajoNuppi_km", "KY");
                        rateHr2 = priceList.GetRate("SiirtoajoNuppi_25", "KY");
                        typeName = "Nuppi";
                    }
                    else if ((ti.TravelType & 4) != 0)
                    {
                        km = priceList.GetRate("SiirtoajoLavetti_km", "KY");
                        rateHr2 = priceList.GetRate("SiirtoajoLavetti_25", "KY");
                        typeName = "Lavetti";
                    }
                    pb.CarryHourPrice = rateHr2 + "€/h";
                    pb.CarryKmPrice = km + "€/km";

                    pb.RateUnit = "€/km";
                    pb.RateValue = ApeMath.round1dec(totalDistance) + " km";
                    pb.CarryPart = km * totalDistance + tsTripS.TotalHours() * rateHr2;
                    pb.CarryKmPrice = pb.CarryHourPrice + " + " + pb.CarryKmPrice;
                    pb.MassPart = 0; //ei hinnoitella tupla

                    BDPrint( "SIIRTOAJO", pb.CarryPart);
                    BDPrint( " Tyyppi" , typeName);
                    BDPrint( " Matka", pb.RateValue);
                    BDPrint( " Aika" , tsTripS.Hours() + "h" + tsTripS.Minutes() + "min");
                    BDPrint( " Taksa" , pb.CarryKmPrice);
                }

                pb.CarryHourPrice = rateHr2 + " €/h";
                pb.CarryHour2Price = ti.WorkHours_secondary.TotalHours() * rateHr2;
                pb.CarryPart += pb.CarryHour2Price;

                if (pb.CarryHour2Price > 0)
                {
                    BDPrint( "KSTT" ,  pb.CarryHour2Price);
                    BDPrint( " Kesto" , ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min" );
                    BDPrint( " Taksa" , pb.CarryHourPrice);
                }
            }
            else
            {
                if (!ti.HourworkOnly)
                {
                    int iDist = (int) (ti.Distance);
                    pb.RateUnit = "€/km";
                    pb.RateValue = iDist + " km";

                    rateT = priceList.GetKmRate(iDist, ti.VehicleType, "KY");
                    pb.MassPart = cargoT * rateT;// Use limited cargo total
                    pb.TonnRate = rateT + " €/t";
                    pb.CarryPart = 0;
                    pb.TransitExtra = 0;

                    BDPrint("AU €",  pb.MassPart());
                    BDPrint(" AU km", pb.RateValue);
                    BDPrint(" Taksa",  pb.TonnRate);
                    BDPrint(" Sektori" , "KY");
                }
                else
                {
                    pb.RateUnit = "€/h";
                    pb.RateValue = "TT";
                }
            }
            // Outside hour work, the hour work part always uses rateHr, including any
            // axle-specific rate.
            workRate = rateHr;
        }

        pb.WaitHourPrice = rateMin + " €/h";
        pb.WorkHourPrice = workRate + " €/h";

        pb.WaitingPrice = ti.WaitHours.TotalHours() * rateMin;
        pb.HourworkPrice = ti.WorkHours.TotalHours() * workRate;

        if (pb.WaitingPrice > 0)
        {
            BDPrint( "ODOTUS YHT €", pb.WaitingPrice());
            BDPrint( " Kesto", ti.WaitHours.Hours() + "h" + ti.WaitHours.Minutes() + "min");
            BDPrint( " Taksa" ,  pb.WaitHourPrice);
        }

        if (pb.HourworkPrice > 0)
        {
            BDPrint( "TT YHT €", pb.HourworkPrice());
            BDPrint( " Kesto" ,  ti.WorkHours.Hours() + "h" + ti.WorkHours.Minutes() + "min");
            BDPrint( " Taksa" , pb.WorkHourPrice);
        }

        // Secondary waiting is limited to 2 hours unless the transfer is time based
        float price3;
        // When the transfer is not time based, at most 2 h of secondary waiting is charged at
        // rateMin. For example, 3.5 h gives 2 h here and 1.5 h at the over-2h rate below.
        if (!ti.CarryTripIsTimeBased)
            price3 = Math.min(ti.WaitHours_secondary.TotalHours(), 2f) * rateMin;
        else
            price3 = ti.WaitHours_secondary.TotalHours() * rateMin;

        if (price3 > 0)
        {
            BDPrint( "KS-ODOTUS €" ,  ApeMath.round2dec(price3));
            if ( !ti.CarryTripIsTimeBased && ti.WaitHours_secondary.Hours()>=2)  {
                BDPrint( " Kesto" , "2h");
            }
            else {
                BDPrint( " Kesto" , ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min" );
            }
            BDPrint( " Taksa" , pb.WaitHourPrice);
            pb.WaitingPrice += price3;
        }

        // Secondary waiting over 2 hours has its own rate
        if (ti.WaitHours_secondary.TotalHours() > 2 && !ti.CarryTripIsTimeBased)
        {
            if ((ti.TravelType & 2) != 0)	//Nuppi
            {
                float additional2h = priceList.GetRate("SiirtoOdotusNuppi2h", "KY");

                float extraHoursNup = ti.WaitHours_secondary.TotalHours() - 2f;
                TimeSpan timeNup = TimeSpan.FromHours(extraHoursNup);
                float orderExtraPricenup = extraHoursNup * additional2h;

                BDPrint( "KS-ODOTUS(YLI 2h) €",  ApeMath.round2dec(orderExtraPricenup));
                BDPrint( " Kesto", timeNup.Hours() + "h" + timeNup.Minutes() + "min" );
                BDPrint( " Taksa", additional2h + " €/h");
                pb.WaitingPrice += orderExtraPricenup;
            }
            else if ((ti.TravelType & 4) != 0) //Lavetti
            {
                float additional2h = priceList.GetRate("SiirtoOdotusLavetti2h","KY");

                float extraHoursLav = ti.WaitHours_secondary.TotalHours() - 2f;
                TimeSpan timeLav = TimeSpan.FromHours(extraHoursLav);
                float orderExtraPriceLav = extraHoursLav * additional2h;

                BDPrint( "KS-ODOTUS(YLI 2h) €" ,  ApeMath.round2dec(orderExtraPriceLav));
                BDPrint( " Kesto", timeLav.Hours() + "h" + timeLav.Minutes() + "min" );
                BDPrint( " Taksa", additional2h + " €/h");
                pb.WaitingPrice += orderExtraPriceLav;
            }
        }
        BDPrint("--------------","");
        BDPrint( "YHTEENSÄ", pb.TotalPrice());

        // The requested extra hour work and extra kilometres are printed after the total and are
        // not part of it. For example, 30 min at 60 €/h shows 30.00.
        if (ti.ExtraHourworkMinutes > 0)
        {
            BDPrint();
            BDPrint("TT € Pyydetty lisä", ApeMath.round2dec(rateHr * ti.ExtraHourworkMinutes / 60f));
            BDPrint(" Kesto" , ti.ExtraHourworkMinutes + " min");
        }

        if (ti.ExtraKilometers > 0)
        {
            BDPrint();
            BDPrint("Km pyydetty lisä" , ti.ExtraKilometers + " km");
        }

        pb.FullBreakdown = bd.toString();

        // The builder is cleared so the next breakdown starts empty.
        BDStart();

        return pb;
    }
}
