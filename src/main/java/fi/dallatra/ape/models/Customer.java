/*
 * Customer record with getters and setters, filled by hand or from one row of the customers table
 * matched on AsiakasNro. The no-argument constructor sets every string to empty and every number
 * to zero, so a lookup that finds nothing in loadFromDB leaves those defaults in place. loadFromDB
 * fills this instance in place, while loadFromDB2 builds a new instance and returns null when no
 * row matches.
 */
package fi.dallatra.ape.models;

import android.content.Context;
import android.database.Cursor;

import fi.dallatra.ape.AppGlobals;

public class Customer {

    private int id;
    private String name;//Nimi 
    private String address;//Laskutusosoite1
    private String address2;//Laskutusosoite2
    private String screenName;//screen nimi
    private int credit;//Luotto
    private String businessId;
    private String phoneNumber;


    public Customer(int id, String name, String address, String address2, String screenName, int credit, String businessId, String phoneNumber) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.address2 = address2;
        this.screenName = screenName;
        this.credit = credit;
        this.businessId = businessId;
        this.phoneNumber = phoneNumber;
    }

    public Customer() {
        this.id = 0;
        this.name = "";
        this.address = "";
        this.address2 = "";
        this.screenName = "";
        this.credit = 0;
        this.businessId = "";
        this.phoneNumber = "";
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns the name with surrounding whitespace removed, while the stored value keeps it. After
     * setName(null) this call throws NullPointerException.
     */
    public String getName() {
        return name.trim();
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public int getCredit() {
        return credit;
    }

    public void setCredit(int credit) {
        this.credit = credit;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Copies the first matching row's columns into this object. With no match, the fields keep
     * their current values and only the cursor is closed.
     */
    public void loadFromDB(Context context, int id)
    {
        // Columns are read by name. Each one must exist in the customers table, or getColumnIndex
        // returns -1 and the read fails.
        Cursor qCust = AppGlobals.Database(context.getApplicationContext()).getDatabase().rawQuery("SELECT * FROM customers WHERE AsiakasNro=?", new String[] { String.valueOf(id) });
        if(qCust.moveToFirst())
        {
            this.address = qCust.getString(qCust.getColumnIndex("LaskutusOs1"));
            this.address2 = qCust.getString(qCust.getColumnIndex("LaskutusOs2"));
            this.credit = qCust.getInt(qCust.getColumnIndex("Luotto"));
            this.id = qCust.getInt(qCust.getColumnIndex("AsiakasNro"));
            this.name = qCust.getString(qCust.getColumnIndex("AsiakkaanNimi"));
            this.screenName = qCust.getString(qCust.getColumnIndex("AsNayttoNimi"));
            this.businessId = qCust.getString(qCust.getColumnIndex("customers_business_id"));
            this.phoneNumber= qCust.getString(qCust.getColumnIndex("customers_phone"));
        }

        qCust.close();
    }

    /**
     * Uses the same column mapping as loadFromDB but returns a fresh Customer, or null when no row
     * has that AsiakasNro, so callers must check for null.
     */
    public static Customer loadFromDB2(Context context, int id)
    {
        Cursor qCust = AppGlobals.Database(context.getApplicationContext()).getDatabase().rawQuery("SELECT * FROM customers WHERE AsiakasNro=?", new String[] { String.valueOf(id) });
        if(qCust.moveToFirst())
        {
            Customer s = new Customer();
            s.address = qCust.getString(qCust.getColumnIndex("LaskutusOs1"));
            s.address2 = qCust.getString(qCust.getColumnIndex("LaskutusOs2"));
            s.credit = qCust.getInt(qCust.getColumnIndex("Luotto"));
            s.id = qCust.getInt(qCust.getColumnIndex("AsiakasNro"));
            s.name = qCust.getString(qCust.getColumnIndex("AsiakkaanNimi"));
            s.screenName = qCust.getString(qCust.getColumnIndex("AsNayttoNimi"));
            s.businessId = qCust.getString(qCust.getColumnIndex("customers_business_id"));
            s.phoneNumber= qCust.getString(qCust.getColumnIndex("customers_phone"));

            // The cursor is closed on both return paths.
            qCust.close();
            return s;
        }

        qCust.close();
        return null;
    }

}
