/*
 * Static accessors that return fixed rates as `BigDecimal`: 24 from `getAlv2`, 10 from `getAlv1`
 * and 0 from `getAlv0`. The first two parse a date with the shared static formatter and compare it
 * with now, so they declare `ParseException`.
 */
package fi.dallatra.ape;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Alv {



    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");



    public static BigDecimal getAlv2() throws ParseException {

        Date d = sdf.parse("2012-12-31");
        if (new java.util.Date().after( d ))
            return BigDecimal.valueOf(24D);
        else
            return BigDecimal.valueOf(24D);
    }

    public static BigDecimal getAlv1() throws ParseException {

        Date d = sdf.parse("2012-12-31");
        if (new java.util.Date().after( d ))
            return BigDecimal.valueOf(10D);
        else
            return BigDecimal.valueOf(10D);
    }


    public static BigDecimal getAlv0() {
        return BigDecimal.valueOf(0D);
    }
}
