/*
 * Shift record like ShiftState but with totalWait held as a float. ShiftStatisticsKPN persists it
 * in its own file and reports totalWait divided by 60.
 */
package fi.dallatra.ape.shift;

import java.io.Serializable;
import java.util.Date;

public class ShiftStateKPN implements Serializable {

    static final long serialVersionUID = 1L;

    public boolean shiftActive;
    public Date shiftStartTime;
    public Date shiftEndTime;
    public int shiftDayNumber;
    public float shiftStartKilometers;
    public int totalHourwork;
    public int totalUrakat;
    public int totalUrakatNuppi;
    public int totalUrakatKasetti;
    public int totalMassDropped;
    public int totalKSTT;
    public float totalWait;
    public float factoryAreaBailToMax;
    public float factoryAreaWait;
    public float totalBreakTime;

}
