/*
 * Pairs one OrderRow with its list of OrderProduct entries in public fields.
 */
package fi.dallatra.ape.order;

import java.util.List;

public class superOrder {

    public OrderRow orderRow;

    public List<OrderProduct> TiluasList;
}
