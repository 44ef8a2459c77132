/*
 * Serializable record of one shift's times, day-of-year number and running totals. ShiftStatistics
 * writes it whole to its file and reads it back, and callers edit the public fields directly.
 */
package fi.dallatra.ape.shift;

import java.io.Serializable;
import java.util.Date;

public class ShiftState implements Serializable {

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
    public int totalWait;
    public float factoryAreaBailToMax;
    public float factoryAreaWait;
    public float totalBreakTime;

}
