/*
 * Loads active code-list entries from the local waste_product_types_codelists table into simple
 * value objects, optionally led by a placeholder entry for pickers. CodeType names the codelist
 * value used as the query filter, and ALL drops that filter so every active row comes back.
 * Results are ordered by type_id ascending.
 */
package fi.dallatra.ape.models;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import fi.dallatra.ape.AppGlobals;

import java.util.ArrayList;

public class WasteProductTypeCode {
    public int id;
    public String name;
    public String code;
    public int active;
    public String codelist;

    @Override
    public String toString() {
        return "WasteProductTypeCode{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", code='" + code + '\'' +
                ", active=" + active +
                ", codelist='" + codelist + '\'' +
                '}';
    }

    public static void test(WasteProductTypeCode.CodeType type) {
        Log.wtf("codetest",type.dbColumn);
    }

    /**
     * Builds a new list on each call. With appendFirst, the placeholder sits at index 0 with id 0
     * and an empty code, so a caller can treat id 0 as no selection. The cursor is walked from its
     * first row until isAfterLast and closed before returning; an empty result leaves only the
     * placeholder, or an empty list.
     */
    public static ArrayList<WasteProductTypeCode> getWasteProductTypeCodes(Context ctx, CodeType ct, boolean appendFirst) {

        ArrayList<WasteProductTypeCode> al = new ArrayList<>();

        if(appendFirst) {
            WasteProductTypeCode wast = new WasteProductTypeCode();
            wast.active = 0;
            wast.code = "";
            wast.codelist = "";
            wast.id = 0;
            wast.name = "--- VALITSE ---";
            al.add(wast);
        }
        Cursor c;

        if(ct == CodeType.ALL) {
            c = AppGlobals.Database(ctx.getApplicationContext()).getDatabase().rawQuery(
                    "SELECT * FROM waste_product_types_codelists WHERE active=1 ORDER BY type_id ASC", null);

        }
        else {
            // The codelist value is bound as a query argument rather than concatenated into the
            // SQL text.
            String params[] = {ct.dbColumn};
            c = AppGlobals.Database(ctx.getApplicationContext()).getDatabase().rawQuery(
                    "SELECT * FROM waste_product_types_codelists WHERE active=1 AND codelist=? ORDER BY type_id ASC", params);
        }

        c.moveToFirst();
        while(!c.isAfterLast()) {
            WasteProductTypeCode wast = new WasteProductTypeCode();
            wast.active = c.getInt(c.getColumnIndex("active"));
            wast.code = c.getString(c.getColumnIndex("type_code"));
            wast.codelist = c.getString(c.getColumnIndex("codelist"));
            wast.id = c.getInt(c.getColumnIndex("type_id"));
            wast.name = c.getString(c.getColumnIndex("type_name"));
            al.add(wast);
            c.moveToNext();
        }
        c.close();
        return al;
    }



    public enum CodeType {
        ALL(""),
        POP("popcolumns"),
        ORIGIN("codesoforigin"),
        PHYSICAL_STATE("physicalstates"),
        PACKAGING("packagingtypes"),
        RCODE("rcodes"),
        DCODE("dcodes"),
        HPCODE("hpcodes"),
        TYPE("wastetypes"),
        WASTE_OIL_TYPE("wasteoiltypes");

        /**
         * Holds the value matched against the codelist column in the filtered query above.
         */
        public final String dbColumn;

        CodeType(String s) {
            dbColumn = s;
        }

    }
}
