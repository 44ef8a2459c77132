/*
 * Groups travels under a key, with a total amount and a unit. toString prints all four fields and
 * lists the travels through their own toString.
 */
package fi.dallatra.ape.kpn;

import java.util.ArrayList;

public class Koontikuitti
{
    String key = "";

    // total amount of product
    double totalAmount = 0.0;

    // unit
    String unit = "";

    // list of travels
    ArrayList<KoontiTravel> travels = new ArrayList<>();

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("Koontikuitti{");
        sb.append("key='").append(key).append('\'');
        sb.append(", totalAmount=").append(totalAmount);
        sb.append(", unit='").append(unit).append('\'');
        sb.append(", travels=").append(travels);
        sb.append('}');
        return sb.toString();
    }
}
