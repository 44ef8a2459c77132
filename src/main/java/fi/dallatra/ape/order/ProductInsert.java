package fi.dallatra.ape.order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.util.ApeFormat;

import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ProductInsert {

    private final Logger log = Logger.getLogger("ProductInsertManager");
    private final Context ctx;

    public static final String BROADCAST_FILTER = "Broadcast_filter";

    public ProductInsert(Context context) {
        this.ctx = context.getApplicationContext();
    }

    /**
     * Create order product objects from XML. Assume all orders are correct.
     * @param xml XML fetched from API
     * @return ArrayList of OrderProduct objects.
     */
    public ArrayList<OrderProduct> createFromXML(Document xml) throws Exception {
        NodeList invoiceList = xml.getElementsByTagName("orderRow");
        Log.wtf("Hello",invoiceList.toString());
        ArrayList<OrderProduct> invoices = new ArrayList<OrderProduct>();

        for (int index = 0; index < invoiceList.getLength(); index++) {
            Element orderRowNode = (Element) invoiceList.item(index);

            OrderProduct invoice = new OrderProduct();
            invoice.setOrderId(Integer.valueOf(orderRowNode.getElementsByTagName("orderId").item(0).getTextContent()));
            invoice.setOrderKey(String.valueOf(orderRowNode.getElementsByTagName("westernId").item(0).getTextContent()));
            invoice.setOrderRowId(Integer.valueOf(orderRowNode.getElementsByTagName("OrderRowID").item(0).getTextContent()));

            invoice.setOrderType(orderRowNode.getElementsByTagName("ordertype").item(0).getTextContent());
            invoice.setOrderProduct(Integer.valueOf(orderRowNode.getElementsByTagName("orderProduct").item(0).getTextContent()));
            invoice.setOrderDrivingProduct(Integer.valueOf(orderRowNode.getElementsByTagName("orderDrivingProduct").item(0).getTextContent()));
            invoice.setOrderUnit(orderRowNode.getElementsByTagName("orderUnit").item(0).getTextContent());
            invoice.setOrderAmount(Double.valueOf(orderRowNode.getElementsByTagName("orderAmount").item(0).getTextContent()));
            invoice.setOrderDeliveryAmount(Double.valueOf(orderRowNode.getElementsByTagName("orderDeliveryAmount").item(0).getTextContent()));
            invoice.setOrderPileId(orderRowNode.getElementsByTagName("orderPileId").item(0).getTextContent());
            invoice.setOrderStatus(orderRowNode.getElementsByTagName("orderStatus").item(0).getTextContent());
            invoice.setOrderProductName(orderRowNode.getElementsByTagName("orderProductName").item(0).getTextContent());
            invoice.setOrderTakingArea(String.valueOf(orderRowNode.getElementsByTagName("orderTakingArea").item(0).getTextContent()));
            invoice.setOrderReceipt(String.valueOf(orderRowNode.getElementsByTagName("orderReceipt").item(0).getTextContent()));

            invoice.setOrderScaleDate(ApeFormat.sqlDateTimeFormat().parse(orderRowNode.getElementsByTagName("orderScaleDate").item(0).getTextContent()));

            invoice.setOrderPrice(Double.valueOf(orderRowNode.getElementsByTagName("orderPrice").item(0).getTextContent()));
            invoice.setOrderPriceAmount(Integer.valueOf(orderRowNode.getElementsByTagName("orderPriceAmount").item(0).getTextContent()));
            invoice.setOrderUnitPrice(orderRowNode.getElementsByTagName("orderUnitPrice").item(0).getTextContent());
            invoices.add(invoice);
        }
        Log.wtf("Hello1",invoiceList.toString());
        return invoices;
    }

    /**
     * Save given products to database. Return an ArrayList containing data of all
     * products that were inserted.
     */
    public ArrayList<OrderProduct> saveProductsToDB(ArrayList<OrderProduct> products) {
        ArrayList<OrderProduct> affectedProducts = new ArrayList<OrderProduct>();
        for (OrderProduct product : products) {
            // only insert rows of known orders that are not yet in the database
            Cursor orderRowCursor = AppGlobals.Database(this.ctx).getDatabase().rawQuery(
                    "SELECT * FROM orderRow WHERE rowOrderId=?",
                    new String[] {String.valueOf(product.getOrderId())});


            if(orderRowCursor.moveToFirst()) {
                log.info("orderRow exists :" + product.getOrderId());
                if(CheckIsDataAlreadyInDBorNot(String.valueOf(product.getOrderId()),String.valueOf(product.getOrder_row_id()))){
                    log.info("wtf is happening!");

                }else{
                    log.info("It should work there is no row");
                }
                if(!CheckIsDataAlreadyInDBorNot(String.valueOf(product.getOrderId()),String.valueOf(product.getOrder_row_id()))) {
                    SQLiteStatement insertStmt = AppGlobals.Database(this.ctx).getDatabase().compileStatement("INSERT INTO orderProducts(orderKey,orderId,orderRowId,orderType,orderDrivingProduct,orderProduct,orderUnit,orderAmount,orderDeliveryAmount,orderPileId,orderStatus, orderProductName,orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount,orderUnitPrice,orderDiscount, a_price_driver)" + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

                    insertStmt.bindString(1, product.getOrderKey());
                    insertStmt.bindLong(2, product.getOrderId());
                    insertStmt.bindLong(3, product.getOrder_row_id());
                    insertStmt.bindString(4, product.getOrderType());
                    insertStmt.bindLong(5, product.getOrderDrivingProduct());
                    insertStmt.bindLong(6, product.getOrderProduct());
                    insertStmt.bindString(7, product.getOrderUnit());
                    insertStmt.bindDouble(8, product.getOrderAmount());
                    insertStmt.bindDouble(9, product.getOrderDeliveryAmount());
                    insertStmt.bindString(10, product.getOrderPileId());
                    insertStmt.bindString(11, product.getOrderStatus());
                    insertStmt.bindString(12, product.getOrderProductName());
                    insertStmt.bindString(13, product.getOrderTakingArea());
                    insertStmt.bindString(14, product.getOrderReceipt());
                    insertStmt.bindString(15, ApeFormat.sqlDateTimeFormat().format(product.getOrderScaleDate()));
                    insertStmt.bindDouble(16, product.getOrderPrice());
                    insertStmt.bindLong(17, product.getOrderPriceAmount());
                    insertStmt.bindString(18, product.getOrderUnitPrice());
                    insertStmt.bindDouble(19, product.getOrderDiscount());
                    insertStmt.bindString(20, "");
                    insertStmt.execute();
                    insertStmt.close();
                    log.info("Got into insert should be in db");

                    affectedProducts.add(product);
                }


            }

            orderRowCursor.close();
        }
        return affectedProducts;
    }




    public boolean CheckIsDataAlreadyInDBorNot(String fieldValue,String rowFieldValue) {
        log.info("inside check ID : " + fieldValue +" rowId : "+ rowFieldValue);
        try {
            String Query = "Select * from orderProducts where orderId = ? AND orderRowId = ?";
            Cursor cursor = AppGlobals.Database(ctx).getDatabase().rawQuery( Query,new String[] {fieldValue, rowFieldValue});
            if(cursor.getCount() <= 0){
                cursor.close();
                return false;
            }
            cursor.close();
        } catch (Exception e) {
            Log.wtf("Error", "DB CHECK FAILED");
        }
        return true;
    }
}
