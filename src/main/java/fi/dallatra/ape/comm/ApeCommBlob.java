/*
 * Builds an XML message as text in one growing buffer: BeginMessage writes the XML declaration and
 * the action, type, seqnum and compression header, the Write methods add elements, attributes and
 * text, EndMessage closes the message element, and toString returns the text. A start tag is left
 * open without its '>' so attributes can follow; every later write closes it first.
 */
package fi.dallatra.ape.comm;

public class ApeCommBlob
{
    private StringBuilder Encap;
    /**
     * True after WriteStartElement until the next write appends the pending '>' of that start tag.
     */
    private boolean startingElement;



    public ApeCommBlob()
    {
        Encap = new StringBuilder(256);
        startingElement = false;
    }



    // first SEQNUM is zero
    public void BeginMessage(String sAction, String sType)
    {
        Encap.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        Encap.append("<message><action>" + sAction + "</action><type>" + sType + "</type><seqnum>" + 0 + "</seqnum>");
        Encap.append("<requestedCompression>GZip</requestedCompression>");
        startingElement = false;
    }



    public void BeginMessage(String sAction, String sType, int nSeqNum)
    {
        Encap.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
        Encap.append("<message><action>" + sAction + "</action><type>" + sType + "</type><seqnum>" + nSeqNum + "</seqnum>");
        Encap.append("<requestedCompression>GZip</requestedCompression>");
        startingElement = false;
    }



    public void EndMessage()
    {
        if( startingElement == true)
        {
            Encap.append(">");
        }
        Encap.append("</message>");
        startingElement = false;
    }



    public void WriteStartElement(String sName)
    {
        if( startingElement == true)
        {
            Encap.append(">");
        }
        Encap.append("<" + sName);
        startingElement = true;
    }



    /**
     * Writes into the still-open start tag, so it must come right after WriteStartElement or
     * another WriteAttribute; it leaves startingElement set.
     */
    public void WriteAttribute(String sName, String sValue)
    {
        Encap.append(" ");
        Encap.append(sName);
        Encap.append("=\"");
        Encap.append(sValue);
        Encap.append("\"");
    }



    public void WriteEndElement(String sName)
    {
        if( startingElement == true)
        {
            Encap.append(">");
        }
        // An element with no content still gets a full pair, e.g. WriteStartElement("a") then
        // WriteEndElement("a") gives <a></a>.
        Encap.append("</" + sName + ">");
        startingElement = false;
    }



    public void WriteText(String sText)
    {
        if( startingElement == true)
        {
            Encap.append(">");
        }
        Encap.append(sText);
        startingElement = false;
    }



    public void WriteElementString(String sName, String sValue)
    {
        if( startingElement == true)
        {
            Encap.append(">");
        }
        Encap.append("<" + sName + ">" + sValue + "</" + sName + ">");
        startingElement = false;
    }

    public void WriteFileElement(String sValue, String sCompressed)
    {
        if( startingElement == true)
        {
            Encap.append(">");
        }
        Encap.append("<file compressed=\"" + sCompressed + "\">" + sValue + "</file>");
        startingElement = false;
    }



    /**
     * Returns everything written so far without clearing the buffer, so repeated calls give the
     * same text plus any later writes.
     */
    public String toString()
    {
        return Encap.toString();
    }
}
