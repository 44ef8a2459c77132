/*
 * Turns an XML document of "vaakakirja" elements into CargoBook objects and looks up worksite and
 * foreman details in a local SQLite database. The lookup methods never return null: when no row
 * matches they return fixed defaults such as "?". createFromXML first copies each element's child
 * tags into a CargoBook, then adds the delivery place and customer names with two queries. The
 * single SimpleDateFormat is shared by every call, and SimpleDateFormat is not thread-safe, so one
 * manager should not convert documents on several threads at once.
 */
package fi.dallatra.ape;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import fi.dallatra.ape.pricecalc.CargoBook;

import java.text.SimpleDateFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CargoBookManager {
    private SQLiteDatabase db;
    /**
     * Times in the XML must be in 24-hour year-month-day hour:minute:second form. Any other text
     * makes parse throw, which ends the whole createFromXML call.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public CargoBookManager(SQLiteDatabase database) {
        db = database;
    }

    /**
     * An inner, non-static class, so each instance belongs to a CargoBookManager.
     */
    public class TyonumeroEntry {
        public long ID;
        public String Sektori;
        public String TyoNimi;
    }

    /**
     * Only the first matching row is used. With no match the caller gets ID 0, sector "KY" and
     * name "?".
     */
    public TyonumeroEntry getWorksiteID(String production_year, String district, String tydro) {
        TyonumeroEntry result = new TyonumeroEntry();
        result.ID = 0;
        result.Sektori = "KY";
        result.TyoNimi = "?";

        // Look up the worksite, defaults are kept if not found
        Cursor c = db.rawQuery("SELECT id,hinnastosektori,nimi FROM tyonumerot WHERE tuotantokausi=? AND piirinumero=? AND tyonumero=?", new String[]{production_year, district, tydro});
        if (c.moveToNext()) {
            Log.d("CBM", "Found tyonumeroID " + c.getLong(0));
            result.ID = c.getLong(0);
            result.Sektori = c.getString(1);
            result.TyoNimi = c.getString(2);
        }
        c.close();

        return result;
    }


    /**
     * Returns the name from the first matching row, or "?" when the code has no row.
     */
    public String getTyonjohtajaNimi(String manager_code) {
        // Look up the manager name, "?" if not found
        Cursor c = db.rawQuery("SELECT tyonjohtajanimi FROM tyonjohtajat WHERE tyonjohtajanumero=?", new String[]{manager_code});
        String tyonjohtajaNimi = "?";
        if (c.moveToNext()) {
            tyonjohtajaNimi = c.getString(0);
        }
        c.close();

        return tyonjohtajaNimi;
    }

    /**
     * Returns 2 when both axle counts are positive, 1 when only the rear count is positive, and 0
     * otherwise. For example, (1,2) gives 2, (0,3) gives 1, and (2,0) gives 0. Zero and negative
     * counts both count as no axles.
     */
    public int typifyCar(int frontAxles, int rearAxles) {
        if(frontAxles > 0 && rearAxles > 0) return 2;
        if(rearAxles > 0) return 1;
        return 0;
    }


    /**
     * Converts XML document containing cargobook entries to Array of Cargobooks
     *
     * @return CargoBook[] Array
     */
    public CargoBook[] createFromXML(Document doc) throws Exception {
        // getElementsByTagName searches all descendants, so the array has one slot for every
        // matching element at any depth.
        NodeList entries = doc.getElementsByTagName("vaakakirja");

        CargoBook[] cbx = new CargoBook[entries.getLength()];

        for (int i = 0; i < entries.getLength(); ++i) {
            Element book = (Element) entries.item(i);
            CargoBook bp = new CargoBook(false, false);

            // Each required tag is read from its first matching descendant. A missing tag makes
            // item(0) null and throws. Non-numeric text fails parseInt, and a bad time fails
            // parse. Any of these ends the method, so a single bad book discards the whole
            // document.
            bp.id = book.getElementsByTagName("id").item(0).getTextContent();
            Log.d("CBM", "reading cargobook " + bp.id);
            bp.aika = sdf.parse(book.getElementsByTagName("aika").item(0).getTextContent());
            bp.autotyyppi = Integer.parseInt(book.getElementsByTagName("autotyyppi").item(0).getTextContent());
            bp.hinnastosektori = book.getElementsByTagName("hinnastosektori").item(0).getTextContent();
            bp.koneasemapiiri = book.getElementsByTagName("koneasemapiiri").item(0).getTextContent();
            bp.kuormasuunta = Integer.parseInt(book.getElementsByTagName("kuormasuunta").item(0).getTextContent());
            bp.massanimi = book.getElementsByTagName("massanimi").item(0).getTextContent();
            bp.massatunnus = book.getElementsByTagName("massatunnus").item(0).getTextContent();
            bp.materiaaliryhma = Integer.parseInt(book.getElementsByTagName("materiaaliryhma").item(0).getTextContent());
            bp.nettopainon = Integer.parseInt(book.getElementsByTagName("nettopainon").item(0).getTextContent());
            bp.nettopainop = Integer.parseInt(book.getElementsByTagName("nettopainop").item(0).getTextContent());
            bp.rekisterinumero = book.getElementsByTagName("rekisterinumero").item(0).getTextContent();
            bp.taarapainon = Integer.parseInt(book.getElementsByTagName("taarapainon").item(0).getTextContent());
            bp.taarapainop = Integer.parseInt(book.getElementsByTagName("taarapainop").item(0).getTextContent());
            bp.tilaavapiiri = book.getElementsByTagName("tilaavapiiri").item(0).getTextContent();
            bp.tuotantokausi = book.getElementsByTagName("tuotantokausi").item(0).getTextContent();
            bp.tyonjohtajanumero = book.getElementsByTagName("tyonjohtajanumero").item(0).getTextContent();

            // This tag holds a numeric database ID. The human-readable work number is filled in
            // from kpn_tyonumerot below.
            bp.tyonumeroID = Long.valueOf(book.getElementsByTagName("tyonumero").item(0).getTextContent());

            bp.vaakanro = book.getElementsByTagName("vaakanro").item(0).getTextContent();
            bp.vaakatilnro = book.getElementsByTagName("vaakatilnro").item(0).getTextContent();

            bp.vaakausaikaleima = sdf.parse(book.getElementsByTagName("vaakausaikaleima").item(0).getTextContent());

            // Optional tags become "" when absent, instead of throwing as the required tags do.
            bp.tyo_osoite1 = optGetElementString(book, "tyo_osoite1");
            bp.tyo_osoite2 = optGetElementString(book, "tyo_osoite2");
            bp.tyo_postipaikka = optGetElementString(book, "tyo_postipaikka");
            bp.kommentti = optGetElementString(book, "kommentti");

            // Find name of the delivery place
            Cursor c = db.rawQuery("SELECT nimi, tyonumero FROM kpn_tyonumerot WHERE id=?", new String[]{String.valueOf(bp.tyonumeroID)});
            c.moveToFirst();
            if (c.getCount() > 0) {
                bp.tyonumero = c.getString(1);
                bp.tyomaaNimi = c.getString(0);
            } else {
                // error in database - actual worksite missing?
                bp.tyonumero = "?";
                bp.tyomaaNimi = "?";
            }
            c.close();

            // Add payer (customer) info to the book
            c = db.rawQuery("SELECT nimi FROM kpn_omatAsiakkaat WHERE id=?", new String[]{String.valueOf(bp.tilaavapiiri)});
            c.moveToFirst();
            if (c.getCount() > 0) {
                bp.asiakasNimi = c.getString(0);
            } else {
                // error in database - customer missing?
                bp.asiakasNimi = "?";
            }
            c.close();
            cbx[i] = bp;
        } // for loop

        return cbx;
    } // createFromXML


    /**
     * Returns the text of the first descendant with this tag, or "" when there is none.
     */
    private String optGetElementString(Element parent, String tag) {
        NodeList ne = parent.getElementsByTagName(tag);
        if (ne.getLength() > 0)
            return ne.item(0).getTextContent();
        else
            return "";
    } // optGetElement
}
