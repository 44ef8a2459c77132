package fi.dallatra.ape.comm;

/**
 * ApeComm failure; the message is a failcode, e.g. apecomm_notconnected, apecomm_auth,
 * apecomm_socketerr, apecomm_unknownhost, apecomm_unknown.
 */
public class ApeCommException extends ApplicationException {

	public ApeCommException(String failcode) {
		super(failcode);
	}
}
