package fi.dallatra.ape.comm;

/**
 * Result of ApeComm.start(): reported once, after the first connect and AREP or on failure.
 */
public interface IConnectionHandler {

	/** failcode is "" when connected, else one of the ApeCommException failcodes. */
	public void connectionEvent(boolean connected, String failcode);

}
