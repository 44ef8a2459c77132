/*
 * Checks the prices each regional routine gives for hand-built legs, with every expected value
 * written out as arithmetic on the pricelist rates. The price list is parsed once into the static
 * pl. Each test then builds its own calculators through calc, which hands them pl, so load has to
 * be @BeforeClass. Legs come from ti and hourwork and are priced through p or recalculation. One
 * field of the returned PriceBreakdown is then compared within E. Several tests reuse one
 * calculator and change a leg's fields between calls, so each assertion sees the fields as set
 * just above it.
 */
package fi.dallatra.ape.unstarted;

import static org.junit.Assert.assertEquals;

import fi.dallatra.ape.pricecalc.PriceBreakdown;
import fi.dallatra.ape.pricecalc.PriceCalcType;
import fi.dallatra.ape.pricecalc.PriceCalculator;
import fi.dallatra.ape.pricecalc.PriceList;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.pricecalc.TransportInfo;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PriceCalculator.getPrice of each regional routine (PriceCalcType 0..15), with the prices of
 * src/test/resources/pricecalc/pricelist.xml loaded by PriceList. KY km rate of zone (vehicle type) z
 * for k km: 2.00/2.50/1.50 + 0.10 k; MU 1.00/1.20/0.80, MS 3.00/.., TH 1.40/.. likewise. Defaults:
 * 3 axles, minimum load 18 t (kasetti 36 t). The third getPrice argument is the routine's own flag
 * ("second trip"), the fourth the recalculation.
 */
public class PriceCalculatorTest {

    /**
     * Shared by every test and only read after load, so the tests do not depend on their order.
     */
    private static PriceList pl;
    /**
     * Tolerance for float prices; the cases below differ by far more than 0.01 (20.7 km priced as
     * 20.7 instead of 20 would give 73.26, not 72).
     */
    private static final float E = 0.01f;

    @BeforeClass
    public static void load() throws Exception {
        // The path is absolute from the classpath root. A missing resource gives null, and parse
        // then throws IllegalArgumentException, which fails the whole class.
        try (InputStream in = PriceCalculatorTest.class.getResourceAsStream("/pricecalc/pricelist.xml")) {
            pl = new PriceList();
            pl.Load(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
        }
    }

    private static PriceCalculator calc(int routine) {
        // A fresh calculator each time, so one test's routine or loaded prices never leak into
        // another; loadPrices has to come before any getPrice.
        PriceCalculator c = new PriceCalculator(routine);
        c.loadPrices(pl);
        return c;
    }

    /** A leg of travel type tt with vehicle type vt, cargo in kg and km both driven and on the odometer. */
    private static TransportInfo ti(int tt, int vt, int cargoKg, float km) {
        TransportInfo t = new TransportInfo();
        t.TravelType = tt;
        t.VehicleType = vt;
        t.CargoLeftFront = cargoKg;
        // Distance and the odometer get the same km, so a routine reading either sees one value;
        // the SJK cases overwrite te.totalKilometers afterwards.
        t.Distance = km;
        t.te.totalKilometers = km;
        return t;
    }

    private static TransportInfo hourwork(int tt, float seconds) {
        TransportInfo t = ti(tt, 0, 0, 0);
        // The time is in seconds: 3600 prices as one hour, 1800 as half an hour in the tests
        // below.
        t.TripTimeM = seconds;
        return t;
    }

    private static PriceBreakdown p(PriceCalculator c, TransportInfo t, boolean flag) throws Exception {
        // Every plain case prices by distance with the recalculation argument false; only the
        // caller's flag varies.
        return c.getPrice(t, PriceCalculator.PricingMethod.Distance, flag, false);
    }

    /** Hour work: the trip time is added to the work hours once; a recalculation gives the same price. */
    private static void recalculation(PriceCalculator c, TransportInfo t, boolean flag, float expected) throws Exception {
        assertEquals(expected, c.getPrice(t, PriceCalculator.PricingMethod.Time, flag, false).HourworkPrice, E);
        // Same leg and calculator priced again with recalculation true: if the trip time were
        // added to the work hours a second time, 3600 s at 95 would give 190 instead of 95.
        assertEquals(expected, c.getPrice(t, PriceCalculator.PricingMethod.Time, flag, true).HourworkPrice, E);
    }

    @Test
    public void uusimaa() throws Exception {
        PriceCalculator c = calc(PriceCalcType.Uusimaa);
        // 20.7 km is expected to price as 20 km: 2.00 + 0.10 × 20 = 4.00 per ton, times the 18 t
        // minimum = 72.
        assertEquals(18 * 4.00f, p(c, ti(1, 0, 12000, 20.7f), false).MassPart, E); // 12 t billed as 18 t
        // Vehicle type 2 takes the third zone: 1.50 + 0.10 × 20 = 3.50, and 30 t is raised to 36
        // t, giving 126.
        assertEquals(36 * 3.50f, p(c, ti(1, 2, 30000, 20), false).MassPart, E); // kasetti 36 t
        assertEquals(0.05f * 4.00f, p(c, ti(1, 0, 50, 20), false).MassPart, E); // no minimum for an empty run
        assertEquals(18 * 4.00f * 0.8f, p(c, ti(0x21, 0, 12000, 20), false).MassPart, E); // murske -20 %
        TransportInfo carry = ti(4, 0, 0, 0);
        // 5400 s is 1.5 h; at 120 per hour the time-based carry is 180, while the km-based carry
        // is 30 × 3 = 90.
        carry.TripTimeS = 5400;
        carry.DistanceS = 30;
        carry.CarryTripIsTimeBased = true;
        assertEquals(1.5f * 120, p(c, carry, false).CarryPart, E);
        carry.CarryTripIsTimeBased = false;
        assertEquals(30 * 3f, p(c, carry, false).CarryPart, E);
        TransportInfo comb = ti(5, 0, 18000, 20);
        assertEquals(72f, p(c, comb, false).MassPart, E);
        // The same leg with the routine's flag true moves the price: no mass part, and a carry
        // part of 20 % of the 72, which is 14.4.
        PriceBreakdown second = p(c, comb, true);
        assertEquals(0f, second.MassPart, E);
        assertEquals(72f * 0.2f, second.CarryPart, E);
        recalculation(c, hourwork(0x80, 3600), false, 95); // WorkTime0.3
    }

    @Test
    public void sjk() throws Exception {
        PriceCalculator c = calc(PriceCalcType.SJK);
        TransportInfo mass = ti(1, 0, 12000, 0);
        // Distance stays 0, so the 72 can only come from the odometer value, 20.5 km priced as 20.
        mass.te.totalKilometers = 20.5f; // SJK prices the odometer
        assertEquals(18 * 4.00f, p(c, mass, false).MassPart, E);
        TransportInfo ret = ti(9, 0, 12000, 0); // return load: half rate, km since the last stop
        ret.te.totalKilometers = 20.5f;
        // Return load km are taken as 20.5 − 5 = 15.5, priced as 15 for the rate 2.00 + 1.50 =
        // 3.50, then halved: 18 × 1.75 = 31.5.
        ret.te.lastStopKilometers = 5;
        assertEquals(18 * 3.50f * 0.5f, p(c, ret, false).MassPart, E);
        TransportInfo km = ti(0x100, 0, 0, 0);
        km.te.totalKilometers = 20.5f;
        km.te.lastStopKilometers = 5;
        // Km work uses the unrounded 15.5 km: 15.5 × 1.9 = 29.45.
        assertEquals(15.5f * 1.9f, p(c, km, false).MassPart, E); // km work, kmAjo0.3
        TransportInfo fixed = ti(0x41, 0, 12000, 0); // fixed ton rate: no km rate over it
        fixed.te.totalKilometers = 20.5f;
        // With the named price the ton rate is 4.5 flat, so 18 t gives 81 and the 20.5 km adds
        // nothing.
        fixed.SelectedNamedPrice = "Kiintea";
        assertEquals(18 * 4.5f, p(c, fixed, false).MassPart, E);
        TransportInfo near = ti(2, 0, 0, 10); // 3 machines dropped within 15 km
        near.te.totalKonePudotukset = 3;
        // With the flag false the leg has no carry part; with it true, three drops at 10 km price
        // at 35 + 2 × 20 = 75.
        assertEquals(0f, p(c, near, false).CarryPart, E);
        assertEquals(35 + 2 * 20f, p(c, near, true).CarryPart, E);
        TransportInfo far = ti(2, 0, 0, 40.4f);
        far.te.totalKonePudotukset = 1;
        // 40.4 km counts as 40: 50 + 40 × 2.2 = 138.
        assertEquals(50 + 40 * 2.2f, p(c, far, true).CarryPart, E);
        TransportInfo comb = ti(5, 0, 0, 0); // carried inside a mass run: KS hours at WorkTime2
        comb.TripTimeS = 3600;
        assertEquals(110f, p(c, comb, false).MassPart, E);
        // A one-hour carry inside a mass run gives 110 both by distance and by time with
        // recalculation, so the recalculation does not double it.
        assertEquals(110f, c.getPrice(comb, PriceCalculator.PricingMethod.Time, false, true).MassPart, E);
        // 1800 s of hour work: 0.5 × 95 = 47.5 on both passes.
        recalculation(c, hourwork(0x80, 1800), false, 0.5f * 95);
    }

    @Test
    public void turku() throws Exception {
        PriceCalculator c = calc(PriceCalcType.Turku);
        // 20.5 km rounds down here too, giving 72.
        assertEquals(18 * 4.00f, p(c, ti(1, 0, 12000, 20.5f), false).MassPart, E);
        assertEquals(18 * 4.00f * 0.75f, p(c, ti(0x21, 0, 12000, 20), false).MassPart, E); // murske -25 %
        TransportInfo carry = ti(4, 0, 0, 30);
        carry.TripTimeS = 5400;
        carry.CarryTripIsTimeBased = true;
        carry.WaitHours_secondary = TimeSpan.FromHours(1);
        PriceBreakdown t = p(c, carry, false);
        assertEquals(1.5f * 120, t.CarryPart, E);
        // One secondary wait hour is priced at the carry rate 120 less 15, so 105.
        assertEquals(120 - 15f, t.WaitingPrice, E); // KS waiting at the carry rate less 15 €/h
        carry.CarryTripIsTimeBased = false;
        // Distance 30 comes from ti here, where the Uusimaa case set DistanceS instead.
        assertEquals(30 * 3f, p(c, carry, false).CarryPart, E);
        recalculation(c, hourwork(0x80, 3600), false, 95);
    }

    @Test
    public void kouvola() throws Exception {
        PriceCalculator c = calc(PriceCalcType.Kouvola);
        assertEquals(18 * 4.00f, p(c, ti(1, 0, 12000, 20), false).MassPart, E);
        // 72 less 30 % is 50.4.
        assertEquals(18 * 4.00f * 0.7f, p(c, ti(9, 0, 12000, 20), false).MassPart, E); // return load -30 %
        // The MU zone-0 rate at 20 km is 1.00 + 2.00 = 3.00, so 54.
        assertEquals(18 * 3.00f, p(c, ti(0x21, 0, 12000, 20), false).MassPart, E); // murske: MU table
        // The MS rate 3.00 + 2.00 = 5.00 on the actual 12 t gives 60, with no 18 t minimum.
        assertEquals(12 * 5.00f, p(c, ti(0x201, 0, 12000, 20), false).MassPart, E); // earth moving: MS, no minimum
        TransportInfo carry = ti(4, 0, 0, 0);
        carry.TripTimeM = 1800;
        carry.TripTimeS = 3600;
        // TripTimeS 3600 beats TripTimeM 1800: one hour at 120.
        assertEquals(120f, p(c, carry, false).CarryPart, E); // the longer time
        carry.TravelType = 5;
        // Changing only the travel type to 5 gives a flat 50, whatever the times.
        assertEquals(50f, p(c, carry, false).CarryPart, E); // YhdLMK
        recalculation(c, hourwork(0x80, 3600), false, 95);
    }

    @Test
    public void kotka() throws Exception {
        PriceCalculator c = calc(PriceCalcType.Kotka);
        assertEquals(18 * 4.00f, p(c, ti(1, 0, 12000, 20), false).MassPart, E);
        TransportInfo carry = ti(4, 0, 0, 0);
        carry.TripTimeS = 3600;
        // One hour gives 10 + 95 = 105.
        assertEquals(10 + 95f, p(c, carry, false).CarryPart, E); // SiirtoLisaKO + work rate
        recalculation(c, hourwork(0x80, 3600), false, 95);
        TransportInfo hw = hourwork(0x84, 0); // hour work with machines: off-board time as work, on-board as KS
        hw.te.tripTimeKoneetOff = 1800;
        hw.te.tripTimeKoneetOn = 3600;
        // The first pass puts 105 in the carry part.
        assertEquals(105f, p(c, hw, false).CarryPart, E);
        PriceBreakdown again = c.getPrice(hw, PriceCalculator.PricingMethod.Time, false, true);
        // The recalculation also puts the half hour of off-board time at 95 into the hour work,
        // and the carry part stays 105.
        assertEquals(0.5f * 95, again.HourworkPrice, E);
        assertEquals(105f, again.CarryPart, E);
    }

    @Test
    public void kuopio() throws Exception {
        PriceCalculator c = calc(PriceCalcType.Kuopio);
        TransportInfo mass = ti(1, 0, 12000, 20);
        mass.TripTimeM = 1800;
        PriceBreakdown m = p(c, mass, false);
        assertEquals(18 * 4.00f, m.MassPart, E);
        // One leg yields both parts: the 72 ton price and half an hour at 84 = 42.
        assertEquals(0.5f * 84, m.HourworkPrice, E); // UWorkTime0.3
        TransportInfo carry = ti(4, 0, 0, 0); // konelava: 2 machines, 12 km on board, 10 km empty
        carry.te.totalKonePudotukset = 2;
        carry.te.tripKmKoneetOn = 12;
        carry.te.tripKmKoneetOff = 10;
        carry.WaitHours_secondary = TimeSpan.FromMinutes(30);
        carry.WorkHours_secondary = TimeSpan.FromMinutes(30);
        // Flag false: no konelava charge.
        assertEquals(0f, p(c, carry, false).CarryPart, E);
        // 160 for two pieces, 12 − 10 = 2 km at 2, 10 empty km at 1.2, and the 30 min wait plus
        // the 30 min work as 1 h at 75: 251 in all.
        float konelava = 2 * 80 + 2 * 2f + 10 * 1.2f + 1 * 75; // pieces, km over 10, empty km, KS hours
        assertEquals(konelava, p(c, carry, true).CarryPart, E);
        assertEquals(konelava, c.getPrice(carry, PriceCalculator.PricingMethod.Distance, true, true).CarryPart, E);
        TransportInfo lavetti = ti(2, 0, 0, 0);
        lavetti.te.tripKmKoneetOn = 7;
        // 7 km on board gives a flat 45; with ChargedKSContract set, the same leg gives 0.
        assertEquals(45f, p(c, lavetti, true).CarryPart, E);
        lavetti.ChargedKSContract = true;
        assertEquals(0f, p(c, lavetti, true).CarryPart, E);
        recalculation(c, hourwork(0x80, 3600), false, 95);
    }

    @Test
    public void tampere() throws Exception {
        PriceCalculator c = calc(PriceCalcType.Tampere);
        assertEquals(18 * 4.00f, p(c, ti(1, 0, 12000, 20), false).MassPart, E);
        assertEquals(18 * 3.00f, p(c, ti(0x21, 0, 12000, 20), false).MassPart, E); // murske: MU table
        TransportInfo carry = ti(3, 0, 18000, 20); // lavetti inside a mass run
        carry.te.tripKmKoneetOn = 7.5f;
        carry.te.totalKoneLastaukset = carry.te.totalKonePudotukset = 2;
        carry.te.tripTimeKoneetOn = 5400;
        PriceBreakdown leg = p(c, carry, true);
        // Flag true: the lavetti part is 15.75 + 70 = 85.75, and the mass part is 0; flag false
        // swaps them (carry 0, mass 72).
        assertEquals(7.5f * 2.1f + 70, leg.CarryPart, E); // all dropped: km + trip fee
        assertEquals(0f, leg.MassPart, E);
        PriceBreakdown massLeg = p(c, carry, false);
        assertEquals(0f, massLeg.CarryPart, E);
        assertEquals(72f, massLeg.MassPart, E);
        carry.CarryTripIsTimeBased = true;
        // Time-based, the only time on the leg is the 5400 s on board: 1.5 h × 105 = 157.5.
        assertEquals(1.5f * 105, p(c, carry, true).CarryPart, E);
        recalculation(c, hourwork(0x80, 3600), false, 95);
    }

    @Test
    public void lahti() throws Exception {
        PriceCalculator c = calc(PriceCalcType.Lahti);
        // Lahti bills the 12 t carried, not 18: 48, halved to 24 for a return load.
        assertEquals(12 * 4.00f, p(c, ti(1, 0, 12000, 20), false).MassPart, E); // no guaranteed load
        assertEquals(12 * 4.00f * 0.5f, p(c, ti(9, 0, 12000, 20), false).MassPart, E);
        assertEquals(12 * 3.00f, p(c, ti(0x21, 0, 12000, 20), false).MassPart, E);
        // Flag true removes the tonnage part entirely.
        assertEquals(0f, p(c, ti(1, 0, 12000, 20), true).MassPart, E); // second trip: no tonnage part
        recalculation(c, hourwork(0x80, 3600), false, 95);
        // the contracts differ in the carry hour rate (TT and Sor: none) and KTi's wait and work rates
        TransportInfo carry = ti(4, 2, 0, 0);
        carry.TripTimeS = 3600;
        carry.WaitHours = TimeSpan.FromHours(1);
        // One leg priced under four Lahti routines: 0, 0, 98 and 93 for its carry part.
        assertEquals(0f, p(c, carry, false).CarryPart, E);
        assertEquals(0f, p(calc(PriceCalcType.Lahti_Sorhei), carry, false).CarryPart, E);
        assertEquals(98f, p(calc(PriceCalcType.Lahti_LHTimonen), carry, false).CarryPart, E);
        // This contract also prices the hour of waiting at 62 and hour work at 93 instead of 95.
        PriceCalculator k = calc(PriceCalcType.Lahti_KTimonen);
        PriceBreakdown kb = p(k, carry, false);
        assertEquals(93f, kb.CarryPart, E);
        assertEquals(62f, kb.WaitingPrice, E);
        recalculation(k, hourwork(0x80, 3600), false, 93);
    }

    @Test
    public void joensuu() throws Exception {
        PriceCalculator c = calc(PriceCalcType.JNS);
        assertEquals(18 * 4.00f, p(c, ti(1, 0, 12000, 20), false).MassPart, E);
        TransportInfo carry = ti(2, 0, 0, 0);
        carry.TripTimeS = 5400;
        carry.DistanceS = 30;
        carry.WaitHours_secondary = TimeSpan.FromHours(3);
        PriceBreakdown km = p(c, carry, false);
        // 30 km at 2.3 plus 1.5 h at 75 = 69 + 112.5 = 181.5.
        assertEquals(30 * 2.3f + 1.5f * 75, km.CarryPart, E);
        // Three wait hours: 2 × 60 plus 55 for the third, 175.
        assertEquals(2 * 60 + 55f, km.WaitingPrice, E); // KS waiting: 2 h at WaitTime0, the rest at the 2 h+ rate
        carry.CarryTripIsTimeBased = true;
        PriceBreakdown time = p(c, carry, false);
        assertEquals(1.5f * 105, time.CarryPart, E);
        // Time-based, the 3 wait hours go at the carry rate 105: 315.
        assertEquals(3 * 105f, time.WaitingPrice, E);
        recalculation(c, hourwork(0x80, 3600), false, 95);
        // Travel type 0x85 for one hour gives 125 instead of 95.
        recalculation(c, hourwork(0x85, 3600), false, 125); // combined hour work at SiirtoajoLavetti
    }

    @Test
    public void lpr() throws Exception {
        PriceCalculator c = calc(PriceCalcType.LPR);
        assertEquals(12 * 4.00f, p(c, ti(1, 0, 12000, 20), false).MassPart, E); // no guaranteed load
        TransportInfo lmk = ti(4, 0, 0, 0);
        lmk.TripTimeS = 3600;
        // CarryTripIsTimeBased is false, yet the hour prices at 120; setIsErikoisAjo raises it to
        // 132.
        assertEquals(120f, p(c, lmk, false).CarryPart, E); // LMK always by time
        lmk.te.setIsErikoisAjo = true;
        assertEquals(132f, p(c, lmk, false).CarryPart, E);
        TransportInfo own = ti(2, 0, 0, 0);
        own.TripTimeS = 3600;
        own.DistanceS = 30;
        // 30 × 2 + 58 = 118 by km; time-based, the hour gives 100.
        assertEquals(30 * 2f + 58, p(c, own, false).CarryPart, E);
        own.CarryTripIsTimeBased = true;
        assertEquals(100f, p(c, own, false).CarryPart, E);
        TransportInfo hw = hourwork(0x84, 0);
        hw.te.tripTimeKoneetOff = 1800;
        hw.te.tripTimeKoneetOn = 3600;
        // Both times end up in the hour work price: 0.5 h × 95 + 1 h × 120 = 167.5, while Kotka
        // put the on-board hour in the carry part.
        recalculation(c, hw, false, 0.5f * 95 + 120);
    }

    @Test
    public void sova() throws Exception {
        PriceCalculator c = calc(PriceCalcType.Sova);
        assertEquals(18 * 4.00f, p(c, ti(1, 0, 12000, 20), false).MassPart, E);
        // A type 3 leg with 12 t and 20 km gives a carry part of 150.
        assertEquals(150f, p(c, ti(3, 0, 12000, 20), false).CarryPart, E); // combined: one piece price
        TransportInfo special = ti(4, 0, 0, 0);
        special.te.setIsErikoisAjo = true;
        special.TripTimeS = 5400;
        // 1.5 h at 88 = 132 lands in the mass part; with setIsHinaus also set, the rate becomes
        // 99, so 148.5.
        assertEquals(1.5f * 88, p(c, special, false).MassPart, E);
        special.te.setIsHinaus = true;
        assertEquals(1.5f * 99, p(c, special, false).MassPart, E);
        TransportInfo carry = ti(4, 0, 0, 50); // 2 machines loaded and dropped, 50 km
        carry.te.totalKoneLastaukset = carry.te.totalKonePudotukset = 2;
        carry.te.totalPysahdykset = 1;
        assertEquals(0f, p(c, carry, false).CarryPart, E);
        // Flag true: 150 + 75 + 58 = 283 for the 50 km leg with two loads, two drops and one stop;
        // flag false gives 0.
        assertEquals(150 + 75 + 20 * 2.9f, p(c, carry, true).CarryPart, E);
        recalculation(c, hourwork(0x80, 3600), false, 88);
    }

    @Test
    public void jkl() throws Exception {
        PriceCalculator c = calc(PriceCalcType.JKL);
        // 12 t is raised to 16 t: 16 × 4.00 = 64.
        assertEquals(16 * 4.00f, p(c, ti(1, 0, 12000, 20), false).MassPart, E); // 80 % of 20 t
        TransportInfo near = ti(1, 0, 12000, 14.9f); // under 15 km by time at WorkTime.2 (nuppi class 16-21 t)
        near.TripTimeM = 1800;
        PriceBreakdown n = p(c, near, false);
        // At 14.9 km there is no ton price, only half an hour at 92 = 46.
        assertEquals(0f, n.MassPart, E);
        assertEquals(0.5f * 92, n.HourworkPrice, E);
        TransportInfo carry = ti(2, 0, 12000, 20);
        carry.te.totalKoneLastaukset = carry.te.totalKonePudotukset = 2;
        carry.te.setSiirtoSubType = 1;
        carry.WaitHours = TimeSpan.FromHours(1);
        PriceBreakdown multi = p(c, carry, true);
        // Flag true gives a carry part of 140 and no waiting; flag false prices the same leg as
        // mass, 64, plus 63 for the hour of waiting.
        assertEquals(140f, multi.CarryPart, E);
        assertEquals(0f, multi.WaitingPrice, E);
        PriceBreakdown single = p(c, carry, false);
        assertEquals(64f, single.MassPart, E);
        assertEquals(63f, single.WaitingPrice, E);
        recalculation(c, hourwork(0x80, 3600), false, 92);
    }

    @Test
    public void pori() throws Exception {
        PriceCalculator c = calc(PriceCalcType.Pori);
        assertEquals(18 * 4.00f, p(c, ti(1, 0, 12000, 20), false).MassPart, E);
        // The return load on vehicle type 0 is 40 % of 72 = 28.8.
        assertEquals(18 * 4.00f * 0.4f, p(c, ti(9, 0, 12000, 20), false).MassPart, E); // return load, nuppi
        // The TH zone-0 rate at 20 km is 1.40 + 2.00 = 3.40, so 61.2.
        assertEquals(18 * 3.40f, p(c, ti(0x21, 0, 12000, 20), false).MassPart, E); // murske: TH table
        TransportInfo carry = ti(2, 0, 0, 0);
        carry.DistanceS = 2;
        carry.te.totalKonePudotukset = 1;
        carry.te.totalPysahdykset = 1;
        carry.CarryTripIsTimeBased = true;
        // Flag true gives 330 time-based and 2 × 1.6 = 3.2 km-based; flag false gives 0.
        assertEquals(120 + 2 * 105f, p(c, carry, true).CarryPart, E);
        carry.CarryTripIsTimeBased = false;
        assertEquals(2 * 1.6f, p(c, carry, true).CarryPart, E);
        assertEquals(0f, p(c, carry, false).CarryPart, E);
        recalculation(c, hourwork(0x80, 3600), false, 95);
        TransportInfo named = hourwork(0x80, 3600);
        // The named price "Muu" turns the 95 hour rate into 77 on both passes.
        named.SelectedNamedPrice = "Muu";
        recalculation(c, named, false, 77);
    }
}
