/*
 * Feeds a spinner with the waste stations stored in the local database. The constructor reads
 * every row of waste_stations once into a list of WasteStation, and the adapter methods then serve
 * items from that list by position. Both the closed view and the drop-down rows inflate
 * orderlist_group and show only the station name, and an item's id is the station's database id.
 * The list is never reloaded, and registered observers are not kept.
 */
package fi.dallatra.ape.order;

import android.app.Activity;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.R;

import java.util.ArrayList;

public class WasteStationAdapter implements SpinnerAdapter {

        private final Activity mActivity;
        /**
         * Filled once by the constructor; nothing later adds or removes stations.
         */
        ArrayList<WasteStation> wasteStations;

        public WasteStationAdapter(Activity activity) {
            mActivity = activity;

            wasteStations = new ArrayList<>();

            // The query has no ORDER BY, so stations appear in whatever order SQLite returns them.
            Cursor cursor = AppGlobals.Database(activity.getApplicationContext()).getDatabase().rawQuery("SELECT * FROM waste_stations", null);

            // On an empty table moveToFirst leaves the cursor past the end, so the loop is skipped
            // and the list stays empty.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                // Each row becomes one WasteStation, and its id column is what getItemId later
                // returns.
                WasteStation wasteStation = new WasteStation(cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getString(cursor.getColumnIndex("street")),
                cursor.getString(cursor.getColumnIndex("postal_code")),
                cursor.getString(cursor.getColumnIndex("city")),
                cursor.getString(cursor.getColumnIndex("phone")),
                cursor.getString(cursor.getColumnIndex("contact_person")),
                cursor.getDouble(cursor.getColumnIndex("latitude")),
                cursor.getDouble(cursor.getColumnIndex("longitude")),
                cursor.getString(cursor.getColumnIndex("business_identifier")));

                wasteStations.add(wasteStation);
                cursor.moveToNext();
            }
            cursor.close();

        }

        @Override
        public int getCount() {
            return wasteStations.size();
        }

        @Override
        public Object getItem(int position) {
            return wasteStations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The station's database id, widened to long, serves as the item id.
            return wasteStations.get(position).getId();
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WasteStation station = wasteStations.get(position);
            // A recycled view is reused and only its text is replaced; a new one is inflated from
            // orderlist_group without a parent.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.orderlist_group, null);
            }

            // The orderlist_group_time TextView is used as the station name label.
            TextView titleText = (TextView) convertView.findViewById(R.id.orderlist_group_time);
            titleText.setText(station.getName());

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 0;
        }

    @Override
    public boolean isEmpty() {
        return false;
    }

    /**
     * Observers are not stored, so no change notifications reach the spinner.
     */
    @Override
        public void registerDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Uses the same layout and text as getView, so drop-down rows match the selected item.
            WasteStation station = wasteStations.get(position);
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) mActivity.getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.orderlist_group, null);
            }

            TextView titleText = (TextView) convertView.findViewById(R.id.orderlist_group_time);
            titleText.setText(station.getName());

            return convertView;
        }

    }
