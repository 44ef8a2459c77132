/*
 * Four int codes for vehicle kinds, numbered 0 to 3.
 */
package fi.dallatra.ape.pricecalc;

public class CarType {
	public static final int Nuppi = 0; 
	public static final int Rekka = 1;
	public static final int Kasetti = 2;
	public static final int SuperYhdistelma = 3; //Kasettirekka
}
