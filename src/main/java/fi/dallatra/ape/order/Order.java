/*
 * Order is a plain holder of an order's fields, all public and set by callers. setOrderTexts fills
 * customerName from the local customer table, and toString prints every field for logging.
 * DriveType and OrderType pair each constant with a fixed label string kept in displayName.
 */
package fi.dallatra.ape.order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import fi.dallatra.ape.AppGlobals;

import java.util.Date;

public class Order {

    public enum DriveType {
        /**
         * displayName holds the label text given in each constant's constructor.
         */
        HOUR("Tuntityöajo"), CONTRACT("Urakka-ajo"), CARGOBOOK("Kuormakirja");

        public final String displayName;

        DriveType(String displayname) {
            this.displayName = displayname;
        }
    }

    public enum OrderType {
        SINGLE("Yksittäinen ajo"), DAY("Päivä"), SET("Määritellyn ajan");

        public final String displayName;

        OrderType(String displayname) {
            this.displayName = displayname;
        }
    }

    public String carRegNumber;
    public int orderNumber;
    public String type;
    public Date date;
    public String creator, customerId, customerName;
    public String siteName;
    public String typeUnit;
    public double amount;
    public int brandId;
    public String brandName;
    public Date deliveryDateStart, deliveryDateEnd;
    public String driveModeType;
    public String comment;
    public String target;
    public int pickpupPit;
    public int siteNumber;
    public String carTypes;
    public String latitude;
    public String longitude;

    /**
     * Starts as an empty string rather than null, so toString prints '' until it is set.
     */
    public String pickupPitName = "";

    /**
     * Reads the nimi column of the kpn_omatAsiakkaat row whose id equals customerId, and sets
     * customerName to "?" when no row matches. Since customerId is a String, a null value is bound
     * as the text "null". Only customerName is changed.
     */
    public void setOrderTexts(Context context) {
        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
        Cursor result = db.rawQuery("SELECT * FROM kpn_omatAsiakkaat WHERE id=?", new String[]{String.valueOf(customerId)});
        result.moveToFirst();
        if (result.getCount() > 0) {
            customerName = result.getString(result.getColumnIndex("nimi"));
        } else {
            customerName = "?";
        }
        result.close();
    }

    public int toimipiste;

    @Override
    public String toString() {
        // Strings are printed in single quotes, while numbers and dates are printed bare. For
        // example: Order{carRegNumber='ABC-1', orderNumber=5, ...}. Null fields print as null.
        final StringBuffer sb = new StringBuffer("Order{");
        sb.append("carRegNumber='").append(carRegNumber).append('\'');
        sb.append(", orderNumber=").append(orderNumber);
        sb.append(", type='").append(type).append('\'');
        sb.append(", date=").append(date);
        sb.append(", creator='").append(creator).append('\'');
        sb.append(", customerId='").append(customerId).append('\'');
        sb.append(", customerName='").append(customerName).append('\'');
        sb.append(", siteNumber=").append(siteNumber);
        sb.append(", siteName='").append(siteName).append('\'');
        sb.append(", typeUnit='").append(typeUnit).append('\'');
        sb.append(", amount=").append(amount);
        sb.append(", brandId=").append(brandId);
        sb.append(", brandName='").append(brandName).append('\'');
        sb.append(", deliveryDateStart=").append(deliveryDateStart);
        sb.append(", deliveryDateEnd=").append(deliveryDateEnd);
        sb.append(", driveModeType='").append(driveModeType).append('\'');
        sb.append(", comment='").append(comment).append('\'');
        sb.append(", target='").append(target).append('\'');
        sb.append(", pickpupPit=").append(pickpupPit);
        sb.append(", carTypes='").append(carTypes).append('\'');
        sb.append(", latitude='").append(latitude).append('\'');
        sb.append(", longitude='").append(longitude).append('\'');
        sb.append(", pickupPitName='").append(pickupPitName).append('\'');
        sb.append(", toimipiste=").append(toimipiste);
        sb.append('}');
        return sb.toString();
    }
}
