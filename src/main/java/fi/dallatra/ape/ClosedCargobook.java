package fi.dallatra.ape;

import java.util.Date;

/**
 * Closed cargo book with its start time and ending time.
 */
class ClosedCargobook {
    /**
     * Both times default to the moment of creation until they are set.
     */
    public Date beginning = new Date();
    public Date ending = new Date();
    public int orderId;
    public String cargobookId;
    public String customerName;
    public String worksiteName;
    public String reference;
    public String deliveryAddress;
    public String deliveryAddress2;
    public String comment;
}
