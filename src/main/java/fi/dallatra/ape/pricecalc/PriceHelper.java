/*
 * Static helpers that format a TimeSpan and test RapeTravelType bits in an int flag word. The Has
 * and Type tests check whether any of the bits are set. The Only and Urakka tests require the
 * flags to equal exact combinations, so any extra bit makes them false.
 */
package fi.dallatra.ape.pricecalc;

public class PriceHelper {
	
	/**
	 * Hours and minutes are joined as returned, with no padding, giving text such as 1h5min.
	 */
	public static String HHMM(TimeSpan T){
		return T.Hours() + "h" + T.Minutes() + "min";
	}

	
	public static boolean HasSiirto(int Flags) {
		return ((Flags & RapeTravelType.SiirtoajoLMK) != 0) || ((Flags & RapeTravelType.SiirtoajoOma) != 0);
	}

	public static boolean IsSiirtoType1(int Flags) {
		return ((Flags & RapeTravelType.SiirtoajoType1) != 0);
	}

	public static boolean IsSiirtoType2(int Flags) {
		return ((Flags & RapeTravelType.SiirtoajoType2) != 0);
	}

	/**
	 * Uses an equality test on the mask, which needs all of its bits set, whereas the Type1 and
	 * Type2 checks accept any one bit.
	 */
	public static boolean IsSiirtoOma(int Flags) {
		return ((Flags & RapeTravelType.SiirtoajoOma) == RapeTravelType.SiirtoajoOma);
	}

	public static boolean IsSiirtoTypeLMK(int Flags) {
		return ((Flags & RapeTravelType.SiirtoajoLMK) == RapeTravelType.SiirtoajoLMK);
	}

	public static boolean IsYhdistelma(int Flags) {
		// Requires all the MassaAjo bits plus at least one siirto bit; other bits may also be set.
		return (Flags & RapeTravelType.MassaAjo) == RapeTravelType.MassaAjo && HasSiirto(Flags);
	}

	public static boolean IsSiirtoOnly(int Flags) {
		// Example: SiirtoajoLMK ORed with MassaAjo fails this exact match but passes IsYhdistelma.
		return (Flags == RapeTravelType.SiirtoajoLMK) || (Flags == RapeTravelType.SiirtoajoOma);
	}
	
	public static boolean IsMassaOrMurskeUrakka(int Flags) {
		return (Flags == RapeTravelType.MassaAjo) || (Flags == (RapeTravelType.MassaAjo | RapeTravelType.MurskeAjo));
	}

	public static boolean IsMassaOnly(int Flags) {
		return Flags == RapeTravelType.MassaAjo;
	}

	public static boolean IsTuntityo(int Flags) {
		return (Flags & RapeTravelType.TuntityoAjo) == RapeTravelType.TuntityoAjo;
	}	
	
	
}
