/*
 * Maps whole kilometres to prices: listed entries cover short distances, and the final entry is a
 * per-kilometre rate added for every kilometre past them.
 */
package fi.dallatra.ape.pricecalc;

import java.security.InvalidParameterException;
import java.util.ArrayList;

public class KilometerPriceTable {
	private ArrayList<Float> prices = new ArrayList<Float>();
	
	/**
	 * Inserts at idx and shifts later entries up; idx must be between 0 and the current size.
	 */
	public void AddPrice(int idx, float price){
		prices.add(idx, new Float(price));
	}

	public String PrintKeys(){
		StringBuilder b = new StringBuilder();
		for(int i=0; i < prices.size(); i++){
			b.append("price["+i+"] " + prices.get(i) + "\n");
		}
		return b.toString();
	}
	
	public float GetPrice(int km){
		if(km < 0) 
			throw new InvalidParameterException("km cannot be negative!");
		if(prices.size() < 2) 
			throw new InvalidParameterException("PriceTable is empty!");
		
		int lastIdx = prices.size()-2; // last tabulated index; the final entry is the per-km price beyond it
		
		// Example with prices 10, 12, 15, 2: lastIdx is 2, km 1 returns 12, and km 5 returns 15 +
		// 3 * 2 = 21.
		if(km <= lastIdx)
			return prices.get(km);
		return prices.get(lastIdx) + (km-lastIdx) * prices.get(lastIdx+1);
		} 
	
	public float GetValue(int idx){
		return prices.get(idx);
	}
}
