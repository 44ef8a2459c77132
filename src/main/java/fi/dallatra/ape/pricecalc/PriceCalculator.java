package fi.dallatra.ape.pricecalc;

import fi.dallatra.ape.AppGlobals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class PriceCalculator {

    public static enum PricingMethod
    {
        Unused,
        Time,
        Distance;
    }

    private static PriceCalculator instance = null;

    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    final String PRICECALC_VERSION_STRING = "v3.0";

    private Logger log;

    final float SJK_PALUUKUORMA_KERROIN = 0.50f;
    final float SJK_LAHISIIRTO_MAX_KM = 15.0f;

    // Yhdistelmä siirtoajon osuus massahinnasta:
    private float YHD_SIIRTOAJO_OSUUS = 0.20f;

    // murskeenkuljetushinnoittelu sektorin 'KY' mukaan:
    private final String MURSKEAJO_SEKTORI = "KY";
    private float MURSKEAJO_ALENNUS = 0.20f;

    // Sova parametrit:
    private float SOVA_LAHISIIRTO_MAX_KM = 30;
    private float SOVA_PITKASIIRTO_MAX_KM = 200;

    private int AXLE_COUNT = 3;
    private float MIN_CARGO_LOAD_T = 18;
    private float MIN_CARGO_LOAD_KASETTI_T = 36;
    private float MAX_WEIGHT_NUPPI_T  = 20;
    private float MAX_WEIGHT_KASETTI_T = 44;

    private boolean reCalculate = false;

    private int priceCalcRoutine = 0;

    private PriceList priceList = null;
    private StringBuilder bd;
    /**
     * When set, a first combined trip also gets the YHD_SIIRTOAJO_OSUUS share of its mass price as
     * carry.
     */
    private boolean in_YhdistelmaLisa = false;

    public final int CARRYSUBTYPE_NUPPI_JKL = 1;
    public final int CARRYSUBTYPE_VAUNU_JKL = 2;
    public final int CARRYSUBTYPE_YHDISTELMA_JKL = 3;

    private void BDStart()
    {
        bd = new StringBuilder();
    }

    private void BDPrint()
    {
        bd.append("\n");
    }

    private void BDPrint(Object one, Object two)
    {
        bd.append(one).append("\t").append(two).append("\n");
    }

    private void BDPrint(Object one, Object two, Object three)
    {
        bd.append(one).append(" ").append(two).append("\t").append(three).append("\n");
    }

    private void BDPrint(Object one, Object two, Object three, Object four)
    {
        bd.append(one).append(two).append(" ").append(three).append("\t").append(four).append("\n");
    }

    public PriceCalculator(int priceCalculatorRoutine)
    {
        log = LogManager.getLogger("PriceCalc");
        priceCalcRoutine = priceCalculatorRoutine;
        bd = null;
        log.info("PriceCalculator initialized: " + priceCalculatorRoutine);

        // Every construction replaces the shared instance, so getInstance returns the most
        // recently created calculator.
        instance = this;
    }

    @Override
    public String toString()
    {
        return String.format("Axles: %d\nMinCargoLoad nup: %f\nMinCargoLoad kas: %f\nMax weight nup: %f\nMax weight kas: %f\nMurskeajo alennus: %f\n",
                AXLE_COUNT, MIN_CARGO_LOAD_T, MIN_CARGO_LOAD_KASETTI_T, MAX_WEIGHT_NUPPI_T, MAX_WEIGHT_KASETTI_T, MURSKEAJO_ALENNUS);
    }

    public void setIn_YhdistelmaLisa(boolean value)
    {
        in_YhdistelmaLisa = value;
    }

    public static PriceCalculator getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("PriceCalculator not instantiated! Please use the following: new PriceCalculator(type)");
        }

        return instance;
    }

    public void ChangePriceCalcType(int priceCalculatorRoutine)
    {
        priceCalcRoutine = priceCalculatorRoutine;
    }

    public void SetParameters(int minCargoLoad, int nbrOfAxles, int minCargoLoadKasetti, int maxWeightNuppi, int maxWeightKasetti)
    {
        AXLE_COUNT = nbrOfAxles;
        // Inputs are in kilograms and stored as tonnes, so 18000 becomes 18.0.
        MIN_CARGO_LOAD_T = (float)((float)minCargoLoad / 1000.0f);
        MIN_CARGO_LOAD_KASETTI_T = (float)((float)minCargoLoadKasetti / 1000.0f);
        MAX_WEIGHT_NUPPI_T = (float)((float)maxWeightNuppi / 1000.0f);
        MAX_WEIGHT_KASETTI_T = (float)((float)maxWeightKasetti / 1000.0f);
    }

    public void SetMurskeAlennus(float newval)
    {
        // The value is a fraction; 0.20 means 20 % off the km rate of crushed-rock runs.
        MURSKEAJO_ALENNUS = newval;
    }

    public PriceBreakdown getPrice(TransportInfo te, PricingMethod method, boolean isSecondTrip, boolean isRecalculate) throws Exception {
        // The flag is kept in a field because the routine methods read reCalculate rather than
        // receiving it as a parameter.
        reCalculate = isRecalculate;

        // Routines 7, 9, 10 and 11 share one method and differ only in the code string passed.
        switch (priceCalcRoutine)
        {
            case 0:
                return getPriceUusimaa(te, method, isSecondTrip);
            case 1:
                return getPriceSjk(te, method, isSecondTrip);
            case 2:
                return getPriceSova(te, method, isSecondTrip);
            case 3:
                return getPriceTku(te, method, isSecondTrip);
            case 4:
                return getPriceLpr(te, method, isSecondTrip);
            case 5:
                return getPriceTre(te, method, isSecondTrip);
            case 6:
                return getPriceKuopio(te, method, isSecondTrip);
            case 7:
                return getPriceLahti(te, method, isSecondTrip, "TT");
            case 8:
                return getPriceKouvola(te, method, isSecondTrip);
            case 9:
                return getPriceLahti(te, method, isSecondTrip, "KTi");
            case 10:
                return getPriceLahti(te, method, isSecondTrip, "LTi");
            case 11:
                return getPriceLahti(te, method, isSecondTrip, "Sor");
            case 12:
                return getPriceKotka(te, method, isSecondTrip);
            case 13:
                return getPriceJkl(te, method, isSecondTrip);
            case 14:
                return getPriceJoensuu(te, method, isSecondTrip);
            case 15:
                return getPricePori(te, method, isSecondTrip);

            default:
                break;
        }

        // Unknown routine numbers yield an empty breakdown instead of an exception.
        return new PriceBreakdown();//zero price for an unknown routine
    }

    public PriceList.ExtraPriceEntry handleMeterToggleExtra() throws Exception {
        PriceList.ExtraPriceEntry toReturn = null;
        // This requires a constructed instance with a loaded price list.
        Iterator<PriceList.ExtraPriceEntry> it = PriceCalculator.getInstance().PriceList().GetExtras().iterator();

        switch (priceCalcRoutine)
        {
            case 15:
                // Only routine 15 has a meter toggle extra. From 15 km upward the km extra is
                // used, otherwise the time extra. The matching extra must exist in the price list,
                // or toReturn stays null when AddedCount is set.
                if(AppGlobals.appPrefs.getFloat("meterToggleKm", 0) >= 15){
                    while(it.hasNext())
                    {
                        PriceList.ExtraPriceEntry priceExtra = it.next();
                        if(priceExtra.ExtraField.equals("MeterToggleKm"))
                        {
                            toReturn = priceExtra;
                            break;
                        }
                    }
                    toReturn.AddedCount = (int)AppGlobals.appPrefs.getFloat("meterToggleKm", 0);
                }
                else{
                    while(it.hasNext())
                    {
                        PriceList.ExtraPriceEntry priceExtra = it.next();
                        if(priceExtra.ExtraField.equals("MeterToggleTime"))
                        {
                            toReturn = priceExtra;
                            break;
                        }
                    }
                    // The float is cast to int before the division, so this is integer division:
                    // 119 gives 1 and 150 gives 2.
                    toReturn.AddedCount = (int)AppGlobals.appPrefs.getFloat("meterToggleTime", 0) / 60;
                }
                break;
        }
        return toReturn;
    }

    public void loadPrices(PriceList newPrices) {
        priceList = newPrices;
    }

    public PriceList PriceList()
    {
        return priceList;
    }

/**
 * A price list must be loaded through loadPrices before any pricing call.
 */
private PriceBreakdown getPriceUusimaa(TransportInfo te, PricingMethod method, boolean isSecondTrip) throws Exception {
    if (priceList == null) {
        throw new Exception("ei hinnastoa ladattuna!");
    }

    // The breakdown text is rebuilt from empty on every call.
    BDStart();

    PriceBreakdown breakDown = new PriceBreakdown();
    String sectori = te.Sector;

    // 1000 --> tonneiksi
    float cargoLoadTn = (te.CargoLeftFront + te.CargoLeftRear) / 1000.0f;

    BDPrint("Kok m.", (int)te.te.totalKilometers + " km");
    BDPrint("Aika", SDF_TIME.format(te.te.lastStopTime) + "-" + SDF_TIME.format(new Date()));
    BDPrint("Auto", getCTT(te.VehicleType));

    // The guaranteed minimum load applies only when more than 0.1 t was reported, so an empty run
    // stays at zero. With the default 18 t minimum, a 12 t load is billed as 18 t. Vehicle type 2
    // uses the cassette minimum instead.
    if (cargoLoadTn > 0.1f) {
        BDPrint("Kuorma", cargoLoadTn + " tn");

        // kasetissa oletuksena 36 tonnia kuormaa
        if (te.VehicleType == 2) {
            cargoLoadTn = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoLoadTn);
            BDPrint("Takuu", MIN_CARGO_LOAD_KASETTI_T + " tn");
        } else {
            cargoLoadTn = Math.max(MIN_CARGO_LOAD_T, cargoLoadTn);
            BDPrint("Takuu", MIN_CARGO_LOAD_T + " tn");
        }
    }

    float hourWaitPrice = priceList.GetTimeRate("WaitTime", te.VehicleType, sectori);
    float hourWorkPrice = priceList.GetTimeRate("WorkTime", te.VehicleType, sectori);

    // Akselimäärän mukainen työtuntihinta, jos sellainen on hinnastossa:
    if ((te.VehicleType == 0)) {
        // With the default of 3 axles the key is "WorkTime0.3". It is used only when the price
        // list defines it for this sector.
        String axleRate = "WorkTime" + "0." + AXLE_COUNT;

        if (priceList.NamedPriceExists(axleRate, sectori)) {
            hourWorkPrice = priceList.GetRate(axleRate, sectori);
            BDPrint("Akselit", AXLE_COUNT);
        }
    }

    // tuntihinta pyydetylle lisätuntityölle
    float outsideSupervisorPrice;
    // km-taksa pyydetyille lisäkilometreille
    float extraKmPrice = 0.0f;

    // bitit 4 (LMK), 2 (oma ajo) ja 1
    int travelType = te.TravelType & (4 + 2 + 1);

    // The flag checks run in a fixed priority: 0x80 hourwork, then 0x40, then combined trips, then
    // pure LMK/own carry, and finally the default mass run. A higher flag hides the lower ones.
    if ((te.TravelType & 0x80) == 0x80) {
        // muut tuntityöt
        breakDown.RateUnit = "€/h";

        if (!reCalculate) {
            // Trip time is added into te.WorkHours itself, so it happens only on the first
            // calculation; a recalculation with isRecalculate true must not add the same seconds
            // again.
            te.WorkHours = te.WorkHours.Add(TimeSpan.FromSeconds(te.TripTimeM));
        }

        if (priceList.NamedPriceExists(te.SelectedNamedPrice, sectori)) {
            hourWorkPrice = priceList.GetRate(te.SelectedNamedPrice, sectori);
            BDPrint("Muut tuntityöt", hourWorkPrice + " " + breakDown.RateUnit);

            outsideSupervisorPrice = hourWorkPrice;
        } else {
            outsideSupervisorPrice = hourWorkPrice;
        }
    } else if ((te.TravelType & 0x40) == 0x40) {
        // pettuajo: rc-rouheus määrätyllä €/t hinnalla

        if (priceList.NamedPriceExists(te.SelectedNamedPrice, sectori) == false) {
            // Pettuajo has no fallback rate; a missing preset aborts the whole calculation.
            throw new PresetNotFoundException("Pettuajo preset not found: " + te.SelectedNamedPrice);
        }

        float tonnPrice = priceList.GetRate(te.SelectedNamedPrice, sectori);

        breakDown.RateUnit = "€/t";
        breakDown.RateValue = cargoLoadTn + " t";
        breakDown.TonnRate = tonnPrice + " €/t";
        breakDown.MassPart = tonnPrice * cargoLoadTn;
        breakDown.CarryPart = 0;

        BDPrint("RC-ROUHE", breakDown.TonnRate, breakDown.MassPart());

        outsideSupervisorPrice = hourWorkPrice;

    } else if (travelType == 4 + 1 || travelType == 1 + 2) {

        // Reached only when bit 1 is set together with exactly one of bits 4 and 2 (masked value 5
        // or 3). A value of 7 falls through to the next branch.
        TimeSpan tt = TimeSpan.FromSeconds(te.TripTimeS);

        int kmSpan = (int) te.Distance;

        if (te.HourworkOnly == false) {
            float tonnKmPrice = priceList.GetKmRate(kmSpan, te.VehicleType, sectori);

            breakDown.RateUnit = "€/km";
            breakDown.RateValue = kmSpan + " km";

            breakDown.TonnRate = tonnKmPrice + " €/t";

            // The first trip carries the whole mass price. A second trip only takes the combined
            // carry share, and none at all when ChargedKSContract is set. For example, 2.0 €/t on
            // 18 t gives 36.0, and 20 % of that gives 7.2.
            if (!isSecondTrip) {
                breakDown.MassPart = tonnKmPrice * cargoLoadTn;

                BDPrint("AKS", breakDown.MassPart());
                BDPrint(" Matka", breakDown.RateValue);
                BDPrint(" Taksa", breakDown.TonnRate);

                if (in_YhdistelmaLisa) {
                    breakDown.CarryPart = breakDown.MassPart * YHD_SIIRTOAJO_OSUUS;

                    BDPrint("AKS ", (YHD_SIIRTOAJO_OSUUS * 100) + "%", breakDown.CarryPart());
                    BDPrint(" Matka", breakDown.RateValue);
                    BDPrint(" Taksa ", breakDown.TonnRate);
                }

            } else if (!te.ChargedKSContract) {
                breakDown.CarryPart = cargoLoadTn * tonnKmPrice * YHD_SIIRTOAJO_OSUUS;
                BDPrint("AKS ", (YHD_SIIRTOAJO_OSUUS * 100) + "%", breakDown.CarryPart());
                BDPrint(" Matka", breakDown.RateValue);
                BDPrint(" Taksa ", breakDown.TonnRate);
            }

        } else {

            float siirtoajoRate = 0;

            if ((te.TravelType & 4) != 0) {
                siirtoajoRate = priceList.GetRate("YhdLMK", sectori);
            } else if ((te.TravelType & 2) != 0) {
                siirtoajoRate = priceList.GetRate("YhdOma", sectori);
            }

            breakDown.RateUnit = "€/h";
            breakDown.CarryHourPrice = siirtoajoRate + " €/h";
            breakDown.RateValue = tt.Hours() + "h " + tt.Minutes() + "min";

            breakDown.MassPart = 0;
            breakDown.CarryPart = siirtoajoRate * tt.TotalHours();

            BDPrint("AKS", breakDown.CarryPart());
            BDPrint(" Aika", breakDown.RateValue);
            BDPrint(" Taksa", breakDown.CarryHourPrice);
        }

        // Secondary work hours are charged at the combined rate whether or not HourworkOnly is
        // set. This must come after CarryPart is assigned above, because it adds to it.
        float siirtoajoRate = 0;

        if ((te.TravelType & 4) != 0) {
            siirtoajoRate = priceList.GetRate("YhdLMK", sectori);
        } else if ((te.TravelType & 2) != 0) {
            siirtoajoRate = priceList.GetRate("YhdOma", sectori);
        }

        breakDown.CarryHourPrice = siirtoajoRate + " €/h";
        breakDown.CarryHour2Price = te.WorkHours_secondary.TotalHours() * siirtoajoRate;

        breakDown.CarryPart += breakDown.CarryHour2Price;

        if (breakDown.CarryHour2Price > 0) {
            BDPrint("KSTT", (float) ApeMath.round2dec(breakDown.CarryHour2Price));
            BDPrint(" Kesto", te.WorkHours_secondary.Hours() + "h" + te.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", breakDown.CarryHourPrice);
        }

        // Requested extra hourwork on combined trips is priced at the combined carry rate, not the
        // normal work rate.
        outsideSupervisorPrice = siirtoajoRate;

    } else if ((te.TravelType & 4) != 0 || (te.TravelType & 2) != 0) {

        // erikoisajon hintakerroin
        float erikoisakselikerroin = 1;

        TimeSpan tt = TimeSpan.FromSeconds(te.TripTimeS);

        // The 15 % factor scales both the carry rate and the KS hourly rate below.
        if (te.te.setIsErikoisAjo == true) {
            erikoisakselikerroin = 1.15f;
            BDPrint("KONELAVAEXTRA", "+15%");
        }

        // puhdas LMK/OMA siirtoajo:
        if (te.CarryTripIsTimeBased == true) {
            float carryTripPrice = 0;
            if ((te.TravelType & 4) != 0) {
                carryTripPrice = priceList.GetRate("SiirtoajoLMK", sectori);
                carryTripPrice = carryTripPrice * erikoisakselikerroin;
            } else if ((te.TravelType & 2) != 0) {
                carryTripPrice = priceList.GetRate("SiirtoajoOma", sectori);
                carryTripPrice = carryTripPrice * erikoisakselikerroin;
            }

            breakDown.CarryHourPrice = carryTripPrice + " €/h";
            breakDown.RateUnit = "€/h";
            breakDown.RateValue = tt.Hours() + "h " + tt.Minutes() + "min";
            breakDown.CarryPart = tt.TotalHours() * carryTripPrice;

            breakDown.MassPart = 0;

            BDPrint("SIIRTOAJO", breakDown.CarryPart());
            BDPrint(" Kesto", breakDown.RateValue);
            BDPrint(" Taksa", breakDown.CarryHourPrice);

        } else {
            float matka = te.DistanceS;
            float carrykmPrice = 0;

            if ((te.TravelType & 4) != 0) {

                carrykmPrice = priceList.GetRate("SiirtoajoLMK_Km", sectori);
                carrykmPrice = carrykmPrice * erikoisakselikerroin;
            } else if ((te.TravelType & 2) != 0) {

                carrykmPrice = priceList.GetRate("SiirtoajoOma_Km", sectori);
                carrykmPrice = carrykmPrice * erikoisakselikerroin;

            }

            // extraKmPrice is set only on this km-based carry path. Everywhere else it stays 0, so
            // the requested-km rate line is not printed.
            extraKmPrice = carrykmPrice;

            breakDown.CarryKmPrice = carrykmPrice + " €/km";
            breakDown.RateUnit = "€/km";
            breakDown.RateValue = matka + " km";
            breakDown.CarryPart = carrykmPrice * matka;

            breakDown.MassPart = 0;

            BDPrint("SIIRTOAJO", breakDown.CarryPart());
            BDPrint(" Matka", breakDown.RateValue);
            BDPrint(" Taksa", breakDown.CarryKmPrice);
        }

        float ksTaksaEuroTunti = 0;

        if ((te.TravelType & 4) != 0) {
            ksTaksaEuroTunti = erikoisakselikerroin * priceList.GetRate("YhdLMK", sectori);
        } else if ((te.TravelType & 2) != 0) {
            ksTaksaEuroTunti = erikoisakselikerroin * priceList.GetRate("YhdOma", sectori);
            // Own-vehicle carry always takes the waiting rate of vehicle type 2, whatever
            // te.VehicleType is.
            hourWaitPrice = priceList.GetTimeRate("WaitTime", 2, sectori);
        }

        breakDown.CarryHourPrice = ksTaksaEuroTunti + " €/h";
        breakDown.CarryHour2Price = te.WorkHours_secondary.TotalHours() * ksTaksaEuroTunti;

        breakDown.CarryPart += breakDown.CarryHour2Price;

        if (breakDown.CarryHour2Price > 0) {
            BDPrint("KSTT", (float) ApeMath.round2dec(breakDown.CarryHour2Price));
            BDPrint(" Kesto", te.WorkHours_secondary.Hours() + "h" + te.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", breakDown.CarryHourPrice);
        }

        // Requested extra hourwork is priced at the KS hourly rate, including the special-trip
        // factor.
        outsideSupervisorPrice = ksTaksaEuroTunti;

    } else {
        float hinnastonMurskeAlennus = 1;
        if ((te.TravelType & 0x20) != 0) {
            // A discount of 0.20 gives a multiplier of 0.80, so a 2.50 €/t rate becomes 2.00 €/t.
            hinnastonMurskeAlennus = 1 - MURSKEAJO_ALENNUS;
            // The sector is switched to "KY" before the km rate lookup below, so that lookup uses
            // the crushed-rock sector. The wait and work rates were already fetched with the
            // original sector.
            sectori = MURSKEAJO_SEKTORI;
            BDPrint("MURSKE", -MURSKEAJO_ALENNUS * 100 + "%");
        }

        if (te.HourworkOnly == false) {
            int kmSpan = (int) te.Distance;
            breakDown.RateUnit = "€/km";
            breakDown.RateValue = kmSpan + " km";

            float tonnKmPrice = priceList.GetKmRate(kmSpan, te.VehicleType, sectori);

            tonnKmPrice = tonnKmPrice * hinnastonMurskeAlennus;

            breakDown.MassPart = tonnKmPrice * cargoLoadTn;

            breakDown.TonnRate = tonnKmPrice + " €/t";

            breakDown.CarryPart = 0;
            breakDown.TransitExtra = 0;

            BDPrint("AU €", breakDown.MassPart());
            BDPrint(" AU km", breakDown.RateValue);
            BDPrint(" Taksa", breakDown.TonnRate);
            BDPrint(" Sektori", sectori);

        } else {
            breakDown.RateUnit = "€/h";
            breakDown.RateValue = "TT";
        }

        outsideSupervisorPrice = hourWorkPrice;
    }

    breakDown.WaitHourPrice = hourWaitPrice + " €/h";
    breakDown.WorkHourPrice = hourWorkPrice + " €/h";

    // Waiting and work hours are billed the same way in every branch, with rates chosen above.
    breakDown.WaitingPrice = te.WaitHours.TotalHours() * hourWaitPrice;
    breakDown.HourworkPrice = te.WorkHours.TotalHours() * hourWorkPrice;

    if (breakDown.WaitingPrice > 0) {
        BDPrint("ODOTUS YHT €", breakDown.WaitingPrice());
        BDPrint(" Kesto", te.WaitHours.Hours() + "h" + te.WaitHours.Minutes() + "min");
        BDPrint(" Taksa", breakDown.WaitHourPrice);
    }

    if (breakDown.HourworkPrice > 0) {
        BDPrint("TT YHT €", breakDown.HourworkPrice());
        BDPrint(" Kesto", te.WorkHours.Hours() + "h" + te.WorkHours.Minutes() + "min");
        BDPrint(" Taksa", breakDown.WorkHourPrice);
    }

    // Secondary waiting is added to WaitingPrice only after the main waiting line is printed, so
    // "ODOTUS YHT" shows the main part alone while the total includes both.
    float siivousWaitPrice = (float) (te.WaitHours_secondary.TotalHours() * hourWaitPrice);
    if (siivousWaitPrice > 0) {
        BDPrint("KS-ODOTUS €", ((float) ApeMath.round2dec(siivousWaitPrice)));
        BDPrint(" Kesto", te.WaitHours_secondary.Hours() + "h" + te.WaitHours_secondary.Minutes() + "min");
        BDPrint(" Taksa", breakDown.WaitHourPrice);

        breakDown.WaitingPrice += siivousWaitPrice;
    }

    BDPrint("--------------", "");
    // The total is printed before the requested extras below; those extras are only listed in the
    // breakdown text and are never added to breakDown.
    BDPrint("YHTEENSÄ", breakDown.TotalPrice());

    if (te.ExtraHourworkMinutes > 0) {
        BDPrint();
        BDPrint("TT € Pyydetty lisä", (float) ApeMath.round2dec(outsideSupervisorPrice * (float) te.ExtraHourworkMinutes / 60.0f));
        BDPrint(" Kesto", te.ExtraHourworkMinutes + " min");
    }

    if (te.ExtraKilometers > 0) {
        BDPrint();
        BDPrint("Km pyydetty lisä", te.ExtraKilometers + " km");

        if (extraKmPrice > 0) {
            BDPrint(" Taksa", "€/km", extraKmPrice);
        }
    }

    // The text is copied out before the builder is reset, so the returned breakdown keeps its own
    // string.
    breakDown.FullBreakdown = bd.toString();
    BDStart();

    return breakDown;
}
}
