/*
 * Holds the parts of one calculated price: float amounts, preformatted rate strings, and a JSON
 * object and full-text slot. The formatting methods render each amount with two decimals, and
 * TotalPrice sums the five float parts before formatting.
 */
package fi.dallatra.ape.pricecalc;

import org.json.JSONObject;

public class PriceBreakdown  {
	
	public float MassPart;
	public float CarryPart;
	public float TransitExtra;
	public float WaitingPrice;		
	public float HourworkPrice;

	public float CarryHour2Price;
	/**
	 * Read and written only through get/setCarryHour2Price, which do not touch the public
	 * CarryHour2Price field.
	 */
	private float CarryHourPrice_2;
    public String TonnRate;
    public String CarryKmPrice;
    public String CarryHourPrice;
    public String WaitHourPrice;
    public String WorkHourPrice;
    public String KoneLavaRatePrice;
    
    public String FullBreakdown = null;
    public JSONObject Json = new JSONObject();
    
    public String RateUnit;
    public String RateValue;
     
    public float getCarryHour2Price() {
		return CarryHourPrice_2;
	}

	public void setCarryHour2Price(float carryHourPrice_2) {
		this.CarryHourPrice_2 = carryHourPrice_2;
	}

	/**
	 * String.format uses the default locale, so the decimal separator may be a comma, for example
	 * 12,50 rather than 12.50.
	 */
	public String CarryPart(){
		return String.format("%.2f",CarryPart);
	}
	
	public String MassPart(){
		return String.format("%.2f",MassPart);
	}

	public String TransitExtra(){
		return String.format("%.2f",TransitExtra);
	}
	
	public String HourworkPrice(){
		return String.format("%.2f",HourworkPrice);
	}	

	public String WaitingPrice(){
		return String.format("%.2f",WaitingPrice);
	}	

	/**
	 * Sums the unrounded floats before formatting: parts 1.004 and 2.004 give 3.01, while
	 * formatting each first would show 1.00 and 2.00.
	 */
	public String TotalPrice(){
		return String.format("%.2f", HourworkPrice+WaitingPrice+TransitExtra+CarryPart+MassPart);
	}	
	
    @Override
    public String toString() { 
          // Semicolon-separated; CarryPart and MassPart appear only inside the total, not as their
          // own columns.
          return TotalPrice() +";" + HourworkPrice() + ";" + WaitingPrice() +";" + TransitExtra();
    }

}
