/*
 * Callback that receives the current area and the seconds elapsed since the previous location
 * check.
 */
package fi.dallatra.ape.tds;

public interface IAreaListener {
    public void stayInArea(Area a, float seconds);
}
