/*
 * Holds the data for one waste transfer form (product, producer, possessor, driver, receiver,
 * signatures and coordinates) and turns it into a single XML string. The constructor gives every
 * field a default. It pre-fills the driver block from the current session, from stored preferences
 * and from a company lookup in the local database. Callers then change fields through the setters,
 * most of which trim strings on the way in, and finally call toXml. toXml reads the fields
 * directly and fetches the driver's full name, car id and registration from the session again. The
 * only outside state read is the session, the preferences and the database.
 */
package fi.dallatra.ape.order;

import android.content.Context;
import android.database.Cursor;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.util.ApeFormat;

import java.util.Date;

public class WasteProductForm
{
    /**
     * Application context rather than the caller's, so the form does not keep an activity alive;
     * toXml uses it for the session lookups and toString prints it.
     */
    private final Context context;

    /**
     * Defaults to 0 and is written as order_id.
     */
    private int orderId;
    private String productId;
    /**
     * Written to the XML as product_amount.
     */
    private double productAmount;
    /**
     * Written to the XML as product_net_weight, not under its own name.
     */
    private double productAmountEstimated;
    private String extraInfo;
    private Date date;
    /**
     * Written as travels_generated_id; it is set and returned without trimming.
     */
    private String generatedId;
    private int productType;
    private boolean addToRouteList;
    private String wasteDescription;
    private String wasteComposition;
    /**
     * Kept as a plain int and written to send_to_syke as it is; no range is checked.
     */
    private int sendToSyke;
    private String productUnit;

    /**
     * Producer string fields are trimmed by their setters and getters, except producerSigning,
     * which is stored as given.
     */
    private String producerName;
    private String producerAddress;
    private String producerZipCity;
    private String producerPhone;
    private String producerContact;
    /**
     * Written to the XML as sender_signing, outside a CDATA section.
     */
    private String producerSigning;
    private String producerPrintName;
    private String producerBusinessId;
    /**
     * Start coordinates default to 0 and are written as doubles, so an unset value appears as 0.0.
     */
    private double startLatitude;
    private double startLongitude;

    /**
     * Possessor strings all start empty and are trimmed on both set and get.
     */
    private String possessorName;
    private String possessorAddress;
    private String possessorZipCity;
    private String possessorPhone;
    private String possessorContact;
    private String possessorBusinessId;

    /**
     * The constructor pre-fills the driver fields, and those values stay untrimmed in storage
     * until a setter replaces them.
     */
    private String driverName;
    private String driverAddress;
    private String driverZipCity;
    private String driverPhone;
    private String driverCarReg;
    private String driverSigning;
    /**
     * Filled from the session, but toXml writes the session's car id directly instead of this
     * field.
     */
    private int driverCarId;
    private String driverBusinessId;
    private String driverContact;

    /**
     * Receiver block; receiverId defaults to 0 and is written as receiver_id.
     */
    private int receiverId;
    private String receiverName;
    private String receiverAddress;
    private String receiverZipCity;
    private String receiverPhone;
    private String receiverContact;
    private String receiverSigning;
    private String receiverPrintName;
    private String receiverBusinessId;
    /**
     * End coordinates default to 0 like the start ones and are written as end_latitude and
     * end_longitude.
     */
    private double endLatitude;
    private double endLongitude;

    /**
     * Needs a session from AppGlobals.Comm and a database from AppGlobals.Database, because the
     * driver fields are read from them; every other field starts empty, zero or false.
     */
    public WasteProductForm(Context context)
    {
        this.context = context.getApplicationContext();

        this.orderId = 0;
        this.productId = "";
        this.productAmount = 0;
        this.productAmountEstimated = 0;
        this.extraInfo = "";
        // Defaults to the moment the form is constructed, not the moment it is serialized.
        this.date = new java.util.Date();
        this.generatedId = "";
        this.productType = 0;
        this.addToRouteList = false;
        this.wasteDescription = "";
        this.wasteComposition = "";
        this.sendToSyke = 0;
        this.productUnit = "";

        this.producerName = "";
        this.producerAddress = "";
        this.producerZipCity = "";
        this.producerPhone = "";
        this.producerContact = "";
        this.producerSigning = "";
        this.producerPrintName = "";
        this.producerBusinessId = "";
        this.startLatitude = 0;
        this.startLongitude = 0;

        this.possessorName = "";
        this.possessorAddress = "";
        this.possessorZipCity = "";
        this.possessorPhone = "";
        this.possessorContact = "";
        this.possessorBusinessId = "";

        // Joins the car company name and the user's full name with a slash, e.g. company "Alpha"
        // and user "Beta Gamma" give "Alpha/Beta Gamma".
        this.driverName = String.format("%s/%s", AppGlobals.Comm(context).getSessionInfo().carCompanyName, AppGlobals.Comm(context).getSessionInfo().UserFullname);
        // Address, zip/city and phone come from stored preferences under fixed keys, with an empty
        // string as the default.
        this.driverAddress = AppGlobals.appPrefs.getString("wasteDriverAddress", "");
        this.driverZipCity = AppGlobals.appPrefs.getString("wasteDriverZipCity", "");
        this.driverPhone = AppGlobals.appPrefs.getString("wasteDriverPhone", "");
        // Registration and car id are copied once, so later session changes do not update these
        // fields.
        this.driverCarReg = AppGlobals.Comm(context).getSessionInfo().CarRegNumber;
        this.driverSigning = "";
        this.driverCarId = AppGlobals.Comm(context).getSessionInfo().CarId;

        // The session's YID is bound through the ? placeholder, so no quoting is needed in the SQL
        // text.
        String[] args = {AppGlobals.Comm(context).getSessionInfo().YID};
        Cursor cursor = AppGlobals.Database(context.getApplicationContext()).getDatabase().rawQuery("SELECT * FROM rape_companies WHERE companies_id=?", args);
        String bId = "";

        // Only the first matching row is read; with no row or a NULL identifier, bId stays empty.
        if (cursor.moveToFirst())
            if (!cursor.isNull(cursor.getColumnIndex("companies_business_identifier")))
                bId = cursor.getString(cursor.getColumnIndex("companies_business_identifier"));


        this.driverBusinessId = bId;
        this.driverContact = "";
        // The cursor is closed once the identifier has been copied out.
        cursor.close();

        this.receiverId = 0;
        this.receiverName = "";
        this.receiverAddress = "";
        this.receiverZipCity = "";
        this.receiverPhone = "";
        this.receiverContact = "";
        this.receiverSigning = "";
        this.receiverPrintName = "";
        this.receiverBusinessId = "";
        this.endLatitude = 0;
        this.endLongitude = 0;

    }

    public int getOrderId()
    {
        return this.orderId;
    }

    public void setOrderId(int orderId)
    {
        this.orderId = orderId;
    }

    public String getProductId()
    {
        return this.productId;
    }

    public void setProductId(String productId)
    {
        this.productId = productId;
    }

    public int getProductType()
    {
        return this.productType;
    }

    public void setProductType(int productType)
    {
        this.productType = productType;
    }

    public String getExtraInfo()
    {
        return this.extraInfo;
    }

    /**
     * Stored untrimmed and written inside CDATA as extra_info.
     */
    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public Date getDate() {
        return this.date;
    }

    /**
     * The date is only formatted, through ApeFormat.sqlDateFormat, when toXml runs.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public String getProducerName() {
        return this.producerName.trim();
    }

    /**
     * Passing null throws NullPointerException from trim, and the same holds for every setter here
     * that trims.
     */
    public void setProducerName(String producerName) {
        this.producerName = producerName.trim();
    }

    public String getProducerAddress() {
        return this.producerAddress.trim();
    }

    public void setProducerAddress(String producerAddress) {
        this.producerAddress = producerAddress.trim();
    }

    public String getProducerZipCity() {
        return this.producerZipCity.trim();
    }

    public void setProducerZipCity(String producerZipCity) {
        this.producerZipCity = producerZipCity.trim();
    }

    public String getProducerPhone() {
        return this.producerPhone.trim();
    }

    public void setProducerPhone(String producerPhone) {
        this.producerPhone = producerPhone.trim();
    }

    public String getProducerContact() {
        return this.producerContact.trim();
    }

    public void setProducerContact(String producerContact) {
        this.producerContact = producerContact.trim();
    }

    /**
     * Signing strings are neither trimmed nor null-checked, so a null is accepted and toXml writes
     * it as the text "null".
     */
    public String getProducerSigning() {
        return this.producerSigning;
    }

    public void setProducerSigning(String producerSigning) {
        this.producerSigning = producerSigning;
    }

    public String getPossessorName() {
        return this.possessorName.trim();
    }

    public void setPossessorName(String possessorName) {
        this.possessorName = possessorName.trim();
    }

    public String getPossessorAddress() {
        return this.possessorAddress.trim();
    }

    public void setPossessorAddress(String possessorAddress) {
        this.possessorAddress = possessorAddress.trim();
    }

    public String getPossessorZipCity() {
        return this.possessorZipCity.trim();
    }

    public void setPossessorZipCity(String possessorZipCity) {
        this.possessorZipCity = possessorZipCity.trim();
    }

    public String getPossessorPhone() {
        return this.possessorPhone.trim();
    }

    public void setPossessorPhone(String possessorPhone) {
        this.possessorPhone = possessorPhone.trim();
    }

    public String getPossessorContact() {
        return this.possessorContact.trim();
    }

    public void setPossessorContact(String possessorContact) {
        this.possessorContact = possessorContact.trim();
    }

    public String getDriverName() {
        return this.driverName.trim();
    }

    /**
     * Replaces the "company/full name" value the constructor built from the session.
     */
    public void setDriverName(String driverName) {
        this.driverName = driverName.trim();
    }

    public String getDriverAddress() {
        return this.driverAddress.trim();
    }

    public void setDriverAddress(String driverAddress) {
        this.driverAddress = driverAddress.trim();
    }

    public String getDriverZipCity() {
        return this.driverZipCity.trim();
    }

    public void setDriverZipCity(String driverZipCity) {
        this.driverZipCity = driverZipCity.trim();
    }

    public String getDriverPhone() {
        return this.driverPhone.trim();
    }

    public void setDriverPhone(String driverPhone) {
        this.driverPhone = driverPhone.trim();
    }

    /**
     * Returns the stored field, while toXml writes the registration taken from the session.
     */
    public String getDriverCarReg() {
        return this.driverCarReg.trim();
    }

    public void setDriverCarReg(String driverCarReg) {
        this.driverCarReg = driverCarReg.trim();
    }

    public String getDriverSigning() {
        return this.driverSigning;
    }

    public void setDriverSigning(String driverSigning) {
        this.driverSigning = driverSigning;
    }

    public int getReceiverId() {
        return this.receiverId;
    }

    public void setReceiverId(int receiverId) {
        this.receiverId = receiverId;
    }

    public String getReceiverName() {
        return this.receiverName.trim();
    }

    public void setReceiverName(String receiverName) {
        this.receiverName = receiverName.trim();
    }

    public String getReceiverAddress() {
        return this.receiverAddress.trim();
    }

    public void setReceiverAddress(String receiverAddress) {
        this.receiverAddress = receiverAddress.trim();
    }

    public String getReceiverZipCity() {
        return this.receiverZipCity.trim();
    }

    public void setReceiverZipCity(String receiverZipCity) {
        this.receiverZipCity = receiverZipCity.trim();
    }

    public String getReceiverPhone() {
        return this.receiverPhone.trim();
    }

    public void setReceiverPhone(String receiverPhone) {
        this.receiverPhone = receiverPhone.trim();
    }

    public String getReceiverContact() {
        return this.receiverContact.trim();
    }

    public void setReceiverContact(String receiverContact) {
        this.receiverContact = receiverContact.trim();
    }

    public String getReceiverSigning() {
        return this.receiverSigning;
    }

    public void setReceiverSigning(String receiverSigning) {
        this.receiverSigning = receiverSigning;
    }

    public double getProductAmount() {
        return this.productAmount;
    }

    public void setProductAmount(double productAmount) {
        this.productAmount = productAmount;
    }

    /**
     * This is the value toXml writes as product_net_weight.
     */
    public double getProductAmountEstimated() {
        return this.productAmountEstimated;
    }

    public void setProductAmountEstimated(double productAmountEstimated) {
        this.productAmountEstimated = productAmountEstimated;
    }

    public String getProducerPrintName() {
        return this.producerPrintName.trim();
    }

    public void setProducerPrintName(String producerPrintName) {
        this.producerPrintName = producerPrintName.trim();
    }

    public String getReceiverPrintName() {
        return this.receiverPrintName.trim();
    }

    public void setReceiverPrintName(String receiverPrintName) {
        this.receiverPrintName = receiverPrintName.trim();
    }

    public String getGeneratedId() {
        return this.generatedId;
    }

    public void setGeneratedId(String generatedId) {
        this.generatedId = generatedId;
    }

    public int getDriverCarId() {
        return this.driverCarId;
    }

    /**
     * Changes only what getDriverCarId returns; toXml still writes the session's car id.
     */
    public void setDriverCarId(int driverCarId) {
        this.driverCarId = driverCarId;
    }

    public boolean isAddToRouteList() {
        return this.addToRouteList;
    }

    public void setAddToRouteList(boolean addToRouteList) {
        this.addToRouteList = addToRouteList;
    }

    public String getWasteDescription() {
        return this.wasteDescription.trim();
    }

    public void setWasteDescription(String wasteDescription) {
        this.wasteDescription = wasteDescription.trim();
    }

    public String getWasteComposition() {
        return this.wasteComposition.trim();
    }

    public void setWasteComposition(String wasteComposition) {
        this.wasteComposition = wasteComposition.trim();
    }

    public String getReceiverBusinessId() { return this.receiverBusinessId.trim(); }

    public void setReceiverBusinessId(String receiverBusinessId) {
        this.receiverBusinessId = receiverBusinessId.trim();
    }

    public String getProducerBusinessId() { return this.producerBusinessId.trim(); }

    public void setProducerBusinessId(String producerBusinessId) {
        this.producerBusinessId = producerBusinessId.trim();
    }

    /**
     * Returns the same trimmed value as getPossessorBusinessId below.
     */
    public String getPossessotBusinessId() {
        return this.possessorBusinessId.trim();
    }

    public void setPossessorBusinessId(String possessorBusinessId) {
        this.possessorBusinessId = possessorBusinessId.trim();
    }

    public String getDriverContact() {
        return this.driverContact.trim();
    }

    public void setDriverContact(String driverContact) {
        this.driverContact = driverContact.trim();
    }

    public String getPossessorBusinessId() {
        return this.possessorBusinessId.trim();
    }

    /**
     * Holds the identifier looked up in the constructor unless a setter replaced it.
     */
    public String getDriverBusinessId() {
        return this.driverBusinessId.trim();
    }

    public void setDriverBusinessId(String driverBusinessId) {
        this.driverBusinessId = driverBusinessId.trim();
    }

    public double getStartLatitude() {
        return this.startLatitude;
    }

    public void setStartLatitude(double startLatitude) {
        this.startLatitude = startLatitude;
    }

    public double getStartLongitude() {
        return this.startLongitude;
    }

    public void setStartLongitude(double startLongitude) {
        this.startLongitude = startLongitude;
    }

    public double getEndLatitude() {
        return this.endLatitude;
    }

    public void setEndLatitude(double endLatitude) {
        this.endLatitude = endLatitude;
    }

    public double getEndLongitude() {
        return this.endLongitude;
    }

    public void setEndLongitude(double endLongitude) {
        this.endLongitude = endLongitude;
    }

    public int getSendToSyke() {
        return sendToSyke;
    }

    public void setSendToSyke(int sendToSyke) {
        this.sendToSyke = sendToSyke;
    }

    /**
     * Trimmed on read; toXml writes the stored unit outside CDATA.
     */
    public String getProductUnit() {
        return productUnit.trim();
    }

    public void setProductUnit(String productUnit) {
        this.productUnit = productUnit.trim();
    }

    /**
     * Prints every field straight from storage, including the context, so values set only by the
     * constructor appear untrimmed.
     */
    @Override
    public String toString() {
        return "WasteProductForm{" +
                "orderId=" + orderId +
                ", productId='" + productId + '\'' +
                ", productAmount=" + productAmount +
                ", productAmountEstimated=" + productAmountEstimated +
                ", extraInfo='" + extraInfo + '\'' +
                ", date=" + date +
                ", generatedId='" + generatedId + '\'' +
                ", productType=" + productType +
                ", addToRouteList=" + addToRouteList +
                ", wasteDescription='" + wasteDescription + '\'' +
                ", wasteComposition='" + wasteComposition + '\'' +
                ", sendToSyke=" + sendToSyke +
                ", productUnit='" + productUnit + '\'' +
                ", producerName='" + producerName + '\'' +
                ", producerAddress='" + producerAddress + '\'' +
                ", producerZipCity='" + producerZipCity + '\'' +
                ", producerPhone='" + producerPhone + '\'' +
                ", producerContact='" + producerContact + '\'' +
                ", producerSigning='" + producerSigning + '\'' +
                ", producerPrintName='" + producerPrintName + '\'' +
                ", producerBusinessId='" + producerBusinessId + '\'' +
                ", startLatitude=" + startLatitude +
                ", startLongitude=" + startLongitude +
                ", possessorName='" + possessorName + '\'' +
                ", possessorAddress='" + possessorAddress + '\'' +
                ", possessorZipCity='" + possessorZipCity + '\'' +
                ", possessorPhone='" + possessorPhone + '\'' +
                ", possessorContact='" + possessorContact + '\'' +
                ", possessorBusinessId='" + possessorBusinessId + '\'' +
                ", driverName='" + driverName + '\'' +
                ", driverAddress='" + driverAddress + '\'' +
                ", driverZipCity='" + driverZipCity + '\'' +
                ", driverPhone='" + driverPhone + '\'' +
                ", driverCarReg='" + driverCarReg + '\'' +
                ", driverSigning='" + driverSigning + '\'' +
                ", driverCarId=" + driverCarId +
                ", driverBusinessId='" + driverBusinessId + '\'' +
                ", driverContact='" + driverContact + '\'' +
                ", receiverId=" + receiverId +
                ", receiverName='" + receiverName + '\'' +
                ", receiverAddress='" + receiverAddress + '\'' +
                ", receiverZipCity='" + receiverZipCity + '\'' +
                ", receiverPhone='" + receiverPhone + '\'' +
                ", receiverContact='" + receiverContact + '\'' +
                ", receiverSigning='" + receiverSigning + '\'' +
                ", receiverPrintName='" + receiverPrintName + '\'' +
                ", receiverBusinessId='" + receiverBusinessId + '\'' +
                ", endLatitude=" + endLatitude +
                ", endLongitude=" + endLongitude +
                ", context=" + context +
                '}';
    }

    /**
     * Builds the document in one StringBuilder with a fixed element order and returns it without
     * writing or sending anything. Field values are read directly, not through the getters. The
     * session is read at call time for the driver's full name, car id and registration.
     */
    public String toXml()
    {
        // Print name is the full name reordered: the rest of the names first, the first name last
        String[] names = AppGlobals.Comm(context).getSessionInfo().UserFullname.split(" ");
        String printName = "";
        // Example: "Alpha Beta Gamma" splits into three names; printName becomes "Beta", the loop
        // adds " Gamma", and the first name is appended last to give "Beta Gamma Alpha".
        if(names.length > 1 && names[1] != null) printName = names[1];
        if(names.length>2) for(int i=2;i<names.length;i++) printName += " " + names[i];
        // A single name such as "Alpha" leaves printName empty, so the result is just "Alpha" with
        // no leading space; splitting on one space turns a double space into an empty name, so
        // "Alpha  Beta" yields " Beta Alpha".
        if(names[0] != null) printName = (printName.isEmpty() ? "" : printName + " ") + names[0];

        StringBuilder sb = new StringBuilder();
        // The declaration names ISO-8859-15, but the method returns a Java String, so whoever
        // turns it into bytes must use that charset for the declaration to match.
        sb.append("<?xml version=\"1.0\" encoding=\"ISO-8859-15\"?>");
        sb.append("<waste_product_forms>");
        // Ids and numbers are appended as plain text; doubles use Java's Double.toString form,
        // e.g. 0 gives "0.0" and 12000000 gives "1.2E7".
        sb.append("<order_id>").append(orderId).append("</order_id>");
        sb.append("<product_id>").append(productId).append("</product_id>");
        sb.append("<product_type>").append(productType).append("</product_type>");
        sb.append("<product_amount>").append(productAmount).append("</product_amount>");
        sb.append("<product_net_weight>").append(productAmountEstimated).append("</product_net_weight>");
        // Free-text values go inside CDATA sections, so characters such as & and < need no
        // escaping.
        sb.append("<producer_name><![CDATA[").append(producerName).append("]]></producer_name>");
        sb.append("<producer_address><![CDATA[").append(producerAddress).append("]]></producer_address>");
        sb.append("<producer_zip_city><![CDATA[").append(producerZipCity).append("]]></producer_zip_city>");
        sb.append("<producer_phone><![CDATA[").append(producerPhone).append("]]></producer_phone>");
        sb.append("<producer_contact><![CDATA[").append(producerContact).append("]]></producer_contact>");
        sb.append("<producer_print_name><![CDATA[").append(producerPrintName).append("]]></producer_print_name>");
        sb.append("<possessor_name><![CDATA[").append(possessorName).append("]]></possessor_name>");
        sb.append("<possessor_address><![CDATA[").append(possessorAddress).append("]]></possessor_address>");
        sb.append("<possessor_zip_city><![CDATA[").append(possessorZipCity).append("]]></possessor_zip_city>");
        sb.append("<possessor_phone><![CDATA[").append(possessorPhone).append("]]></possessor_phone>");
        sb.append("<possessor_contact><![CDATA[").append(possessorContact).append("]]></possessor_contact>");
        // The driver name written here is the stored field (company/full name by default), while
        // driver_print_name below is rebuilt from the session's full name.
        sb.append("<driver_name><![CDATA[").append(driverName).append("]]></driver_name>");
        sb.append("<driver_address><![CDATA[").append(driverAddress).append("]]></driver_address>");
        sb.append("<driver_zip_city><![CDATA[").append(driverZipCity).append("]]></driver_zip_city>");
        sb.append("<driver_phone><![CDATA[").append(driverPhone).append("]]></driver_phone>");
        // Car id and registration come from the session at call time, not from driverCarId or
        // driverCarReg.
        sb.append("<driver_car_id>").append(AppGlobals.Comm(context).getSessionInfo().CarId).append("</driver_car_id>");
        sb.append("<driver_car_reg>").append(AppGlobals.Comm(context).getSessionInfo().CarRegNumber).append("</driver_car_reg>");
        sb.append("<driver_contact><![CDATA[").append(driverContact).append("]]></driver_contact>");
        // Upper-casing uses the device's default locale, e.g. "Beta Gamma Alpha" becomes "BETA
        // GAMMA ALPHA".
        sb.append("<driver_print_name><![CDATA[").append(printName.toUpperCase()).append("]]></driver_print_name>");
        sb.append("<receiver_id>").append(receiverId).append("</receiver_id>");
        sb.append("<receiver_name><![CDATA[").append(receiverName).append("]]></receiver_name>");
        sb.append("<receiver_address><![CDATA[").append(receiverAddress).append("]]></receiver_address>");
        sb.append("<receiver_zip_city><![CDATA[").append(receiverZipCity).append("]]></receiver_zip_city>");
        sb.append("<receiver_phone><![CDATA[").append(receiverPhone).append("]]></receiver_phone>");
        sb.append("<receiver_contact><![CDATA[").append(receiverContact).append("]]></receiver_contact>");
        sb.append("<receiver_print_name><![CDATA[").append(receiverPrintName).append("]]></receiver_print_name>");
        sb.append("<extra_info><![CDATA[").append(extraInfo).append("]]></extra_info>");
        sb.append("<date>").append(ApeFormat.sqlDateFormat().format(date)).append("</date>");
        // Signing strings go in exactly as stored, without CDATA, and a null one appears as the
        // text "null".
        sb.append("<sender_signing>").append(producerSigning).append("</sender_signing>");
        sb.append("<driver_signing>").append(driverSigning).append("</driver_signing>");
        sb.append("<receiver_signing>").append(receiverSigning).append("</receiver_signing>");
        sb.append("<travels_generated_id>").append(generatedId).append("</travels_generated_id>");
        // The boolean is written as 1 or 0 rather than true or false.
        sb.append("<add_to_route_list>").append(addToRouteList?"1":"0").append("</add_to_route_list>");
        sb.append("<product_description><![CDATA[").append(wasteDescription).append("]]></product_description>");
        sb.append("<product_composition><![CDATA[").append(wasteComposition).append("]]></product_composition>");
        // Business ids come from the fields, so the driver one holds the company lookup result
        // unless it was replaced.
        sb.append("<driver_business_id><![CDATA[").append(driverBusinessId).append("]]></driver_business_id>");
        sb.append("<receiver_business_id><![CDATA[").append(this.receiverBusinessId).append("]]></receiver_business_id>");
        sb.append("<producer_business_id><![CDATA[").append(this.producerBusinessId).append("]]></producer_business_id>");
        sb.append("<possessor_business_id><![CDATA[").append(this.possessorBusinessId).append("]]></possessor_business_id>");
        // Unset coordinates are written as 0.0.
        sb.append("<start_latitude>").append(this.startLatitude).append("</start_latitude>");
        sb.append("<start_longitude>").append(this.startLongitude).append("</start_longitude>");
        sb.append("<end_latitude>").append(this.endLatitude).append("</end_latitude>");
        sb.append("<end_longitude>").append(this.endLongitude).append("</end_longitude>");
        sb.append("<send_to_syke>").append(this.sendToSyke).append("</send_to_syke>");
        // The unit is written without a CDATA section.
        sb.append("<product_unit>").append(this.productUnit).append("</product_unit>");
        sb.append("</waste_product_forms>");

        return sb.toString();
    }
}
