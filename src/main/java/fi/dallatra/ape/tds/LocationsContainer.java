/*
 * Holds the areas and stations (POIs) read from a locations XML stream and answers which of them
 * contain a coordinate. loadLocationsXml resets both lists, walks the document with a pull parser,
 * and hands the stations and areas sections to pullPois and pullAreas. Each of these helpers
 * consumes events up to its own closing tag and then returns control to the main loop. runPoiTest
 * and runAreaTest scan the loaded lists in file order and return the first match.
 */
package fi.dallatra.ape.tds;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocationsContainer
{

    /**
     * False while a load is in progress; it stays false when parsing throws, even though the lists
     * may then be partly filled.
     */
    private boolean locationsReady = false;
    /**
     * Default version reported until a document with a locations tag has been read.
     */
    private String locationsVersion = "2000-01-01 00:00:00";
    private ArrayList<Area> areas = new ArrayList<Area>();
    private ArrayList<Poi> stations = new ArrayList<Poi>();
    private Logger log = LogManager.getLogger("TdsLoc");

    public LocationsContainer()
    {
    }


    /**
     * Check if current location is within a POI radius.
     *
     * @param mygps Our coordinate
     * @return First POI in range, otherwise null.
     */
    public Poi runPoiTest(Coordinate mygps)
    {
        // Stations are checked in load order, so when radii overlap the earlier station wins.
        for (int i = 0; i < stations.size(); i++) {
            float range = stations.get(i).rangeTo(mygps);

            // Logs every station closer than 1 range unit, whether or not it is inside its radius.
            if (range < 1) Log.d("NearbyPOI", String.format("%s %.2f", stations.get(i).name, range));

            // Scales the radius by 0.001 before comparing it with rangeTo; for example, a radius
            // of 200 gives a threshold of 0.2.
            if (range < (stations.get(i).radius * 0.001f)) {
                return stations.get(i).setRangeTo(range);
            }
        }
        return null;
    }


    /**
     * Check if current location is within observable areas.
     *
     * @param mygps Our coordinate
     * @return
     * <ul>
     * <li>Found area object if in area
     * <li> null if not in any area
     * </ul>
     */
    public Area runAreaTest(Coordinate mygps)
    {
        // Returns the first area in load order whose polygon contains the coordinate, so
        // overlapping areas resolve to the earlier one.
        for (int i = 0; i < areas.size(); i++) {
            Area a = areas.get(i);
            if (a.IsInArea(mygps)) {
                return a;
            }
        }
        return null;
    }


    /**
     * Read areas and POIs from XML file.
     *
     * @param locationsDbStream Stream of locations.xml contents.
     * @throws Exception
     */
    public void loadLocationsXml(java.io.InputStream locationsDbStream) throws Exception
    {
        // Clears the previous data first, so a failed load leaves only what was parsed before the
        // failure.
        areas.clear();
        stations.clear();
        locationsReady = false;

        XmlPullParserFactory xppf = XmlPullParserFactory.newInstance();
        xppf.setNamespaceAware(false);
        xppf.setValidating(false);
        XmlPullParser xpp = xppf.newPullParser();
        InputStream locstream;

        locstream = locationsDbStream;
        xpp.setInput(locstream, "UTF-8");
        int eventType = xpp.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT)
        {

            if (eventType == XmlPullParser.START_DOCUMENT) {
                Log.d("XPP", "Start document");
            } else if (eventType == XmlPullParser.START_TAG) {
                Log.d("XPP", "Start tag " + xpp.getName());
                // <locations version="...">
                if (xpp.getName().equals("locations")) {
                    // getAttributeValue returns null when the version attribute is absent, which
                    // replaces the default.
                    locationsVersion = xpp.getAttributeValue(null, "version");
                    Log.d("XPP", "locations.xml version: " + locationsVersion);
                } else if (xpp.getName().equals("stations")) {
                    // The helper consumes events through the closing stations tag, so the next()
                    // below continues after that section.
                    pullPois(xpp);
                } else if (xpp.getName().equals("areas")) {
                    pullAreas(xpp);
                }
            } else if (eventType == XmlPullParser.END_TAG) {
                Log.d("XPP", "End tag " + xpp.getName());
            }
            // Advances to the next event; END_DOCUMENT ends the loop.
            eventType = xpp.next();
        }
        locationsReady = true;
    }

    public boolean isLocationsReady()
    {
        return locationsReady;
    }

    public int getNumAreas()
    {
        return areas.size();
    }

    public int getNumPOIs()
    {
        return stations.size();
    }

    public String getVersionString()
    {
        return locationsVersion;
    }


    private void pullPois(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        Poi poi;
        while (true) {
            // Stops at the end of the document even when no closing stations tag appears.
            int next = xpp.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (next == XmlPullParser.START_TAG && xpp.getName().equals("station")) {
                // The id attribute loses its first character before it is parsed, e.g. "p17" gives
                // 17; a missing or non-numeric attribute throws and aborts the whole load.
                poi = new Poi(
                        Integer.valueOf(xpp.getAttributeValue(null, "id").substring(1)),
                        xpp.getAttributeValue(null, "name"),
                        Float.valueOf(xpp.getAttributeValue(null, "lat")),
                        Float.valueOf(xpp.getAttributeValue(null, "lon")),
                        Float.valueOf(xpp.getAttributeValue(null, "radius"))
                );
                stations.add(poi);
                continue;
            }

            // The closing stations tag ends this section and returns to loadLocationsXml.
            if (next == XmlPullParser.END_TAG && xpp.getName().equals("stations")) {
                break;
            }
        }
    }


    private void pullAreas(XmlPullParser xpp) throws IOException, XmlPullParserException
    {
        String name = null, id = null;
        int type = 0;
        // Per-area state carried across events: it is set by an area start tag, filled by point
        // tags and consumed by the area end tag.
        ArrayList<Coordinate> aPoints = null;
        while (true) {
            int next = xpp.next();
            if (next == XmlPullParser.END_DOCUMENT) {
                break;
            }

            if (next == XmlPullParser.START_TAG && xpp.getName().equals("area")) {
                id = xpp.getAttributeValue(null, "id");
                name = xpp.getAttributeValue(null, "name");
                aPoints = new ArrayList<Coordinate>(); //'new' for EVERY area.
                type = Integer.valueOf(xpp.getAttributeValue(null, "type"));
                continue;
            }

            // Point tags must appear inside an area; before any area start tag, aPoints is null
            // and add throws.
            if (next == XmlPullParser.START_TAG && xpp.getName().equals("point")) {
                float lat = Float.valueOf(xpp.getAttributeValue(null, "lat"));
                float lon = Float.valueOf(xpp.getAttributeValue(null, "lon"));
                aPoints.add(new Coordinate(lat, lon));
                continue;
            }

            // Builds the Area only when its closing tag arrives, so it gets every point listed; an
            // area with no points throws in Area.setPoints.
            if (next == XmlPullParser.END_TAG && xpp.getName().equals("area")) {
                Area a = new Area(aPoints, Integer.parseInt(id.substring(1)), name, type);
                areas.add(a);
                // Cleared so that stray point tags between areas cannot attach to the area just
                // finished.
                aPoints = null;
                continue;
            }

            if (next == XmlPullParser.END_TAG && xpp.getName().equals("areas")) {
                break;
            }
        }
    }


}
