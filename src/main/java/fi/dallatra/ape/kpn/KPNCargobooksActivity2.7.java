package fi.dallatra.ape.kpn;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.adapters.LoadingRequestAdapter;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.order.OrderManager;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.order.ProductInsert;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class KPNCargobooksActivity2 extends SQLiteSelectBaseActivity implements LoadingRequestAdapter.ClickListener, LoadingRequestAdapter.DataLoadedListener, LoadingRequestAdapter.RequestSentListener
{
    /**
     * Products keyed by tab id, i.e. cargobook row id.
     */
    private final HashMap<Integer, ArrayList<OrderProduct>> loadedProductsMap = new HashMap<>();
    ArrayList<OrderProduct> products;

    /**
     * Keyed by tab id. A missing key counts as "travel not started".
     */
    private HashMap<Integer, Boolean> travelStarted = new HashMap<Integer, Boolean>();

    private Button loadingRequestButton;
    private Button endCargobookButton;
    private Button addProductButton;
    private Button deleteRowButton;

    private ArrayList<Button> customerTabs;

    private TableRow table;

    private TextView customerText;
    private TextView worksiteText;

    private Logger log;

    private ApeCargobook apeCargobook = null;

    private OrderRow order;

    private int orderId;

    private EditText comment;

    /**
     * Stays 0 until a tab is clicked.
     */
    private int selectedTabId = 0;

    private void updateCustomerTabs()
    {
        // The tab row and the button list are both rebuilt from the database, so they are cleared
        // first to avoid duplicate tabs.
        table.removeAllViews();
        customerTabs.clear();
        // Lists this car's open (state 0) saved cargobooks. The LEFT JOIN with "ol.order_id IS
        // NULL" drops every cargobook whose order belongs to an order list. The orderRow join only
        // supplies the closed flag and the customer name shown on the tab.
        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT ksc.*, wo.orderClosed, wo.rowCustomerName " +
                "FROM kpn_saved_cargobooks ksc " +
                "LEFT JOIN orderRow wo ON wo.rowOrderId=ksc.order_id " +
                "LEFT JOIN order_lists_orders ol ON ol.order_id=ksc.order_id " +
                "WHERE state=0 AND ksc.car_reg=? AND ol.order_id IS NULL", new String[]{AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
        {
            final Button tab = new Button(this);
            tab.setText(c.getString(c.getColumnIndex("rowCustomerName")));
            // The button id is the kpn_saved_cargobooks row id. selectedTabId and the keys of
            // travelStarted and loadedProductsMap all use this same id.
            tab.setId(c.getInt(c.getColumnIndex("id")));

            // A closed order shows red whatever its travel state. Only a started travel on the
            // selected tab gets the driving border; other started tabs show green.
            if(c.getInt(c.getColumnIndex("orderClosed")) == 1)
                tab.setBackgroundResource(R.drawable.dyn_listview_group_red);
            else if(travelStarted.containsKey(tab.getId()) && travelStarted.get(tab.getId()))
            {
                if (tab.getId() == selectedTabId)
                    tab.setBackgroundResource(R.drawable.rounded_red_borders_driving);
                else
                    tab.setBackgroundResource(R.drawable.listview_group_bg_green);
            }
            else
                tab.setBackgroundResource(R.drawable.dyn_listview_group);

            tab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    try
                    {
                        selectedTabId = v.getId(); //Update selected tab
                        endCargobookButton.setEnabled(true);
                        addProductButton.setEnabled(true);
                        loadingRequestButton.setEnabled(true);
                        deleteRowButton.setEnabled(true);
                        updateTable(v.getId());

                        // Any weighing listener is stopped before the tab switch. Listening
                        // restarts only when the newly selected tab has a started travel, so at
                        // most one tab listens at a time.
                        stopListeningWeighings();
                        if(travelStarted.containsKey(tab.getId()) && travelStarted.get(tab.getId()))
                        {
                            listenForWeighings();
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            });
            customerTabs.add(tab);
            table.addView(tab);
        }
        c.close();
    }

    /**
     * Maps a unit code to its index: "tn" -> 0, "kg" -> 1, "m3" -> 2. Any other code also returns
     * 0, the same as "tn". A null unit throws, because switch on a String dereferences it.
     */
    public int unitToInt(String unit)
    {
        switch (unit)
        {
            case "tn":
                return 0;
            case "kg":
                return 1;
            case "m3":
                return 2;
            default:
                return 0;
        }
    }

    /**
     * Sends a copy of saved cargobook tabId to the server and stores that copy as a new open row
     * for this car. It then adds and selects a tab for the new row. The row tabId must exist.
     * hasOrder decides whether the copy keeps the order id.
     */
    private void saveCargobook(int tabId, boolean hasOrder)
    {
        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_cargobooks WHERE id=?", new String[]{String.valueOf(tabId)});

        ApeCargobook cb = new ApeCargobook(AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);

        c.moveToFirst();

        if (hasOrder)
            cb.orderId = c.getString(c.getColumnIndex("order_id"));
        else // no order is represented by "0"
            cb.orderId = "0";

        cb.customerId = String.valueOf(c.getInt(c.getColumnIndex("customer_id")));
        // The copy starts with no cargo on either axle.
        cb.cargoAmountFront = 0.0;
        cb.cargoAmountRear = 0.0;
        cb.tyonumeroId = c.getString(c.getColumnIndex("worksite_id"));
        cb.materiaaliId = c.getInt(c.getColumnIndex("mass_id"));
        cb.materiaaliNimi = c.getString(c.getColumnIndex("mass_name"));
        cb.cargomassType = c.getString(c.getColumnIndex("mass_unit"));
        cb.kuormakirja = 1;
        cb.comment = c.getString(c.getColumnIndex("comment"));
        cb.monttuId = c.getString(c.getColumnIndex("monttu_id"));

        // bindString() rejects null, so a missing driver comment becomes "" before it is bound at
        // parameter 12.
        if(c.getString(c.getColumnIndex("comment_driver")) != null)
            cb.commentDriver = c.getString(c.getColumnIndex("comment_driver"));
        else
            cb.commentDriver = "";

        log.info("Saving cargobook"
                + " - customerId: "  + cb.customerId
                + ", worksiteId: " + cb.tyonumeroId
                + ", massId: " + cb.materiaaliId
        );

        AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(cb);

        SQLiteStatement insertKPNCB = AppGlobals.Database(getApplicationContext()).getDatabase().compileStatement("INSERT INTO kpn_saved_cargobooks(order_id, customer_id, customer_name, worksite_id, worksite_name, mass_id, mass_name, comment, cargobook_id, mass_unit, monttu_id, comment_driver, car_reg, state)" +
                                        "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        insertKPNCB.bindString(1, cb.orderId);
        insertKPNCB.bindString(2, cb.customerId);
        insertKPNCB.bindString(3, c.getString(c.getColumnIndex("customer_name")));
        insertKPNCB.bindString(4, cb.tyonumeroId);
        insertKPNCB.bindString(5, c.getString(c.getColumnIndex("worksite_name")));
        insertKPNCB.bindLong(6, cb.materiaaliId);
        insertKPNCB.bindString(7, cb.materiaaliNimi);
        insertKPNCB.bindString(8, cb.comment);
        insertKPNCB.bindString(9, cb.cargobookId);
        insertKPNCB.bindString(10, cb.cargomassType);
        insertKPNCB.bindString(11, cb.monttuId);
        insertKPNCB.bindString(12, cb.commentDriver);
        insertKPNCB.bindString(13, AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
        // State 0 makes the copied row appear in updateCustomerTabs(), which lists only state 0
        // rows.
        insertKPNCB.bindLong(14, 0);

        insertKPNCB.execute();

        // The highest id for this car is taken to be the row inserted just above. This only holds
        // while ids grow and no other insert for the same car happens in between.
        Cursor latestCargobookQuery = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT id FROM kpn_saved_cargobooks WHERE car_reg=? ORDER BY id DESC LIMIT 1", new String[]{AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber});
        latestCargobookQuery.moveToFirst();
        int latestCargoBook = latestCargobookQuery.getInt(latestCargobookQuery.getColumnIndex("id"));
        latestCargobookQuery.close();

        apeCargobook = cb;
        log.info(cb.toXml());

        if(latestCargoBook != 0)
        {
            Cursor latestCB = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT wo.rowCustomerName, ksc.* FROM kpn_saved_cargobooks ksc LEFT JOIN orderRow wo ON wo.rowOrderId=ksc.order_id  WHERE id=" + latestCargoBook, null);
            latestCB.moveToFirst();

            final Button newTab = new Button(this);
            newTab.setBackgroundResource(R.drawable.dyn_listview_group);
            newTab.setText(latestCB.getString(latestCB.getColumnIndex("rowCustomerName")));
            newTab.setId(latestCB.getInt(latestCB.getColumnIndex("id")));
            latestCB.close();

            newTab.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {
                    try {
                        selectedTabId = v.getId(); //Update selected tab
                        endCargobookButton.setEnabled(true);
                        addProductButton.setEnabled(true);
                        loadingRequestButton.setEnabled(true);
                        deleteRowButton.setEnabled(true);
                        updateTable(v.getId());
                    } catch (Exception ignored) {
                    }
                }
            });

            customerTabs.add(newTab);
            table.addView(newTab);
            // Clicking the new tab selects it, enables the row buttons and loads its table, just
            // as a user click would.
            newTab.performClick();
        }
    }

    private void updateLoadedProductsTable(TableLayout table)
    {
        table.removeAllViews();
        TableRow product;
        TextView title;
        TextView monttu;
        TextView amount;
        TextView unit;

        // Precondition: loadedProductsMap must hold an entry for selectedTabId, or get() returns
        // null and the loop throws. Rows whose delivered amount is zero, negative or NaN are
        // skipped, because !(x > 0.0) is also true for NaN.
        for (int i = 0; i < loadedProductsMap.get(selectedTabId).size(); i++)
        {
            // only products with a delivered amount are listed
            if(!(loadedProductsMap.get(selectedTabId).get(i).getOrderDeliveryAmount() > 0.0))
                continue;

            product = (TableRow) View.inflate(this, R.layout.row_new_order_product, null);
            title = (TextView) product.findViewById(R.id.row_new_order_product_product);
            monttu = (TextView) product.findViewById(R.id.row_new_order_product_monttu);
            monttu.setVisibility(View.GONE);
            amount = (TextView) product.findViewById(R.id.row_new_order_product_amount);
            unit = (TextView) product.findViewById(R.id.row_new_order_product_unit);

            String product_name = loadedProductsMap.get(selectedTabId).get(i).getOrderProduct() + " " + loadedProductsMap.get(selectedTabId).get(i).getOrderProductName().trim();

            // The first matching pile name is appended in parentheses. For example product "12"
            // named "Sora" on pile "Kasa1" shows as "12 Sora (Kasa1)". With no match the name
            // stays as is.
            Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{loadedProductsMap.get(selectedTabId).get(i).getOrderPileId()});

            String montuName = "";
            if(c.moveToFirst() && c.getCount()>0)
                montuName = c.getString(0).trim();

            c.close();
            if(!montuName.isEmpty())
                product_name += " (" + montuName + ")";

            title.setText(product_name);
            amount.setText(String.valueOf(loadedProductsMap.get(selectedTabId).get(i).getOrderDeliveryAmount()));
            unit.setText(loadedProductsMap.get(selectedTabId).get(i).getOrderUnit());
            table.addView(product);
        }
    }

    private void updateLatestTravelsUnloadedProducts(TableLayout table, String rowId)
    {
        Log.wtf("amounttest", "updateLatestTravelsUnloadedProducts");
        table.removeAllViews();
        TableRow product;
        TextView title;
        TextView monttu;
        TextView amount;
        TextView unit;
        // Ordered by id, so travels are listed in the order they were stored. Only the front
        // values of each travel are shown.
        Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE row_id=? ORDER BY id", new String[]{rowId});
        for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
        {
            product = (TableRow) View.inflate(this, R.layout.row_new_order_product, null);
            title = (TextView) product.findViewById(R.id.row_new_order_product_product);
            monttu = (TextView) product.findViewById(R.id.row_new_order_product_monttu);
            monttu.setVisibility(View.GONE);
            amount = (TextView) product.findViewById(R.id.row_new_order_product_amount);
            unit = (TextView) product.findViewById(R.id.row_new_order_product_unit);

            String product_name = String.format("%s %s", c.getString(c.getColumnIndex("product_front")).trim(), c.getString(c.getColumnIndex("product_name_front")).trim());

            String montuid = c.getString(c.getColumnIndex("product_monttu_id"));
            String montuName = OrderProduct.getMonttuName(getApplicationContext(), montuid);

            if(montuName.isEmpty() == false)
                product_name += " (" + montuName + ")";

            title.setText(product_name);

            amount.setText(c.getString(c.getColumnIndex("amount_front")));
            unit.setText(c.getString(c.getColumnIndex("travels_mass_type")));
            table.addView(product);
        }
        c.close();
    }

    @Override
    protected void getOrdersHandler()
    {
        // The handler's results are applied to views through runOnUiThread.
        AppGlobals.Comm(getApplicationContext()).setGetWesternOrderHandler(new IApeCommHandler()
        {
            @Override
            public void handleGetWesternOrders(String result)
            {
                try
                {
                    Document doc = AppGlobals.AFS(getApplicationContext()).readXmlDocument(result);
                    OrderManager orders = new OrderManager(KPNCargobooksActivity2.this);
                    final OrderRow[] list = orders.createFromXML(doc);

                    int newOrdersCount = 0;

                    for(int i = 0; i < list.length; i++)
                    {
                        final OrderRow orderRow = list[i];

                        Cursor orderQuery = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM orderRow WHERE rowOrderId=?", new String[]{String.valueOf(orderRow.getRoworderid())});
                        // returns true if order exists, false if new order
                        final boolean recyclingDriver = orderQuery.moveToFirst();
                        orderQuery.close();
                        // Every order in the message is counted, whether or not it was already
                        // stored, and the count picks the singular or plural mailbox text below.
                        newOrdersCount++;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                showOrderAccept(orderRow, recyclingDriver);

                                // Fields and products are refreshed only when the incoming order
                                // is the one open in this activity. apeCargobook must be non-null
                                // by then.
                                if (orderId == orderRow.getRoworderid())
                                {
                                    products = OrderProduct.loadFromDB(String.valueOf(orderId), getApplicationContext());
                                    apeCargobook.customerId = String.valueOf(orderRow.getRowcustomer());
                                    customerText.setText(orderRow.getRowcustomername());
                                    customerText.setTag(orderRow.getRowcustomer());
                                    apeCargobook.tyonumeroId = orderRow.getRowworksiteid();
                                    apeCargobook.tyomaaNimi = orderRow.getRowworksitename();
                                    worksiteText.setText(orderRow.getRowworksitename());
                                    worksiteText.setTag(orderRow.getRowworksiteid());

                                    Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT rowOrderKey FROM orderRow WHERE rowOrderId=?", new String[]{String.valueOf(orderId)});
                                    if (c.moveToFirst()) {
                                        order = OrderRow.loadFromDB(String.valueOf(orderId), c.getString(c.getColumnIndex("rowOrderKey")), getApplicationContext());
                                        Log.wtf("ordertest", "order: " + order.toString());
                                    }
                                    c.close();
                                }
                            }
                        });
                    }
                        // One order gets the singular message text, more than one the plural.
                        // Nothing is posted when the message held no orders.
                        if (newOrdersCount > 0) {
                            if (newOrdersCount == 1)
                                AppGlobals.Mailbox.createMessage("1 uusi tilaus lis\u00e4tty.", false, "APE", new Date(), "0001", false, false, "", KPNCargobooksActivity2.this);
                            else
                                AppGlobals.Mailbox.createMessage(newOrdersCount + " uutta tilausta lis\u00e4tty.", false, "APE", new Date(), "0001", false, false, "", KPNCargobooksActivity2.this);
                        }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        AppGlobals.Comm(getApplicationContext()).setProductInsertHandler(new IApeCommHandler() {
            @Override
            public void handleProductInsert(String result)
            {
                try
                {
                    // pause this handler while an order accept is still in process
                    while(isInAcceptProcess())
                        Thread.sleep(1000);
                }
                catch(InterruptedException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    Document doc = AppGlobals.AFS(getApplicationContext()).readXmlDocument(result);
                    ProductInsert inserts = new ProductInsert(KPNCargobooksActivity2.this);
                    ArrayList<OrderProduct> list = inserts.createFromXML(doc);
                    final ArrayList<OrderProduct> listInserted = inserts.saveProductsToDB(list);

                    // An empty result means saveProductsToDB stored nothing, so only a log line is
                    // written and no dialog is shown.
                    if (listInserted.isEmpty())
                    {
                        log.info("Nothing has been added to order for product_row : " + list.toString());
                    }
                    else
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showProductInsert(listInserted);

                                // The first parsed product's order id stands for the whole
                                // message, so all products in one insert are taken to belong to
                                // one order.
                                if (orderId == list.get(0).getOrderId())
                                {
                                    products = OrderProduct.loadFromDB(String.valueOf(orderId), getApplicationContext());
                                }
                            }
                        });
                    }

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The base handler runs after local processing, even when parsing or saving
                // failed.
                super.handleProductInsert(result);
            }
        });
    }

}
