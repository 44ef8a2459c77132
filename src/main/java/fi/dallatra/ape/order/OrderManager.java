/*
 * Turns order XML into OrderRow objects and keeps a local SQLite copy of those orders in step with
 * later downloads. createFromXML builds each order together with its matching product rows.
 * saveOrderToDB then either inserts a new order, its products and a saved cargobook row, or hands
 * an already stored order id to checkAndUpdateIfChangesRow. That method compares the stored
 * columns with the incoming values one field at a time and writes each difference back to
 * orderRow, orderProducts and kpn_saved_cargobooks. It gathers the differences into one text that
 * is posted to the mailbox and shown in a dialog. All database access goes through
 * AppGlobals.Database with the activity's application context.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Holds no cached database handle or cursor between calls. Each method fetches AppGlobals.Database
 * again, so the only state shared between methods is the activity and the logger.
 */
public class OrderManager {
	public static final String BROADCAST_FILTER = "Broadcast_filter";		
		
	/**
	 * Serves two purposes: its application context reaches AppGlobals and the string resources,
	 * and the activity itself owns the change dialog built in checkAndUpdateIfChangesRow. A Dialog
	 * needs an activity context rather than the application context, which is why the activity is
	 * kept.
	 */
	private final Activity mActivity;
	/**
	 * A log4j logger, separate from android.util.Log, which is used only in
	 * CheckIsDataAlreadyInDBorNot.
	 */
	private final Logger log = Logger.getLogger("OrderManager");
    public OrderManager(Activity a) {
        this.mActivity = a;
    }

    /**
     * Builds one OrderRow per orderDetails element, in document order, so the result array has
     * exactly as many entries as there are orderDetails. Every tag read here must be present:
     * item(0) returns null for a missing tag, and getTextContent on it throws a
     * NullPointerException. Number and date parse errors propagate to the caller through the
     * declared Exception, and no partial array is returned.
     */
    public OrderRow[] createFromXML(Document doc) throws Exception {	    	
    	// Both lists are taken from the whole document rather than from inside each order. Product
    	// rows therefore do not need to be nested under their order; they are paired with it by id
    	// below.
    	NodeList orders = doc.getElementsByTagName("orderDetails");
    	NodeList orderrows = doc.getElementsByTagName("orderRow");    	
    	OrderRow[] orderList = new OrderRow[orders.getLength()];
    	for(int x = 0; x < orders.getLength(); x++) {
    	    OrderRow o = new OrderRow();
    	    ArrayList<OrderProduct> products = new ArrayList<OrderProduct>();   
    	    Element order = (Element) orders.item(x); 
    	    // Scans every orderRow for every order, so the cost grows with orders times rows. A
    	    // row whose orderId matches no order is silently skipped.
    	    for(int i = 0; i < orderrows.getLength(); i++) {
    	    	Element orderrow = (Element) orderrows.item(i);    		
    	    	if(order.getElementsByTagName("rowOrderId").item(0).getTextContent().equals(orderrow.getElementsByTagName("orderId").item(0).getTextContent())) {    		
    	    		OrderProduct op = new OrderProduct();
    	    		// The same orderId text is parsed here to an int. A non-numeric value throws
    	    		// NumberFormatException and aborts the whole parse.
    	    		op.setOrderId(Integer.parseInt(orderrow.getElementsByTagName("orderId").item(0).getTextContent()));
    	    		op.setOrderKey(String.valueOf(orderrow.getElementsByTagName("westernId").item(0).getTextContent()));
    	    		// The value is read from the tag OrderRowID with that exact capitalisation.
    	    		// XML tag names are case-sensitive, so a tag spelled orderRowId would not be
    	    		// found.
    	    		op.setOrderRowId(Integer.parseInt(orderrow.getElementsByTagName("OrderRowID").item(0).getTextContent()));
    	    		op.setOrderType(orderrow.getElementsByTagName("ordertype").item(0).getTextContent());
    	    		op.setOrderProduct(Integer.parseInt(orderrow.getElementsByTagName("orderProduct").item(0).getTextContent()));
    	    		op.setOrderDrivingProduct(Integer.parseInt(orderrow.getElementsByTagName("orderDrivingProduct").item(0).getTextContent()));
    	    		op.setOrderUnit(orderrow.getElementsByTagName("orderUnit").item(0).getTextContent());
    	    		op.setOrderAmount(Double.parseDouble(orderrow.getElementsByTagName("orderAmount").item(0).getTextContent()));
    	    		op.setOrderDeliveryAmount(Double.parseDouble(orderrow.getElementsByTagName("orderDeliveryAmount").item(0).getTextContent()));
    	    		op.setOrderPileId(orderrow.getElementsByTagName("orderPileId").item(0).getTextContent());
    	    		op.setOrderStatus(orderrow.getElementsByTagName("orderStatus").item(0).getTextContent());
    	    		op.setOrderProductName(orderrow.getElementsByTagName("orderProductName").item(0).getTextContent());
    	    		op.setOrderTakingArea(String.valueOf(orderrow.getElementsByTagName("orderTakingArea").item(0).getTextContent()));
    	    		op.setOrderReceipt(String.valueOf(orderrow.getElementsByTagName("orderReceipt").item(0).getTextContent()));
    	    		// The scale date must match ApeFormat.sqlDateTimeFormat, the same format used
    	    		// to write it back to SQLite in saveOrderToDB. A mismatch throws
    	    		// ParseException.
    	    		op.setOrderScaleDate(ApeFormat.sqlDateTimeFormat().parse(orderrow.getElementsByTagName("orderScaleDate").item(0).getTextContent()));
    	    		op.setOrderPrice(Double.parseDouble(orderrow.getElementsByTagName("orderPrice").item(0).getTextContent()));
    	    		op.setOrderPriceAmount(Integer.parseInt(orderrow.getElementsByTagName("orderPriceAmount").item(0).getTextContent()));
    	    		op.setOrderUnitPrice(orderrow.getElementsByTagName("orderUnitPrice").item(0).getTextContent());
    	    		products.add(op);       		    
    	    	}
    	    }
    	    // The list is set even when empty. An order with no matching rows still parses, but
    	    // saveOrderToDB later reads product 0 when it creates a cargobook.
    	    o.setRowProducts(products);
    	    o.setRowOrderKey(order.getElementsByTagName("orderKey").item(0).getTextContent());
    	    o.setRoworderid(Integer.parseInt(order.getElementsByTagName("rowOrderId").item(0).getTextContent()));
    	    o.setRowcustomer(Integer.parseInt(order.getElementsByTagName("rowCustomer").item(0).getTextContent()));
    	    o.setRowcustomername(order.getElementsByTagName("rowCustomerName").item(0).getTextContent());
    	    o.setRoworderer(order.getElementsByTagName("rowOrderer").item(0).getTextContent());
    	    o.setRowphonenumber(order.getElementsByTagName("phone_number").item(0).getTextContent());
    	    o.setRowbillingaddress(order.getElementsByTagName("rowBillingAddress").item(0).getTextContent());
    	    o.setRowbillingaddress2(order.getElementsByTagName("rowBillingAddress2").item(0).getTextContent());
    	    o.setRowstatus(order.getElementsByTagName("rowStatus").item(0).getTextContent());
    	    // Parsed with the same sqlDateTimeFormat that saveOrderToDB uses to store the value
    	    // and checkAndUpdateIfChangesRow uses to read it back. That makes the stored text
    	    // round-trip to an equal Date.
    	    o.setRowDeliveryTime(ApeFormat.sqlDateTimeFormat().parse(order.getElementsByTagName("rowDeliveryTime").item(0).getTextContent()));
    	    o.setRowworksiteid(order.getElementsByTagName("rowWorksiteId").item(0).getTextContent());
    	    o.setRowworksitename(String.valueOf(order.getElementsByTagName("rowWorkSiteName").item(0).getTextContent()));
    	    o.setRowdeliveryaddress(order.getElementsByTagName("rowDeliveryAddress").item(0).getTextContent());
    	    o.setRowdeliveryaddress2(order.getElementsByTagName("rowDeliveryAddress2").item(0).getTextContent());
    	    // Latitude and longitude must be parseable doubles. An empty tag throws
    	    // NumberFormatException rather than yielding 0.
    	    o.setRowdeliverylat(Double.parseDouble(order.getElementsByTagName("rowDeliveryLat").item(0).getTextContent()));
    	    o.setRowdeliverylon(Double.parseDouble(order.getElementsByTagName("rowDeliveryLon").item(0).getTextContent()));
    	    o.setRowreferencenumber(order.getElementsByTagName("rowReferenceNumber").item(0).getTextContent());
    	    o.setRowinfo(order.getElementsByTagName("rowInfo").item(0).getTextContent());
    	    o.setRownote(order.getElementsByTagName("rowNote").item(0).getTextContent());
    	    o.setRowpickupaddress(order.getElementsByTagName("rowPickUpAddress").item(0).getTextContent());
    	    o.setRowgoods(order.getElementsByTagName("rowGoods").item(0).getTextContent());
    	    
    	    // Slot x matches the position of the orderDetails element in the document.
    	    orderList[x] = o;
    	}
    	return orderList;
    }
    
    
    	/**
    	 * Returns true on both paths it can finish. Failures surface only as exceptions, so
    	 * callers cannot learn from the return value whether anything was inserted. For a new
    	 * order the steps run in a fixed order: insert orderRow, then insert its products, which
    	 * relies on that row existing, then handle the cargobook. For an already stored id it only
    	 * delegates to the change check.
    	 */
    	public boolean saveOrderToDB(OrderRow order){    		   		
    		/* Search for rowOrderId with:
    		 * 	- check for existing rowOrderId in DB
    		 *  - if found -> check field differences (and update if there are any)
    		 *  - if not found -> start regular saving to DB procedure
    		 */    		    		
    		
    		Cursor orderRowExists = AppGlobals.Database(mActivity.getApplicationContext())
        			.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?",  new String[] { String.valueOf(order.getRoworderid())} );
        	// On this path no products are inserted. checkAndUpdateIfChangesRow updates only
        	// products already stored under this order. Incoming products with no stored
        	// orderRowId are therefore not added, and stored products missing from the incoming
        	// order are left in place.
        	if(orderRowExists.moveToFirst()){// rowOrderId found, compare values
        		log.info("Not adding orderRow " + order.getRoworderid() + " into database, already exists!");
        		checkAndUpdateIfChangesRow(order);
        		orderRowExists.close();
    			return true;
        	}
        	// Closed before the insert so that the lookup cursor is not kept open across the rest
        	// of the method.
        	orderRowExists.close();
        	
    		// The 26 placeholders map one-to-one onto the 26 listed columns, so adding a column
    		// means adding both a name and a ? and renumbering the binds below. Each bindString
    		// value must be non-null, because SQLiteStatement.bindString rejects null.
    		SQLiteStatement st = AppGlobals.Database(mActivity.getApplicationContext())
    			.getDatabase().compileStatement(
    					"INSERT INTO orderRow(rowOrderKey,rowOrderId,rowCustomer,rowCustomerName,rowOrderer,rowPhoneNumber,rowBillingAddress," + 
						"rowBillingAddress2,rowStatus,rowDeliveryTime,rowWorksiteId,rowWorksiteName,rowDeliveryAddress,rowDeliveryAddress2," +
						"rowDeliveryLat,rowDeliveryLon,rowReferenceNumber,rowDriverNumber,rowHourRounding,rowCustomerEdit,rowInfoEdit,rowInfo,rowNote,rowPickUpAddress," +
						"rowGoods,orderCar) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

    		st.bindString(1, order.getRowOrderKey());
    		st.bindLong(2, order.getRoworderid());
    		st.bindLong(3, order.getRowcustomer());
    		st.bindString(4, order.getRowcustomername());
    		st.bindString(5, order.getRoworderer());
    		st.bindString(6, order.getRowphonenumber());
    		st.bindString(7, order.getRowbillingaddress());    		
    		st.bindString(8, order.getRowbillingaddress2());
    		st.bindString(9, order.getRowstatus());
    		// Stored as text in the sqlDateTimeFormat layout. checkAndUpdateIfChangesRow parses
    		// the column back with the same format to compare it with incoming times.
    		st.bindString(10, ApeFormat.sqlDateTimeFormat().format(order.getRowDeliveryTime()));
    		st.bindString(11, order.getRowworksiteid());
    		st.bindString(12, order.getRowworksitename());
    		st.bindString(13, order.getRowdeliveryaddress());
    		st.bindString(14, order.getRowdeliveryaddress2());
    		st.bindDouble(15, order.getRowdeliverylat());
    		st.bindDouble(16, order.getRowdeliverylon());
    		st.bindString(17, order.getRowreferencenumber());
    		st.bindString(18, order.getRowdrivernumber());
    		// rowHourRounding, rowCustomerEdit and rowInfoEdit start as empty strings. Nothing
    		// from the order object fills them.
    		st.bindString(19, "");
    		st.bindString(20, "");
    		st.bindString(21, "");
    		st.bindString(22, order.getRowinfo());
    		st.bindString(23, order.getRownote());
    		st.bindString(24, order.getRowpickupaddress());
    		st.bindString(25, order.getRowgoods());
    		// The car column comes from the current session, not from the XML. The stored order is
    		// therefore tagged with whichever car was logged in when it was saved.
    		st.bindString(26, AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().CarRegNumber);
    		
    		st.execute();

    		st.close();
    		// Runs only for a new order. Each product's orderId is looked up in orderRow, which
    		// finds the row inserted just above whenever createFromXML paired the product with
    		// this order.
    		for(OrderProduct op : order.getRowProducts()){//check if the order product already exists for its order row id
    			Cursor query = AppGlobals.Database(mActivity.getApplicationContext())
        			.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?",  new String[] { String.valueOf(op.getOrderId())} );
    			if(query.moveToFirst()){
    				log.info("orderRow exists :" + op.getOrderId());
    				boolean orderproduct =CheckIsDataAlreadyInDBorNot(String.valueOf(op.getOrderId()), String.valueOf(op.getOrder_row_id()));
    			
    				
    				if (orderproduct == false) {
						log.info("It should work there is no row");
					} else {
						log.info("wtf is happening!");
					}
    			
    				// Inserts a product only when no orderProducts row has the same orderId and
    				// orderRowId pair. If the check itself throws, CheckIsDataAlreadyInDBorNot
    				// returns true, and the product is then not inserted.
    				if (!CheckIsDataAlreadyInDBorNot(String.valueOf(op.getOrderId()), String.valueOf(op.getOrder_row_id()))) {
    					st = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().compileStatement(
			    		"INSERT INTO orderProducts" +
			    		"(orderKey,orderId,orderRowId,orderType,orderDrivingProduct,orderProduct,orderUnit,orderAmount,orderDeliveryAmount," +
				    	"orderPileId,orderStatus, orderProductName,orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount,orderUnitPrice,orderDiscount,a_price_driver)" +
			    		"VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
			    		st.bindString(1, op.getOrderKey());
			    		st.bindLong(2, op.getOrderId());
			    		// The orderRowId column takes getOrder_row_id. The updates in
			    		// checkAndUpdateIfChangesRow match stored products on this same value.
			    		st.bindLong(3, op.getOrder_row_id());
			    		st.bindString(4, op.getOrderType());
			    		st.bindLong(5, op.getOrderDrivingProduct());
			    		st.bindLong(6, op.getOrderProduct());
			    		st.bindString(7, op.getOrderUnit());
			    		st.bindDouble(8, op.getOrderAmount());
			    		st.bindDouble(9, op.getOrderDeliveryAmount());
			    		st.bindString(10, op.getOrderPileId());
			    		st.bindString(11, op.getOrderStatus());
			    		st.bindString(12, op.getOrderProductName());
			    		st.bindString(13, op.getOrderTakingArea());
			    		st.bindString(14, op.getOrderReceipt());
			    		// Written in the same text layout as the order's delivery time. The change
			    		// check reads it back through ApeFormat.mySqlDateToDate.
			    		st.bindString(15, ApeFormat.sqlDateTimeFormat().format(op.getOrderScaleDate()));
			    		st.bindDouble(16, op.getOrderPrice());
			    		st.bindLong(17, op.getOrderPriceAmount());
			    		st.bindString(18, op.getOrderUnitPrice());
			    		// Binds whatever discount the product object holds. createFromXML sets no
			    		// discount, so orders parsed there store the product's unset value.
			    		st.bindDouble(19, op.getOrderDiscount());//orderDiscount
			    		// a_price_driver starts as an empty string.
			    		st.bindString(20, "");
			    		st.execute();
			    		st.close();
			    		
			    		log.info("Got into insert should be in db");
    					
    				}
    				// Closes the orderRow lookup for this product before moving on to the next
    				// one.
    				query.close();
				}
    		}   
    		
    		//Check KPN cargobook
     		Cursor kpnCargobookExists = AppGlobals.Database(mActivity.getApplicationContext())
    			.getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE order_id=?",  new String[] { String.valueOf(order.getRoworderid())} );
     		// kpn_saved_cargobooks is keyed here by order id. At most one cargobook is created per
     		// order through this method: a repeat save of the same id takes this branch instead of
     		// creating another.
     		if(kpnCargobookExists.moveToFirst()){// if CargoBook exists check state and if state is not 0, update state
     			log.debug("not saving new cargobook, already exists in db!");
     			// Resets any non-zero state to 0. A row inserted below with state 2 is set to 0 if
     			// this branch runs later for the same order id.
     			if(kpnCargobookExists.getInt(kpnCargobookExists.getColumnIndex("state")) != 0) {
     				AppGlobals.Database(mActivity.getApplicationContext())
         			.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET state=0 WHERE order_id=?",
         					new String[] { String.valueOf(order.getRoworderid())} );
     				log.debug("updating existing cargobook in db to state 0");
     			}
     		}else{// if CargoBook does not exist, save it into DB
	    		ApeCargobook cargobook = new ApeCargobook(AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().CarId,
						   	  								AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().CarRegNumber);		        													
	            		        			        
		        // The pile id, unit, product id and product name come from the first product only.
		        // An order with an empty product list makes get(0) throw IndexOutOfBoundsException
		        // here, after the orderRow and product inserts have already run.
		        cargobook.monttuId = String.valueOf(order.getRowProducts().get(0).getOrderPileId());
		        cargobook.tyonumeroId = order.getRowworksiteid();
		        cargobook.cargomassType = order.getRowProducts().get(0).getOrderUnit();
		        // Front and rear amounts start at zero, and both timestamps are the device's
		        // current time rather than values taken from the order.
		        cargobook.cargoAmountFront = 0;
		        cargobook.cargoAmountRear = 0;
		        cargobook.cargobookAcceptTime = new Date();
		        cargobook.cargobookTime = new Date();
		        cargobook.carId = AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().CarId;
		        cargobook.carRegNumber = AppGlobals.Comm(mActivity.getApplicationContext()).getSessionInfo().CarRegNumber;
		        cargobook.comment = "";
		        cargobook.commentDriver = "";
		        cargobook.customerId = String.valueOf(order.getRowcustomer());
		        cargobook.kuormakirja = 1;
		        cargobook.materiaaliId = order.getRowProducts().get(0).getOrderProduct();
		        cargobook.materiaaliNimi = order.getRowProducts().get(0).getOrderProductName();
            		cargobook.orderId = String.valueOf(order.getRoworderid());
            		cargobook.tyomaaNimi = order.getRowworksitename();
            		
            	//if customer name is not found, use ? as customer name
            	kpnCargobookExists.close();
            	kpnCargobookExists = AppGlobals.Database(mActivity.getApplicationContext())
            			.getDatabase().rawQuery("SELECT * FROM customers WHERE AsiakasNro=?",  new String[] { String.valueOf(order.getRowcustomer())} );        	
            	kpnCargobookExists.moveToFirst();
            	// moveToFirst above is unchecked, so the count decides whether the first row can
            	// be read. Either way, the name is written back into the caller's OrderRow object,
            	// which changes what the order's customer name reads after this call.
            	if (kpnCargobookExists.getCount() > 0)
            		order.setRowcustomername(kpnCargobookExists.getString(kpnCargobookExists.getColumnIndex("AsiakkaanNimi")));
            	else
            		order.setRowcustomername("?");
            		
            		
            		log.info("Saving cargobook - customerId: " + cargobook.customerId + ", worksiteId: " + cargobook.tyonumeroId +
            				", massId: " + cargobook.materiaaliId);
            		
            		// The cargobook is sent through AppGlobals.Comm before its local row is
            		// written. cargobookId is bound from whatever the object holds once this call
            		// has returned.
            		AppGlobals.Comm(mActivity.getApplicationContext()).KPNsendCargoBookManually(cargobook);
            		st = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().compileStatement(
    				"INSERT INTO kpn_saved_cargobooks (cargobook_id,order_id,customer_id,customer_name," +
    			    		    			"worksite_id,worksite_name,mass_id,mass_name,mass_unit," +
    			    		    			"comment,monttu_id,car_reg,comment_driver,state) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            		
	            		    	st.bindString(1, cargobook.cargobookId);
	            		    	st.bindString(2, cargobook.orderId);
	            		    	st.bindString(3, cargobook.customerId); 
	            		    	// Uses the customer name just resolved from the customers table,
	            		    	// or "?" when the lookup found nothing, rather than the name from
	            		    	// the XML.
	            		    	st.bindString(4, order.getRowcustomername());
	            		    	st.bindString(5, cargobook.tyonumeroId);
	            		    	st.bindString(6, cargobook.tyomaaNimi);
	            		    	st.bindLong(7, cargobook.materiaaliId);
	            		    	st.bindString(8, cargobook.materiaaliNimi);
	            		    	st.bindString(9, cargobook.cargomassType);
	            		    	st.bindString(10, "");
	            		    	st.bindString(11, cargobook.monttuId);
	            		    	st.bindString(12, cargobook.carRegNumber);
	            		    	st.bindString(13, "");
	            		    	// New local cargobooks start in state 2. Only the
	            		    	// existing-cargobook branch above ever writes 0.
	            		    	st.bindLong(14, 2);
	            		    	st.execute();
	            		    	st.close();
	            		    	
            	}
    		
    		log.info("Saving order " + order.getRoworderid() + " to local db");
    		// Logs the full order through its toString, including the customer name as rewritten
    		// in the branch above.
    		log.info(order.toString());
    		// Closes the customer cursor when a cargobook was created, or the cargobook lookup
    		// cursor when one already existed.
    		kpnCargobookExists.close();
    		return true;
        	}
    	
    /**
     * Compares the stored orderRow and orderProducts rows for the order id with the incoming
     * order, and applies each difference immediately with its own UPDATE, with no transaction
     * around them. An id with no stored row does nothing. The dialog and the mailbox message are
     * produced only when at least one difference added text to sb. Because it builds and shows a
     * Dialog, it must run on the UI thread of a live activity.
     */
    public void checkAndUpdateIfChangesRow(OrderRow order){
    	Cursor oldRow = AppGlobals.Database(mActivity.getApplicationContext())
    			.getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?",  new String[] { String.valueOf(order.getRoworderid())} );        	
    	// Reads only the first matching row. With duplicate rowOrderId rows, the others are
    	// neither compared nor read here, although the UPDATE statements below match and change
    	// every row with the id.
    	if(oldRow.moveToFirst()){ //found, check if all the data matches
    		//grab old data
    		int rowCustomerOld = oldRow.getInt(oldRow.getColumnIndex("rowCustomer"));
    		String rowCustomerNameOld = oldRow.getString(oldRow.getColumnIndex("rowCustomerName"));
    		String rowOrdererOld = oldRow.getString(oldRow.getColumnIndex("rowOrderer"));
    		String rowPhoneNumberOld = oldRow.getString(oldRow.getColumnIndex("rowPhoneNumber"));
    		String rowBillingAddressOld = oldRow.getString(oldRow.getColumnIndex("rowBillingAddress"));
    		String rowBillingAddress2Old = oldRow.getString(oldRow.getColumnIndex("rowBillingAddress2"));
    		Date rowDeliveryTimeOld = new Date();
    		try {
				rowDeliveryTimeOld = ApeFormat.sqlDateTimeFormat().parse(oldRow.getString(oldRow.getColumnIndex("rowDeliveryTime")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
    		String rowWorksiteIdOld = oldRow.getString(oldRow.getColumnIndex("rowWorksiteId"));
    		String rowWorksiteNameOld = oldRow.getString(oldRow.getColumnIndex("rowWorksiteName"));
    		String rowDeliveryAddressOld = oldRow.getString(oldRow.getColumnIndex("rowDeliveryAddress"));
    		String rowDeliveryAddress2Old = oldRow.getString(oldRow.getColumnIndex("rowDeliveryAddress2"));
    		Double rowDeliveryLatOld = oldRow.getDouble(oldRow.getColumnIndex("rowDeliveryLat"));
    		Double rowDeliveryLonOld = oldRow.getDouble(oldRow.getColumnIndex("rowDeliveryLon"));
    		String rowReferenceNumberOld = oldRow.getString(oldRow.getColumnIndex("rowReferenceNumber"));
    		String rowInfoOld = oldRow.getString(oldRow.getColumnIndex("rowInfo"));
    		String rowNoteOld = oldRow.getString(oldRow.getColumnIndex("rowNote"));
    		String rowPickUpAddressOld = oldRow.getString(oldRow.getColumnIndex("rowPickUpAddress"));
    		String rowGoodsOld = oldRow.getString(oldRow.getColumnIndex("rowGoods"));
    		
    		//prepare StringBuilder for finding changes
    		final StringBuilder sb = new StringBuilder();
    		
    		//Setup update window
    		final Dialog d = new Dialog(mActivity);
    		d.setTitle(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey())));
    		d.setContentView(R.layout.table_order_changes);
    		// Makes the dialog window full width, with a height that fits its content.
    		d.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    		
    		Button dialogButton = (Button) d.findViewById(R.id.order_changes_ok);
    		// Product changes are added to this table as inflated rows, while order-level changes
    		// reuse fixed rows from the layout.
    		final TableLayout lv = (TableLayout) d.findViewById(R.id.order_changes_products_table);
    		
    		// A customer id change is written to both orderRow and kpn_saved_cargobooks but adds
    		// nothing to sb or the dialog. A change to the id alone therefore stays silent.
    		if(order.getRowcustomer() != rowCustomerOld){//Change customerId in both orderRow and kpn_saved_cargobooks
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowCustomer=? WHERE rowOrderId=?", new String[] { 
    						String.valueOf(order.getRowcustomer()), String.valueOf(order.getRoworderid())} );
    			AppGlobals.Database(mActivity.getApplicationContext())
					.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET customer_id=? WHERE order_id=?", new String[] { 
						String.valueOf(order.getRowcustomer()), String.valueOf(order.getRoworderid())} );
    		}
    		
    		//if different customer name, add change to StringBuilder sb and update in DB
    		if(!order.getRowcustomername().equals(rowCustomerNameOld)){
    			// The header is appended only before the first detail line. For example, if the
    			// name and phone both changed, sb holds the header once, followed by two "label
    			// old -> new" lines.
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.customer_name))
    					.append(" ").append(rowCustomerNameOld).append(" -> ")
    					.append(order.getRowcustomername()).append("\n");
    			// The customer name is kept in step in both tables, so the saved cargobook row
    			// shows the same name as the order.
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowCustomerName=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowcustomername()), String.valueOf(order.getRoworderid())} );
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET customer_name=? WHERE order_id=?", new String[] { 
    					String.valueOf(order.getRowcustomername()), String.valueOf(order.getRoworderid())} );
    			
    			// Each changed field makes its own table row and the row's three text views
    			// visible. The arrow view's text is left as the layout provides it.
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_customer_name_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_customer_name_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_customer_name_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_customer_name_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowCustomerNameOld);
    	     	 neww.setText(order.getRowcustomername());
    		}
    		// The orderer is stored only in orderRow, so only that table is updated.
    		if(!order.getRoworderer().equals(rowOrdererOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.orderer))
					.append(" ").append(rowOrdererOld).append(" -> ")
					.append(order.getRoworderer()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowOrderer=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRoworderer()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_orderer_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_orderer_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_orderer_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_orderer_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowOrdererOld);
    	     	 neww.setText(order.getRoworderer());
    		}
    		if(!order.getRowphonenumber().equals(rowPhoneNumberOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.phone_number))
					.append(" ").append(rowPhoneNumberOld).append(" -> ")
					.append(order.getRowphonenumber()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowPhoneNumber=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowphonenumber()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_phone_number_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_phone_number_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_phone_number_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_phone_number_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowPhoneNumberOld);
    	     	 neww.setText(order.getRowphonenumber());
    		}
    		if(!order.getRowbillingaddress().equals(rowBillingAddressOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.billing_address))
					.append(" ").append(rowBillingAddressOld).append(" -> ")
					.append(order.getRowbillingaddress()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowBillingAddress=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowbillingaddress()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_billing_address_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_billing_address_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_billing_address_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_billing_address_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowBillingAddressOld);
    	     	 neww.setText(order.getRowbillingaddress());
    		}
    		// Shares the billing_address label with the first billing line, so both changes read
    		// alike in the message. The column name in the UPDATE differs in case from the insert,
    		// which does not matter because SQLite column names are case-insensitive.
    		if(!order.getRowbillingaddress2().equals(rowBillingAddress2Old)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.billing_address))
					.append(" ").append(rowBillingAddress2Old).append(" -> ")
					.append(order.getRowbillingaddress2()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowbillingaddress2=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowbillingaddress2()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_billing_address2_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_billing_address2_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_billing_address2_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_billing_address2_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowBillingAddress2Old);
    	     	 neww.setText(order.getRowbillingaddress2());
    		}
    		// Date.equals compares exact milliseconds. Values that went through sqlDateTimeFormat
    		// in both directions compare equal, provided that format keeps every field the XML
    		// supplies.
    		if(!order.getRowDeliveryTime().equals(rowDeliveryTimeOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.delivery_time))
					.append(" ").append(rowDeliveryTimeOld).append(" -> ")
					.append(order.getRowDeliveryTime()).append("\n");
    			// Written back in the same sqlDateTimeFormat layout that saveOrderToDB uses, so a
    			// later comparison parses it the same way.
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowDeliveryTime=? WHERE rowOrderId=?", new String[] { 
    					ApeFormat.sqlDateTimeFormat().format(order.getRowDeliveryTime()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_delivery_time_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_delivery_time_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_delivery_time_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_delivery_time_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	       //set texts for TextViews
    	        if(rowDeliveryTimeOld != null)
    	        	old.setText(ApeFormat.dateTimeFormat().format(rowDeliveryTimeOld));
    	        else
    	        	old.setText("N/A");
    	     	neww.setText(ApeFormat.dateTimeFormat().format(order.getRowDeliveryTime()));
    		}
    		//if different worksite ID, update cargobook's worksite ID
    		if(!order.getRowworksiteid().equals(rowWorksiteIdOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowWorksiteId=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowworksiteid()), String.valueOf(order.getRoworderid())} );
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET worksite_id=? WHERE order_id=?", new String[] { 
    					String.valueOf(order.getRowworksiteid()), String.valueOf(order.getRoworderid())} );
    		}
    		//if different worksite Name, add change to StringBuilder sb and update worksite name in DB with new value
    		if(!order.getRowworksitename().equals(rowWorksiteNameOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.worksite_name))
    					.append(" ").append(rowWorksiteNameOld).append(" -> ")
    					.append(order.getRowworksitename()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowWorkSiteName=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowworksitename()), String.valueOf(order.getRoworderid())} );
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET worksite_name=? WHERE order_id=?", new String[] { 
    					String.valueOf(order.getRowworksitename()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_worksite_name_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_worksite_name_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_worksite_name_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_worksite_name_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowWorksiteNameOld);
    	     	 neww.setText(order.getRowworksitename());
    		}
    		if(!order.getRowdeliveryaddress().equals(rowDeliveryAddressOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.delivery_address))
					.append(" ").append(rowDeliveryAddressOld).append(" -> ")
					.append(order.getRowdeliveryaddress()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowDeliveryAddress=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowdeliveryaddress()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_delivery_address_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_delivery_address_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_delivery_address_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_delivery_address_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowDeliveryAddressOld);
    	     	 neww.setText(order.getRowdeliveryaddress());
    		}
    		if(!order.getRowdeliveryaddress2().equals(rowDeliveryAddress2Old)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.delivery_address2))
					.append(" ").append(rowDeliveryAddress2Old).append(" -> ")
					.append(order.getRowdeliveryaddress2()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowDeliveryAddress2=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowdeliveryaddress2()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_delivery_address2_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_delivery_address2_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_delivery_address2_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_delivery_address2_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowDeliveryAddress2Old);
    	     	 neww.setText(order.getRowdeliveryaddress2());
    		}
    		// A new latitude of exactly 0 is never written, so an incoming 0 keeps the stored
    		// value. For example, stored 60.1 and incoming 0 leave 60.1, while incoming 60.2
    		// replaces it. No dialog row is shown for coordinates; they appear only in the
    		// message.
    		if(order.getRowdeliverylat() != 0 && order.getRowdeliverylat() != rowDeliveryLatOld){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.delivery_lat))
					.append(" ").append(rowDeliveryLatOld).append(" -> ")
					.append(order.getRowdeliverylat()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowDeliveryLat=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowdeliverylat()), String.valueOf(order.getRoworderid())} );
    		}
    		// The same rule as latitude: a zero longitude is ignored, and any other differing
    		// value overwrites the stored one.
    		if(order.getRowdeliverylon() != 0 && order.getRowdeliverylon() != rowDeliveryLonOld){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.delivery_lon))
					.append(" ").append(rowDeliveryLonOld).append(" -> ")
					.append(order.getRowdeliverylon()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowDeliveryLon=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowdeliverylon()), String.valueOf(order.getRoworderid())} );
    		}
    		// The reference number, info, note, pickup address and goods that follow each update
    		// only orderRow and reveal one fixed dialog row, using the same pattern as the
    		// orderer.
    		if(!order.getRowreferencenumber().equals(rowReferenceNumberOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.reference_number))
					.append(" ").append(rowReferenceNumberOld).append(" -> ")
					.append(order.getRowreferencenumber()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowReferenceNumber=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowreferencenumber()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_reference_number_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_reference_number_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_reference_number_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_reference_number_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowReferenceNumberOld);
    	     	 neww.setText(order.getRowreferencenumber());
    		}
    		if(!order.getRowinfo().equals(rowInfoOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.row_info))
					.append(" ").append(rowInfoOld).append(" -> ")
					.append(order.getRowinfo()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowInfo=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowinfo()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_row_info_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_row_info_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_row_info_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_row_info_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowInfoOld);
    	     	 neww.setText(order.getRowinfo());
    		}
    		if(!order.getRownote().equals(rowNoteOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.row_note))
					.append(" ").append(rowNoteOld).append(" -> ")
					.append(order.getRownote()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowNote=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRownote()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_row_note_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_row_note_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_row_note_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_row_note_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowNoteOld);
    	     	 neww.setText(order.getRownote());
    		}
    		if(!order.getRowpickupaddress().equals(rowPickUpAddressOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.Pickup_address))
					.append(" ").append(rowPickUpAddressOld).append(" -> ")
					.append(order.getRowpickupaddress()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowPickUpAddress=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowpickupaddress()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_pickup_address_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_pickup_address_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_pickup_address_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_pickup_address_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowPickUpAddressOld);
    	     	 neww.setText(order.getRowpickupaddress());
    		}
    		// Goods is the last order-level field compared. After it, only product fields can add
    		// further lines to sb.
    		if(!order.getRowgoods().equals(rowGoodsOld)){
    			if(sb.toString().isEmpty())
    				sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
    			sb.append(mActivity.getApplicationContext().getString(R.string.row_goods))
					.append(" ").append(rowGoodsOld).append(" -> ")
					.append(order.getRowgoods()).append("\n");
    			AppGlobals.Database(mActivity.getApplicationContext())
    					.getDatabase().execSQL("UPDATE orderRow SET rowGoods=? WHERE rowOrderId=?", new String[] { 
    					String.valueOf(order.getRowgoods()), String.valueOf(order.getRoworderid())} );
    			
    			TableRow tr = (TableRow) d.findViewById(R.id.order_changes_goods_row);
    	        TextView old = (TextView) d.findViewById(R.id.order_changes_goods_old);
    	        TextView arr = (TextView) d.findViewById(R.id.order_changes_goods_arrow);
    	        TextView neww = (TextView) d.findViewById(R.id.order_changes_goods_new);    	        
    	        tr.setVisibility(TableRow.VISIBLE);
    	        old.setVisibility(TextView.VISIBLE);
    	        arr.setVisibility(TextView.VISIBLE);
    	        neww.setVisibility(TextView.VISIBLE);
    	        
    	         //set texts for TextViews
    	         old.setText(rowGoodsOld);
    	     	 neww.setText(order.getRowgoods());
    		}
    		//Get old products from local db
    		Cursor productsOld = AppGlobals.Database(mActivity.getApplicationContext())
        			.getDatabase().rawQuery("SELECT * FROM orderProducts WHERE orderId=?",  new String[] { String.valueOf(order.getRoworderid())} );
    		if(productsOld.moveToFirst()){
    			while(!productsOld.isAfterLast()){
    				//Read the stored values of this product
    				String orderTypeOld = productsOld.getString(productsOld.getColumnIndex("orderType"));
    				int orderProductOld = productsOld.getInt(productsOld.getColumnIndex("orderProduct"));
    				Integer orderDrivingProductOld = productsOld.getInt(productsOld.getColumnIndex("orderDrivingProduct"));
    				String orderUnitOld = productsOld.getString(productsOld.getColumnIndex("orderUnit"));
    				Double orderAmountOld = productsOld.getDouble(productsOld.getColumnIndex("orderAmount"));
    				String orderPileIdOld = productsOld.getString(productsOld.getColumnIndex("orderPileId"));
    				String orderProductNameOld = productsOld.getString(productsOld.getColumnIndex("orderProductName"));
    				String orderTakingAreaOld = productsOld.getString(productsOld.getColumnIndex("orderTakingArea"));
    				String orderReceiptOld = productsOld.getString(productsOld.getColumnIndex("orderReceipt"));
    				Date orderScaleDateOld = ApeFormat.mySqlDateToDate(productsOld.getString(productsOld.getColumnIndex("orderScaleDate")));
    				Double orderPriceOld = productsOld.getDouble(productsOld.getColumnIndex("orderPrice"));
    				Integer orderPriceAmountOld = productsOld.getInt(productsOld.getColumnIndex("orderPriceAmount"));
    				//Get current order product by finding order product with orderRowId equal to orderRowId 
    				int orderRowIdOld = productsOld.getInt(productsOld.getColumnIndex("orderRowId"));
    				// A linear search for the first incoming product with the same orderRowId. If
    				// the incoming order repeats an id, only its first match is compared.
    				OrderProduct followingProduct = null;
    				for(int i =0; i < order.getRowProducts().size(); ++i){
    					if(order.getRowProducts().get(i).getOrder_row_id() == orderRowIdOld){
    						followingProduct = order.getRowProducts().get(i);
    						break;
    					}
    				}
    				//Continue checking for differences between old and new data
    				if(followingProduct != null){
	    				if(!followingProduct.getOrderProductName().equals(orderProductNameOld)){//Compare product names
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.order_product_name))
	    							.append(" ").append(orderProductNameOld).append(" -> ")
	    							.append(followingProduct.getOrderProductName()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderProductName=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderProductName()), 
	    		    					String.valueOf(order.getRoworderid()), 
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );	    		    
	        		        // Inflated with the application context and a null parent, so the row
	        		        // takes its layout parameters from the table when addView attaches it.
	        		        LinearLayout productRow = (LinearLayout) LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.product_update_row, null);
	    					TextView tv = (TextView) productRow.findViewById(R.id.order_product_old);
	    					TextView tv2 = (TextView) productRow.findViewById(R.id.order_product_new);
	    	                tv.setText(orderProductNameOld);
	    	                tv2.setText(followingProduct.getOrderProductName());
	    					lv.addView(productRow);
	    				}
	    				// The UPDATE names the column ordertype, while the insert uses orderType.
	    				// SQLite treats column names case-insensitively, so both refer to the same
	    				// column.
	    				if(!followingProduct.getOrderType().equals(orderTypeOld)){//Compare order types
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.order_type))
	    							.append(" ").append(orderTypeOld).append(" -> ")
	    							.append(followingProduct.getOrderType()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET ordertype=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderType()), 
	    		    					String.valueOf(order.getRoworderid()), 
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );	    							
	    				}
	    				if(followingProduct.getOrderProduct() != orderProductOld){//Compare order products
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.product))
	    							.append(" ").append(orderProductOld).append(" -> ")
	    							.append(followingProduct.getOrderProduct()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderProduct=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderProduct()), 
	    		    					String.valueOf(order.getRoworderid()),
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );
	    				}
	    				if(followingProduct.getOrderDrivingProduct() != orderDrivingProductOld){//Compare order driving products
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.order_driving_product))
	    							.append(" ").append(orderDrivingProductOld).append(" -> ")
	    							.append(followingProduct.getOrderDrivingProduct()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderDrivingProduct=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderDrivingProduct()), 
	    		    					String.valueOf(order.getRoworderid()),
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );
	    				}
	    				if(!followingProduct.getOrderUnit().equals(orderUnitOld)){//Compare order units
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.order_unit))
	    							.append(" ").append(orderUnitOld).append(" -> ")
	    							.append(followingProduct.getOrderUnit()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderUnit=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderUnit()), 
	    		    					String.valueOf(order.getRoworderid()),
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );
	    				}
	    				// The amounts are compared as exact doubles, so 2.0 and 2.00 from the XML
	    				// are equal, while any difference in the parsed value counts as a change.
	    				if(followingProduct.getOrderAmount() != orderAmountOld){//Compare order amounts
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.order_amount))
	    							.append(" ").append(orderAmountOld).append(" -> ")
	    							.append(followingProduct.getOrderAmount()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderAmount=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderAmount()), 
	    		    					String.valueOf(order.getRoworderid()),
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );
	    					
	    		    		// The amount row is added to the table only when the product id also
	    		    		// changed. For example, a change of amount from 5 to 6 on the same
	    		    		// product updates the database and the message text but adds no dialog
	    		    		// row.
	    		    		if(followingProduct.getOrderProduct() != orderProductOld){
	        		        	LinearLayout productRow = (LinearLayout) LayoutInflater.from(mActivity.getApplicationContext()).inflate(R.layout.product_update_row, null);
	        					TextView tv = (TextView) productRow.findViewById(R.id.order_product_old);
	        					TextView tv2 = (TextView) productRow.findViewById(R.id.order_product_new);
	        	                // The product name, amount and unit are concatenated without a
	        	                // space between amount and unit. For example, amount 5.0 with unit
	        	                // t shows as "name 5.0t".
	        	                tv.setText(followingProduct.getOrderProductName() + " " + orderAmountOld + orderUnitOld);
	        	                tv2.setText(followingProduct.getOrderProductName() + " " + followingProduct.getOrderAmount() + followingProduct.getOrderUnit());
	        					lv.addView(productRow);
	        					
	    		    		}
	    				}
	    				// A pile id change updates only orderProducts. A saved cargobook row keeps
	    				// the monttu_id it was created with.
	    				if(!followingProduct.getOrderPileId().equals(orderPileIdOld)){//Compare order pile Id's (for cargobook monttuId in KPN)
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.order_pile_id))
	    							.append(" ").append(orderPileIdOld).append(" -> ")
	    							.append(followingProduct.getOrderPileId()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderPileId=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderPileId()), 
	    		    					String.valueOf(order.getRoworderid()),
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );
	    				}
	    				if(!followingProduct.getOrderTakingArea().equals(orderTakingAreaOld)){//Compare order taking areas
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.order_taking_area))
	    							.append(" ").append(orderTakingAreaOld).append(" -> ")
	    							.append(followingProduct.getOrderTakingArea()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderTakingArea=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderTakingArea()), 
	    		    					String.valueOf(order.getRoworderid()),
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );
	    				}
	    				if(!followingProduct.getOrderReceipt().equals(orderReceiptOld)){//Compare order receipts
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.order_reciept))
	    							.append(" ").append(orderReceiptOld).append(" -> ")
	    							.append(followingProduct.getOrderReceipt()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderReceipt=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderReceipt()), 
	    		    					String.valueOf(order.getRoworderid()),
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );
	    				}
	    				// Compares Dates by millisecond, like the delivery time check. The stored
	    				// value is written back in sqlDateTimeFormat.
	    				if(!followingProduct.getOrderScaleDate().equals(orderScaleDateOld)){//Compare order scale dates
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.scale_date))
	    							.append(" ").append(orderScaleDateOld).append(" -> ")
	    							.append(followingProduct.getOrderScaleDate()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderScaleDate=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					ApeFormat.sqlDateTimeFormat().format(followingProduct.getOrderScaleDate()),
	    		    					String.valueOf(order.getRoworderid()),
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );
	    				}
	    				// Compared as exact doubles, as with the amount above.
	    				if(followingProduct.getOrderPrice() != orderPriceOld){//Compare order prices
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.order_price))
	    							.append(" ").append(orderPriceOld).append(" -> ")
	    							.append(followingProduct.getOrderPrice()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderPrice=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderPrice()), 
	    		    					String.valueOf(order.getRoworderid()),
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );
	    				}
	    				// The price amount was stored as an int by saveOrderToDB and is compared
	    				// as a whole number here.
	    				if(followingProduct.getOrderPriceAmount() != orderPriceAmountOld){//Compare order price amounts
	    					if(sb.toString().isEmpty())
	    		    			sb.append(mActivity.getApplicationContext().getString(R.string.order_changed, String.valueOf(order.getRowOrderKey()))).append("\n");
	    		    		sb.append(mActivity.getApplicationContext().getString(R.string.order_price_amount))
	    							.append(" ").append(orderPriceAmountOld).append(" -> ")
	    							.append(followingProduct.getOrderPriceAmount()).append("\n");
	    		    		AppGlobals.Database(mActivity.getApplicationContext())
	    		    				.getDatabase().execSQL("UPDATE orderProducts SET orderPriceAmount=? WHERE orderId=? AND orderRowId=?", new String[] { 
	    		    					String.valueOf(followingProduct.getOrderPriceAmount()), 
	    		    					String.valueOf(order.getRoworderid()),
	    		    					String.valueOf(followingProduct.getOrder_row_id())} );
	    				}
    				}
    			// Runs whether or not a matching incoming product was found, so unmatched rows do
    			// not stall the loop.
    			productsOld.moveToNext();
    			}
    		}
    		productsOld.close();    		
    		//show changes
    		if(!sb.toString().isEmpty()){
    			// The same text that fills sb is stored as a mailbox message with the current
    			// time, so the change list stays available after the dialog is dismissed.
    			AppGlobals.Mailbox.createMessage(sb.toString(), false, "APE", new Date(), "0001", false, false, "", mActivity);    		    			
        		// The OK button only dismisses the dialog. The database updates have already been
        		// applied whether or not the user responds.
        		dialogButton.setOnClickListener(new View.OnClickListener() {
        			@Override
        			public void onClick(View v) {        				
        				d.dismiss();
        			}
        		});       		
    			d.show();
    			// Plays the notification sound right after the dialog is shown, and only when
    			// changes were found.
    			ApeAndroid.playNotificationSound(mActivity.getApplicationContext());
    		}
    	}
    	// Closed on every path, whether or not the order id was found.
    	oldRow.close();
    }

	/**
	 * Reports whether orderProducts holds a row with the given orderId and orderRowId, both passed
	 * as text and bound as query arguments. It returns false only when the query succeeds and
	 * finds no row. A thrown exception is logged and the method falls through to true.
	 */
	public boolean CheckIsDataAlreadyInDBorNot(String ordrerproduct,
			String rowid) {
		log.info("inside check ID : " + ordrerproduct + " rowId : " + rowid);
		try {
			String Query = "Select * from orderProducts where orderId = ? AND orderRowId = ?";
																		
			Cursor cursor = AppGlobals.Database(mActivity.getApplicationContext()).getDatabase().rawQuery(Query, new String[] { ordrerproduct, rowid });
			// getCount counts every matching row, so duplicates also count as present.
			if (cursor.getCount() <= 0) {
				cursor.close();
				return false;
			}
			cursor.close();
		} catch (Exception e) {
			// Log.wtf records the failure under the tag Error. Execution then reaches the final
			// return true, and the cursor is not closed on this path.
			Log.wtf("Error", "DB CHECK FAILED");
		}

		return true;
	}
}
