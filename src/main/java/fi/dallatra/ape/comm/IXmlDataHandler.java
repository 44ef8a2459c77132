package fi.dallatra.ape.comm;

/**
 * XML data handler
 */
public interface IXmlDataHandler {

    /**
     * Receives the XML content itself, not a file path.
     */
    public void handle(String xmlData);

}
