/*
 * Central number and date formatting. Factory methods return new DecimalFormat instances or clones
 * of the shared SimpleDateFormat patterns. Helpers turn second counts into clock strings, wrap
 * text in CDATA and parse date strings, yielding null when parsing fails.
 */
package fi.dallatra.ape.util;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApeFormat {
	/**
	 * For example, 3.5 gives "3.50" and 3.456 gives "3.46".
	 */
	public static NumberFormat moneyFormat(){
		//money always 2 decimals
		return new DecimalFormat("0.00");
	}
	
	/**
	 * The quoted 'km' is a literal suffix, so 12.34 gives "12.3 km".
	 */
	public static NumberFormat kilometerFormat(){
		//km always 1 decimal
		return new DecimalFormat("0.0 'km'");
	}
	/**
	 * SimpleDateFormat is not thread-safe, and the app formats and parses dates on the main thread
	 * and on the connection's threads at once, so each getter hands out a copy of these. They use
	 * the default locale and time zone. sdf5 backs both dateTimeNoYearFormat and clockFormat.
	 */
	public static SimpleDateFormat sdf1 = new SimpleDateFormat("dd.MM.yyyy HH:mm");
	public static SimpleDateFormat sdf2 = new SimpleDateFormat("dd.MM.yyyy");
	public static SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public static SimpleDateFormat sdf4 = new SimpleDateFormat("yyyy-MM-dd");
	public static SimpleDateFormat sdf5 = new SimpleDateFormat("HH:mm");
	public static SimpleDateFormat sdf6 = new SimpleDateFormat("dd.MM HH:mm");
    /**
     * A minute-precision pattern, used by dateTimeFormat2 and StringToDate.
     */
    public static SimpleDateFormat sdf7 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	
	public static SimpleDateFormat dateTimeFormat(){
		return (SimpleDateFormat) sdf1.clone();
	}

    public static SimpleDateFormat dateTimeFormat2(){
        return (SimpleDateFormat) sdf7.clone();
    }

    public static SimpleDateFormat dateTimeNoYearFormat(){
        return (SimpleDateFormat) sdf5.clone();
    }
    
	public static SimpleDateFormat dateFormat(){
		return (SimpleDateFormat) sdf2.clone();
	}
	
	public static SimpleDateFormat sqlDateTimeFormat(){
		return (SimpleDateFormat) sdf3.clone();
	}
	
	public static SimpleDateFormat sqlDateFormat(){
		return (SimpleDateFormat) sdf4.clone();
	}
	
	public static SimpleDateFormat clockFormat(){
		return (SimpleDateFormat) sdf5.clone();
	}

	
	/**
	 * The fraction is cut by the int cast, so 125.7 gives "2 min 5 s".
	 */
	public static String secondsToMMSS(float time){
		int everything_sec = (int) time;
		int minutes = everything_sec/60;
		int seconds = everything_sec%60;

		return String.format("%d min %d s", minutes, seconds);
	}
	
	/**
	 * Trace for 3725.9: hours = 1, h_seconds = 125.9, then (int) binds before /60 so minutes = 125
	 * / 60 = 2, and seconds = 5.9 prints as 5, giving "01:02:05". More than 99 hours prints more
	 * digits.
	 */
	public static String secondsToHHMMSS(float time){
		int everything_sec = (int) time;
		int hours = everything_sec/3600;
		float h_seconds = time-(hours*3600);
		int minutes = (int)h_seconds/60;
		float seconds = h_seconds - minutes*60;

		return String.format("%02d", hours) + ":"+String.format("%02d", minutes)+":"+String.format("%02d", (int)seconds);
	}
	
	/**
	 * Seconds are dropped, so 3725 gives "01:02".
	 */
	public static String secondsToHHMM(float time){
		int everything_sec = (int) time;
		int hours = everything_sec/3600;
		float h_seconds = everything_sec-(hours*3600);
		int minutes = (int)h_seconds/60;
		
		return String.format("%02d", hours) + ":"+String.format("%02d", minutes);
	}
	
	/**
	 * Each "]]>" inside the text is split across two CDATA sections, so "a]]>b" becomes
	 * "<![CDATA[a]]]]><![CDATA[>b]]>". A null input becomes the text "null".
	 */
	public static String escapeXml(String unescaped){
		return "<![CDATA["+String.valueOf(unescaped).replace("]]>", "]]]]><![CDATA[>")+"]]>";
	}
	
	/**
	 * Parsing reads only the leading "yyyy-MM-dd", so any trailing time text is ignored. A
	 * ParseException prints a stack trace and yields null.
	 */
	public static Date mySqlDateToDate(String mysqlDate){
		SimpleDateFormat f = sqlDateFormat();
		Date aika = null;
		try {
			aika = f.parse(mysqlDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return aika;
	}

    /**
     * Needs at least "yyyy-MM-dd HH:mm". A date with no time fails and yields null, and trailing
     * seconds are ignored.
     */
    public static Date StringToDate(String s){
        SimpleDateFormat f = dateTimeFormat2();
        Date d = null;
        try {
            d = f.parse(s);
        } catch (ParseException e) {

            e.printStackTrace();
        }
        return d;
    }
}
