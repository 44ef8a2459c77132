/*
 * Collects the parties of a waste transfer into a WasteProductForm through a chain of modal
 * dialogs that all use one shared layout. The one-argument constructor builds a bare dialog that
 * callers fill in and wire up; it is used for the possessor and driver steps. The typed
 * constructor runs one of two flows. Type 1 goes from the producer dialog to the possessor dialog
 * and then to the sender signature. Type 2 goes from the receiver dialog (with a waste-station
 * spinner) to the driver dialog, then to the receiver and driver signatures, and finally sends the
 * form. Each ok listener validates its fields, copies their text into the shared form and opens
 * the next dialog, and the last successful signature dismisses every dialog in its chain. Location
 * comes from static ApeLocationService fields, stations come from the local database, and shared
 * preferences keep driver defaults and per-station contact names.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.models.Customer;
import fi.dallatra.ape.util.ApeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Keeps a reference to every view of the shared layout as a field, so the code building a flow can
 * fill and read another instance's views directly, as it does with possessorDialog.name or
 * driverDialog.contact.
 */
public class WasteBasicDialog {

    /**
     * Each instance owns exactly one non-cancelable Dialog; it closes through the cancel button
     * where visible, or when a later step in its chain dismisses it.
     */
    private final Dialog dialog;
    private final TextView title;
    private final Button cancel;
    private final Button ok;
    private final Button middleButton;
    private final EditText name;
    private final TextView nameLabel;
    private final EditText addressEdit;
    private final TextView addressTV;
    private final EditText zipCity;
    private final TextView zipCityTV;
    private final EditText phone;
    private final EditText contact;
    private final TextView contactLabel;
    private final TextView extraLabel;
    private final EditText extraText;
    /**
     * In the producer flow this button fills the address from the current GPS position and
     * imageButton2 refills from the order or customer record; the receiver flow and the driver
     * dialog hide both buttons.
     */
    private final ImageButton imageButton;
    private final ImageButton imageButton2;
    private final Button copyNameButton;
    /**
     * Spinner positions line up one to one with indexes in wasteStations and wasteStationNames, so
     * the selected position can index wasteStations directly.
     */
    private final Spinner wasteStationSpinner;
    private final TextView wasteStationLabel;
    /**
     * A TextView, not an EditText; its text is read back when a step saves and validates the
     * business identifier.
     */
    private final TextView businessId;
    private final TextView businessIdLabel;

    /**
     * Index 0 holds null to match the placeholder name, so every position above 0 refers to a real
     * station row and position 0 means that no station is chosen.
     */
    private ArrayList<WasteStation> wasteStations;
    /**
     * Display names in the same order as wasteStations; this list backs the receiver spinner's
     * adapter.
     */
    private ArrayList<String> wasteStationNames;


    /**
     * Rebuilds both station lists from scratch on every construction, reading every row of the
     * waste_stations table and appending to both lists in step so their indexes stay aligned.
     */
    private void loadWasteStations(Context context) {
        wasteStations = new ArrayList<>();
        // The null entry and the placeholder label are added first, so the lists always hold at
        // least one element even when the table is empty.
        wasteStations.add(null);
        wasteStationNames = new ArrayList<>();
        wasteStationNames.add("--- VALITSE ---");

        Cursor cursor = AppGlobals.Database(context).getDatabase().rawQuery("SELECT * FROM waste_stations", null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
        // runs zero times and only the placeholder remains.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            WasteStation wasteStation = new WasteStation(
                    cursor.getInt(cursor.getColumnIndex("id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("street")),
                    cursor.getString(cursor.getColumnIndex("postal_code")),
                    cursor.getString(cursor.getColumnIndex("city")),
                    cursor.getString(cursor.getColumnIndex("phone")),
                    cursor.getString(cursor.getColumnIndex("contact_person")),
                    cursor.getDouble(cursor.getColumnIndex("latitude")),
                    cursor.getDouble(cursor.getColumnIndex("longitude")),
                    cursor.getString(cursor.getColumnIndex("business_identifier"))
            );
            // The station and its name are appended together, so row k of the query ends up at
            // index k+1 in both lists.
            wasteStations.add(wasteStation);
            wasteStationNames.add(cursor.getString(cursor.getColumnIndex("name")));

            cursor.moveToNext();
        }
        // The cursor is closed once the loop has read every row; the lists keep copies of the
        // values, so nothing later depends on the cursor.
        cursor.close();
    }

    //Plain waste info dialog, used for waste possessor and waste driver info.
    public WasteBasicDialog(final Context context) {
        // The stations are loaded here too, although this constructor never fills the spinner; the
        // list fields are simply ready for any caller.
        loadWasteStations(context);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_waste_product_basic_info);
        // Back presses and outside touches do not close the dialog, so it closes only through the
        // cancel button or a dismiss called by the flow that opened it.
        dialog.setCancelable(false);
        ApeUtil.setDialogSizeByScreen(context, dialog, true);

        // Both constructors look up the same set of views by id, so a caller can treat a dialog
        // from either constructor alike.
        title = (TextView) dialog.findViewById(R.id.dialog_waste_info_title);
        cancel = (Button) dialog.findViewById(R.id.dialog_waste_info_cancel);
        ok = (Button) dialog.findViewById(R.id.dialog_waste_info_ok);
        middleButton = (Button) dialog.findViewById(R.id.dialog_waste_info_middle_button);

        name = (EditText) dialog.findViewById(R.id.dialog_waste_info_name);
        nameLabel = (TextView) dialog.findViewById(R.id.textView4);
        addressEdit = (EditText) dialog.findViewById(R.id.dialog_waste_info_address);
        addressTV = (TextView) dialog.findViewById(R.id.dialog_waste_info_address_tv);
        zipCity = (EditText) dialog.findViewById(R.id.dialog_waste_info_zip_city);
        zipCityTV = (TextView) dialog.findViewById(R.id.textView9);
        phone = (EditText) dialog.findViewById(R.id.dialog_waste_info_phone);
        contact = (EditText) dialog.findViewById(R.id.dialog_waste_info_contact);
        contactLabel = (TextView) dialog.findViewById(R.id.textView11);
        extraLabel = (TextView) dialog.findViewById(R.id.dialog_waste_info_extra_label);
        extraText = (EditText) dialog.findViewById(R.id.dialog_waste_info_extra_text);

        imageButton = (ImageButton) dialog.findViewById(R.id.imageButton);
        imageButton2 = (ImageButton) dialog.findViewById(R.id.imageButton2);
        copyNameButton = (Button) dialog.findViewById(R.id.dialog_waste_info_copy_name);
        wasteStationSpinner = (Spinner) dialog.findViewById(R.id.spinner);
        wasteStationLabel = (TextView) dialog.findViewById(R.id.textView77);
        businessId = (TextView) dialog.findViewById(R.id.dialog_waste_info_business_id);
        businessIdLabel = (TextView) dialog.findViewById(R.id.dialog_waste_info_business_id_label);

        final TextView testi = new TextView(context);
        testi.setTextSize(15);

        //Copies names to contact person. If contact person is already set as name, it gets cleared.
        copyNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The comparison uses the untrimmed text, so a name of "A " and a contact of "A"
                // count as different and the name is copied again instead of clearing.
                if (contact.getText().toString().equals(name.getText().toString())) {
                    contact.setText("");
                } else {
                    contact.setText(name.getText().toString());
                }
            }
        });

        // This constructor attaches no listener to ok, so the caller must set one; cancel is the
        // only exit wired here.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        // The dialog is shown before the constructor returns, so whatever the caller sets
        // afterwards (title, hints, listeners) changes a dialog that is already on screen.
        dialog.show();
    }

    //Type: 1=Producer, 2=Receiver
    public WasteBasicDialog(final Context context, final int type, final OrderRow order, final WasteProductForm form, final OrderProduct lastProduct, final double lastMassUnloaded, final ApeTripData tripData) {
        // Setup matches the one-argument constructor; for a type other than 1 or 2, only copy-name
        // and cancel get listeners and the dialog is shown with nothing else filled in.
        loadWasteStations(context);

        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_waste_product_basic_info);
        dialog.setCancelable(false);
        ApeUtil.setDialogSizeByScreen(context, dialog, true);

        title = (TextView) dialog.findViewById(R.id.dialog_waste_info_title);
        cancel = (Button) dialog.findViewById(R.id.dialog_waste_info_cancel);
        ok = (Button) dialog.findViewById(R.id.dialog_waste_info_ok);
        middleButton = (Button) dialog.findViewById(R.id.dialog_waste_info_middle_button);

        name = (EditText) dialog.findViewById(R.id.dialog_waste_info_name);
        nameLabel = (TextView) dialog.findViewById(R.id.textView4);
        addressEdit = (EditText) dialog.findViewById(R.id.dialog_waste_info_address);
        addressTV = (TextView) dialog.findViewById(R.id.dialog_waste_info_address_tv);
        zipCity = (EditText) dialog.findViewById(R.id.dialog_waste_info_zip_city);
        zipCityTV = (TextView) dialog.findViewById(R.id.textView9);
        phone = (EditText) dialog.findViewById(R.id.dialog_waste_info_phone);
        contact = (EditText) dialog.findViewById(R.id.dialog_waste_info_contact);
        // From here several views also get same-named locals that point to the same view objects,
        // so the listeners below read and write the same widgets through either name.
        EditText contact = this.contact;
        contactLabel = (TextView) dialog.findViewById(R.id.textView11);
        extraLabel = (TextView) dialog.findViewById(R.id.dialog_waste_info_extra_label);
        TextView extraLabel = this.extraLabel;
        extraText = (EditText) dialog.findViewById(R.id.dialog_waste_info_extra_text);
        EditText extraText = this.extraText;

        imageButton = (ImageButton) dialog.findViewById(R.id.imageButton);
        Button ok = this.ok;
        imageButton2 = (ImageButton) dialog.findViewById(R.id.imageButton2);
        EditText phone = this.phone;
        copyNameButton = (Button) dialog.findViewById(R.id.dialog_waste_info_copy_name);
        EditText zipCity = this.zipCity;
        wasteStationSpinner = (Spinner) dialog.findViewById(R.id.spinner);
        Spinner wasteStationSpinner = this.wasteStationSpinner;
        wasteStationLabel = (TextView) dialog.findViewById(R.id.textView77);
        TextView wasteStationLabel = this.wasteStationLabel;
        businessId = (TextView) dialog.findViewById(R.id.dialog_waste_info_business_id);
        EditText addressEdit = this.addressEdit;
        businessIdLabel = (TextView) dialog.findViewById(R.id.dialog_waste_info_business_id_label);
        final TextView businessIdLabel = this.businessIdLabel;

        // A GPS fix found at opening stores the start coordinates on the form at once. The ok
        // check later treats a non-zero start latitude as enough to leave address and zip empty. A
        // latitude or longitude at or below zero counts as no fix.
        if (ApeLocationService.hasGPSFix && ApeLocationService.latitude > 0 && ApeLocationService.longitude > 0) {
            form.setStartLatitude(ApeLocationService.latitude);
            form.setStartLongitude(ApeLocationService.longitude);
            addressTV.setText(context.getString(R.string.starting_place_or_pickup_address));
            zipCityTV.setText(context.getString(R.string.zip_code_and_city));
        }

        //Copies names to contact person. If contact person is already set as name, it gets cleared.
        copyNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (contact.getText().toString().equals(name.getText().toString())) {
                    contact.setText("");
                } else {
                    contact.setText(name.getText().toString());
                }
            }
        });

        // Cancel is wired here, but both the type 1 and type 2 branches hide the button, so in
        // those flows this listener only matters for other type values.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        //Waste Producer
        if (type == 1) {
            // With cancel hidden and the dialog non-cancelable, the producer dialog closes only
            // when the sender signature later succeeds.
            cancel.setVisibility(View.GONE);
            businessId.setVisibility(View.VISIBLE);
            this.businessIdLabel.setVisibility(View.VISIBLE);

            title.setText(context.getString(R.string.waste_producer_info));

            // The customer is loaded by the order's customer id; the same instance serves the
            // prefill below, the business id and the imageButton2 handler.
            final Customer customer = new Customer();
            customer.loadFromDB(context, order.getRowcustomer());

            // The business identifier comes only from the customer record; the order's fields
            // never set it.
            businessId.setText(customer.getBusinessId());

            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Pressing the button with a fix stores the start coordinates again, so a fix
                    // that arrives after the dialog opened still reaches the form, even when the
                    // geocoding below then fails.
                    if (ApeLocationService.hasGPSFix && ApeLocationService.latitude > 0 && ApeLocationService.longitude > 0) {
                        form.setStartLatitude(ApeLocationService.latitude);
                        form.setStartLongitude(ApeLocationService.longitude);
                        addressTV.setText(context.getString(R.string.starting_place_or_pickup_address));
                        zipCityTV.setText(context.getString(R.string.zip_code_and_city));

                        // The Geocoder uses the device's default locale, which governs the
                        // language of the returned address parts.
                        Geocoder geocoder = new Geocoder(context, Locale.getDefault());

                        try {
                            List<Address> addresses = null;
                            // At most one result is requested, and only the first address is used.
                            addresses = geocoder.getFromLocation(ApeLocationService.latitude, ApeLocationService.longitude, 1);
                            // With no result the handler returns quietly: the start coordinates
                            // are already stored, but the text fields and the toast are skipped.
                            if (addresses == null || addresses.isEmpty()) {
                                return;
                            }

                            String address = addresses.get(0).getAddressLine(0);
                            String[] addressSplit = address.split(",");

                            String city = addresses.get(0).getLocality();
                            String state = addresses.get(0).getAdminArea();
                            String country = addresses.get(0).getCountryName();
                            String postcode = addresses.get(0).getPostalCode();
                            String knownName = addresses.get(0).getFeatureName();

                            // Only the text before the first comma goes into the street field; for
                            // example "Street 1, 00100 City" yields "Street 1", and postcode 00100
                            // with a null locality yields "00100" in the zip field after trimming.
                            addressEdit.setText(addressSplit[0]);
                            // A null postcode or locality is left out of the field.
                            zipCity.setText(String.format("%s %s", postcode != null ? postcode : "", city != null ? city : "").trim());

                            Toast.makeText(context, context.getString(R.string.address_set_by_location), Toast.LENGTH_SHORT).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } else {
                        Toast.makeText(context, context.getString(R.string.no_gps_fix), Toast.LENGTH_SHORT).show();
                    }

                }
            });
            imageButton2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press first resets the business id and phone, then chooses the address
                    // source by the same rule as the initial prefill, except that here both
                    // billing lines are trimmed before the emptiness check.
                    businessId.setText(customer.getBusinessId());
                    boolean customerAddressOK = false;

                    if (order.getRowphonenumber() != null) {
                        phone.setText(order.getRowphonenumber());
                    }

                    // The order's billing address counts as incomplete when either line is null or
                    // blank; for example a first line of "Street 1" with a blank second line is
                    // incomplete, so the customer's address is tried first.
                    if (order.getRowbillingaddress() == null || order.getRowbillingaddress().trim().isEmpty()
                            || order.getRowbillingaddress2() == null || order.getRowbillingaddress2().trim().isEmpty()) {

                        if (customer != null && !customer.getAddress().trim().isEmpty()) {
                            customerAddressOK = true;
                            name.setText(customer.getName());
                            addressEdit.setText(customer.getAddress());
                            zipCity.setText(customer.getAddress2());

                            Toast.makeText(context, context.getString(R.string.address_set_by_customer), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // The fallback copies only the order fields that are non-null and leaves the
                    // others as they are; the order-source toast appears even if all of them were
                    // null.
                    if (order != null && !customerAddressOK) {
                        if (order.getRowcustomername() != null) {
                            name.setText(order.getRowcustomername());
                        }

                        if (order.getRowbillingaddress() != null) {
                            addressEdit.setText(order.getRowbillingaddress());
                        }

                        if (order.getRowbillingaddress2() != null) {
                            zipCity.setText(order.getRowbillingaddress2());
                        }

                        Toast.makeText(context, context.getString(R.string.address_set_by_order), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            //Set customer info
            boolean customerAddressOK = false;

            if (order.getRowbillingaddress() == null || order.getRowbillingaddress().isEmpty() || order.getRowbillingaddress2() == null || order.getRowbillingaddress2().trim().isEmpty()) {
                if (!customer.getAddress().trim().isEmpty()) {
                    customerAddressOK = true;
                    name.setText(customer.getName());
                    addressEdit.setText(customer.getAddress());
                    zipCity.setText(customer.getAddress2());
                    // Phone is set from the order in both branches, so the customer record never
                    // provides a phone number.
                    if (order.getRowphonenumber() != null) {
                        phone.setText(order.getRowphonenumber());
                    }

                    Toast.makeText(context, context.getString(R.string.address_set_by_customer), Toast.LENGTH_SHORT).show();
                }
            }

            // Runs when the customer address was not used, either because the order's billing
            // address was complete or because the customer address was blank.
            if (!customerAddressOK && order != null) {
                if (order.getRowcustomername() != null) {
                    name.setText(order.getRowcustomername());
                }

                if (order.getRowbillingaddress() != null) {
                    addressEdit.setText(order.getRowbillingaddress());
                }

                if (order.getRowbillingaddress2() != null) {
                    zipCity.setText(order.getRowbillingaddress2());
                }

                if (order.getRowphonenumber() != null) {
                    phone.setText(order.getRowphonenumber());
                }
            }

            // Name and contact are always required. Address and zip are required only while the
            // form's start latitude is 0. For example, a stored start latitude of 60.2 lets an
            // empty address pass.
            ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Test that all required input is filled
                    if (name.getText().toString().trim().isEmpty() || (addressEdit.getText().toString().trim().isEmpty() && form.getStartLatitude() == 0) || (zipCity.getText().toString().trim().isEmpty() && form.getStartLatitude() == 0) || contact.getText().toString().trim().isEmpty()) {
                        Toast.makeText(context, "Täytä kaikki pakolliset (*) tiedot!", Toast.LENGTH_SHORT).show();
                    } else {
                        //Save producer info to form
                        form.setProducerName(name.getText().toString());
                        form.setProducerAddress(addressEdit.getText().toString());
                        form.setProducerZipCity(zipCity.getText().toString());
                        form.setProducerPhone(phone.getText().toString());
                        form.setProducerContact(contact.getText().toString());
                        // The business id saved is the text shown in the TextView, which came from
                        // the customer record.
                        form.setProducerBusinessId(businessId.getText().toString());

                        // The possessor dialog shows at once on top of the producer dialog, which
                        // stays open under it until the signature step dismisses both.
                        final WasteBasicDialog possessorDialog = new WasteBasicDialog(context);
                        possessorDialog.title.setText(context.getString(R.string.waste_possessor_info));
                        possessorDialog.businessId.setVisibility(View.VISIBLE);
                        possessorDialog.businessIdLabel.setVisibility(View.VISIBLE);

                        // Producer values are set as hints, not text, so they appear only as
                        // placeholders; a possessor field left empty is saved as an empty string.
                        possessorDialog.name.setHint(form.getProducerName());
                        possessorDialog.addressEdit.setHint(form.getProducerAddress());
                        possessorDialog.addressTV.setText(context.getString(R.string.starting_place_or_pickup_address));
                        possessorDialog.zipCity.setHint(form.getProducerZipCity());
                        possessorDialog.zipCityTV.setText(context.getString(R.string.zip_code_and_city));
                        possessorDialog.phone.setHint(form.getProducerPhone());
                        possessorDialog.contact.setHint(form.getProducerContact());
                        possessorDialog.businessId.setHint(form.getProducerBusinessId());

                        // Unlike the producer's button, this handler does not touch the form's
                        // start coordinates; it only geocodes into the possessor's street and zip
                        // fields, using the same split and trim as above.
                        possessorDialog.imageButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (ApeLocationService.hasGPSFix && ApeLocationService.latitude > 0 && ApeLocationService.longitude > 0) {
                                    Geocoder geocoder = new Geocoder(context, Locale.getDefault());
                                    try {
                                        List<Address> addresses = null;
                                        addresses = geocoder.getFromLocation(ApeLocationService.latitude, ApeLocationService.longitude, 1);
                                        if (addresses == null || addresses.isEmpty()) {
                                            return;
                                        }

                                        String address = addresses.get(0).getAddressLine(0);
                                        String[] addressSplit = address.split(",");

                                        String city = addresses.get(0).getLocality();
                                        String state = addresses.get(0).getAdminArea();
                                        String country = addresses.get(0).getCountryName();
                                        String postcode = addresses.get(0).getPostalCode();
                                        String knownName = addresses.get(0).getFeatureName();

                                        possessorDialog.addressEdit.setText(addressSplit[0]);
                                        possessorDialog.zipCity.setText(String.format("%s %s", postcode != null ? postcode : "", city != null ? city : "").trim());

                                        Toast.makeText(context, context.getString(R.string.address_set_by_location), Toast.LENGTH_SHORT).show();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                                else {
                                    Toast.makeText(context, context.getString(R.string.no_gps_fix), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        possessorDialog.imageButton2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean customerAddressOK = false;

                                // This check looks only at the first billing line, treating null
                                // or empty as missing, and loads the customer fresh on every
                                // press; the second billing line does not affect the choice here.
                                if (order.getRowbillingaddress() == null || order.getRowbillingaddress().isEmpty()) {
                                    Customer customer = new Customer();
                                    customer.loadFromDB(context, order.getRowcustomer());

                                    if (!customer.getAddress().trim().isEmpty()) {
                                        customerAddressOK = true;
                                        possessorDialog.name.setText(customer.getName());
                                        possessorDialog.addressEdit.setText(customer.getAddress());
                                        possessorDialog.zipCity.setText(customer.getAddress2());
                                        if (order.getRowphonenumber() != null) {
                                            possessorDialog.phone.setText(order.getRowphonenumber());
                                        }

                                        Toast.makeText(context, context.getString(R.string.address_set_by_customer), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                if (order != null && !customerAddressOK) {
                                    if (order.getRowcustomername() != null) {
                                        possessorDialog.name.setText(order.getRowcustomername());
                                    }

                                    if (order.getRowbillingaddress() != null) {
                                        possessorDialog.addressEdit.setText(order.getRowbillingaddress());
                                    }

                                    if (order.getRowbillingaddress2() != null) {
                                        possessorDialog.zipCity.setText(order.getRowbillingaddress2());
                                    }

                                    if (order.getRowphonenumber() != null) {
                                        possessorDialog.phone.setText(order.getRowphonenumber());
                                    }

                                    Toast.makeText(context, context.getString(R.string.address_set_by_order), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        possessorDialog.ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Waste possessor can be empty if it's the same as producer
                                if ((possessorDialog.name.getText().toString().trim().isEmpty() &&
                                        possessorDialog.addressEdit.getText().toString().trim().isEmpty() &&
                                        possessorDialog.zipCity.getText().toString().trim().isEmpty() &&
                                        possessorDialog.phone.getText().toString().trim().isEmpty() &&
                                        possessorDialog.contact.getText().toString().trim().isEmpty() &&
                                        possessorDialog.businessId.getText().toString().trim().isEmpty())
                                        || (!possessorDialog.name.getText().toString().trim().isEmpty() &&
                                        !possessorDialog.addressEdit.getText().toString().trim().isEmpty() &&
                                        !possessorDialog.zipCity.getText().toString().trim().isEmpty() &&
                                        !possessorDialog.contact.getText().toString().trim().isEmpty())) {
                                    //Save possessor info to form
                                    form.setPossessorName(possessorDialog.name.getText().toString());
                                    // Raw, untrimmed text is saved, so blank fields become empty
                                    // strings on the form.
                                    form.setPossessorAddress(possessorDialog.addressEdit.getText().toString());
                                    form.setPossessorZipCity(possessorDialog.zipCity.getText().toString());
                                    form.setPossessorPhone(possessorDialog.phone.getText().toString());
                                    form.setPossessorContact(possessorDialog.contact.getText().toString());
                                    form.setPossessorBusinessId(possessorDialog.businessId.getText().toString());

                                    //Show signing dialog for waste producer
                                    ((Activity)context).runOnUiThread(new Runnable(){
                                        @Override
                                        public void run() {
                                            // Creates the signature dialog of kind 1 for the
                                            // product and unloaded mass passed in, and replaces
                                            // its ok listener so success can close the whole
                                            // producer chain.
                                            final SignatureDialog signatureDialog = new SignatureDialog(lastProduct, 1, context, lastMassUnloaded);
                                            signatureDialog.title.setText(context.getString(R.string.sender_signing));
                                            signatureDialog.ok.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // When saveSigning succeeds, the dialogs close from
                                                    // the top down: signature, possessor, then producer.
                                                    // On failure a toast asks for the printed name and
                                                    // all three stay open.
                                                    if(signatureDialog.saveSigning(context)) {
                                                        signatureDialog.dialog.dismiss();
                                                        possessorDialog.dialog.dismiss();
                                                        dialog.dismiss();
                                                    }
                                                    else {
                                                        Toast.makeText(context, context.getString(R.string.input_print_name), Toast.LENGTH_SHORT).show();
                                                    }
                                                }
                                            });
                                        }
                                    });
                                } else {
                                    Toast.makeText(context, "Täytä kaikki pakolliset tiedot tai jätä tyhjäksi, jos sama kuin jätteen tuottaja!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            });
        }

        //Waste Receiver
        else if (type == 2) {

            // The product amount is taken from lastMassUnloaded as soon as the receiver dialog
            // opens, before any validation.
            form.setProductAmount(lastMassUnloaded);

            cancel.setVisibility(View.GONE);
            extraLabel.setVisibility(View.VISIBLE);
            extraText.setVisibility(View.VISIBLE);

            title.setText(context.getString(R.string.waste_receiver_info));
            addressTV.setText(context.getString(R.string.street_address_mandatory));

            // The receiver address comes from the station spinner or from typing, so the two
            // address-fill buttons are hidden.
            imageButton.setVisibility(View.GONE);
            imageButton2.setVisibility(View.GONE);

            wasteStationSpinner.setVisibility(View.VISIBLE);
            wasteStationLabel.setVisibility(View.VISIBLE);
            // The adapter wraps wasteStationNames, so spinner position k shows the name of
            // wasteStations.get(k).
            ArrayAdapter wasteStationAdapter = new ArrayAdapter(context, R.layout.item_textview, wasteStationNames);
            wasteStationSpinner.setAdapter(wasteStationAdapter);

            //Set data if returning to this dialog
            name.setText(form.getReceiverName() != null ? form.getReceiverName() : "");
            addressEdit.setText(form.getReceiverAddress() != null ? form.getReceiverAddress() : "");
            zipCity.setText(form.getReceiverZipCity() != null ? form.getReceiverZipCity() : "");
            phone.setText(form.getReceiverPhone() != null ? form.getReceiverPhone() : "");
            contact.setText(form.getReceiverContact() != null ? form.getReceiverContact() : "");
            extraText.setText(form.getExtraInfo() != null ? form.getExtraInfo() : "");

            // The copy-name button is relabelled here and its listener below is replaced with the
            // saved-contact picker.
            copyNameButton.setText(context.getString(R.string.names));
            businessId.setVisibility(View.VISIBLE);
            // The hint is cleared so the business id field does not show placeholder text in the
            // receiver step.
            businessId.setHint("");
            businessIdLabel.setVisibility(View.VISIBLE);
            businessIdLabel.setText(context.getString(R.string.business_identifier_mandatory));

            // A fix at opening stores the end coordinates, and the receiver ok check then treats
            // address and zip as optional.
            if (ApeLocationService.hasGPSFix && ApeLocationService.latitude > 0 && ApeLocationService.longitude > 0) {
                form.setEndLatitude(ApeLocationService.latitude);
                form.setEndLongitude(ApeLocationService.longitude);
                addressTV.setText(context.getString(R.string.street_address));
                zipCityTV.setText(context.getString(R.string.zip_code_and_city));
            }

            // A one-element array holds the current contact-name list so that anonymous listeners
            // can replace the list object; station selection replaces it, while delete and ok
            // change it in place.
            final ArrayList<String>[] wasteContactNames = new ArrayList[]{new ArrayList<String>()};

            //Shows the saved contact names of the selected waste station to choose from or delete.
            copyNameButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // At position 0 there is no station id to key the saved names on, so a toast
                    // asks for a station to be chosen instead.
                    if (wasteStationSpinner.getSelectedItemPosition() > 0) {
                        // This local popup shadows the dialog field and, unlike the main dialog,
                        // can be cancelled; choosing a name dismisses only the popup.
                        final Dialog dialog = new Dialog(context);
                        dialog.setTitle(context.getString(R.string.choose_contact_person));
                        dialog.setCancelable(true);
                        dialog.setContentView(R.layout.dialog_wastestation_contact_names);

                        ListView contactList = (ListView) dialog.findViewById(R.id.dialog_wastestation_contact_names_list);

                        Log.wtf("wasteContactNames", "names: " + wasteContactNames[0].toString());

                        // Every adapter method reads through wasteContactNames[0], so the popup
                        // always lists whatever list is current when it is built.
                        BaseAdapter adapter = new BaseAdapter() {
                            @Override
                            public int getCount() {
                                return wasteContactNames[0].size();
                            }

                            @Override
                            public Object getItem(int position) {
                                return wasteContactNames[0].get(position);
                            }

                            @Override
                            public long getItemId(int position) {
                                return 0;
                            }

                            @Override
                            public View getView(final int position, View convertView, ViewGroup parent) {
                                // Recycled rows are reused, but the text and both click listeners
                                // are set again on every bind, so each row acts on its current
                                // position.
                                if(convertView == null)
                                    convertView = LayoutInflater.from(context).inflate(R.layout.item_textview_with_delete, null);

                                final TextView TV = (TextView) convertView.findViewById(R.id.item_textview);
                                ImageView deleteButton = (ImageView) convertView.findViewById(R.id.item_delete);

                                TV.setText(wasteContactNames[0].get(position));

                                TV.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A tap on the text sets the contact field; the list's
                                        // item click listener below does the same for taps
                                        // elsewhere in the row.
                                        contact.setText(wasteContactNames[0].get(position));
                                        dialog.dismiss();
                                    }
                                });

                                deleteButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Removes by position and rewrites the whole list under
                                        // the station's key. For example, names [A, B, C] with
                                        // position 1 deleted become [A, C], stored as A and C
                                        // joined by the separator; deleting the last name stores
                                        // an empty string.
                                        wasteContactNames[0].remove(position);

                                        String[] array = wasteContactNames[0].toArray(new String[wasteContactNames[0].size()]);
                                        // The key is the prefix plus the selected station's id,
                                        // for example wasteContactNames_7 for id 7; the popup
                                        // opens only when the position is above 0, so the station
                                        // entry is not null.
                                        AppGlobals.prefsEditor.putString("wasteContactNames_" + wasteStations.get(wasteStationSpinner.getSelectedItemPosition()).id,
                                                TextUtils.join("‚‗‚", array)).apply();

                                        // Refreshes the list after the removal so the rows show
                                        // the shortened list.
                                        notifyDataSetChanged();
                                    }
                                });

                                return convertView;
                            }
                        };




                        contactList.setAdapter(adapter);
                        contactList.setOnItemClickListener(new ListView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                contact.setText(wasteContactNames[0].get(position));
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                    } else {
                        Toast.makeText(context, "Valitse jäteasema!", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Choosing a station overwrites the typed fields with its values and loads its saved
            // contact names. Going back to position 0 restores the values saved on the form, which
            // makes returning to this dialog show earlier input.
            wasteStationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if(position > 0 && wasteStations.get(position) != null) {
                        WasteStation selectedStation = wasteStations.get(position);

                        // An empty stored string splits into an empty array, so a station with no
                        // saved names gets an empty list.
                        wasteContactNames[0] = new ArrayList<>(Arrays.asList(TextUtils.split(AppGlobals.appPrefs.getString("wasteContactNames_" + selectedStation.id, ""), "‚‗‚")));

                        Log.wtf("wasteContactNames", "names: " + wasteContactNames[0].toString());

                        // The station's contact_person also overwrites the contact field; the
                        // extra-info text is left untouched in this branch.
                        name.setText(selectedStation.getName());
                        addressEdit.setText(selectedStation.getStreet());
                        businessId.setText(selectedStation.getBusinessId());

                        // A blank postal code gives the city alone; otherwise "postcode city", for
                        // example "00100 City".
                        if (!selectedStation.getPostalCode().trim().isEmpty()) {
                            zipCity.setText(String.format("%s %s", selectedStation.getPostalCode(), selectedStation.getCity()));
                        } else {
                            zipCity.setText(selectedStation.getCity());
                        }
                        phone.setText(selectedStation.getPhone());
                        contact.setText(selectedStation.getContactPerson());
                    }
                    else {
                        // This branch also restores the business id and extra info from the form,
                        // each falling back to an empty string when null.
                        name.setText(form.getReceiverName() != null ? form.getReceiverName() : "");
                        addressEdit.setText(form.getReceiverAddress() != null ? form.getReceiverAddress() : "");
                        businessId.setText(form.getReceiverBusinessId() != null ? form.getReceiverBusinessId() : "");
                        zipCity.setText(form.getReceiverZipCity() != null ? form.getReceiverZipCity() : "");
                        phone.setText(form.getReceiverPhone() != null ? form.getReceiverPhone() : "");
                        contact.setText(form.getReceiverContact() != null ? form.getReceiverContact() : "");
                        extraText.setText(form.getExtraInfo() != null ? form.getExtraInfo() : "");
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            //Automatically selects the closest waste station by GPS position
            try {
                // Distances are in kilometres and the search starts at a 10000 km limit, so a
                // station at or beyond that distance is never chosen; index 0 means no choice.
                int closestWasteStation = 0;
                float distanceToClosest = 10000;
                if (ApeLocationService.hasGPSFix && ApeLocationService.latitude > 0 && ApeLocationService.longitude > 0) {
                    // Index 0 is null and skipped. For example, stations at 3.2 km (index 2) and
                    // 12.5 km (index 1) give closestWasteStation = 2.
                    for (int i = 0; i < wasteStations.size(); i++) {
                        if (wasteStations.get(i) != null) {
                            Location position = new Location("");
                            position.setLatitude(ApeLocationService.latitude);
                            position.setLongitude(ApeLocationService.longitude);

                            Location wastePosition = new Location("");
                            wastePosition.setLatitude(wasteStations.get(i).getLatitude());
                            wastePosition.setLongitude(wasteStations.get(i).getLongitude());

                            // Location.distanceTo returns metres, so dividing by 1000 gives
                            // kilometres to compare with the limit.
                            float distance = (position.distanceTo(wastePosition)) / 1000;
                            if (distance < distanceToClosest) {
                                closestWasteStation = i;
                                distanceToClosest = distance;
                            }
                        }
                    }
                }
                // Setting the selection fires the spinner listener, which fills the fields from
                // the closest station and replaces any values restored from the form above.
                if (closestWasteStation > 0) {
                    Log.wtf("distancetest", "Closest waste station is " + wasteStations.get(closestWasteStation).getName() + ", " + String.format(Locale.US, "%.2f", distanceToClosest) + " km away");
                    wasteStationSpinner.setSelection(closestWasteStation);
                }
            } catch (Exception e) {
            }

            ok.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void onClick(View v) {
                    //Save contact name to waste contact names if not empty and wasn't saved already
                    if (wasteStationSpinner.getSelectedItemPosition() > 0 && !contact.getText().toString().trim().isEmpty() && !wasteContactNames[0].contains(contact.getText().toString())) {
                        wasteContactNames[0].add(contact.getText().toString());
                        String[] array = wasteContactNames[0].toArray(new String[wasteContactNames[0].size()]);
                        AppGlobals.prefsEditor.putString("wasteContactNames_" + wasteStations.get(wasteStationSpinner.getSelectedItemPosition()).id,
                                TextUtils.join("‚‗‚", array)).apply();
                    }
                    // A manually entered receiver has no station, so its id on the form is 0.
                    if (wasteStationSpinner.getSelectedItemPosition() > 0) {
                        form.setReceiverId(wasteStations.get(wasteStationSpinner.getSelectedItemPosition()).id);
                    }
                    else {
                        form.setReceiverId(0);
                    }

                    //Test that all required input is filled
                    if (name.getText().toString().trim().isEmpty() || (addressEdit.getText().toString().trim().isEmpty() && form.getEndLatitude() == 0) || (zipCity.getText().toString().trim().isEmpty() && form.getEndLatitude() == 0) || contact.getText().toString().trim().isEmpty() || businessId.getText().toString().trim().isEmpty()) {
                        Toast.makeText(context, "Täytä kaikki pakolliset (*) tiedot!", Toast.LENGTH_SHORT).show();
                    }
                    else {
                        //Save receiver info to form
                        form.setReceiverName(name.getText().toString());
                        form.setReceiverAddress(addressEdit.getText().toString());
                        form.setReceiverZipCity(zipCity.getText().toString());
                        form.setReceiverPhone(phone.getText().toString());
                        form.setReceiverContact(contact.getText().toString());
                        form.setReceiverBusinessId(businessId.getText().toString());
                        form.setExtraInfo(extraText.getText().toString());

                        //Show waste driver info dialog
                        final WasteBasicDialog driverDialog = new WasteBasicDialog(context);
                        driverDialog.title.setText(context.getString(R.string.waste_driver_info));
                        driverDialog.addressTV.setText(context.getString(R.string.street_address_mandatory));
                        driverDialog.imageButton.setVisibility(View.GONE);
                        driverDialog.imageButton2.setVisibility(View.GONE);
                        driverDialog.copyNameButton.setText("Kuljettaja ->");
                        // Toggles the contact between empty and the session user's first forename;
                        // unlike the producer toggle, it trims the contact before comparing.
                        driverDialog.copyNameButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (driverDialog.contact.getText().toString().trim().equals(AppGlobals.Comm(context).getSessionInfo().getUserForenameFirst())) {
                                    driverDialog.contact.setText("");
                                }
                                else {
                                    driverDialog.contact.setText(AppGlobals.Comm(context).getSessionInfo().getUserForenameFirst());
                                }
                            }
                        });

                        //Fill in driver info

                        driverDialog.nameLabel.setText("Kuljettaja");
                        // The driver name is built as "company / full name" from the session and
                        // the field is disabled, so it cannot be edited.
                        driverDialog.name.setText(String.format("%s / %s", AppGlobals.Comm(context).getSessionInfo().carCompanyName, AppGlobals.Comm(context).getSessionInfo().UserFullname));
                        driverDialog.name.setEnabled(false);

                        // Each field prefers a non-empty value already on the form, then the
                        // preference saved by the last successful driver ok, then an empty string.
                        driverDialog.addressEdit.setText(form.getDriverAddress() != null && !form.getDriverAddress().isEmpty() ? form.getDriverAddress() : AppGlobals.appPrefs.getString("wasteDriverAddress", ""));
                        driverDialog.zipCity.setText(form.getDriverZipCity() != null && !form.getDriverZipCity().isEmpty() ? form.getDriverZipCity() : AppGlobals.appPrefs.getString("wasteDriverZipCity", ""));
                        driverDialog.phone.setText(form.getDriverPhone() != null && !form.getDriverPhone().isEmpty() ? form.getDriverPhone() : AppGlobals.appPrefs.getString("wasteDriverPhone", ""));
                        driverDialog.contact.setText(form.getDriverContact() != null && !form.getDriverContact().isEmpty() ? form.getDriverContact() : AppGlobals.appPrefs.getString("wasteDriverContact", ""));

                        Cursor cursor;
                        // The company row for the session's YID fills only fields that are still
                        // blank; zip is filled only when both zipcode and city are non-null.
                        cursor = AppGlobals.Database(context).getDatabase().rawQuery("SELECT * FROM rape_companies WHERE companies_id=?",
                                new String[]{AppGlobals.Comm(context).getSessionInfo().YID});
                        // With no matching row nothing is filled, and the cursor is still closed
                        // below.
                        if(cursor.moveToFirst()) {
                            if (driverDialog.addressEdit.getText().toString().trim().isEmpty() && !cursor.isNull(cursor.getColumnIndex("companies_street_address"))) {
                                driverDialog.addressEdit.setText(cursor.getString(cursor.getColumnIndex("companies_street_address")));
                            }
                            if (driverDialog.zipCity.getText().toString().trim().isEmpty() && !cursor.isNull(cursor.getColumnIndex("companies_zipcode")) && !cursor.isNull(cursor.getColumnIndex("companies_city"))) {
                                driverDialog.zipCity.setText(
                                        String.format("%s %s"
                                                , cursor.getString(cursor.getColumnIndex("companies_zipcode"))
                                                , cursor.getString(cursor.getColumnIndex("companies_city"))
                                        )
                                );
                            }
                        }
                        cursor.close();

                        driverDialog.ok.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Test that all required input is filled
                                if (driverDialog.addressEdit.getText().toString().trim().isEmpty() || driverDialog.zipCity.getText().toString().trim().isEmpty() || driverDialog.contact.getText().toString().trim().isEmpty()) {
                                    Toast.makeText(context, "Täytä kaikki pakolliset (*) tiedot!", Toast.LENGTH_SHORT).show();
                                }
                                else {
                                    //Save general waste driver info to ApePrefs
                                    AppGlobals.prefsEditor.putString("wasteDriverAddress", driverDialog.addressEdit.getText().toString());
                                    AppGlobals.prefsEditor.putString("wasteDriverZipCity", driverDialog.zipCity.getText().toString());
                                    AppGlobals.prefsEditor.putString("wasteDriverPhone", driverDialog.phone.getText().toString());
                                    AppGlobals.prefsEditor.putString("wasteDriverContact", driverDialog.contact.getText().toString());
                                    // A single apply commits all four keys, which then serve as
                                    // defaults for the next driver dialog.
                                    AppGlobals.prefsEditor.apply();


                                    //Save driver info to form
                                    form.setDriverName(driverDialog.name.getText().toString());
                                    form.setDriverAddress(driverDialog.addressEdit.getText().toString());
                                    form.setDriverZipCity(driverDialog.zipCity.getText().toString());
                                    form.setDriverPhone(driverDialog.phone.getText().toString());
                                    // The car registration comes from the session, not from any
                                    // field in the dialog.
                                    form.setDriverCarReg(AppGlobals.Comm(context).getSessionInfo().CarRegNumber);
                                    form.setDriverContact(driverDialog.contact.getText().toString());

                                    //Show signing dialog for waste receiver
                                    final SignatureDialog signatureDialog = new SignatureDialog(lastProduct, 3, context, lastMassUnloaded);
                                    signatureDialog.title.setText(context.getString(R.string.receiver_signing));
                                    signatureDialog.ok.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            if(signatureDialog.saveSigning(context)) {
                                                //Show signing dialog for waste driver
                                                final SignatureDialog driverSigningDialog = new SignatureDialog(lastProduct, 2, context, lastMassUnloaded);
                                                driverSigningDialog.loadSigning();
                                                driverSigningDialog.title.setText(context.getString(R.string.driver_signing));
                                                driverSigningDialog.ok.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        // On success all four dialogs close from the top
                                                        // down: driver signing, receiver signing, driver,
                                                        // then receiver.
                                                        if (driverSigningDialog.saveSigning(context)) {
                                                            driverSigningDialog.dialog.dismiss();
                                                            signatureDialog.dialog.dismiss();
                                                            driverDialog.dialog.dismiss();
                                                            dialog.dismiss();

                                                            // The form's generated id comes from the trip data's
                                                            // row id, so tripData must be non-null on this path.
                                                            form.setGeneratedId(tripData.rowId);

                                                            //Set sendToSyke to 1 if all signings have been filled.
                                                            if (form.getProducerSigning() != null && !form.getProducerSigning().trim().isEmpty() && form.getReceiverSigning() != null && !form.getReceiverSigning().trim().isEmpty() && form.getDriverSigning() != null && !form.getDriverSigning().trim().isEmpty()) {
                                                                form.setSendToSyke(1);
                                                            }

                                                            //Send WasteProductForm to server
                                                            AppGlobals.Comm(context).sendWasteProductForm(form.toXml());
                                                        } else {
                                                            // If saving the driver signature fails, a toast asks
                                                            // for the signing and every dialog in the chain
                                                            // stays open.
                                                            Toast.makeText(context, context.getString(R.string.input_signing), Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                });
                                            }
                                            else {
                                                // If the receiver signing fails to save, the driver
                                                // signing step is not opened.
                                                Toast.makeText(context, context.getString(R.string.input_print_name), Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        }
        // Unlike the one-argument constructor, this one shows the dialog only after all fields and
        // listeners are set, so it opens already filled in.
        dialog.show();
    }
}
