package fi.dallatra.ape.comm;

/**
 * XML file handler
 */
public interface IXmlFileHandler {

    /**
     * Receives a path to XML data, not the content.
     */
    public void handle(String path);

}
