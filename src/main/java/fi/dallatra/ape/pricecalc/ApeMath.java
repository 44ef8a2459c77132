/*
 * Rounds floats to two or one decimals by scaling, Math.round, then unscaling.
 */
package fi.dallatra.ape.pricecalc;

public class ApeMath {
public static float round2dec(float num2round){
	   return (float) Math.round(num2round * 100) / 100;
	}
public static float round1dec(float num2round){
	   return (float) Math.round(num2round * 10) / 10;
	}

}
