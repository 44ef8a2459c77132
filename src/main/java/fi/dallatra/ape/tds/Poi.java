package fi.dallatra.ape.tds;

/**
 * A station: a point with a radius in metres.
 */
public class Poi {
    public int id;
    public String name;
    public float lat, lon;
    public float radius; // metres
    public float resultRange; // km, set by the last successful range test

    public Poi(int id, String name, float lat, float lon, float radius) {
        this.id = id;
        this.name = name;
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;
    }

    /**
     * Great-circle distance in km to c (spherical law of cosines, R = 6371 km).
     */
    public float rangeTo(Coordinate c) {
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(c.N);
        double dLon = Math.toRadians(c.E - lon);
        double cos = Math.cos(lat1) * Math.cos(lat2) * Math.cos(dLon) + Math.sin(lat1) * Math.sin(lat2);
        return (float) (Math.acos(Math.min(1.0, cos)) * 6371.0);
    }

    public Poi setRangeTo(float r) {
        resultRange = r;
        return this;
    }

    @Override
    public String toString() {
        return name + " (" + id + ")";
    }
}
