package fi.dallatra.ape.kpn;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;
import fi.dallatra.ape.adapters.LoadingRequestAdapter;
import fi.dallatra.ape.db.SQLiteSelectBaseActivity;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.pricecalc.TimeSpan;
import fi.dallatra.ape.printer.MTP40ReceiptFormatter;
import fi.dallatra.ape.printer.ReceiptFormatter;
import fi.dallatra.ape.util.ApeAndroid;
import fi.dallatra.ape.util.ApeFormat;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Activity that builds the cargobook summary dialog. It totals the saved trips per product, monttu
 * and unit, and prints the summary, all-trips and koontikuitti receipts.
 */
public class KPNCargobooksActivity2 extends SQLiteSelectBaseActivity implements
        LoadingRequestAdapter.ClickListener,
        LoadingRequestAdapter.DataLoadedListener,
        LoadingRequestAdapter.RequestSentListener {

    private Logger log;

    private TextView worksiteText;
    private TextView customerText;
    private EditText comment;

    private int orderId;

    /**
     * Stays null until a cargobook is chosen. showSummary dereferences it unconditionally.
     */
    private ApeCargobook apeCargobook = null;

    /**
     * Displays a cargobook summary view to the user
     *
     * @param rootView The root view of the activity, used to detect the soft keyboard
     */
    public void showSummary(final View rootView) throws ParseException {

        // apeCargobook must be set before this is called, because its ids and comments are used
        // throughout. customerText and worksiteText are read once here for all receipts.
        log.debug("Show cargobook summary");

        final Dialog dialog = new Dialog(this, android.R.style.Theme_Light);
        dialog.setTitle(getString(R.string.cargobook_summary));
        dialog.setContentView(R.layout.kpn_dialog_summary);

        TextView summaryText = dialog.findViewById(R.id.summaryTV);
        Button printCargobookSummary = dialog.findViewById(R.id.kpn_print_summary_button);
        Button printCargobookKoontikuitti = dialog.findViewById(R.id.kpn_print_koonti_button);
        Button printCargobookAll = dialog.findViewById(R.id.kpn_print_all_button);
        Button kpn_changevalue_cancel = dialog.findViewById(R.id.kpn_changevalue_cancel);
        Button kpn_changevalue_ok = dialog.findViewById(R.id.kpn_changevalue_ok);

        // Getting the number of trips made for this cargobook. This is used total sums
        String sqlQuery = "SELECT COUNT(*) as sum, SUM(distance) as kmsum, MIN(start_time) AS start_time, MAX(end_time) as end_time FROM kpn_saved_travels WHERE cargobook_id = ?";
        final Cursor amountSumCursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery(sqlQuery, new String[]{apeCargobook.cargobookId});
        amountSumCursor.moveToFirst();
        amountSumCursor.getInt(amountSumCursor.getColumnIndex("sum")); // not needed

        /*
         * Basically since the dialog is very wide and tall, when user opens the keyboard, the screen automatically shifts up so we can't see the bottom part of it.
         * Because of this the save and cancel button takes a significant amount of space, so we want to hide all the extra info such as trips and kms when the keyboard is open.
         */
        final ViewTreeObserver.OnGlobalLayoutListener windowLayout = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                // This is the root view's full height, which includes the part the soft keyboard
                // covers. That is why it can be compared with the visible frame's bottom edge.
                int screenHeight = rootView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // The keyboard counts as open when it covers more than 15% of the root height. For
                // example, on a 1920 px root a visible bottom of 1100 gives 820 > 288, so the rows
                // are hidden. A navigation bar of about 126 px stays under 288, so the rows stay
                // visible.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    dialog.findViewById(R.id.summary_customer_row).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_worksite_row).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_comment_row).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_trips_row).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_km_row).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_time_row).setVisibility(View.GONE);
                    dialog.findViewById(R.id.summary_total_row).setVisibility(View.GONE);

                } else {
                    // keyboard is closed
                    dialog.findViewById(R.id.summary_customer_row).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.summary_worksite_row).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.summary_comment_row).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.summary_trips_row).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.summary_km_row).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.summary_time_row).setVisibility(View.VISIBLE);
                    dialog.findViewById(R.id.summary_total_row).setVisibility(View.VISIBLE);
                }
            }
        };

        // The listener is registered on the activity's root view, not on the dialog. It keeps
        // running until it is removed, and the OK and Cancel handlers remove it before dismissing.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(windowLayout);


        // If no trips for this cargobook => disable teh print buttons
        if (amountSumCursor.getString(amountSumCursor.getColumnIndex("kmsum")) == null || amountSumCursor.getCount() == 0) {

            dialog.findViewById(R.id.cb_summary_table).setVisibility(View.GONE);
            summaryText.setVisibility(View.VISIBLE);
            summaryText.setText(getString(R.string.cargobook_no_trips));

            printCargobookSummary.setVisibility(View.INVISIBLE);
            printCargobookKoontikuitti.setVisibility(View.INVISIBLE);

        } else {

            Float kilometerSum = amountSumCursor.getFloat(amountSumCursor.getColumnIndex("kmsum"));

            // Getting trip and driving times
            Date start_date = ApeFormat.sqlDateTimeFormat().parse(amountSumCursor.getString(amountSumCursor.getColumnIndex("start_time")));
            Date end_date = ApeFormat.sqlDateTimeFormat().parse(amountSumCursor.getString(amountSumCursor.getColumnIndex("end_time")));

            int minutes = (int) getDateDiff(start_date, end_date, TimeUnit.MINUTES) % 60;
            int hours = (int) getDateDiff(start_date, end_date, TimeUnit.MINUTES) / 60;
            int seconds = (int) getDateDiff(start_date, end_date, TimeUnit.SECONDS);

            String tripTime = (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;

            final String customer = customerText.getText().toString();
            final String worksite = worksiteText.getText().toString();

            /*
             * Map for summing the amounts per product, monttu and unit, and the list of the counted trip row ids.
             * A trip row id already in the list is not counted again in the kilometers and durations.
             */
            HashMap<String, Double> amounts = new HashMap<>();
            ArrayList<String> trips = new ArrayList<>();

            double kilometerSumInLoop = 0;
            int durationSum = 0;

            // Koontikuitti stuff
            Map<String, Koontikuitti> koontikuitti = new TreeMap<>();

            // For calculating all the total sums, we need to run through the table and calculate all the sums
            final Cursor cursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=? ORDER BY end_time ASC", new String[]{apeCargobook.cargobookId});
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {

                // The driver km is used as typed whenever it is not blank. It is not trimmed, so "
                // 12" and "12" produce different group keys. Null or blank km becomes "".
                final String inputKmFront = !cursor.isNull(cursor.getColumnIndex("driver_input_km")) && !cursor.getString(cursor.getColumnIndex("driver_input_km")).trim().isEmpty() ? cursor.getString(cursor.getColumnIndex("driver_input_km")) : "";

                /*
                 * Basically we want to sum all the amounts, that have the same driver input km, product and monttu ID.
                 * All this information is stored in the map key ("km;product name;monttu id").
                 */
                final String koontiKrivi = (cursor.getString(cursor.getColumnIndex("travels_mass_type")).equals("h") ? "0" : inputKmFront) + ";" + cursor.getString(cursor.getColumnIndex("product_front")) + " " + cursor.getString(cursor.getColumnIndex("product_name_front")) + ";" + cursor.getString(cursor.getColumnIndex("product_monttu_id"));

                if (!koontikuitti.containsKey(koontiKrivi)) {

                    Koontikuitti koontiInfo = new Koontikuitti();
                    koontiInfo.key = koontiKrivi;
                    koontiInfo.totalAmount += cursor.getDouble(cursor.getColumnIndex("amount_front"));
                    // The group's unit comes from its first row. Later rows with the same key only
                    // add their amount and travel.
                    koontiInfo.unit = cursor.getString(cursor.getColumnIndex("travels_mass_type"));

                    KoontiTravel newTravel = new KoontiTravel();
                    newTravel.stopTime = ApeFormat.dateTimeFormat().format(ApeFormat.sqlDateTimeFormat().parse(cursor.getString(cursor.getColumnIndex("end_time"))));
                    newTravel.koontiKuittiKey = koontiKrivi;
                    newTravel.amount = cursor.getDouble(cursor.getColumnIndex("amount_front"));

                    koontiInfo.travels.add(newTravel);

                    koontikuitti.put(koontiKrivi, koontiInfo);

                    Log.wtf("koonti", "added new koonti: " + koontiInfo.toString());

                    // Key exists
                } else {

                    Koontikuitti koontiInfo = koontikuitti.get(koontiKrivi);
                    koontiInfo.totalAmount += cursor.getDouble(cursor.getColumnIndex("amount_front"));

                    KoontiTravel newTravel = new KoontiTravel();
                    newTravel.stopTime = ApeFormat.dateTimeFormat().format(ApeFormat.sqlDateTimeFormat().parse(cursor.getString(cursor.getColumnIndex("end_time"))));
                    newTravel.koontiKuittiKey = koontiKrivi;
                    newTravel.amount = cursor.getDouble(cursor.getColumnIndex("amount_front"));

                    koontiInfo.travels.add(newTravel);

                    koontikuitti.put(koontiKrivi, koontiInfo);

                    Log.wtf("koonti", "updated existing: " + koontiInfo.toString());
                }


                // We don't want to count same amounts
                if (!trips.contains(cursor.getString(cursor.getColumnIndex("row_id")))) {
                    trips.add(cursor.getString(cursor.getColumnIndex("row_id")));
                    kilometerSumInLoop += cursor.getDouble(cursor.getColumnIndex("distance"));

                    // Adding up the durations
                    if (durationSum == 0) {
                        durationSum = cursor.getInt(cursor.getColumnIndex("duration"));
                    } else {
                        durationSum += cursor.getInt(cursor.getColumnIndex("duration"));
                    }
                }

                /*
                 * Compiling the amount
                 */
                final String amountKey = cursor.getString(cursor.getColumnIndex("product_front")) + " " + cursor.getString(cursor.getColumnIndex("product_name_front")) + ";" + cursor.getString(cursor.getColumnIndex("product_monttu_id")) + ";" + (cursor.getString(cursor.getColumnIndex("travels_mass_type")).isEmpty() ? " " : cursor.getString(cursor.getColumnIndex("travels_mass_type"))) + "";
                if (amounts.containsKey(amountKey)) {

                    Log.wtf("amounttest", cursor.getString(cursor.getColumnIndex("product_name_front")) + " exists. Adding amount of " + cursor.getDouble(cursor.getColumnIndex("amount_front")));
                    Log.wtf("amounttest", "Adding to old value of " + amounts.get(amountKey));
                    amounts.put(amountKey, cursor.getDouble(cursor.getColumnIndex("amount_front")) + amounts.get(amountKey));

                    // Key does not exist yet
                } else {

                    Log.wtf("amounttest", cursor.getString(cursor.getColumnIndex("product_name_front")) + " not existing. Adding new amount of " + cursor.getDouble(cursor.getColumnIndex("amount_front")));

                    amounts.put(amountKey, cursor.getDouble(cursor.getColumnIndex("amount_front")));
                }


                cursor.moveToNext();
            }
            cursor.close();

            // --------------------------------------
            // --------------------------------------
            // Done with calculating everyhing
            // Now we can actually start doing the dialog stuff
            // --------------------------------------
            // --------------------------------------

            Log.wtf("amounttest", "amounts: " + amounts.toString());

            TextView summaryComment = dialog.findViewById(R.id.cb_summary_comment);

            summaryComment.setText(apeCargobook.comment);

            TextView summaryCustomer = dialog.findViewById(R.id.cb_summary_customer);

            summaryCustomer.setText(customer);

            TextView summaryWorksite = dialog.findViewById(R.id.cb_summary_worksite);

            summaryWorksite.setText(worksite);

            TextView summaryTrips = dialog.findViewById(R.id.cb_summary_trips);

            summaryTrips.setText(String.valueOf(trips.size()));

            ((TextView) dialog.findViewById(R.id.cb_summary_kilometers)).setText(String.format("%.1f", kilometerSumInLoop).replace(".", ",") + " km");

            TextView summaryDriverTime = dialog.findViewById(R.id.cb_summary_driving_time);

            // durationSum is treated as seconds, the sum of each counted trip's duration column.
            summaryDriverTime.setText(TimeSpan.FromSeconds(durationSum).toStringDisplay());

            TextView summaryTotal = dialog.findViewById(R.id.cb_summary_total);


            // Calculating the total sums
            summaryTotal.setText("");
            for (Map.Entry<String, Double> entry : amounts.entrySet()) {

                String[] quantities = entry.getKey().split(";"); // 0 = product, 1 = monttu id, 2 = unit
                Double amount = entry.getValue();

                String productNameMap = "";
                if (!quantities[1].trim().isEmpty()) {
                    productNameMap = OrderProduct.getMonttuName(getApplicationContext(), quantities[1]);
                }

                // Locale.US forces a dot decimal separator, so 12.5 prints as "12.50" regardless
                // of device locale.
                summaryTotal.setText(summaryTotal.getText().toString() + quantities[0].trim() + " " + (productNameMap.isEmpty() ? " " : " (" + productNameMap + ") ") + String.format(Locale.US, "%.2f", amount) + quantities[2] + "\n");

            }

            // --------------------------------------
            // --------------------------------------

            final ArrayList<String> tmpTripsList = trips;
            // These final copies let the anonymous click listeners capture values that are
            // reassigned inside the loop above. The listeners print the sums as they were when the
            // dialog was built.
            final double kmSumFinal = kilometerSumInLoop;
            final int finalDurationSum = durationSum;
            final Dialog dialogFinal = dialog;

            printCargobookSummary.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {

                        // Grabbing the default order number just in case it could't be find from the database (at least it's something)
                        String orderNumber = apeCargobook.orderId;

                        // These will be updated with the correct ones
                        String deliveryAddress = "";
                        String deliveryPhoneNumber = "";
                        String rowReferenceNumber = "";

                        /*
                         * This might not work properly with multiple 'rows'. Or maybe they all will have the same information so we can just grab the first one found (like this).
                         * Basically this is all 'Asiakasnumero', 'Toimitustiedot', 'Puhelin', 'Reference number'
                         */
                        final Cursor cursorClient = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT rowOrderKey, rowDeliveryAddress, rowDeliveryAddress2, rowReferenceNumber FROM orderrow WHERE rowOrderId=?", new String[]{apeCargobook.orderId});
                        // Only the first orderrow of the order is used for the order key, address,
                        // phone and reference. If no row exists, the order number falls back to
                        // apeCargobook.orderId and the other fields print empty.
                        if (cursorClient.moveToFirst()) {

                            // Order key
                            if (!cursorClient.isNull(cursorClient.getColumnIndex("rowOrderKey")) && !cursorClient.getString(cursorClient.getColumnIndex("rowOrderKey")).isEmpty()) {
                                // An empty or null rowOrderKey keeps the fallback order number.
                                orderNumber = cursorClient.getString(cursorClient.getColumnIndex("rowOrderKey"));
                            }

                            // delivery address
                            deliveryAddress = !cursorClient.isNull(cursorClient.getColumnIndex("rowDeliveryAddress")) ? cursorClient.getString(cursorClient.getColumnIndex("rowDeliveryAddress")) : "";
                            deliveryPhoneNumber = !cursorClient.isNull(cursorClient.getColumnIndex("rowDeliveryAddress2")) ? cursorClient.getString(cursorClient.getColumnIndex("rowDeliveryAddress2")) : "";

                            // delivery number (client id)
                            rowReferenceNumber = !cursorClient.isNull(cursorClient.getColumnIndex("rowReferenceNumber")) ? cursorClient.getString(cursorClient.getColumnIndex("rowReferenceNumber")) : "";

                        }

                        cursorClient.close();


                        ReceiptFormatter receiptSummary = new MTP40ReceiptFormatter();
                        // Size and bold modes go straight to the printer. They must be on before
                        // the title is sent and off before rcpt's buffered lines are sent at the
                        // end, otherwise the whole receipt would print double size.
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                        receiptSummary.load("TOSITE");
                        try {
                            // An IOException while sending the title is only logged and the rest
                            // of the receipt is still attempted. Any other exception reaches the
                            // outer catch, which shows the printer-not-attached dialog.
                            receiptSummary.sendToPrinter(AppGlobals.Printer);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        final MTP40ReceiptFormatter rcpt = new MTP40ReceiptFormatter();
                        rcpt.feed(1);

                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);

                        /*
                         * Printing general information
                         */
                        rcpt.printL("Tilausnumero " + orderNumber);
                        rcpt.printL(ApeFormat.dateTimeFormat().format(new Date()));
                        rcpt.printLR("" + getString(R.string.car), AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber);
                        rcpt.feed(1);
                        rcpt.printL(getString(R.string.customer));
                        rcpt.printL(customer.isEmpty() ? "-" : customer);
                        rcpt.printL(getString(R.string.delivery_address));
                        rcpt.printL(deliveryAddress.trim());
                        rcpt.printL(getString(R.string.phone));
                        rcpt.printL(deliveryPhoneNumber.trim());
                        rcpt.printL(getString(R.string.worksite_number));
                        // A tyonumeroId of "0" means no worksite number, so an empty line is
                        // printed in its place.
                        rcpt.printL(!apeCargobook.tyonumeroId.equals("0") ? apeCargobook.tyonumeroId : "");
                        rcpt.printL(getString(R.string.worksite_name));
                        rcpt.printL(worksite.isEmpty() ? "-" : worksite);
                        rcpt.feed(1);
                        rcpt.printLR(getString(R.string.number_of_trips), String.valueOf(tmpTripsList.size()));
                        // The km total is formatted in the default locale and then any dot becomes
                        // a comma. For example, 12.34 gives "12,3 km". Under a comma locale the
                        // replace changes nothing.
                        rcpt.printLR(getString(R.string.kilometers), String.format("%.1f", kmSumFinal).replace(".", ",") + " km");
                        rcpt.printLR(getString(R.string.driving_time), TimeSpan.FromSeconds(finalDurationSum).toStringDisplay());
                        rcpt.printLR(getString(R.string.reference), rowReferenceNumber.trim());
                        rcpt.printLR(getString(R.string.comment), !apeCargobook.comment.isEmpty() ? apeCargobook.comment.trim() : "-");

                        // This reads the dialog's comment box at click time, so unsaved edits are
                        // included. The line is only printed when the box is not empty.
                        if (!((EditText) dialogFinal.findViewById(R.id.comment)).getText().toString().isEmpty()) {
                            rcpt.printLR("", ((EditText) dialogFinal.findViewById(R.id.comment)).getText().toString());
                        }

                        rcpt.feed(1);
                        rcpt.printR(AppGlobals.Comm(getApplicationContext()).getSessionInfo().carCompanyName);

                        /*
                         * Printing the total sums
                         */
                        rcpt.feed(1);

                        for (Map.Entry<String, Double> entry : amounts.entrySet()) {

                            String key = entry.getKey();
                            Double value = entry.getValue();
                            String[] quantities = key.split(";"); // 0 = product, 1 = monttu id, 2 = unit

                            rcpt.printLRLongLeft(quantities[0].trim(), String.format(Locale.US, "%.2f", value) + quantities[2]);

                            String productMonttuName = "";
                            if (!quantities[1].trim().isEmpty()) {
                                productMonttuName = OrderProduct.getMonttuName(getApplicationContext(), quantities[1]);
                            }

                            if (!productMonttuName.isEmpty()) {
                                rcpt.printL("   (" + productMonttuName + ")");
                            }
                        }

                        rcpt.feed(1);
                        rcpt.printL("Kuittaus");
                        rcpt.printUnderline();
                        rcpt.feed(3);
                        rcpt.sendToPrinter(AppGlobals.Printer);

                    } catch (Exception e) {
                        e.printStackTrace();

                        ApeAndroid.showDialogOk(getString(R.string.error_title), getString(R.string.printer_not_attached), KPNCargobooksActivity2.this);
                    }
                }
            });

            // Unlike the summary button, this and the koonti handler catch only IOException and
            // show no error dialog on failure.
            printCargobookAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Grabbing the default order number just in case it could't be find from the database (at least it's something)
                    String orderNumber = apeCargobook.orderId;

                    // These will be updated with the correct ones
                    String deliveryAddress = "";
                    String deliveryPhoneNumber = "";
                    String rowReferenceNumber = "";

                    /*
                     * This might not work properly with multiple 'rows'. Or maybe they all will have the same information so we can just grab the first one found (like this).
                     * Basically this is all 'Asiakasnumero', 'Toimitustiedot', 'Puhelin', 'Reference number'
                     */
                    final Cursor cursorClient = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT rowOrderKey, rowDeliveryAddress, rowDeliveryAddress2, rowReferenceNumber FROM orderrow WHERE rowOrderId=?", new String[]{apeCargobook.orderId});
                    if (cursorClient.moveToFirst()) {

                        // Order key
                        if (!cursorClient.isNull(cursorClient.getColumnIndex("rowOrderKey")) && !cursorClient.getString(cursorClient.getColumnIndex("rowOrderKey")).isEmpty()) {
                            orderNumber = cursorClient.getString(cursorClient.getColumnIndex("rowOrderKey"));
                        }

                        // delivery address
                        deliveryAddress = !cursorClient.isNull(cursorClient.getColumnIndex("rowDeliveryAddress")) ? cursorClient.getString(cursorClient.getColumnIndex("rowDeliveryAddress")) : "";
                        deliveryPhoneNumber = !cursorClient.isNull(cursorClient.getColumnIndex("rowDeliveryAddress2")) ? cursorClient.getString(cursorClient.getColumnIndex("rowDeliveryAddress2")) : "";

                        // delivery number (client id)
                        rowReferenceNumber = !cursorClient.isNull(cursorClient.getColumnIndex("rowReferenceNumber")) ? cursorClient.getString(cursorClient.getColumnIndex("rowReferenceNumber")) : "";

                    }

                    cursorClient.close();


                    // Printing the header information
                    try {
                        ReceiptFormatter receiptSummary = new MTP40ReceiptFormatter();
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                        receiptSummary.load("KAIKKI AJOTIEDOT");
                        receiptSummary.sendToPrinter(AppGlobals.Printer);

                        final MTP40ReceiptFormatter rcpt = new MTP40ReceiptFormatter();
                        rcpt.feed(1); // feed one line

                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);

                        rcpt.printL(ApeFormat.dateTimeFormat().format(new Date()));

                        /*
                         * Printing general information
                         */
                        rcpt.printLEvenRight("Tilausnumero ", orderNumber);
                        rcpt.printLEvenRight("Auto         ", AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber + " (" + AppGlobals.Comm(getApplicationContext()).getSessionInfo().carCompanyName + ")");
                        rcpt.feed(1); // feed one line
                        rcpt.printLEvenRight("Asiakas      ", customer.isEmpty() ? "" : customer.trim());
                        rcpt.printLEvenRight("Toimitus     ", deliveryAddress); // address
                        rcpt.printLEvenRight("Puhelin      ", deliveryPhoneNumber); // phone
                        rcpt.printLEvenRight("Työmaan nro  ", !apeCargobook.tyonumeroId.equals("0") ? apeCargobook.tyonumeroId : ""); // worksite number
                        // A worksite shown as "-" is treated the same as an empty one.
                        rcpt.printLEvenRight("Työmaan nimi ", (!worksite.trim().isEmpty() && !worksite.equals("-")) ? worksite.trim() : ""); // worksite name
                        rcpt.feed(1); // feed one line
                        rcpt.printLEvenRight("Viite        ", rowReferenceNumber.trim()); // ref. no.
                        // comment is the field assigned from this dialog further down, before
                        // show(). By the time a button can be clicked, it refers to this dialog's
                        // box.
                        rcpt.printLEvenRight("Kommentti    ", !comment.getText().toString().trim().isEmpty() ? comment.getText().toString().trim() : "-"); // comment
                        rcpt.feed(1); // feed one line
                        rcpt.sendToPrinter(AppGlobals.Printer);

                        // Cursor for printing the trip information
                        final Cursor singleTripCursor = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT * FROM kpn_saved_travels WHERE cargobook_id=?", new String[]{apeCargobook.cargobookId});

                        // Printing each trip, if there are any
                        if (singleTripCursor.moveToFirst()) {

                            // This query has no ORDER BY, so trips print in whatever order the
                            // database returns them. The koonti lists, by contrast, follow
                            // end_time.
                            while (!singleTripCursor.isAfterLast()) {

                                final MTP40ReceiptFormatter rcpt2 = new MTP40ReceiptFormatter();
                                AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                                rcpt2.printL(singleTripCursor.getString(singleTripCursor.getColumnIndex("product_front")).trim() + " " + singleTripCursor.getString(singleTripCursor.getColumnIndex("product_name_front")).trim());

                                //--------------------------------------
                                // Monttuid, if one exists
                                //--------------------------------------
                                if (!OrderProduct.getMonttuName(getApplicationContext(), singleTripCursor.getString(singleTripCursor.getColumnIndex("product_monttu_id"))).isEmpty()) {
                                    rcpt2.printL("   (" + OrderProduct.getMonttuName(getApplicationContext(), singleTripCursor.getString(singleTripCursor.getColumnIndex("product_monttu_id"))) + ")");
                                }

                                /*
                                 * Printing the date
                                 */
                                try {
                                    // If end_time doesn't parse, nothing of this trip is printed.
                                    // rcpt2 is only sent after the parse, so the product line is
                                    // dropped too, and the loop still moves on to the next trip.
                                    Date stopTime = ApeFormat.sqlDateTimeFormat().parse(singleTripCursor.getString(singleTripCursor.getColumnIndex("end_time")));
                                    // Unlike the koonti and summary receipts, the amount here is
                                    // the raw double joined to the unit with no space and no fixed
                                    // decimals, for example "3.5t".
                                    rcpt2.printLRLongLeft("  " + ApeFormat.dateTimeFormat().format(stopTime), singleTripCursor.getDouble(singleTripCursor.getColumnIndex("amount_front")) + singleTripCursor.getString(singleTripCursor.getColumnIndex("travels_mass_type")));

                                    rcpt2.sendToPrinter(AppGlobals.Printer); // sending to the printer

                                    /*
                                     * Formatting the receipt text and printing the information
                                     */
                                    final MTP40ReceiptFormatter rcpt3 = new MTP40ReceiptFormatter();
                                    AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);

                                    // Printing the comment, if it exists
                                    if (!singleTripCursor.getString(singleTripCursor.getColumnIndex("comment")).trim().isEmpty()) {
                                        rcpt3.printLEvenRight("  ", singleTripCursor.getString(singleTripCursor.getColumnIndex("comment")));
                                    }

                                    rcpt3.feed(1); // feed one line
                                    rcpt3.sendToPrinter(AppGlobals.Printer); // sending to printer

                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                // Moving the cursor forward
                                singleTripCursor.moveToNext();
                            }

                            /*
                             * Adding the 'kuittaus'
                             */
                            final MTP40ReceiptFormatter rcpt4 = new MTP40ReceiptFormatter();
                            // The signature block is only reached when the cargobook has at least
                            // one trip.
                            rcpt4.printL("Kuittaus");
                            rcpt4.printUnderline();
                            rcpt4.feed(3);
                            rcpt4.sendToPrinter(AppGlobals.Printer);

                        }

                        singleTripCursor.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                    }


                }
            });


            printCargobookKoontikuitti.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Grabbing the default order number just in case it could't be find from the database (at least it's something)
                    String orderNumber = apeCargobook.orderId;

                    // These will be updated with the correct ones
                    String deliveryAddress = "";
                    String rowDeliveryAddress2 = "";
                    String rowReferenceNumber = "";

                    /*
                     * This might not work properly with multiple 'rows'. Or maybe they all will have the same information so we can just grab the first one found (like this).
                     * Basically this is all 'Asiakasnumero', 'Toimitustiedot', 'Puhelin', 'Reference number'
                     */
                    final Cursor cursorClient = AppGlobals.Database(getApplicationContext()).getDatabase().rawQuery("SELECT rowOrderKey, rowDeliveryAddress, rowDeliveryAddress2, rowReferenceNumber FROM orderrow WHERE rowOrderId=?", new String[]{apeCargobook.orderId});
                    if (cursorClient.moveToFirst()) {

                        // Order key
                        if (!cursorClient.isNull(cursorClient.getColumnIndex("rowOrderKey")) && !cursorClient.getString(cursorClient.getColumnIndex("rowOrderKey")).isEmpty()) {
                            orderNumber = cursorClient.getString(cursorClient.getColumnIndex("rowOrderKey"));
                        }

                        // delivery address
                        deliveryAddress = !cursorClient.isNull(cursorClient.getColumnIndex("rowDeliveryAddress")) ? cursorClient.getString(cursorClient.getColumnIndex("rowDeliveryAddress")) : "";
                        rowDeliveryAddress2 = !cursorClient.isNull(cursorClient.getColumnIndex("rowDeliveryAddress2")) ? cursorClient.getString(cursorClient.getColumnIndex("rowDeliveryAddress2")) : "";

                        // delivery number (client id)
                        rowReferenceNumber = !cursorClient.isNull(cursorClient.getColumnIndex("rowReferenceNumber")) ? cursorClient.getString(cursorClient.getColumnIndex("rowReferenceNumber")) : "";

                    }

                    cursorClient.close();

                    // Printing the header information
                    try {
                        ReceiptFormatter receiptSummary = new MTP40ReceiptFormatter();
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_ON);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_ON);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                        receiptSummary.load("KOONTIKUITTI");
                        receiptSummary.sendToPrinter(AppGlobals.Printer);

                        final MTP40ReceiptFormatter rcpt = new MTP40ReceiptFormatter();
                        rcpt.feed(1); // feed one line

                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_WIDTH_OFF);
                        AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_HEIGHT_OFF);

                        rcpt.printL(ApeFormat.dateTimeFormat().format(new Date()));

                        /*
                         * Printing general information
                         */
                        rcpt.printLEvenRight("Tilausnumero ", orderNumber);
                        rcpt.printLEvenRight("Auto         ", AppGlobals.Comm(getApplicationContext()).getSessionInfo().CarRegNumber + " (" + AppGlobals.Comm(getApplicationContext()).getSessionInfo().carCompanyName + ")");
                        rcpt.feed(1); // feed one line
                        rcpt.printLEvenRight("Asiakas      ", customer.isEmpty() ? "" : customer.trim());
                        rcpt.printLEvenRight("Toimitus     ", deliveryAddress.trim()); // address
                        rcpt.printLEvenRight("Puhelin      ", rowDeliveryAddress2.trim()); // phone
                        rcpt.printLEvenRight("Työmaan nro  ", !apeCargobook.tyonumeroId.equals("0") ? apeCargobook.tyonumeroId : ""); // worksite number
                        rcpt.printLEvenRight("Työmaan nimi ", (!worksite.trim().isEmpty() && !worksite.equals("-")) ? worksite.trim() : ""); // worksite name
                        rcpt.feed(1); // feed one line
                        rcpt.printLEvenRight("Viite        ", rowReferenceNumber.trim()); // ref. no.
                        rcpt.printLEvenRight("Kommentti    ", !comment.getText().toString().trim().isEmpty() ? comment.getText().toString().trim() : "-"); // comment
                        rcpt.feed(1); // feed one line
                        rcpt.sendToPrinter(AppGlobals.Printer);

                        // Printing each koonti group with its trips
                        for (Map.Entry<String, Koontikuitti> entry : koontikuitti.entrySet()) {

                            String[] tmpKeyArr = entry.getKey().split(";");

                            final String productName = tmpKeyArr[1].trim();
                            // The length check is needed because split drops the trailing empty
                            // monttu id. For example, "12;A1 Sand;" splits into ["12", "A1 Sand"],
                            // so no monttu line is printed. An empty km in front is kept, so ";A1
                            // Sand;5" still has the product at index 1.
                            final String productMonttu = tmpKeyArr.length > 2 && !tmpKeyArr[2].trim().isEmpty() ? "   (" + OrderProduct.getMonttuName(getApplicationContext(), tmpKeyArr[2]).trim() + ")" : "";
                            // For units other than hours this shows the driver km, for example "12
                            // km". For hourly groups, or when no km was entered, it is blank.
                            final String productPerHour = !entry.getValue().unit.equals("h") ? tmpKeyArr[0] + (tmpKeyArr[0].trim().isEmpty() ? "" : " km") : "";
                            // Totals always use a dot and two decimals. For example, 3.5 with unit
                            // "t" prints as "3.50 t". The unit is the one stored from the group's
                            // first trip.
                            final String productTotalAmount = String.format(Locale.US, "%.2f", entry.getValue().totalAmount) + " " + entry.getValue().unit;
                            ArrayList<KoontiTravel> currentKoontiTravels = entry.getValue().travels;

                            final MTP40ReceiptFormatter rcpt2 = new MTP40ReceiptFormatter();
                            // Doublestrike is switched on just before the group header is sent and
                            // off before the per-trip lines in rcpt3. Only the product, monttu and
                            // total lines print bold.
                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_ON);
                            rcpt2.printL(productName);

                            if (!productMonttu.isEmpty()) {
                                rcpt2.printL(productMonttu);
                            }

                            rcpt2.printLR(productTotalAmount, productPerHour);
                            rcpt2.sendToPrinter(AppGlobals.Printer);

                            // Printing each individual trip information
                            final MTP40ReceiptFormatter rcpt3 = new MTP40ReceiptFormatter();
                            AppGlobals.Printer.send(ReceiptFormatter.DOUBLE_DOUBLESTRIKE_OFF);
                            for (int i = 0; i < currentKoontiTravels.size(); i++) {
                                // Each trip line shows its end time and its own amount with two
                                // decimals and the group's unit.
                                rcpt3.printLRLongLeft("  " + currentKoontiTravels.get(i).stopTime, String.format(Locale.US, "%.2f", currentKoontiTravels.get(i).amount) + " " + entry.getValue().unit);
                            }

                            rcpt3.feed(1);
                            rcpt3.sendToPrinter(AppGlobals.Printer);
                        }

                        /*
                         * Adding the 'kuittaus'
                         */
                        final MTP40ReceiptFormatter rcpt4 = new MTP40ReceiptFormatter();
                        rcpt4.printL("Kuittaus");
                        rcpt4.printUnderline();
                        rcpt4.feed(3);
                        rcpt4.sendToPrinter(AppGlobals.Printer);

                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

        }
        /*
         * END IF HERE
         */


        /*
         * Saving the driver comment
         */
        comment = dialog.findViewById(R.id.comment);
        comment.setText(apeCargobook.commentDriver);

        kpn_changevalue_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Updating the database
                apeCargobook.commentDriver = comment.getText().toString();
                // The update matches on order_id, so every saved cargobook row with this order id
                // gets the same driver comment.
                AppGlobals.Database(getApplicationContext()).getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET comment_driver=? WHERE order_id=?", new String[]{apeCargobook.commentDriver, apeCargobook.orderId});

                removeCargobook(v);
                if (windowLayout != null) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(windowLayout);
                }
                // The listener is removed before dismissing so it stops toggling views on a dialog
                // that is gone.
                dialog.dismiss();
            }
        });

        kpn_changevalue_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (windowLayout != null) {
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(windowLayout);
                }
                dialog.dismiss();

            }
        });

        dialog.show(); // displaying the dialog

    } // show summary ends here


}
