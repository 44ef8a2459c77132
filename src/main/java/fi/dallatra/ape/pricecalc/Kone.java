/*
 * Identifies a machine by ID and type and carries mutable status fields. Equality and hashing use
 * only ID, so two objects with the same ID match in sets and maps even when their Type or flags
 * differ.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;

public class Kone implements Serializable{
	/**
	 * Single-bit masks meant to be ORed into Flags and tested with bitwise AND.
	 */
	public static final int FLAG_EXTRA1 = 0x01;
	public static final int FLAG_EXTRA2 = 0x02;

	public String ID;
	public String Type;
	public boolean AddedAlready;
	public int Flags;
	public boolean Dropped;

	public Kone(String _ID, String _Type){
		ID=_ID;
		Type=_Type;
		Flags = 0;
		AddedAlready = false;
		Dropped=false;
	}
	
	@Override
	public String toString() {
		return String.format("%s %s",ID,Type);
	}	
	
	@Override
	public int hashCode() {
		return ID == null ? 0 : ID.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if ( ! (o instanceof Kone) ) return false;
		Kone tag = (Kone)o;
		return ID.equals(tag.ID);		
	}
		
}
