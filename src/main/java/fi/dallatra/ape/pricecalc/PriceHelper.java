package fi.dallatra.ape.pricecalc;

public class PriceHelper {
	
	public static String HHMM(TimeSpan T){
		return T.Hours() + "h" + T.Minutes() + "min";
	}

	
	/**
	 * Bits 2 and 4 mark siirto. Bit 1 combines with them for yhdistelma, and bit 128 is tuntityo.
	 */
	public static boolean HasSiirto(int Flags) {
		return ((Flags & 4) != 0) || ((Flags & 2) != 0);
	}

	public static boolean IsSiirtoType1(int Flags) {
		return ((Flags & 2) != 0);
	}

	public static boolean IsSiirtoType2(int Flags) {
		return ((Flags & 4) != 0);
	}

	public static boolean IsSiirtoOma(int Flags) {
		return ((Flags & 2) == 2);
	}

	public static boolean IsSiirtoTypeLMK(int Flags) {
		return ((Flags & 4) == 4);
	}

	public static boolean IsYhdistelma(int Flags) {
		return (Flags & 1) == 1 && HasSiirto(Flags);
	}

	/**
	 * These are exact equality tests, so any extra bit makes them false. For example, 6 and 3 both
	 * fail.
	 */
	public static boolean IsSiirtoOnly(int Flags) {
		return (Flags == 4) || (Flags == 2);
	}
	
	/**
	 * 33 is bit 1 plus bit 32.
	 */
	public static boolean IsMassaOrMurskeUrakka(int Flags) {
		return (Flags == 1) || (Flags == 33);
	}

	public static boolean IsMassaOnly(int Flags) {
		return Flags == 1;
	}

	public static boolean IsTuntityo(int Flags) {
		return (Flags & 128) == 128;
	}	
	
	
}
