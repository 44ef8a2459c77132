/*
 * Holds a length of time as float seconds, with factories and adders that convert minutes and
 * hours at 60 and 3600 seconds. The Hours, Minutes and Seconds parts and all three text forms
 * first cut the value to whole seconds, so 3725.9 s gives 1, 2 and 5 and prints as 01:02:05.
 */
package fi.dallatra.ape.pricecalc;

import java.io.Serializable;

/**
 * Aikaväli sekunteina minuuttien ja sekuntien esittämiseen
 * (vrt. C#:n System.TimeSpan)
 * 
 */

public class TimeSpan implements Serializable {
	static final long serialVersionUID = 1L;
	
	private float seconds;
	
	public static TimeSpan FromMinutes(float min) {
		return new TimeSpan(min * 60f);
	}
	
	public static TimeSpan FromHours(float h) {
		return new TimeSpan(h * 3600f);
	}
	
	public static TimeSpan FromSeconds(float s) {
		return new TimeSpan(s);
	}
	
	public TimeSpan() {
		this.seconds = 0f;
	}
	
	public TimeSpan(float s) {
		this.seconds = s;
	}
	
	public void addSeconds(float s) {
		this.seconds += s;
	}
	
	public void addMinutes(float m) {
		this.seconds += m * 60f;
	}
	
	public void addHours(float h) {
		this.seconds += h * 3600f;
	}
	
	/**
	 * Adds to this span and returns it, so a.Add(b) changes a itself rather than a copy, which
	 * allows chained calls.
	 */
	public TimeSpan Add(TimeSpan ts) {
		this.seconds += ts.seconds;
		return this;
	}
	
	public void zero() {
		this.seconds = 0f;
	}
	
	public float TotalSeconds() {
		return this.seconds;
	}
	
	public float TotalMinutes() {
		return this.seconds / 60f;
	}
	
	public float TotalHours() {
		return this.seconds / 3600f;
	}
	
	public void setTotalSeconds(float s) {
		this.seconds = s;
	}
	
	public int Hours() {
		return ((int)this.seconds) / (60 * 60);
	}
	
	/**
	 * Minutes within the hour, from 0 to 59 for values that are not negative.
	 */
	public int Minutes() {
		return (((int)this.seconds) / 60) % 60;
	}
	
	public int Seconds() {
		return ((int)this.seconds) % 60;
	}
	
	@Override
	public String toString() {
		int s = (int)this.seconds;
		int hours = (s / (60 * 60));
		int minutes = (s / 60) % 60;
		int secs = s % 60;
		return String.format("%02d:%02d:%02d", hours, minutes, secs);
	}
	
	public String toStringDisplay() {
		int s = (int)this.seconds;
		int hours = (s / (60 * 60));
		int minutes = (s / 60) % 60;
		int secs = s % 60;
		// Seconds are dropped here: 3725 s shows as 1 h 2 min, and 125 s as 2 min.
		if(hours == 0) return String.format("%d min", minutes);
		return String.format("%d h %d min", hours, minutes);
	}
	
	public String toStringDisplayLong() {
		int s = (int)this.seconds;
		int hours = (s / (60 * 60));
		int minutes = (s / 60) % 60;
		int secs = s % 60;
		if(hours == 0) return String.format("%d min %d s", minutes, secs);
		return String.format("%d h %d min %d s", hours, minutes, secs);
	}
	
	public boolean lessThan(TimeSpan ts) {
		return this.seconds < ts.seconds;
	}
}
