package fi.dallatra.ape.tds;

/**
 * A point in degrees: N = latitude, E = longitude.
 */
public class Coordinate {
    public float N, E;

    public Coordinate() {}

    public Coordinate(float lat, float lon) {
        N = lat;
        E = lon;
    }
}
