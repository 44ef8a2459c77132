package fi.dallatra.ape.comm;

import org.w3c.dom.Element;

/**
 * Callbacks for messages received by ApeComm. A class, not an interface: users subclass it
 * anonymously, override only the callback they need and may call the (empty) super method.
 */
public abstract class IApeCommHandler {

	/** First reply of a sendSingleRequest; both null on failure. */
	public void handleTmcp(String cmd, String[] lines) {}

	public void handleAccountReport(String xmlReport) {}

	public void handleIMsg(boolean requireAck, String senderUid, String senderName, String body, String serverMsgId, String timestamp) {}

	public void handleTdsOrder(String xml) {}

	public void handleFILE_GET(String path) {}

	public void handleOpenOrders(String xmlOrderInfo) {}

	public void handlePreOrders(String xmlPreOrderInfo) {}

	public void handleStationInfo(String json) {}

	public void handlePhoneBook(String xmlPhoneBook) {}

	public void handleFeeTable(String xmlFeetable) {}

	public void handleAppVersionUpdate(int versionCode, String descr) {}

	public void handleMyStatus(String xml) {}

	public void handleSQLiteUpdateCSV(String fileName) {}

	public void handleXmlReport(Element params) {}

	public void handleKPNNewCustomer(String customerId) {}

	public void handleKPNNewWorksite(String worksiteId) {}

	public void handleWesternOrderDetails(String orderId, String ordered, String onroad, String delivered, String left) {}

	public void handleWesternUpdateTravel(String result) {}

	public void handleWesternUpdateCargobook(String result) {}

	public void handleCargobookFinished(String result) {}

	public void handleGetWesternOrders(String xml) {}

	public void handleUpdateOrderId(String oldId, String newId) {}

	public void handleUpdateWesternId() {}

	public void handleProductInsert(String xml) {}

	public void handleVehicleStatus(String xml) {}

	public void handleFinishOrderList(boolean success) {}
}
