package fi.dallatra.ape.tds;

/**
 * TDS events: entering and leaving a station (POI) and an order offered by the server.
 */
public interface ITdsHandler {

    public void tds_handleEnterStation(Poi poi);

    public void tds_handleLeaveStation();

    public void tds_handleOrderAccept(String orderXml);
}
