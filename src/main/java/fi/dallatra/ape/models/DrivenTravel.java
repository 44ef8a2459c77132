/*
 * Carries one driven travel's end time, amount, mass and pile ids and names, unit, driver-entered
 * km as text, comment and distance. All fields are public and filled by the one constructor.
 */
package fi.dallatra.ape.models;

import java.util.Date;

public class DrivenTravel {

    public int travelId;
    public Date endTime;

    public double amount;
    public String massId;
    public String massName;
    public String pileId;
    public String pileName;
    public String massUnit;

    public String driverInputKm;
    public String comment;
    public double distance;

    public DrivenTravel(int travelId, Date endTime, double amount, String massId, String massName, String pileId, String pileName, String massUnit, String driverInputKm, String comment, double distance) {
        this.travelId = travelId;
        this.endTime = endTime;
        this.amount = amount;
        this.massId = massId;
        this.massName = massName;
        this.pileId = pileId;
        this.pileName = pileName;
        this.massUnit = massUnit;
        this.driverInputKm = driverInputKm;
        this.comment = comment;
        this.distance = distance;
    }
}
