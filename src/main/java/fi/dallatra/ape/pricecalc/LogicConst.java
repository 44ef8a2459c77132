/*
 * Int codes for load direction and MC_ categories; MC_TUNTITYO_AJO uses 99, away from 1 to 3.
 */
package fi.dallatra.ape.pricecalc;

public class LogicConst {
	public static final int DIRECTION_DEPARTING = 0;
	public static final int DIRECTION_RETURNING = 1;
	
	public static final int MC_MURSKE = 2;
	public static final int MC_RCROUHE = 3;		
	public static final int MC_MASSA = 1;
	
	public static final int MC_TUNTITYO_AJO = 99;
}
