package fi.dallatra.ape.pricecalc;

import java.text.SimpleDateFormat;

public class PriceCalculator
{
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    private int     AXLE_COUNT;
    /**
     * Guaranteed minimum loads in tonnes; the KASETTI value is used for vehicle type 2.
     */
    private float   MIN_CARGO_LOAD_T;
    private float   MIN_CARGO_LOAD_KASETTI_T;

    /**
     * Prices one transport for Kouvola and writes a text breakdown into FullBreakdown. It may add
     * trip time into ti.WorkHours, so ti is changed by the call.
     */
    private PriceBreakdown getPriceKouvola (TransportInfo ti, PricingMethod pm, boolean DoReCalculate) throws Exception
    {
        float Siirtoajon_Taksa;

        // Fails before any breakdown text is started when no price list is loaded.
        if (this.priceList==null) throw new Exception("ei hinnastoa ladattuna!");
        BDStart();
        PriceBreakdown pb=new PriceBreakdown();

        //----- kuormapaino -----
        float cargoT=(ti.CargoLeftFront+ti.CargoLeftRear)/1000.0f;
        BDPrint("Väli",(int)ti.te.lastStopKilometers+" - "+(int)ti.te.totalKilometers);
        BDPrint("Aika",SDF_TIME.format(ti.te.lastStopTime)+" - "+SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi",ti.VehicleType);
        BDPrint("Akselit",this.AXLE_COUNT);

        // Loads of 0.1 t or less skip the guaranteed minimum, so an empty run stays at zero mass.
        // Example: 3000 + 2000 kg gives 5.0 t, which is raised to 8.0 t if MIN_CARGO_LOAD_T is 8.
        if (cargoT>0.1f)
        {
            BDPrint("Kuorma t",cargoT);
            if (ti.VehicleType==2)
            {
                cargoT=Math.max (MIN_CARGO_LOAD_KASETTI_T,cargoT);
                BDPrint("Takuu  t",MIN_CARGO_LOAD_KASETTI_T);
            }
            else
            {
                cargoT=Math.max (MIN_CARGO_LOAD_T,cargoT);
                BDPrint("Takuu  t",MIN_CARGO_LOAD_T);
            }
        }
        //------------------------------------------
        String prjCode="KY";
        float  rateHourPrice  =this.priceList.GetTimeRate("WaitTime", ti.VehicleType, prjCode) ;
        float  rateWorkPrice  =this.priceList.GetTimeRate("WorkTime", ti.VehicleType, prjCode) ;

        // Axle-specific keys are looked up only for vehicle type 0, for example "WorkTime0.3" with
        // three axles.
        if (ti.VehicleType==0)
        {
            // axle-specific named prices override the vehicle type rates
            if (this.priceList.NamedPriceExists("WorkTime0."+AXLE_COUNT, prjCode))
            { rateWorkPrice = this.priceList.GetRate("WorkTime0."+AXLE_COUNT, prjCode); }

            if (this.priceList.NamedPriceExists("WaitTime0."+AXLE_COUNT, prjCode))
            { rateHourPrice = this.priceList.GetRate("WaitTime0."+AXLE_COUNT, prjCode); }

        }

        int AXTRANS_SIIRTO    = 2;
        int AXTRANS_SIIRTOLISA= 4;
        int AXTRANS_PALUU     = 1;

        int siirtofl=    (ti.TravelType & AXTRANS_SIIRTO    );
        int siirtolisafl=(ti.TravelType & AXTRANS_SIIRTOLISA);

        int flag= siirtofl+siirtolisafl+(ti.TravelType & AXTRANS_PALUU);


        if ( (ti.TravelType&0x80)==0x80 )
        {
            // WorkHours on ti is changed in place, so the trip time is added only on a first
            // calculation. With reCalculate set it would otherwise be counted twice.
            if (!reCalculate)
            ti.WorkHours=ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            pb.RateUnit="€/h";pb.RateValue=ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min";

            BDPrint("TUNTITYÖAJO",pb.RateValue);

            if (this.priceList.NamedPriceExists(ti.SelectedNamedPrice, prjCode))
            {
                rateWorkPrice=priceList.GetRate(ti.SelectedNamedPrice, prjCode);
                BDPrint(" Muut kuljetukset",rateWorkPrice+pb.RateUnit);
            }
        }
        else if ( (ti.TravelType&0x40)==0x40 )
        {
            // Fixed price per tonne on the guaranteed load, for example 4.5 €/t times 20 t gives
            // 90.
            float mAu=priceList.GetRate(ti.SelectedNamedPrice, prjCode);
            pb.RateUnit="€/t";
            pb.RateValue=cargoT+" t";
            pb.TonnRate=mAu+" €/t";
            pb.MassPart=mAu*cargoT;
            pb.CarryPart=0.0F;
            BDPrint("KIINTEÄ",pb.TonnRate,pb.MassPart);
        }
        else if (flag==3 || flag==5 || siirtofl==2 || siirtolisafl==4)
        {
            // Bills the longer of the two trip times, both in seconds. For example, 1800 and 2400
            // give 2400 s, which is 0.67 h.
            TimeSpan ts=TimeSpan.FromSeconds(Math.max(ti.TripTimeM,ti.TripTimeS)); //TripTimeS = ajettu sekunneissa

            // Bit 1 switches the hourly rate from SiirtoajoLMK to YhdLMK.
            if (   (ti.TravelType&1)==1     )
            Siirtoajon_Taksa=priceList.GetRate("YhdLMK", prjCode);
            else
            Siirtoajon_Taksa=priceList.GetRate("SiirtoajoLMK", prjCode);

            pb.CarryHourPrice=Siirtoajon_Taksa+" €/h";
            pb.RateUnit="€/h";pb.RateValue=ts.Hours()+"h "+ts.Minutes()+"min";
            pb.CarryPart=ts.TotalHours()*Siirtoajon_Taksa;
            pb.MassPart=0.0F;

            BDPrint("SIIRTOAJO",pb.RateUnit,pb.CarryPart);
            BDPrint(" Kesto",pb.RateValue);
            BDPrint(" Taksa",pb.CarryHourPrice);

            pb.CarryHourPrice=Siirtoajon_Taksa+" €/h";
            //---- secondary transit time at the same rate ---------------------------------
            pb.CarryHour2Price=ti.WorkHours_secondary.TotalHours()*Siirtoajon_Taksa;
            pb.CarryPart+=pb.CarryHour2Price;
            if (pb.CarryHour2Price>0.0)
            {
                BDPrint("KSTT",pb.CarryHour2Price);
                BDPrint(" Kesto",ti.WorkHours_secondary.Hours()+"h"+ti.WorkHours_secondary.Minutes()+"min");
                BDPrint(" Taksa",pb.CarryHourPrice);
            }

        }
        else
        {
            float LMKRate=1.0f;
            int   distanceKm=(int)ti.Distance;
            String section="KY";

            if ( (ti.TravelType&0x20)!=0)
            {
                BDPrint("MURSKE","U");
                section="MU";
            }
            else if ( (ti.TravelType&0x200)!=0)
            {
                // Earth moving replaces the tonnage and its guaranteed minimum with the raw sum.
                // Above 40 it is taken as kilos and divided, so 12000 becomes 12.0, while 25 stays
                // 25.
                cargoT=ti.CargoLeftFront+ti.CargoLeftRear;
                if (cargoT> 40.0f) cargoT/=1000.0f;
                BDPrint("MAANSIIRTO",cargoT+" m3");
                section="MS";
            }
            else if ( (ti.TravelType&8)!=0)
            {
                // Takes 30 % off the per-km tonne rate, and only when neither the 0x20 nor the
                // 0x200 bit is set.
                LMKRate=0.70f;
                BDPrint("Paluukuorma","-30 %");
            }

            // With HourworkOnly no km rate is fetched and MassPart is not set in this branch.
            if (!ti.HourworkOnly)
            {
                pb.RateUnit="€/km";pb.RateValue=distanceKm+" km";

                float mAu=priceList.GetKmRate(distanceKm, ti.VehicleType, section)  ;
                mAu*=LMKRate;

                pb.MassPart=cargoT*mAu;
                pb.TonnRate=mAu+" €/t";
                pb.CarryPart=0.0F;
                pb.TransitExtra=0.0F;

                // The Au rate goes into Json even when nothing is printed for a zero mass part.
                if (pb.MassPart>0)
                {
                BDPrint("AU",pb.MassPart);
                BDPrint(" Matka",distanceKm+" km");
                BDPrint(" Taksa",pb.TonnRate);
                BDPrint(" Sektori",section);
                }
                pb.Json.put("Au",mAu);
            }
            else { pb.RateUnit="€/h"; pb.RateValue= "TT"; }
        }

        //------------------------------------------------------------------------------------------


        pb.WaitHourPrice=rateHourPrice+" €/h";
        pb.WorkHourPrice=rateWorkPrice+" €/h";

        // Priced after the branch so that a SelectedNamedPrice override of rateWorkPrice also
        // applies here. WorkHours may already include trip time added above.
        pb.WaitingPrice=ti.WaitHours.TotalHours()*rateHourPrice;
        pb.HourworkPrice=ti.WorkHours.TotalHours()*rateWorkPrice;

        if (pb.WaitingPrice>0)
        {
            BDPrint("ODOTUS",pb.WaitingPrice);
            BDPrint(" Kesto",ti.WaitHours.Hours()+"h"+ti.WaitHours.Minutes()+"min");
            BDPrint(" Taksa",pb.WaitHourPrice);
            pb.Json.put("Od",rateHourPrice);
        }

        if (pb.HourworkPrice>0)
        {
            BDPrint("TT",pb.HourworkPrice);
            BDPrint(" Kesto",ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
            BDPrint(" Taksa",pb.WorkHourPrice);
            pb.Json.put("Tt",rateWorkPrice);
        }

        // Secondary waiting is rounded to cents before it is added to WaitingPrice; the primary
        // waiting price is not rounded.
        float odotusHinta=ApeMath.round2dec(ti.WaitHours_secondary.TotalHours()*rateHourPrice);
        if (odotusHinta>0)
        {
        BDPrint("KS-ODOTUS",odotusHinta);
        BDPrint("  Kesto",ti.WaitHours_secondary.Hours()+"h"+ti.WaitHours_secondary.Minutes()+"min");
        BDPrint("  Taksa",rateHourPrice+" €/h");
        pb.WaitingPrice+=odotusHinta;
        pb.Json.put("Ksod",rateHourPrice);
        }

        BDPrint("--------------","");
        // The total is printed before the requested extras below. Those extras are only shown and
        // are never added to pb.
        BDPrint("YHTEENSÄ",pb.TotalPrice());



        if (ti.ExtraHourworkMinutes>0)
        {
            BDPrint();
            // Example: 80 €/h for 45 extra minutes gives 80 * 45 / 60 = 60 €.
            float rate=rateWorkPrice*ti.ExtraHourworkMinutes/60.0f;
            BDPrint("TT € Pyydetty lisä",ApeMath.round2dec(rate));
            BDPrint(" Kesto", ti.ExtraHourworkMinutes+" min");
        }

        if (ti.ExtraKilometers>0)
        {
            BDPrint();
            BDPrint("Km pyydetty lisä", ti.ExtraKilometers+" km");
        }

        pb.FullBreakdown=bd.toString();

        BDStart();
        return pb;
    }

    /**
     * Kotka variant. Hourly work with transit bills the secondary time at SiirtoLisaKO plus the
     * work rate, and transit runs use that sum instead of YhdLMK or SiirtoajoLMK.
     */
    private PriceBreakdown getPriceKotka (TransportInfo ti, PricingMethod pm, boolean DoReCalculate) throws Exception
    {
        if (this.priceList==null) throw new Exception("ei hinnastoa ladattuna!");
        BDStart();
        PriceBreakdown pb=new PriceBreakdown();

        //----- kuormapaino -----
        float cargoT=(ti.CargoLeftFront+ti.CargoLeftRear)/1000.0f;
        BDPrint("Väli",(int)ti.te.lastStopKilometers+" - "+(int)ti.te.totalKilometers);
        BDPrint("Aika",SDF_TIME.format(ti.te.lastStopTime)+" - "+SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi",ti.VehicleType);
        BDPrint("Akselit",this.AXLE_COUNT);

        if (cargoT>0.1f)
        {
            BDPrint("Kuorma t",cargoT);
            if (ti.VehicleType==2)
            {
                cargoT=Math.max (MIN_CARGO_LOAD_KASETTI_T,cargoT);
                BDPrint("Takuu t",MIN_CARGO_LOAD_KASETTI_T);
            }
            else
            {
                cargoT=Math.max (MIN_CARGO_LOAD_T,cargoT);
                BDPrint("Takuu t",MIN_CARGO_LOAD_T);
            }
        }
        //------------------------------------------
        String prjCode="KY";
        float  rateHourPrice  =this.priceList.GetTimeRate("WaitTime", ti.VehicleType, prjCode) ;
        float  rateWorkPrice  =this.priceList.GetTimeRate("WorkTime", ti.VehicleType, prjCode) ;

        if (ti.VehicleType==0)
        {
            // axle-specific named prices override the vehicle type rates
            if (this.priceList.NamedPriceExists("WorkTime0."+AXLE_COUNT, prjCode))
            rateWorkPrice = this.priceList.GetRate("WorkTime0."+AXLE_COUNT, prjCode);

            if (this.priceList.NamedPriceExists("WaitTime0."+AXLE_COUNT, prjCode))
            { rateHourPrice = this.priceList.GetRate("WaitTime0."+AXLE_COUNT, prjCode); }

        }

        //------------------------------------------------------------------------------------------

        if ( PriceHelper.IsTuntityo(ti.TravelType) )
        {
            BDPrint("LOHKO","Tuntityöajo €/h");

            pb.RateUnit="€/h";
            pb.RateValue=ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min";


            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, prjCode))
            {
                rateWorkPrice=priceList.GetRate(ti.SelectedNamedPrice, prjCode);
            }


            if (PriceHelper.HasSiirto(ti.TravelType))
            {
              // Both work-time buckets on ti grow in place here, so they are skipped on
              // recalculation to keep the trip time from being counted again. Engines-off time
              // goes to WorkHours and engines-on time to the secondary bucket.
              if (!reCalculate)
              {
               ti.WorkHours= ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
               ti.WorkHours_secondary=ti.WorkHours_secondary.Add(TimeSpan.FromSeconds( ti.te.tripTimeKoneetOn ));
              }

                // The transit surcharge sits on top of the work rate chosen above, including any
                // SelectedNamedPrice. Example: 10 + 80 = 90 €/h, so 0.5 h of secondary time costs
                // 45.
                float siirtolh= priceList.GetRate("SiirtoLisaKO", prjCode) + rateWorkPrice;
                pb.CarryPart=ti.WorkHours_secondary.TotalHours()*siirtolh;

                if (pb.CarryPart>0.0)
                {
                    BDPrint("KSTT",pb.CarryPart);
                    BDPrint(" Aika", PriceHelper.HHMM(ti.WorkHours_secondary));
                    BDPrint(" Taksa",siirtolh+pb.RateUnit);
                    pb.Json.put("Kstt",siirtolh);
                }
            }
            else
            {
              if (!reCalculate)
               ti.WorkHours=ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            }
        }
        else
        if ( (ti.TravelType&0x40)==0x40 )
        {
            BDPrint("LOHKO","Kiinteä €/t");

            float mAu=priceList.GetRate(ti.SelectedNamedPrice, prjCode);
            pb.RateUnit="€/t";pb.RateValue=cargoT+" t";
            pb.TonnRate=mAu+" €/t";
            pb.MassPart=mAu*cargoT;
            pb.CarryPart=0.0F;
            BDPrint("KIINTEÄ",pb.TonnRate,pb.MassPart);
        }
        else if ( PriceHelper.HasSiirto(ti.TravelType))
        {
            BDPrint("LOHKO","Siirtoajo");

            TimeSpan ts=TimeSpan.FromSeconds(Math.max(ti.TripTimeM,ti.TripTimeS)); //TripTimeS = ajettu sekunneissa
            float siirtolh= priceList.GetRate("SiirtoLisaKO", prjCode) + rateWorkPrice;

            pb.CarryHourPrice=siirtolh+" €/h";
            pb.RateUnit="€/h";pb.RateValue=ts.Hours()+"h "+ts.Minutes()+"min";
            pb.CarryPart=ts.TotalHours()*siirtolh;
            pb.MassPart=0.0F;

            BDPrint("SIIRTOAJO",pb.RateUnit,pb.CarryPart);
            BDPrint(" Kesto",pb.RateValue);
            BDPrint(" Taksa",pb.CarryHourPrice);

            pb.CarryHourPrice=siirtolh+" €/h";
            //---- secondary transit time at the same rate ---------------------------------
            pb.CarryHour2Price=ti.WorkHours_secondary.TotalHours()*siirtolh;
            pb.CarryPart+=pb.CarryHour2Price;
            if (pb.CarryHour2Price>0.0)
            {
                BDPrint("KSTT",pb.CarryHour2Price);
                BDPrint(" Kesto",ti.WorkHours_secondary.Hours()+"h"+ti.WorkHours_secondary.Minutes()+"min");
                BDPrint(" Taksa",pb.CarryHourPrice);
                pb.Json.put("Kstt",siirtolh);
            }

        }
        else
        {
            float LMKRate=1.0f;
            int   distanceKm=(int)ti.Distance;
            String section="KY";

            BDPrint("LOHKO","Urakka €/t");

            if ( (ti.TravelType&0x20)!=0)
            {
                BDPrint("MURSKE","U");
                section="MU";
            }
            else if ( (ti.TravelType&0x200)!=0)
            {
                cargoT=ti.CargoLeftFront+ti.CargoLeftRear;
                // Same rule as the Kouvola variant: values above 40 are divided by 1000.
                if (cargoT> 40.0f) cargoT/=1000.0f;
                BDPrint("MAANSIIRTO",cargoT+" m3");
                section="MS";
            }
            else if ( (ti.TravelType&8)!=0)
            {
                LMKRate=0.70f;
                BDPrint("Paluukuorma","-30 %");
            }


            if (!ti.HourworkOnly)
            {
                pb.RateUnit="€/km";pb.RateValue=distanceKm+" km";

                float mAu=priceList.GetKmRate(distanceKm, ti.VehicleType, section)  ;
                mAu*=LMKRate;

                pb.MassPart=cargoT*mAu;
                pb.TonnRate=mAu+" €/t";
                pb.CarryPart=0.0F;
                pb.TransitExtra=0.0F;

                // Unlike the Kouvola variant, the AU lines are printed even when MassPart is zero.
                BDPrint("AU",pb.MassPart);
                BDPrint(" Matka",distanceKm+" km");
                BDPrint(" Taksa",pb.TonnRate);
                BDPrint(" Sektori",section);

                pb.Json.put("Au",mAu);
            }
            else { pb.RateUnit="€/h"; pb.RateValue= "TT"; }
        }

        //------------------------------------------------------------------------------------------


        pb.WaitHourPrice=rateHourPrice+" €/h";
        pb.WorkHourPrice=rateWorkPrice+" €/h";

        pb.WaitingPrice=ti.WaitHours.TotalHours()*rateHourPrice;
        pb.HourworkPrice=ti.WorkHours.TotalHours()*rateWorkPrice;

        if (pb.WaitingPrice>0)
        {
            BDPrint("ODOTUS",pb.WaitingPrice);
            BDPrint(" Kesto",ti.WaitHours.Hours()+"h"+ti.WaitHours.Minutes()+"min");
            BDPrint(" Taksa",pb.WaitHourPrice);
            pb.Json.put("Od",rateHourPrice);
        }

        if (pb.HourworkPrice>0)
        {
            BDPrint("TT",pb.HourworkPrice);
            BDPrint(" Kesto",ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min");
            BDPrint(" Taksa",pb.WorkHourPrice);
            pb.Json.put("Tt",rateWorkPrice);
        }

        float odotusHinta=ApeMath.round2dec(ti.WaitHours_secondary.TotalHours()*rateHourPrice);
        if (odotusHinta>0)
        {
        BDPrint("KS-ODOTUS",odotusHinta);
        BDPrint(" Kesto",ti.WaitHours_secondary.Hours()+"h"+ti.WaitHours_secondary.Minutes()+"min");
        BDPrint(" Taksa",rateHourPrice+" €/h");
        pb.WaitingPrice+=odotusHinta;
        pb.Json.put("Ksod",rateHourPrice);
        }

        BDPrint("--------------","");
        BDPrint("YHTEENSÄ",pb.TotalPrice());

        if (ti.ExtraHourworkMinutes>0)
        {
            BDPrint();
            float rate=rateWorkPrice*ti.ExtraHourworkMinutes/60.0f;
            BDPrint("TT € Pyydetty lisä",ApeMath.round2dec(rate));
            BDPrint(" Kesto", ti.ExtraHourworkMinutes+" min");
        }

        if (ti.ExtraKilometers>0)
        {
            BDPrint();
            BDPrint("Km pyydetty lisä", ti.ExtraKilometers+" km");
        }

        pb.FullBreakdown=bd.toString();

        BDStart();
        return pb;
    }

    public static enum PricingMethod
    {
        Unused,
        Time,
        Distance,
    }

    private PriceList priceList;
    /**
     * When true, trip times already added to ti are not added again.
     */
    private boolean reCalculate;

    private StringBuilder bd;

}
