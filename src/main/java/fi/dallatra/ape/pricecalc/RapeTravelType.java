/*
 * Bit flags for the kind of a travel: each base constant takes its own bit, so kinds combine with
 * | and are tested with &, e.g. MassaAjo | Kaatopaikka is 0x0009.
 */
package fi.dallatra.ape.pricecalc;

/**
 * Ajotyypit
 * Määrittelee flag-arvoin ajon tyypin.
 *
 */

public class RapeTravelType {
    public final static int None = 0;
    public final static int MassaAjo = 0x0001;
    public final static int SiirtoajoOma = 0x0002; // Siirtoajo
    public final static int SiirtoajoLMK = 0x0004;
    public final static int Kaatopaikka = 0x0008;
    
    public final static int Konelava = 0x0010;
    public final static int MurskeAjo = 0x0020;
    public final static int PettuAjo = 0x0040;
    public final static int TuntityoAjo = 0x0080;
    public final static int KilometriAjo = 0x0100;
    public final static int ExtraAjo1 = 0x0200;
    public final static int ExtraAjo2 = 0x0400;
    
    /**
     * These aliases carry the same bits as SiirtoajoOma and SiirtoajoLMK, so they are not new
     * flags.
     */
    public final static int SiirtoajoType1 = SiirtoajoOma;    // Siirtoajo 1 = oma auto
    public final static int SiirtoajoType2 = SiirtoajoLMK;    // Siirtoajo 2 = LMK
}
