/*
 * Product record loaded from the products table by TuotteenNro2, with a waste flag set by whether
 * a matching waste_products row exists. bindProductSelectionLogic uses it to decide how a unit is
 * picked on screen: either a fixed unit label in a TextView or a Spinner of unit choices from
 * KPNCargobooksActivity2. It then returns the product's Ajotuote value.
 */
package fi.dallatra.ape.models;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.KPNCargobooksActivity2;

public class Product {
    String id;
    String name;
    String unit;
    int drivingProduct; // Ajotuote column
    String number;
    boolean isWaste;

    public Product(String id, String name, String unit, int drivingProduct, String number, boolean isWaste) {
        this.id = id;
        this.name = name;
        this.unit = unit;
        this.drivingProduct = drivingProduct;
        this.number = number;
        this.isWaste = isWaste;
    }

    public Product() {
        this.id = "";
        this.name = "";
        this.unit = "";
        this.drivingProduct = 0;
        this.number = "";
        this.isWaste = false;
    }

    @Override
    public String toString() {
        return "Product{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", unit='" + unit + '\'' +
                ", drivingProduct=" + drivingProduct +
                ", number='" + number + '\'' +
                ", isWaste=" + isWaste +
                '}';
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the trimmed unit. The comparisons in bindProductSelectionLogic rely on this, so a
     * padded value like "tn " still matches "tn".
     */
    public String getUnit() {
        return unit.trim();
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public int getDrivingProduct() {
        return drivingProduct;
    }

    public void setDrivingProduct(int drivingProduct) {
        this.drivingProduct = drivingProduct;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public boolean isWaste() {
        return isWaste;
    }

    public void setWaste(boolean waste) {
        isWaste = waste;
    }

    /**
     * Returns a filled Product, or null when no products row has that TuotteenNro2.
     */
    public static Product loadFromDB(Context context, String product_id)
    {
        Product p = new Product();

        // The LEFT JOIN keeps products that have no waste entry; for them wp.product_id comes back
        // NULL.
        Cursor qProd = AppGlobals.Database(context.getApplicationContext()).getDatabase().rawQuery("SELECT * FROM products p " +
                "LEFT JOIN waste_products wp ON wp.product_id=p.TuotteenNro2 WHERE p.TuotteenNro2=?", new String[] { product_id });

        if(qProd.moveToFirst() && qProd.getCount() > 0)
        {
            qProd.getString(qProd.getColumnIndex("product_id"));
            // isWaste is true only when the join found a waste_products row.
            p.isWaste         = !qProd.isNull(qProd.getColumnIndex("product_id")); //boolean!
            p.drivingProduct  = qProd.getInt(qProd.getColumnIndex("Ajotuote"));
            // id is set only on a match, and the empty check below tests exactly that.
            p.id              = product_id;
            p.name            = qProd.getString(qProd.getColumnIndex("TuotteenNimi"));
            p.number          = qProd.getString(qProd.getColumnIndex("TuotteenNro2"));
            p.unit            = qProd.getString(qProd.getColumnIndex("Yksikko"));
        }

        qProd.close();

        // An unmatched lookup leaves id as "", so null is returned. A product_id of "" also ends
        // up here.
        if(p.id.isEmpty()) return null;

        return p;
    }


    /**
     * Shows either textView with a fixed unit or spinner with a unit list, hides the other, and
     * returns the Ajotuote value. product_id must name an existing product, because the loaded
     * product is used without a null check.
     */
    public static int bindProductSelectionLogic(Activity activity, String product_id, TextView textView, Spinner spinner)
    {
        Product product = Product.loadFromDB(activity.getApplicationContext(), product_id);

        Log.wtf("producttest","product: "+product.toString());

        // For waste products, tn and m3 are shown as fixed labels, and any other unit, empty
        // included, gets the waste unit list. For other products, a set unit is shown as a fixed
        // label, and an empty unit gets the general unit list.
        if(product.isWaste())
        {
            if(product.getUnit().equals("tn") || product.getUnit().equals("m3"))
            {
                textView.setVisibility(View.VISIBLE);
                textView.setText(product.getUnit());

                spinner.setVisibility(View.GONE);
            }
            else
            {
                textView.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                spinner.setAdapter(new ArrayAdapter(activity, R.layout.item_textview, KPNCargobooksActivity2.PRODUCT_UNITS_WASTE));
            }
        }
        else
        {
            if(product.getUnit().isEmpty())
            {
                textView.setVisibility(View.GONE);
                spinner.setVisibility(View.VISIBLE);
                spinner.setAdapter(new ArrayAdapter(activity, R.layout.item_textview, KPNCargobooksActivity2.PRODUCT_UNITS));
            }
            else
            {
                textView.setVisibility(View.VISIBLE);
                textView.setText(product.getUnit());

                spinner.setVisibility(View.GONE);
            }
        }
        // Returned whichever view was shown.
        return product.getDrivingProduct();
    }

}
