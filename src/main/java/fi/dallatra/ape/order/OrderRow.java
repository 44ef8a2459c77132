/*
 * Holds one delivery order as a serializable bean, loads it from the local orderRow SQLite table
 * and renders it as an XML task message. loadFromDB fills a fresh instance through its setters
 * from the first matching row, then attaches the order's products through OrderProduct.loadFromDB.
 * toXML later walks those products and the scalar fields to build the message string, taking the
 * car number from the session held by AppGlobals. The state-code constants are not read anywhere
 * in this class, and the status that toXML writes is a fixed letter rather than rowstatus.
 */
package fi.dallatra.ape.order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.util.ApeFormat;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

/**
 * There is no explicit serialVersionUID, so the runtime derives one from the class shape. Adding,
 * removing or retyping a field changes it, and instances serialized before the change then fail to
 * deserialize.
 */
public class OrderRow implements Serializable{


    /**
     * Each constant is a distinct single letter, so one equals test identifies one state. toXML
     * always writes N, the value of ORDER_STATE_NEW_CLIENT2, whatever rowstatus holds.
     */
    public static final String ORDER_STATE_NEW_CLIENT="U";
    public static final String ORDER_STATE_NEW_CLIENT2="N";
    public static final String ORDER_STATE_ACCEPTED="A";
    public static final String ORDER_STATE_SENT_TO_CAR="O";
    public static final String ORDER_STATE_REJECTED="Z";
    public static final String ORDER_STATE_FINISHED="E";


    /**
     * No letter in this group repeats one from the group above, so all ten codes can be told apart
     * from a single status string.
     */
    public static final String ORDER_STATE_LOADING="L";
    public static final String ORDER_STATE_IN_CAR="W";
    public static final String ORDER_STATE_BILLING="T";
    public static final String ORDER_STATE_UNLOADING="D";


    /**
     * Together with rowOrderid this identifies a row for loadFromDB, which requires both to match.
     */
    private String rowOrderKey;
    private int rowOrderid;
    private int rowcustomer;
    private String rowcustomername;
    private String roworderer;
    private String rowphonenumber;
    private String rowbillingaddress;
    private String rowbillingaddress2;
    private String rowstatus;
    /**
     * Mutable Date kept by reference. The getter and setter hand out and store the same object, so
     * changing it outside alters this row.
     */
    private Date rowDeliveryTime;
    private String rowworksiteid;
    private String rowworksitename;
    private String rowdeliveryaddress;
    private String rowdeliveryaddress2;
    /**
     * Latitude and longitude are loaded and kept but never reach toXML, which writes fixed zero
     * strings in their place.
     */
    private double rowdeliverylat;
    private double rowdeliverylon;
    private String rowreferencenumber;
    private String rowdrivernumber;
    private String rowinfo;
    private String rownote;
    private String rowpickupaddress;
    private String rowgoods;
    /**
     * Products of this order. loadFromDB fills it by order id alone, and toXML concatenates their
     * XML in list order.
     */
    private ArrayList<OrderProduct> rowProducts;
    /**
     * Only ever set by callers, never loaded from the table. toXML sends it as the RiviInfo
     * element.
     */
    private String commentDriver;

    /**
     * Every String field starts non-null, the list starts empty and the delivery time starts at
     * the moment of construction. A fresh instance can therefore be passed to toXML without any
     * null field reaching the encoder or the date formatter.
     */
    public OrderRow()
    {
        rowOrderKey="";
        rowOrderid=0;
        rowcustomer=0;
        rowcustomername="";
        roworderer="";
        rowphonenumber="";
        rowbillingaddress="";
        rowbillingaddress2="";
        rowstatus="";
        rowDeliveryTime=new Date();
        // The worksite id starts as the text "0", not as an empty string. toXML copies it into
        // both the 250 and the 200 form.
        rowworksiteid="0";
        rowworksitename="";
        rowdeliveryaddress="";
        rowdeliveryaddress2="";
        rowdeliverylat=0;
        rowdeliverylon=0;
        rowreferencenumber="";
        rowdrivernumber="";
        rowinfo="";
        rownote="";
        rowpickupaddress="";
        rowgoods="";
        rowProducts=new ArrayList<OrderProduct>();
        commentDriver="";
    }

    /**
     * Assigns each argument unchanged, with no null checks. The product list and the Date are kept
     * as the caller's own objects, so later changes the caller makes to them show up in this row.
     */
    public OrderRow(String rowOrderKey,int rowOrderid, int rowcustomer, String rowcustomername, String roworderer,
                    String rowphonenumber, String rowbillingaddress, String rowbillingaddress2, String rowstatus,
                    Date rowDeliveryTime, String rowworksiteid, String rowworksitename, String rowdeliveryaddress,
                    String rowdeliveryaddress2, double rowdeliverylat, double rowdeliverylon, String rowreferencenumber,
                    String rowdrivernumber, String rowinfo, String rownote, String rowpickupaddress, String rowgoods,
                    ArrayList<OrderProduct> rowProducts, String commentDriver) {
        this.rowOrderKey=rowOrderKey;
        this.rowOrderid = rowOrderid;
        this.rowcustomer = rowcustomer;
        this.rowcustomername = rowcustomername;
        this.roworderer = roworderer;
        this.rowphonenumber = rowphonenumber;
        this.rowbillingaddress = rowbillingaddress;
        this.rowbillingaddress2 = rowbillingaddress2;
        this.rowstatus = rowstatus;
        this.rowDeliveryTime = rowDeliveryTime;
        this.rowworksiteid = rowworksiteid;
        this.rowworksitename = rowworksitename;
        this.rowdeliveryaddress = rowdeliveryaddress;
        this.rowdeliveryaddress2 = rowdeliveryaddress2;
        this.rowdeliverylat = rowdeliverylat;
        this.rowdeliverylon = rowdeliverylon;
        this.rowreferencenumber = rowreferencenumber;
        this.rowdrivernumber = rowdrivernumber;
        this.rowinfo = rowinfo;
        this.rownote = rownote;
        this.rowpickupaddress = rowpickupaddress;
        this.rowgoods = rowgoods;
        // The list reference is stored, not copied. A null here makes toXML fail when it asks for
        // the list's size.
        this.rowProducts = rowProducts;
        this.commentDriver=commentDriver;
    }
    /**
     * Reads the row whose rowOrderId equals order and whose rowOrderKey equals orderKey, both
     * bound as text. Returns null when no row matches. If several match, only the first is read.
     * commentDriver is not read from the table and stays empty.
     */
    public static OrderRow loadFromDB(String order, String orderKey, Context ctx)
    {
        // A blank row is built first, so any field the cursor does not supply, such as
        // commentDriver, keeps its constructor default.
        OrderRow row=new OrderRow();
        // Uses the app-wide database obtained through AppGlobals. Nothing is written here.
        SQLiteDatabase db= AppGlobals.Database(ctx).getDatabase();

        // Binding the values as selection arguments keeps quotes in the key out of the SQL text.
        // For example, order "42" with key "K1" matches only rows holding both values.
        Cursor cur= db.rawQuery("SELECT * FROM orderRow WHERE rowOrderId=? AND rowOrderKey=?",
                new String[] {order, orderKey});
        // moveToFirst positions the cursor on the first result. The count check then covers the
        // empty case, closing the cursor before returning null so it is not leaked.
        cur.moveToFirst();
        if(cur.getCount()==0)
        {
            cur.close();
            return null;
        }

        // Every value is looked up by column name, so the table's column order does not matter.
        // Each name must still exist in orderRow, because getColumnIndex returns -1 for an unknown
        // name.
        row.setRowOrderKey(cur.getString(cur.getColumnIndex("rowOrderKey")));
        row.setRoworderid(cur.getInt(cur.getColumnIndex("rowOrderId")));
        row.setRowcustomer(cur.getInt(cur.getColumnIndex("rowCustomer")));
        row.setRowcustomername(cur.getString(cur.getColumnIndex("rowCustomerName")));
        row.setRoworderer(cur.getString(cur.getColumnIndex("rowOrderer")));
        row.setRowphonenumber(cur.getString(cur.getColumnIndex("rowPhoneNumber")));
        row.setRowbillingaddress(cur.getString(cur.getColumnIndex("rowBillingAddress")));
        row.setRowbillingaddress2(cur.getString(cur.getColumnIndex("rowBillingAddress2")));
        row.setRowstatus(cur.getString(cur.getColumnIndex("rowStatus")));
        // Parsing uses the same ApeFormat.sqlDateTimeFormat that toXML formats with. Text in that
        // pattern therefore reads back to an equal Date, at the pattern's precision.
        try {
            row.setRowDeliveryTime(ApeFormat.sqlDateTimeFormat().parse(cur.getString(cur.getColumnIndex("rowDeliveryTime"))));
        } catch (ParseException e) {
            // Text that does not parse falls back to the current time. The row still loads, but
            // its delivery time no longer reflects the table.
            row.setRowDeliveryTime(new Date());
            e.printStackTrace();
        }
        // The worksite id is read as text, matching its String field. Customer and order ids above
        // are read as ints.
        row.setRowworksiteid(cur.getString(cur.getColumnIndex("rowWorksiteId")));
        row.setRowworksitename(cur.getString(cur.getColumnIndex("rowWorksiteName")));
        row.setRowdeliveryaddress(cur.getString(cur.getColumnIndex("rowDeliveryAddress")));
        row.setRowdeliveryaddress2(cur.getString(cur.getColumnIndex("rowDeliveryAddress2")));
        // The coordinates are read as doubles and stored, but as noted on the fields they are not
        // sent by toXML.
        row.setRowdeliverylat(cur.getDouble(cur.getColumnIndex("rowDeliveryLat")));
        row.setRowdeliverylon(cur.getDouble(cur.getColumnIndex("rowDeliveryLon")));
        row.setRowreferencenumber(cur.getString(cur.getColumnIndex("rowReferenceNumber")));
        row.setRowdrivernumber(cur.getString(cur.getColumnIndex("rowDriverNumber")));
        row.setRowinfo(cur.getString(cur.getColumnIndex("rowInfo")));
        row.setRownote(cur.getString(cur.getColumnIndex("rowNote")));
        row.setRowpickupaddress(cur.getString(cur.getColumnIndex("rowPickUpAddress")));
        row.setRowgoods(cur.getString(cur.getColumnIndex("rowGoods")));


        // Products are fetched by order id only, not by key, while this cursor is still open. The
        // cursor is closed only after this call returns.
        row.setRowProducts(OrderProduct.loadFromDB(order, ctx));

        cur.close();

        return row;

    }

    /**
     * Returns whatever a caller last set. A row from loadFromDB has an empty value here until set.
     */
    public String getCommentDriver() {
        return commentDriver;
    }

    public void setCommentDriver(String commentDriver) {
        this.commentDriver = commentDriver;
    }

    /**
     * Returns the stored Date itself, not a copy.
     */
    public Date getRowDeliveryTime() {
        return rowDeliveryTime;
    }

    public void setRowDeliveryTime(Date rowDeliveryTime) {
        this.rowDeliveryTime = rowDeliveryTime;
    }

    public String getRowOrderKey() {
        return rowOrderKey;
    }

    public void setRowOrderKey(String rowOrderKey) {
        this.rowOrderKey = rowOrderKey;
    }

    /**
     * Set from the int column rowOrderId, while loadFromDB receives the same id as text for its
     * query.
     */
    public int getRoworderid() {
        return rowOrderid;
    }

    public void setRoworderid(int rowOrderid) {
        this.rowOrderid = rowOrderid;
    }

    public int getRowcustomer() {
        return rowcustomer;
    }

    public void setRowcustomer(int rowcustomer) {
        this.rowcustomer = rowcustomer;
    }

    public String getRowcustomername() {
        return rowcustomername;
    }

    public void setRowcustomername(String rowcustomername) {
        this.rowcustomername = rowcustomername;
    }

    public String getRoworderer() {
        return roworderer;
    }

    public void setRoworderer(String roworderer) {
        this.roworderer = roworderer;
    }

    public String getRowphonenumber() {
        return rowphonenumber;
    }

    public void setRowphonenumber(String rowphonenumber) {
        this.rowphonenumber = rowphonenumber;
    }

    public String getRowbillingaddress() {
        return rowbillingaddress;
    }

    public void setRowbillingaddress(String rowbillingaddress) {
        this.rowbillingaddress = rowbillingaddress;
    }

    public String getRowbillingaddress2() {
        return rowbillingaddress2;
    }

    public void setRowbillingaddress2(String rowbillingaddress2) {
        this.rowbillingaddress2 = rowbillingaddress2;
    }

    /**
     * Holds the state letter read from rowStatus. toXML ignores it and always sends N.
     */
    public String getRowstatus() {
        return rowstatus;
    }

    public void setRowstatus(String rowstatus) {
        this.rowstatus = rowstatus;
    }

    /**
     * A String that defaults to "0". toXML writes it under TyomaaNro in the 250 form and under
     * TyomaaNumero in the 200 form.
     */
    public String getRowworksiteid() {
        return rowworksiteid;
    }

    public void setRowworksiteid(String rowworksiteid) {
        this.rowworksiteid = rowworksiteid;
    }

    public String getRowworksitename() {
        return rowworksitename;
    }

    public void setRowworksitename(String rowworksitename) {
        this.rowworksitename = rowworksitename;
    }

    public String getRowdeliveryaddress() {
        return rowdeliveryaddress;
    }

    public void setRowdeliveryaddress(String rowdeliveryaddress) {
        this.rowdeliveryaddress = rowdeliveryaddress;
    }

    public String getRowdeliveryaddress2() {
        return rowdeliveryaddress2;
    }

    public void setRowdeliveryaddress2(String rowdeliveryaddress2) {
        this.rowdeliveryaddress2 = rowdeliveryaddress2;
    }

    public double getRowdeliverylat() {
        return rowdeliverylat;
    }

    public void setRowdeliverylat(double rowdeliverylat) {
        this.rowdeliverylat = rowdeliverylat;
    }

    public double getRowdeliverylon() {
        return rowdeliverylon;
    }

    public void setRowdeliverylon(double rowdeliverylon) {
        this.rowdeliverylon = rowdeliverylon;
    }

    public String getRowreferencenumber() {
        return rowreferencenumber;
    }

    public void setRowreferencenumber(String rowreferencenumber) {
        this.rowreferencenumber = rowreferencenumber;
    }

    public String getRowdrivernumber() {
        return rowdrivernumber;
    }

    public void setRowdrivernumber(String rowdrivernumber) {
        this.rowdrivernumber = rowdrivernumber;
    }

    /**
     * rowinfo, rownote, rowpickupaddress and rowgoods are loaded but never placed in toXML's
     * output. The trailing elements of its 250 form are sent empty.
     */
    public String getRowinfo() {
        return rowinfo;
    }

    public void setRowinfo(String rowinfo) {
        this.rowinfo = rowinfo;
    }

    public String getRownote() {
        return rownote;
    }

    public void setRownote(String rownote) {
        this.rownote = rownote;
    }

    public String getRowpickupaddress() {
        return rowpickupaddress;
    }

    public void setRowpickupaddress(String rowpickupaddress) {
        this.rowpickupaddress = rowpickupaddress;
    }

    public String getRowgoods() {
        return rowgoods;
    }

    public void setRowgoods(String rowgoods) {
        this.rowgoods = rowgoods;
    }

    /**
     * Returns the live list, so adding or removing products through it changes what toXML sends.
     */
    public ArrayList<OrderProduct> getRowProducts() {
        return rowProducts;
    }

    /**
     * Replaces the list reference. loadFromDB uses this to attach the list built by
     * OrderProduct.loadFromDB.
     */
    public void setRowProducts(ArrayList<OrderProduct> rowProducts) {
        this.rowProducts = rowProducts;
    }

    /**
     * Lists every field, including commentDriver and the products, which are printed through the
     * list's toString. Keys use the column spelling from loadFromDB rather than the field names.
     */
    @Override
    public String toString() {
        return "OrderRow{" +
                "rowOrderKey='" + rowOrderKey + '\'' +

                ", rowOrderId=" + rowOrderid +
                ", rowCustomer=" + rowcustomer +
                ", rowCustomerName='" + rowcustomername + '\'' +
                ", rowOrderer='" + roworderer + '\'' +
                ", rowPhoneNumber='" + rowphonenumber + '\'' +
                ", rowBillingAddress='" + rowbillingaddress + '\'' +
                ", rowBillingAddress2='" + rowbillingaddress2 + '\'' +
                ", rowStatus='" + rowstatus + '\'' +
                ", rowDeliveryTime=" + rowDeliveryTime +
                ", rowWorksiteId='" + rowworksiteid + '\'' +
                ", rowWorksiteName='" + rowworksitename + '\'' +
                ", rowDeliveryAddress='" + rowdeliveryaddress + '\'' +
                ", rowDeliveryAddress2='" + rowdeliveryaddress2 + '\'' +
                ", rowDeliveryLat=" + rowdeliverylat +
                ", rowDeliveryLon=" + rowdeliverylon +
                ", rowReferenceNumber='" + rowreferencenumber + '\'' +
                ", rowDriverNumber='" + rowdrivernumber + '\'' +
                ", rowInfo='" + rowinfo + '\'' +
                ", rowNote='" + rownote + '\'' +
                ", rowPickUpAddress='" + rowpickupaddress + '\'' +
                ", rowGoods='" + rowgoods + '\'' +
                ", rowProducts=" + rowProducts +
                ", commentDriver='" + commentDriver + '\'' +
                '}';
    }
    /**
     * Builds the whole taskset as one String, and uses ctx only to read the session car number.
     * Text values pass through TextUtils.htmlEncode, so characters such as < and & in names or
     * addresses cannot break the markup. Int ids are inserted as plain digits, which need no
     * escaping. Fields wrapped in String.valueOf print the text "null" if they are null, while the
     * unwrapped ones go straight to htmlEncode.
     */
    public String toXML(Context ctx) {
        // Product fragments are built first so they can be spliced into the first command ahead of
        // its forms. An empty list adds nothing, and the command goes straight to the forms.
        String msgRows="";
        // Keeps list order. Each product contributes exactly its own toXML text, with no separator
        // added.
        for (int i=0; i<rowProducts.size(); i++) {
            msgRows+=rowProducts.get(i).toXML();
        }



        // The message has two tasks. The first targets the session car, whose serial number is the
        // car number prefixed with V. It carries the products plus forms of type 250, 240 and 200,
        // repeating the customer number and name across them. The second task repeats the command
        // header with another id and target and carries no forms. Most header values, the status N
        // and the coordinate zeros are literals, not fields. The declaration names ISO-8859-1, but
        // the result is a Java string, so the charset used when sending it decides whether the
        // bytes match.
        String msg="<?xml version=\"1.0\" encoding=\"ISO-8859-1\" ?>\n" +
                "<taskset xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNameSpaceSchemaLocation=\"acspsrv.xsd\">\n" +
                "<task>\n" +
                "<target>\n" +
                "<serialno>V" + AppGlobals.Comm(ctx).getSessionInfo().carNumber + "</serialno>\n" +
                "</target>\n" +
                "<command>\n" +
                "<id>96277</id>\n" +
                "<taskcode>7900</taskcode>\n" +
                "<version>1</version>\n" +
                "<priority>1</priority>\n" +
                "<expires>"+ "20180425T135830Z" + "</expires>\n" +
                "<debuglevel>105</debuglevel>\n" +
                msgRows +
                "<form>\n" +
                "<type>250</type>\n" +
                "<element>\n" +
                "<name>Avain</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowOrderKey))+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>TilausNro</name>\n" +
                "<value>"+rowOrderid+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>AsiakasNro</name>\n" +
                "<value>"+rowcustomer+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>AsNayttoNimi</name>\n" +
                "<value>"+ TextUtils.htmlEncode(rowcustomername)+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>Tilaaja</name>\n" +
                "<value>"+ TextUtils.htmlEncode(roworderer)+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>PuhNro</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowphonenumber))+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>LaskutusOs1</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowbillingaddress))+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>LaskutusOs2</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowbillingaddress2))+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>Status</name>\n" +
                "<value>N</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>TilattuToimitusAika</name>\n" +
                "<value>"+ ApeFormat.sqlDateTimeFormat().format(rowDeliveryTime) +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>TyomaaNro</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowworksiteid))+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>TyomaaNimi</name>\n" +
                "<value>"+ TextUtils.htmlEncode(String.valueOf(rowworksitename))+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>ToimitusOs1</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowdeliveryaddress))+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>ToimitusOs2</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowdeliveryaddress2))+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>ToimitusLat</name>\n" +
                "<value>00000000</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>ToimitusLon</name>\n" +
                "<value>00000000</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>Viite</name>\n" +
                "<value>"+TextUtils.htmlEncode(rowreferencenumber) +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>AutoilijanNro</name>\n" +
                "<value>" + AppGlobals.Comm(ctx).getSessionInfo().carNumber +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>TuntiPyor</name>\n" +
                "<value>0</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>AsiakasEdit</name>\n" +
                "<value></value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>InfoEdit</name>\n" +
                "<value></value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>Inforivi</name>\n" +
                "<value></value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>RiviInfo</name>\n" +
                "<value>"+TextUtils.htmlEncode(commentDriver) +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>Muistilappu</name>\n" +
                "<value></value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>NoutoOsoite</name>\n" +
                "<value></value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>Tavara</name>\n" +
                "<value></value>\n" +
                "</element>\n" +
                "</form>\n" +
                "<form>\n" +
                "<type>240</type>\n" +
                "<element>\n" +
                "<name>AsiakasNro</name>\n" +
                "<value>"+rowcustomer +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>AsiakkaanNimi</name>\n" +
                "<value>"+ TextUtils.htmlEncode(rowcustomername) +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>LaskutusOs1</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowbillingaddress)) +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>LaskutusOs2</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowbillingaddress2)) +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>AsNayttoNimi</name>\n" +
                "<value>"+ TextUtils.htmlEncode(rowcustomername) +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>Luotto</name>\n" +
                "<value></value>\n" +
                "</element>\n" +
                "</form>\n" +
                "<form>\n" +
                "<type>200</type>\n" +
                "<element>\n" +
                "<name>TyomaaNumero</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowworksiteid))+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>TyomaaNimi</name>\n" +
                "<value>"+ TextUtils.htmlEncode(String.valueOf(rowworksitename))+"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>AsiakasNro</name>\n" +
                "<value>"+rowcustomer +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>ToimitusOs1</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowdeliveryaddress)) +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>ToimitusOs2</name>\n" +
                "<value>"+TextUtils.htmlEncode(String.valueOf(rowdeliveryaddress2)) +"</value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>TyomaaLat</name>\n" +
                "<value></value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>TyomaaLon</name>\n" +
                "<value></value>\n" +
                "</element>\n" +
                "<element>\n" +
                "<name>TyomaaNumero2</name>\n" +
                "<value>1</value>\n" +
                "</element>\n" +
                "</form>\n" +
                "</command>\n" +
                "</task>\n" +
                "<task>\n" +
                "<target>\n" +
                "<serialno>3470</serialno>\n" +
                "</target>\n" +
                "<command>\n" +
                "<id>96278</id>\n" +
                "<taskcode>7900</taskcode>\n" +
                "<version>1</version>\n" +
                "<priority>1</priority>\n" +
                "<expires>20180425T135830Z</expires>\n" +
                "<debuglevel>105</debuglevel>\n" +
                "</command>\n" +
                "</task>\n" +
                "</taskset>\n";

        // Only returns the text. Nothing is sent, stored or logged here.
        return msg;
    }
}
