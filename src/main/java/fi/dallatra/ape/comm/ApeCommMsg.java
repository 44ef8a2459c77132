/*
 * Builds a newline-separated text message: the constructor writes an identifier, each add call
 * appends a newline and one parameter, and getTmcpMsg adds the <EOF> marker. Adds return this, so
 * calls chain, as in createAUTH.
 */
package fi.dallatra.ape.comm;

import android.util.Base64;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Handles communications message-level functionality
 */
public class ApeCommMsg {

    public final static ApeCommMsg PONG = new ApeCommMsg("PONG");

    final static String TMCP_MSG_EOF = "<EOF>";
    final static String TMCP_MSG_LINEDELIMITER = "\n";

    private StringBuilder buf = new StringBuilder();

    public ApeCommMsg (String tmcp_id) {
        buf.append(tmcp_id);
    }

    public ApeCommMsg addParam(String s) {
        buf.append(TMCP_MSG_LINEDELIMITER).append(s);
        return this;
    }

    public ApeCommMsg addParamBase64(String s) {
        // NO_WRAP keeps the encoded value on one line, so it cannot add a newline that would read
        // as a parameter delimiter.
        buf.append(TMCP_MSG_LINEDELIMITER).append(Base64.encodeToString(s.getBytes(), Base64.NO_WRAP));
        return this;
    }

    public String getTmcpMsg() {
        // The marker is added to each returned copy, not stored in buf, so further addParam calls
        // still work.
        return buf.toString() + TMCP_MSG_EOF;
    }

    public byte[] getTmcpBytes() {
        return getTmcpMsg().getBytes();
    }

    public String getTmcpMsgNoEOF() {
        return buf.toString();
    }

    /**
     * Writes without the <EOF> marker and flushes, but does not close the stream.
     */
    public void toFile(OutputStream os) throws IOException {
        os.write(buf.toString().getBytes());
        os.flush();
    }

    public static ApeCommMsg createAUTH(String username,
                                        String serialNumber,
                                        String IMSI,
                                        int tmcpVersionMajor,
                                        int tmcpVersionMinor,
                                        String deviceHw,
                                        String tmcpClientId) {

        return new ApeCommMsg ("AUTH")
                .addParam("0")
                .addParam(username)
                .addParam("0")
                .addParam("Android/WesternAPE/" + tmcpVersionMinor)
                .addParam(deviceHw)
                .addParam("IMEI")
                .addParam(tmcpClientId);
    }
}
