/*
 * Collects a new order on one screen and stores and sends it, either from scratch or re-entered
 * from an OrderRow passed as the "order" extra, and optionally as part of an order list. The
 * customer is picked from a list or typed by hand. A typed name switches the customer tag to the
 * manual marker, and a picked customer fills the billing and delivery addresses. Tapping the
 * products table opens a dialog where the user picks a product type, a pile and a product, an
 * amount and a unit; each accepted product is appended to orderProducts and shown as a table row.
 * Saving validates the form and writes product rows, an order row, a saved cargobook and an
 * optional list entry to SQLite under one time-based id. It then sends the cargobook and the order
 * through AppGlobals.Comm and finishes the activity.
 */
package fi.dallatra.ape.order;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.KPNCargobooksActivity2;
import fi.dallatra.ape.models.Customer;
import fi.dallatra.ape.models.Product;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Builds on SQLiteSelectBaseActivity. Its bind methods are given a TextView selector and, in most
 * calls here, an ISQLiteSelectionListener that receives the picked id and name.
 */
public class NewOrderActivity extends SQLiteSelectBaseActivity {
    /**
     * Customer id that marks a typed-in customer. The watcher and onCreate use the integer
     * 99999999 as the tag, while checkAndSaveOrder compares String.valueOf(tag) with this string,
     * so both forms must stay equal.
     */
    public static final String CUSTOMER_MANUAL = "99999999";
    /**
     * Last value returned by Product.bindProductSelectionLogic in any add-product dialog; it
     * starts at -1. It is stored in each new OrderProduct, and when it is 0 the OK button also
     * requires a pile.
     */
    private int ajotuote = -1;
    /**
     * While false, the manual-customer watcher ignores text changes. This lets the customer-list
     * listener empty the manual field without the watcher rewriting spCustomer's text and tag.
     */
    private boolean updateTW = true;
    /**
     * Selector views. The text shows the chosen name and the tag holds the id. A null customer tag
     * means no customer. A null worksite tag means no worksite and is saved as 0.
     */
    private TextView spCustomer, spWorksite;
    private EditText commentEdit , customerManual,ordererContact,referenceEdit,deliveryAddressEdit,deliveryAddressEdit2,billingAddressEdit,billingAddressEdit2,billingPhone;
    private TableLayout products;
    private TableRow deliveryAddressRow,deliveryAddressRow2,billingAddressRow,billingAddressRow2,billingPhoneRow;
    /**
     * Order passed in for re-entry, or null for a fresh order. On save it is created or refilled,
     * then inserted and sent.
     */
    private OrderRow orderRow;
    /**
     * Products in the order they were added, one table row each. When an order is re-entered, this
     * is the list returned by that order.
     */
    private ArrayList<OrderProduct> orderProducts;
    /**
     * Order list to add the saved order to. When empty, no order_lists_orders row is written and 0
     * is sent as the position in the list.
     */
    private String listId = "", listName = "";

    private Logger log;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_order);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Used by this class only to log the finished order after saving.
        log = Logger.getLogger("NewOrder");
        // An order extra means re-entry. Its fields are copied into the form further down, after
        // the listeners are attached.
        if(getIntent().getSerializableExtra("order") != null){
            orderRow = (OrderRow) getIntent().getSerializableExtra("order");
            Log.wtf("testiii","setting values from orderid: " + orderRow.getRoworderid());
        }
        // A list id turns this into an order for that list and shows the list name in the title.
        if(getIntent().getStringExtra("listId") != null){
            listId =  getIntent().getStringExtra("listId");
            listName = getIntent().getStringExtra("listName");
            setTitle(getString(R.string.new_order_to_list, listName));
        }
        spCustomer = (TextView) findViewById(R.id.new_order_customer);
        spWorksite = (TextView) findViewById(R.id.new_order_worksite);
        products = (TableLayout) findViewById(R.id.new_order_products_table);
        referenceEdit = (EditText) findViewById(R.id.new_order_reference);
        commentEdit = (EditText) findViewById(R.id.new_order_comment);
        orderProducts = new ArrayList<>();
        customerManual = (EditText) findViewById(R.id.new_order_customer_manual);
        deliveryAddressRow = (TableRow) findViewById(R.id.new_order_destination_address_row);
        deliveryAddressRow2 = (TableRow) findViewById(R.id.new_order_destination_address_row2);
        billingAddressRow = (TableRow) findViewById(R.id.new_order_billing_address_row);
        billingAddressRow2 = (TableRow) findViewById(R.id.new_order_billing_address_row_2);
        billingPhoneRow = (TableRow) findViewById(R.id.new_order_billing_phone_row);
        deliveryAddressEdit = (EditText) findViewById(R.id.new_order_destination_address);
        deliveryAddressEdit2 = (EditText) findViewById(R.id.new_order_destination_address2);
        billingAddressEdit = (EditText) findViewById(R.id.new_order_billing_address);
        billingAddressEdit2 = (EditText) findViewById(R.id.new_order_billing_address_2);
        billingPhone = (EditText) findViewById(R.id.new_order_billing_phone);
        ordererContact = (EditText) findViewById(R.id.new_order_orderer_contact);

        // Turns typing in the manual customer field into a customer choice. The text is mirrored
        // into spCustomer, and the tag moves between the manual marker and null.
        customerManual.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skipped while the customer-list listener empties this field.
                if (updateTW) {
                    // Mirrors the field, so emptying it also empties the shown customer name.
                    spCustomer.setText(s.toString());
                    if(s.length() > 0){
                        // Switching from a selected customer to a manual one clears the customer's addresses
                        if(spCustomer.getTag() == null || spCustomer.getTag().equals(99999999)){
                        }else{
                            billingAddressEdit.setText("");
                            billingAddressEdit2.setText("");
                            deliveryAddressEdit.setText("");
                            deliveryAddressEdit2.setText("");
                            billingPhone.setText("");
                        }
                        // Any non-empty text makes a manual customer and drops the worksite. The
                        // worksite list is rebound with the key "noCustomersToSelect" instead of a
                        // customer id. For example, typing "A" after picking customer 1234 leaves
                        // tag 99999999, empty addresses and no worksite.
                        spCustomer.setTag(99999999);
                        spWorksite.setTag(null);
                        spWorksite.setText("");
                        bindWorksiteListView(spWorksite,"noCustomersToSelect");
                    }else{
                        // When the field is emptied, addresses are kept if the customer was
                        // already manual or unset, and cleared if a listed customer was still
                        // tagged. The tag then becomes null, so saving refuses the order until a
                        // customer is given again.
                        if(spCustomer.getTag() == null || spCustomer.getTag().equals(99999999)){

                        }else{
                            billingAddressEdit.setText("");
                            billingAddressEdit2.setText("");
                            deliveryAddressEdit.setText("");
                            deliveryAddressEdit2.setText("");
                            billingPhone.setText("");
                        }
                        spCustomer.setTag(null);

                    }
                }
            }
        });

        // The selectors are bound before the passed order is copied in. The watcher already exists
        // at that point, so the setText calls below run it.
        populateSelectionLists();

        if(orderRow != null){
            orderProducts = orderRow.getRowProducts();
            Log.wtf("testiii","products: " + orderProducts.toString());
            // A manual customer is restored through the manual field, so the watcher sets the
            // marker tag and mirrors the name. A listed customer gets its name, id tag and
            // worksite list set directly.
            if(orderRow.getRowcustomer() == 99999999) {
                customerManual.setText(orderRow.getRowcustomername());
            }else{
                spCustomer.setText(orderRow.getRowcustomername());
                spCustomer.setTag(orderRow.getRowcustomer());
                bindWorksiteListView(spWorksite,String.valueOf(spCustomer.getTag()));
            }
            // The worksite is set after the customer because the watcher clears it. The id "0" is
            // what a save without a worksite stores, so here it is shown as no worksite.
            if(!"0".equals(orderRow.getRowworksiteid())){
                spWorksite.setText(orderRow.getRowworksitename());
                spWorksite.setTag(orderRow.getRowworksiteid());
            }else{
                spWorksite.setText("");
                spWorksite.setTag(null);
            }
            // Null fields are skipped, so those views keep their current text.
            if(orderRow.getRoworderer() != null){
                ordererContact.setText(orderRow.getRoworderer());
            }
            if(orderRow.getRowdeliveryaddress() != null){
                deliveryAddressEdit.setText(orderRow.getRowdeliveryaddress());
            }
            if(orderRow.getRowdeliveryaddress2() != null){
                deliveryAddressEdit2.setText(orderRow.getRowdeliveryaddress2());
            }
            if(orderRow.getRowbillingaddress() != null){
                billingAddressEdit.setText(orderRow.getRowbillingaddress());
            }
            if(orderRow.getRowbillingaddress2() != null){
                billingAddressEdit2.setText(orderRow.getRowbillingaddress2());
            }
            if(orderRow.getRowphonenumber() != null){
                billingPhone.setText(orderRow.getRowphonenumber());
            }
            if(orderRow.getRowreferencenumber() != null){
                referenceEdit.setText(orderRow.getRowreferencenumber());
            }
            // Rebuilds one display row per existing product. The rows only show values; the data
            // itself stays in orderProducts.
            for (int i = 0; i < orderProducts.size(); i++) {
                final TableRow row = (TableRow) View.inflate(this, R.layout.row_new_order_product, null);
                TextView productTextView = (TextView) row.findViewById(R.id.row_new_order_product_product);
                TextView pileTextView = (TextView) row.findViewById(R.id.row_new_order_product_monttu);
                TextView amountTextView = (TextView) row.findViewById(R.id.row_new_order_product_amount);
                TextView unitTextView = (TextView) row.findViewById(R.id.row_new_order_product_unit);

                // Looks up the pile name by the product's pile id. When no pile matches, for
                // example the empty id of a product chosen without a pile, the pile column stays
                // blank.
                Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{orderProducts.get(i).getOrderPileId()});
                String pileName = "";
                if (c.moveToFirst() && c.getCount() > 0) {
                    pileName = c.getString(0);
                }
                c.close();
                productTextView.setText(orderProducts.get(i).getOrderProductName());
                pileTextView.setText(pileName);
                amountTextView.setText(String.valueOf(orderProducts.get(i).getOrderAmount()));
                unitTextView.setText(orderProducts.get(i).getOrderUnit());
                products.addView(row);
            }
        }
    }


    /**
     * Attaches the customer selector and the tap handler of the products table. onCreate calls it
     * once, before any passed order is copied in.
     */
    protected void populateSelectionLists() {
        bindCustomerListView(spCustomer, new ISQLiteSelectionListener() {
            @Override
            public void itemSelected(TextView textView, String ItemId, String ItemName) {
                // Empties the manual field with the watcher turned off, so the watcher does not
                // overwrite spCustomer's text and tag for the picked customer.
                updateTW = false;
                customerManual.setText("");
                updateTW = true;
                spWorksite.setTag(null);
                spWorksite.setText("");
                // A new customer resets the worksite and rebinds its list to that customer's id.
                bindWorksiteListView(spWorksite, ItemId);
                // ItemId is parsed as an int. The loaded customer's address pair fills both the
                // billing and the delivery fields.
                final Customer customer = Customer.loadFromDB2(getApplicationContext(),Integer.parseInt(ItemId));
                if(customer != null) {
                    billingAddressEdit.setText(customer.getAddress());
                    billingAddressEdit2.setText(customer.getAddress2());
                    deliveryAddressEdit.setText(customer.getAddress());
                    deliveryAddressEdit2.setText(customer.getAddress2());
                    billingPhone.setText("");
                    // Keeps only the digits of the phone number. For example, "(012) 345-67"
                    // becomes "01234567".
                    billingPhone.setText(customer.getPhoneNumber().replaceAll("[^0-9]", ""));
                }

            }
        });

        // Each tap builds a fresh add-product dialog. Its views and listeners live only as long as
        // that dialog.
        products.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                final Dialog dialog = new Dialog(NewOrderActivity.this);
                dialog.setContentView(R.layout.dialog_new_order_product);
                // The dialog is not cancelable, so only the cancel button or a successful OK
                // closes it.
                dialog.setCancelable(false);
                dialog.setTitle(getString(R.string.add_product));
                ApeUtil.setDialogSizeByScreen(getApplicationContext(), dialog,true);

                final TextView spMonttu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_monttu);
                final TableRow monttuRow = (TableRow) dialog.findViewById(R.id.dialog_new_order_monttu_row);
                final TextView spLaatu = (TextView) dialog.findViewById(R.id.dialog_new_order_product_product);
                final TextView spProductType = (TextView) dialog.findViewById(R.id.dialog_new_order_product_type);
                Button cancelButton = (Button) dialog.findViewById(R.id.dialog_new_order_product_cancel);
                Button okButton = (Button) dialog.findViewById(R.id.dialog_new_order_product_ok);
                final EditText amountEdit = (EditText) dialog.findViewById(R.id.dialog_new_order_product_amount);
                final TextView unitTextView = (TextView) dialog.findViewById(R.id.dialog_new_order_product_laatu_unit);
                final Spinner aPriceUnitSpinner = (Spinner) dialog.findViewById(R.id.dialog_new_order_product_laatu_spinner);
                final EditText aPriceEdit = (EditText) dialog.findViewById(R.id.dialog_new_order_product_aprice);

                spMonttu.setText("");
                spMonttu.setTag(null);
                spLaatu.setText("");
                spLaatu.setTag(null);
                amountEdit.setText("");
                unitTextView.setText("");
                aPriceEdit.setText("");

                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.cancel();
                    }
                });
                // Picking a product type stores its name and id in app preferences. The restore
                // block after dialog.show() reads them the next time a dialog opens.
                bindProductTypeView(spProductType, new ISQLiteSelectionListener() {
                    @Override
                    public void itemSelected(TextView textView, String itemId, String itemName) {
                        AppGlobals.appPrefs.edit().putString("selectedProductTypeName",itemName).apply();
                        AppGlobals.appPrefs.edit().putInt("selectedProductTypeId",Integer.parseInt(itemId)).apply();
                        // Type id 1 is the only type that shows the pile row, and it offers two
                        // routes. The user either picks a pile and then one of its products, or
                        // picks any product and then a pile from the list bound to that product.
                        if (Integer.parseInt(itemId) == 1) {
                            monttuRow.setVisibility(View.VISIBLE);
                            bindMontutListViewAll(spMonttu, new ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView textView, String ItemId, String ItemName) {
                                    // A new pile invalidates the chosen product and its unit.
                                    spLaatu.setTag(null);
                                    spLaatu.setText("");
                                    unitTextView.setText("");
                                    bindLaatuListView(spLaatu, ItemId, new ISQLiteSelectionListener() {
                                        @Override
                                        public void itemSelected(TextView textView, String itemId, String itemName) {
                                            ajotuote = Product.bindProductSelectionLogic(NewOrderActivity.this,itemId,unitTextView,aPriceUnitSpinner);
                                        }
                                    });
                                }
                            });
                            bindLaatuListViewAll(spLaatu, new ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView textView, String itemId, String itemName) {
                                    // A new product clears the pile, so the user picks again from
                                    // the piles bound for that product.
                                    spMonttu.setTag(null);
                                    spMonttu.setText("");
                                    Log.d("testiii", "selected: " + itemId);
                                    bindMontutListView(spMonttu, itemId);
                                    ajotuote = Product.bindProductSelectionLogic(NewOrderActivity.this,itemId,unitTextView,aPriceUnitSpinner);
                                }
                            });
                        } else {
                            // Other types hide the pile row and list the products of the chosen
                            // group, so the pile tag stays null.
                            monttuRow.setVisibility(View.GONE);
                            bindLaatuListViewByGroup(spLaatu, itemId, new ISQLiteSelectionListener() {
                                @Override
                                public void itemSelected(TextView textView, String itemId, String itemName) {
                                    ajotuote = Product.bindProductSelectionLogic(NewOrderActivity.this, itemId, unitTextView, aPriceUnitSpinner);
                                }
                            });
                        }
                        // Both selections are cleared after rebinding, so nothing chosen under the
                        // previous type carries over to the new one.
                        spMonttu.setTag(null);
                        spMonttu.setText("");
                        spLaatu.setTag(null);
                        spLaatu.setText("");
                    }
                });
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // OK validates the choices, builds one OrderProduct and appends it unless
                        // it is already in the list.
                        boolean wasteSpinnerUsed = false;
                        // A product is always required; a pile is required only when ajotuote is
                        // 0. For example, a product with a null pile passes when ajotuote is 5 but
                        // is rejected with a toast when it is 0.
                        if((spMonttu.getTag() == null && ajotuote == 0)||spLaatu.getTag() == null){
                            Toast.makeText(NewOrderActivity.this,"Aseta tarvittavat tiedot!",Toast.LENGTH_SHORT).show();
                        }else {
                            // A product that has a row in waste_products counts as a waste
                            // product. This selects the waste unit list and is stored as a flag in
                            // the OrderProduct.
                            Cursor cWaste = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM waste_products WHERE product_id=?", new String[]{String.valueOf(spLaatu.getTag())});
                            if (cWaste.getCount() > 0) {
                                wasteSpinnerUsed = true;
                            }
                            cWaste.close();
                            // For a waste product with the unit spinner shown, position 0 counts
                            // as no unit chosen.
                            if (wasteSpinnerUsed && aPriceUnitSpinner.getVisibility() == View.VISIBLE && aPriceUnitSpinner.getSelectedItemPosition() == 0) {
                                Toast.makeText(NewOrderActivity.this, "Aseta jätetuotteen yksikkö!", Toast.LENGTH_SHORT).show();
                            } else {
                                // The unit comes from the spinner position in the waste or normal
                                // unit list when the spinner is visible, otherwise from the unit
                                // label. A blank amount falls back to the field's hint; for
                                // example, empty text with hint "1" gives 1.0. The pile id is ""
                                // when no pile was chosen, and the typed a-price text goes last.
                                final OrderProduct product = new OrderProduct(
                                        "",
                                        0,
                                        1,
                                        "K",
                                        Integer.valueOf(String.valueOf(spLaatu.getTag())),
                                        ajotuote,
                                        aPriceUnitSpinner.getVisibility() == View.VISIBLE ? (wasteSpinnerUsed ? KPNCargobooksActivity2.PRODUCT_UNITS_WASTE.get(aPriceUnitSpinner.getSelectedItemPosition()) : KPNCargobooksActivity2.PRODUCT_UNITS.get(aPriceUnitSpinner.getSelectedItemPosition())) : unitTextView.getText().toString(),
                                        amountEdit.getText().toString().trim().isEmpty() ? Double.parseDouble(amountEdit.getHint().toString()) : Double.parseDouble(amountEdit.getText().toString()),
                                        0d,
                                        spMonttu.getTag() == null ? "" : String.valueOf(spMonttu.getTag()),
                                        new Date(),
                                        new Date(),
                                        "A",
                                        spLaatu.getText().toString(),
                                        "",
                                        "",
                                        new Date(),
                                        0.0d,
                                        0,
                                        "",
                                        0d,
                                        wasteSpinnerUsed,"","",aPriceEdit.getText().toString());
                                // For a duplicate, a notice appears and the dialog stays open with
                                // its selections.
                                if (!product.alreadyAdded(orderProducts)) {
                                    orderProducts.add(product);

                                    // The row is added only after the product joins orderProducts,
                                    // so table rows and list entries stay in the same order.
                                    final TableRow row = (TableRow) View.inflate(NewOrderActivity.this, R.layout.row_new_order_product, null);
                                    TextView productTextView = (TextView) row.findViewById(R.id.row_new_order_product_product);
                                    TextView pileTextView = (TextView) row.findViewById(R.id.row_new_order_product_monttu);
                                    TextView amountTextView = (TextView) row.findViewById(R.id.row_new_order_product_amount);
                                    TextView unitTextView = (TextView) row.findViewById(R.id.row_new_order_product_unit);

                                    Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT KasaNimi FROM montut WHERE KasaTunnus2=?", new String[]{product.getOrderPileId()});
                                    String pileName = "";
                                    if (c.moveToFirst() && c.getCount() > 0) {
                                        pileName = c.getString(0);
                                    }
                                    c.close();
                                    productTextView.setText(product.getOrderProductName());
                                    pileTextView.setText(pileName);
                                    amountTextView.setText(String.valueOf(product.getOrderAmount()));
                                    unitTextView.setText(product.getOrderUnit());
                                    products.addView(row);


                                    // The dialog closes only after a product was actually added.
                                    dialog.dismiss();
                                } else {
                                    ApeAndroid.showDialogOk("Tuotetta ei lisätty","Tuote on jo aiemmin lisätty tilaukseen!",NewOrderActivity.this);
                                }
                            }
                        }
                    }
                });
                // The dialog is shown first; then the last used product type is restored into it.
                dialog.show();
                // Restore the previously selected product type
                if(!AppGlobals.appPrefs.getString("selectedProductTypeName","").isEmpty() && AppGlobals.appPrefs.getInt("selectedProductTypeId",0)>0){
                    // The stored id must still exist in rape_product_group with a non-empty name,
                    // otherwise the type stays unset. The text shown is the stored name, not the
                    // name just read from the database.
                    Cursor c = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT id, name FROM rape_product_group WHERE id=?",new String[]{String.valueOf(AppGlobals.appPrefs.getInt("selectedProductTypeId",0))});
                    if(c.moveToFirst() && c.getCount()>0){
                        if(!c.getString(c.getColumnIndex("name")).isEmpty()){
                            spProductType.setText(AppGlobals.appPrefs.getString("selectedProductTypeName",""));
                            spProductType.setTag(AppGlobals.appPrefs.getInt("selectedProductTypeId",0));
                            // Repeats the type listener's binding for the restored id, including
                            // the two pile and product routes for type 1.
                            if (AppGlobals.appPrefs.getInt("selectedProductTypeId",0) == 1) {
                                monttuRow.setVisibility(View.VISIBLE);
                                bindMontutListViewAll(spMonttu, new ISQLiteSelectionListener() {
                                    @Override
                                    public void itemSelected(TextView textView, String ItemId, String ItemName) {
                                        spLaatu.setTag(null);
                                        spLaatu.setText("");
                                        unitTextView.setText("");
                                        bindLaatuListView(spLaatu, ItemId, new ISQLiteSelectionListener() {
                                            @Override
                                            public void itemSelected(TextView textView, String itemId, String itemName) {
                                                ajotuote = Product.bindProductSelectionLogic(NewOrderActivity.this,itemId,unitTextView,aPriceUnitSpinner);
                                            }
                                        });
                                    }
                                });
                                bindLaatuListViewAll(spLaatu, new ISQLiteSelectionListener() {
                                    @Override
                                    public void itemSelected(TextView textView, String itemId, String itemName) {
                                        spMonttu.setTag(null);
                                        spMonttu.setText("");
                                        Log.d("testiii", "selected: " + itemId);
                                        bindMontutListView(spMonttu, itemId);
                                        ajotuote = Product.bindProductSelectionLogic(NewOrderActivity.this,itemId,unitTextView,aPriceUnitSpinner);
                                    }
                                });
                            } else {
                                monttuRow.setVisibility(View.GONE);
                                bindLaatuListViewByGroup(spLaatu, String.valueOf(AppGlobals.appPrefs.getInt("selectedProductTypeId",0)), new ISQLiteSelectionListener() {
                                    @Override
                                    public void itemSelected(TextView textView, String itemId, String itemName) {
                                        ajotuote = Product.bindProductSelectionLogic(NewOrderActivity.this,itemId,unitTextView,aPriceUnitSpinner);
                                    }
                                });
                            }
                            spMonttu.setTag(null);
                            spMonttu.setText("");
                            spLaatu.setTag(null);
                            spLaatu.setText("");
                        }
                    }
                    // The cursor is closed whether or not a matching row was found.
                    c.close();
                }

            }
        });
    }

    /**
     * Finishes without writing or sending anything.
     */
    public void cancel(View view) {
        finish();
    }

    /**
     * Writes in a fixed order: product rows, order row, saved cargobook and list entry, then sends
     * and closes. Nothing is written unless a customer tag is set and at least one product was
     * added.
     */
    public void checkAndSaveOrder(View view) {

        if (spCustomer.getTag() != null && orderProducts != null && orderProducts.size() != 0) {
            boolean containsWasteProduct = false;
            // A manual customer needs an orderer and both lines of the delivery and billing
            // addresses. A phone number is needed only when some product is a waste product, and
            // that same flag picks which toast message is shown.
            if(String.valueOf(spCustomer.getTag()).equals(CUSTOMER_MANUAL)){
                for(int i = 0; i< orderProducts.size(); i++){
                    if(orderProducts.get(i).isWasteProduct()){
                        containsWasteProduct = true;
                        break;
                    }
                }
                if(ordererContact.getText().toString().trim().isEmpty()||deliveryAddressEdit.getText().toString().trim().isEmpty() || deliveryAddressEdit2.getText().toString().trim().isEmpty()|| billingAddressEdit.getText().toString().trim().isEmpty()|| billingAddressEdit2.getText().toString().trim().isEmpty() || (containsWasteProduct && billingPhone.getText().toString().trim().isEmpty())){
                    Toast.makeText(this,getString(containsWasteProduct?R.string.fill_all_manual_customer_info:R.string.fill_all_manual_customer_info_no_phone),Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // No worksite becomes tag 0 with text "-", stored as worksite id "0", which onCreate
            // shows as no worksite on re-entry.
            if (spWorksite.getTag() == null) {
                spWorksite.setTag(0);
                spWorksite.setText("-");
            }
            // Seconds since the epoch, cast to int. For example, 1,700,000,000,999 ms gives
            // 1700000000. This one id ties the product rows, order row, cargobook and list entry
            // together.
            int orderId = (int) (System.currentTimeMillis() / 1000);
            // Products are written first, all under the new id. Rows are numbered 1..n in the order
            // in which products were added, the same here and in what is sent.
            for (int j = 0; j < orderProducts.size(); j++) {
                //Lisataan products DB
                orderProducts.get(j).setOrderId(orderId);
                orderProducts.get(j).setOrderRowId(j + 1);
                // The delivered amount starts at 0 and the scale date at the save time, replacing
                // whatever the product carried before.
                orderProducts.get(j).setOrderDeliveryAmount(0d);
                orderProducts.get(j).setOrderScaleDate(new Date());
                SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
                // One statement is compiled per product, and the order key is written as an empty
                // string.
                SQLiteStatement stmtOrderRow = db.compileStatement("INSERT INTO orderProducts (orderKey,orderId,orderType,orderProduct,orderDrivingProduct,orderUnit,orderAmount,orderDeliveryAmount,orderPileId,orderStatus,orderProductName,orderTakingArea,orderReceipt,orderScaleDate,orderPrice,orderPriceAmount,orderUnitPrice,orderDiscount,orderRowId, a_price_driver)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
                stmtOrderRow.bindString(1, "");
                stmtOrderRow.bindLong(2, orderId);
                stmtOrderRow.bindString(3, orderProducts.get(j).getOrderType());
                stmtOrderRow.bindLong(4, orderProducts.get(j).getOrderProduct());
                stmtOrderRow.bindLong(5, orderProducts.get(j).getOrderDrivingProduct());
                stmtOrderRow.bindString(6, orderProducts.get(j).getOrderUnit());
                stmtOrderRow.bindDouble(7, orderProducts.get(j).getOrderAmount());
                stmtOrderRow.bindDouble(8, orderProducts.get(j).getOrderDeliveryAmount());
                stmtOrderRow.bindString(9, orderProducts.get(j).getOrderPileId());
                stmtOrderRow.bindString(10, orderProducts.get(j).getOrderStatus());
                stmtOrderRow.bindString(11, orderProducts.get(j).getOrderProductName());
                stmtOrderRow.bindString(12, orderProducts.get(j).getOrderTakingArea());
                stmtOrderRow.bindString(13, orderProducts.get(j).getOrderReceipt());
                stmtOrderRow.bindString(14, ApeFormat.sqlDateFormat().format(orderProducts.get(j).getOrderScaleDate()));
                stmtOrderRow.bindDouble(15, orderProducts.get(j).getOrderPrice());
                stmtOrderRow.bindDouble(16, orderProducts.get(j).getOrderPriceAmount());
                stmtOrderRow.bindString(17, orderProducts.get(j).getOrderUnitPrice());
                stmtOrderRow.bindDouble(18, orderProducts.get(j).getOrderDiscount());
                stmtOrderRow.bindLong(19, orderProducts.get(j).getOrder_row_id());
                stmtOrderRow.bindString(20, orderProducts.get(j).getAPriceDriver());
                stmtOrderRow.execute();
            }
            //Lisataan row DB
            if (orderRow == null) {
                // A fresh order is built from the form, the current position held by
                // ApeLocationService and the session user id.
                orderRow = new OrderRow("", orderId, Integer.parseInt(String.valueOf(spCustomer.getTag())), spCustomer.getText().toString(), ordererContact.getText().toString(),billingPhone.getText().toString(), billingAddressEdit.getText().toString(),billingAddressEdit2.getText().toString(), "N", new Date(), String.valueOf(spWorksite.getTag()), spWorksite.getText().toString(), deliveryAddressEdit.getText().toString(), deliveryAddressEdit2.getText().toString(), ApeLocationService.latitude, ApeLocationService.longitude, referenceEdit.getText().toString(), AppGlobals.Comm(this.getApplicationContext()).getSessionInfo().UserId, "", "", "", "", orderProducts, commentEdit.getText().toString());
            } else {
                // Re-entry reuses the passed object with the new id and the form values; its
                // stored location and other fields are kept. The earlier rows are not updated
                // here, because the order is inserted again under the new id.
                orderRow.setRoworderid(orderId);
                orderRow.setRowOrderKey("");
                orderRow.setRowcustomer(Integer.valueOf(String.valueOf(spCustomer.getTag())));
                orderRow.setRowcustomername(spCustomer.getText().toString());
                orderRow.setRoworderer(ordererContact.getText().toString());
                orderRow.setRowphonenumber(billingPhone.getText().toString());
                orderRow.setRowstatus("N");
                orderRow.setRowDeliveryTime(new Date());
                orderRow.setRowdeliveryaddress(deliveryAddressEdit.getText().toString());
                orderRow.setRowdeliveryaddress2(deliveryAddressEdit2.getText().toString());
                orderRow.setRowbillingaddress(billingAddressEdit.getText().toString());
                orderRow.setRowbillingaddress2(billingAddressEdit2.getText().toString());
                orderRow.setRowworksiteid(String.valueOf(spWorksite.getTag()));
                orderRow.setRowworksitename(spWorksite.getText().toString());
                orderRow.setRowreferencenumber(referenceEdit.getText().toString());
                orderRow.setRowdrivernumber(AppGlobals.Comm(this.getApplicationContext()).getSessionInfo().UserId);
                orderRow.setRowProducts(orderProducts);
                orderRow.setCommentDriver(commentEdit.getText().toString());
            }
            SQLiteDatabase db = AppGlobals.Database(getApplicationContext()).getDatabase();
            // orderClosed is written as a literal 0, and orderCar takes the session's car
            // registration number.
            SQLiteStatement stmtRoworder = db.compileStatement("INSERT INTO orderRow (rowOrderKey,rowOrderId,rowCustomer,rowCustomerName,rowOrderer,rowPhoneNumber,rowBillingAddress,rowBillingAddress2,rowStatus,rowDeliveryTime,rowWorksiteId,rowWorksiteName,rowDeliveryAddress,rowDeliveryAddress2,rowDeliveryLat,rowDeliveryLon,rowReferenceNumber,rowInfo,rowNote,rowPickUpAddress,rowGoods,orderClosed,orderCar)VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,0,?)");
            stmtRoworder.bindString(1, "");
            stmtRoworder.bindLong(2, orderId);
            stmtRoworder.bindLong(3, orderRow.getRowcustomer());
            stmtRoworder.bindString(4, orderRow.getRowcustomername());
            stmtRoworder.bindString(5, orderRow.getRoworderer());
            stmtRoworder.bindString(6, orderRow.getRowphonenumber());
            stmtRoworder.bindString(7, orderRow.getRowbillingaddress());
            stmtRoworder.bindString(8, orderRow.getRowbillingaddress2());
            stmtRoworder.bindString(9, orderRow.getRowstatus());
            // For both new and re-entered orders, the delivery time is the save time.
            stmtRoworder.bindString(10, ApeFormat.sqlDateTimeFormat().format(orderRow.getRowDeliveryTime()));
            stmtRoworder.bindString(11, orderRow.getRowworksiteid());
            stmtRoworder.bindString(12, orderRow.getRowworksitename());
            stmtRoworder.bindString(13, orderRow.getRowdeliveryaddress());
            stmtRoworder.bindString(14, orderRow.getRowdeliveryaddress2());
            stmtRoworder.bindDouble(15, orderRow.getRowdeliverylat());
            stmtRoworder.bindDouble(16, orderRow.getRowdeliverylon());
            stmtRoworder.bindString(17, orderRow.getRowreferencenumber());
            stmtRoworder.bindString(18, orderRow.getRowinfo());
            stmtRoworder.bindString(19, orderRow.getRownote());
            stmtRoworder.bindString(20, orderRow.getRowpickupaddress());
            stmtRoworder.bindString(21, orderRow.getRowgoods());
            stmtRoworder.bindString(22, AppGlobals.Comm(this.getApplicationContext()).getSessionInfo().CarRegNumber);
            stmtRoworder.execute();


            String customerName = "";
            // The cargobook takes pile, unit and material from the first product only. The check
            // at the top of this method guarantees that a first product exists.
            ApeCargobook cargobook = new ApeCargobook(AppGlobals.Comm(this.getApplicationContext()).getSessionInfo().CarId, AppGlobals.Comm(this.getApplicationContext()).getSessionInfo().CarRegNumber);
            cargobook.monttuId = String.valueOf(orderRow.getRowProducts().get(0).getOrderPileId());
            cargobook.tyonumeroId = orderRow.getRowworksiteid();
            cargobook.cargomassType = orderProducts.get(0).getOrderUnit();
            cargobook.cargoAmountFront = 0d;
            cargobook.cargoAmountRear = 0d;
            cargobook.cargobookAcceptTime = new Date();
            cargobook.cargobookTime = new Date();
            cargobook.carId = AppGlobals.Comm(this.getApplicationContext()).getSessionInfo().CarId;
            cargobook.carRegNumber = AppGlobals.Comm(this.getApplicationContext()).getSessionInfo().CarRegNumber;
            cargobook.comment = "";
            cargobook.commentDriver = commentEdit.getText().toString();
            cargobook.customerId = String.valueOf(orderRow.getRowcustomer());
            cargobook.kuormakirja = 1;
            cargobook.materiaaliId = orderProducts.get(0).getOrderProduct();
            cargobook.materiaaliNimi = orderProducts.get(0).getOrderProductName();
            cargobook.orderId = String.valueOf(orderId);
            cargobook.tyomaaNimi = orderRow.getRowworksitename();
            // For a listed customer found in the customers table, the name comes from that table,
            // and a null name there gives an empty string. For the manual marker, or an id not
            // found in the table, the shown spCustomer text is used.
            Cursor cCustomer = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT AsiakkaanNimi FROM customers WHERE AsiakasNro=?",new String[]{String.valueOf(orderRow.getRowcustomer())});
            if(cCustomer.moveToFirst() && !cargobook.customerId.equals(CUSTOMER_MANUAL)){
                if(!cCustomer.isNull(cCustomer.getColumnIndex("AsiakkaanNimi"))){
                    customerName = cCustomer.getString(cCustomer.getColumnIndex("AsiakkaanNimi"));
                }
            }else{
                customerName = spCustomer.getText().toString();
            }
            cCustomer.close();
            int savedCargobookState = 2;
            SQLiteStatement stmtOrderRowSavedCargobook = db.compileStatement("INSERT INTO kpn_saved_cargobooks (cargobook_id,order_id,customer_id,customer_name,worksite_id,worksite_name,mass_id,mass_name,mass_unit,comment,monttu_id,car_reg,comment_driver,state) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            stmtOrderRowSavedCargobook.bindString(1, cargobook.cargobookId);
            stmtOrderRowSavedCargobook.bindString(2, cargobook.orderId);
            stmtOrderRowSavedCargobook.bindString(3, cargobook.customerId);
            stmtOrderRowSavedCargobook.bindString(4, customerName);
            stmtOrderRowSavedCargobook.bindString(5, cargobook.tyonumeroId);
            stmtOrderRowSavedCargobook.bindString(6, cargobook.tyomaaNimi);
            stmtOrderRowSavedCargobook.bindLong(7, cargobook.materiaaliId);
            stmtOrderRowSavedCargobook.bindString(8, cargobook.materiaaliNimi);
            stmtOrderRowSavedCargobook.bindString(9, cargobook.cargomassType);
            stmtOrderRowSavedCargobook.bindString(10, "");
            stmtOrderRowSavedCargobook.bindString(11, cargobook.monttuId);
            stmtOrderRowSavedCargobook.bindString(12, cargobook.carRegNumber);
            stmtOrderRowSavedCargobook.bindString(13, cargobook.commentDriver);
            stmtOrderRowSavedCargobook.bindLong(14, savedCargobookState);
            stmtOrderRowSavedCargobook.execute();
            int orderInList = 0;
            // The position is one past the highest position already stored for the list; for
            // example, a highest position of 4 gives 5. When the query returns no row, the
            // position is 1.
            if (!listId.isEmpty()) {
                Cursor cListSize = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT MAX(order_in_list) FROM order_lists_orders WHERE list_id=?", new String[]{listId});
                if (cListSize.getCount() > 0 && cListSize.moveToFirst()) {
                    orderInList = cListSize.getInt(0) + 1;
                } else {
                    orderInList = 1;
                }
                cListSize.close();
                SQLiteStatement stmtOrderRowSavedOD = db.compileStatement("INSERT INTO order_lists_orders (list_id, order_id, order_in_list) VALUES (?,?,?)");
                stmtOrderRowSavedOD.bindString(1, listId);
                stmtOrderRowSavedOD.bindLong(2, orderId);
                stmtOrderRowSavedOD.bindLong(3, orderInList);
                stmtOrderRowSavedOD.execute();
            }

            // Sending runs after all local inserts, cargobook first. orderInList goes out as text
            // and stays "0" when no list was given.
            AppGlobals.Comm(getApplicationContext()).KPNsendCargoBookManually(cargobook);
            try {
                AppGlobals.Comm(this.getApplicationContext()).sendNewOrder(orderRow, listId, String.valueOf(orderInList));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            this.finish();
            // Logging runs after finish() and swallows any exception, so it cannot stop the save.
            try{
                log.debug("New order: "+orderRow.toString());
            }catch (Exception e){

            }
        }else {
            // Shown when no customer is set or no product was added.
            Toast.makeText(this,getString(R.string.fill_customer_and_tuotteet),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Overrides without calling super, so the back key does nothing. The cancel method and a
     * completed save are the ways this class finishes itself.
     */
    @Override
    public void onBackPressed() {
    }
}
