/*
 * Keeps one product line of an order and moves it between the local SQLite table orderProducts, a
 * form XML string and the driver's loading dialog. Several static loaders build a fresh instance
 * column by column from a query. saveOrderProductToDB writes an instance back through an UPDATE
 * keyed on orderId and orderRowId, and saveNewProductRowBasedOnOldToDB inserts a copy under the
 * next free row id. showLoadingProduct lists an order's products, asks for an amount and unit,
 * reports the loading state to the server and appends a copy to the caller's delivery list. For a
 * waste product it can also start a waste form.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.adapters.WasteProductTypeAdapter;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.kpn.KPNCargobooksActivity2;
import fi.dallatra.ape.models.WasteProductType;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * An instance mirrors one row of orderProducts, identified by the pair orderId and order_row_id.
 * The loaders, saveOrderProductToDB and saveNewProductRowBasedOnOldToDB all name the same columns
 * by string, so renaming a column means editing every one of them together with the
 * showLoadingProduct queries.
 */
public class OrderProduct implements Serializable {

    /**
     * Status codes stored in orderStatus. showLoadingProduct sends LOADING to the server when a
     * product is picked for loading, and saveNewProductRowBasedOnOldToDB stamps UNLOADING on every
     * row it creates.
     */
    public static final String ORDER_PRODUCT_STATE_NEW = "A";
    public static final String ORDER_PRODUCT_STATE_LOADING = "L";
    public static final String ORDER_PRODUCT_STATE_UNLOADING = "D";

    private String orderKey = "";
    /**
     * Together with order_row_id this is the row key: saveOrderProductToDB updates only the row
     * matching both values, and the two-argument loaders look rows up by the same pair.
     */
    private int orderId = 0;  //TILAUSNRO
    /**
     * The getter is getOrder_row_id, while the setter and the column are orderRowId. Rows created
     * by saveNewProductRowBasedOnOldToDB get the current maximum for the order plus one.
     */
    private int order_row_id = 0;    //RIVINRO
    private String orderType = "";  //TYYPPI
    private int orderProduct = 0; //TUOTTEENNRO
    private int orderDrivingProduct = 0; // AJOTUOTE
    private String orderUnit = ""; //YKSIKKO
    /**
     * The ordered quantity and the delivered quantity. The loading list computes ordered minus
     * delivered for each row, for example 12.0 minus 4.5 gives 7.5, but keeps that view hidden.
     * Rows copied by saveNewProductRowBasedOnOldToDB carry an ordered amount of 0 and only a
     * delivered amount.
     */
    private double orderAmount = 0.0;  //TILAUSMAARA
    private double orderDeliveryAmount = 0.0; //TOIMITUSMAARA
    /**
     * Has no initializer, so it starts at 0.0. The full constructor also resets it to 0.0. None of
     * the loaders, save methods, toString or toXML reads or writes it, so it lives only in memory.
     */
    private double orderUnloadedAmount;

    public double getOrderUnloadedAmount() {
        return orderUnloadedAmount;
    }

    public void setOrderUnloadedAmount(double orderUnloadedAmount) {
        this.orderUnloadedAmount = orderUnloadedAmount;
    }

    private String orderPileId = ""; //KASATUNNUS
    private String orderStatus = ""; //STATUS
    private String orderProductName = ""; //TUOTTEENNIMI
    private String orderTakingArea = ""; //OTTOALUE
    private String orderReceipt = ""; //KUITIN
    /**
     * Defaults to the moment the object is built. The loaders replace it with the parsed column
     * value and fall back to the current time when parsing fails. toXML sends an empty Vaakapvm
     * element and does not use this field.
     */
    private Date orderScaleDate = new Date(); //VAAKAPVM
    private double orderPrice = 0.0; //aHinta
    private int orderPriceAmount = 0; //HintaMaara
    private String orderUnitPrice = ""; //HintaYksikko
    /**
     * The setter and the full constructor both trim this value and turn null into "", so the field
     * is never null and "" stands for no range. saveOrderProductToDB therefore stores "" rather
     * than NULL. After such a save, only loadFromDBWithRangeAndPileId called with an empty range
     * finds the row. The IS NULL query in loadFromDBWithoutRangeAndWithPileId no longer matches
     * it.
     */
    private String driverInputKmRange = "";
    private String orderProductInfo = "";

    /**
     * Unlike the two trimmed strings, this is stored as given and can be null when the column is
     * NULL. toXML replaces null with "" before encoding it into the SHinta element.
     */
    private String aPriceDriver = "";

    /**
     * Trims on read as well as on write. Values that reach the field through the setter or the
     * constructor are already trimmed and non-null, so this returns the field as stored.
     */
    public String getOrderProductInfo() {
        return orderProductInfo != null ? orderProductInfo.trim() : "";
    }

    public void setOrderProductInfo(String orderProductInfo) {
        this.orderProductInfo = orderProductInfo != null ? orderProductInfo.trim() : "";
    }

    public String getAPriceDriver() {
        return aPriceDriver;
    }

    public void setAPriceDriver(String aPriceDriver) {
        this.aPriceDriver = aPriceDriver;
    }


    /* a-hinta     orderPrice
     hintamäärä     orderPriceAmount
	 hintayksikkö	orderUnitPrice
     aleprosentti	orderDiscount*/

    private double orderDiscount = 0.0; //aleprosentti

    /**
     * Set by the loaders when the product number appears in waste_products. In showLoadingProduct
     * it decides whether the EWC spinner, the description and composition rows and the waste unit
     * list are shown, and whether a waste form is created.
     */
    private boolean wasteProduct;

    /**
     * Both default to the moment the object is built, and every loader resets them to the current
     * time rather than reading the stored columns. The save methods format them with
     * ApeFormat.sqlDateFormat, the same formatter the loaders use to parse the scale date.
     */
    private Date orderStartTime = new Date();
    private Date orderEndTime = new Date();

    public String getOrderKey() {
        return orderKey;
    }

    public void setOrderKey(String orderKey) {
        this.orderKey = orderKey;
    }

    public int getOrderId() {
        return orderId;
    }

    public void setOrderId(int orderId) {
        this.orderId = orderId;
    }

    public int getOrder_row_id() {
        return order_row_id;
    }

    public void setOrderRowId(int orderRowId) {
        this.order_row_id = orderRowId;
    }

    public String getDriverInputKmRange() {
        return driverInputKmRange != null ? driverInputKmRange.trim() : "";
    }

    public void setDriverInputKmRange(String driverInputKmRange) {
        this.driverInputKmRange = driverInputKmRange != null ? driverInputKmRange.trim() : "";
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public int getOrderProduct() {
        return orderProduct;
    }

    public void setOrderProduct(int orderProduct) {
        this.orderProduct = orderProduct;
    }

    public int getOrderDrivingProduct() {
        return orderDrivingProduct;
    }

    public void setOrderDrivingProduct(int orderDrivingProduct) {
        this.orderDrivingProduct = orderDrivingProduct;
    }

    /**
     * Trims on read while the setter stores the raw string. The unit checks in showLoadingProduct
     * compare the trimmed form, so a stored " tn " is treated as "tn".
     */
    public String getOrderUnit() {
        return orderUnit.trim();
    }

    public void setOrderUnit(String orderUnit) {
        this.orderUnit = orderUnit;
    }

    public double getOrderAmount() {
        return orderAmount;
    }

    public void setOrderAmount(double orderAmount) {
        this.orderAmount = orderAmount;
    }

    public double getOrderDeliveryAmount() {
        return orderDeliveryAmount;
    }

    public void setOrderDeliveryAmount(double orderDeliveryAmount) {
        this.orderDeliveryAmount = orderDeliveryAmount;
    }

    public String getOrderPileId() {
        return orderPileId;
    }

    public void setOrderPileId(String orderPileId) {
        this.orderPileId = orderPileId;
    }

    public Date getOrderStartTime() {
        return orderStartTime;
    }

    public void setOrderStartTime(Date orderStartTime) {
        this.orderStartTime = orderStartTime;
    }

    public Date getOrderEndTime() {
        return orderEndTime;
    }

    public void setOrderEndTime(Date orderEndTime) {
        this.orderEndTime = orderEndTime;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public void setOrderStatus(String orderStatus) {
        this.orderStatus = orderStatus;
    }

    public String getOrderProductName() {
        return orderProductName;
    }

    public void setOrderProductName(String orderProductName) {
        this.orderProductName = orderProductName;
    }

    public String getOrderTakingArea() {
        return orderTakingArea;
    }

    public void setOrderTakingArea(String orderTakingArea) {
        this.orderTakingArea = orderTakingArea;
    }

    public String getOrderReceipt() {
        return orderReceipt;
    }

    public void setOrderReceipt(String orderReceipt) {
        this.orderReceipt = orderReceipt;
    }

    public Date getOrderScaleDate() {
        return orderScaleDate;
    }

    public void setOrderScaleDate(Date orderScaleDate) {
        this.orderScaleDate = orderScaleDate;
    }

    public double getOrderPrice() {
        return orderPrice;
    }

    public void setOrderPrice(double orderPrice) {
        this.orderPrice = orderPrice;
    }

    public int getOrderPriceAmount() {
        return orderPriceAmount;
    }

    public void setOrderPriceAmount(int orderPriceAmount) {
        this.orderPriceAmount = orderPriceAmount;
    }

    public String getOrderUnitPrice() {
        return orderUnitPrice;
    }

    public void setOrderUnitPrice(String orderUnitPrice) {
        this.orderUnitPrice = orderUnitPrice;
    }

    public double getOrderDiscount() {
        return orderDiscount;
    }

    public void setOrderDiscount(double orderDiscount) {
        this.orderDiscount = orderDiscount;
    }

    public boolean isWasteProduct() {
        return wasteProduct;
    }

    public void setWasteProduct(boolean wasteProduct) {
        this.wasteProduct = wasteProduct;
    }

    public WasteProductForm getForm() {
        return form;
    }

    public void setForm(WasteProductForm form) {
        this.form = form;
    }

    /**
     * Attached only in showLoadingProduct, to the delivery copy of a waste product whose form
     * checkbox was left checked. It stays null on every other instance.
     */
    private WasteProductForm form;

    private Logger log;

    public OrderProduct() {
    }

    /**
     * showLoadingProduct uses this constructor to make an independent delivery copy of a listed
     * product. The unloaded amount always starts at 0.0, and the km range and product info are
     * normalised the same way as in their setters.
     */
    public OrderProduct(String orderKey, int orderId, int orderRowId, String orderType, int orderProduct, int orderDrivingProduct, String orderUnit, double orderAmount, double orderDeliveryAmount, String orderPileId, Date orderStartTime, Date orderEndTime, String orderStatus, String orderProductName, String orderTakingArea, String orderReceipt, Date orderScaleDate, double orderPrice, int orderPriceAmount, String orderUnitPrice, double orderDiscount, boolean wasteProduct, String driverInputKmRange, String orderProductInfo, String aPriceDriver) {
        this.orderKey = orderKey;
        this.orderId = orderId;
        this.order_row_id = orderRowId;
        this.orderType = orderType;
        this.orderProduct = orderProduct;
        this.orderDrivingProduct = orderDrivingProduct;
        this.orderUnit = orderUnit;
        this.orderAmount = orderAmount;
        this.orderDeliveryAmount = orderDeliveryAmount;
        this.orderPileId = orderPileId;
        this.orderStartTime = orderStartTime;
        this.orderEndTime = orderEndTime;
        this.orderStatus = orderStatus;
        this.orderProductName = orderProductName;
        this.orderTakingArea = orderTakingArea;
        this.orderReceipt = orderReceipt;
        this.orderScaleDate = orderScaleDate;
        this.orderPrice = orderPrice;
        this.orderPriceAmount = orderPriceAmount;
        this.orderUnitPrice = orderUnitPrice;
        this.orderDiscount = orderDiscount;
        this.wasteProduct = wasteProduct;
        this.orderUnloadedAmount = 0.0;
        this.driverInputKmRange = driverInputKmRange != null ? driverInputKmRange.trim() : "";
        this.orderProductInfo = orderProductInfo != null ? orderProductInfo.trim() : "";
        this.aPriceDriver = aPriceDriver;
    }

    /**
     * Returns one entry per distinct product number and pile pair for the order, sorted by product
     * number. GROUP BY collapses rows that differ only in row id, km range or info. When a group
     * holds several rows, SQLite decides which row supplies the other columns. The LEFT JOIN adds
     * waste_product_id, which is non-null only for products listed in waste_products.
     */
    public static ArrayList<OrderProduct> loadFromDB(String orderId, Context context) {
        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
        Cursor cursor = db.rawQuery("SELECT op.*, wp.product_id AS waste_product_id, wp.product_type AS waste_product_type FROM orderProducts op LEFT JOIN waste_products wp ON" +
                " wp.product_id=op.orderProduct WHERE orderId=? GROUP BY op.orderProduct, op.orderPileId ORDER BY op.orderProduct ASC ", new String[]{orderId});
        // An order with no rows returns null rather than an empty list, so callers must check for
        // null before iterating.
        cursor.moveToFirst();
        if (cursor.getCount() == 0) { cursor.close(); return null; }

        ArrayList<OrderProduct> orderProducts = new ArrayList<>();
        // Walks the cursor by count and advances at the end of each pass. The moveToFirst above
        // positions the cursor on the first row before the first pass.
        for (int i = 0; i < cursor.getCount(); ++i) {

            OrderProduct orderProduct = new OrderProduct();
            orderProduct.setOrderId(cursor.getInt(cursor.getColumnIndex("orderId")));
            orderProduct.setOrderKey(cursor.getString(cursor.getColumnIndex("orderKey")));
            orderProduct.setOrderRowId(cursor.getInt(cursor.getColumnIndex("orderRowId")));
            orderProduct.setOrderType(cursor.getString(cursor.getColumnIndex("orderType")));
            orderProduct.setOrderDrivingProduct(cursor.getInt(cursor.getColumnIndex("orderDrivingProduct")));
            orderProduct.setOrderProduct(cursor.getInt(cursor.getColumnIndex("orderProduct")));
            orderProduct.setOrderUnit(cursor.getString(cursor.getColumnIndex("orderUnit")));
            orderProduct.setOrderAmount(cursor.getDouble(cursor.getColumnIndex("orderAmount")));
            orderProduct.setOrderDeliveryAmount(cursor.getDouble(cursor.getColumnIndex("orderDeliveryAmount")));
            orderProduct.setOrderPileId(cursor.getString(cursor.getColumnIndex("orderPileId")));
            orderProduct.setOrderStatus(cursor.getString(cursor.getColumnIndex("orderStatus")));
            orderProduct.setOrderProductName(cursor.getString(cursor.getColumnIndex("orderProductName")));
            orderProduct.setOrderTakingArea(cursor.getString(cursor.getColumnIndex("orderTakingArea")));
            orderProduct.setOrderReceipt(cursor.getString(cursor.getColumnIndex("orderReceipt")));
            // Only the scale date is parsed from the stored text. The start and end times are set
            // to the current time in both branches, so stored values in those columns never reach
            // the object.
            try {
                orderProduct.setOrderScaleDate(ApeFormat.sqlDateFormat().parse(cursor.getString(cursor.getColumnIndex("orderScaleDate"))));
                orderProduct.setOrderStartTime(new Date());
                orderProduct.setOrderEndTime(new Date());
            } catch (ParseException e) {
                orderProduct.setOrderScaleDate(new Date());
                orderProduct.setOrderStartTime(new Date());
                orderProduct.setOrderEndTime(new Date());
                e.printStackTrace();
            }
            orderProduct.setOrderPrice(cursor.getDouble(cursor.getColumnIndex("orderPrice")));
            orderProduct.setOrderPriceAmount(cursor.getInt(cursor.getColumnIndex("orderPriceAmount")));
            orderProduct.setOrderUnitPrice(cursor.getString(cursor.getColumnIndex("orderUnitPrice")));
            orderProduct.setOrderDiscount(cursor.getDouble(cursor.getColumnIndex("orderDiscount")));

            // The joined id is NULL exactly when the LEFT JOIN found no waste_products row for
            // this product, so a non-null value marks a waste product.
            orderProduct.setWasteProduct(!cursor.isNull(cursor.getColumnIndex("waste_product_id")));
            String tempDriverInputKm = "";
            if (!cursor.isNull(cursor.getColumnIndex("driver_input_km_range"))) {
                tempDriverInputKm = (cursor.getString(cursor.getColumnIndex("driver_input_km_range"))).trim();
            }
            orderProduct.setDriverInputKmRange(tempDriverInputKm);

            String tempProductInfo = "";
            if (!cursor.isNull(cursor.getColumnIndex("order_product_info"))) {
                tempProductInfo = (cursor.getString(cursor.getColumnIndex("order_product_info"))).trim();
            }
            orderProduct.setOrderProductInfo(tempProductInfo);
            // Passed through without trimming. A NULL column becomes a null field.
            orderProduct.setAPriceDriver(cursor.getString(cursor.getColumnIndex("a_price_driver")));
            orderProducts.add(orderProduct);
            cursor.moveToNext();
        }
        cursor.close();
        return orderProducts;
    }

    /**
     * Loads the single row that matches the order id and row id. It reads the same columns as the
     * list loader, and if several rows match, only the first is used. It returns null when nothing
     * matches.
     */
    public static OrderProduct loadFromDB(Integer orderId, Integer orderRowId, Context context) {
        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM orderProducts op WHERE orderId=? AND orderRowId=?", new String[]{orderId.toString(), orderRowId.toString()});
        cursor.moveToFirst();
        if (cursor.getCount() == 0) { cursor.close(); return null; }

        OrderProduct orderProduct = new OrderProduct();


        OrderProduct product = new OrderProduct();
        product.setOrderId(cursor.getInt(cursor.getColumnIndex("orderId")));
        // The column is read by name. It is not reached through the join used in the list loader.
        product.setOrderKey(cursor.getString(cursor.getColumnIndex("orderKey")));
        product.setOrderRowId(cursor.getInt(cursor.getColumnIndex("orderRowId")));
        product.setOrderType(cursor.getString(cursor.getColumnIndex("orderType")));
        product.setOrderDrivingProduct(cursor.getInt(cursor.getColumnIndex("orderDrivingProduct")));
        product.setOrderProduct(cursor.getInt(cursor.getColumnIndex("orderProduct")));
        product.setOrderUnit(cursor.getString(cursor.getColumnIndex("orderUnit")));
        product.setOrderAmount(cursor.getDouble(cursor.getColumnIndex("orderAmount")));
        product.setOrderDeliveryAmount(cursor.getDouble(cursor.getColumnIndex("orderDeliveryAmount")));
        product.setOrderPileId(cursor.getString(cursor.getColumnIndex("orderPileId")));
        product.setOrderStatus(cursor.getString(cursor.getColumnIndex("orderStatus")));
        product.setOrderProductName(cursor.getString(cursor.getColumnIndex("orderProductName")));
        product.setOrderTakingArea(cursor.getString(cursor.getColumnIndex("orderTakingArea")));
        product.setOrderReceipt(cursor.getString(cursor.getColumnIndex("orderReceipt")));
        try {
            product.setOrderScaleDate(ApeFormat.sqlDateFormat().parse(cursor.getString(cursor.getColumnIndex("orderScaleDate"))));
            product.setOrderStartTime(new Date());
            product.setOrderEndTime(new Date());
        } catch (ParseException e) {
            product.setOrderScaleDate(new Date());
            product.setOrderStartTime(new Date());
            product.setOrderEndTime(new Date());
            e.printStackTrace();
        }
        product.setOrderPrice(cursor.getDouble(cursor.getColumnIndex("orderPrice")));
        product.setOrderPriceAmount(cursor.getInt(cursor.getColumnIndex("orderPriceAmount")));
        product.setOrderUnitPrice(cursor.getString(cursor.getColumnIndex("orderUnitPrice")));
        product.setOrderDiscount(cursor.getDouble(cursor.getColumnIndex("orderDiscount")));

        // Assumes a waste_product_id column in the row. This query selects only orderProducts
        // columns, so the flag depends on what that table itself holds.
        product.setWasteProduct(!cursor.isNull(cursor.getColumnIndex("waste_product_id")));

        String tempDriverInputKm = "";
        if (!cursor.isNull(cursor.getColumnIndex("driver_input_km_range"))) {
            tempDriverInputKm = (cursor.getString(cursor.getColumnIndex("driver_input_km_range"))).trim();
        }
        product.setDriverInputKmRange(tempDriverInputKm);


        String tempProductInfo = "";
        if (!cursor.isNull(cursor.getColumnIndex("order_product_info"))) {
            tempProductInfo = (cursor.getString(cursor.getColumnIndex("order_product_info"))).trim();
        }
        product.setOrderProductInfo(tempProductInfo);
        product.setAPriceDriver(cursor.getString(cursor.getColumnIndex("a_price_driver")));
        cursor.close();
        return product;

    }

    /**
     * Finds a row by product number, pile id, km range and product info. The second argument is
     * bound to the orderProduct column. Only the first matching row is read, and null comes back
     * when none matches.
     */
    public static OrderProduct loadFromDBWithRangeAndPileId(Integer orderId, Integer orderProductRangeAndNumber, String orderProductRange, String orderProductInfo, String orderProductPileId, Context context) {
        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
        // Null range or info arguments are bound as "". An SQL = comparison never matches NULL, so
        // rows whose range column is NULL are found only through
        // loadFromDBWithoutRangeAndWithPileId.
        Cursor cursor = db.rawQuery("SELECT * FROM orderProducts op WHERE orderId=? AND orderProduct=? AND driver_input_km_range =? AND order_product_info=? AND orderPileId=?",
                new String[]{orderId.toString(), orderProductRangeAndNumber.toString(), orderProductRange != null ? orderProductRange.trim() : "", orderProductInfo != null ? orderProductInfo.trim() : "", orderProductPileId});
        cursor.moveToFirst();
        if (cursor.getCount() == 0) { cursor.close(); return null; }


        OrderProduct product = new OrderProduct();
        product.setOrderId(cursor.getInt(cursor.getColumnIndex("orderId")));
        product.setOrderKey(cursor.getString(cursor.getColumnIndex("orderKey")));
        product.setOrderRowId(cursor.getInt(cursor.getColumnIndex("orderRowId")));
        product.setOrderType(cursor.getString(cursor.getColumnIndex("orderType")));
        product.setOrderDrivingProduct(cursor.getInt(cursor.getColumnIndex("orderDrivingProduct")));
        product.setOrderProduct(cursor.getInt(cursor.getColumnIndex("orderProduct")));
        product.setOrderUnit(cursor.getString(cursor.getColumnIndex("orderUnit")));
        product.setOrderAmount(cursor.getDouble(cursor.getColumnIndex("orderAmount")));
        product.setOrderDeliveryAmount(cursor.getDouble(cursor.getColumnIndex("orderDeliveryAmount")));
        product.setOrderPileId(cursor.getString(cursor.getColumnIndex("orderPileId")));
        product.setOrderStatus(cursor.getString(cursor.getColumnIndex("orderStatus")));
        product.setOrderProductName(cursor.getString(cursor.getColumnIndex("orderProductName")));
        product.setOrderTakingArea(cursor.getString(cursor.getColumnIndex("orderTakingArea")));
        product.setOrderReceipt(cursor.getString(cursor.getColumnIndex("orderReceipt")));
        try {
            product.setOrderScaleDate(ApeFormat.sqlDateFormat().parse(cursor.getString(cursor.getColumnIndex("orderScaleDate"))));
            product.setOrderStartTime(new Date());
            product.setOrderEndTime(new Date());
        } catch (ParseException e) {
            product.setOrderScaleDate(new Date());
            product.setOrderStartTime(new Date());
            product.setOrderEndTime(new Date());
            e.printStackTrace();
        }
        product.setOrderPrice(cursor.getDouble(cursor.getColumnIndex("orderPrice")));
        product.setOrderPriceAmount(cursor.getInt(cursor.getColumnIndex("orderPriceAmount")));
        product.setOrderUnitPrice(cursor.getString(cursor.getColumnIndex("orderUnitPrice")));
        product.setOrderDiscount(cursor.getDouble(cursor.getColumnIndex("orderDiscount")));

        // As in the other single-row loaders, the waste flag is read from the selected row itself,
        // with no join to waste_products.
        product.setWasteProduct(!cursor.isNull(cursor.getColumnIndex("waste_product_id")));

        String tempDriverInputKm = "";
        if (!(cursor.isNull(cursor.getColumnIndex("driver_input_km_range")))) {
            tempDriverInputKm = (cursor.getString(cursor.getColumnIndex("driver_input_km_range"))).trim();
        }
        product.setDriverInputKmRange(tempDriverInputKm);

        String tempProductDesc = "";
        if (!cursor.isNull(cursor.getColumnIndex("order_product_info"))) {
            tempProductDesc = (cursor.getString(cursor.getColumnIndex("order_product_info"))).trim();
        }
        product.setOrderProductInfo(tempProductDesc);
        product.setAPriceDriver(cursor.getString(cursor.getColumnIndex("a_price_driver")));
        cursor.close();
        return product;

    }

    /**
     * Finds the row whose km range column is NULL for the given product number and pile id.
     * Product info is not compared, so with several such rows the first one returned by SQLite is
     * used.
     */
    public static OrderProduct loadFromDBWithoutRangeAndWithPileId(Integer orderId, Integer orderProductRangeAndNumber, String orderProductPileId, Context context) {
        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM orderProducts op WHERE orderId=? AND orderProduct=? AND driver_input_km_range IS NULL AND orderPileId =?",
                new String[]{orderId.toString(), orderProductRangeAndNumber.toString(), orderProductPileId});

        // The lookup yields null when no row has a NULL range. That includes rows saved through
        // saveOrderProductToDB, which always writes "".
        cursor.moveToFirst();
        if (cursor.getCount() == 0) { cursor.close(); return null; }


        OrderProduct product = new OrderProduct();
        product.setOrderId(cursor.getInt(cursor.getColumnIndex("orderId")));
        product.setOrderKey(cursor.getString(cursor.getColumnIndex("orderKey")));
        product.setOrderRowId(cursor.getInt(cursor.getColumnIndex("orderRowId")));
        product.setOrderType(cursor.getString(cursor.getColumnIndex("orderType")));
        product.setOrderDrivingProduct(cursor.getInt(cursor.getColumnIndex("orderDrivingProduct")));
        product.setOrderProduct(cursor.getInt(cursor.getColumnIndex("orderProduct")));
        product.setOrderUnit(cursor.getString(cursor.getColumnIndex("orderUnit")));
        product.setOrderAmount(cursor.getDouble(cursor.getColumnIndex("orderAmount")));
        product.setOrderDeliveryAmount(cursor.getDouble(cursor.getColumnIndex("orderDeliveryAmount")));
        product.setOrderPileId(cursor.getString(cursor.getColumnIndex("orderPileId")));
        product.setOrderStatus(cursor.getString(cursor.getColumnIndex("orderStatus")));
        product.setOrderProductName(cursor.getString(cursor.getColumnIndex("orderProductName")));
        product.setOrderTakingArea(cursor.getString(cursor.getColumnIndex("orderTakingArea")));
        product.setOrderReceipt(cursor.getString(cursor.getColumnIndex("orderReceipt")));
        try {
            product.setOrderScaleDate(ApeFormat.sqlDateFormat().parse(cursor.getString(cursor.getColumnIndex("orderScaleDate"))));
            product.setOrderStartTime(new Date());
            product.setOrderEndTime(new Date());
        } catch (ParseException e) {
            product.setOrderScaleDate(new Date());
            product.setOrderStartTime(new Date());
            product.setOrderEndTime(new Date());
            e.printStackTrace();
        }
        product.setOrderPrice(cursor.getDouble(cursor.getColumnIndex("orderPrice")));
        product.setOrderPriceAmount(cursor.getInt(cursor.getColumnIndex("orderPriceAmount")));
        product.setOrderUnitPrice(cursor.getString(cursor.getColumnIndex("orderUnitPrice")));
        product.setOrderDiscount(cursor.getDouble(cursor.getColumnIndex("orderDiscount")));

        product.setWasteProduct(!cursor.isNull(cursor.getColumnIndex("waste_product_id")));

        String tempDriverInputKm = "";
        if (!(cursor.isNull(cursor.getColumnIndex("driver_input_km_range")))) {
            tempDriverInputKm = (cursor.getString(cursor.getColumnIndex("driver_input_km_range"))).trim();
        }
        product.setDriverInputKmRange(tempDriverInputKm);

        String tempProductInfo = "";
        if (!cursor.isNull(cursor.getColumnIndex("order_product_info"))) {
            tempProductInfo = (cursor.getString(cursor.getColumnIndex("order_product_info"))).trim();
        }
        product.setOrderProductInfo(tempProductInfo);
        product.setAPriceDriver(cursor.getString(cursor.getColumnIndex("a_price_driver")));
        cursor.close();
        return product;

    }

    /**
     * Runs the same query and mapping as the two-argument loadFromDB. It returns the first row
     * matching the order id and row id, or null.
     */
    public static OrderProduct loadFromDBSingle(Integer orderId, Integer orderRowId, Context context) {
        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM orderProducts op WHERE orderId=? AND orderRowId=?", new String[]{orderId.toString(), orderRowId.toString()});
        cursor.moveToFirst();
        if (cursor.getCount() == 0) { cursor.close(); return null; }


        OrderProduct product = new OrderProduct();
        product.setOrderId(cursor.getInt(cursor.getColumnIndex("orderId")));
        product.setOrderKey(cursor.getString(cursor.getColumnIndex("orderKey")));
        product.setOrderRowId(cursor.getInt(cursor.getColumnIndex("orderRowId")));
        product.setOrderType(cursor.getString(cursor.getColumnIndex("orderType")));
        product.setOrderDrivingProduct(cursor.getInt(cursor.getColumnIndex("orderDrivingProduct")));
        product.setOrderProduct(cursor.getInt(cursor.getColumnIndex("orderProduct")));
        product.setOrderUnit(cursor.getString(cursor.getColumnIndex("orderUnit")));
        product.setOrderAmount(cursor.getDouble(cursor.getColumnIndex("orderAmount")));
        product.setOrderDeliveryAmount(cursor.getDouble(cursor.getColumnIndex("orderDeliveryAmount")));
        product.setOrderPileId(cursor.getString(cursor.getColumnIndex("orderPileId")));
        product.setOrderStatus(cursor.getString(cursor.getColumnIndex("orderStatus")));
        product.setOrderProductName(cursor.getString(cursor.getColumnIndex("orderProductName")));
        product.setOrderTakingArea(cursor.getString(cursor.getColumnIndex("orderTakingArea")));
        product.setOrderReceipt(cursor.getString(cursor.getColumnIndex("orderReceipt")));
        try {
            product.setOrderScaleDate(ApeFormat.sqlDateFormat().parse(cursor.getString(cursor.getColumnIndex("orderScaleDate"))));
            product.setOrderStartTime(new Date());
            product.setOrderEndTime(new Date());
        } catch (ParseException e) {
            product.setOrderScaleDate(new Date());
            product.setOrderStartTime(new Date());
            product.setOrderEndTime(new Date());
            e.printStackTrace();
        }
        product.setOrderPrice(cursor.getDouble(cursor.getColumnIndex("orderPrice")));
        product.setOrderPriceAmount(cursor.getInt(cursor.getColumnIndex("orderPriceAmount")));
        product.setOrderUnitPrice(cursor.getString(cursor.getColumnIndex("orderUnitPrice")));
        product.setOrderDiscount(cursor.getDouble(cursor.getColumnIndex("orderDiscount")));

        // The empty-string default below stands in for a NULL km range, because the setter could
        // not tell the two apart anyway.
        product.setWasteProduct(!cursor.isNull(cursor.getColumnIndex("waste_product_id")));
        String tempDriverInputKm = "";

        if (!(cursor.isNull(cursor.getColumnIndex("driver_input_km_range")))) {
            tempDriverInputKm = (cursor.getString(cursor.getColumnIndex("driver_input_km_range"))).trim();
        }
        product.setDriverInputKmRange(tempDriverInputKm);

        String tempProductDesc = "";
        if (!cursor.isNull(cursor.getColumnIndex("order_product_info"))) {
            tempProductDesc = (cursor.getString(cursor.getColumnIndex("order_product_info"))).trim();
        }
        product.setOrderProductInfo(tempProductDesc);
        product.setAPriceDriver(cursor.getString(cursor.getColumnIndex("a_price_driver")));
        cursor.close();
        return product;

    }

    /**
     * Lists the persisted fields for logging. The waste flag, the unloaded amount and the attached
     * form are left out.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("OrderProduct{");
        sb.append("orderKey='").append(orderKey).append('\'');
        sb.append(", orderId=").append(orderId);
        sb.append(", orderRowId=").append(order_row_id);
        sb.append(", orderType='").append(orderType).append('\'');
        sb.append(", orderProduct=").append(orderProduct);
        sb.append(", orderDrivingProduct=").append(orderDrivingProduct);
        sb.append(", orderUnit='").append(orderUnit).append('\'');
        sb.append(", orderAmount=").append(orderAmount);
        sb.append(", orderDeliveryAmount=").append(orderDeliveryAmount);
        sb.append(", orderPileId='").append(orderPileId).append('\'');
        sb.append(", orderStartTime=").append(orderStartTime);
        sb.append(", orderEndTime=").append(orderEndTime);
        sb.append(", orderStatus='").append(orderStatus).append('\'');
        sb.append(", orderProductName='").append(orderProductName).append('\'');
        sb.append(", orderTakingArea='").append(orderTakingArea).append('\'');
        sb.append(", orderReceipt='").append(orderReceipt).append('\'');
        sb.append(", orderScaleDate=").append(orderScaleDate);
        sb.append(", orderPrice=").append(orderPrice);
        sb.append(", orderPriceAmount=").append(orderPriceAmount);
        sb.append(", orderUnitPrice='").append(orderUnitPrice).append('\'');
        sb.append(", orderDiscount=").append(orderDiscount);
        sb.append(", driverInputKmRange=").append(driverInputKmRange);
        sb.append(", orderProductInfo=").append(orderProductInfo);
        sb.append(", aPriceDriver=").append(aPriceDriver);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Builds a flat form of type 270 in which each field becomes an element pair of name and
     * value. The element names match the column comments on the fields above. Tyyppi is always the
     * literal K, not orderType. The time, km and vehicle elements and Vaakapvm are sent empty.
     * Only TuoteInfo, SHinta and driverInputKmRange go through TextUtils.htmlEncode, while other
     * strings such as the product name are inserted as they are. The Status value starts with a
     * line break before orderStatus.
     */
    public String toXML() {
        String xml = "<form>\n"
                + "<type>270</type>\n"
                + "<element>\n"
                + "<name>Avain</name>\n"
                + "<value>" + orderKey + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>TilausNro</name>\n"
                + "<value>" + orderId + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>RiviNro</name>\n"
                + "<value>" + order_row_id + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>Tyyppi</name>\n"
                + "<value>" + "K" + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>Ajotuote</name>\n"
                + "<value>" + orderDrivingProduct + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>TuotteenNro</name>\n"
                + "<value>" + orderProduct + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>Yksikko</name>\n"
                + "<value>" + orderUnit + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>TilausMaara</name>\n"
                + "<value>" + orderAmount + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>ToimitusMaara</name>\n"
                + "<value>" + orderDeliveryAmount + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>KasaTunnus</name>\n"
                + "<value>" + orderPileId + "</value>\n"
                + "</element>\n"

                + "<element>\n<name>AlkuAika</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>AlkuKm</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>AlkuAikalaskuri</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>LastausAika</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>LastausKm</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>LastausAikalaskuri</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>ValmisAika</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>ValmisKm</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>ValmisAikalaskuri</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>NayttoKm</name>\n<value></value>\n</element>\n"

                + "<element>\n"
                + "<name>Status</name>\n"
                + "<value>\n" + orderStatus + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>TuotteenNimi</name>\n"
                + "<value>" + orderProductName + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>Ottoalue</name>\n"
                + "<value>" + orderTakingArea + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>KuitinNro</name>\n"
                + "<value>" + orderReceipt + "</value>\n"
                + "</element>\n"
                + "<element>\n<name>Vetoauto</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>Perav</name>\n<value></value>\n</element>\n"
                + "<element>\n<name>Vaakapvm</name>\n<value></value>\n</element>\n"
                + "<element>\n"
                + "<name>aHinta</name>\n"
                + "<value>" + orderPrice + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>HintaMaara</name>\n"
                + "<value>" + orderPriceAmount + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>HintaYksikko</name>\n"
                + "<value>" + orderUnitPrice + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>AlePros</name>\n"
                + "<value>" + orderDiscount + "</value>\n"
                + "</element>\n"
                + "<element>\n"
                + "<name>TuoteInfo</name>\n"
                + "<value>" + TextUtils.htmlEncode(getOrderProductInfo()) + "</value>\n"
                + "</element>\n"

                + "<element>\n"
                + "<name>SHinta</name>\n"
                + "<value>" + TextUtils.htmlEncode(aPriceDriver != null ? aPriceDriver : "") + "</value>\n"
                + "</element>\n"

                + "<element>\n"
                + "<name>driverInputKmRange</name>\n"
                + "<value>" + TextUtils.htmlEncode(getDriverInputKmRange()) + "</value>\n"
                + "</element>\n"
                + "</form>\n";
        return xml;
    }

    /**
     * Reads rowOrderKey from the first orderRow row whose rowOrderId equals this order id. It
     * returns null when no such row exists, and this object's own orderKey field is left
     * unchanged.
     */
    public String getOrderKeytoString(Context context) {
        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[]{String.valueOf(this.orderId)});
        String result = null;
        if (cursor.moveToFirst()) {
            result = cursor.getString(cursor.getColumnIndex("rowOrderKey"));
        }
        cursor.close();
        return result;
    }


    /**
     * Rewrites every column except orderKey on the row matching this object's order id and row id.
     * If no row matches, nothing is written and nothing is reported.
     */
    public void saveOrderProductToDB(Context context) {
        try {
            SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
            // The bound array must follow the placeholders in order: 21 SET values, then orderId
            // and orderRowId. Inserting a column in the SQL without inserting its value at the
            // same position shifts every later value into the wrong column.
            db.execSQL("UPDATE orderProducts SET "
                            + "orderType = ?"
                            + ",orderDrivingProduct = ?"
                            + ",orderProduct=?"
                            + ",orderUnit = ?"
                            + ",orderAmount=?"
                            + ",orderDeliveryAmount = ?"
                            + ",orderPileId=?"
                            + ",orderStartTime = ?"
                            + ",orderEndTime=?"
                            + ",orderStatus=?"
                            + ",orderProductName=?"
                            + ",orderTakingArea=?"
                            + ",orderReceipt=?"
                            + ",orderScaleDate=?"
                            + ",orderPrice=?"
                            + ",orderPriceAmount=?"
                            + ",orderUnitPrice=?"
                            + ",orderDiscount = ?"
                            + ",driver_input_km_range = ?"
                            + ",order_product_info = ?"
                            + ",a_price_driver = ?"
                            + " WHERE orderId=? AND orderRowId=?"
                    , new Object[]{
                            this.getOrderType(),
                            this.getOrderDrivingProduct(),
                            this.getOrderProduct(),
                            this.getOrderUnit(),
                            this.getOrderAmount(),
                            this.getOrderDeliveryAmount(),
                            this.getOrderPileId(),
                            ApeFormat.sqlDateFormat().format(this.getOrderStartTime()),
                            ApeFormat.sqlDateFormat().format(this.getOrderEndTime()),
                            this.getOrderStatus(),
                            this.getOrderProductName(),
                            this.getOrderTakingArea(),
                            this.getOrderReceipt(),
                            ApeFormat.sqlDateFormat().format(this.getOrderScaleDate()),
                            this.getOrderPrice(),
                            this.getOrderPriceAmount(),
                            this.getOrderUnitPrice(),
                            this.getOrderDiscount(),
                            this.getDriverInputKmRange(),
                            this.getOrderProductInfo(),
                            this.getAPriceDriver(),
                            this.getOrderId(),
                            this.getOrder_row_id()}
            );
        } catch (Exception e) {
            // Any failure, including a null unit or date reaching the getters or formatters, is
            // only logged. The caller cannot tell whether the row was updated.
            Log.d("orderProductDBSave", " error in saveOrderProductToDB: " + e);
        }
    }

    /**
     * Changes this object into a new row and inserts it. The object takes the next free row id,
     * the given km range, info and delivered amount, an ordered amount of 0 and status UNLOADING.
     * All other fields are copied from this object. Afterwards this instance describes the new
     * row, not the row it was loaded from.
     */
    public void saveNewProductRowBasedOnOldToDB(double OrdertDeliveryAmount, String driverInputKmRange, String orderProductInfo, Context context) {
        // The row id has to be set before the values are collected below, or the insert would
        // reuse the original row id. For example, if the order already has rows 1 to 3, the new
        // row gets 4.
        this.setOrderRowId(this.getNextUsableRowId(context)); //Special case for new row saving, basically copy of original but with new rowid and infos
        this.setDriverInputKmRange(driverInputKmRange);
        this.setOrderProductInfo(orderProductInfo);
        this.setOrderDeliveryAmount(OrdertDeliveryAmount);
        this.setOrderAmount(0.0);
        this.setOrderStatus(OrderProduct.ORDER_PRODUCT_STATE_UNLOADING);

        try {
            // Unlike the UPDATE path, orderKey and orderRowId are written here as well, because
            // this creates the row itself.
            ContentValues vals = new ContentValues();

            vals.put("orderKey", this.getOrderKey());
            vals.put("orderId", this.getOrderId());
            vals.put("orderRowId", this.getOrder_row_id());
            vals.put("orderType", this.getOrderType());
            vals.put("orderDrivingProduct", this.getOrderDrivingProduct());
            vals.put("orderProduct", this.getOrderProduct());
            vals.put("orderUnit", this.getOrderUnit());
            vals.put("orderAmount", this.getOrderAmount());
            vals.put("orderDeliveryAmount", this.getOrderDeliveryAmount());
            vals.put("orderPileId", this.getOrderPileId());
            vals.put("orderStartTime", ApeFormat.sqlDateFormat().format(this.getOrderStartTime()));
            vals.put("orderEndTime", ApeFormat.sqlDateFormat().format(this.getOrderEndTime()));
            vals.put("orderStatus", this.getOrderStatus());
            vals.put("orderProductName", this.getOrderProductName());
            vals.put("orderTakingArea", this.getOrderTakingArea());
            vals.put("orderReceipt", this.getOrderReceipt());
            vals.put("orderScaleDate", ApeFormat.sqlDateFormat().format(this.getOrderScaleDate()));
            vals.put("orderPrice", this.getOrderPrice());
            vals.put("orderPriceAmount", this.getOrderPriceAmount());
            vals.put("orderUnitPrice", this.getOrderUnitPrice());
            vals.put("orderDiscount", this.getOrderDiscount());
            vals.put("driver_input_km_range", this.getDriverInputKmRange());
            vals.put("order_product_info", this.getOrderProductInfo());
            vals.put("a_price_driver", this.getAPriceDriver());
            SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
            // SQLiteDatabase.insert reports a failed insert through its return value rather than
            // by throwing, so the catch below sees only errors raised while the values are being
            // built.
            db.insert("orderProducts", null, vals);
        } catch (Exception e) {
            Log.wtf("orderProductDBSave", " error in saveOrderProductToDB: " + e);
        }


    }

    /**
     * Returns one more than the highest orderRowId stored for this object's order id. If the query
     * throws, it returns 9999.
     */
    public int getNextUsableRowId(Context context) {
        int nextId = 9999;
        Cursor c = null;
        Log.wtf("orderId", String.valueOf(this.getOrderId()));
        try {
            SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
            c = db.rawQuery("SELECT MAX(orderRowId) as MaxRow FROM orderProducts WHERE orderId=?", new String[]{String.valueOf(this.getOrderId())});
            c.moveToFirst();
            Log.wtf("db", String.valueOf(c.getColumnIndex("MaxRow")));
            // The aggregate query always yields exactly one row. With a maximum of 7 stored for
            // the order, the result is 1 + 7 = 8.
            nextId = 1;
            if (c.getCount() > 0) {
                nextId += c.getInt(0);
            }
        } catch (Exception e) {
            // Any database error yields 9999 as the row id, and the cursor is closed below if it
            // was opened.
            nextId = 9999;
        }
        if (c != null) {
            c.close();
        }
        return nextId;
    }

    /**
     * Looks up the KasaNimi of the montut row whose KasaTunnus2 equals the given id and trims it.
     * It returns "" when there is no match. The loading list and the delivery table run the same
     * query inline.
     */
    public static String getMonttuName(Context context, String monttuId) {
        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
        String result = "";
        Cursor cursor = db.rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{monttuId});
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            result = cursor.getString(0).trim();
        }
        cursor.close();
        return result;
    }

    /**
     * Returns monttu_alue_id from the first monttu_alue_link row for the given id, or -1 when
     * there is none.
     */
    public static int getMonttuAreaId(Context context, String monttuId) {
        SQLiteDatabase db = AppGlobals.Database(context).getDatabase();
        int result = -1;
        Cursor cursor = db.rawQuery("SELECT monttu_alue_id FROM monttu_alue_link WHERE monttu_kasatunnus=?", new String[]{String.valueOf(monttuId)});
        if (cursor.moveToFirst() && cursor.getCount() > 0) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    /**
     * True when any list entry has the same product number and an equal pile id. Row id, km range
     * and info are not compared. An empty list gives false, and the loop keeps scanning after a
     * match without changing the result.
     */
    public boolean alreadyAdded(ArrayList<OrderProduct> orderProducts) {
        boolean bool = false;
        for (int i = 0; i < orderProducts.size(); ++i) {
            if (orderProducts.get(i).getOrderProduct() == this.orderProduct && orderProducts.get(i).getOrderPileId().equals(this.orderPileId))
                bool = true;
        }
        return bool;
    }

    /**
     * Opens the loading dialog for the listed orderProducts. Choosing a product asks for an amount
     * and unit, sends the order's LOADING status to the server and appends a copy to
     * deliveryProducts. The copy is also added as a row to productsTV when that is given. For a
     * waste product whose form checkbox stays checked, a WasteProductForm is attached to the copy
     * and a WasteBasicDialog is opened with order_row, lastMassUnloaded and trip_data.
     */
    public static void showLoadingProduct(final Activity activity,
                                          final ApeCargobook cargobook,
                                          final ArrayList<OrderProduct> orderProducts,
                                          final ArrayList<OrderProduct> deliveryProducts,
                                          final int orderId,
                                          final TableLayout productsTV,
                                          final OrderRow order_row,
                                          final double lastMassUnloaded,
                                          final ApeTripData trip_data) {
        // A one-element array so that the anonymous listeners can replace the selected waste type.
        // It is created once per call, so every amount dialog opened from this list shares it, and
        // it keeps the last selection until the spinner selects again.
        final WasteProductType selectedWasteProductType[] = {null};
        // Loaded once per call and shared by the spinner adapter and by the form, which reads the
        // type id at the spinner's position. Spinner positions and list indexes must therefore
        // stay aligned.
        final ArrayList<WasteProductType> wasteProductTypes = WasteProductType.loadWasteProductTypes(activity.getApplicationContext());
        final Dialog dialog = new Dialog(activity);
        dialog.setContentView(R.layout.dialog_add_product_travel);
        ApeUtil.setDialogSizeByScreen(activity.getApplicationContext(), dialog, false);
        dialog.setTitle(activity.getString(R.string.choose_product_to_load));
        // The outer dialog cannot be dismissed by Back or by touching outside it. It closes only
        // through the cancel button or after a product has been added.
        dialog.setCancelable(false);
        try {
            // Status 2 is sent when the list opens, and status 4 when it closes by cancel or by a
            // successful add. A communication failure is only printed, and the dialog still opens.
            AppGlobals.Comm(activity.getApplicationContext()).setClientStatus(2, cargobook.cargobookId);
        } catch (ApeCommException apeCommException) {
            apeCommException.printStackTrace();
        }
        final Button cancel = (Button) dialog.findViewById(R.id.dialog_add_product_travel_cancel);
        final ListView listView = (ListView) dialog.findViewById(R.id.dialog_add_product_travel_listview);

        // Closing without choosing a product still reports status 4, which balances the status 2
        // sent on opening.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    AppGlobals.Comm(activity.getApplicationContext()).setClientStatus(4, cargobook.cargobookId);
                } catch (ApeCommException apeCommException) {
                    apeCommException.printStackTrace();
                }

            }
        });
        // The adapter reads orderProducts directly, so it reflects unit changes written back by
        // the OK handler when rows are redrawn.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return orderProducts.size();
            }

            @Override
            public Object getItem(int i) {
                return orderProducts.get(i);
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(final int position, View view, ViewGroup parent) {

                // Row views are recycled. Every field and the click listener are set again on each
                // call so that a reused view does not keep another position's data.
                if (view == null)
                    view = LayoutInflater.from(activity).inflate(R.layout.row_new_order_product_large, null);
                TextView product = (TextView) view.findViewById(R.id.row_new_order_product_product);
                TextView monttu = (TextView) view.findViewById(R.id.row_new_order_product_monttu);
                TextView amount = (TextView) view.findViewById(R.id.row_new_order_product_amount);
                TextView productNumber = (TextView) view.findViewById(R.id.row_new_order_product_product_number);
                // The product number and remaining amount views are hidden, so each row shows only
                // the product text with the pile name in parentheses.
                productNumber.setVisibility(View.GONE);
                amount.setVisibility(View.GONE);
                String product_text = orderProducts.get(position).getOrderProduct() + "   " + orderProducts.get(position).getOrderProductName().trim();
                String monttuName = "";
                // Each row draw runs its own pile-name query, the same lookup as getMonttuName. A
                // pile id with no montut row leaves the text without parentheses, for example
                // "1234   Sand".
                SQLiteDatabase db = AppGlobals.Database(activity.getApplicationContext()).getDatabase();
                Cursor cursor = db.rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{orderProducts.get(position).getOrderPileId()});
                if (cursor.moveToFirst() && cursor.getCount() > 0) {
                    monttuName = cursor.getString(0).trim();
                }
                cursor.close();
                monttu.setVisibility(View.GONE);
                if (!monttuName.isEmpty())
                    product_text += " " + "(" + monttuName + ")";
                product.setText(product_text);
                amount.setText(String.format("%s%s", orderProducts.get(position).getOrderAmount() - orderProducts.get(position).getOrderDeliveryAmount(), orderProducts.get(position).getOrderUnit()));
                // The listener captures this position. Clicking a row opens a second dialog for
                // that product, stacked on top of the list, which stays open.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View clickedView) {
                        TextView product = (TextView) clickedView.findViewById(R.id.row_new_order_product_product);
                        TextView monttu = (TextView) clickedView.findViewById(R.id.row_new_order_product_monttu);
                        // This amount dialog keeps its default cancelable setting, unlike the
                        // list, and its own cancel button only closes it.
                        final Dialog _dialog = new Dialog(activity);
                        _dialog.setContentView(R.layout.dialog_load_product_amount);
                        ApeUtil.setDialogSizeByScreen(activity.getApplicationContext(), _dialog, true);
                        _dialog.setTitle(activity.getString(R.string.product_to_load));
                        TextView productInfo = (TextView) _dialog.findViewById(R.id.dialog_load_product_amount_product_info);
                        TextView reasonQuestion = (TextView) _dialog.findViewById(R.id.dialog_load_product_amount_label);
                        // The label is replaced with the amount string only for non-waste
                        // products. Waste products keep the layout's own label.
                        if (!orderProducts.get(position).isWasteProduct()) {
                            reasonQuestion.setText(activity.getString(R.string.amount));
                        }

                        final EditText amount = (EditText) _dialog.findViewById(R.id.dialog_load_product_amount_edit);
                        final TextView unit_text = (TextView) _dialog.findViewById(R.id.dialog_load_product_amount_unit);
                        final Spinner unit_spinner = (Spinner) _dialog.findViewById(R.id.dialog_load_product_amount_unit_spinner);
                        Button cancel = (Button) _dialog.findViewById(R.id.dialog_load_product_amount_cancel);
                        final Button okButton = (Button) _dialog.findViewById(R.id.dialog_load_product_amount_ok);
                        final Spinner wasteSpinner = (Spinner) _dialog.findViewById(R.id.dialog_load_product_ewc_spinner);
                        final EditText wasteProductCompositionEditText = (EditText) _dialog.findViewById(R.id.dialog_load_product_waste_composition_edit);
                        final EditText wasteProductDescriptionEditText = (EditText) _dialog.findViewById(R.id.dialog_load_product_waste_desc_edit);
                        final CheckBox wasteCheckBox = (CheckBox) _dialog.findViewById(R.id.dialog_load_product_fill_wasteform_checkbox);
                        // For waste products the EWC row and the form checkbox row are shown, the
                        // checkbox starts checked and the description row is shown. The
                        // composition row stays hidden until a hazardous type is selected.
                        if (orderProducts.get(position).isWasteProduct()) {
                            _dialog.findViewById(R.id.dialog_load_product_ewc_row).setVisibility(View.VISIBLE);
                            _dialog.findViewById(R.id.dialog_load_product_fill_wasteform_row).setVisibility(View.VISIBLE);
                            wasteCheckBox.setChecked(true);
                            // Unchecking hides the EWC, description and composition rows. Checking
                            // again shows the first two, and shows composition only when the
                            // selected type's hazardous code is 'u'.
                            wasteCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                                    if (checked) {
                                        _dialog.findViewById(R.id.dialog_load_product_ewc_row).setVisibility(View.VISIBLE);
                                        _dialog.findViewById(R.id.dialog_load_product_waste_desc_row).setVisibility(View.VISIBLE);
                                        if (selectedWasteProductType[0] != null && selectedWasteProductType[0].hazardous == 'u') {
                                            _dialog.findViewById(R.id.dialog_load_product_waste_composition_row).setVisibility(View.VISIBLE);
                                        }
                                    } else {
                                        _dialog.findViewById(R.id.dialog_load_product_ewc_row).setVisibility(View.GONE);
                                        _dialog.findViewById(R.id.dialog_load_product_waste_desc_row).setVisibility(View.GONE);
                                        _dialog.findViewById(R.id.dialog_load_product_waste_composition_row).setVisibility(View.GONE);
                                    }
                                }
                            });
                            _dialog.findViewById(R.id.dialog_load_product_waste_desc_row).setVisibility(View.VISIBLE);
                            wasteSpinner.setAdapter(new WasteProductTypeAdapter(activity.getApplicationContext(), wasteProductTypes));
                            // A selection stores the type in the shared holder, shows the
                            // composition row only for hazardous code 'u', and sets the
                            // description hint to the trimmed product name. The OK handler later
                            // uses that hint as the description when the field is left empty.
                            wasteSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    Log.wtf("wastetest", "selected: " + wasteProductTypes.get(i).toString());
                                    selectedWasteProductType[0] = wasteProductTypes.get(i);
                                    if (wasteProductTypes.get(i).hazardous == 'u') {
                                        _dialog.findViewById(R.id.dialog_load_product_waste_composition_row).setVisibility(View.VISIBLE);
                                    } else {
                                        _dialog.findViewById(R.id.dialog_load_product_waste_composition_row).setVisibility(View.GONE);
                                    }
                                    ((EditText) _dialog.findViewById(R.id.dialog_load_product_waste_desc_edit)).setHint(orderProducts.get(position).getOrderProductName().trim());
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {
                                }
                            });
                            // Reads the waste type stored for this product so that the spinner can
                            // start on it.
                            SQLiteDatabase db = AppGlobals.Database(activity.getApplicationContext()).getDatabase();
                            Cursor cursor = db.rawQuery("SELECT product_type FROM waste_products WHERE product_id=?", new String[]{String.valueOf(orderProducts.get(position).getOrderProduct())});
                            int product_type = 0;
                            if (cursor.moveToFirst()) {
                                product_type = cursor.getInt(cursor.getColumnIndex("product_type"));
                            }
                            cursor.close();
                            // Preselect the waste type stored for this product, or the first entry
                            int cindex = 0;
                            // Scans the loaded types for a matching id. If the product's type is 5
                            // and that type sits at index 3, the spinner starts at 3. A type of 0
                            // or an id not in the list leaves index 0, which the OK check below
                            // refuses while the form box is checked.
                            if (product_type > 0) {
                                for (int i = 0; i < wasteProductTypes.size(); ++i) {
                                    if (wasteProductTypes.get(i).id == product_type) {
                                        cindex = i;
                                        break;
                                    }
                                }
                            }
                            wasteSpinner.setSelection(cindex);
                        }
                        // The header text is taken from the clicked row's views, not from the
                        // model. The result is the row's product text followed by whatever its
                        // hidden pile view holds.
                        productInfo.setText(String.format("%s%s", product.getText().toString(), monttu.getText().toString()));
                        // Chooses how the unit is entered. A waste product with unit "tn" or "m3"
                        // shows that unit as fixed text. Any other waste product gets a spinner of
                        // waste units. A non-waste product with a unit shows it as fixed text, and
                        // one without a unit gets the general unit spinner.
                        if (orderProducts.get(position).isWasteProduct()) {
                            if (orderProducts.get(position).getOrderUnit().equals("tn") || orderProducts.get(position).getOrderUnit().equals("m3")) {
                                unit_text.setVisibility(View.VISIBLE);
                                unit_text.setText(orderProducts.get(position).getOrderUnit());
                                unit_spinner.setVisibility(View.GONE);
                            } else {
                                unit_text.setVisibility(View.GONE);
                                unit_spinner.setVisibility(View.VISIBLE);
                                unit_spinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.item_textview, KPNCargobooksActivity2.PRODUCT_UNITS_WASTE));
                            }
                        } else if (!orderProducts.get(position).getOrderUnit().isEmpty()) {
                            unit_text.setVisibility(View.VISIBLE);
                            unit_text.setText(orderProducts.get(position).getOrderUnit());
                            unit_spinner.setVisibility(View.GONE);
                        } else {
                            unit_text.setVisibility(View.GONE);
                            unit_spinner.setVisibility(View.VISIBLE);
                            unit_spinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.item_textview, KPNCargobooksActivity2.PRODUCT_UNITS));
                        }
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                _dialog.cancel();
                            }
                        });

                        // All checks and the add run inside one try block. Any exception leads to
                        // the amount toast in the catch below, and both dialogs stay open.
                        okButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    // For a waste product, spinner position 0 is refused with a
                                    // toast and nothing else happens.
                                    if ((orderProducts.get(position).isWasteProduct() && unit_spinner.getVisibility() == View.VISIBLE) && unit_spinner.getSelectedItemPosition() == 0) {
                                        Toast.makeText(activity, "Aseta jätetuotteen yksikkö!", Toast.LENGTH_SHORT).show();
                                        return;
                                    }
                                    // The chosen unit is written into the listed product itself,
                                    // not only into the copy. For example, picking index 2 of the
                                    // general list sets that entry's unit to PRODUCT_UNITS.get(2).
                                    // The change stays on the list entry even if later checks
                                    // fail.
                                    if (unit_spinner.getVisibility() == View.VISIBLE) {
                                        if (!orderProducts.get(position).isWasteProduct()) {
                                            orderProducts.get(position).setOrderUnit(KPNCargobooksActivity2.PRODUCT_UNITS.get(unit_spinner.getSelectedItemPosition()));
                                        } else {
                                            orderProducts.get(position).setOrderUnit(KPNCargobooksActivity2.PRODUCT_UNITS_WASTE.get(unit_spinner.getSelectedItemPosition()));
                                        }
                                    }
                                    // Checks run in order: while the form box is checked, a waste
                                    // product needs an EWC other than position 0, and a hazardous
                                    // type 'u' needs a non-blank composition. Only then is the
                                    // amount read. Text that does not parse as a number is caught
                                    // below, and a value of 0 or less gets the amount toast.
                                    if (wasteCheckBox.isChecked() && orderProducts.get(position).isWasteProduct() && wasteSpinner.getSelectedItemPosition() == 0) {
                                        Toast.makeText(activity, "Valitse ewc!", Toast.LENGTH_SHORT).show();
                                    } else if (wasteCheckBox.isChecked() && orderProducts.get(position).isWasteProduct() && selectedWasteProductType[0].hazardous == 'u' && wasteProductCompositionEditText.getText().toString().trim().isEmpty()) {
                                        Toast.makeText(activity, "Kirjoita jätteen koostumus!", Toast.LENGTH_SHORT).show();
                                    } else if (!amount.getText().toString().trim().isEmpty() && Double.parseDouble(amount.getText().toString()) > 0) {
                                        // The copy takes every field of the listed product except
                                        // the delivered amount, which is the number typed in. For
                                        // example, typing 3.5 against an ordered 10.0 gives a copy
                                        // with ordered 10.0 and delivered 3.5. The listed
                                        // product's own amounts are not changed.
                                        final OrderProduct productToAdd = new OrderProduct(
                                                orderProducts.get(position).getOrderKey(),
                                                orderProducts.get(position).getOrderId(),
                                                orderProducts.get(position).getOrder_row_id(),
                                                orderProducts.get(position).getOrderType(),
                                                orderProducts.get(position).getOrderProduct(),
                                                orderProducts.get(position).getOrderDrivingProduct(),
                                                orderProducts.get(position).getOrderUnit(),
                                                orderProducts.get(position).getOrderAmount(),
                                                Double.parseDouble(amount.getText().toString()),
                                                orderProducts.get(position).getOrderPileId(),
                                                orderProducts.get(position).getOrderStartTime(),
                                                orderProducts.get(position).getOrderEndTime(),
                                                orderProducts.get(position).getOrderStatus(),
                                                orderProducts.get(position).getOrderProductName(),
                                                orderProducts.get(position).getOrderTakingArea(),
                                                orderProducts.get(position).getOrderReceipt(),
                                                orderProducts.get(position).getOrderScaleDate(),
                                                orderProducts.get(position).getOrderPrice(),
                                                orderProducts.get(position).getOrderPriceAmount(),
                                                orderProducts.get(position).getOrderUnitPrice(),
                                                orderProducts.get(position).getOrderDiscount(),
                                                orderProducts.get(position).isWasteProduct(),
                                                orderProducts.get(position).getDriverInputKmRange(),
                                                orderProducts.get(position).getOrderProductInfo(),
                                                orderProducts.get(position).getAPriceDriver()
                                        );
                                        // Reports the LOADING state for the whole order, with the
                                        // cargobook's driver comment, before anything is added
                                        // locally.
                                        AppGlobals.Comm(activity.getApplicationContext()).updateOrderStatus(String.valueOf(orderId), OrderProduct.ORDER_PRODUCT_STATE_LOADING, cargobook.commentDriver);
                                        // The entry is added after the server call. If
                                        // updateOrderStatus throws, nothing is added to
                                        // deliveryProducts, both dialogs stay open and only the
                                        // amount prompt is shown.
                                        deliveryProducts.add(productToAdd);
                                        // onClick already runs on the UI thread, so runOnUiThread
                                        // executes this Runnable at once, before the handler
                                        // returns. The two dialogs close and status 4 is sent.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                _dialog.dismiss();
                                                dialog.dismiss();
                                                try {
                                                    AppGlobals.Comm(activity.getApplicationContext()).setClientStatus(4, cargobook.cargobookId);
                                                } catch (ApeCommException apeCommException) {
                                                    apeCommException.printStackTrace();
                                                }
                                                // Without a table, the copy is only added to
                                                // deliveryProducts and no row is drawn.
                                                if (productsTV != null) {
                                                    TableRow item = (TableRow) View.inflate(activity, R.layout.row_new_order_product, null);
                                                    TextView product = (TextView) item.findViewById(R.id.row_new_order_product_product);
                                                    TextView monttu = (TextView) item.findViewById(R.id.row_new_order_product_monttu);
                                                    monttu.setVisibility(View.GONE);
                                                    TextView amount = (TextView) item.findViewById(R.id.row_new_order_product_amount);
                                                    TextView unit = (TextView) item.findViewById(R.id.row_new_order_product_unit);
                                                    String product_text = productToAdd.getOrderProduct() + " " + productToAdd.getOrderProductName().trim();
                                                    String monttu_text = "";
                                                    SQLiteDatabase db = AppGlobals.Database(activity.getApplicationContext()).getDatabase();
                                                    Cursor cursor = db.rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{productToAdd.getOrderPileId()});
                                                    if (cursor.moveToFirst() && cursor.getCount() > 0) {
                                                        monttu_text = cursor.getString(0);
                                                    }
                                                    cursor.close();
                                                    if (!monttu_text.trim().isEmpty())
                                                        product_text += " " + "(" + monttu_text + ")";
                                                    product.setText(product_text);
                                                    // The table row shows the delivered amount just
                                                    // entered and the unit chosen above, not the
                                                    // remaining ordered amount.
                                                    amount.setText(String.valueOf(productToAdd.getOrderDeliveryAmount()));
                                                    unit.setText(productToAdd.getOrderUnit());
                                                    productsTV.addView(item);
                                                }
                                                // The form goes onto the last element of
                                                // deliveryProducts, which is productToAdd, added
                                                // just before this Runnable ran.
                                                if ((orderProducts.get(position).isWasteProduct()) && (wasteCheckBox.isChecked())) {
                                                    deliveryProducts.get(deliveryProducts.size() - 1).setForm(new WasteProductForm(activity.getApplicationContext()));
                                                    OrderProduct product = deliveryProducts.get(deliveryProducts.size() - 1);
                                                    WasteProductForm form = product.getForm();
                                                    form.setOrderId(orderId);
                                                    // The type id is read from the spinner's current
                                                    // position, not from the shared holder, so both must
                                                    // point at the same list entry.
                                                    form.setProductType(wasteProductTypes.get(wasteSpinner.getSelectedItemPosition()).id);
                                                    form.setDate(new Date());
                                                    form.setProductId(String.valueOf(product.getOrderProduct()));
                                                    // The entered amount is recorded both as the amount
                                                    // and as the estimated amount.
                                                    form.setProductAmount(productToAdd.getOrderDeliveryAmount());
                                                    form.setProductAmountEstimated(productToAdd.getOrderDeliveryAmount());
                                                    form.setProductUnit(productToAdd.getOrderUnit());

                                                    // A blank description falls back to the hint set on
                                                    // selection. For a product named "Concrete waste",
                                                    // leaving the field empty records "Concrete waste".
                                                    if (wasteProductDescriptionEditText.getText().toString().trim().isEmpty()) {
                                                        form.setWasteDescription(wasteProductDescriptionEditText.getHint().toString());
                                                    } else {
                                                        form.setWasteDescription(wasteProductDescriptionEditText.getText().toString());
                                                    }

                                                    // Composition is kept only for hazardous code 'u'.
                                                    // Any other type stores "".
                                                    if (selectedWasteProductType[0].hazardous == 'u') {
                                                        form.setWasteComposition(wasteProductCompositionEditText.getText().toString());
                                                    } else {
                                                        form.setWasteComposition("");
                                                    }


                                                    // The dialog is created with the form and the
                                                    // delivery copy. No reference to it is kept here.
                                                    new WasteBasicDialog(activity, 1, order_row, form, product, lastMassUnloaded, trip_data);
                                                }
                                            }
                                        });
                                    } else {
                                        // Reached when the amount field is blank or holds a number
                                        // of 0 or less.
                                        Toast.makeText(activity, activity.getString(R.string.input_amount_to_be_loaded), Toast.LENGTH_SHORT).show();
                                    }
                                } catch (Exception e) {
                                    // Also reached when the amount does not parse or the status
                                    // update throws. Nothing is added in that case.
                                    Toast.makeText(activity, activity.getString(R.string.input_amount_to_be_loaded), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // The amount dialog opens over the still-visible product list.
                        _dialog.show();
                    }
                });
                return view;
            }
        });
        // The status 2 report above has already been attempted before the list is shown.
        dialog.show();

    }
}
