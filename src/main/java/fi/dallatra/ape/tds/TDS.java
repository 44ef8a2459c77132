/*
 * Tracks the device's position against the loaded areas and stations and reports entries, stays
 * and exits to registered handlers. start() loads the local locations file, asks the comm layer
 * for an update, registers handlers for order and status messages, and then starts a locator
 * thread. Every five seconds that thread reads the location service's coordinate and runs the POI
 * test and then the area test. Fields read by that thread and written by callbacks or callers are
 * volatile. A station entry is two-step: enterStation asks the event handler, and setEnterStation
 * later stores the answer as the current POI.
 */
package fi.dallatra.ape.tds;

import android.content.Context;
import android.util.Log;

import fi.dallatra.ape.ApeLocationService;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.comm.ApeComm;
import fi.dallatra.ape.comm.ApeCommException;
import fi.dallatra.ape.comm.IApeCommHandler;
import fi.dallatra.ape.comm.IXmlFileHandler;

import java.io.InputStream;
import java.io.StringReader;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class TDS
{
	
	public static final int LOCATION_AREA = 0;
	public static final int LOCATION_POI = 1;
	
    static final String LOCATIONS_XML_FILE = "locations.xml";
    
    public static final String ORDER_STATUS_WAITING = "2";
    public static final String ORDER_STATUS_TRIPSTARTED = "5";
    public static final String ORDER_STATUS_FINISHED = "6";
    
    // CustomerStatus
    public static final String CUSTOMER_TOIMITTAMATTA = "0";	// Ei toimitettu poiKkeama
    public static final String CUSTOMER_TOIMITETTU = "1";		// Toimitettu paikalle
    public static final String CUSTOMER_POIKKEAMA = "2";   		// Onnistunut hälykeskuksen poiKkeama ilmoitukselle
    public static final String CUSTOMER_NOUDETTU = "3";			// Kuljetettava noudetty kyydille
    public static final String CUSTOMER_PERUTTU = "-1";			// Peruttu
    public static final String CUSTOMER_VIRHE = "-2";			// Virhetilanne

    // ReservationStatus
    public static final String RESERVATION_STATUS_WAITING 		= "0";		// Odottaa toteutusta
    public static final String RESERVATION_STATUS_TRIPSTARTED 	= "1";		// On briiffattu matkalle
    public static final String RESERVATION_STATUS_FINISHED 		= "2";		// On tehty mittarilukemat

    private static final String TAG = "TDS";
    private XmlPullParser xpp;
    private XmlPullParserFactory xppfactory;
    
    private final ApeComm comm;
    private final Context context;
    private final LocationsContainer locationsManager;
    /**
     * Cleared by stop(); the locator thread checks it before and after each sleep.
     */
    private volatile boolean running = false;
    /**
     * Identifies the live locator thread; a thread that no longer matches this field exits its
     * loop.
     */
    private volatile Thread locatorThread = null;
    
    /**
     * The POI test calls enterStation only while this is false; it is reset whenever the POI test
     * finds nothing and on leave or answer.
     */
    private volatile boolean enteringStation=false;
    private volatile Area currentArea = null;
    private volatile Poi currentPoi = null;
    /**
     * Queue slot text from the latest status message; cleared before each area update sent to the
     * server.
     */
    private volatile String currentAreaSlot = null;
    private volatile boolean acceptingOrders = false;
    
    private IAreaListener tdsAreaListener = null;
    private ITdsHandler tdsEventHandler = null;
    private final Logger log = LogManager.getLogger("TDS");
    /**
     * Time of the previous locator cycle, used to compute the seconds passed to the area listener.
     */
    private long lastEventTimeNanos;


    public TDS(Context context, ApeComm comm) {
        this.comm = comm;
        // Keeps the application context, which is used to open the locations file and to reach the
        // global comm.
        this.context = context.getApplicationContext();
        this.locationsManager = new LocationsContainer();
        lastEventTimeNanos = System.nanoTime();
        
        try {
            // The shared parser created here is reused by the status handler for every message.
            xppfactory = XmlPullParserFactory.newInstance();
            xppfactory.setNamespaceAware(false);
            xppfactory.setValidating(false);
            xpp = xppfactory.newPullParser();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }
    }
    
    public void setTdsEventHandler(ITdsHandler handler)
    {
        tdsEventHandler = handler;
    }
    
    public void setTdsAreaListener(IAreaListener a)
    {
        this.tdsAreaListener = a;
    }    

    /**
     * Start thread with runLocatorThread(), and register handlers for new orders.
     */
    public void start() {
        // Order matters: running must be true before the thread starts, and handlers are
        // registered before location checks begin.
        running = true;
        loadLocations();
        fetchLocations();
        tdsOrderHandler();
        myStatusHandler();
        log.debug("TDS initialized.");
        runLocatorThread();
    }


    public void fetchLocations() {
        // On an update, reloads from the local locations file; the received string is only logged.
        comm.setLocationsUpdateHandler(new IXmlFileHandler()
        {
            @Override
            public void handle(String xml) {
                log.debug("Locations update received: "+xml);
                loadLocations();
            }
        });
        
        try {
            // Sends the currently loaded version string with the request; failures are logged and
            // do not stop start().
            comm.GetLocationsDatabase(getLocationsVersion());
        } catch (Exception e) {
            log.error("getLocationsXml", e);
        }
    }
    

    public void loadLocations() {
    	InputStream locationsDbStream = null;
        try {
            log.info("** TDS loading locations db: "+LOCATIONS_XML_FILE);
            // Opens the file from the app's private storage; if it is missing, the error is logged
            // and the previously loaded data is cleared only when loading actually begins.
            locationsDbStream = context.openFileInput(LOCATIONS_XML_FILE);
            locationsManager.loadLocationsXml(locationsDbStream);
            log.info("Total POIs loaded: "+locationsManager.getNumPOIs());
            log.info("Total areas loaded: "+locationsManager.getNumAreas());

        } catch (Exception e) {
            log.error("Loading locations: "+e.getMessage(), e);
        } finally {
            // When opening failed the stream is null, and the resulting exception from close is
            // swallowed.
            try { locationsDbStream.close(); } catch (Exception e) {}
        }
    }    
    
    

    /**
     * Thread that makes POI/Area/Order test and triggers event handlers of TDS.
     */
    private void runLocatorThread() {

        locatorThread = new Thread(new Runnable() {
            @Override
            public void run() {
                log.debug("LocatorThread started");
                // Exits when stop() clears running or when a newer start() has replaced
                // locatorThread.
                while (running && locatorThread == Thread.currentThread()) {
                    try {
                    	// sekunteina laskettu aika edellisestä kierroksesta
                    	long nowt = System.nanoTime();
                    	long diff = nowt - lastEventTimeNanos;
                    	// Elapsed time is truncated to whole seconds, so 5.9 s gives 5; the first
                    	// cycle measures from construction or from the previous start.
                    	float secs = (float) TimeUnit.NANOSECONDS.toSeconds(diff);
                        lastEventTimeNanos = nowt;

                        Thread.sleep(5000);
                        // Re-checks after the sleep so that a stop during the wait skips one more
                        // round of tests.
                        if (!running || locatorThread != Thread.currentThread()) break;

                        Coordinate currentGPS = new Coordinate(
                                ApeLocationService.latitude,
                                ApeLocationService.longitude
                        );

                        // === POI TEST ===
                        Poi poi = locationsManager.runPoiTest(currentGPS);
                        // Stations count only while accepting orders; otherwise the device is
                        // treated as outside any station.
                        if (poi != null && acceptingOrders) {
                            // Fires only when the found station differs from the confirmed one, so
                            // the request repeats each cycle until setEnterStation stores a POI.
                            if (currentPoi == null || currentPoi.id != poi.id) {
                                log.debug(String.format("Enter POI: %s at range %.3f", poi.name, poi.resultRange));
                                if (!enteringStation) enterStation(poi);
                            }
                        } else {			// POI not found, leave current...
                            enteringStation = false;
                            if (currentPoi != null) {
                                leaveStation();
                            }
                        }

                        // === AREA TEST ===
                        Area area = locationsManager.runAreaTest(currentGPS);
                        if (area != null) {
                            // Moving straight from one area into another calls enterArea for the
                            // new one without leaveArea for the old one.
                            if (currentArea == null || currentArea.getId() != area.getId()) {
                                enterArea(area);
                            }
                        	// The listener is told about the current area on every cycle spent
                        	// inside it, not only on entry.
                        	if(tdsAreaListener != null) {
                                tdsAreaListener.stayInArea(area, secs);
                        	}
                        }
                        else {
                            if (currentArea != null) {
                                leaveArea(currentArea); 
                            }
                            currentArea = null;
                        } 
                    } catch (ApeCommException e) {
                        // Comm exceptions are only debug-logged, and any exception leaves the loop
                        // running for the next cycle.
                        Log.d(TAG, "runLocatorThread: "+e.getMessage());
                    } catch (Exception e) {
                        log.error("runLocatorThread: ", e);
                    }
                }
                Log.d(TAG, "LocatorThread ends.");
            }
        });
        locatorThread.start();
    }


    // Kirjaudu sisään poiKkeamaan. Servu odottaa ok tai ei.
    protected void enterStation(Poi current) {	
        Log.d(TAG, "enterStation? "+current);

        // Only forwards the station; currentPoi stays unchanged until the handler's answer reaches
        // setEnterStation.
        if (tdsEventHandler != null) {
            tdsEventHandler.tds_handleEnterStation(current);
        }
    }


    // Kirjaudu ulos POI kentältä.
    protected void leaveStation() {
        log.debug("Leave POI: "+currentPoi);

        // Clears the POI before notifying, so the handler sees the device as already outside it.
        currentPoi = null;
        enteringStation = false;
        
        if (tdsEventHandler != null) {
            tdsEventHandler.tds_handleLeaveStation();
        }
    }

    
    // Kirjaudu sisään AREAlle.
    protected void enterArea(Area area) throws ApeCommException {
        // Only records and logs the area; the throws clause is part of the signature, not of what
        // the body does here.
        currentArea = area;
        log.debug("Enter Area: " + currentArea.getId() + " " + currentArea.getName());
    }


    // Kirjaudu ulos AREAsta
    protected void leaveArea(Area area) throws ApeCommException {
        log.debug("Leave Area: " + area.getId() + " " + area.getName());
    }


    /**
     * Register handler for network messages.
     */
    private void tdsOrderHandler() {
        // === New order ===
        comm.setTdsOrderHandler(new IApeCommHandler() {
            @Override
            public void handleTdsOrder(String orderXml) {
                log.debug(orderXml);
                // A received order turns order acceptance off, so on the next locator cycle the
                // current station is left.
                setAcceptingOrders(false);

                if (tdsEventHandler != null) {
                    tdsEventHandler.tds_handleOrderAccept(orderXml);
                }
            }
        });
    }


    /**
     * Register handler for network messages.
     */
	private void myStatusHandler() {
	    // === Apeman myStatus message ===
	    comm.setMyStatusHandler(new IApeCommHandler() {
	        @Override
	        public void handleMyStatus(String xml) {
	        	try {
                    StringReader xmlReader = new StringReader(xml);
                    // Reuses the single shared parser; concurrent status messages would share its
                    // state.
                    xpp.setInput(xmlReader);

                    int eventType = xpp.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // nextText reads the element's text and moves to its end tag, so the
                        // following next() continues after it.
                        if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("aqslot")) {
                        	currentAreaSlot = xpp.nextText();
                            Log.d(TAG, "aq slot: "+currentAreaSlot);
                        }
                        else if (eventType == XmlPullParser.START_TAG && xpp.getName().equals("locationName")) {
                            // Name of current location, text form (from tds db)
                            String locname = xpp.nextText();
                            Log.d(TAG, "locname: "+locname);
                        }
                        eventType = xpp.next();
                    }
                    // Detaches the reader from the parser before the reader is closed.
                    xpp.setInput(null);
                    xmlReader.close();
        		} catch (Exception e) {
                    Log.e(TAG, "myStatusHandler error", e);
        		}
	        }
	    });
	}

    
    public void stop() {
        // Unregisters only the order handler; the locator thread exits after its current sleep, up
        // to five seconds later.
        comm.setTdsOrderHandler(null);
        running = false;
        tdsEventHandler = null;
        log.debug("TDS stopped.");
    }


    public boolean isLocationsReady(){
        return locationsManager.isLocationsReady();
    }


	// Palauttaa nykyisen sijainnin nimen.
    public String getCurrentLocationName() {
        // Default text when the device is neither at a confirmed station nor in an area.
        String loc = "Ei alueella";
        // A confirmed station takes priority over the area name.
        if (currentPoi != null) {
            final Coordinate c = new Coordinate(ApeLocationService.latitude,  ApeLocationService.longitude);

            // Scales the range by 1000 and truncates; for example, 0.0425 becomes "42 m".
            final int meters = (int) (currentPoi.rangeTo(c) * 1000);
        	loc = String.format("%s (%d m)", currentPoi.name, meters);
        }
        else if (currentArea != null) {
            loc = currentArea.getName();
        }

        // kerro jonoasema jos kuskin nimissä:
        if( acceptingOrders == true ) {
            // The queue slot is appended only while accepting orders, e.g. "Name (42 m), 3.".
            if(currentAreaSlot != null) {
                loc = String.format("%s, %s.", loc, currentAreaSlot);
            }
        }
        return loc;
    }


    public boolean isAcceptingOrders()
    {
        return acceptingOrders;
    }


    /**
     * Toggle accepting jobs ON/OFF.
     */
    public void setAcceptingOrders(boolean mode)
    {
        log.debug("setAcceptingOrders: "+mode);
        this.acceptingOrders = mode;
    }


    /**
     * Send latest Area info to server. Check setAcceptingOrders().
     *
     * @throws ApeCommException
     */
    protected void sendAreaUpdateToServer() throws ApeCommException
    {
        // The old slot is dropped because it no longer applies after the new location is reported.
        currentAreaSlot = null;

        // Priority: not accepting sends 0,0; otherwise a station id, then an area id; if accepting
        // but in neither, nothing is sent.
        if (!acceptingOrders) {
            AppGlobals.Comm(context).sendAcceptTds(0, 0);
        }
        else if (currentPoi != null) {
            AppGlobals.Comm(context).sendAcceptTds(currentPoi.id, 0);
        }
        else if (currentArea != null) {
            AppGlobals.Comm(context).sendAcceptTds(0, currentArea.getId());
        }
    }


    public String getLocationsVersion()
    {
        return locationsManager.getVersionString();
    }


    /**
     * Handle our entry at a POI.
     *
     * @param current Null or data
     */
    public void setEnterStation(Poi current)
    {
        // Receives the handler's answer to enterStation; null means refused and leaves the device
        // with no current POI.
        enteringStation = false;
        log.debug("enterStation? answer: "+current);
        currentPoi = current;	// jos ok, niin poi, muuten null
    }
}
