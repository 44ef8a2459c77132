/*
 * Computes the price of one transport leg under one of several regional pricing routines and
 * returns a PriceBreakdown holding the numeric price parts, rate labels, and a tab-separated text
 * breakdown. getPrice stores the recalculation flag, then dispatches on priceCalcRoutine to one
 * private routine; the four Lahti codes share one routine and differ only by a contract prefix.
 * Each routine reads rates from the loaded PriceList, raises the cargo to a guaranteed minimum,
 * and picks a pricing branch from the TravelType bit flags. It then adds waiting and work-hour
 * charges. All routines append to the shared bd builder, which BDStart resets before and after
 * each run. Hour-work branches also add trip time into the caller's TransportInfo unless
 * reCalculate is set. Call order is: construct, loadPrices, optionally SetParameters, then
 * getPrice.
 */
package fi.dallatra.ape.pricecalc;

import fi.dallatra.ape.AppGlobals;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PriceCalculator {

    /**
     * Method tag that getPrice accepts and passes unchanged to whichever routine is selected.
     */
    public static enum PricingMethod
    {
        Unused,
        Time,
        Distance;
    }

    /**
     * Set by every constructor call, so getInstance returns the most recently constructed
     * calculator. handleMeterToggleExtra reads its price list through this reference, not through
     * this.
     */
    private static PriceCalculator instance = null;

    /**
     * Formats the start and end times of the leg as hours and minutes in the breakdown header
     * lines.
     */
    final SimpleDateFormat SDF_TIME = new SimpleDateFormat("HH:mm");

    final String PRICECALC_VERSION_STRING = "v3.0";

    private Logger log;

    /**
     * SJK multiplier for a return load (TravelType bit 8): the ton-km rate is halved and measured
     * only from the last stop. For example, a 4.00 €/t rate becomes 2.00 €/t.
     */
    final float SJK_PALUUKUORMA_KERROIN = 0.50f;
    /**
     * SJK carries whose total kilometres are below this limit use the "siirtoLahi" rates. At 15 km
     * or more they use the "siirtoKauko" rates plus a per-km charge.
     */
    final float SJK_LAHISIIRTO_MAX_KM = 15.0f;

    // Yhdistelmä siirtoajon osuus massahinnasta:
    private float YHD_SIIRTOAJO_OSUUS = 0.20f;

    // murskeenkuljetushinnoittelu sektorin 'KY' mukaan:
    private final String MURSKEAJO_SEKTORI = "KY";
    /**
     * Discount fraction for crushed-stone runs (bit 0x20), applied as the factor 1 minus this
     * value, so 0.20 gives 0.80. SetMurskeAlennus replaces it. getPriceTku overwrites it with 0.25
     * on every call, and the new value stays on the instance.
     */
    private float MURSKEAJO_ALENNUS = 0.20f;

    // Sova parametrit:
    private float SOVA_LAHISIIRTO_MAX_KM = 30;
    /**
     * Sova carries pay kilometres only beyond max(SOVA_LAHISIIRTO_MAX_KM, last-stop km). When the
     * total kilometres reach this limit, the "…200" per-km rates are used instead of the normal
     * ones.
     */
    private float SOVA_PITKASIIRTO_MAX_KM = 200;

    /**
     * Axle count used to build axle-specific price names such as "WorkTime0.3" or "Hiab0.3".
     * SetParameters stores it as given.
     */
    private int AXLE_COUNT = 3;
    /**
     * Minimum billed tonnage for non-Kasetti vehicles whenever more than 0.1 t of cargo is
     * recorded. With the default, 12.5 t is billed as 18 t, while 0 t stays 0.
     */
    private float MIN_CARGO_LOAD_T = 18;
    /**
     * Same guaranteed minimum for Kasetti vehicles, 36 t by default. SetParameters converts it
     * from kilograms.
     */
    private float MIN_CARGO_LOAD_KASETTI_T = 36;
    /**
     * Maximum weight used by getPriceJkl to derive an 80% guaranteed load and a capacity class.
     * getPricePori adds it to MAX_WEIGHT_KASETTI_T to choose between the "_50" and "_60" Kasetti
     * rates.
     */
    private float MAX_WEIGHT_NUPPI_T  = 20;
    /**
     * Kasetti maximum weight. With the defaults, 44 + 20 = 64 t, so Pori uses the "_60" rate
     * names.
     */
    private float MAX_WEIGHT_KASETTI_T = 44;

    /**
     * Copied from getPrice on every call. While true, hour-work branches do not add the trip time
     * to WorkHours again, so repricing the same TransportInfo does not count the trip twice.
     */
    private boolean reCalculate = false;

    /**
     * Compared with the PriceCalcType constants in getPrice and handleMeterToggleExtra. A value
     * matching no case produces an empty PriceBreakdown.
     */
    private int priceCalcRoutine = 0;

    /**
     * Stays null until loadPrices. Most routines throw an Exception with a Finnish message when
     * they find it null.
     */
    private PriceList priceList = null;
    /**
     * Shared text buffer for the breakdown. Only one calculation can fill it at a time, because
     * each routine resets it at start and end.
     */
    private StringBuilder bd;
    /**
     * Read only by getPriceUusimaa. When true, a first trip of a combined carry also gets a carry
     * part of YHD_SIIRTOAJO_OSUUS times the mass part.
     */
    private boolean in_YhdistelmaLisa = false;

    /**
     * Values compared against te.setSiirtoSubType in getPriceJkl to choose Nuppi, Vaunu or
     * Yhdistelmä carry rates. Any other value falls to the Yhd rate where a default exists.
     */
    public final int CARRYSUBTYPE_NUPPI_JKL = 1;
    public final int CARRYSUBTYPE_VAUNU_JKL = 2;
    public final int CARRYSUBTYPE_YHDISTELMA_JKL = 3;

    /**
     * Replaces the buffer with a new empty builder. Every routine calls it before printing and
     * again after copying the text into FullBreakdown, so the next calculation starts clean.
     */
    private void BDStart()
    {
        bd = new StringBuilder();
    }

    /**
     * Appends an empty line, used to separate the requested-extra notes from the total.
     */
    private void BDPrint()
    {
        bd.append("\n");
    }

    /**
     * Writes "label<TAB>value" on its own line, for example "Kuorma t\t18.0".
     */
    private void BDPrint(Object one, Object two)
    {
        bd.append(one).append("\t").append(two).append("\n");
    }

    /**
     * Writes the first two values separated by a space, then a tab and the third. BDPrint(1,
     * "kpl", 45.0) gives "1 kpl\t45.0".
     */
    private void BDPrint(Object one, Object two, Object three)
    {
        bd.append(one).append(" ").append(two).append("\t").append(three).append("\n");
    }

    private void BDPrint(Object one, Object two, Object three, Object four)
    {
        // Writes the first two values with no separator between them. BDPrint("+", 2, "kpl", 90.0)
        // gives "+2 kpl\t90.0", which is the style used for additional-unit lines.
        bd.append(one).append(two).append(" ").append(three).append("\t").append(four).append("\n");
    }

    /**
     * Leaves bd null, so a BDPrint before any BDStart would fail; every routine calls BDStart
     * first. The constructor also registers the new object as the static instance.
     */
    public PriceCalculator(int priceCalculatorRoutine)
    {
        log = LogManager.getLogger("PriceCalc");
        priceCalcRoutine = priceCalculatorRoutine;
        bd = null;
        log.info("PriceCalculator initialized: " + priceCalculatorRoutine);

        instance = this;
    }

    /**
     * Lists the tunable parameters (axles, the minimum loads and maximum weights in tonnes, and
     * the crushed-stone discount) one per line.
     */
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

    /**
     * Throws when no constructor has run yet. Otherwise it returns the last constructed
     * calculator.
     */
    public static PriceCalculator getInstance() throws Exception {
        if (instance == null) {
            throw new Exception("PriceCalculator not instantiated! Please use the following: new PriceCalculator(type)");
        }

        return instance;
    }

    /**
     * Switches the routine used by later getPrice calls. The price list and parameters stay as
     * they are.
     */
    public void ChangePriceCalcType(int priceCalculatorRoutine)
    {
        priceCalcRoutine = priceCalculatorRoutine;
    }

    /**
     * Takes kilograms and stores tonnes, so 18000 becomes 18.0 and 44000 becomes 44.0. The axle
     * count is stored without conversion.
     */
    public void SetParameters(int minCargoLoad, int nbrOfAxles, int minCargoLoadKasetti, int maxWeightNuppi, int maxWeightKasetti)
    {
        AXLE_COUNT = nbrOfAxles;
        MIN_CARGO_LOAD_T = (float) minCargoLoad / 1000.0f;
        MIN_CARGO_LOAD_KASETTI_T = (float) minCargoLoadKasetti / 1000.0f;
        MAX_WEIGHT_NUPPI_T = (float) maxWeightNuppi / 1000.0f;
        MAX_WEIGHT_KASETTI_T = (float) maxWeightKasetti / 1000.0f;
    }

    /**
     * Expects a fraction: 0.25 means 25% off the ton-km rate. A later getPriceTku call replaces it
     * with 0.25.
     */
    public void SetMurskeAlennus(float newval)
    {
        MURSKEAJO_ALENNUS = newval;
    }

    /**
     * Stores isRecalculate in the field before dispatching, because the routines read the field,
     * not a parameter. isSecondTrip reaches each routine under a different name and meaning:
     * applyDiscounts, carryTrip, isReCalculate, DoReCalculate, swapPrice,
     * forcePriceByCarryAndMass, isMultiDrop or shouldSubtractCarryStops.
     */
    public PriceBreakdown getPrice(TransportInfo te, PricingMethod method, boolean isSecondTrip, boolean isRecalculate) throws Exception {
        reCalculate = isRecalculate;

        switch (priceCalcRoutine)
        {
            case PriceCalcType.Uusimaa:
                return getPriceUusimaa(te, method, isSecondTrip);
            case PriceCalcType.SJK:
                return getPriceSjk(te, method, isSecondTrip);
            case PriceCalcType.Sova:
                return getPriceSova(te, method, isSecondTrip);
            case PriceCalcType.Turku:
                return getPriceTku(te, method, isSecondTrip);
            case PriceCalcType.LPR:
                return getPriceLpr(te, method, isSecondTrip);
            case PriceCalcType.Tampere:
                return getPriceTre(te, method, isSecondTrip);
            case PriceCalcType.Kuopio:
                return getPriceKuopio(te, method, isSecondTrip);
            // The Lahti codes all call getPriceLahti and differ only in the prefix. "TT", "KTi"
            // and "LTi" have their own rate rules there, and "Sor" takes the default case with a
            // transfer hour rate of 0.
            case PriceCalcType.Lahti:
                return getPriceLahti(te, method, isSecondTrip, "TT");
            case PriceCalcType.Kouvola:
                return getPriceKouvola(te, method, isSecondTrip);
            case PriceCalcType.Lahti_KTimonen:
                return getPriceLahti(te, method, isSecondTrip, "KTi");
            case PriceCalcType.Lahti_LHTimonen:
                return getPriceLahti(te, method, isSecondTrip, "LTi");
            case PriceCalcType.Lahti_Sorhei:
                return getPriceLahti(te, method, isSecondTrip, "Sor");
            case PriceCalcType.Kotka:
                return getPriceKotka(te, method, isSecondTrip);
            case PriceCalcType.JKL:
                return getPriceJkl(te, method, isSecondTrip);
            case PriceCalcType.JNS:
                return getPriceJoensuu(te, method, isSecondTrip);
            case PriceCalcType.Pori:
                return getPricePori(te, method, isSecondTrip);

            default:
                break;
        }

        return new PriceBreakdown();//zero price for an unknown routine
    }

    /**
     * Acts only for the Pori routine; every other routine returns null. If the stored
     * "meterToggleKm" preference is at least 15, it returns the "MeterToggleKm" extra with
     * AddedCount set to those kilometres. Otherwise it returns the "MeterToggleTime" extra with
     * AddedCount derived from "meterToggleTime".
     */
    public PriceList.ExtraPriceEntry handleMeterToggleExtra() throws Exception {
        PriceList.ExtraPriceEntry toReturn = null;
        // The iterator is taken from the static instance's price list before the routine check.
        // The price list must be loaded even though only Pori uses the result.
        Iterator<PriceList.ExtraPriceEntry> it = PriceCalculator.getInstance().PriceList().GetExtras().iterator();

        switch (priceCalcRoutine)
        {
            case PriceCalcType.Pori:
                // 15 is the threshold between the km-based and time-based extra: 15.0 selects km,
                // and 14.9 selects time.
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
                    // Truncates the stored kilometres to whole units, so 17.8 becomes 17, and
                    // writes them into the found entry.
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
                    // The cast applies before the division, so the value is truncated and then
                    // divided as an integer by 60. A stored 150 gives 2, and anything under 60
                    // gives 0.
                    toReturn.AddedCount = (int)AppGlobals.appPrefs.getFloat("meterToggleTime", 0) / 60;
                }
                break;
        }
        return toReturn;
    }

    /**
     * Replaces the active price list. Later getPrice calls read rates from it.
     */
    public void loadPrices(PriceList newPrices) {
        priceList = newPrices;
    }

    public PriceList PriceList()
    {
        return priceList;
    }

private PriceBreakdown getPriceUusimaa(TransportInfo te, PricingMethod method, boolean isSecondTrip) throws Exception {
    // Uusimaa pricing reads rates for te.Sector, except crushed-stone runs, which switch to "KY".
    // Branches are chosen by TravelType bits: 0x80 hour work, 0x40 fixed €/t, combined carry,
    // plain carry, otherwise ton-km. The shared tail then adds waiting, work-hour and secondary
    // waiting charges.
    if (priceList == null) {
        throw new Exception("ei hinnastoa ladattuna!");
    }

    BDStart();

    PriceBreakdown breakDown = new PriceBreakdown();
    // May be reassigned to "KY" in the crushed-stone branch. The time rates above that branch have
    // already been read with the original sector.
    String sectori = te.Sector;

    // 1000 --> tonneiksi
    float cargoLoadTn = (te.CargoLeftFront + te.CargoLeftRear) / 1000.0f;

    // The end time in this header is the current clock time, not te.EndTime.
    BDPrint("Kok m.", (int)te.te.totalKilometers + " km");
    BDPrint("Aika", SDF_TIME.format(te.te.lastStopTime) + "-" + SDF_TIME.format(new Date()));
    BDPrint("Auto", getCTT(te.VehicleType));

    // Cargo under 0.1 t is treated as none and is not raised. Otherwise it becomes at least the
    // guaranteed minimum, so 12.5 t on a Nuppi is billed as 18 t.
    if (cargoLoadTn > 0.1f) {
        BDPrint("Kuorma", cargoLoadTn + " tn");

        // kasetissa oletuksena 36 tonnia kuormaa
        if (te.VehicleType == CarType.Kasetti) {
            cargoLoadTn = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoLoadTn);
            BDPrint("Takuu", MIN_CARGO_LOAD_KASETTI_T + " tn");
        } else {
            cargoLoadTn = Math.max(MIN_CARGO_LOAD_T, cargoLoadTn);
            BDPrint("Takuu", MIN_CARGO_LOAD_T + " tn");
        }
    }

    // Base waiting and work rates for the vehicle type in the sector. The branches below may
    // override them.
    float hourWaitPrice = priceList.GetTimeRate("WaitTime", te.VehicleType, sectori);
    float hourWorkPrice = priceList.GetTimeRate("WorkTime", te.VehicleType, sectori);

    // Akselimäärän mukainen työtuntihinta, jos sellainen on hinnastossa:
    if ((te.VehicleType == CarType.Nuppi)) {
        // With the default three axles, the name looked up is "WorkTime0.3". If it is not in the
        // sector, the vehicle-type rate stays.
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

    // Bit 0x80 marks hour work. The trip is charged through WorkHours in the shared tail, not as a
    // mass or carry part.
    if ((te.TravelType & 0x80) == 0x80) {
        // muut tuntityöt
        breakDown.RateUnit = "€/h";

        if (!reCalculate) {
            // Adds the trip's TripTimeM seconds to the caller's WorkHours. On a recalculation the
            // time is already there and is not added again.
            te.WorkHours = te.WorkHours.Add(TimeSpan.FromSeconds(te.TripTimeM));
        }

        // A selected named price replaces the work rate for this leg. Either way, the
        // requested-extra hours are later priced at the same work rate.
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
            // A fixed-price run with no matching preset stops the calculation instead of pricing
            // at zero.
            throw new PresetNotFoundException("Pettuajo preset not found: " + te.SelectedNamedPrice);
        }

        // MassPart is the preset €/t times the guaranteed tonnage, for example 6.5 €/t × 18 t =
        // 117.
        float tonnPrice = priceList.GetRate(te.SelectedNamedPrice, sectori);

        breakDown.RateUnit = "€/t";
        breakDown.RateValue = cargoLoadTn + " t";
        breakDown.TonnRate = tonnPrice + " €/t";
        breakDown.MassPart = tonnPrice * cargoLoadTn;
        breakDown.CarryPart = 0;

        BDPrint("RC-ROUHE", breakDown.TonnRate, breakDown.MassPart());

        outsideSupervisorPrice = hourWorkPrice;

    } else if (travelType == 4 + 1 || travelType == 1 + 2) {

        // Reached when the low three TravelType bits equal exactly 5 (LMK plus combined) or 3 (own
        // plus combined). A value of 7, or a carry bit without the combined bit, goes to the next
        // branch.
        TimeSpan tt = TimeSpan.FromSeconds(te.TripTimeS);

        // The distance is truncated to whole kilometres before the rate lookup, so 24.9 km is
        // priced as 24 km.
        int kmSpan = (int) te.Distance;

        // For combined runs that are not hour-work-only, the load is priced by ton-km. The carry
        // share is added on top, depending on whether this is the first or second trip.
        if (te.HourworkOnly == false) {
            float tonnKmPrice = priceList.GetKmRate(kmSpan, te.VehicleType, sectori);

            breakDown.RateUnit = "€/km";
            breakDown.RateValue = kmSpan + " km";

            breakDown.TonnRate = tonnKmPrice + " €/t";

            // On the first trip the cargo is priced in full. With in_YhdistelmaLisa set, a carry
            // part of 20% of it is added, so a 300 € mass part adds 60 €.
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
                // On a second trip without a KS contract, only the 20% carry share is charged and
                // the mass part stays 0. With a contract, this leg gets no carry charge.
                breakDown.CarryPart = cargoLoadTn * tonnKmPrice * YHD_SIIRTOAJO_OSUUS;
                BDPrint("AKS ", (YHD_SIIRTOAJO_OSUUS * 100) + "%", breakDown.CarryPart());
                BDPrint(" Matka", breakDown.RateValue);
                BDPrint(" Taksa ", breakDown.TonnRate);
            }

        } else {

            // For hour-work-only combined runs, the carry is charged by time at "YhdLMK" (LMK bit)
            // or "YhdOma" (own bit). For example, 1.5 h × 80 €/h = 120.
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

        // The hourly combined rate is looked up again so that secondary work hours are charged in
        // every combined case, including km-priced ones. The amount is added to CarryPart.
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
            BDPrint("KSTT", ApeMath.round2dec(breakDown.CarryHour2Price));
            BDPrint(" Kesto", te.WorkHours_secondary.Hours() + "h" + te.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", breakDown.CarryHourPrice);
        }

        // The combined hourly rate also prices any requested extra hour work printed after the
        // total.
        outsideSupervisorPrice = siirtoajoRate;

    } else if ((te.TravelType & 4) != 0 || (te.TravelType & 2) != 0) {

        // erikoisajon hintakerroin
        float erikoisakselikerroin = 1;

        // Plain LMK or own-machine carry, also reached when all three low bits are set. Only
        // TripTimeS drives the time-based price here.
        TimeSpan tt = TimeSpan.FromSeconds(te.TripTimeS);

        // A special run raises every carry rate in this branch by 15%, for example 70 €/h becomes
        // 80.5 €/h.
        if (te.te.setIsErikoisAjo == true) {
            erikoisakselikerroin = 1.15f;
            BDPrint("KONELAVAEXTRA", "+15%");
        }

        // puhdas LMK/OMA siirtoajo:
        if (te.CarryTripIsTimeBased == true) {
            // Time-based carry: the hours of TripTimeS times "SiirtoajoLMK" or "SiirtoajoOma". The
            // LMK bit is checked first, so it wins when both bits are set.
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
            // Distance-based carry uses DistanceS, for example 40 km × 2.00 €/km × 1.15 = 92. The
            // km rate is kept in extraKmPrice so the requested extra-km note can show it.
            float matka = te.DistanceS;
            float carrykmPrice = 0;

            if ((te.TravelType & 4) != 0) {

                carrykmPrice = priceList.GetRate("SiirtoajoLMK_Km", sectori);
                carrykmPrice = carrykmPrice * erikoisakselikerroin;
            } else if ((te.TravelType & 2) != 0) {

                carrykmPrice = priceList.GetRate("SiirtoajoOma_Km", sectori);
                carrykmPrice = carrykmPrice * erikoisakselikerroin;

            }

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

        // Secondary work hours are charged at the combined hourly rate with the 15% factor. For an
        // own-machine carry without the LMK bit, the waiting rate is also switched to the vehicle
        // type 2 waiting rate.
        float ksTaksaEuroTunti = 0;

        if ((te.TravelType & 4) != 0) {
            ksTaksaEuroTunti = erikoisakselikerroin * priceList.GetRate("YhdLMK", sectori);
        } else if ((te.TravelType & 2) != 0) {
            ksTaksaEuroTunti = erikoisakselikerroin * priceList.GetRate("YhdOma", sectori);
            hourWaitPrice = priceList.GetTimeRate("WaitTime", 2, sectori);
        }

        breakDown.CarryHourPrice = ksTaksaEuroTunti + " €/h";
        breakDown.CarryHour2Price = te.WorkHours_secondary.TotalHours() * ksTaksaEuroTunti;

        breakDown.CarryPart += breakDown.CarryHour2Price;

        if (breakDown.CarryHour2Price > 0) {
            BDPrint("KSTT", ApeMath.round2dec(breakDown.CarryHour2Price));
            BDPrint(" Kesto", te.WorkHours_secondary.Hours() + "h" + te.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", breakDown.CarryHourPrice);
        }

        outsideSupervisorPrice = ksTaksaEuroTunti;

    } else {
        // Ordinary ton-km run. The crushed-stone bit applies the discount factor and switches the
        // sector to "KY" for the km-rate lookup, so a 5.00 €/t rate with a 0.20 discount becomes
        // 4.00 €/t.
        float hinnastonMurskeAlennus = 1;
        if ((te.TravelType & 0x20) != 0) {
            hinnastonMurskeAlennus = 1 - MURSKEAJO_ALENNUS;
            sectori = MURSKEAJO_SEKTORI;
            BDPrint("MURSKE", -MURSKEAJO_ALENNUS * 100 + "%");
        }

        // Mass priced from the km band rate of the truncated distance. Carry and transit extras
        // are cleared so only the load is charged.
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
            // Hour-work-only runs get no mass part. The price comes only from WorkHours in the
            // tail.
            breakDown.RateUnit = "€/h";
            breakDown.RateValue = "TT";
        }

        outsideSupervisorPrice = hourWorkPrice;
    }

    // Common tail for every branch: waiting and work hours are priced at the rates chosen above.
    // Lines are printed only for non-zero amounts.
    breakDown.WaitHourPrice = hourWaitPrice + " €/h";
    breakDown.WorkHourPrice = hourWorkPrice + " €/h";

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

    // Secondary waiting is charged at the normal waiting rate and folded into WaitingPrice. This
    // happens after the main ODOTUS line, so that line shows only the primary waiting.
    float siivousWaitPrice = te.WaitHours_secondary.TotalHours() * hourWaitPrice;
    if (siivousWaitPrice > 0) {
        BDPrint("KS-ODOTUS €", ApeMath.round2dec(siivousWaitPrice));
        BDPrint(" Kesto", te.WaitHours_secondary.Hours() + "h" + te.WaitHours_secondary.Minutes() + "min");
        BDPrint(" Taksa", breakDown.WaitHourPrice);

        breakDown.WaitingPrice += siivousWaitPrice;
    }

    // The total is printed before the requested extras, so the extra hour and kilometre notes
    // below are informational and are not added to any price field.
    BDPrint("--------------", "");
    BDPrint("YHTEENSÄ", breakDown.TotalPrice());

    if (te.ExtraHourworkMinutes > 0) {
        BDPrint();
        // Requested extra minutes priced at outsideSupervisorPrice, for example 30 min at 80 €/h
        // prints 40.00.
        BDPrint("TT € Pyydetty lisä", ApeMath.round2dec(outsideSupervisorPrice * (float) te.ExtraHourworkMinutes / 60.0f));
        BDPrint(" Kesto", te.ExtraHourworkMinutes + " min");
    }

    if (te.ExtraKilometers > 0) {
        BDPrint();
        BDPrint("Km pyydetty lisä", te.ExtraKilometers + " km");

        // The per-km rate is shown only after a distance-based carry, the only branch that sets
        // extraKmPrice.
        if (extraKmPrice > 0) {
            BDPrint(" Taksa", "€/km", extraKmPrice);
        }
    }

    // The finished text is copied into the breakdown before the buffer is reset.
    breakDown.FullBreakdown = bd.toString();
    BDStart();

    return breakDown;
}

    // Hinnan laskenta SJK-hinnaston mukaan
    private PriceBreakdown getPriceSjk(TransportInfo ti, PricingMethod pm, boolean applyDiscounts) throws Exception {

        // SJK pricing uses sector "KY" for every lookup. The third argument, applyDiscounts,
        // allows drop-based carry pricing and decides whether secondary work hours go into
        // CarryPart or MassPart.
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown pb = new PriceBreakdown();

        // Cargo is entered in kilograms and converted to tonnes, for example 16400 kg becomes 16.4
        // t.
        float cargoTons = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        // The header shows the odometer span since the last stop, truncated to whole kilometres.
        BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", ti.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);

        // Applies the same guaranteed minimum as other routines. This tonnage feeds both the fixed
        // and ton-km branches.
        if (cargoTons > 0.1f) {

            BDPrint("Kuorma t", cargoTons);

            if (ti.VehicleType == CarType.Kasetti) {
                cargoTons = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoTons);
                BDPrint("Takuu t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                cargoTons = Math.max(MIN_CARGO_LOAD_T, cargoTons);
                BDPrint("Takuu t", MIN_CARGO_LOAD_T);
            }
        }

        float waitHourRate, hourRate;
        // Base time rates come from sector "KY" whatever ti.Sector holds.
        waitHourRate = priceList.GetTimeRate("WaitTime", ti.VehicleType, "KY");
        hourRate = priceList.GetTimeRate("WorkTime", ti.VehicleType, "KY");

        if (ti.VehicleType == CarType.Nuppi) {
            String rateName = "WorkTime0." + AXLE_COUNT;
            // optGetRate keeps the current rate as a fallback, so axle-specific work and waiting
            // rates apply only when the price list has them.
            hourRate = priceList.optGetRate(rateName, "KY", hourRate);
            rateName = "WaitTime0." + AXLE_COUNT;
            waitHourRate = priceList.optGetRate(rateName, "KY", waitHourRate);

            // A Nuppi with the LMK bit uses the vehicle type 2 waiting rate, even over an
            // axle-specific waiting rate.
            if ((ti.TravelType & 4) != 0)
                waitHourRate = priceList.GetTimeRate("WaitTime", 2, "KY");
        }

        // Hinnan (maksun) laskeminen.


        // 1. Kuljetus
        // 1.1 au
        int tt_carry = ti.TravelType & 4;
        // Bits 4, 2 and 1 select LMK carry, container carry and whole-vehicle carry. Each variable
        // holds the bit value or 0.
        int tt_containerCarry = ti.TravelType & 2;
        int tt_wholeVehicleCarry = ti.TravelType & 1;

        // Hinnoitellaanko kuorma tonneina (ei tunti- eikä kilometriajo)
        boolean cargoPriced = true;

        // The hour, km and fixed branches clear cargoPriced so the ton-km block further down does
        // not price the same cargo a second time.
        if ((ti.TravelType & 0x80) != 0) {

            // Adds the trip time to the caller's work hours once. Recalculations skip this.
            if (!reCalculate)
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            pb.RateUnit = "€/h";
            // RateValue shows the already-updated work hours.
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

            // Bit 0x100 is a km run priced by the odometer distance since the last stop, for
            // example 120.5 − 78.0 = 42.5 km.
            float distance = ti.te.totalKilometers - ti.te.lastStopKilometers;

            // Jos uusi hinta on olemassa.
            float kmRate;
            // Rate precedence is the selected named price first, then "kmAjo0.<axles>" for a Nuppi
            // or "kmAjo2" for a Kasetti. If none exists the rate is 0 and the run is priced at 0.
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY"))
                kmRate = priceList.GetRate(ti.SelectedNamedPrice, "KY");
            else {
                if (ti.VehicleType == CarType.Nuppi) {

                    if (priceList.NamedPriceExists("kmAjo0." + AXLE_COUNT, "KY")) {
                        String hinnastoSelite = "kmAjo0." + AXLE_COUNT;
                        kmRate = priceList.GetRate(hinnastoSelite, "KY");
                    } else kmRate = 0;
                } else if (ti.VehicleType == CarType.Kasetti) {

                    // Tällä rivillä varaudutaan tilanteeseen että hintaa ei määritelty.
                    if (priceList.NamedPriceExists("kmAjo2", "KY"))
                        kmRate = priceList.GetRate("kmAjo2", "KY");
                    else kmRate = 0;
                } else kmRate = 0;
            }

            pb.RateUnit = "€/km";
            pb.RateValue = distance + " km";
            // For example, 42.5 km × 1.90 €/km = 80.75, stored as MassPart.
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

            // The preset rate is read without an existence check. The result is that €/t times the
            // guaranteed tonnage.
            pb.RateUnit = "€/t";
            pb.RateValue = cargoTons + " t";
            pb.TonnRate = fixedTonRate + " €/t";
            pb.MassPart = fixedTonRate * cargoTons;
            pb.CarryPart = 0;

            BDPrint("KIINTEÄ", pb.TonnRate, pb.MassPart);
            cargoPriced = false;

        } else if ((tt_carry != 0 || tt_containerCarry != 0) && applyDiscounts) {

            // Machine drops counted since the last stop, from the running totals.
            int ks_yhdistelmaPudotukset = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;

            // Drops priced at the base rate. The remaining drops stay in ks_yhdistelmaPudotukset
            // and are priced at the additional ("Lisa") rate.
            int ks_yks_lahiSiirtoja = 0;

            // Billed carry distance: total km rounded, minus the rounded last-stop km only when
            // the last stop was at 15 km or more. Total 52.4 with last stop 18.6 gives 52 − 19 =
            // 33. With a last stop of 10 it stays 52.
            float Tpitka = Math.round(ti.te.totalKilometers); // Siirron etäisyys (km)

            // Väli otetaan huomioon vain kun (edellisen jälkeinen) paaajo
            // oli vahintaan 15 km.
            if (ti.te.lastStopKilometers >= 15)
                Tpitka -= (float) Math.round(ti.te.lastStopKilometers);

            int siirtojakaukopakuja = 0; // Sisäinen muuttuja

            // Ensimmäinen pudotus hinnoitellaan perussiirtona, loput lisäsiirtoina.
            if (!ti.ChargedKSContract) {
                // Without a KS contract, the first drop is priced as a base carry and the rest as
                // additional ones: 3 drops give 1 base and 2 additional, 0 drops give none. With a
                // contract every drop is priced at the additional rate.
                siirtojakaukopakuja = ks_yhdistelmaPudotukset - 1;
                siirtojakaukopakuja = Math.max(siirtojakaukopakuja, 0);
                ks_yks_lahiSiirtoja = ks_yhdistelmaPudotukset - siirtojakaukopakuja;
                ks_yks_lahiSiirtoja = Math.max(ks_yks_lahiSiirtoja, 0);
                ks_yhdistelmaPudotukset = siirtojakaukopakuja;
            }

            // Yhdistelmäsiirto
            if (tt_wholeVehicleCarry != 0) {
                // The whole-vehicle bit selects the combined rates "yhdLisa" and "yhdSiirto". It
                // is checked before the distance-based choice between near and far carry.
                float rate_kasetti1 = priceList.GetRate("yhdLisa", "KY"),
                        rate_kasetti2 = priceList.GetRate("yhdSiirto", "KY");

                // For example, 1 base drop at 150 plus 2 additional drops at 80 gives a CarryPart
                // of 310.
                pb.CarryPart = ks_yhdistelmaPudotukset * rate_kasetti1;
                pb.CarryPart += ks_yks_lahiSiirtoja * rate_kasetti2;

                BDPrint("YHDISTELMÄSIIRTO", pb.CarryPart);
                // Prints the base count and amount, then the additional count and amount, using
                // the three- and four-value line layouts.
                BDPrint(ks_yks_lahiSiirtoja, "kpl", ks_yks_lahiSiirtoja * rate_kasetti2);
                BDPrint("+", ks_yhdistelmaPudotukset, "kpl", ks_yhdistelmaPudotukset * rate_kasetti1);

            } else if (ti.te.totalKilometers < SJK_LAHISIIRTO_MAX_KM) {

                // Lähisiirto
                float rate_kasetti1 = priceList.GetRate("siirtoLahiLisa", "KY");
                // The near or far choice uses total kilometres, not the shortened carry distance
                // computed above.
                float rate_kasetti2 = priceList.GetRate("siirtoLahi", "KY");

                pb.CarryPart = ks_yhdistelmaPudotukset * rate_kasetti1;
                pb.CarryPart += ks_yks_lahiSiirtoja * rate_kasetti2;

                BDPrint("LÄHISIIRTO", pb.CarryPart);
                BDPrint(ks_yks_lahiSiirtoja, "kpl", ks_yks_lahiSiirtoja * rate_kasetti2);
                BDPrint("+", ks_yhdistelmaPudotukset, "kpl", ks_yhdistelmaPudotukset * rate_kasetti1);

            } else if (ti.te.totalKilometers >= SJK_LAHISIIRTO_MAX_KM) {

                // Far carry adds a per-km charge on the billed carry distance to the per-drop
                // fees.
                String erikoisAuTyyppi = "";
                float kaukoRate = 0, kaukoLisaRate = 0, kaukoKm = 0, kaukoKmRate = 0;

                // Kaukosiirto
                // Paalaustapa
                if (tt_containerCarry == 0) {
                    // With the LMK bit but no container bit, the "Vaunu" rates apply and the
                    // header is marked "+VAUNU".
                    erikoisAuTyyppi = "+VAUNU";
                    kaukoLisaRate = priceList.GetRate("siirtoKaukoVaunuLisa", "KY");
                    kaukoRate = priceList.GetRate("siirtoKaukoVaunu", "KY");
                    kaukoKmRate = priceList.GetRate("siirtoKaukoVaunuKm", "KY");
                    kaukoKm = Tpitka * kaukoKmRate;
                } else {
                    kaukoLisaRate = priceList.GetRate("siirtoKaukoLisa", "KY");
                    kaukoRate = priceList.GetRate("siirtoKauko", "KY");

                    // Sub type 2 selects the alternative container km rate "siirtoKaukoKm2", and
                    // the rate is printed as a special run.
                    if (ti.te.setSiirtoSubType == 2) {
                        kaukoKmRate = priceList.GetRate("siirtoKaukoKm2", "KY");
                        BDPrint("ERIKOISAJO", kaukoKmRate + "€/km");

                    } else kaukoKmRate = priceList.GetRate("siirtoKaukoKm", "KY");

                    kaukoKm = Tpitka * kaukoKmRate;

                }

                // For example, 1 base drop at 150, 2 additional at 80 and 33 km at 2.00 €/km give
                // 150 + 160 + 66 = 376.
                pb.CarryPart = ks_yhdistelmaPudotukset * kaukoLisaRate;
                pb.CarryPart += ks_yks_lahiSiirtoja * kaukoRate;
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
            // Only runs with the whole-vehicle bit reach ton-km pricing here, and only without
            // carry bits and while no earlier branch priced the cargo. With carry bits and no
            // recalculation, the longer of TripTimeS and TripTimeM is instead added to the
            // secondary work hours.
            if (tt_carry == 0 && tt_containerCarry == 0) {
                if (cargoPriced) {

                    // Kuorman vahennys:
                    float cargReduction = 1;

                    // Uses the odometer total truncated to whole km, unless a return load narrows
                    // it below.
                    int kmRateDistance = (int) ti.te.totalKilometers;
                    // The crushed-stone bit is checked first, so a run with both bits gets only
                    // the crushed-stone factor.
                    if ((ti.TravelType & 0x20) != 0) {
                        cargReduction = 1 - MURSKEAJO_ALENNUS;
                        BDPrint("MURSKE x", cargReduction);
                    } else if ((ti.TravelType & 8) != 0) {
                        // A return load halves the rate and prices only the kilometres since the
                        // last stop.
                        cargReduction = SJK_PALUUKUORMA_KERROIN;
                        kmRateDistance = (int) (ti.te.totalKilometers - ti.te.lastStopKilometers);
                        BDPrint("PALUUKUORMA x", cargReduction);
                    }

                    if (!ti.HourworkOnly) {

                        pb.RateUnit = "€/km";
                        pb.RateValue = "€/t";

                        // The km band rate from sector "KY" scaled by the chosen factor.
                        float tonKmRate = priceList.GetKmRate(kmRateDistance, ti.VehicleType, "KY") * cargReduction;

                        // euroTonDiscount is added to the rate per tonne as it stands, so 4.00
                        // with −0.50 gives 3.50 €/t.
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


        // Secondary work hours are always charged at "WorkTime2" from "KY", whatever the vehicle
        // type.
        float hourrateKS = priceList.GetRate("WorkTime2", "KY");


        // Veloitetejen kokoamiskerros
        pb.WaitHourPrice = waitHourRate + " €/h";
        pb.WorkHourPrice = hourRate + " €/h";
        pb.CarryHourPrice = hourrateKS + " €/h";

        // Primary waiting and work charges at the rates chosen above, plus secondary work hours at
        // the KS rate.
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
            // When applyDiscounts is set, secondary work hours join the carry part. Otherwise they
            // are booked into the mass part.
            if (applyDiscounts)
                pb.CarryPart += pb.CarryHour2Price;
            else pb.MassPart += pb.CarryHour2Price;
        }

        // Secondary waiting is charged at the primary waiting rate and added to WaitingPrice.
        float ksSeisontaToimittajalisa = ti.WaitHours_secondary.TotalHours() * waitHourRate;
        if (ksSeisontaToimittajalisa > 0) {
            BDPrint("KS-ODOTUS", ksSeisontaToimittajalisa);
            BDPrint("  Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            BDPrint("  Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += ksSeisontaToimittajalisa;
        }

        BDPrint("--------------", "");
        BDPrint("YHT", pb.TotalPrice());

        // Copies the text before the buffer is reset for the next call.
        pb.FullBreakdown = bd.toString();
        BDStart();

        return pb;
    }

    /**
     * Turku pricing uses sector "KY". It has branches for hour work, fixed €/t, carry and ton-km
     * runs. Carry runs also set the hour rate used to charge secondary waiting.
     */
    private PriceBreakdown getPriceTku(TransportInfo ti, PricingMethod pm, boolean applyDiscounts) throws Exception {

        // Sets the shared crushed-stone discount to 25% before the price list check. The value
        // persists on the calculator after this call.
        MURSKEAJO_ALENNUS = 0.25f;
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        PriceBreakdown pb = new PriceBreakdown();

        // Cargo in tonnes, later raised to the guaranteed minimum.
        float cargoTons = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        // Basic Info
        BDPrint("Väli", (int) ti.te.lastStopKilometers + " - " + (int) ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", ti.VehicleType);

        if (cargoTons > 0.1f) {
            BDPrint("Kuorma t", String.valueOf(cargoTons));
            if (ti.VehicleType == CarType.Kasetti) {
                cargoTons = Math.max(MIN_CARGO_LOAD_KASETTI_T, cargoTons);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                cargoTons = Math.max(MIN_CARGO_LOAD_T, cargoTons);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_T);
            }
        }

        // Hourrates
        float waitHourRate, carryHourRate, hourRate;
        // Base time rates for the vehicle type. carryHourRate stays 0 unless a carry branch sets
        // it.
        waitHourRate = priceList.GetTimeRate("WaitTime", ti.VehicleType, "KY");
        hourRate = priceList.GetTimeRate("WorkTime", ti.VehicleType, "KY");
        carryHourRate = 0; // Will be reset later if needed
        // TKU
        if (ti.VehicleType == CarType.Nuppi) {
            // Axle-specific rates replace the defaults when GetRate succeeds. Any exception from a
            // missing name is swallowed and the defaults are kept.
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
        // Bit values 4, 2 and 1. Their sum is 3 for own-plus-combined and 5 for LMK-plus-combined.
        int tt_containerCarry = ti.TravelType & 2;
        int tt_wholeVehicleCarry = ti.TravelType & 1;

        int tt_calculated_transports = tt_carry + tt_containerCarry + tt_wholeVehicleCarry;

        // Hour work: the trip time is added once to the work hours, and a named preset may replace
        // the work rate.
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

            // A fixed run without its preset throws PresetNotFoundException instead of pricing at
            // zero.
            if (!priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY"))
                throw new PresetNotFoundException("SelectedNamedPrice " + ti.SelectedNamedPrice + " not found");

            // The preset €/t times the guaranteed tonnage, for example 7.2 × 18 = 129.6.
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
                // Time-based carry uses the longer of the two trip times: 3600 s against 5400 s
                // gives 1.5 h.
                float hourlyRate = 0;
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
                // Distance-based carry is priced on the odometer kilometres since the last stop.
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


            // The LMK or own hourly carry rate is kept in carryHourRate, which the secondary
            // waiting charge below depends on. It also prices secondary work hours, which are
            // added to CarryPart.
            float carryHourlyRate = 0;
            if ((ti.TravelType & 4) != 0)
                carryHourlyRate = priceList.GetRate("SiirtoajoLMK", "KY");
            else if ((ti.TravelType & 2) != 0)
                carryHourlyRate = priceList.GetRate("SiirtoajoOma", "KY");

            carryHourRate = carryHourlyRate;
            pb.CarryHourPrice = carryHourlyRate + " €/h";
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
            // The discount factor scales the ton-km rate: with 0.25 it is 0.75, so 6.00 €/t
            // becomes 4.50.
            if ((ti.TravelType & 0x20) != 0) {
                kmRateDistance = 1 - MURSKEAJO_ALENNUS;
                BDPrint("MURSKE", (-MURSKEAJO_ALENNUS * 100) + "%");
            }



            if (!ti.HourworkOnly) {

                // Distance truncated to whole kilometres for the band lookup.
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
        // Secondary waiting costs the carry hourly rate minus 15 €/h, for example (70 − 15) × 2 h
        // = 110. Outside carry branches the rate is 0, the product is not positive, and nothing is
        // charged.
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

    /**
     * Kouvola pricing uses "KY" for time rates. Every carry type is priced by time, and ton-km
     * runs switch sector for crushed stone ("MU") and earth moving ("MS"). Requested extras are
     * printed after the total.
     */
    private PriceBreakdown getPriceKouvola (TransportInfo ti, PricingMethod pm, boolean DoReCalculate) throws Exception
    {
        // The hourly carry rate, set only in the carry branch.
        float Siirtoajon_Taksa;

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
            if (ti.VehicleType==CarType.Kasetti)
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
        // Base waiting and work rates for the vehicle type in "KY".
        float  rateHourPrice  =this.priceList.GetTimeRate("WaitTime", ti.VehicleType, prjCode) ;
        float  rateWorkPrice  =this.priceList.GetTimeRate("WorkTime", ti.VehicleType, prjCode) ;

        if (ti.VehicleType==CarType.Nuppi)
        {
            // axle-specific named prices override the vehicle type rates
            if (this.priceList.NamedPriceExists("WorkTime0."+AXLE_COUNT, prjCode))
            { rateWorkPrice = this.priceList.GetRate("WorkTime0."+AXLE_COUNT, prjCode); }

            if (this.priceList.NamedPriceExists("WaitTime0."+AXLE_COUNT, prjCode))
            { rateHourPrice = this.priceList.GetRate("WaitTime0."+AXLE_COUNT, prjCode); }

        }

        // Local bit masks: 2 own carry, 4 LMK carry, 1 combined. flag is the sum of the bits that
        // are set.
        int AXTRANS_SIIRTO    = 2;
        int AXTRANS_SIIRTOLISA= 4;
        int AXTRANS_PALUU     = 1;

        int siirtofl=    (ti.TravelType & AXTRANS_SIIRTO    );
        int siirtolisafl=(ti.TravelType & AXTRANS_SIIRTOLISA);

        int flag= siirtofl+siirtolisafl+(ti.TravelType & AXTRANS_PALUU);


        // Hour work: the trip time is added once to WorkHours, and a named preset may replace the
        // work rate.
        if ( (ti.TravelType&0x80)==0x80 )
        {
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
            // The fixed €/t preset is read without an existence check and times the guaranteed
            // tonnage.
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
            // Any carry is priced by the longer trip time. The combined bit selects "YhdLMK",
            // otherwise "SiirtoajoLMK" for both own and LMK carries. For example, 1.5 h × 90 €/h =
            // 135.
            TimeSpan ts=TimeSpan.FromSeconds(Math.max(ti.TripTimeM,ti.TripTimeS)); //TripTimeS = ajettu sekunneissa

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
            // Secondary work hours are charged at the same carry rate and added into CarryPart.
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
            // Ton-km run. The special bits are checked in order crushed stone, earth moving,
            // return load, so only the first one set applies.
            float LMKRate=1.0f;
            int   distanceKm=(int)ti.Distance;
            String section="KY";

            // Crushed stone has no discount factor here. Instead the rate comes from the "MU"
            // sector table.
            if ( (ti.TravelType&0x20)!=0)
            {
                BDPrint("MURSKE","U");
                section="MU";
            }
            else if ( (ti.TravelType&0x200)!=0)
            {
                // Earth moving replaces the guaranteed tonnage with the raw cargo sum. Values
                // above 40 are divided by 1000, so 12000 becomes 12.0, while 25 stays 25 and is
                // shown as m3.
                cargoT=ti.CargoLeftFront+ti.CargoLeftRear;
                if (cargoT> 40.0f) cargoT/=1000.0f;
                BDPrint("MAANSIIRTO",cargoT+" m3");
                section="MS";
            }
            else if ( (ti.TravelType&8)!=0)
            {
                // A return load pays 70% of the km rate.
                LMKRate=0.70f;
                BDPrint("Paluukuorma","-30 %");
            }

            if (!ti.HourworkOnly)
            {
                pb.RateUnit="€/km";pb.RateValue=distanceKm+" km";

                // Km band rate from the chosen sector, scaled by the return-load factor.
                float mAu=priceList.GetKmRate(distanceKm, ti.VehicleType, section)  ;
                mAu*=LMKRate;

                pb.MassPart=cargoT*mAu;
                pb.TonnRate=mAu+" €/t";
                pb.CarryPart=0.0F;
                pb.TransitExtra=0.0F;

                // The AU lines appear only for a positive mass part. The "Au" rate is stored in
                // Json either way.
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

        // Primary waiting and work hours at the chosen rates. Each non-zero amount also stores its
        // rate in Json.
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

        // Secondary waiting is rounded to cents, charged at the waiting rate and added to
        // WaitingPrice.
        float odotusHinta=ApeMath.round2dec(ti.WaitHours_secondary.TotalHours()*rateHourPrice);
        if (odotusHinta>0)
        {
        BDPrint("KS-ODOTUS",odotusHinta);
        BDPrint("  Kesto",ti.WaitHours_secondary.Hours()+"h"+ti.WaitHours_secondary.Minutes()+"min");
        BDPrint("  Taksa",rateHourPrice+" €/h");
        pb.WaitingPrice+=odotusHinta;
        pb.Json.put("Ksod",rateHourPrice);
        }

        // Total printed before the requested extras, which are notes only.
        BDPrint("--------------","");
        BDPrint("YHTEENSÄ",pb.TotalPrice());



        if (ti.ExtraHourworkMinutes>0)
        {
            BDPrint();
            // Requested minutes at the work rate, for example 45 min at 80 €/h gives 60.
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
     * Kotka pricing uses PriceHelper to recognise hour work and carry. Carry time is priced at the
     * work rate plus the "SiirtoLisaKO" surcharge. Ton-km runs use the Kouvola sector rules.
     */
    private PriceBreakdown getPriceKotka (TransportInfo ti, PricingMethod pm, boolean DoReCalculate) throws Exception
    {
        if (this.priceList==null) throw new Exception("ei hinnastoa ladattuna!");
        BDStart();
        PriceBreakdown pb=new PriceBreakdown();

        //----- kuormapaino -----
        float cargoT=(ti.CargoLeftFront+ti.CargoLeftRear)/1000.0f;
        // The header shows the odometer span since the last stop and the leg's time window.
        BDPrint("Väli",(int)ti.te.lastStopKilometers+" - "+(int)ti.te.totalKilometers);
        BDPrint("Aika",SDF_TIME.format(ti.te.lastStopTime)+" - "+SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi",ti.VehicleType);
        BDPrint("Akselit",this.AXLE_COUNT);

        // Guaranteed minimum tonnage, unless the earth-moving branch later replaces the value.
        if (cargoT>0.1f)
        {
            BDPrint("Kuorma t",cargoT);
            if (ti.VehicleType==CarType.Kasetti)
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
        // Base time rates in "KY". Axle-specific names override them for a Nuppi.
        float  rateHourPrice  =this.priceList.GetTimeRate("WaitTime", ti.VehicleType, prjCode) ;
        float  rateWorkPrice  =this.priceList.GetTimeRate("WorkTime", ti.VehicleType, prjCode) ;

        if (ti.VehicleType==CarType.Nuppi)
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
            // Hour work. The work rate may be replaced by a named preset before the carry
            // surcharge is added to it.
            BDPrint("LOHKO","Tuntityöajo €/h");

            pb.RateUnit="€/h";
            pb.RateValue=ti.WorkHours.Hours()+"h"+ti.WorkHours.Minutes()+"min";


            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, prjCode))
            {
                rateWorkPrice=priceList.GetRate(ti.SelectedNamedPrice, prjCode);
            }


            // Hour work that includes a carry splits the trip, unless recalculating: machines-off
            // time goes to WorkHours and machines-on time to the secondary hours. The secondary
            // hours cost the surcharge plus the work rate, for example (10 + 85) × 0.5 h = 47.5.
            if (PriceHelper.HasSiirto(ti.TravelType))
            {
              if (!reCalculate)
              {
               ti.WorkHours= ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
               ti.WorkHours_secondary=ti.WorkHours_secondary.Add(TimeSpan.FromSeconds( ti.te.tripTimeKoneetOn ));
              }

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
              // Plain hour work adds the whole TripTimeM to the work hours.
              if (!reCalculate)
               ti.WorkHours=ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));

            }
        }
        else
        if ( (ti.TravelType&0x40)==0x40 )
        {
            // Fixed €/t run, read without a preset check and times the guaranteed tonnage.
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
            // A carry without hour work is priced by the longer trip time at the work rate plus
            // "SiirtoLisaKO". Secondary hours are added at the same rate.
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
            // Ton-km run with the same special-bit order as Kouvola: crushed stone, then earth
            // moving, then return load.
            float LMKRate=1.0f;
            int   distanceKm=(int)ti.Distance;
            String section="KY";

            // Marks the pricing block in the text.
            BDPrint("LOHKO","Urakka €/t");

            if ( (ti.TravelType&0x20)!=0)
            {
                BDPrint("MURSKE","U");
                section="MU";
            }
            else if ( (ti.TravelType&0x200)!=0)
            {
                // Earth moving uses the raw cargo sum, divided by 1000 only when above 40, so it
                // bypasses the guaranteed minimum.
                cargoT=ti.CargoLeftFront+ti.CargoLeftRear;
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

                // Unlike Kouvola, the AU lines are printed even when the mass part is zero.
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

        // Primary waiting and work charges. Each non-zero amount also records its rate in Json.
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

        // Secondary waiting is rounded to cents and charged at the waiting rate.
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

        // Requested extras are printed after the total and are not added to any price.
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

    /**
     * Kuopio pricing: hour work, or a combined km run on the non-carry call, sets the work rate.
     * When carryTrip is true, the carry block adds per-machine or per-run fees, towing kilometres
     * and loading time. No waiting is charged.
     */
    private PriceBreakdown getPriceKuopio(TransportInfo ti, final PricingMethod method, boolean carryTrip) throws Exception {
        if (priceList == null) {
            throw new Exception("ei hinnastoa ladattuna!");
        }
        BDStart();
        // This local named bd holds the PriceBreakdown and hides the StringBuilder field. BDPrint
        // still writes to the field, and the text is read back through this.bd.
        PriceBreakdown bd = new PriceBreakdown();


        float kuormaPituusM;

        // Cargo in tonnes, raised to the guaranteed minimum below.
        kuormaPituusM = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000F;

        BDPrint("Väli", (int)ti.te.lastStopKilometers + " - " + (int)ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", ti.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);


        if (kuormaPituusM > .1f) {
            BDPrint("Kuorma t", kuormaPituusM);
            if (ti.VehicleType == CarType.Kasetti) {
                kuormaPituusM = Math.max(MIN_CARGO_LOAD_KASETTI_T, kuormaPituusM);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_KASETTI_T);
            } else {
                kuormaPituusM = Math.max(MIN_CARGO_LOAD_T, kuormaPituusM);
                BDPrint("Takuu  t", MIN_CARGO_LOAD_T);
            }
        }


        // Stays 0 unless the hour-work or combined-km branch runs, so on a carry call WorkHours
        // cost nothing.
        float hourWorkPricePerHour = 0;

        // Hour work: rate precedence is the vehicle-type rate, then the axle-specific rate for a
        // Nuppi, then the selected named preset.
        if ((ti.TravelType & 0x80) == 128) {
            // Tuntityö
            if (!this.reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }

            hourWorkPricePerHour = priceList.GetTimeRate("WorkTime", ti.VehicleType, "KY");
            if (ti.VehicleType == CarType.Nuppi && priceList.NamedPriceExists("WorkTime0." + AXLE_COUNT, "KY")) {
                hourWorkPricePerHour = priceList.GetRate("WorkTime0." + AXLE_COUNT, "KY");
            }
            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY")) {
                hourWorkPricePerHour = priceList.GetRate(ti.SelectedNamedPrice, "KY");
            }

            BDPrint("TUNTITYÖAJO", hourWorkPricePerHour + " €/h");
        } else if ((ti.TravelType & 1) == 1 && !carryTrip) {
            // Kilometriperusteinen ajo
            int intDistance = (int)ti.Distance;
            // Combined runs on the non-carry call: the trip time is charged as work hours at the
            // "UWorkTime" rates, and the load is also priced by ton-km unless the run is
            // hour-work-only.
            float intPa2Price = 0;


            // The combined km run also adds its drive time to the work hours, once.
            if (!this.reCalculate) {
                ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.TripTimeM));
            }

            // "UWorkTime" rates, with "UWorkTime0.<axles>" for a Nuppi when present.
            hourWorkPricePerHour = priceList.GetTimeRate("UWorkTime", ti.VehicleType, "KY");
            if (ti.VehicleType == CarType.Nuppi && priceList.NamedPriceExists("UWorkTime0." + AXLE_COUNT, "KY")) {
                hourWorkPricePerHour = priceList.GetRate("UWorkTime0." + AXLE_COUNT, "KY");
            }

            // Normaali km-rate
            if (!ti.HourworkOnly) {
                // Mass part is guaranteed tonnes times the km band rate of the truncated distance.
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

        // The carry block is a separate if, so on a carry call its charges add to whatever the
        // branches above set.
        if (PriceHelper.HasSiirto(ti.TravelType) && carryTrip) {
            // Type 2 carries pay a per-machine fee whose tier depends on the machines-on km: under
            // 5, under 10, or 10 and more. Kilometres beyond 10 are also charged. For example, 14
            // km, 2 drops, tier fee 60 and 3 €/km give 120 + 12 = 132.
            if (PriceHelper.IsSiirtoType2(ti.TravelType)) {

                int siirtoKpl = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;
                float siirtoKm = ti.te.tripKmKoneetOn;
                float siirtoKm10 = 0;

                float siirtoRate;
                float siirtoKmRate;


                if (siirtoKm < 5) {
                    siirtoRate = priceList.GetRate("SiirtoajoKonelavaKpl0", "KY");
                } else if (siirtoKm < 10) {
                    siirtoRate = priceList.GetRate("SiirtoajoKonelavaKpl1", "KY");
                } else {
                    siirtoRate = priceList.GetRate("SiirtoajoKonelavaKpl2", "KY");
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

                // For distances over 10 km the value is shown as "<km>-10 km", marking that only
                // the part beyond 10 is charged per km.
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
                // Type 1 carries pay one fee per run, not per machine, from the same km tiers.
                // Kilometres beyond 10 are charged per km.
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

                // With a KS contract the per-run fee is dropped, but the per-km part still
                // applies.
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

            // Machines-off kilometres, the towing part, are charged at "YhdKm" and added to
            // CarryPart when positive.
            float yhdKmHinta = priceList.GetRate("YhdKm", "KY");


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

            // KS waiting plus KS work hours; summed without changing ti, so a recalculation charges
            // the same loading and unloading time.
            TimeSpan yhdTtAika = TimeSpan.FromSeconds(ti.WaitHours_secondary.TotalSeconds() + ti.WorkHours_secondary.TotalSeconds());
            // Loading and unloading time, the secondary waiting plus secondary work seconds, is
            // charged at "YhdHour".
            float yhdTtHinta = priceList.GetRate("YhdHour", "KY");

            bd.RateValue = yhdTtAika.Hours() + "h" + yhdTtAika.Minutes() + "min";
            bd.CarryHourPrice = yhdTtHinta + " €/h";


            // For example, 45 min of combined secondary time at 60 €/h adds 45 to CarryPart.
            float yhdTtPrice = yhdTtAika.TotalHours() * yhdTtHinta;

            if (yhdTtPrice > 0) {
                BDPrint("KUORM/PURKU TT", ApeMath.round2dec(yhdTtPrice));
                BDPrint(" Aika", bd.RateValue);
                BDPrint(" Taksa", bd.CarryHourPrice);
                bd.CarryPart += yhdTtPrice;
            }

        }


        // The waiting rate is fixed at 0, so WaitingPrice is always 0 here and the ODOTUS line is
        // not printed.
        bd.WaitHourPrice = 0F + " €/h";
        bd.WorkHourPrice = hourWorkPricePerHour + " €/h";


        bd.WaitingPrice = ti.WaitHours.TotalHours() * 0F;
        // Work hours cost the rate from the hour-work or combined-km branch, or 0 when neither
        // ran.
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

        // this.bd is the text buffer, since bd here refers to the local breakdown.
        bd.FullBreakdown = this.bd.toString();

        BDStart();

        return bd;
    }

    /**
     * Tampere pricing uses "KY" and "MU". Carry runs charge a per-run fee plus km, or machines-on
     * time. Waiting and work hours are priced only on the non-carry call. Secondary work hours of
     * at least one minute are always charged.
     */
    private PriceBreakdown getPriceTre(TransportInfo ti, final PricingMethod method, boolean carryTrip) throws Exception {
        BDStart();
        // This local bd hides the StringBuilder field, as in the Kuopio routine; the text is read
        // back via this.bd.
        PriceBreakdown bd = new PriceBreakdown();

        float waitPricePerHour;

        float kuormaPituusM;
        // Cargo in tonnes, raised to the guaranteed minimum below.
        kuormaPituusM = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000F;


        BDPrint("Väli", (int)ti.te.lastStopKilometers + " - " + (int)ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("Auto", ti.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);


        if (kuormaPituusM > .1f) {
            BDPrint("Kuorma t", kuormaPituusM);
            if (ti.VehicleType == CarType.Kasetti) {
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
        if (ti.VehicleType == CarType.Nuppi) {
            // Axle-specific work rate for a Nuppi, used only when the price list has it.
            String axleRateName = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(axleRateName, "KY"))
                hourWorkPricePerHour = priceList.GetRate(axleRateName, "KY");
        }


        // Hour work: the trip time is added once to the work hours, and a named preset may replace
        // the rate.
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
            // Fixed €/t preset, read without an existence check, times the guaranteed tonnage.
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
            // Carry price components. They stay zero on the non-carry call, so that call charges
            // no carry.
            float kmLen;
            float keskikm;
            float siirtoKaPrice;

            // On a carry call, type 1 uses the "Lavetti" fee and km rate, and other carry types
            // use the "Lava" ones. Distance is the machines-on km.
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


            // A distance-based carry charges the per-run fee only when every loaded machine has
            // been unloaded and at least one drop happened since the last stop. Otherwise only
            // kilometres count. For example, 12.3 km × 2.5 + 150 = 180.75.
            if (!ti.CarryTripIsTimeBased) {
                if (carryTrip) {
                    int pudotukset = ti.te.totalKonePudotukset - ti.te.lastStopKonePudotukset;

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


                // Fee and km rate are stored in Json even when they are zero.
                bd.Json.put("KsKrt", siirtoKaPrice);
                bd.Json.put("Kskm", keskikm);
            } else if (ti.CarryTripIsTimeBased) {

                // A time-based carry charges the machines-on trip time at "SiirtoTuntiLavetti",
                // for example 1.25 h × 96 = 120.
                bd.RateUnit = "€/h";

                float siirto_tuntityona = priceList.GetRate("SiirtoTuntiLavetti", "KY");

                TimeSpan siirtoTuntityonaAika = TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn);
                bd.CarryPart = siirtoTuntityonaAika.TotalHours() * siirto_tuntityona;

                bd.Json.put("Kstt", siirto_tuntityona);
                BDPrint("SIIRTO TUNTITYÖNÄ", bd.CarryPart);
                BDPrint(" Taksa", siirto_tuntityona + " €/h");
                BDPrint(" Aika", PriceHelper.HHMM(siirtoTuntityonaAika));
            }


            // On the non-carry call a carry-type run still prices its load by ton-km, unless it is
            // hour-work-only.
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


            // Ordinary run. Crushed stone only switches the km table to "MU"; no discount factor
            // is applied.
            if (!ti.HourworkOnly) {
                // Kilometriperusteinen

                int intDistance = (int)ti.Distance;
                float mitta;
                bd.RateUnit = "€/km";
                bd.RateValue = intDistance + " km";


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
        // Waiting and work hours are priced only on the non-carry call, so a carry call leaves
        // those fields unset.
        if (!carryTrip) {


            bd.WaitHourPrice = waitPricePerHour + " €/h";
            bd.WorkHourPrice = hourWorkPricePerHour + " €/h";


            bd.WaitingPrice = ti.WaitHours.TotalHours() * waitPricePerHour;
            bd.HourworkPrice = ti.WorkHours.TotalHours() * hourWorkPricePerHour;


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
            // Secondary work hours count from 60 seconds up and are priced at the vehicle type 2
            // work rate. The amount is added to HourworkPrice and replaces the WorkHourPrice
            // label.
            float siirtoTuntityonaTuntiPrice = priceList.GetTimeRate("WorkTime", 2, "KY");
            bd.WorkHourPrice = siirtoTuntityonaTuntiPrice + " €/h";

            float siirtoTuntityonaHinta = ti.WorkHours_secondary.TotalHours() * siirtoTuntityonaTuntiPrice;


            BDPrint("KSTT", ApeMath.round2dec(siirtoTuntityonaHinta));
            BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
            BDPrint(" Taksa", bd.WorkHourPrice);

            // Added after the TT line was printed, so that line shows only the primary work hours.
            bd.HourworkPrice += siirtoTuntityonaHinta;
            bd.Json.put("Tt", siirtoTuntityonaTuntiPrice);
        }


        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", bd.TotalPrice());

        bd.FullBreakdown = this.bd.toString();

        BDStart();
        return bd;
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
        // Lahti pricing has no cargo minimum and no requested-extra notes. The contract prefix
        // decides the transfer hour rate. The field reCalculate guards the work-hour update, while
        // isReCalculate only suppresses the ton-km part.
        BDStart();
        float rateMin, rateHr, rateT;

        PriceBreakdown pb = new PriceBreakdown();
        // Cargo in tonnes, priced as recorded with no guaranteed minimum.
        float cargoT = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint( "Väli", (int)ti.te.lastStopKilometers + " - " + (int)ti.te.totalKilometers);
        BDPrint( "Aika" ,  SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime) );
        BDPrint( "Auto" , ti.VehicleType) ;
        BDPrint( "Sopimus" ,  travelTypePrefix);
        BDPrint( "Akselit" ,AXLE_COUNT );
		// The cargo line is only printed, not adjusted.
		if( cargoT > 0.1f )
			BDPrint( "Kuorma t" ,cargoT);

        // Base waiting and work rates for the vehicle type in "KY".
        rateMin = priceList.GetTimeRate("WaitTime", ti.VehicleType, "KY");
        rateHr = priceList.GetTimeRate("WorkTime", ti.VehicleType, "KY");

        // Axle count specific hour rate, named "WorkTime0.<axles>" in the price list
        if (ti.VehicleType == CarType.Nuppi)
        {
            String konePrice = "WorkTime0." + AXLE_COUNT;

            if (  priceList.NamedPriceExists(konePrice, "KY"))
            {
                rateHr = priceList.GetRate(konePrice,"KY");
            }
        }

        // Contract specific rates; rateHr2 is the hour rate of the transfer drive
        float rateHr2;
        // "TT" keeps the base rates and has a transfer rate of 0. "LTi" sets a Kasetti work rate
        // and a transfer rate. "KTi" sets the waiting rate and uses one rate for both work and
        // transfer. Any other prefix, including "Sor", has a transfer rate of 0.
        switch (travelTypePrefix)
        {
            case "TT" :
                BDPrint("Tuntiauto" ,rateHr + " €/h" );
                rateHr2 = 0;
                break;
            case "LTi":
                if (ti.VehicleType == CarType.Kasetti)
                    rateHr = priceList.GetRate("LTiWorkTime2", "KY");
                rateHr2 = priceList.GetRate("LTiSiirtoHour", "KY");
                break;
            case "KTi":
                rateMin = priceList.GetRate("KTiWaitTime", "KY");
                rateHr = rateHr2 = priceList.GetRate("KTiSiirtoHour","KY");
                break;
            default:
                rateHr2 = 0;
                break;
        }

        // Set when the tonnage/distance based part is to be priced
        boolean priceByDistance;

        // Bit 0x80 clear means no hour work. Carry, fixed or distance pricing decides the main
        // part.
        if ((ti.TravelType & 0x80) != 0x80)
        {
            // Siirtoajot
            if ((ti.TravelType & 4) != 0 || (ti.TravelType & 2) != 0)
            {
                // The carry is charged for TripTimeS at the transfer rate. For example, 1.5 h × 80
                // = 120, and with the "TT" prefix the rate is 0, so the charge is 0.
                TimeSpan tsTripS = TimeSpan.FromSeconds(ti.TripTimeS);

                pb.CarryHourPrice = rateHr2 + " €/h";
                pb.RateUnit = "€/h";
                pb.RateValue = tsTripS.Hours() + "h " + tsTripS.Minutes() + "min";
                pb.CarryPart = tsTripS.TotalHours() * rateHr2;

                BDPrint( "SIIRTOAJO", pb.CarryPart);
                BDPrint( " Taksa", pb.CarryHourPrice);
                BDPrint(" Aika", pb.RateValue);

                // Secondary work hours are priced with the transfer hour rate
                tsTripS = ti.WorkHours_secondary;
                // Secondary work hours are also charged at the transfer rate and added to
                // CarryPart. The KSTT line is printed even when the amount is zero.
                pb.RateValue = tsTripS.Hours() + "h " + tsTripS.Minutes() + "min";

                float price = rateHr2 * tsTripS.TotalHours();
                pb.CarryPart += price;

                BDPrint( "KSTT", ApeMath.round2dec(price));
                BDPrint( " Taksa", pb.CarryHourPrice);
                BDPrint( " Aika",  pb.RateValue);
                priceByDistance = true;
            }
            else if ((ti.TravelType & 0x40) != 0)  //kiinteähintainen
            {
                // Fixed €/t preset times the recorded, unguaranteed tonnage, and no distance
                // pricing follows.
                rateT = priceList.GetRate(ti.SelectedNamedPrice, "KY");
                pb.RateUnit = "€/t";
                pb.RateValue = cargoT + " t";
                pb.TonnRate = rateT + " €/t";
                pb.MassPart = rateT * cargoT;
                pb.CarryPart = 0;

                BDPrint("KIINTEÄ" ,pb.MassPart);
                BDPrint(" Taksa",pb.TonnRate);
                priceByDistance = false;
            }
            else
            {
                // Runs that are neither carry nor fixed go on to distance pricing.
                priceByDistance = true;
            }
        }
        else
        {
            // Hour work
            pb.RateUnit = "€/h";

            // Hour work adds the trip time once, and a named preset may replace the work rate.
            if (!reCalculate)
                ti.WorkHours= ti.WorkHours.Add( TimeSpan.FromSeconds(ti.TripTimeM));

            if (priceList.NamedPriceExists(ti.SelectedNamedPrice, "KY"))
            {
                rateHr = priceList.GetRate(ti.SelectedNamedPrice, "KY");
                BDPrint("Muu ajo",  rateHr + " " + pb.RateUnit);
            }
            priceByDistance = false;
        }

        // Carry runs also set priceByDistance, so they can get a mass part as well. A true
        // isReCalculate argument suppresses the mass part for every run.
        if (priceByDistance && !isReCalculate)
        {
            int ramp = ti.TravelType & 8;
            String rowTitle = "MU";
            String sector;
            float rateFactor;

            // A return load (bit 8) is priced at half the "KY" rate and titled "PALUUK -50%".
            if (ramp != 0 )
            {
                rowTitle = "PALUUK -50%";
                sector = "KY";
                rateFactor = 0.5f;
            }
            else
            {
                // Crushed stone uses the "MU" table at full rate and keeps the "MU" title. All
                // other runs use "KY" titled "AU".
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

                // Rate for the truncated distance, times the return-load factor, times the
                // recorded cargo: for example 4.00 × 0.5 × 20 t = 40.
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

        // Primary waiting and work hours at the rates left by the prefix and branch logic.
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

		// Secondary waiting is rounded to cents, charged at the waiting rate and added to
		// WaitingPrice.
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

        pb.FullBreakdown = bd.toString();
        BDStart();
        return pb;
    }

    /**
     * Price breakdown for Joensuu billing
     */
    private PriceBreakdown getPriceJoensuu(TransportInfo ti, PricingMethod pm, boolean isReCalculate) throws Exception
    {
        // Joensuu pricing: combined carries are priced by km plus hours. Single carries are priced
        // by time or by distance plus time. Secondary waiting is charged at the waiting rate up to
        // 2 h, and the rest at a separate rate unless the carry is time-based.
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");

        BDStart();
        float rateMin, rateHr, rateT;
        PriceBreakdown pb = new PriceBreakdown();

        float cargoT = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000f;

        BDPrint( "Kok m.",  (int)ti.te.totalKilometers + " km");
        // The header end time is the current clock time, as in the Uusimaa routine.
        BDPrint(  "Aika",  SDF_TIME.format(ti.te.lastStopTime) + "-" + SDF_TIME.format(new Date()) );
        BDPrint( "Auto",  getCTT(ti.VehicleType));

        // Cargo is raised to the guaranteed minimum before any mass pricing.
        if (cargoT > 0.1f)
        {
            // Cargo is priced at least with the guaranteed minimum load
            BDPrint( "Kuorma",  cargoT + " tn");
            if (ti.VehicleType == CarType.Kasetti)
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
        if (ti.VehicleType == CarType.Nuppi)
        {
            // Axle-specific work rates: "WorkTime0.<axles>" for a Nuppi, "WorkTime2.<axles>" for a
            // Kasetti. The axle count is printed only when such a rate exists.
            String axleRateName = "WorkTime0." + AXLE_COUNT;
            if (priceList.NamedPriceExists(axleRateName, "KY"))
            {
                rateHr = priceList.GetRate(axleRateName,"KY");
                BDPrint( "Akselit" , AXLE_COUNT);
            }
        }
        else if (ti.VehicleType == CarType.Kasetti)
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
        // Sum of the LMK (4), own (2) and combined (1) bits. 3 and 5 mark combined carries.
        int routeOptions = lavetti + nuppi + (ti.TravelType & 1);

        // Hour rate used for the hour work part
        float workRate;
        // Hour work: combined carries use "SiirtoajoLavetti" as the work rate, and a named preset
        // overrides both it and rateHr.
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
                // Combined carry: km since the last stop times the km rate, plus the longer trip
                // time times the "_25" hourly rate. For example, 20 km × 2 + 1.5 h × 60 = 130.
                TimeSpan tsTripS = TimeSpan.FromSeconds(Math.max(ti.TripTimeS, ti.TripTimeM));
                float firstTransferMinutes = ti.te.totalKilometers - ti.te.lastStopKilometers;

                float carryHr = priceList.GetRate("SiirtoajoLavetti_25", "KY");
                float km = priceList.GetRate("SiirtoajoLavetti_km", "KY");
                float rate2hr = priceList.GetRate("SiirtoajoLavetti", "KY");

                pb.CarryHourPrice = carryHr + "€/h";
                pb.CarryKmPrice = km + "€/km";
                pb.WorkHourPrice = rate2hr + "€/h";
                pb.CarryKmPrice = pb.CarryHourPrice + " + " + pb.CarryKmPrice;

                pb.RateUnit = "€/km";
                pb.RateValue = ApeMath.round1dec(firstTransferMinutes) + " km";
                pb.CarryPart = km * firstTransferMinutes + carryHr * tsTripS.TotalHours();
                pb.MassPart = 0;

                BDPrint("YHDISTELMÄAJO", pb.CarryPart);
                BDPrint(" Matka", pb.RateValue);
                BDPrint(" Aika ", tsTripS.Hours() + "h" + tsTripS.Minutes() + "min");
                BDPrint(" Taksa", pb.CarryKmPrice);

                // Secondary work hours with the lavetti hour rate
                pb.CarryHourPrice = rate2hr + " €/h";
                // Secondary work hours on a combined carry are charged at "SiirtoajoLavetti" and
                // added to CarryPart.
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
                // Single carry with the LMK or own bit. Time comes from TripTimeS only.
                TimeSpan tsTripS = TimeSpan.FromSeconds(ti.TripTimeS);
                float rateHr2 = 0;

                // Time-based carry: the own-machine bit is checked before LMK. The chosen transfer
                // rate also replaces the waiting rate for this leg.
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
                    // Distance-based carry: DistanceS times the km rate, plus trip hours times the
                    // "_25" hourly rate.
                    float km = 0;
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

                // Secondary work hours at the transfer hourly rate, added to CarryPart.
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
                // Ton-km run on guaranteed tonnage from the "KY" band rate of the truncated
                // distance.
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
            // Outside hour work, work hours use the vehicle or axle rate.
            workRate = rateHr;
        }

        // Primary waiting and work charges at the chosen rates.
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
        // Unless the carry is time-based, secondary waiting is capped at 2 h at this rate: 3.5 h
        // at 70 €/h gives 140. Time-based carries pay the full 3.5 h, 245.
        if (!ti.CarryTripIsTimeBased)
            price3 = Math.min(ti.WaitHours_secondary.TotalHours(), 2f) * rateMin;
        else
            price3 = ti.WaitHours_secondary.TotalHours() * rateMin;

        if (price3 > 0)
        {
            BDPrint( "KS-ODOTUS €" ,  ApeMath.round2dec(price3));
            // The duration is shown as "2h" whenever the cap applies at two or more whole hours.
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
            // Waiting beyond 2 hours uses the own-machine rate, checked first, or the LMK rate.
            // For example, 3.5 h gives 1.5 h × 50 = 75 extra.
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

        if (ti.ExtraHourworkMinutes > 0)
        {
            BDPrint();
            // Requested extra minutes are priced at rateHr, which a named hour-work preset may
            // have replaced.
            BDPrint("TT € Pyydetty lisä", ApeMath.round2dec(rateHr * ti.ExtraHourworkMinutes / 60f));
            BDPrint(" Kesto" , ti.ExtraHourworkMinutes + " min");
        }

        if (ti.ExtraKilometers > 0)
        {
            BDPrint();
            BDPrint("Km pyydetty lisä" , ti.ExtraKilometers + " km");
        }

        pb.FullBreakdown = bd.toString();

        BDStart();

        return pb;
    }

    /**
     * LPR pricing has no cargo minimum. Carries inside hour work are charged by machines-on time
     * through onRate and carryTime at the end. Other carries go into CarryPart directly.
     */
    private PriceBreakdown getPriceLpr(TransportInfo ti, PricingMethod priceMethod, boolean swapPrice) throws Exception {
        if(priceList == null) {
            throw new Exception("ei hinnastoa ladattuna!");
        }

        BDStart();

        // Cargo in tonnes, priced as recorded with no guaranteed minimum.
        float cargoTn = (ti.CargoLeftFront + ti.CargoLeftRear) / 1000.0f;
        BDPrint("Väli", (int)ti.te.lastStopKilometers + " - " + (int)ti.te.totalKilometers);
        BDPrint("Aika", SDF_TIME.format(ti.te.lastStopTime) + " - " + SDF_TIME.format(ti.EndTime));
        BDPrint("ATyyppi", ti.VehicleType);
        BDPrint("Akselit", AXLE_COUNT);
        if(cargoTn > 0.1f) {
            BDPrint("Kuorma t", cargoTn);
        }

        // Zero unless a branch sets it. The final KSTT charge multiplies it by onRate.
        TimeSpan carryTime = new TimeSpan();

        float waitHourPrice = 0.0f;
        float workHourPrice = 0.0f;

        int travType = ti.TravelType;

        // A Nuppi reads axle-specific work and waiting rates directly, with no fallback to
        // vehicle-type rates.
        if(ti.VehicleType == CarType.Nuppi) {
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

        // Hourly rate for the final machines-on charge. Every path outside hour work resets it to
        // 0.
        float onRate;

        // Tuntityöt, kun köröllä tehty
        if((travType & 128) == 128) {
            // Hour work. The LMK bit is checked before the own bit.
            pb.RateUnit = "€/h";
            // Siirtoajo lavettitraktorilla
            if((travType & 4) == 4) {
                // Hour work with an LMK carry: machines-on time becomes carryTime, charged at
                // "SiirtoajoLMK" in the tail, and machines-off time is added to WorkHours once.
                carryTime = TimeSpan.FromSeconds(ti.te.tripTimeKoneetOn);

                if(!reCalculate) {
                    ti.WorkHours = ti.WorkHours.Add(TimeSpan.FromSeconds(ti.te.tripTimeKoneetOff));
                }

                onRate = priceList.GetRate("SiirtoajoLMK", "KY");
                // CarryHour2Price holds the hourly rate here, not an amount. CarryHourPrice shows
                // it as text.
                pb.CarryHour2Price = onRate;
                pb.CarryHourPrice = pb.CarryHour2Price + " €/h";
            }
            // Siirtoajo omalla koneella
            else if((travType & 2) == 2) {
                // Same split for the own-machine carry, charged at "SiirtoajoOma".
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

                // The "Hiab0" and "Vaihtolava0" presets map to axle-specific names, for example
                // "Hiab0.3". Other presets are used when they exist.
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

                // Plain hour work has no machines-on charge.
                onRate = 0.0f;
            }
        }
        else {
            // Kiinteähintainen kuorma
            if((travType & 64) == 64) {
                // Fixed €/t preset times the recorded cargo.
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

                // Combined carry (3 or 5): the longer trip time at "YhdLMK", plus "YhdLMKLisa" for
                // special runs, or at "YhdOma".
                if(travelModeBits == 3 || travelModeBits == 5) {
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
                    // For example, 1.5 h × 90 €/h = 135 as CarryPart, before secondary hours are
                    // added.
                    pb.CarryPart = onRate * carryTime.TotalHours();

                    BDPrint("AKS", pb.CarryPart);
                    BDPrint(" Lavetti", CarriageName);
                    BDPrint(" Aika", pb.RateValue);
                    BDPrint(" Taksa", pb.CarryHourPrice);

                    pb.CarryHourPrice = onRate + " €/h";
                    // Secondary work hours are charged at the same combined rate and added to
                    // CarryPart.
                    pb.CarryHour2Price = onRate * ti.WorkHours_secondary.TotalHours();
                    pb.CarryPart = pb.CarryPart + pb.CarryHour2Price;

                    if(pb.CarryHour2Price > 0) {
                        BDPrint("KSTT", pb.CarryHour2Price);
                        BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                        BDPrint(" Taksa", pb.CarryHourPrice);
                    }
                }
                else if((travType & 4) == 4 || (travType & 2) == 2) {
                    // Single carry, timed by TripTimeS.
                    carryTime = TimeSpan.FromSeconds(ti.TripTimeS);

                    // An LMK carry is always time-based here. An own-machine carry is time-based
                    // only when CarryTripIsTimeBased is set.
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
                        pb.CarryPart = onRate * carryTime.TotalHours();

                        BDPrint("SIIRTOAJO", pb.CarryPart);
                        BDPrint(" Lavetti", CarriageName);
                        BDPrint(" Taksa", pb.CarryHourPrice);
                        BDPrint(" Kesto", pb.RateValue);
                    }
                    else {
                        // A distance-based own-machine carry is charged DistanceS at
                        // "SiirtoajoOma_Km" plus trip hours at "SiirtoYli15km". For example, 30 km
                        // × 1.5 + 0.5 h × 60 = 75.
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
                        pb.CarryPart = carryKmRate * km + carryTime.TotalHours() * onRate;
                        pb.MassPart = 0.0f;

                        BDPrint("SIIRTOAJO", pb.CarryPart);
                        BDPrint(" Lavetti", "Oma");
                        BDPrint(" Matka", pb.RateValue);
                        BDPrint(" Aika", carryTime.Hours() + "h" + carryTime.Minutes() + "min");
                        BDPrint(" Taksa", pb.CarryKmPrice);
                    }

                    // Secondary work hours at the carry's hourly rate, added to CarryPart.
                    pb.CarryHourPrice = onRate + " €/h";
                    pb.CarryHour2Price = onRate * ti.WorkHours_secondary.TotalHours();
                    pb.CarryPart = pb.CarryPart + pb.CarryHour2Price;

                    if(pb.CarryHour2Price > 0) {
                        BDPrint("KSTT", pb.CarryHour2Price);
                        BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
                        BDPrint(" Taksa", pb.CarryHourPrice);
                    }
                }
                else {
                    // Ordinary ton-km run. Crushed stone scales the rate by 1 minus the discount.
                    float distanceScale = 1.0f;
                    // Murskeajoalennus
                    if((travType & 32) != 0) {
                        distanceScale = 1.0f - MURSKEAJO_ALENNUS;
                        BDPrint("MURSKE", (-MURSKEAJO_ALENNUS * 100) + "%");
                    }
                    if(!ti.HourworkOnly) {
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
                        pb.RateUnit = "€/h";

                        pb.RateValue = "TT";
                    }
                }
            }

            // Clears onRate so the tail's machines-on charge applies only to carries inside hour
            // work.
            onRate = 0.0f;
        }

        pb.WaitHourPrice = waitHourPrice + " €/h";
        pb.WorkHourPrice = workHourPrice + " €/h";

        // The machines-on charge is rounded to cents, for example 1.25 h × 88 = 110.00.
        float onPrice = ApeMath.round2dec(onRate * carryTime.TotalHours());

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

        // The machines-on charge is added to HourworkPrice after the TT line was printed, so the
        // TT line shows work hours only.
        pb.HourworkPrice = pb.HourworkPrice + onPrice;
        float waitedPrice = ApeMath.round2dec(ti.WaitHours_secondary.TotalHours() * waitHourPrice);
        if(waitedPrice > 0) {
            BDPrint("KS-ODOTUS", waitedPrice);
            BDPrint("  Kesto", ti.WaitHours_secondary.Hours() + "h" + ti.WaitHours_secondary.Minutes() + "min");
            BDPrint("  Taksa", pb.WaitHourPrice);
            pb.WaitingPrice += waitedPrice;
        }

        BDPrint("--------------", "");
        BDPrint("YHTEENSÄ", pb.TotalPrice());
        pb.FullBreakdown = bd.toString();
        BDStart();

        return pb;
    }

	/**
	 * Sova pricing reads time rates for src.Sector. Branches cover special carries, hour work,
	 * fixed €/t, combined runs, and drop-based carries. The third argument forces the drop-based
	 * carry branch and also blocks the combined branch.
	 */
	private PriceBreakdown getPriceSova(TransportInfo src,
			PricingMethod distanceCostPricingMethod, boolean forcePriceByCarryAndMass) throws Exception {
		if (priceList==null) throw new Exception("ei hinnastoa ladattuna!");

		BDStart();
		
		PriceBreakdown summary = new PriceBreakdown();
		
		// Sector for the time-rate and ton-km lookups. The per-drop and per-km carry rates always
		// come from "KY".
		String  sp_sectorName = src.Sector;
		// Cargo in tonnes, raised to the guaranteed minimum below.
		float sp_totalTn = ( (float)(src.CargoLeftFront + src.CargoLeftRear) ) / 1000f;
		
		BDPrint("Väli", (int)src.te.lastStopKilometers + " - " +
				(int)src.te.totalKilometers);
		BDPrint("Aika", SDF_TIME.format(src.te.lastStopTime) + " - " +
				SDF_TIME.format(src.EndTime));
		
		BDPrint("ATyyppi", src.VehicleType);
		BDPrint("Akselit", AXLE_COUNT);
		if (sp_totalTn>0.1f) {
			BDPrint("Kuorma t", sp_totalTn);
		
			if (src.VehicleType==CarType.Kasetti) {
				sp_totalTn = Math.max(MIN_CARGO_LOAD_KASETTI_T , sp_totalTn);
				BDPrint("Takuu  t", MIN_CARGO_LOAD_KASETTI_T);
			} else {				
				sp_totalTn = Math.max(MIN_CARGO_LOAD_T , sp_totalTn);
				BDPrint("Takuu  t", MIN_CARGO_LOAD_T);
			}
		}
			
		// Base waiting and work rates for the vehicle type in the sector.
		float sp_WaitTimeRate = priceList.GetTimeRate("WaitTime", 
					src.VehicleType, sp_sectorName);
		
		float sp_WorkTimeRate = priceList.GetTimeRate("WorkTime", 
				src.VehicleType, sp_sectorName);
		
		if (src.VehicleType==CarType.Nuppi) {
			//sovassa normaali suora on edelleen dynaaminen
			try {
				// Axle-specific rates replace the defaults when found. A missing name throws
				// inside the try and is ignored.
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
		
		// Bit values for LMK (4), own (2) and combined (1). Their sum is checked for 3 or 5 in the
		// combined branch.
		int travelTypeTemp1 = (src.TravelType & 4);
		int travelTypeTemp2 = (src.TravelType & 2);
		int travelTypeTemp3 = (src.TravelType & 1);
		
		int travelTypeToLookFor = travelTypeTemp1 + travelTypeTemp2 + travelTypeTemp3;
		
			
		// A special carry is charged by TripTimeS at "sovaWorkTime" for type 2 (hinaus) or type 0.
		// The result, rounded to cents, is stored as MassPart. The same rate also prices the work
		// hours in the tail.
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
			// For example, 2 h × 75 €/h = 150.00.
			summary.MassPart = ApeMath.round2dec( timeT.TotalHours()*sp_WorkTimeRate );
			summary.CarryPart = 0f;
			
			BDPrint("ERIKOISAJO", summary.MassPart);
			BDPrint(" Tyyppi", typeText);
			BDPrint(" Taksa", sp_WorkTimeRate + summary.RateUnit);
			BDPrint(" Aika", summary.RateValue);
			
		} else if ((src.TravelType & 0x80) != 0) {
			//special case: tunnityöajo
			if (!reCalculate) {
				// Hour work adds the trip time once. The work rate then switches to "sovaWorkTime"
				// for the vehicle type.
				src.WorkHours = src.WorkHours.Add(
						TimeSpan.FromSeconds(src.TripTimeM)
						);
			}
			
			summary.RateUnit="€/h";
			summary.RateValue=src.WorkHours.Hours()+"h"+
							src.WorkHours.Minutes()+"min";
			
			BDPrint("TUNTITYÖAJO", summary.RateValue);
			
			sp_WorkTimeRate = priceList.GetTimeRate("sovaWorkTime",
					src.VehicleType, sp_sectorName);
			
		} else if ((src.TravelType & 0x40) != 0) {
			//special case: rc-bulkkaus
			
			float sp_totalPrice = priceList.GetRate(src.SelectedNamedPrice, sp_sectorName);			
			// Fixed €/t preset times the guaranteed tonnage.
			summary.RateUnit="€/t";
			summary.RateValue=sp_totalTn + " t";
			summary.TonnRate=sp_totalPrice + " €/t";
			
			summary.MassPart = sp_totalPrice*sp_totalTn;
			summary.CarryPart = 0f;
			
			BDPrint("RC-ROUHE", summary.MassPart);
			BDPrint(" Taksa", summary.TonnRate);
		
		} else if (travelTypeTemp3 == 1 && !forcePriceByCarryAndMass) {
			//special case: hevosajo ja murskeajo
			float alennusTekija=1f;
			// The combined branch prices the whole odometer total, not the distance since the last
			// stop, truncated to whole km.
			int flooredKM = (int)src.te.totalKilometers; 
			
			// Crushed stone scales the km rate by 1 minus the discount.
			if ((src.TravelType & 0x20) != 0) {				
				alennusTekija=1f-MURSKEAJO_ALENNUS;
				BDPrint("MURSKE x", alennusTekija);
			}
			
			if (!src.HourworkOnly) {
				// A combined run without carry bits is priced by ton-km. With a carry bit (sum 3
				// or 5) it instead pays one flat "sovaKplKone" fee as CarryPart.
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
					// The flat fee is shown as the "1 x" amount.
					summary.TonnRate=String.valueOf(summary.CarryPart);
					
					BDPrint("YHDISTELMÄAJO", summary.CarryPart);
					BDPrint(" Massa", "1 x", summary.TonnRate);
				}
			}
			
		} else if ((travelTypeTemp1 == 4 || travelTypeTemp2 == 2) &&
					forcePriceByCarryAndMass) {
			//special case: KM + KP
			int konePurkuja = src.te.totalKonePudotukset - src.te.lastStopKonePudotukset;			
			// Intermediate stops since the last stop, minus one, never below 0. Each is charged at
			// "sovaKplVali".
			int valiPurkuja = 
					Math.max(src.te.totalPysahdykset - src.te.lastStopPysahdykset - 1 , 0);
			int valipurkuPura = 0;
			
			// When machines were dropped but the totals of drops and loadings differ, one extra
			// intermediate-unloading fee is charged.
			if (konePurkuja != 0) {
				//valipurku/loppupurku saadaan vain kun konePurkuja ei ole 0
				if (src.te.totalKonePudotukset != src.te.totalKoneLastaukset) {
					BDPrint("Välipurku", "");
					valipurkuPura = 1;
				} else {
					BDPrint("Loppupurku", "");					
				}
				
			}

			// The first drop pays the base fee and the rest the additional fee: 3 drops give 1
			// base and 2 additional. With a KS contract all drops pay the additional fee.
			int lisaKMPurkuja = Math.max(konePurkuja-1, 0);
			int turaPurkuja = Math.max(konePurkuja - lisaKMPurkuja, 0);
			
			if (src.ChargedKSContract) {
				turaPurkuja=0;
				
				//purkuhintoja kaikkiinensimmäisiinkin
				lisaKMPurkuja=konePurkuja;
			}
			
			boolean paluu = src.te.setIsPaluuSuunta;
			// Carry kilometres start at max(30, last-stop km): a total of 80 with last stop 20
			// gives 50 km. A total of 25 gives a negative value, which becomes 0.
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
				// Under 200 total km, the nuppi or lavetti km rate times the carry km, rounded to
				// cents. At 200 km or more, the "…200" rate times the carry km rounded to one
				// decimal.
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
					float kmHinta = ApeMath.round1dec(turaKm)*kmTaksa;

					BDPrint("KM-HINTA", kmHinta);
					BDPrint(" Taksa", kmTaksa+" €/km");
					BDPrint(" Matka", ApeMath.round1dec(turaKm)+" km");
					summary.CarryPart+=kmHinta;					
				}
			}
			
			// Secondary work over a minute is charged at "sovaWorkTime" for type 2 with hinaus,
			// otherwise type 0, and added to CarryPart.
			if (src.WorkHours_secondary.TotalSeconds() > 60) {
				//kalustomaksu: tuntityötaksa hinauksen (lavetti) tai nupin mukaan
				int truckTypeT = src.te.setIsHinaus ? 2 : 0;
				float workTimeRate = priceList.GetTimeRate("sovaWorkTime",							
							truckTypeT, sp_sectorName);				
				float ksttRate = src.WorkHours_secondary.TotalHours() *
						workTimeRate;
				
				BDPrint("KSTT", ApeMath.round2dec(ksttRate));
				BDPrint(" Taksa", ApeMath.round2dec(workTimeRate) + " €/h");
				BDPrint(" Kesto", src.WorkHours_secondary.Hours()+"h"+
						src.WorkHours_secondary.Minutes()+"min");
				
				summary.CarryPart+=ksttRate;
			}
			
			// Waiting on these carries is charged at "sovaWorkTime" type 0 when that rate exists.
			// Otherwise the earlier waiting rate stays.
			try {
				sp_WaitTimeRate = priceList.GetTimeRate("sovaWorkTime",0,sp_sectorName);
			} catch (Exception e) {}
			
		}

		// Primary waiting and work charges at the rates left by the branches.
		summary.WaitHourPrice = sp_WaitTimeRate + " €/h";
		summary.WorkHourPrice = sp_WorkTimeRate + " €/h";
		summary.WaitingPrice = src.WaitHours.TotalHours() * sp_WaitTimeRate;
		summary.HourworkPrice = src.WorkHours.TotalHours() * sp_WorkTimeRate;
		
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
		
		// Secondary waiting is charged at the waiting rate, rounded to cents, and added to
		// WaitingPrice.
		float ksOdotus = sp_WaitTimeRate * 
				src.WaitHours_secondary.TotalHours();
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
		
		summary.FullBreakdown=bd.toString();	
		BDStart();
		return summary;
	}

	/**
	 * JKL pricing derives a guaranteed load and a capacity class from the vehicle's maximum
	 * weight, then picks hour, fixed, carry or mass pricing. On a multi-drop call it skips waiting
	 * and work hours, but always charges secondary work hours.
	 */
	private PriceBreakdown getPriceJkl(TransportInfo ti, PricingMethod pricingMethod, boolean isMultiDrop) throws Exception {
		if (priceList == null)
			throw new Exception("ei hinnastoa ladattuna!");
		
		BDStart();
		PriceBreakdown breakdown = new PriceBreakdown();
		// Cargo in tonnes, raised just below to 80% of the vehicle's maximum weight.
		float mass = (ti.CargoLeftFront + ti.CargoLeftRear)/1000f;	// KUORMA PAINO Tonneissa
		float max_mass = 0f;
		// A Kasetti uses its own maximum weight; every other type uses the Nuppi one.
		if (ti.VehicleType == CarType.Kasetti) max_mass = MAX_WEIGHT_KASETTI_T;
			else max_mass = MAX_WEIGHT_NUPPI_T;
		// The guarantee applies even to empty runs: with the defaults a Nuppi is billed at least
		// 16 t and a Kasetti at least 35.2 t.
		float max_mass_takuutus = max_mass * 0.8f; // Takuutetaan käyttörajan 80%
		if (mass < max_mass_takuutus) mass = max_mass_takuutus;

		// Selvitä kantavuus alue
		// Min/max rajat sekä muodostettu nimiavain
		float t_inf[] = { 7f, 9f, 16f, 21f, 24f, 30f, 34f, 37f, 39f, 43f, 45f, 99f };

		// The header shows the span since the last stop, the time window, the type and the
		// guaranteed tonnage.
		BDPrint("Väli",
				(int)(ti.te.lastStopKilometers) + " - " +
				(int)(ti.te.totalKilometers) );
		BDPrint("Aika",
				SDF_TIME.format(ti.te.lastStopTime) +
				" - " +
				SDF_TIME.format(ti.EndTime) );
		BDPrint("Tyyppi", ti.VehicleType);
		BDPrint("Takuu   ", max_mass_takuutus + " tn");
		
		
		// Finds c with t_inf[c] ≤ max weight < t_inf[c+1]. A 20 t max gives c = 2 and "16.0-21.0",
		// a 44 t max gives c = 9. With no match the loop ends at 11, c is reset to 0 and the range
		// text stays empty.
		String capacityRange = "";
		int c;
		for (c = 0; c < t_inf.length-1; c++) {
			if (max_mass >= t_inf[c] && max_mass < t_inf[c+1]) {
				capacityRange = t_inf[c] + "-" + t_inf[c+1];
				break;
			}
		}
		// Ei osumaa: käytetään luokkaa 0
		if (c >= t_inf.length-1) c = 0;
		// The range is printed even when empty.
		BDPrint("Kantavuus", capacityRange + " tn");

		// Work and waiting rates come from the capacity class, for example "WorkTime.2" and
		// "WaitTime.2".
		float price_hour = priceList.GetRate("WorkTime." + c, "KY");
		float price_wait = priceList.GetRate("WaitTime." + c, "KY");

		// Hour work adds the trip time once. A named preset may replace the class work rate.
		if ( PriceHelper.IsTuntityo(ti.TravelType) ) {
			BDPrint("LOHKO", "Tuntityö €/h");
			breakdown.RateUnit = "€/h";
			
			// Ajoaika lisätään työtunteihin, ellei lasketa uudelleen
			if (!reCalculate) ti.WorkHours = ti.WorkHours.Add( TimeSpan.FromSeconds(ti.TripTimeM) );
			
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
			// Fixed €/t preset times the guaranteed mass.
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
			// With a KS contract every drop is an additional machine and none pays the
			// first-machine fee. Without one, 3 drops give 1 first-machine fee and 2 additional.
			int lisikoneita = koneita;
			int laskutettavia = 0;
			if (!ti.ChargedKSContract) {
				// Ilman sopimusta eka kone laskutetaan 1. koneen taksalla, loput lisäkoneina
				lisikoneita = Math.max(koneita-1, 0);
				laskutettavia = Math.max(koneita-lisikoneita, 0);
			}
			// A combined carry pays the first-machine fee, additional-machine fees and machines-on
			// km at the Nuppi km rate.
			if (PriceHelper.IsYhdistelma(ti.TravelType)) {
				// Yhdistelmä
				BDPrint("LOHKO", "Yhdistelmäajo");
				
				// Taksat
				float tk1 = priceList.GetRate("KS>20Yhd1", "KY");
				float tk2 = priceList.GetRate("KS>20Yhd2", "KY");
				float tk3 = priceList.GetRate("KS>20NuppiKm", "KY");

				// For example, 1 × 200 + 2 × 100 + 30 km × 3 = 490.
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
				
				// Carries under 20 km pay one fee per run, only when all loaded machines are
				// unloaded and at least one drop happened since the last stop.
				BDPrint("Purku", koneita + " kpl");
				
				// Kertaveloitus, kun kaikki lastatut koneet on purettu
				if (koneita > 0 && ti.te.totalKonePudotukset == ti.te.totalKoneLastaukset) {
					float tk1;
					if (ti.te.setSiirtoSubType == CARRYSUBTYPE_NUPPI_JKL)
						tk1 = priceList.GetRate("KS<20Nuppi", "KY");
					else if (ti.te.setSiirtoSubType == CARRYSUBTYPE_VAUNU_JKL)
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

				// Nuppi carries over 20 km pay a per-run fee when everything is unloaded, plus
				// machines-on km. For example, 150 + 25 km × 2 = 200.
				if (ti.te.setSiirtoSubType == CARRYSUBTYPE_NUPPI_JKL) {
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

				} else if (ti.te.setSiirtoSubType == CARRYSUBTYPE_VAUNU_JKL) {
					// Vaunu carries over 20 km pay per-machine fees plus machines-on km, with the
					// same first and additional split.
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

				} else if (ti.te.setSiirtoSubType == CARRYSUBTYPE_YHDISTELMA_JKL) {
					// Yhdistelmä
					float tk1 = priceList.GetRate("KS>20Yhd1", "KY");
					// Yhdistelmä sub type over 20 km: same formula as Vaunu with the "Yhd" rates.
					// Sub types matching none of the three constants add no carry charge.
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
			// Hour-work-only runs, and runs under 15 km, are charged by time: the trip time is
			// added once to the work hours and no mass part is priced.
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
				// Runs of at least 15 km are priced by ton-km on the guaranteed mass.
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
		
		// Waiting and work hours are priced only on the non-multi-drop call, so a multi-drop call
		// leaves them unset.
		if (!isMultiDrop) {
			breakdown.WaitHourPrice = price_wait + " €/h";
			breakdown.WorkHourPrice = price_hour + " €/h";
			breakdown.WaitingPrice = ti.WaitHours.TotalHours() * price_wait;
			breakdown.HourworkPrice = ti.WorkHours.TotalHours() * price_hour;
		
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
			
			// Secondary work hours of at least one minute are charged at "SWorkTime" plus the
			// carry sub type, for example "SWorkTime2". The amount is added to HourworkPrice.
			float price_siirto = priceList.GetRate("SWorkTime" + ti.te.setSiirtoSubType, "KY");
			breakdown.WorkHourPrice = price_siirto + "€/h";
			
			float sprice = ti.WorkHours_secondary.TotalHours() * price_siirto;
			BDPrint("KSTT", ApeMath.round2dec(sprice) );
			BDPrint(" Kesto", ti.WorkHours_secondary.Hours() + "h" + ti.WorkHours_secondary.Minutes() + "min");
			BDPrint(" Taksa", breakdown.WorkHourPrice);
			breakdown.HourworkPrice += sprice;

			// JSON data
			breakdown.Json.put("Kstt", price_siirto);
			
		}
		

		// Breakdown puskuri muuttujaan
		breakdown.FullBreakdown = bd.toString();
		
		BDStart();
		return breakdown;
	}

    /**
     * Laskee kuljetuksen hinnan erittelyineen ladatun hinnaston mukaan.
     *
     * @throws Exception jos hinnastoa ei ole ladattu
     */
    private PriceBreakdown getPricePori(TransportInfo t, PricingMethod
            pricingMethod, boolean shouldSubtractCarryStops) throws Exception {
        // Pori pricing picks time rates by vehicle type, charges drop fees on timed carries, and
        // applies return-load factors by vehicle type. Waiting and work hours are priced only when
        // shouldSubtractCarryStops is false.
        if (priceList == null)
            throw new Exception("ei hinnastoa ladattuna!");
        BDStart();

        // Muuttujien alustukset
        PriceBreakdown b = new PriceBreakdown();
        // Gives the breakdown a new Json object, which the branches below fill with their rates.
        b.Json = new JSONObject();
        float cargo = (t.CargoLeftFront + t.CargoLeftRear) / 1000.0f; // kg -> tonni
        float wait_per_hour = 0;
        float work_per_hour = 0;
        float tt_per_hour;

        // For a Kasetti, the sum of both maximum weights chooses the "_50" rates up to 50 t and
        // the "_60" rates above. The defaults give 64 t, so "_60".
        if (t.VehicleType == CarType.Kasetti) { // vaihtolava/kasetti

            log.debug("Max weight: " + (MAX_WEIGHT_KASETTI_T + MAX_WEIGHT_NUPPI_T) + " tn");

            if (MAX_WEIGHT_KASETTI_T + MAX_WEIGHT_NUPPI_T <= 50) {
                work_per_hour = priceList.GetRate("WorkTime2_50", "KY");
                wait_per_hour = priceList.GetRate("WaitTime2_50", "KY");
            } else { // 50-60 tonni
                work_per_hour = priceList.GetRate("WorkTime2_60", "KY");
                wait_per_hour = priceList.GetRate("WaitTime2_60", "KY");
            }
        } else if (t.VehicleType == CarType.Rekka) { // rekka
            // A Rekka uses the "WorkTime1" and "WaitTime1" rates.
            work_per_hour = priceList.GetRate("WorkTime1", "KY");
            wait_per_hour = priceList.GetRate("WaitTime1", "KY");
        } else {
            // Every other type uses axle-specific names, for example "WorkTime0.3", with no
            // fallback.
            work_per_hour = priceList.GetRate("WorkTime0." + AXLE_COUNT, "KY");
            wait_per_hour = priceList.GetRate("WaitTime0." + AXLE_COUNT, "KY");
        }

        // Guaranteed minimum tonnage, as in other routines.
        if (cargo > 0.1f) { // kuorma
            BDPrint("Kuorma", cargo + " tn");
            if (t.VehicleType == CarType.Kasetti) {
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
        // This prints the adjusted tonnage, 0 when no cargo was recorded.
        BDPrint("Takuu ", cargo + " tn");

        // Hour work adds the trip time once and starts from the vehicle's work rate.
        if (PriceHelper.IsTuntityo(t.TravelType)) { // tuntityötä tehty
            BDPrint("LOHKO", "Tuntityö €/h");
            b.RateUnit = "€/h";
            if (!reCalculate)
                t.WorkHours = t.WorkHours.Add(TimeSpan.FromSeconds(t.TripTimeM));

            tt_per_hour = work_per_hour;
            // The "Massa_TT" and "Kiviaines_TT" presets select mass hour rates by vehicle type. A
            // named price with the same name, if present, still overrides them below.
            if ("Massa_TT".equals(t.SelectedNamedPrice) || "Kiviaines_TT".equals(t.SelectedNamedPrice)) {
                if (t.VehicleType == CarType.Kasetti) {
                    if (MAX_WEIGHT_KASETTI_T + MAX_WEIGHT_NUPPI_T <= 50) {
                        tt_per_hour = priceList.GetRate("MassaTT_50", "KY");
                    } else {
                        tt_per_hour = priceList.GetRate("MassaTT_60", "KY");
                    }
                } else if (t.VehicleType == CarType.Rekka) {
                    tt_per_hour = priceList.GetRate("MassaTT1", "KY");
                } else {
                    tt_per_hour = priceList.GetRate("MassaTT." + AXLE_COUNT, "KY");
                }
            }

            if (priceList.NamedPriceExists(t.SelectedNamedPrice, "KY")) {
                tt_per_hour = priceList.GetRate(t.SelectedNamedPrice, "KY");
                BDPrint("Muu ajo", tt_per_hour + " " + b.RateUnit);
            }
            b.Json.put("Tt", tt_per_hour);
        } else { // ei tuntityötä
            // Carries are priced only when shouldSubtractCarryStops is set. Otherwise a carry-type
            // run falls to the ton-km branch, where HasSiirto makes its km rate 0.
            if (PriceHelper.HasSiirto(t.TravelType) && shouldSubtractCarryStops) { // kalustonsiirtoa tehty
                int purut = t.te.totalKonePudotukset - t.te.lastStopKonePudotukset;

                if (PriceHelper.IsSiirtoType1(t.TravelType)) { // nupissa
                    BDPrint("LOHKO ", "Siirtoajo nuppi");
                    BDPrint("Purku", purut + " kpl");
                    float purku_krt_hinta = 0;
                    float siirto_km_hinta = 0;

                    // Drop fees apply only to timed carries. With one stop in total, or unloads at
                    // least equal to stops, the fee is divided by unloads plus one: 120 with 2
                    // unloads gives 40.
                    if (purut > 0 && t.CarryTripIsTimeBased) {
                        if (t.te.totalPysahdykset == 1 || t.te.totalPurut >= t.te.totalPysahdykset) {
                            purku_krt_hinta = priceList.GetRate("SiirtoajoNuppiKone", "KY")
                                    / (t.te.totalPurut + 1);
                        } else {
                            // Otherwise fee/(previous drops + i) is summed for each drop up to
                            // min(stops − unloads, drops). With fee 120, previous drops 0 and min
                            // 2, that gives 120 + 60 = 180.
                            int min_coerced_purut = Math.min(t.te.totalPysahdykset - t.te.totalPurut, purut);

                            for (int i = 1; i <= min_coerced_purut; i++) {
                                purku_krt_hinta += priceList.GetRate("SiirtoajoNuppiKone", "KY")
                                        / (t.te.lastStopKonePudotukset + i);
                            }
                        }
                    }

                    // Timed carries use the "SiirtoajoNuppi" km rate, shown as under 120 km. Other
                    // carries use "SiirtoajoNuppi120" with no drop fee.
                    if (t.CarryTripIsTimeBased) {
                        siirto_km_hinta = priceList.GetRate("SiirtoajoNuppi", "KY");
                    } else {
                        siirto_km_hinta = priceList.GetRate("SiirtoajoNuppi120", "KY");
                    }

                    // Combined runs multiply the full Distance. Other runs use DistanceS.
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

                    // Same fee-splitting rule as the nuppi branch.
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
                // Ordinary ton-km run on guaranteed tonnage. The distance is truncated to whole
                // km.
                int km = (int) t.Distance;

                if (!t.HourworkOnly) {
                    // paluukuorman kerroin ajoneuvotyypin mukaan
                    float hinaus_kerroin = (t.TravelType & 8) != 0 ? (t.VehicleType == CarType.Kasetti ? 0.6f
                            : (t.VehicleType == CarType.Rekka ? 0.5f : 0.4f))
                            : 1;
                    // The return-load factor is 0.6 for a Kasetti, 0.5 for a Rekka and 0.4 for
                    // other types, and 1 without bit 8.
                    b.RateUnit = "€/t";
                    b.RateValue = km + " km";

                    if ((t.TravelType & 0x20) != 0) {
                        // Crushed stone uses the "TH" table and ignores the return-load factor.
                        // With carry bits the rate is 0.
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
                        // For example, 18 t × 5.00 €/t × 0.4 = 36. The TonnRate label shows the
                        // scaled rate, while Json keeps the unscaled one.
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
            // Outside hour work, work and secondary hours use the vehicle's base work rate.
            tt_per_hour = work_per_hour;
        }

        // Waiting and work hours are priced only when carry stops are not being subtracted.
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

        // Secondary work of at least one minute is charged at the hour rate chosen above and added
        // to HourworkPrice.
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

        // Requested extras use the vehicle's base work rate, not a preset, and are not added to
        // any price.
        if (t.ExtraHourworkMinutes > 0) {
            BDPrint();
            BDPrint("TT € Pyydetty lisä",
                    ApeMath.round2dec(work_per_hour * t.ExtraHourworkMinutes / 60.0f));
            BDPrint(" Kesto", t.ExtraHourworkMinutes + " min");
        }

        if (t.ExtraKilometers > 0) {
            BDPrint();
            BDPrint("Km pyydetty lisä", t.ExtraKilometers + " km");
        }

        b.FullBreakdown = bd.toString();

        BDStart();
        return b;
    }

    /**
     * Any value other than Nuppi or Rekka is labelled "Kasetti".
     */
    private String getCTT(int arg) {
        switch (arg) {
            case CarType.Nuppi:
                return "Nuppi";
            case CarType.Rekka:
                return "Rekka";
            default:
                return "Kasetti";
        }
    }

    /**
     * Returns a literal that equals PRICECALC_VERSION_STRING.
     */
    public String VersionString() {
        return "v3.0";
    }
}
