/*
 * Waste product type record with defaults for RD code, origin, packaging and physical state, plus
 * a list of default HP codes. loadWasteProductTypes reads every row of waste_product_types,
 * ordered by type_vaihtolava and then type_id. For each row it runs a second query on
 * waste_product_types_hp_codes to collect that type's HP codes. The returned list always starts
 * with a placeholder entry of id 0, so in a picker bound to it index 0 is the prompt and real
 * types begin at index 1.
 */
package fi.dallatra.ape.models;

import android.content.Context;
import android.database.Cursor;

import fi.dallatra.ape.AppGlobals;

import java.util.ArrayList;

public class WasteProductType {
    public int id;
    public String name;
    public String ewc;
    public int vaihtolava;
    public int hazardous;
    public int defaultRDCode;
    public int defaultOrigin;
    public int defaultPackaging;
    public int defaultPhysicalState;
    /**
     * In lists from loadWasteProductTypes this is never null. It is empty for the placeholder and
     * for types with no HP code rows.
     */
    public ArrayList<Integer> defaultHpCodes;

    @Override
    public String toString() {
        return "WasteProductType{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", ewc='" + ewc + '\'' +
                ", vaihtolava=" + vaihtolava +
                ", hazardous=" + hazardous +
                ", defaultRDCode=" + defaultRDCode +
                ", defaultOrigin=" + defaultOrigin +
                ", defaultPackaging=" + defaultPackaging +
                ", defaultPhysicalState=" + defaultPhysicalState +
                ", defaultHpCodes=" + defaultHpCodes +
                '}';
    }

    public static ArrayList<WasteProductType> loadWasteProductTypes(Context context)
    {
        ArrayList<WasteProductType> res = new ArrayList<>();

        // construct selection entry
        WasteProductType sel = new WasteProductType();
        // The placeholder uses id 0. Its ewc stays null and its default fields stay 0.
        sel.id = 0;
        sel.vaihtolava = 0;
        sel.name = "--- VALITSE EWC ---";
        sel.hazardous = 0;
        sel.defaultHpCodes = new ArrayList<>();

        // add to list
        res.add(sel);

        Cursor qTypes = AppGlobals.Database(context.getApplicationContext()).getDatabase().rawQuery("SELECT * FROM waste_product_types ORDER BY type_vaihtolava, type_id ASC;", null);
        // On an empty table, moveToFirst leaves the cursor after the last row, so the loop body
        // never runs and only the placeholder is returned.
        qTypes.moveToFirst();
        while(!qTypes.isAfterLast())
        {
            WasteProductType t = new WasteProductType();
            t.ewc        = qTypes.getString(qTypes.getColumnIndex("type_ewc"));
            t.hazardous  = qTypes.getInt(qTypes.getColumnIndex("type_hazardous"));
            t.id         = qTypes.getInt(qTypes.getColumnIndex("type_id"));
            t.name       = qTypes.getString(qTypes.getColumnIndex("type_name"));
            t.defaultRDCode = qTypes.getInt(qTypes.getColumnIndex("type_rd_code"));
            t.vaihtolava = qTypes.getInt(qTypes.getColumnIndex("type_vaihtolava"));
            t.defaultOrigin = qTypes.getInt(qTypes.getColumnIndex("type_origin"));
            t.defaultPackaging = qTypes.getInt(qTypes.getColumnIndex("type_packaging"));
            t.defaultPhysicalState = qTypes.getInt(qTypes.getColumnIndex("type_physical_state"));

            t.defaultHpCodes = new ArrayList<>();
            // Runs one query per type, and the nested cursor is closed each round before the next
            // type is read.
            Cursor qDefaultHpCodes = AppGlobals.Database(context.getApplicationContext()).getDatabase()
                    .rawQuery("SELECT * FROM waste_product_types_hp_codes WHERE waste_product_type_id=?", new String[] { String.valueOf(t.id) });
            qDefaultHpCodes.moveToFirst();
            while(!qDefaultHpCodes.isAfterLast()) {
                // Codes are added in cursor order, since the query sets no ORDER BY.
                t.defaultHpCodes.add(qDefaultHpCodes.getInt(qDefaultHpCodes.getColumnIndex("hp_code")));
                qDefaultHpCodes.moveToNext();
            }

            qDefaultHpCodes.close();

           res.add(t);

            qTypes.moveToNext();
        }

        return res;
    }
}
