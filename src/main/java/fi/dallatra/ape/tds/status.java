/*
 * Holds one vehicle's status record and moves it between the local vehicle_status SQLite table,
 * the server connection and XML. loadFromDB reads the row for the current session's car
 * registration. saveToDB writes a given record under its own registration. SaveStatus writes a new
 * status under the session's registration, taking the previous status from the row stored before
 * it, and then sends the record through the connection. Dates are written as text with ApeFormat's
 * SQL date-time pattern and read back with its minute-precision pattern, and createFromXML builds
 * a record from the first matching elements of a DOM document.
 */
package fi.dallatra.ape.tds;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.util.ApeFormat;

import java.util.Calendar;
import java.util.Date;

import org.w3c.dom.Document;

public class status {
    public String carRegistration;
    public int status;
    public Date startDate,endDate;
    public int previousStatus;
    public String comment;
    public Date timeStamp;
    private ApeComm comm;

    /**
     * The java.sql.Date arguments are stored as they are in the java.util.Date fields, since
     * java.sql.Date is a subclass.
     */
    public status(int status, java.sql.Date startDate, java.sql.Date endDate, String carRegistration, int previousStatus, java.sql.Date timeStamp, String comment) {
        this.status = status;
        this.startDate = startDate;
        this.endDate = endDate;
        this.carRegistration = carRegistration;
        this.previousStatus = previousStatus;
        this.timeStamp = timeStamp;
        this.comment = comment;
    }
    /**
     * Leaves status and previousStatus at 0 and every reference field null. loadFromDB returns
     * such an object when no row matches.
     */
    public status(){}
    public static status loadFromDB(Context c){
        // The query key comes from the session, not from any record, so this always loads the
        // session car's row.
        String regnum = AppGlobals.Comm(c).getSessionInfo().CarRegNumber;
        Log.wtf("saveStatus", "load : started");
        status s = new status();
        String selection = "SELECT * FROM vehicle_status WHERE car_registration=?";

        Cursor res = AppGlobals.Database(c).getDatabase().rawQuery(selection, new String[] {regnum});

        // With no matching row, s is returned untouched, with a null registration and status 0. If
        // several rows match, only the first is read.
        if(res.getCount()>0) {
            res.moveToFirst();

            s.setCarRegistration((res.getString(res.getColumnIndex("car_registration"))));
            // status and previous_status are read as text and parsed, so a non-numeric value
            // throws NumberFormatException out of this method.
            s.setStatus(Integer.parseInt(res.getString(res.getColumnIndex("status"))));
            s.setPreviousStatus(Integer.parseInt(res.getString(res.getColumnIndex("previous_status"))));
            // Each date column becomes null when it is SQL NULL or when reading it throws, and
            // StringToDate itself returns null on a ParseException. Text saved as "yyyy-MM-dd
            // HH:mm:ss" is read with a "yyyy-MM-dd HH:mm" pattern, and parsing stops after the
            // minutes, so a stored time of 10:15:42 loads as 10:15:00.
            if (!res.isNull(res.getColumnIndex("startDate"))) try {
                s.setStartDate (ApeFormat.StringToDate(res.getString(res.getColumnIndex("startDate"))));
            } catch (Exception e) {
                s.setStartDate (null);
                e.printStackTrace();
            } else {
                s.setStartDate (null);
            }
            if (!res.isNull(res.getColumnIndex("endDate"))) try {
                s.setEndDate (ApeFormat.StringToDate(res.getString(res.getColumnIndex("endDate"))));
            } catch (Exception e) {
                s.setEndDate (null);
                e.printStackTrace();
            } else {
                s.setEndDate(null);
            }
            if (!res.isNull(res.getColumnIndex("timeStamp"))) try {
                s.setTimeStamp(ApeFormat.StringToDate(res.getString(res.getColumnIndex("timeStamp"))));
            } catch (Exception e) {
                s.setTimeStamp (null);
                e.printStackTrace();
            } else {
                s.setTimeStamp (null);
            }
            s.setComment(res.getString(res.getColumnIndex("comment")));
        }
        res.close();
        return s;
    }

    /**
     * Writes s as given, including its own registration and previous status, but the timeStamp
     * column always gets the current time d rather than s.getTimeStamp(). REPLACE INTO deletes any
     * row that clashes on a unique key before inserting the new one.
     */
    public static void saveToDB(status s, Context c){
        Date d = Calendar.getInstance().getTime();
        String SQL_status_replace_table="REPLACE INTO vehicle_status(car_registration,status, previous_status,startDate,endDate,timeStamp,comment)" +
                "VALUES (?,?,?,?,?,?,?)";
        SQLiteStatement statement = AppGlobals.Database(c).getDatabase().compileStatement(SQL_status_replace_table);
        try {
            // String.valueOf turns a null registration into the text "null" instead of binding SQL
            // NULL.
            statement.bindString(1, String.valueOf(s.getCarRegistration()));
            statement.bindLong(2, s.getStatus());
            statement.bindString(3, String.valueOf(s.getPreviousStatus()));
            if (s.getStartDate()!=null) statement.bindString(4, ApeFormat.sqlDateTimeFormat().format(s.getStartDate())); else statement.bindNull(4);
            if (s.getEndDate()!=null) statement.bindString(5, ApeFormat.sqlDateTimeFormat().format(s.getEndDate()));else statement.bindNull(5);
            statement.bindString(6, ApeFormat.sqlDateTimeFormat().format(d));
            if (s.getComment() == null) statement.bindNull(7); else statement.bindString(7, s.getComment());
            statement.execute();
        } finally {
            statement.close();
        }
    }

    /**
     * Unlike saveToDB, this takes the registration from the session and the timestamp from s, so
     * the caller must set s's timestamp. s's own previousStatus is ignored.
     */
    public static void SaveStatus(status s, Context c) throws ApeCommException {
        Log.wtf("saveStatus", "started save");
        // The stored status must be read before the REPLACE below, because after it the row holds
        // the new status. With no stored row, loadFromDB gives 0 here.
        int previousStatus = loadFromDB(c).getStatus();
        Log.wtf("status",String.valueOf(previousStatus));
        String regNumber = AppGlobals.Comm(c).getSessionInfo().CarRegNumber;
        String SQL_status_replace_table = "REPLACE INTO vehicle_status(car_registration,status, previous_status,startDate,endDate,timeStamp,comment)" +
                "VALUES (?,?,?,?,?,?,?)";
        SQLiteStatement statement = AppGlobals.Database(c).getDatabase().compileStatement(SQL_status_replace_table);
        try {
            statement.bindString(1, String.valueOf(regNumber));
            statement.bindLong(2, s.getStatus());
            statement.bindString(3, String.valueOf(previousStatus));
            if (s.getStartDate()!=null) statement.bindString(4, ApeFormat.sqlDateTimeFormat().format(s.getStartDate())); else statement.bindNull(4);
            if (s.getEndDate()!=null) statement.bindString(5, ApeFormat.sqlDateTimeFormat().format(s.getEndDate()));else statement.bindNull(5);
            statement.bindString(6, ApeFormat.sqlDateTimeFormat().format(s.getTimeStamp()));
            if (s.getComment() == null) statement.bindNull(7); else statement.bindString(7, s.getComment());
            statement.execute();
        } finally {
            statement.close();
        }

        ((status)s).setPreviousStatus(previousStatus);
        // previousStatus is copied onto s first so the sent record carries it. The row is already
        // written by this point, so an ApeCommException from the send leaves the local update in
        // place.
        AppGlobals.Comm(c).sendVehicleStatus(s);
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCarRegistration() {
        return carRegistration;
    }

    public void setCarRegistration(String carRegistration) {
        this.carRegistration = carRegistration;
    }

    public int getPreviousStatus() {
        return previousStatus;
    }

    public void setPreviousStatus(int previousStatus) {
        this.previousStatus = previousStatus;
    }

    public Date getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {

        return endDate;
    }

    public void setEndDate(Date endDate) {

        this.endDate = endDate;
    }

    @Override
    public String toString() {
        // Start and end dates use the minute-precision pattern of dateTimeFormat2, while timeStamp
        // prints through Date.toString.
        return "status{" +
                "carRegistration='" + carRegistration + '\'' +
                ", status=" + status +
                ", startDate=" + ApeFormat.dateTimeFormat2().format(startDate) +
                ", endDate=" + ApeFormat.dateTimeFormat2().format(endDate) +
                ", previousStatus=" + previousStatus +
                ", comment='" + comment + '\'' +
                ", timeStamp=" + timeStamp +
                '}';
    }

    /**
     * A plain INSERT of the session car with status 1 and previous status 0, both bound as text.
     * The other columns get their table defaults.
     */
    public void testLoad(Context context){
        String SQL_status_replace_table = "INSERT INTO vehicle_status(car_registration, status, previous_status)" +
                "VALUES (?,?,?)";
        SQLiteStatement statement = AppGlobals.Database(context).getDatabase().compileStatement(SQL_status_replace_table);
        statement.bindString(1, String.valueOf(AppGlobals.Comm(context).getSessionInfo().CarRegNumber));
        statement.bindString(2, "1");
        statement.bindString(3, "0");
        statement.execute();
    }

    /**
     * Builds and returns a new record and leaves this one unchanged. Each value is the text of the
     * first element with that tag, so a missing tag makes item(0) null and the call throws. A
     * non-numeric status throws NumberFormatException. The dates and timeStamp stay null and the
     * comment is empty.
     */
    public status createFromXML(Document d) throws Exception{
        status s = new status();
        s.setCarRegistration(String.valueOf(d.getElementsByTagName("VehicleRegistrationNumber").item(0).getTextContent()));
        s.setStatus(Integer.valueOf(d.getElementsByTagName("Status").item(0).getTextContent()));
        s.setPreviousStatus(Integer.valueOf(d.getElementsByTagName("PreviousStatus").item(0).getTextContent()));
        s.setStartDate(null);
        s.setEndDate(null);
        s.setComment("");
        return s;
    }
}
