/*
 * Serializes one finished transport into a flat XML document. The document has a data root holding
 * a target/serialno built from the session's car number, followed by fixed-order element blocks,
 * each with a name and a value. Both makeXML overloads emit the same names in the same order: one
 * reads a database cursor row together with an ApeCargobook, the other reads an ApeTripData
 * object. Session details come from AppGlobals.Comm(ctx) in both. Each returns the XML as a
 * string, or null if the serializer throws IOException.
 */
package fi.dallatra.ape.order;

import android.content.Context;
import android.database.Cursor;
import android.util.Xml;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.util.ApeFormat;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Date;

import org.xmlpull.v1.XmlSerializer;

public class Kuljetustapahtuma {
    public String serialno="";
    public String lomake="";
    public String tilausNro="";
    public String riviNro="";
    public String tyyppi="";
    public String tuotteenNro="";
    public String yksikko="";
    public String tilausMaara="";
    public String toimitusMaara="";
    public String kasatunnus="";
    public String alkuAika="";
    public String lastausAika="";
    public String valmisAika="";
    public String status="";
    public String autoilijaNro="";

    /**
     * The cursor must already sit on a row with travels_mass_type, amount_front, amount_rear,
     * start_time and end_time columns. This method reads the row but neither moves nor closes the
     * cursor, and it copies times as the stored strings.
     */
    public String makeXML(Cursor wtrip, ApeCargobook book, Context ctx)  {
        try {
            XmlSerializer s = Xml.newSerializer();
            StringWriter sw = new StringWriter();
            s.setOutput(sw);

            // Output goes to a StringWriter, so ISO-8859-15 only appears in the XML declaration,
            // and true adds standalone="yes". The byte encoding is decided wherever the string is
            // later written out.
            s.startDocument("ISO-8859-15",true);
            s.startTag("","data");
            s.startTag("","target");
            // The target serial is the letter V prefixed to the car number, so car number 17 gives
            // V17.
            s.startTag("", "serialno").text("V"+ AppGlobals.Comm(ctx).getSessionInfo().carNumber).endTag("","serialno");
            s.endTag("","target");


            //lomake
            s.startTag("", "element");
            s.startTag("", "name").text("Lomake").endTag("","name");
            // Lomake, RiviNro, Tyyppi and Status carry the constants R, 1, K and N, written the
            // same way in both overloads.
            s.startTag("", "value").text("R").endTag("","value");
            s.endTag("", "element");

            //tilausnro
            s.startTag("", "element");
            s.startTag("", "name").text("TilausNro").endTag("","name");
            // TilausNro and, further down, Kasatunnus come straight from the cargo book's orderId
            // and monttuId.
            s.startTag("", "value").text(book.orderId).endTag("","value");
            s.endTag("", "element");

            //rivinro
            s.startTag("", "element");
            s.startTag("", "name").text("RiviNro").endTag("","name");
            s.startTag("", "value").text("1").endTag("","value");
            s.endTag("", "element");

            //tyyppi
            s.startTag("", "element");
            s.startTag("", "name").text("Tyyppi").endTag("","name");
            s.startTag("", "value").text("K").endTag("","value");
            s.endTag("", "element");

            //tuotteennro
            s.startTag("", "element");
            s.startTag("", "name").text("TuotteenNro").endTag("","name");
            // Concatenating with the empty string turns materiaaliId into text whatever its type.
            s.startTag("", "value").text(""+book.materiaaliId).endTag("","value");
            s.endTag("", "element");

            //yksikko
            s.startTag("", "element");
            s.startTag("", "name").text("Yksikko").endTag("","name");
            s.startTag("", "value").text(wtrip.getString(wtrip.getColumnIndex("travels_mass_type"))).endTag("","value");
            s.endTag("", "element");

            //tilausmaara
            s.startTag("", "element");
            s.startTag("", "name").text("TilausMaara").endTag("","name");
            // TilausMaara is always sent as an empty value element rather than being left out.
            s.startTag("", "value").text("").endTag("","value");
            s.endTag("", "element");

            double toimitusMaara;
            // The delivered amount is the sum of the front and rear amounts, printed through
            // Double's string form. For example, 12.5 and 7.5 give 20.0, and whole values still
            // gain a .0 suffix.
            toimitusMaara = wtrip.getDouble(wtrip.getColumnIndex("amount_front"));
            toimitusMaara += wtrip.getDouble(wtrip.getColumnIndex("amount_rear"));

            //toimitusmaara
            s.startTag("", "element");
            s.startTag("", "name").text("ToimitusMaara").endTag("","name");
            s.startTag("", "value").text(""+toimitusMaara).endTag("","value");
            s.endTag("", "element");

            //kasa
            s.startTag("", "element");
            s.startTag("", "name").text("Kasatunnus").endTag("","name");
            s.startTag("", "value").text(book.monttuId).endTag("","value");
            s.endTag("", "element");

            //alkuaika
            s.startTag("", "element");
            s.startTag("", "name").text("AlkuAika").endTag("","name");
            s.startTag("", "value").text(wtrip.getString(wtrip.getColumnIndex("start_time"))).endTag("","value");
            s.endTag("", "element");

            //lataus
            s.startTag("", "element");
            s.startTag("", "name").text("LastausAika").endTag("","name");
            // LastausAika repeats start_time, so both start fields carry the same moment.
            s.startTag("", "value").text(wtrip.getString(wtrip.getColumnIndex("start_time"))).endTag("","value");
            s.endTag("", "element");

            //valmis
            s.startTag("", "element");
            s.startTag("", "name").text("ValmisAika").endTag("","name");

            // The end time is taken from the row as stored, unlike the other overload, which
            // stamps the current time.
            String endtime = wtrip.getString(wtrip.getColumnIndex("end_time"));


            s.startTag("", "value").text(endtime).endTag("","value");
            s.endTag("", "element");

            //status
            s.startTag("", "element");
            s.startTag("", "name").text("Status").endTag("","name");
            s.startTag("", "value").text("N").endTag("","value");
            s.endTag("", "element");

            //autoilijanro
            s.startTag("", "element");
            s.startTag("", "name").text("AutoilijaNro").endTag("","name");
            // AutoilijaNro joins the session UserId and car number with a slash, so 42 and 17 give
            // 42/17.
            s.startTag("", "value").text(""+AppGlobals.Comm(ctx).getSessionInfo().UserId+"/"+AppGlobals.Comm(ctx).getSessionInfo().carNumber).endTag("","value");
            s.endTag("", "element");

            s.endTag("","data");
            // endDocument flushes pending output to the writer, so the string is read only after
            // it.
            s.endDocument();

            return sw.toString();

        } catch (IOException e) {
            // The failure is only printed; callers get null and must check for it before using the
            // result.
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Builds the same element sequence from an in-memory ApeTripData. The unit and amounts come
     * from its fields, and times are formatted with ApeFormat.sqlDateTimeFormat instead of being
     * copied as strings.
     */
    public String makeXML(ApeTripData data, Context ctx)  {
        try {
            XmlSerializer s = Xml.newSerializer();
            StringWriter sw = new StringWriter();
            s.setOutput(sw);

            s.startDocument("ISO-8859-15",true);
            s.startTag("","data");
            s.startTag("","target");
            s.startTag("", "serialno").text("V"+ AppGlobals.Comm(ctx).getSessionInfo().carNumber).endTag("","serialno");
            s.endTag("","target");


            //lomake
            s.startTag("", "element");
            s.startTag("", "name").text("Lomake").endTag("","name");
            s.startTag("", "value").text("R").endTag("","value");
            s.endTag("", "element");

            //tilausnro
            s.startTag("", "element");
            s.startTag("", "name").text("TilausNro").endTag("","name");
            s.startTag("", "value").text(data.orderId).endTag("","value");
            s.endTag("", "element");

            //rivinro
            s.startTag("", "element");
            s.startTag("", "name").text("RiviNro").endTag("","name");
            s.startTag("", "value").text("1").endTag("","value");
            s.endTag("", "element");

            //tyyppi
            s.startTag("", "element");
            s.startTag("", "name").text("Tyyppi").endTag("","name");
            s.startTag("", "value").text("K").endTag("","value");
            s.endTag("", "element");

            //tuotteennro
            s.startTag("", "element");
            s.startTag("", "name").text("TuotteenNro").endTag("","name");
            s.startTag("", "value").text(""+data.materiaaliId).endTag("","value");
            s.endTag("", "element");

            //yksikko
            s.startTag("", "element");
            s.startTag("", "name").text("Yksikko").endTag("","name");
            s.startTag("", "value").text(data.cargomassType).endTag("","value");
            s.endTag("", "element");

            //tilausmaara
            s.startTag("", "element");
            s.startTag("", "name").text("TilausMaara").endTag("","name");
            s.startTag("", "value").text("").endTag("","value");
            s.endTag("", "element");

            double toimitusMaara;
            // Uses the same front-plus-rear sum as the cursor version.
            toimitusMaara = data.massAmountFront;
            toimitusMaara += data.massAmountRear;

            //toimitusmaara
            s.startTag("", "element");
            s.startTag("", "name").text("ToimitusMaara").endTag("","name");
            s.startTag("", "value").text(""+toimitusMaara).endTag("","value");
            s.endTag("", "element");

            //kasa
            s.startTag("", "element");
            s.startTag("", "name").text("Kasatunnus").endTag("","name");
            s.startTag("", "value").text(data.monttuId).endTag("","value");
            s.endTag("", "element");

            //alkuaika
            s.startTag("", "element");
            s.startTag("", "name").text("AlkuAika").endTag("","name");
            // AlkuAika and LastausAika both format the same tripStartTime.
            s.startTag("", "value").text(ApeFormat.sqlDateTimeFormat().format(data.tripStartTime)).endTag("","value");
            s.endTag("", "element");

            //lataus
            s.startTag("", "element");
            s.startTag("", "name").text("LastausAika").endTag("","name");
            s.startTag("", "value").text(ApeFormat.sqlDateTimeFormat().format(data.tripStartTime)).endTag("","value");
            s.endTag("", "element");

            //valmis
            s.startTag("", "element");
            s.startTag("", "name").text("ValmisAika").endTag("","name");
            // ValmisAika is the moment this XML is built, not a stored end time, so building it
            // later moves the completion time.
            s.startTag("", "value").text(ApeFormat.sqlDateTimeFormat().format(new Date())).endTag("","value");
            s.endTag("", "element");

            //status
            s.startTag("", "element");
            s.startTag("", "name").text("Status").endTag("","name");
            s.startTag("", "value").text("N").endTag("","value");
            s.endTag("", "element");

            //autoilijanro
            s.startTag("", "element");
            s.startTag("", "name").text("AutoilijaNro").endTag("","name");
            s.startTag("", "value").text(""+AppGlobals.Comm(ctx).getSessionInfo().UserId+"/"+AppGlobals.Comm(ctx).getSessionInfo().carNumber).endTag("","value");
            s.endTag("", "element");

            s.endTag("","data");
            s.endDocument();

            return sw.toString();

        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
