/*
 * Models one polygonal area given as N/E coordinates, with an id, name and type, and decides
 * whether a coordinate lies inside it. Storing the points turns each consecutive pair, plus the
 * closing last-to-first pair, into an edge segment, and the constructor also computes a bounding
 * box. IsInArea first rejects points outside that box. It then draws a segment from the point to a
 * fixed far point and counts how many edges it crosses; an odd count means inside.
 */
package fi.dallatra.ape.tds;

import java.util.ArrayList;

public class Area {

	public static final int TYPE_TYOMAA = 1;
	public static final int TYPE_KONEASEMA = 2;
	
    public  final int type;
    private int alueId;
    public String name;
    private ArrayList<Coordinate> areaPoints;
    /**
     * Far endpoint for the crossing test; every tested segment runs from the coordinate to this
     * point, so its E range spans the coordinate's E and 27.
     */
    private final Coordinate NORTH_POLE = new Coordinate(90, 27); // La,Lo
    private Coordinate bboxMin, bboxMax;
    /**
     * One edge per stored point, in point order, with the last edge closing the ring back to the
     * first point.
     */
    private ArrayList<Suora> suorat;

    // Line y = k * x + a, valid for x in [min, max]
    class Suora {
        public double a;
        public double k;
        public double max;
        public double min;
    }

    public Area(ArrayList<Coordinate> points, int aid, String name, int type)
    {
    	// Builds the edges from the points before the bounding box is computed; the box loop below
    	// reads the same list.
    	setPoints(points);
    	this.type = type;
        bboxMin = new Coordinate();
        bboxMax = new Coordinate();
        bboxMin.E = Float.POSITIVE_INFINITY;
        bboxMin.N = Float.POSITIVE_INFINITY;
        bboxMax.E = Float.NEGATIVE_INFINITY;
        bboxMax.N = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < points.size(); i++) {
            bboxMin.N = Math.min(bboxMin.N, points.get(i).N);
            bboxMin.E = Math.min(bboxMin.E, points.get(i).E);
            bboxMax.N = Math.max(bboxMax.N, points.get(i).N);
            bboxMax.E = Math.max(bboxMax.E, points.get(i).E);
        }
        alueId = aid;
        this.name = name;
    }

    public void setPoints(ArrayList<Coordinate> points) {
        areaPoints = points;
        suorat = new ArrayList<Suora>();
        for (int i = 0; i < areaPoints.size() - 1; i++) {
            suorat.add(getSuora(areaPoints.get(i), areaPoints.get(i + 1)));
        }
        // Closes the polygon; this needs at least one point, since an empty list makes get(-1)
        // throw here.
        suorat.add(getSuora(areaPoints.get(areaPoints.size() - 1), areaPoints.get(0)));
    }

    public boolean IsInArea(Coordinate coordinate) {
        if (!IsInRectangle(coordinate.N, coordinate.E)) {
            return false;
        }
        Suora suora = getSuora(coordinate, NORTH_POLE);
        int intersections = 0;
        for (int i = 0; i < suorat.size(); i++) {
            Suora suora1 = suorat.get(i);
            // Solves k1*x + a1 = k*x + a for the E value x where the two lines meet.
            double x = (suora1.a - suora.a) / (suora.k - suora1.k);

            // A crossing counts only when x lies within the E range of both the edge and the test
            // segment.
            if (x >= suora1.min && x <= suora1.max && x >= suora.min && x <= suora.max) {
                intersections++;
            }
        }
        return (intersections % 2 == 1);
    }

    private Suora getSuora(Coordinate c1, Coordinate c2) {

        Suora suora = new Suora();
        if (c1.E > c2.E) {
            suora.k = (c1.N - c2.N) / (c1.E - c2.E);
            // Gives a = N1 - k*E1; for example, E=2,N=3 and E=4,N=7 give k=2, a=-1, min=2, max=4.
            suora.a = (suora.k * (double) c1.E - (double) c1.N) * -1;
            suora.min = c2.E;
            suora.max = c1.E;
        } else {
            suora.k = (c2.N - c1.N) / (c2.E - c1.E);
            suora.a = (suora.k * (double) c1.E - (double) c1.N) * -1;
            suora.min = c1.E;
            suora.max = c2.E;
        }
        return suora;
    }

    private boolean IsInRectangle(double lat, double lon) {
        // The box is half-open, so a point exactly on the largest N or E bound is treated as
        // outside.
        return (lat >= bboxMin.N && lat < bboxMax.N &&
                lon >= bboxMin.E && lon < bboxMax.E);
    }

    public boolean IsInRectangle(Coordinate c){
        return IsInRectangle(c.N, c.E);
    }
    
    public int getId()
    {
    	return alueId;
    }
    
    public String getName()
    {
    	return name;
    }

    @Override
    public String toString() {
    	return name + " " + alueId + " " + type;
    }
}
