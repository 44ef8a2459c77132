/*
 * Keeps one authenticated TLS session open to the first reachable server in a ';'-separated list
 * and exchanges TMCP text commands, each ending with the marker "<EOF>". start() launches a sender
 * thread that connects, sends AUTH and waits for AREP before it starts a receiver thread. Both
 * threads loop while connectionStayActive is set, share the connected and authed flags and the
 * socket field, and recover from failures by reconnecting with backoff. Outgoing data takes one of
 * two paths: an in-memory deque drained by the sender, or a file in the queue directory that a
 * background thread resends until the server acknowledges it by file name. Incoming commands are
 * dispatched by their first line, and APECOMM XML blobs by their action element, to optional
 * handler callbacks, the shared configuration, private files or the local database.
 */
package fi.dallatra.ape.comm;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.volley.VolleyError;

import fi.dallatra.ape.ApeCommCertificates;
import fi.dallatra.ape.AppGlobals;
import fi.dallatra.ape.kpn.ApeCargobook;
import fi.dallatra.ape.kpn.ApeReturnCargobook;
import fi.dallatra.ape.kpn.ApeTripData;
import fi.dallatra.ape.order.OrderProduct;
import fi.dallatra.ape.order.OrderRow;
import fi.dallatra.ape.pricecalc.CargoBook;
import fi.dallatra.ape.pricecalc.RapeTravel;
import fi.dallatra.ape.shift.ShiftStatistics;
import fi.dallatra.ape.shift.ShiftStatisticsKPN;
import fi.dallatra.ape.tds.status;
import fi.dallatra.ape.util.ApeFormat;
import fi.dallatra.ape.util.ApeUtil;
import fi.dallatra.ape.volley.VolleyRequests;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.InvalidParameterException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ApeComm implements Serializable {
	private static final String TAG = "ApeComm";
	/**
	 * Vehicle state codes written into SetStatus messages. STATE_KEEPCURRENT acts as a sentinel:
	 * the two-argument setClientStatus sends nothing for it, and the five-argument overload sends
	 * it but leaves latestClientStatus unchanged.
	 */
	public static final int STATE_KEEPCURRENT = -1;
	public static final int STATE_OFFLINE = 0;
	public static final int STATE_VACANT = 1;
	public static final int STATE_OCCUPIED = 2;
	public static final int STATE_WAITING = 3;
	public static final int STATE_HOURWORK = 4;
	public static final int STATE_BREAK = 5;
	public static final int STATE_BAIL = 6;
	/**
	 * Fixed names of private app files. The decompressed locations and price list downloads are
	 * written under these names, and the update handlers receive the name rather than the content.
	 */
	final String LOCATIONS_XML_FILE = "locations.xml";
	final String PRICELIST_XML_FILE = "pricelist.xml";
	/**
	 * Cargobook state codes. AckCargobook writes its int state argument as decimal text into the
	 * cargobookState element.
	 */
	public static final int CARGOBOOKSTATE_Error = -1 ;
	public static final int CARGOBOOKSTATE_Undelivered = 0 ;
	public static final int CARGOBOOKSTATE_Received = 1 ;
	public static final int CARGOBOOKSTATE_Completed = 2 ;
	public static final int CARGOBOOKSTATE_Declined = -2 ;
	public static final int CARGOBOOKSTATE_RetroactivelyAborted = 3 ;
	final String[] TLS_SELECT_CIPHERSUITES = new String[] {	"TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA"};
	
	// timeout constants
	final int CONNECT_TIMEOUT = 10000;
	/**
	 * Upper bound, exclusive, on the random jitter added to every reconnect wait. The sender
	 * sleeps RECONNECT_MINIMUM_DELAY plus random.nextInt(20000). On the first tier that is 10000
	 * to 29999 ms.
	 */
	final int RECONNECT_RANDOM_DELAY = 20000;
	/**
	 * Read timeout on the fresh socket while syncWaitForAREP waits for the login reply. A server
	 * that stays silent for more than 21 s makes the blocking read throw, and connect moves on to
	 * the next address.
	 */
	final int AUTH_TIMEOUT = 20000 + 1000;
	
	/**
	 * Mutable session profile, with a single instance owned by ApeComm. start fills in the login
	 * credentials and AREP fills in the server-assigned fields. Several of those fields are also
	 * written to app preferences so that setSessionInfo can restore them later.
	 */
	public class SessionInfo {
		public Date LoginTimestamp;
		public String UserId; // VAIN NROT, ei hetua
		public int carNumber;
		public int ShortUserId;
		public String UserFullname;
		public int MaxFrontWeight;
		public int MaxRearWeight;
		public int MinimumCargoWeight;
		public int MinimumCargoWeightKasetti;
		public int MinimumCargoWeightPuolipera;
		public String billingId;
		public int CarId;
		public String CarRegNumber;
		public int AxleCount;
		public int LavettiTyyppi;
		public int TareFrontWeight;
		public int TareRearWeight;
		public float MurskeAlePros;
		public  String driversSigning;
		public int CarFlags;
		public String PrivilegesBitField;
		public String carCompanyName;
		public String YID;
		public String CPIN = null; // salainen PIN koodi
		public String UserPIN = null; // käyttäjän oma salainen PIN-koodi
		/**
		 * Set to true only by setSessionInfo, which marks profiles restored from preferences
		 * instead of received in AREP.
		 */
		public boolean sessionProblem = false;
		public String AuthIMEI;

		/**
		 * Odometer value given to start. It is sent in every AUTH, including the AUTH on each
		 * automatic reconnect.
		 */
		public int Kilometers;
		public int logOutKilometers;
		
		@Override
		public String toString() {
			// Used in the AREP log line, so it exposes only the login time, registration and user
			// id.
			return "["+LoginTimestamp +": "+CarRegNumber+" "+UserId +"]";
		}
		
        /**
         * Moves the first space-separated word of UserFullname to the end. For example, "Virtanen
         * Matti Juhani" becomes "Matti Juhani Virtanen". A single word "Virtanen" gives "
         * Virtanen" with a leading space, and an empty name gives " ". Consecutive spaces produce
         * empty words and therefore doubled spaces. A null UserFullname throws
         * NullPointerException.
         */
        public String getUserForenameFirst() {
          String name="";

          String[]    catchPrefix = UserFullname.split(" ");
          if (catchPrefix.length > 1 && catchPrefix[1] != null) {
        	  name=catchPrefix[1];
          }
          if (catchPrefix.length > 2){
        	  for (int i = 2;i < catchPrefix.length;i++){
        		  name = name + " " +catchPrefix[i]; 
        	  }
          }
          if (catchPrefix[0] != null) {
        	  name=name+" "+catchPrefix[0];
          }
          return name;
        }
		
	}


	/**
	 * Receiver loop shared across reconnects. It reads from whichever socket the socket field
	 * currently holds. While the link is down or not yet authenticated it only re-checks once a
	 * second, so it never competes with syncWaitForAREP for the socket during login.
	 */
	class RxThread implements Runnable {
		/**
		 * async reader service
		 */
		@Override
		public void run() {
			log.info("-- ReceiverThread started --");
			StringBuilder sb = new StringBuilder(4096);
			byte[] buf = new byte[4096];
			int n;
			
			rxPing(); // päivittää aikaleiman, jotta timeoutti ei laukea ennenaikaisesti!
			// The thread ends only when stop clears connectionStayActive. A reconnect replaces the
			// socket field but does not start a new receiver.
			while (connectionStayActive) {
				try {
					if (!connected) 
						throw new ApeCommException("RxNotConnectedException");
					if (!authed) 
						throw new ApeCommException("NotAuthedYet");

					// After AREP the read timeout is reset to 0, so this read blocks until data
					// arrives. When closeSocket closes the socket from another thread, this read
					// throws, and that exception is what moves the receiver into its error path.
					n = socket.getInputStream().read(buf, 0, buf.length);
					if (n > 0) {
						rxPing();
						// Bytes accumulate in sb. An incomplete command stays there until a later
						// chunk brings its "<EOF>" marker.
						sb.append( new String(buf, 0, n) );
						String token;
						while (true) {
							token = nextTMCPToken(sb);
							if (token == null) {
								break;
							}
							// processMessage rethrows any failure as a plain Exception, which the
							// generic catch below turns into a dropped link. One malformed command
							// therefore clears sb and discards any commands buffered behind it.
							processMessage(token);
						}
					} else if (n == 0) {
						Thread.sleep(200);
						log.error("IMPOSSIBLE -- this shouldn't happen (TM)!!!", new Exception());
					} else {
							// A read of -1 means the peer closed the stream. It is handled exactly
							// like an I/O error.
							throw new IOException("inputStream EOF reached");
					}
				} catch (ApeCommException ae) {
					// Covers both the not-connected and not-authenticated cases: wait a second and
					// check again, leaving the flags as they are.
					try { Thread.sleep(1000); } catch (InterruptedException ie) {}
				} catch (Exception e) {
					log.error("RX I/O: "+e.getMessage()+" "+e.getClass()+" "+sb.length());
					// Clearing both flags makes the sender's next loop pass throw, which starts
					// its close-and-reconnect sequence.
					connected=false; authed=false;
					try { sb.setLength(0); Thread.sleep(500); } catch (InterruptedException ie) {}
				}
			}
			log.info("RxThread stopped");
		}
	};

	/**
	 * Owns the connection lifecycle. It performs the first connect, starts the receiver, then
	 * drains sendQueue every 100 ms. On any send failure or lost link it closes the socket and
	 * reconnects after a tiered, jittered delay.
	 */
	class SenderThread implements Runnable {
		private RxThread rxo = null;
		private Thread rxt = null;
		
		/**
		 * async writer service, reconnects if appropriate
		 */
		@Override
		public void run() {
			log.info("-- SenderThread started --");
			try {
				// A failure on the very first connect is final. It reports the failcode to
				// connHandler and clears connectionStayActive, which also ends the queue thread's
				// loop, and the receiver is never started.
				connect();
				rxo = new RxThread();
				rxt = new Thread(rxo);
				rxt.start();
				log.debug("connection using "+socket);
				// connHandler is told true with an empty text on success, or false with one of
				// connect's failcode strings on failure.
				if (connHandler != null) connHandler.connectionEvent(true, "");
			} catch (Exception ex) {
				if (connHandler != null) connHandler.connectionEvent(false, ex.getMessage());
				connectionStayActive=false;
			}

			// Counts consecutive failed reconnect attempts. A successful reconnect resets it to 0.
			int retries = 0;
			while (connectionStayActive) {
				try {
					if (!connected)															
						throw new IOException("TxNotConnectedException");

					ApeCommMsg m;
					// A message is removed from the deque before it is written, so a message whose
					// write throws is not put back. File-backed messages are resent by the queue
					// thread after its in-flight entry expires.
					while ((m = sendQueue.pollFirst())!=null) {
						sendDirect(m);
					}
					Thread.sleep(100);
				} catch (Exception ex) {
					// Reached both when the receiver or sendQueued cleared connected and when a
					// write failed. In every case the old socket is closed before a new one is
					// opened.
					authed = false; connected = false;
					log.error("NotConnectedException: ", ex);
					closeSocket();

					try {
						// Tiers by consecutive failures: 0 to 5 failures wait 10 s, 6 to 12 wait
						// 60 s, and 13 or more wait 120 s, each plus up to 19999 ms of jitter.
						// After 7 failures, for example, the wait is between 60000 and 79999 ms.
						if (retries>12) RECONNECT_MINIMUM_DELAY=2*60*1000; // 2 minuutin reconnect, jos ei onnistu pitkään aikaan
						else if (retries > 5) RECONNECT_MINIMUM_DELAY=60*1000; // 1 minuutin reconnect
						else RECONNECT_MINIMUM_DELAY=10*1000; // Normaali: 10 sekunnin reconnect
						int reconnectDelay = RECONNECT_MINIMUM_DELAY + random.nextInt(RECONNECT_RANDOM_DELAY);
						log.debug("Will reconnect in "+reconnectDelay+" ms...");
						Thread.sleep( reconnectDelay );
						// DECIDE TO RECONNECT, and do it...
						if (connectionStayActive) {
							// Skipped if stop ran during the sleep. On success the receiver
							// resumes by itself, because connected is true again and AREP has set
							// authed.
							connect();
							retries=0; // reset counter
						}
					} catch (Exception rce) {
						// A failed attempt leaves connected false, so the next loop pass throws at
						// once and re-enters the backoff with a higher retry count.
						log.error("["+retries+"] Reconnect failed: "+rce.getMessage());
						retries++;
					}
				}
			}
			log.info("SenderThread stopped");
		}
		
		/**
		 * Tries each server address in order and returns on the first one that completes TCP
		 * connect, TLS wrapping, AUTH and AREP. If every address fails, it throws the failcode of
		 * the last failure, for example "apecomm_auth" after a FAIL reply or "apecomm_socketerr"
		 * after a socket error or timeout.
		 */
		protected void connect() throws ApeCommException {
			rxPing(); // initial timeout ping
			// Commands left in the deque from the broken session are discarded before the new
			// login.
			sendQueue.clear();
			authed = false;
			String failcode = null;
			for (int i=0;i<serverAddressesArr.length;i++) {
				try {
					long st = System.currentTimeMillis();
					// The socket is still set here when an earlier address in this loop failed
					// after the socket was created, for example on a FAIL reply. It is closed, and
					// the code pauses a second before the next attempt.
					if (socket != null) {
						closeSocket(); Thread.sleep(1000);
					}
					log.info("RESOLVE "+serverAddressesArr[i]);
					final InetSocketAddress sa = new InetSocketAddress(serverAddressesArr[i], serverPort);

					// create socket as pure-socket, handshake TLS.
					log.info("CONNECT "+sa);
					Socket rawSocket = new Socket();
					rawSocket.connect(sa, CONNECT_TIMEOUT);
					
					// Recorded before TLS and login complete, so after a failed attempt it names
					// the last address that accepted a TCP connection.
					connectedServerAddr = serverAddressesArr[i];
					// The TLS socket wraps the already-connected raw socket with autoClose set, so
					// closing the TLS socket also closes the raw one.
					socket = sslFactory.createSocket(rawSocket, serverAddressesArr[i], serverPort, true);
					// connected becomes true before login while authed stays false. That keeps the
					// receiver idle so that only syncWaitForAREP reads the socket. processMessage
					// sets authed on AREP.
					connected = true;
					authed = false;
					Log.d("APECOMM", "SECURITY AUTH...");
					sendDirect( ApeCommMsg.createAUTH(sessionInfo.UserId, sessionInfo.CarRegNumber, sessionInfo.CPIN, sessionInfo.Kilometers, apeVersion, sessionInfo.UserPIN, sessionInfo.AuthIMEI) );
					syncWaitForAREP(socket);
					// Elapsed time is the difference of whole seconds. A start at 1500 ms and an
					// end at 2400 ms on the clock log as 1 s.
					log.info("Connect and AUTH success in "+ (TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())-TimeUnit.MILLISECONDS.toSeconds(st)) +" s");
					return;
				} catch (ApeCommException ee) {
					// A FAIL reply arrives here as "apecomm_auth". A missing reply within
					// AUTH_TIMEOUT raises a socket timeout, which is reported as
					// "apecomm_socketerr".
					failcode = ee.getMessage();
					log.error("AUTH ERROR: "+ee.getMessage());
				} catch (InterruptedException ioe) {
					log.error("INTERRUPT connect");
					failcode = "apecomm_unknown";
				} catch (UnknownHostException uhe) {
					log.error("UNKNOWN HOST: "+uhe.getMessage());
					failcode = "apecomm_unknownhost";
				} catch (IOException e) { // any socket level connect error
					log.error("CONNECT I/O: "+e.getMessage());
					failcode = "apecomm_socketerr";
				} catch (Exception e2) {
					log.error("UNKNOWN: "+e2.getMessage()); failcode = "apecomm_unknown";
				}
			}
			if (failcode!=null) throw new ApeCommException(failcode);
		}

		/**
		 * Reports the outer transport flag, not whether login has completed.
		 */
		public boolean isConnected() {
			return ApeComm.this.isConnected();
		}
	};
	
	/**
	 * One-shot request on its own short-lived TLS connection with no AUTH, independent of the main
	 * session and its flags. The given handler receives the first reply, or (null, null) on any
	 * failure.
	 */
	class SingleSenderThread implements Runnable {
		private final ApeCommMsg amsg;
		private final IApeCommHandler handler;
		private Socket ssocket = null;
		
		public SingleSenderThread(ApeCommMsg amsg, IApeCommHandler c) {
			this.amsg = amsg;
			this.handler = c;
		}
		
		/**
		 * sends a single request and waits for one response
		 */
		@Override
		public void run() {
			log.debug("SingleSenderThread started");
			StringBuilder sb = new StringBuilder(4096);
			byte buf[] = new byte[4096];

			try {
				connectOnly();
				// If the reply takes longer than 10 s, the read throws and the handler receives
				// nulls.
				ssocket.setSoTimeout(10000); // 10 seconds timeout for tmcp exchange
				while (true) {
					// A -1 read at end of stream makes the String constructor throw, which the
					// catch reports to the handler as (null, null).
					final int n = ssocket.getInputStream().read(buf, 0, buf.length);
					sb.append( new String(buf, 0, n) );
					String token = nextTMCPToken(sb);
					// Reading continues until one complete command has arrived. Only that first
					// command is delivered, and any bytes after it are dropped when the socket
					// closes.
					if (token==null) continue;
					
					processMessage(token);
					break; // read once, break out at first processMessage - call!
				}
				log.debug("SingleRequest server response received");
			} catch (Exception ex) {
				log.error("SingleRequest", ex);
				handler.handleTmcp(null, null);
			} finally {
				closeSSocket();
			}
		}

		/**
		 * Does not dispatch by command word. The handler receives the command word and the whole
		 * line array, in which the command is also at index 0.
		 */
		protected void processMessage(String tmcpCommand) {
			String[] l = tmcpCommand.split("\n");
			String cmd = l[0];
			
			handler.handleTmcp(cmd, l);
		}

		/**
		 * Tries the addresses in order and writes the request as soon as the TLS wrap succeeds.
		 * The first address that accepts the write is kept. The local connected variable shadows
		 * the session flag, so the main connection state is not touched.
		 */
		private void connectOnly() throws ApeCommException {
			String failcode = "";
			boolean connected = false;

			for (int i=0;i<serverAddressesArr.length;i++) {
				Socket rawSocket = null;
				try {
					log.debug("SRESOLVE "+serverAddressesArr[i]);
					final InetSocketAddress sa = new InetSocketAddress(serverAddressesArr[i], serverPort);
					log.debug("SCONNECT "+serverAddressesArr[i]);
					// create socket as pure-socket, handshake TLS.
					rawSocket = new Socket();
					rawSocket.connect(sa, CONNECT_TIMEOUT);
					
					log.debug("STARTTLS");
					// The TLS handshake runs on the first write, so handshake errors surface as
					// IOException from the write below and are reported as "apecomm_socketerr".
					ssocket = sslFactory.createSocket(rawSocket, serverAddressesArr[i], serverPort, true); // autoclose=true
					
					ssocket.getOutputStream().write( amsg.getTmcpBytes() );
					ssocket.getOutputStream().flush();
					
					connected = true;
					break;
				} catch (UnknownHostException uhe) {
					log.error("UNKNOWN HOST: "+uhe.getMessage());
					failcode = "apecomm_unknownhost";
				} catch (IOException e) { // any socket level connect error
					log.error("CONNECT I/O: "+e.getMessage());
					failcode = "apecomm_socketerr";
				}
				// Cleans up a failed address before the next one is tried. The raw socket is
				// closed separately because the TLS wrap may never have been created.
				if (!connected) {
					closeSSocket();
					try { if (rawSocket != null) rawSocket.close(); } catch (Exception e) {}
				}
			}
			if (!connected) throw new ApeCommException(failcode);
		}
		
		private void closeSSocket() {
			if (ssocket != null) {
				log.debug("closing SSocket");
				try { ssocket.shutdownInput(); ssocket.shutdownOutput(); } catch (Exception e) {}
				try { ssocket.close(); } catch (Exception e) {}
				log.debug("closed SSocket");
			}
			ssocket = null;
		}
	}

	/**
	 * Background resend loop for file-backed messages. Every 10 s while connected, it queues each
	 * file in the queue directory that is not already in flight, oldest first, and records when it
	 * was sent. An entry without an acknowledgement after 60 s leaves the in-flight map so the
	 * file is sent again. Files leave the directory only through ackReceivedFile.
	 */
	class PersistentSendQueueHandler implements Runnable { 
		/**
		 * background thread for persisting QuickQueue 
		 */
		private final Context context;

		public PersistentSendQueueHandler(Context cx) {
			this.context = cx;
		}
		
		/**
		 * Counts every file in the queue directory, including files currently in flight.
		 * File.listFiles returns null if the directory cannot be listed.
		 */
		int getQueueSize() {
			return listPullableQueueFiles().length;
		}
		
		private File[] listPullableQueueFiles() {
			return queueSubPath.listFiles();
		}

		/** lukee tiedoston ApeUtil-komennoilla 
		 * NULL käytetään ERROR tilassa! */
		private String pullQueueFileData(File f) {
			// Returns the whole file as text for new ApeCommMsg, or null on any read error, which
			// makes run skip the file for this pass.
			String ret = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				ret = ApeUtil.streamReadToEnd(fis);
			} catch (Exception e) {
				log.error("pullQueueFileData: "+e.getMessage());
			} finally {
				// If opening the file failed, fis is still null here and the resulting exception
				// is swallowed.
				try { fis.close(); } catch (Exception ex) {}
			}
			return ret;
		}

		/**
		 * Called from the receiver for SREP OK, QSENDREP and APECOMMACK. It clears the in-flight
		 * entry under syncObject and deletes the file so that it is never resent. After a file
		 * whose name starts with "set_status_" (written by sendVehicleStatus) is acknowledged, it
		 * also asks the server for the current vehicle status.
		 */
		public void ackReceivedFile(String filename) {
			File file = new File(queueSubPath, filename);
			synchronized (syncObject) {
				log.debug("ACK: "+file.getName()+" of "+persistentSendsInFlight.keySet().size());
				persistentSendsInFlight.remove(filename);
			}
			boolean result = file.delete();
			Log.wtf("ApeComm", "ACK del "+file.getName()+": "+result);
			// requestVehicleStatus goes through the in-memory queue and throws when offline. The
			// failure is only printed, so no status request is made for this acknowledgement.
			if(file.getName().startsWith("set_status_")){
				try {
					requestVehicleStatus();
				} catch (ApeCommException e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		public void run() {
			// NOTE: PSQ iterates and looks any files awaiting for sending.
			persistentSendsInFlight = new HashMap<String,Long>();
			log.debug("PersistentSendQueueThread started for "+queueSubPath);
			// The in-flight map is recreated each time this thread starts, so a new session
			// resends every file left on disk.
			while (connectionStayActive) {
				try {
					// The sleep comes first. stop interrupts it, and the loop condition then sees
					// connectionStayActive cleared and exits.
					Thread.sleep(10000); // run every 10 seconds
					// While offline no pass is made, and new files keep accumulating on disk until
					// a later connection.
					if (!connectionStayActive || !connected) continue;
					File[] fl = listPullableQueueFiles();
					java.util.Arrays.sort(fl, (x, y) -> Long.compare(x.lastModified(), y.lastModified())); // oldest first: sent in the order made
					// The lock is held for the whole pass, so acknowledgements arriving on the
					// receiver wait until the pass is finished.
					synchronized (syncObject) {
					for (int i=0;i<fl.length;i++) {
						String fileName = fl[i].getName();
						if (!persistentSendsInFlight.containsKey(fileName)) { // jos tämä viesti EI ole lennossa, otetaan se prosessiin.
							Log.d("ApeComm", "SEND:"+fileName);
							String xmlData = pullQueueFileData(fl[i]);
							// An unreadable file is not marked in flight, so it is tried again on
							// the next pass.
							if (xmlData!=null){
								Log.d("ApeComm", xmlData);
								// sendQueued throws when the link is down or has been silent too
								// long. That exception leaves the whole for loop through the outer
								// catch, so the remaining files wait for the next pass.
								sendQueued( new ApeCommMsg(xmlData) );
								persistentSendsInFlight.put(fileName, new Long( System.currentTimeMillis() ));	
								
							}
						}
						else { // jos TÄMÄ viesti ON JO lennossa:
								// ladataan aikaleima viestelle.
								Long lt = persistentSendsInFlight.get(fileName);
								// Example: a file sent on a pass at t=0 has a diff of 60 on the
								// pass at t=60, which is not over the limit, so it is dropped from
								// the map on the pass at t=70 and resent at about t=80.
								long diffSeconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() - lt.longValue());
								if (diffSeconds > 60) {
									log.error("Persistent send response expired: "+fileName);
									persistentSendsInFlight.remove(fileName); // try again
								}
						}
					}
					}
				} catch(InterruptedException ie) {
					log.debug("Interrupted.");
				} catch (ApeCommException ae) {
					log.error("PersistentSendBackgroundQueue: "+ae.getMessage());
				} catch (Exception e) {
					log.error("PersistentSendQueueThread", e);
				}
			}
			log.debug("PersistentSendQueueThread stopped.");
		}
	};

	
	/**
	 * The single session profile, mutated by start, by AREP, by setSessionInfo and by stop.
	 */
	private final SessionInfo sessionInfo = new SessionInfo();
	/**
	 * Guards persistentSendsInFlight, which the queue thread and the receiver both modify.
	 */
	private final Object syncObject = new Object();
	/**
	 * Current reconnect tier. The sender rewrites it before each wait, so it holds the most recent
	 * tier.
	 */
	int RECONNECT_MINIMUM_DELAY = 10000;
	private String connectedServerAddr = "";
	/**
	 * Master run flag for the sender, receiver and queue loops. start sets it, stop and a failed
	 * first connect clear it.
	 */
	private boolean connectionStayActive = true;
	private final SSLSocketFactoryEx sslFactory;
	private Socket socket;
	private boolean connected = false;
	private boolean authed = false;
	private IConnectionHandler connHandler;
	/**
	 * Time in ms of the last received bytes or of the last connect attempt. sendQueued compares it
	 * against a 2-minute limit.
	 */
	private long lastRxTimestamp = 0;
	private int apeVersion = 0;
	private Context context = null;
	/**
	 * Holds at most 5 order documents. offer drops a new document when 5 are already waiting.
	 */
	private final LinkedBlockingDeque<org.w3c.dom.Document> receivedOrders;
	private PersistentSendQueueHandler persistentSendQueueHandler;
	private Thread persistentSendQueueThread;
	/**
	 * Maps a queue file name to the ms time it was handed to sendQueued. It stays null until the
	 * queue thread first runs.
	 */
	private HashMap<String,Long> persistentSendsInFlight = null;
	/**
	 * The last state stored by setClientStatus, used to suppress repeated sends in the
	 * two-argument overload.
	 */
	private int latestClientStatus = STATE_OFFLINE;
	private final ApeCommCertificates apeCommCertificates;
	private final String[] serverAddressesArr;
	private final int serverPort;
	private Thread senderThread = null;
	/**
	 * Unbounded deque. Any thread appends through sendQueued, and only the sender thread removes.
	 */
	private final LinkedBlockingDeque<ApeCommMsg> sendQueue;
	private final Random random;
	private final Logger log;
	private final File queueSubPath;

	/**
	 * Does not connect. It splits the address list on ';' (for example "hostA;hostB" gives two
	 * addresses tried in that order), creates the queue directory under the app files directory
	 * and builds the socket factory from the certificates. mkdir returns false when the directory
	 * already exists, so only the isDirectory check is treated as a real failure, and that failure
	 * is only logged.
	 */
	public ApeComm(String serverAddresses, int serverPort, ApeCommCertificates apeCommCertificates, int apeVersion, Context context, String queueDirName) throws NoSuchAlgorithmException, KeyManagementException {
		this.apeCommCertificates = apeCommCertificates;
		this.serverAddressesArr = serverAddresses.split(";"); // server addresses separated by ';'
		this.serverPort = serverPort;
		this.sendQueue = new LinkedBlockingDeque<ApeCommMsg>();
		this.random = new Random();
		this.apeVersion = apeVersion;
		this.context = context;
		log = LogManager.getLogger("ApeComm");
		log.info("ApeComm initialized. Total server addresses: "+serverAddressesArr.length);
		queueSubPath = new File(context.getFilesDir(), queueDirName);
		log.info("ApeComm queue path: "+queueSubPath+" "+queueSubPath.mkdir());
		if (!queueSubPath.isDirectory()) {
			log.error("ApeComm: queue path creation failed: "+queueSubPath);
		}
		sslFactory = apeCommCertificates.getSSLSocketFactory();
		receivedOrders = new LinkedBlockingDeque<org.w3c.dom.Document>(5);
	}

	public File QueuePath() { return queueSubPath; }
	
	/**
	 * Stores the credentials, saves the user id to preferences, and starts the sender and queue
	 * threads. It does nothing while senderThread is set; that field is cleared only at the end of
	 * stop's background cleanup, after the join, so a start issued before then returns without
	 * starting anything.
	 */
	public void start(String yid, String carReg, String cpin, int kilometers, String userPin, String imei){
		if(this.senderThread != null) return;
		sessionInfo.UserId=yid;
		AppGlobals.appPrefs.edit().putString("sessionInfoUserId",sessionInfo.UserId).apply();
		sessionInfo.CarRegNumber=carReg;
		sessionInfo.CPIN=cpin;
		sessionInfo.Kilometers=kilometers;
		// The car id stays 0 until AREP supplies the real value, so waypoints built before login
		// carry car_id 0.
		sessionInfo.CarId=0;
		sessionInfo.UserPIN=userPin; // kuljettajan oma salainen pin
		sessionInfo.AuthIMEI=imei;
		log.info("start login using "+sessionInfo.AuthIMEI);
		// Needed because a previous stop or a failed first connect left this flag false, which
		// would end the new threads at once.
		connectionStayActive=true;
		senderThread = new Thread( new SenderThread() );
		senderThread.setName("ApeCommSender");
		senderThread.start();
		// start also persistentSendQueueHandler
		persistentSendQueueHandler = new PersistentSendQueueHandler(context);
		persistentSendQueueThread = new Thread(persistentSendQueueHandler);
		persistentSendQueueThread.setName("PSQ");
		persistentSendQueueThread.start();
	}


	public SessionInfo getSessionInfo() {
		return this.sessionInfo;
	}
	/**
	 * Rebuilds part of the profile from the preference keys written by start and AREP, using "" or
	 * 0 for missing keys. It marks the profile with sessionProblem so callers can tell it was not
	 * confirmed by the server.
	 */
	public void setSessionInfo(){
		this.sessionInfo.CarRegNumber = AppGlobals.appPrefs.getString("sessionInfoCarReg","");

		this.sessionInfo.YID = AppGlobals.appPrefs.getString("sessionInfoYID","");
		this.sessionInfo.UserId = AppGlobals.appPrefs.getString("sessionInfoUserId","");
		this.sessionInfo.ShortUserId = AppGlobals.appPrefs.getInt("sessionInfoShortUserId",0);
		this.sessionInfo.carNumber = AppGlobals.appPrefs.getInt("sessionInfoCarNumber",0);
		this.sessionInfo.CarId = AppGlobals.appPrefs.getInt("sessionInfoCarId",0);
		this.sessionInfo.UserFullname = AppGlobals.appPrefs.getString("sessionInfoUserFullName","");
		this.sessionInfo.sessionProblem = true;

	}

	/**
	 * Shutdown runs on a new thread in this order: clear the run flag, interrupt the queue thread,
	 * send QUIT if logged in, close the socket, then join the sender. Closing the socket unblocks
	 * the receiver's read, which then ends because the flag is clear. Queue files stay on disk for
	 * the next session.
	 */
	public void stop(final int logoutKilometers) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				log.debug("<<< CLEANUP");
				connectionStayActive = false;
				// Wakes the queue thread from its 10 s sleep so it can see the cleared flag.
				if (persistentSendQueueThread != null) persistentSendQueueThread.interrupt();
				if (authed) {
					try {
						// QUIT is written straight to the socket with the logout odometer value,
						// because the sender is about to stop draining the deque.
						sendDirect(new ApeCommMsg("QUIT").addParam(String.valueOf(logoutKilometers)));
						log.debug("QUIT sent");
					} catch (Exception e) {
						log.error("QUIT: "+e.getMessage());
					}
				}
				closeSocket();
				// The join can take as long as the sender's current wait, which on the longest
				// tier is up to 139999 ms.
				try { log.debug("Join senderThread..."); senderThread.join(); log.debug("senderThread joined"); } catch (Exception e) { log.error("JOIN: "+e.getMessage()); }
				senderThread = null;
				persistentSendQueueThread = null;
				log.debug(">>> END CLEANUP");
			}
		}).start();
		// Cleared on the caller's thread right away, before the background cleanup finishes.
		// AuthIMEI is kept for the next start.
		sessionInfo.UserId="";
		sessionInfo.CarRegNumber="";
		sessionInfo.CPIN="";
		sessionInfo.UserPIN="";
		// keep AuthIMEI
	}
	
	/**
	 * Every handler is optional, and a command whose handler is null is dropped after parsing. The
	 * exceptions are sqliteUpdateCSVHandler and the internal persistentSendQueueHandler, which are
	 * called without a null check and must exist before their commands arrive. Handlers run on the
	 * receiver thread, or on the sender thread for commands that arrive during login.
	 */
	public void setConnHandler(IConnectionHandler connHandler) { this.connHandler = connHandler; }
	private IApeCommHandler imsgHandler;
	public void setImsgHandler(IApeCommHandler imsgHandler) { this.imsgHandler = imsgHandler; }
	private IApeCommHandler tdsOrderHandler;
	public void setTdsOrderHandler(IApeCommHandler tdsOrderHandler) { this.tdsOrderHandler = tdsOrderHandler; }
	private IApeCommHandler fileGetHandler;
	public void setFileGetHandler(IApeCommHandler fileGetHandler) { this.fileGetHandler = fileGetHandler; }
	private IApeCommHandler openOrdersHandler;
	public void setOpenOrdersHandler(IApeCommHandler openOrdersHandler) { this.openOrdersHandler = openOrdersHandler; }
	private IApeCommHandler preOrdersHandler;
	public void setPreOrdersHandler(IApeCommHandler preOrdersHandler) { this.preOrdersHandler = preOrdersHandler; }
	private IApeCommHandler stationInfoHandler;
	public void setStationInfoHandler(IApeCommHandler stationInfoHandler) { this.stationInfoHandler = stationInfoHandler; }
	private IApeCommHandler phoneBookHandler;
	public void setPhoneBookHandler(IApeCommHandler phoneBookHandler) { this.phoneBookHandler = phoneBookHandler; }
	private IApeCommHandler accountReportHandler;
	public void setAccountReporthandler(IApeCommHandler accountReportHandler) { this.accountReportHandler = accountReportHandler; }
	private IApeCommHandler feetableHandler;
	public void setFeetableHandler(IApeCommHandler feetableHandler) { this.feetableHandler = feetableHandler; }
	private IXmlFileHandler locationsUpdateHandler;
	public void setLocationsUpdateHandler(IXmlFileHandler updateHandler) { this.locationsUpdateHandler = updateHandler; }
	private IApeCommHandler appVersionUpdateHandler;
	public void setAppVersionUpdateHandler(IApeCommHandler appVersionUpdateHandler) { this.appVersionUpdateHandler = appVersionUpdateHandler; }
	private IApeCommHandler ordersDigestHandler;
	public void setOrdersDigestHandler(IApeCommHandler ordersDigestHandler) { this.ordersDigestHandler = ordersDigestHandler; }
	private IApeCommHandler myStatusHandler;
	public void setMyStatusHandler(IApeCommHandler myStatusHandler) { this.myStatusHandler = myStatusHandler; }
	private IApeCommHandler vehicleStatusHandler;
	public void setVehicleStatusHandler(IApeCommHandler vehicleStatusHandler) { this.vehicleStatusHandler = vehicleStatusHandler; }
	private IApeCommHandler sqliteUpdateCSVHandler;
	public void setSqliteUpdateCSVHandler(IApeCommHandler sqliteUpdateCSVHandler) { this.sqliteUpdateCSVHandler = sqliteUpdateCSVHandler; }
	private IApeCommHandler changeUpdateSqliteHandler;
	public void setChangeUpdateSqliteHandler(IApeCommHandler changeUpdateSqliteHandler) { this.changeUpdateSqliteHandler = changeUpdateSqliteHandler; }
	private IXmlFileHandler pricelistUpdateHandler;
	public void setPricelistUpdateHandler(IXmlFileHandler updateHandler) { this.pricelistUpdateHandler = updateHandler; }
	private IApeCommHandler xmlReportHandler;
	public void setXmlReportHandler(IApeCommHandler xmlReportHandler) { this.xmlReportHandler = xmlReportHandler; }
	private IApeCommHandler kpnNewCustomerHandler;
	private IApeCommHandler kpnNewWorksiteHandler;
	public void setKPNNewCustomerHandler(IApeCommHandler kpnNewCustomerHandler) { this.kpnNewCustomerHandler = kpnNewCustomerHandler; }
	public void setKPNNewWorksiteHandler(IApeCommHandler kpnNewWorksiteHandler) { this.kpnNewWorksiteHandler = kpnNewWorksiteHandler; }
	private IApeCommHandler westernOrderDetailsHandler;
	public void setWesternOrderDetailsHandler(IApeCommHandler kpnWesternOrderDetailsHandler) { this.westernOrderDetailsHandler = kpnWesternOrderDetailsHandler; }
	private IApeCommHandler westernUpdateTravelHandler;
	public void setWesternTravelUpdateHandler(IApeCommHandler kpnUpdateWesternTravelHandler) { this.westernUpdateTravelHandler = kpnUpdateWesternTravelHandler; }
	private IApeCommHandler westernUpdateCargobookHandler;
	public void setWesternUpdateCargobookHandler(IApeCommHandler kpnUpdateWesternCargobookHandler) { this.westernUpdateCargobookHandler = kpnUpdateWesternCargobookHandler; }
	private IApeCommHandler westernCargobookFinishedHandler;
	public void setWesternCargobookFinishedHandler(IApeCommHandler kpnCargobookFinishedHandler) { this.westernCargobookFinishedHandler = kpnCargobookFinishedHandler; }
	private IApeCommHandler westernGetOrdersHandler;
	private IApeCommHandler updateOrderIdHandler;
	private IApeCommHandler updateWesternIdHandler;
	private IApeCommHandler finishOrderListHandler;
	public void setGetWesternOrderHandler(IApeCommHandler kpnWesternGetOrdersHandler) { this.westernGetOrdersHandler = kpnWesternGetOrdersHandler; }
	public void setUpdateOrderIdHandler(IApeCommHandler kpnUpdateOrderIdHandler) { this.updateOrderIdHandler = kpnUpdateOrderIdHandler; }
	public void setUpdateWesternIdHandler(IApeCommHandler KPNupdateWesternIdHandler) { this.updateWesternIdHandler = KPNupdateWesternIdHandler; }
	public IApeCommHandler getUpdateOrderIdHandler() { return updateOrderIdHandler; }
	public IApeCommHandler getUpdateWesternIdHandler() { return updateWesternIdHandler; }
	private IApeCommHandler ProductInsertHandler;
	public void setProductInsertHandler(IApeCommHandler productInsertHandler){ProductInsertHandler = productInsertHandler;}
	public void setFinishOrderListHandler(IApeCommHandler finishOrderHandler){finishOrderListHandler = finishOrderHandler;}
	

	/**
	 * Cuts the first complete command from the buffer. It returns the text before the first
	 * "<EOF>" and removes that text plus the 5-character marker. If sb holds "PING<EOF>AR", it
	 * returns "PING" and leaves "AR". With no marker it returns null and leaves sb unchanged, and
	 * a lone "<EOF>" yields an empty string.
	 */
	public static String nextTMCPToken(final StringBuilder sb) {
		final int end = sb.indexOf("<EOF>");
		if (end == -1) return null;

		final String s = sb.substring(0, end);
		sb.delete(0, end+"<EOF>".length() );
		return s;
	}	
	
	// ---- socketStream utils -----

	private void rxPing() {
		// Called on every received chunk and at the start of each connect attempt.
		lastRxTimestamp = System.currentTimeMillis();
	}
	
	/**
	 * True once more than 120000 ms have passed without received bytes. It is checked only when
	 * something is queued, not on a timer.
	 */
	private boolean rxIsTimeouted() {
		long diff = System.currentTimeMillis() - lastRxTimestamp;
		if (diff > 1000*60*2) { // 2 minuutin timeout-hälytys
			log.error("rxIsTimeouted: NO DATA RECEIVED FOR "+diff);
			return true;
		} else return false;
	}
	
	// ------- socket common IO ----------

	protected void sendQueued(ApeCommMsg msg) throws ApeCommException {
		// A link silent for over 2 minutes is marked down here, and the sender's next pass closes
		// it and reconnects. Returning normally only means the command is in the deque; the actual
		// write happens later on the sender thread.
		if (connected) {
			if (rxIsTimeouted()) {
				String t = msg.getTmcpMsg().substring(0, 5); // 5 merkkiä TM komennosta
				log.warn("NO DATA RECEIVED - connection timeout detected at "+t);
				connected = false; 
			}
		}
		if (!connected) {
			throw new ApeCommException("apecomm_notconnected"); 
		}
		sendQueue.addLast(msg);
	}
	
	
	/**
	 * Synchronized so that writes from the sender, the receiver's PONG replies and stop's QUIT
	 * never interleave their bytes on the socket.
	 */
	protected synchronized void sendDirect(ApeCommMsg msg) throws IOException {
		socket.getOutputStream().write( msg.getTmcpBytes() );
		socket.getOutputStream().flush();
	}

	/**
	 * Idempotent: it resets both flags and the socket field even when no socket is open.
	 */
	protected void closeSocket() {
		if (socket!=null) {
			log.debug("closing Socket");
			try { socket.shutdownInput(); socket.shutdownOutput(); } catch (Exception e) {}
			try { socket.close(); } catch (Exception e) {}
			log.debug("closed Socket");
		}
		connected = false; authed = false; socket = null;
	}
	
	// ------- message handling & stream sync parsing ------
	protected void processMessage(String tmcpCommand) throws Exception {
		try {
			String[] l = tmcpCommand.split("\n");
			String cmd = l[0];

			if (cmd.equals("ORDERRECEIVED")){
				// no action
			}
			else if (cmd.equals("PING")) {
				// Answered immediately on the reading thread with a direct write, not through the
				// deque.
				sendDirect( new ApeCommMsg("PONG") );
			}
			else if (cmd.equals("AREP")) {
				// Käyttäjän session aloitus.
				log.debug(tmcpCommand);
				// AREP fields are read by fixed position, and index 2 is never read. Fewer than 23
				// lines, or a non-numeric numeric field, throws before authed is set, so the login
				// counts as failed. The discount field at index 19 is optional in value: a bad
				// number keeps the previous value. The signing at index 23 is used only when
				// present.
				final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

				sessionInfo.LoginTimestamp=sdf.parse(l[1]);
				sessionInfo.ShortUserId = Integer.parseInt(l[3]);
				AppGlobals.appPrefs.edit().putInt("sessionInfoShortUserId",sessionInfo.ShortUserId).apply();
				sessionInfo.UserFullname = l[4];
				AppGlobals.appPrefs.edit().putString("sessionInfoUserFullName",sessionInfo.UserFullname).apply();
				sessionInfo.MaxFrontWeight=Integer.parseInt(l[5]);    
				sessionInfo.MaxRearWeight=Integer.parseInt(l[6]);
				sessionInfo.TareFrontWeight=Integer.parseInt(l[7]);
				sessionInfo.TareRearWeight=Integer.parseInt(l[8]);
				sessionInfo.LavettiTyyppi=Integer.parseInt(l[9]);
				sessionInfo.PrivilegesBitField=l[10];
				sessionInfo.MinimumCargoWeight=Integer.parseInt(l[11]);
				sessionInfo.AxleCount=Integer.parseInt(l[12]);
				sessionInfo.CarFlags=Integer.parseInt(l[13]);
				sessionInfo.MinimumCargoWeightKasetti=Integer.parseInt(l[14]);
				sessionInfo.MinimumCargoWeightPuolipera=Integer.parseInt(l[15]);
				sessionInfo.CarId=Integer.valueOf(l[16]);
				AppGlobals.appPrefs.edit().putInt("sessionInfoCarId",sessionInfo.CarId).apply();
				sessionInfo.CarRegNumber=l[17];
				AppGlobals.appPrefs.edit().putString("sessionInfoCarReg",sessionInfo.CarRegNumber).apply();
				sessionInfo.YID = l[18];
				AppGlobals.appPrefs.edit().putString("sessionInfoYID",sessionInfo.YID).apply();

				try { sessionInfo.MurskeAlePros = Float.parseFloat(l[19]); } catch (Exception e) {}
				sessionInfo.billingId=l[20];
				sessionInfo.carNumber=Integer.parseInt(l[21]);
				AppGlobals.appPrefs.edit().putInt("sessionInfoCarNumber",sessionInfo.carNumber).apply();
				sessionInfo.carCompanyName=l[22];

				if (l.length>=24) sessionInfo.driversSigning=l[23];

				log.info("AREP received carId "+sessionInfo.CarId+": "+sessionInfo);
				// Set last, so a partly parsed AREP never leaves the session marked as
				// authenticated.
				authed = true;
			}
			else if (cmd.equals("FAIL")) {
				if (accountReportHandler!=null) accountReportHandler.handleAccountReport(l[1]);
			}

			// viestit kuljettajalta
			else if (cmd.equals("TALK")) {
				l[1].equals("1");
				String yid = l[2];
				String s = new String(Base64.decode(l[3],Base64.NO_WRAP),"UTF-8");
				int nlpos = s.indexOf('\n');
				String name = s.substring(0, nlpos);
				String text = s.substring(nlpos+1);
				if (imsgHandler!=null) imsgHandler.handleIMsg(false, yid, name, text,"","");
			} 
			else if (cmd.equals("GETORDERMANUALLY")) {
				log.debug(tmcpCommand);
				String xmldata = new String(Base64.decode(l[1],Base64.NO_WRAP),"UTF-8");
				if (tdsOrderHandler!=null) tdsOrderHandler.handleTdsOrder(xmldata);
			}
			else if (cmd.equals("FILE_GET")) { // raw direct transfer protocol of file on filesystem, 
				String filePathToRead = l[1];
				log.debug("FILE_GET "+filePathToRead);
				try {
					Runtime runtime = Runtime.getRuntime();
					long freeMemory = runtime.freeMemory();
					long maxMemory = runtime.totalMemory();
					log.info("Memory usage free: "+freeMemory/1024 +"K total: "+ maxMemory/1024 +"K used: "+ (maxMemory-freeMemory)/1024 +"K");	  
				} catch (Exception me) {
					log.error("error getting meory usage: "+me.getMessage());
				}
				if (fileGetHandler != null) fileGetHandler.handleFILE_GET(filePathToRead);
			}
			else if (cmd.equals("CHCONF_SET")) {
				// The decoded text must be "key=value" with no quote or line-break characters. It
				// is split on every '=', so "a=b=c" stores a→b, and text without '=' throws. The
				// reply is queued before the configuration is saved.
				String chconfStr = new String( Base64.decode(l[1],Base64.NO_WRAP),"UTF-8");
				if (chconfStr.indexOf('"')!=-1 || chconfStr.indexOf('\n')!=-1 || chconfStr.indexOf('\r')!=-1)
					throw new InvalidParameterException("invalid characters detected in confstring: "+chconfStr);
				String[] confNyp = chconfStr.split("=");
				
				AppGlobals.Conf.put( confNyp[0], confNyp[1] );
				log.debug("ChConf: "+confNyp[0]+" = "+confNyp[1]);
				sendChConfResult("OK "+confNyp[0]+" = "+confNyp[1]);
				AppGlobals.saveClientConf(context);
			}
			else if (cmd.equals("CHCONF_GET")) {
				// Returns the whole client configuration as its toString text.
				sendChConfResult(AppGlobals.Conf.toString());
			}
			else if (cmd.equals("SREP")) {
				String filename = l[2];
				String result = l[1]; 
				if (result.equals("OK")) {
					persistentSendQueueHandler.ackReceivedFile(filename);
					if (filename.startsWith("waste_form") && l.length >3){
						String emailAddress = l[3];
						VolleyRequests.sendWasteFormEmail(new VolleyRequests.VolleyCallback() {
							@Override
							public void onSuccess(JSONArray reply) {
								try {
									String response = reply.getJSONObject(0).getString("reply");
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onError(VolleyError error) {

							}
						},context, emailAddress);
					}
				} else {
					Log.d(TAG, "SREP failure: "+l[1]);
				}
				// For a result other than OK this is the only action, so the file stays on disk
				// and is resent on the next queue pass instead of after the 60 s expiry.
				synchronized (syncObject) { persistentSendsInFlight.remove(filename); }
			}
			else if (cmd.equals("QSENDREP")) {
				// Acknowledges by file name without a result word. Only the exact name "wp.xml" is
				// kept out of the debug log.
				String filename = l[1];
				if(!filename.equals("wp.xml"))log.debug("QSENDREP "+filename);
				synchronized (syncObject) { persistentSendsInFlight.remove(filename); }
				persistentSendQueueHandler.ackReceivedFile(filename);
			}
			else if (cmd.equals("TDS_OPENORDERS")) {
				String xmlOrderInfo = new String( Base64.decode(l[1],Base64.NO_WRAP),"UTF-8");
				if (openOrdersHandler!=null) openOrdersHandler.handleOpenOrders(xmlOrderInfo);
			}
			else if (cmd.equals("ENNAKOT")) {
				String xmlPreOrderInfo = "";
				if (l.length>1) { // komento voi palauttaa myös 0 kappaletta
					xmlPreOrderInfo = new String( Base64.decode(l[1],Base64.NO_WRAP),"UTF-8");
				} 
				if (preOrdersHandler!=null) preOrdersHandler.handlePreOrders(xmlPreOrderInfo);
			}
			else if (cmd.equals("STATIONINFO_JSON")) {
				String stationinfoJson = new String( Base64.decode(l[1],Base64.NO_WRAP),"UTF-8");
				if (stationInfoHandler!=null) stationInfoHandler.handleStationInfo(stationinfoJson);
			}
			else if (cmd.equals("PHBK")) {
				final String xmlPhoneBook = new String( Base64.decode(l[1],Base64.NO_WRAP),"UTF-8");
				if (phoneBookHandler!=null) phoneBookHandler.handlePhoneBook(xmlPhoneBook);
			} 
			else if (cmd.equals("ACCT")) {
				final String xmlReport = new String( Base64.decode(l[1],Base64.NO_WRAP),"UTF-8");
				if (accountReportHandler!=null) accountReportHandler.handleAccountReport(xmlReport);
			}
			else if (cmd.equals("FEETABLE")) {
				final String xmlFeetable = new String( Base64.decode(l[1],Base64.NO_WRAP),"UTF-8");
				if (feetableHandler!=null) feetableHandler.handleFeeTable(xmlFeetable); 
			}
			else if (cmd.equals("LOCATIONS")) {
				// The LOCATIONS payload is Base64-encoded gzip. It is expanded to the private
				// locations file, and the handler is called only after the file has been written
				// completely.
				final byte[]  compressedData = Base64.decode(l[1],Base64.NO_WRAP);
				log.debug("Compressed data length: "+compressedData.length);

				decompressGZipDocumentToFile(compressedData, LOCATIONS_XML_FILE);

				if (locationsUpdateHandler!=null) locationsUpdateHandler.handle(LOCATIONS_XML_FILE); // Callback tiedoston luomisen jälkeen! 
			}

			else if (cmd.equals("APP_VERSION_UPDATE")) {
				int versionCode = Integer.parseInt(l[1]);
				String versionDescription = l[2];
				if (appVersionUpdateHandler!=null) appVersionUpdateHandler.handleAppVersionUpdate(versionCode,versionDescription);
			}
			else if (cmd.equals("MYSTATUS")) {
				if (myStatusHandler!=null) {
					String xml = new String(Base64.decode(l[1],Base64.NO_WRAP),"UTF-8");
					myStatusHandler.handleMyStatus(xml);
				}
			}
			else if (cmd.equals("APECOMM")) {
				// KESKITETTY väylä APEComm-XML viestien lukemiselle, siirto blobina.
				String message = new String(Base64.decode(l[1],Base64.NO_WRAP));
				processApecommXmlMessage(message);
			}
			else if (cmd.equals("APECOMMACK")) {
				// KESKITETTY väylä APEComm-ACK viestien lukemiselle, siirto ackattavan QUEUE nimen parametri.
				Log.d("ApeComm", "APECOMMACK: "+l[1]);
				// Acknowledges the named queue file without checking any result, whether or not
				// that file exists.
				persistentSendQueueHandler.ackReceivedFile(l[1]);
			} else {
				// An unknown command is only logged; the connection stays up.
				log.warn("Unknown TMCP message: "+tmcpCommand);
			}

		} catch (Exception e) {
			log.error("processMessage", e);
			log.debug("MSG:"+tmcpCommand);
			// The original exception is logged above; callers only see this generic one.
			throw new Exception("processMessage failed");
		}
	}

	/**
	 * The decoded XML must contain action, type and seqnum elements; the first occurrence anywhere
	 * under the root is used, and seqnum must be an integer. params is optional, but most actions
	 * read from it, so a missing params element fails the whole command. The seqnum is echoed in
	 * SqlMessageResponse replies.
	 */
	private void processApecommXmlMessage(String decodedMessage) throws Exception {
		Document doc = AppGlobals.AFS(context).readXmlDocument(decodedMessage);
    	Element root = doc.getDocumentElement();
    	
    	String action = root.getElementsByTagName("action").item(0).getTextContent();
    	Log.wtf("testiii", "ACTION: "+action);
		String msgtype = root.getElementsByTagName("type").item(0).getTextContent();
		int id = Integer.parseInt( root.getElementsByTagName("seqnum").item(0).getTextContent() );
		log.debug("APECOMMXML_MSG: "+action+" "+msgtype+" "+id);
		
		NodeList params = root.getElementsByTagName("params");
		Element elParams = null;
		if(params.getLength()>0)
			elParams = (Element)params.item(0);


		// The gzip attachment is expanded to "apecomm_file.blob" and the handler receives that
		// file name.
		if(action.equals("PATSDataUpdate_Western"))
				{saveCompressedApecommFile("apecomm_file.blob", root);
				sqliteUpdateCSVHandler.handleSQLiteUpdateCSV("apecomm_file.blob");}
		else if (action.equals("Pricelist")) {
			// The file is saved and the handler called only when params has attached set to
			// exactly "yes".
			String isFileAttached = elParams.getElementsByTagName("attached").item(0).getTextContent();
			if (isFileAttached.equals("yes")) {
				String pricelistVersion = elParams.getElementsByTagName("version").item(0).getTextContent();
				Log.d("ApeComm", "NEW PRICELIST LOADED version: "+pricelistVersion);
				saveCompressedApecommFile(PRICELIST_XML_FILE, root);
				if (pricelistUpdateHandler!=null) pricelistUpdateHandler.handle(PRICELIST_XML_FILE);
			}
		}
		else if (action.equals("LocationsDatabase")) {
			// tmcp LOCATIONS tyyppi
			Log.d(TAG, "Locations retrieved.");
			// saveCompressedApecommFile writes only a file marked compressed="GZip". The handler
			// is called either way and reads whatever file exists under this name.
			saveCompressedApecommFile(LOCATIONS_XML_FILE, root);
			if (locationsUpdateHandler!=null) locationsUpdateHandler.handle(LOCATIONS_XML_FILE);
		}
		else if(action.equals("PATSDataUpdate"))
		{
			// The attachment here is plain Base64 text, not gzip, and it is handed to
			// processXmlRecords as an XML string.
			String mixedRecords = readAttachedApecommFile(root);
			Log.d("ApeComm", "record: "+mixedRecords);
			processXmlRecords(mixedRecords);
		}
		else if (action.equals("IMsg")) { 
			// The first argument, true, marks an XML-delivered message; the older TALK command
			// passes false with empty id and timestamp.
			String messageId   = elParams.getElementsByTagName("id").item(0).getTextContent();
			String message     = elParams.getElementsByTagName("message").item(0).getTextContent();
			String senderYid   = elParams.getElementsByTagName("senderUid").item(0).getTextContent();
			String senderName  = elParams.getElementsByTagName("senderName").item(0).getTextContent();
			String timestamp   = elParams.getElementsByTagName("timestamp").item(0).getTextContent();
			Log.wtf("messagetest", "body: "+message);
			if (imsgHandler!=null) imsgHandler.handleIMsg(true, senderYid, senderName, message, messageId, timestamp);
		}
		
		else if (action.equals("Report")) {
			if (xmlReportHandler!=null) xmlReportHandler.handleXmlReport(elParams);
		}
		else if (action.equals("ChConf")) {
			// A value of exactly "true" or "false" is stored as a Boolean, and any other value as
			// a String. The configuration is saved once after all items, then OK is sent with this
			// message's seqnum.
			NodeList confItems = elParams.getElementsByTagName("confItem");
			for (int i=0; i< confItems.getLength(); i++) {
				Element confItem  = (Element)confItems.item(i);
				log.info(confItem.getAttribute("key") +"="+ confItem.getAttribute("value"));
				String key = confItem.getAttribute("key");
				String value = confItem.getAttribute("value");
				if(value.equals("true")) AppGlobals.Conf.put(key,true);
				else  if(value.equals("false")) AppGlobals.Conf.put(key,false);
				else AppGlobals.Conf.put(key,value);
			}
			AppGlobals.saveClientConf(context);
			SendSqlMessageResponse("OK", "New conf saved", id);
		}
		else if (action.equals("GetConf")) {
			// Replies with the configuration value for the requested key, tagged with the incoming
			// seqnum.
			String keyValue = elParams.getElementsByTagName("key").item(0).getTextContent();
			String value    = AppGlobals.Conf.getString( keyValue ); 
			SendSqlMessageResponse("OK", value, id);
		}
		else if (action.equals("GetFile")) {
			try {
				Runtime runtime = Runtime.getRuntime();
				long freeMemory = runtime.freeMemory();
				long maxMemory = runtime.totalMemory();
				log.info("Memory usage free: "+freeMemory/1024 +"K total: "+ maxMemory/1024 +"K used: "+ (maxMemory-freeMemory)/1024 +"K");	  
			} catch (Exception me) {
				log.error("error getting memory usage: "+me.getMessage());
			}
			if (fileGetHandler != null) {
				// The path is read only when a handler is set, so without one the command is
				// ignored after the memory log.
				String filePathToRead = elParams.getElementsByTagName("path").item(0).getTextContent();
				fileGetHandler.handleFILE_GET(filePathToRead);
			}
		}
		else if (action.equals("DeleteFile")) {
			// The result of delete is not checked, so "OK" is sent even when nothing was removed.
			// Only an exception, such as a missing path element, produces an "ERROR" reply
			// carrying its message.
			try {
				String filePathToDelete = elParams.getElementsByTagName("path").item(0).getTextContent();
				final File f = new File(filePathToDelete);
				f.delete();
				SendSqlMessageResponse("OK", "rm "+f.getPath(), id);
			} catch (Exception e) {
				SendSqlMessageResponse("ERROR", e.getMessage(), id);
			}
		}
		else if(action.equals("WriteFile")){
			try {
				log.info("WriteFile");
				String filePathToWrite = elParams.getElementsByTagName("path").item(0).getTextContent();
				// openFileOutput takes a plain file name inside the app's private files directory
				// and rejects names containing a path separator. That exception becomes an "ERROR"
				// reply, and an existing file is overwritten.
				FileOutputStream fos = context.openFileOutput(filePathToWrite,Context.MODE_PRIVATE);
				String fileContent = elParams.getElementsByTagName("data").item(0).getTextContent();
				fos.write(fileContent.getBytes("UTF-8"));
				fos.close();
				SendSqlMessageResponse("OK","created "+ filePathToWrite,id);
			} catch (Exception e) {
				SendSqlMessageResponse("ERROR", e.getMessage(), id);
			}
		}
		else if (action.equals("MJ_CREATE_CUSTOMER")) {
			if (kpnNewCustomerHandler != null) {
				// The creation result is passed on as text, unparsed.
				String customerId = elParams.getElementsByTagName("creation_result").item(0).getTextContent();
				kpnNewCustomerHandler.handleKPNNewCustomer(customerId);
			}
		}
		else if (action.equals("MJ_CREATE_WORKSITE")) {
			if (kpnNewWorksiteHandler != null) {
				String worksiteId = elParams.getElementsByTagName("creation_result_name").item(0).getTextContent();
				kpnNewWorksiteHandler.handleKPNNewWorksite(worksiteId);
			}
		}
		else if (action.equals("Western.OrderDetails")) {
			// All five values are passed to the handler as raw text.
			String orderId = elParams.getElementsByTagName("order_id").item(0).getTextContent();
			String massOrdered = elParams.getElementsByTagName("mass_ordered").item(0).getTextContent();
			String massOnroad = elParams.getElementsByTagName("mass_onroad").item(0).getTextContent();
			String massDelivered = elParams.getElementsByTagName("mass_delivered").item(0).getTextContent();
			String massLeft = elParams.getElementsByTagName("mass_left").item(0).getTextContent();
			if (westernOrderDetailsHandler != null)
				westernOrderDetailsHandler.handleWesternOrderDetails(orderId,massOrdered,massOnroad,massDelivered,massLeft);
		}
		else if (action.equals("UpdateTravel")) {
			String result = elParams.getElementsByTagName("result").item(0).getTextContent();
			if (westernUpdateTravelHandler != null)
				westernUpdateTravelHandler.handleWesternUpdateTravel(result);
		}
		else if (action.equals("UpdateCargobook")) {
			String result = elParams.getElementsByTagName("result").item(0).getTextContent();
			if (westernUpdateCargobookHandler != null)
				westernUpdateCargobookHandler.handleWesternUpdateCargobook(result);
		}
		else if (action.equals("FinishCargobook")) {
			String result = elParams.getElementsByTagName("result").item(0).getTextContent();
			if (westernCargobookFinishedHandler != null)
				westernCargobookFinishedHandler.handleCargobookFinished(result);
		}
		else if (action.equals("Western_Orders")) {
			// The whole text content of params is one Base64 UTF-8 block.
			String orders = new String(Base64.decode(elParams.getTextContent(),Base64.NO_WRAP),"UTF-8");
			if (westernGetOrdersHandler != null)
				westernGetOrdersHandler.handleGetWesternOrders(orders);
		}
		else if(action.equals("newOrder")){
			String clientId = elParams.getElementsByTagName("clientId").item(0).getTextContent();
			String databaseId = elParams.getElementsByTagName("databaseId").item(0).getTextContent();
			// Replaces the client-side order id with the server-assigned id in four tables, then
			// notifies the handler. Each statement runs separately, so every row whose order id
			// equals clientId gets databaseId.
			AppGlobals.Database(context).getDatabase().execSQL("UPDATE kpn_saved_cargobooks SET order_id=? WHERE order_id=?",new String[]{databaseId,clientId});
			AppGlobals.Database(context).getDatabase().execSQL("UPDATE orderRow SET rowOrderId=? WHERE rowOrderId=?",new String[]{databaseId,clientId});
			AppGlobals.Database(context).getDatabase().execSQL("UPDATE orderProducts SET orderId=? WHERE orderId=?",new String[]{databaseId,clientId});
			AppGlobals.Database(context).getDatabase().execSQL("UPDATE order_lists_orders SET order_id=? WHERE order_id=?",new String[]{databaseId,clientId});
			if(updateOrderIdHandler != null)
				updateOrderIdHandler.handleUpdateOrderId(clientId,databaseId);
		}
		else if(action.equals("updateWesternId")){
			String orderId = elParams.getElementsByTagName("orderId").item(0).getTextContent();
			String westernId = elParams.getElementsByTagName("westernId").item(0).getTextContent();
			// Stores the server key on every order row and product of the order, then notifies the
			// handler without arguments.
			AppGlobals.Database(context).getDatabase().execSQL("UPDATE orderRow SET rowOrderKey=? WHERE rowOrderId=?",new String[]{westernId,orderId});
			AppGlobals.Database(context).getDatabase().execSQL("UPDATE orderProducts SET orderKey=? WHERE orderId=?",new String[]{westernId,orderId});
			if(updateWesternIdHandler != null)
				updateWesternIdHandler.handleUpdateWesternId();
		}
		else if(action.equals("Order_product_insert_request"))
		{
			log.debug("Order_product_insert_request");
			try {
				// Answers the server by queuing a product-insert request. If the link is down, the
				// ApeCommException is only printed and that request is not sent.
				String orderId = elParams.getElementsByTagName("order_id").item(0).getTextContent();
				String orderRow = elParams.getElementsByTagName("order_row").item(0).getTextContent();
				getWesternOrdersAddProduct(orderId, orderRow);
			} catch (ApeCommException e) {
				e.printStackTrace();
			}
		}
		else if(action.equals("New_Order_request"))
		{
			try {
				getWesternOrders();
			} catch (ApeCommException e) {
				e.printStackTrace();
			}
			log.debug("New_Order_request");
		}
		else if(action.equals("Order_update_request"))
		{
			try {
				String orderId = elParams.getElementsByTagName("order_id").item(0).getTextContent();
				getWesternOrdersUpdate(orderId);
			} catch (ApeCommException e) {
				e.printStackTrace();
			}
			log.debug("Order_update_request");
		}
		else if(action.equals("Order_product_insert"))
		{
			String newProduct = new String(Base64.decode(elParams.getTextContent(),Base64.NO_WRAP),"UTF-8");
			Log.wtf("Hello", newProduct);
			if(ProductInsertHandler!=null)
				ProductInsertHandler.handleProductInsert(newProduct);
		}
		else if(action.equals("newStatusOnServer"))
		{
			// Only triggers a pull of the status; the status data itself arrives as a
			// NewStatusFromServer action.
			requestVehicleStatus();
		}
		else if(action.equals("NewStatusFromServer"))
		{
			String serverStatusStr = new String(Base64.decode(elParams.getTextContent(),Base64.NO_WRAP),"UTF-8");
			if(vehicleStatusHandler!=null) {
				Log.wtf("apecomm", "Started handling status from server" + serverStatusStr);
				vehicleStatusHandler.handleVehicleStatus(serverStatusStr);
			}
		}
		else if(action.equals("FinishOrderList")){
			if(finishOrderListHandler != null) {
				// Only the exact text "true" counts as success.
				boolean b = elParams.getElementsByTagName("result").item(0).getTextContent().equals("true");
				finishOrderListHandler.handleFinishOrderList(b);
			}
		}
		else if(action.equals("order_list_update_request")){
			// Local KPN data is deleted before the full-update request is queued. If queuing
			// throws, the exception fails this command and the local data stays empty until
			// another update arrives.
			AppGlobals.Database(context).deleteKPNData();
			GetPatsDataUpdateCSV(true,"2000-01-01 00:00:00");
		}
		else
		{
			log.warn("Unknown message: "+decodedMessage);
		}
	}
	
	
	
	/**
	 * Accepts only an Xml2Sql root whose first child node is an "orders" element, and queues the
	 * whole document for nextOrder. Any other container is ignored. A first child that is a text
	 * node fails the cast, and that failure is only logged.
	 */
	private void processXmlRecords(String query) {
		try {
			org.w3c.dom.Document doc = AppGlobals.AFS(context).readXmlDocument(query);
			Element root = doc.getDocumentElement();
			if (!root.getTagName().equals("Xml2Sql")) throw new Exception("This is not an Xml2Sql: "+root.getTagName());

			Element elContainer = (Element)root.getFirstChild();
			Log.d(TAG, "elContainer: "+elContainer.getTagName());
			if (elContainer.getTagName().equals("orders")) {
				// offer returns false when 5 documents are already waiting, and the new document
				// is then dropped without a log entry.
				receivedOrders.offer(doc);
				Log.d(TAG, "New CargoBooks queued.");
			}
		} catch (Exception e) {
			log.error("processXmlRecord: "+e.getMessage(), e);
		}
	}

	
	/**
	 * True when at least one document is waiting; the document is not removed.
	 */
	public boolean nextOrderIsAwaiting() {
		return receivedOrders.peekFirst() != null;
	}
	
	/**
	 * Removes and returns the oldest waiting document, or null when none is waiting.
	 */
	public org.w3c.dom.Document nextOrder() {
		return receivedOrders.pollFirst();
	}
	
	/**
	 * Only the first file element is used, and it is saved only when marked compressed="GZip". Any
	 * other or missing marker writes nothing, and no error is raised.
	 */
	private void saveCompressedApecommFile(String fileName, Element apecommMsg) throws Exception {
		NodeList files = apecommMsg.getElementsByTagName("file");
		if (files.getLength() > 0) {
			Element elFile = (Element)files.item(0);
			Log.d("ApeComm", "Comp: "+elFile.getAttribute("compressed"));
			if (elFile.getAttribute("compressed").equals("GZip")) {
				byte[] compressedFile = Base64.decode(elFile.getTextContent(),Base64.NO_WRAP);
				int saved = decompressGZipDocumentToFile(compressedFile, fileName);
				log.debug("ACfile: "+saved+" -> "+fileName);
			}
		}
	}
	
	/**
	 * Returns the first file element's Base64 content decoded with the platform default charset,
	 * or null when there is no file element.
	 */
	private String readAttachedApecommFile(Element apecommMsg) throws Exception {
		NodeList files = apecommMsg.getElementsByTagName("file");
		if (files.getLength() > 0) {
			Element elFile = (Element)files.item(0);
			byte[] decodedData = Base64.decode(elFile.getTextContent(),Base64.NO_WRAP); 
			return new String(decodedData);
		}
		else return null;
	}
	
	/**
	 * Removes both the reservation rows and their route points that carry the given export-system
	 * id.
	 */
	private void deleteReservation(String id) {
		AppGlobals.Database(context).getDatabase().execSQL("DELETE FROM vehicle_reservations WHERE reservations_export_system_id = ?", new String[]{id});
		AppGlobals.Database(context).getDatabase().execSQL("DELETE FROM vehicle_reservations_routepoints WHERE reservations_export_system_id = ?", new String[]{id});
	}
	

	// ------------- our XML format ----------------------
	private int decompressGZipDocumentToFile(byte[] compressedData, String filename) throws Exception {
		// Opening the file truncates any previous version first, so a corrupt gzip stream leaves a
		// partial file behind. The return value is the decompressed byte count; for example, a
		// 1000-byte payload that expands to 8000 bytes returns 8000.
		FileOutputStream fileOS = context.openFileOutput(filename, Context.MODE_PRIVATE);
		int saved = 0;
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
			byte[] buffer = new byte[8192];
			GZIPInputStream gzi = new GZIPInputStream(bais);
			int read;
			while ((read = gzi.read(buffer)) > 0) {
				fileOS.write(buffer, 0, read);
				saved+=read;
			}
			gzi.close();
		} finally {
			fileOS.close();
		}
		return saved;
	}
	
	// ------------- connection parser --------------------
	public boolean isConnected() {
		// The flag becomes true once TLS is set up in connect, before AREP, and false on any I/O
		// failure or close.
		return connected;
	}

	/**
	 * Runs on the sender thread while the receiver is idle. Commands that arrive before AREP or
	 * FAIL are read and discarded, so an early PING gets no PONG. The 21 s read timeout applies
	 * only to this wait. If connectionStayActive is cleared, the loop ends and the method returns
	 * without an AREP.
	 */
	private void syncWaitForAREP(Socket socket) throws Exception {
		log.info("wait for AREP..");
		String token;
		StringBuilder sb = new StringBuilder(2048);
		byte[] buf = new byte[2048];
		socket.setSoTimeout(AUTH_TIMEOUT);
		while (connectionStayActive) {
			final int n = socket.getInputStream().read(buf, 0, buf.length);
			if (n > 0) {
				sb.append( new String(buf, 0, n) );
				while (true) {
					token = nextTMCPToken(sb);
					if (token==null) break;
					// Checked by prefix, so only the first command word decides the outcome.
					if (token.startsWith("AREP")) {
						processMessage(token);
						log.info("Auth O.K.");
						socket.setSoTimeout(0);
						while ((token = nextTMCPToken(sb)) != null) processMessage(token);
						return;
					} else if (token.startsWith("FAIL")) {	// jos saadaan FAIL
						log.debug("Got FAIL: "+token);
						processMessage(token); // report / handle problem
						throw new ApeCommException( "apecomm_auth" );
					}
				} 
			} else { 
				throw new IOException("inputStream EOF reached at AUTH");
			}
		}
	}

	/**
	 * The text is sent as Base64 UTF-8 through the deque, so this throws when offline.
	 */
	public void sendChConfResult(String xml) throws Exception {
		ApeCommMsg cmd = new ApeCommMsg("CHCONF_RESULT");
		cmd.addParam(Base64.encodeToString(xml.getBytes("UTF-8"), Base64.NO_WRAP));
		sendQueued(cmd);
	}

	/**
	 * Deflater with default settings produces zlib-wrapped data. The compressed bytes are
	 * Base64-encoded into a CHCONF_RESULT_DEFLATE command.
	 */
	public void sendChConfResultCompressed(byte[] xmlBytes) throws Exception {
		log.debug("Length uncompressed: "+xmlBytes.length);
		//STEP 1 : Create a new instance of Deflater
        Deflater compresser = new Deflater();
        //STEP 2 : Pass bytes for compression
        compresser.setInput(xmlBytes);
        //STEP 3 : Call the method finish()
        compresser.finish();
        //STEP 4 : Finally invoke deflate() to compress
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!compresser.finished()) {
            int byteCount = compresser.deflate(buf);
            bos.write(buf, 0, byteCount);
        }
        compresser.end();
        byte[] blob = bos.toByteArray();
		log.debug("Length compressed: "+blob.length);
		
		ApeCommMsg cmd = new ApeCommMsg("CHCONF_RESULT_DEFLATE");
		cmd.addParam(Base64.encodeToString(blob, Base64.NO_WRAP));
		sendQueued(cmd);
	}
	
	/**
	 * Returns at once. The handler is called once, on the new thread, with the reply or with
	 * nulls.
	 */
	public void sendSingleRequest(ApeCommMsg amsg, IApeCommHandler c) {
		Thread t = new Thread( new SingleSenderThread(amsg, c) );
		t.setName("SingleSenderThread");
		t.start();
	}

	/**
	 * Goes through the one-shot connection, so it works without a logged-in main session.
	 */
	public void sendACAR(String carReg, String yid1, String yid2, IApeCommHandler handler) {
		ApeCommMsg amsg = new ApeCommMsg("ACAR");
		amsg.addParam(carReg);
		amsg.addParam(yid1);
		amsg.addParam(yid2);
		sendSingleRequest(amsg, handler);
		
	}
	
	
	
	public void sendAcceptTds(int tdsNumber, int coordinate) throws ApeCommException {
		ApeCommMsg cmd = new ApeCommMsg("SETLOCATION");
		cmd.addParam(String.valueOf(tdsNumber));
		cmd.addParam(String.valueOf(coordinate));
		sendQueued(cmd);
	}

	/**
	 * Written as a queue file, not to the deque, so waypoints recorded offline are kept and sent
	 * later. The name is "wp" plus Unix seconds, and a second waypoint in the same second gets "_"
	 * appended by saveAsOfflineSEND.
	 */
	public void sendWaypoint(float latitude, float longitude, int vehicleState, float speed, float heading, int currentTDSNumber) throws ApeCommException {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\""+"1.0"+"\" encoding=\""+"utf-8"+"\" ?>");
		sb.append("<tm_waypoints>");
		sb.append("  <latitude>").append(latitude).append("</latitude>");
		sb.append("  <longitude>").append(longitude).append("</longitude>");
		sb.append("  <status>").append(vehicleState).append("</status>");
		sb.append("  <speed>").append(speed).append("</speed>");
		sb.append("  <direction>").append(heading).append("</direction>");
		sb.append("  <car_id>").append(sessionInfo.CarId).append("</car_id>");
		sb.append("  <timestamp>").append(SERVER_DATETIME_FMT.format(new Date())).append("</timestamp>");
		sb.append("  <travel_id>").append(currentTDSNumber).append("</travel_id>");
		sb.append("  <trackable>").append("0").append("</trackable>"); 
		sb.append("</tm_waypoints>");
		saveAsOfflineSEND(sb.toString(), "wp"+System.currentTimeMillis()/1000+".xml");
	}
	
	/**
	 * Wraps the XML as a SEND command whose second parameter is the file's own name, so the
	 * server's SREP can name the file to delete. If the name is taken, underscores are appended,
	 * for example "SS" becomes "SS_" and then "SS__". Errors are only logged, so the caller cannot
	 * tell whether the file was written.
	 */
	public void saveAsOfflineSEND(String xml, String filename) {
		try {
			while (new File(queueSubPath, filename).exists()) filename += "_"; // same clock tick: keep both messages
			File f = new File(queueSubPath, filename);
			log.debug("SEND "+filename);
			FileOutputStream fos = new FileOutputStream(f);
			try {
				ApeCommMsg msg = new ApeCommMsg("SEND");
				msg.addParam( Base64.encodeToString(xml.getBytes("UTF-8"), Base64.NO_WRAP) );
				msg.addParam(filename);
				msg.toFile(fos);
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			log.error("saveAsOfflineSEND: "+e.getMessage());
		}
	}

	/**
	 * Same pattern as saveAsOfflineSEND but as an APECOMM command. The file is removed when an
	 * APECOMMACK or QSENDREP names it.
	 */
	public void saveAsOfflineAPECOMM(String xml, String filename) {
		try {
			while (new File(queueSubPath, filename).exists()) filename += "_"; // same clock tick: keep both messages
			File f = new File(queueSubPath, filename);
			log.debug("APECOMM "+filename);
			ApeCommMsg msg = new ApeCommMsg("APECOMM");
			msg.addParam( Base64.encodeToString(xml.getBytes("UTF-8"), Base64.NO_WRAP) );
			msg.addParam(filename);
			FileOutputStream fos = new FileOutputStream(f);
			msg.toFile(fos);
			fos.close();
		} catch (Exception e) {
			log.error("saveAsOfflineSEND: "+e.getMessage());
		}
	}
	
	/**
	 * Same SEND format as the file-backed version, but held only in the deque: it is lost if the
	 * link drops before the write, and no acknowledgement is tracked.
	 */
	protected void sendAsSEND(String xml, String filename) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("SEND");
		try {
			msg.addParam( Base64.encodeToString(xml.getBytes("UTF-8"), Base64.NO_WRAP) );
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		msg.addParam(filename);
		sendQueued(msg);
	}


	/**
	 * Each of these request methods queues a command with no parameters or a single one, and
	 * throws ApeCommException when the link is down.
	 */
	public void getOpenOrders() throws ApeCommException {
		sendQueued(new ApeCommMsg("TDS_GETOPENORDERS"));
	}
	
	public void getPreOrders() throws ApeCommException {
		sendQueued(new ApeCommMsg("GETENNAKOT"));
	}
	
	public void getStationInfo() throws ApeCommException {
		sendQueued(new ApeCommMsg("GETSTATIONINFO_JSON"));
	}

	public void getPhoneBook() throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("GETP");
		msg.addParam(this.getSessionInfo().YID);
		sendQueued(msg);
	}
	
	public void getSQLiteChangeUpdate(String sqliteDbVersion) throws ApeCommException {
		ApeCommMsg msg = new ApeCommMsg("A_SQLiteChangeUpdateRequest");
		msg.addParam(sqliteDbVersion);
		sendQueued(msg);
	}
	
	/**
	 * Unlike the other request methods, this does nothing when offline instead of throwing. A
	 * start date string D is sent as "D 00:00" and an end date string E as "E 23:59".
	 */
	public void getAccountReport(String taxCardNo, String customerNo, String worksId, String startDate, String endDate) throws ApeCommException {
		if (connected) { 
			ApeCommMsg msg = new ApeCommMsg("GETA");
			msg.addParam(startDate+" 00:00");
			msg.addParam(endDate+" 23:59");
			msg.addParam(taxCardNo);
			msg.addParam(customerNo);
			msg.addParam(worksId);
			sendQueued(msg);
		}
	}
	
	
	public void sendMsg(String msg) throws UnsupportedEncodingException, ApeCommException {
		String base64msg = Base64.encodeToString(msg.getBytes("UTF-8"), Base64.NO_WRAP);
		ApeCommMsg cmd = new ApeCommMsg("BTLK");
		cmd.addParam(base64msg);
		sendQueued(cmd);
	}

	/**
	 * Parameters in order: own YID, the recipient count, one parameter per recipient, then the
	 * Base64 body. For example, 2 recipients give 5 parameters with the body last.
	 */
	public void sendMulticastMsg(String[] yidNumbers, String msg) throws UnsupportedEncodingException, ApeCommException {
		String base64msg = Base64.encodeToString(msg.getBytes("UTF-8"), Base64.NO_WRAP);
		ApeCommMsg cmd = new ApeCommMsg("MTLK");
		cmd.addParam(getSessionInfo().YID); // OMA YID
		cmd.addParam(String.valueOf(yidNumbers.length));
		for (String s : yidNumbers) cmd.addParam(s); // VASTAANOTTAJAT
		cmd.addParam(base64msg); // VIESTIN RUNKO
		sendQueued(cmd);
	}

	public void sendEmail(String address, String subject, String body) throws ApeCommException {
		ApeCommMsg cmd = new ApeCommMsg("SEND_EMAIL");
		cmd.addParam(address);
		cmd.addParamBase64(subject);
		cmd.addParamBase64(body);
		sendQueued(cmd);
	}

	/**
	 * APECOMM blobs sent this way go only through the deque and are not persisted; the
	 * saveAsOfflineAPECOMM callers use the file queue instead.
	 */
	private void commSendInternal(String xml) throws ApeCommException {
		ApeCommMsg cmd = new ApeCommMsg("APECOMM");
		cmd.addParamBase64(xml);
		sendQueued(cmd);
	}
	public void commSend(ApeCommBlob b) throws ApeCommException {
		commSendInternal(b.toString());
	}

	// ---- Common Processing -----
	public void GetPatsDataUpdateCSV(boolean fullUpdate, String since) throws ApeCommException {
		// Requests Western data since the given timestamp string. clientDbVersion is always sent
		// as 22.
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("PATSUpdateRequest_Western", "Q");
		b.WriteStartElement("params");
		b.WriteElementString("fullUpdate", (fullUpdate?"True":"False"));
		b.WriteElementString("clientDbVersion", String.valueOf(22));
		b.WriteElementString("since", since); //"2000-01-01 00:00:00"
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}
	/**
	 * Reports back whether an applied update succeeded, using the server datetime format for the
	 * timestamp.
	 */
	public void SendPatsDataUpdateAck(Date timestamp, boolean success, String info) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("PATSUpdateAck", "R");
		b.WriteStartElement("params");
		b.WriteElementString("timestamp", SERVER_DATETIME_FMT.format(timestamp));
		b.WriteElementString("success", (success?"True":"False"));
		b.WriteElementString("info", info);
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}

	/**
	 * Patterns for the server's datetime and date text, each shared by every builder in this
	 * class.
	 */
	final private DateFormat SERVER_DATETIME_FMT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	final private DateFormat SERVER_DATE_FMT = new SimpleDateFormat("yyyy-MM-dd");
	

	/**
	 * Needs start to have created the queue handler; before that this throws NullPointerException.
	 */
	public int getNumberOfUnsentFiles() {
		return persistentSendQueueHandler.getQueueSize();
	}

	/**
	 * Sends only when the state differs from the last one recorded and is not STATE_KEEPCURRENT.
	 */
	public void setClientStatus(int stateValue, String reservationSysId) throws ApeCommException {
		// filter out no status change OR keep current messages
		if (stateValue != latestClientStatus && stateValue != STATE_KEEPCURRENT) { 
			// Recorded before commSend. If sending then throws because the link is down, a repeat
			// call with the same state sends nothing.
			latestClientStatus = stateValue;
			ApeCommBlob b = new ApeCommBlob();
			b.BeginMessage("SetStatus", "I");
			b.WriteStartElement("params");
			b.WriteElementString("state", String.valueOf(stateValue));		
			b.WriteElementString("cargobookId", reservationSysId);
			b.WriteEndElement("params");
			b.EndMessage();
			commSend(b);
		}
	}
	public void sendMessageRead(String messageId,String senderUId) throws ApeCommException {
		ApeCommMsg cmd = new ApeCommMsg("MESSAGE_READ");
		cmd.addParam(messageId);
		cmd.addParam(senderUId);
		sendQueued(cmd);
	}

	public int getClientStatus() {
		return latestClientStatus;
	}
	/**
	 * No duplicate filtering: every call sends, and failures are only logged. STATE_KEEPCURRENT is
	 * sent as -1 without being recorded.
	 */
	public void setClientStatus(int stateValue, long tyonumeroID, int cargoMassLeft, String cargoMassType, String Tyonjohtaja) {
		try {
			if (stateValue != STATE_KEEPCURRENT) latestClientStatus = stateValue;
			ApeCommBlob b = new ApeCommBlob();
			b.BeginMessage("SetStatus", "I");
			b.WriteStartElement("params");
			b.WriteElementString("state", String.valueOf(stateValue));
			b.WriteElementString("tyonumeroID", String.valueOf(tyonumeroID));
			b.WriteElementString("cargoMassLeft", String.valueOf(cargoMassLeft));
			b.WriteElementString("cargoMassType", ""+cargoMassType);
			b.WriteElementString("tyonjohtajaNumero", ""+Tyonjohtaja);
			b.WriteEndElement("params");
			b.EndMessage();
			commSend(b);
		} catch (Exception e) {
			log.error("SetClientStatus: "+e.getMessage());
		}
	}

	public void GetPricelistXml(String myVersion) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("GetPricelist", "R");
		b.WriteStartElement("params");
		b.WriteElementString("myVersion", myVersion);
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
		
	}

	public void GetLocationsDatabase(String myVersion) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("GetLocations", "R");
		b.WriteStartElement("params");
		b.WriteElementString("myVersion", myVersion);
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}

	public void sendTravelEvent(RapeTravel travel) {
		saveAsOfflineSEND(travel.getXml(), "travel_"+SystemClock.elapsedRealtime());		
	}

	public void sendCargoBookManually(CargoBook newBook) {
		saveAsOfflineSEND(newBook.getXml(), "CB_"+newBook.id);		
	}

	/**
	 * Every shift summary uses the base name "SS", so a second one before acknowledgement is
	 * stored as "SS_".
	 */
	public void sendShiftInfo(ShiftStatistics shiftInfo) {
		saveAsOfflineSEND(shiftInfo.toXML(), "SS");				
	}

	public void sendShiftInfoKPN(ShiftStatisticsKPN shiftInfo) {
		saveAsOfflineSEND(shiftInfo.toXML(), "SS");				
	}
	public void KPNsendCargoBookManually(ApeCargobook newBook) {
		saveAsOfflineSEND(newBook.toXml(), "CB_"+newBook.cargobookId);
	}
	public void KPNsendReturnCargoBookManually(ApeReturnCargobook newBook) {
		saveAsOfflineSEND(newBook.toXml(), "CB_"+newBook.cargobookId);
	}
	public void KPNsendTravelEvent(ApeTripData travel) {
		saveAsOfflineSEND(travel.toXml(context), "travel_"+SystemClock.elapsedRealtime());
	}
	public void KPNsendTravelEventFront(ApeTripData travel) {
		saveAsOfflineSEND(travel.toXmlFrontOnly(context), "travel_"+SystemClock.elapsedRealtime());
	}
	public void KPNsendTravelEventRear(ApeTripData travel) {
		saveAsOfflineSEND(travel.toXmlRearOnly(context), "travel_"+SystemClock.elapsedRealtime());
	}
	/**
	 * Always sends and never updates latestClientStatus, so it does not affect the duplicate
	 * filtering of the two-argument overload.
	 */
	public void setClientStatus(int stateValue, int customerId, int worksiteId, int materialId){
		try {
			ApeCommBlob b = new ApeCommBlob();
			b.BeginMessage("SetStatus", "I");
			b.WriteStartElement("params");
			b.WriteElementString("state", String.valueOf(stateValue));
			b.WriteElementString("tyonumeroID", String.valueOf(worksiteId));
			b.WriteElementString("customerID", String.valueOf(customerId));
			b.WriteElementString("materialID", String.valueOf(materialId));
			b.WriteElementString("tyonjohtajaNumero", "");
			b.WriteEndElement("params");
			b.EndMessage();
			commSend(b);
		} catch (Exception e) {
			log.error("!!!!! SetClientStatus: "+e.getMessage());
		}
	}

	/**
	 * Persisted as "cbstate_" plus the id. Repeated calls for the same id before delivery are
	 * stored as separate files with extra underscores and sent oldest first.
	 */
	public void AckCargobook(String CargoBookId, String CargobookOrigin, int newCargobookState, boolean isReturnCargobook) {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("Cargobook", "Q");
		b.WriteStartElement("params");
		b.WriteElementString("id", CargoBookId);
		b.WriteElementString("cargobookState", String.valueOf(newCargobookState));
		b.WriteElementString("cargobookOrigin", CargobookOrigin);
		b.WriteElementString("isManual", String.valueOf(isReturnCargobook));
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), "cbstate_"+CargoBookId);
	}


	public String getConnectedServerAddr() {
		return connectedServerAddr;
	}

	/**
	 * DriverID comes from ShortUserId, which AREP sets, and the dates are sent as yyyy-MM-dd.
	 */
	public void GetDriverReport(Date startDate, Date endDate, String carReg, String yid) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("GetReport", "Q");
		b.WriteStartElement("params");
		b.WriteElementString("reportType", "Driver");
		b.WriteElementString("startDate", SERVER_DATE_FMT.format(startDate));
		b.WriteElementString("endDate", SERVER_DATE_FMT.format(endDate));
		b.WriteElementString("DriverID", String.valueOf(sessionInfo.ShortUserId));
		b.WriteElementString("CarReg", carReg);
		b.WriteElementString("yid", "0");
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b); 
	}
	
	/**
	 * Queues a PONG command, the same word the receiver writes in reply to a server PING.
	 */
	public void sendPING() throws ApeCommException {
		sendQueued( new ApeCommMsg("PONG") );
	}

	/**
	 * The seqnum ties the reply to the server request that carried it. The data travels
	 * Base64-encoded in the file element with compression "None", and the result word goes in
	 * params.
	 */
	public void SendSqlMessageResponse(String result, String data, int sequenceNumber) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("SqlMessageResponse", "R", sequenceNumber);
		try {
			b.WriteFileElement(new String( Base64.encode(data.getBytes("UTF-8"), Base64.NO_WRAP) ), "None");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		b.WriteStartElement("params");
		b.WriteElementString("result", result);
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}
	
	/**
	 * Same reply format, but the data is raw bytes, so no text encoding step is needed.
	 */
	public void SendSqlMessageResponse(String result, byte[] data, int sequenceNumber) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("SqlMessageResponse", "R", sequenceNumber);
		b.WriteFileElement(new String( Base64.encode(data, Base64.NO_WRAP) ), "None");
		b.WriteStartElement("params");
		b.WriteElementString("result", result);
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}
	
	/**
	 * Persisted as "ttakuu" plus Date.getDay(), the day of the week from 0 to 6, so the names
	 * repeat weekly and same-day events get underscores.
	 */
	public void sendTuntitakuuEvent(Date timestamp, float hours, int d1, int d2, int d3, float hoursBefore) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\""+"1.0"+"\" encoding=\""+"utf-8"+"\" ?>");
		sb.append("<rape_paivatakuut insert=\"replace\">");
		sb.append("  <paivatakuu_date>").append(SERVER_DATE_FMT.format(timestamp)).append("</paivatakuu_date>");
		sb.append("  <paivatakuu_car_id>").append(sessionInfo.CarId).append("</paivatakuu_car_id>");
		sb.append("  <paivatakuu_amount>").append(hours).append("</paivatakuu_amount>");
		sb.append("  <paivatakuu_time0>").append(d1).append("</paivatakuu_time0>");
		sb.append("  <paivatakuu_time1>").append(d2).append("</paivatakuu_time1>");
		sb.append("  <paivatakuu_time2>").append(d3).append("</paivatakuu_time2>");
		sb.append("  <paivatakuu_time3>").append(0).append("</paivatakuu_time3>");
		sb.append("  <paivatakuu_add_amount>").append(hoursBefore).append("</paivatakuu_add_amount>");
		sb.append("</rape_paivatakuut>");
		// The fourth time slot is always sent as 0.
		saveAsOfflineSEND(sb.toString(), "ttakuu"+timestamp.getDay()+".xml");
	}
	
	/**
	 * Persisted with the current ms time in the file name, with the car id taken from the session.
	 */
	public void sendNewOrderList(String name,Date date,String listId ) {
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		xml.append("<order_lists>");
		xml.append("<list_id>").append(listId).append("</list_id>");
		xml.append("<list_name>").append(name).append("</list_name>");
		xml.append("<list_car_id>").append(getSessionInfo().CarId).append("</list_car_id>");
		xml.append("<list_date>").append(ApeFormat.sqlDateFormat().format(date)).append("</list_date>");
		xml.append("<list_finished>0</list_finished>");
		xml.append("</order_lists>");
		saveAsOfflineSEND(xml.toString() ,"new_order_list_"+System.currentTimeMillis()+".xml" );
	}

	/**
	 * A later message with action MJ_CREATE_CUSTOMER is routed to kpnNewCustomerHandler.
	 */
	public void addNewCustomer(String customer_name) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("MJ_CREATE_CUSTOMER", "R");
		b.WriteStartElement("params");
		b.WriteElementString("customer_name", customer_name);
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}

	public void addNewWorksite(String worksite_name, String worksite_number, String customer_id) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("MJ_CREATE_WORKSITE", "R");
		b.WriteStartElement("params");
		b.WriteElementString("worksite_name", worksite_name);
		b.WriteElementString("worksite_number", worksite_number);
		b.WriteElementString("customer_id", customer_id);
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}
	public void getWesternOrderDetails(String order_id) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("Western.OrderDetails", "R");
		b.WriteStartElement("params");
		b.WriteElementString("order_id", order_id);
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}
	public void getWesternOrders() throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "R");
		b.WriteStartElement("params");
		b.WriteElementString("message", "new_order_request");
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}
	public void getWesternOrdersUpdate(String orderId) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "R");
		b.WriteStartElement("params");
		b.WriteElementString("message", "order_update_request");
		b.WriteElementString("id",orderId);
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}
	public void getWesternOrdersAddProduct(String orderId, String orderRow) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "R");
		b.WriteStartElement("params");
		b.WriteElementString("message", "Order_product_insert_request");
		b.WriteElementString("id",orderId);
		b.WriteElementString("order_row",orderRow);
		b.WriteEndElement("params");
		b.EndMessage();
		commSend(b);
	}



	/**
	 * The order XML is Base64-encoded inside the blob and persisted. The server's newOrder action
	 * later swaps the client id for the database id.
	 */
	public void sendNewOrder(OrderRow ape, String orderList, String orderInList) throws UnsupportedEncodingException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "I");
		b.WriteStartElement("params");
		b.WriteElementString("message", "newOrder");
		b.WriteElementString("orderXml",Base64.encodeToString(ape.toXML(context).getBytes("UTF-8"), Base64.NO_WRAP));
		b.WriteElementString("listId",orderList);
		b.WriteElementString("orderInList",orderInList);
		b.WriteEndElement("params");
		b.EndMessage();
		Log.d("testiii", "blob: "+b.toString());
		saveAsOfflineAPECOMM(b.toString(), "new_order_"+SystemClock.elapsedRealtime());
	}

	/**
	 * The local signing changes even if queuing the command then throws.
	 */
	public void updateDriverSigning(String newSigning) throws ApeCommException {
		getSessionInfo().driversSigning = newSigning;
		ApeCommMsg cmd = new ApeCommMsg("UPDATE_DRIVER_SIGNING");
		cmd.addParam(newSigning);
		sendQueued(cmd);
	}

	public void sendNewProduct(OrderProduct orderProduct, String orderStatus) throws UnsupportedEncodingException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "I");
		b.WriteStartElement("params");
		b.WriteElementString("message", "order_product_add_existing");
		b.WriteElementString("productXml",Base64.encodeToString(orderProduct.toXML().getBytes("UTF-8"), Base64.NO_WRAP));
		b.WriteElementString("orderStatus",orderStatus);
		b.WriteEndElement("params");
		b.EndMessage();
		Log.d("ApeComm", "sendNewProduct:"+orderProduct.toXML());
		saveAsOfflineAPECOMM(b.toString(),"new_product_"+SystemClock.elapsedRealtime());
	}

	/**
	 * The local row is updated before the message is persisted, so the new status shows locally
	 * even while offline.
	 */
	public void updateOrderStatus(String id, String newStatus, String driverComment) {
		AppGlobals.Database(context).getDatabase().execSQL("UPDATE orderRow SET rowStatus=? WHERE rowOrderId=?",new String[]{newStatus,id});
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "I");

		b.WriteStartElement("params");
		b.WriteElementString("message", "updateStatus");
		b.WriteElementString("id",id);
		b.WriteElementString("status",newStatus);
		b.WriteElementString("driverComment", TextUtils.htmlEncode(driverComment));
		b.WriteEndElement("params");
		b.EndMessage();
		Log.wtf("timetest", "time order: "+SystemClock.elapsedRealtime());
		saveAsOfflineAPECOMM(b.toString(), "order_status_"+SystemClock.elapsedRealtime());
	}

	public void updateProductStatus(String orderId, String newStatus, String productId) {
		AppGlobals.Database(context).getDatabase().execSQL("UPDATE orderProducts SET orderStatus=? WHERE orderId=? AND orderRowId=?",new String[]{newStatus,orderId,productId});

		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "I");

		b.WriteStartElement("params");
		b.WriteElementString("message", "updateProductStatus");
		b.WriteElementString("id",orderId);
		b.WriteElementString("status",newStatus);
		b.WriteElementString("rowId",productId);
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), "order_status_"+SystemClock.elapsedRealtime());
	}

	public void updateOrder(String id, String customer, String worksite, String driverComment) {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "I");

		b.WriteStartElement("params");
		b.WriteElementString("message", "updateOrderInfo");
		b.WriteElementString("id",id);
		b.WriteElementString("customerId",customer);
		b.WriteElementString("worksiteId",worksite);
		b.WriteElementString("driverComment", TextUtils.htmlEncode(driverComment));
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), "order_status_"+SystemClock.elapsedRealtime());
	}
	/**
	 * The mileage is sent as Java's double text, for example 12.5 as "12.5".
	 */
	public void updateOrderAmount(String id, String amount, String productId, String driverComment, double mileage) {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "I");

		b.WriteStartElement("params");
		b.WriteElementString("message", "updateOrderAmount");
		b.WriteElementString("id",id);
		b.WriteElementString("rowId",productId);
		b.WriteElementString("amount",amount);
		b.WriteElementString("driverComment", TextUtils.htmlEncode(driverComment));
		b.WriteElementString("kilometers", String.valueOf(mileage));
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), "order_status_"+SystemClock.elapsedRealtime());
	}

	public void sendTravelsToWestern(String travelXml, String fileName) throws UnsupportedEncodingException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "I");
		b.WriteStartElement("params");
		b.WriteElementString("message", "saveTravels");
		b.WriteElementString("travelXml", Base64.encodeToString(travelXml.getBytes("UTF-8"), Base64.NO_WRAP));
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), fileName);
	}

	public void addOrderToList(String id, String listId, String orderInList) {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "I");
		b.WriteStartElement("params");
		b.WriteElementString("message", "addOrderToList");
		b.WriteElementString("orderId",id);
		b.WriteElementString("listId",listId);
		b.WriteElementString("orderInList",orderInList);
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), "order_add_"+SystemClock.elapsedRealtime());
	}

	public void moveOrderToAnotherList(String id, String originalListId, String newListId, String orderInList) {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("NapapiiriOrderHandler", "I");
		b.WriteStartElement("params");
		b.WriteElementString("message", "moveOrderToAnotherList");
		b.WriteElementString("orderId",id);
		b.WriteElementString("originalListId",originalListId);
		b.WriteElementString("newListId",newListId);
		b.WriteElementString("orderInList",orderInList);
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), "order_move_"+SystemClock.elapsedRealtime());
	}

	public void sendWasteProductForm(String xmlString) {
			saveAsOfflineSEND(xmlString, "waste_form_"+SystemClock.elapsedRealtime());
	}

	/**
	 * Maps a logical field name to a server column name; for example, "distance" becomes
	 * travels_trip_distance. An unmapped name is logged and nothing is sent.
	 */
	public void updateTravel(String columnToUpdate, String newItem, String patsId) {
		String column = "";
		switch(columnToUpdate){
			case "start_time": column="travels_start_time"; break;
			case "cargobook_id": column="travels_vaakakirjat_pats_id"; break;
			case "amount_front": column="travels_dropped_mass_f"; break;
			case "amount_rear": column="travels_dropped_mass_r"; break;
			case "travels_mass_type": column="travels_mass_type"; break;
			case "distance": column="travels_trip_distance"; break;
			case "wait_start": column="travels_wait_time"; break;
			case "wait_end": column="travels_work_time"; break;
			case "end_time": column="travels_stop_time"; break;
			default:
				log.debug("UPDATE TRAVEL - Column "+columnToUpdate+" not handled!");
		}
		// An empty column means no case matched.
		if(!column.isEmpty()) {
			ApeCommBlob b = new ApeCommBlob();
			b.BeginMessage("UpdateTravel", "I");
			b.WriteStartElement("params");
			b.WriteElementString("column", column);
			b.WriteElementString("value", newItem);
			b.WriteElementString("generated_id", patsId);
			b.WriteEndElement("params");
			b.EndMessage();
			saveAsOfflineAPECOMM(b.toString(), "cb_travel_" + SystemClock.elapsedRealtime());
		}
	}

	public void updateCargobook(ApeCargobook cargobook) {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("UpdateCargobook", "I");
		b.WriteStartElement("params");
		b.WriteElementString("customer",String.valueOf(cargobook.customerId));
		b.WriteElementString("worksite",String.valueOf(cargobook.tyonumeroId));
		b.WriteElementString("worksiteName",cargobook.tyomaaNimi);
		b.WriteElementString("laatu",String.valueOf(cargobook.materiaaliId));
		b.WriteElementString("laatunimi",cargobook.materiaaliNimi);
		b.WriteElementString("kommentti", TextUtils.htmlEncode(cargobook.commentDriver));
		b.WriteElementString("patsid",cargobook.cargobookId);
		b.WriteElementString("monttuId",String.valueOf(cargobook.monttuId));
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), "cb_update_"+SystemClock.elapsedRealtime());
	}
	public void sendCargobookFinishedToServer(String cargobookId, String comment) {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("FinishCargobook", "I");
		b.WriteStartElement("params");
		b.WriteElementString("patsId",cargobookId);
		b.WriteElementString("commentDriver", TextUtils.htmlEncode(comment));
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), "cb_finished_"+SystemClock.elapsedRealtime());
	}
	public void sendListFinishedToServer(String listId) {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("FinishOrderList", "I");
		b.WriteStartElement("params");
		b.WriteElementString("listId",listId);
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), "ol_finished_"+SystemClock.elapsedRealtime());
	}
	public void sendReturnCargobookFinishedToServer(String cargobookId, String comment) {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("FinishCargobook", "I");
		b.WriteStartElement("params");
		b.WriteElementString("patsId",cargobookId);
		b.WriteElementString("commentDriver", TextUtils.htmlEncode(comment));
		b.WriteEndElement("params");
		b.EndMessage();
		saveAsOfflineAPECOMM(b.toString(), "cb_finished_"+SystemClock.elapsedRealtime());
	}

	/**
	 * Null start date, end date or comment become empty elements, while the timestamp must be
	 * non-null. The "set_status_" file name makes its acknowledgement trigger
	 * requestVehicleStatus.
	 */
	public void sendVehicleStatus(status s) throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("StatusHandler", "I");
		b.WriteStartElement("params");
		b.WriteElementString("message", "SetVehicleStatus");
		b.WriteElementString("carRegistration",String.valueOf(s.getCarRegistration()));
		b.WriteElementString("status",String.valueOf(s.getStatus()));
		if(s.getStartDate() != null)
			b.WriteElementString("startDate",ApeFormat.sqlDateTimeFormat().format(s.getStartDate()));
		else
			b.WriteElementString("startDate","");
		if(s.getEndDate() != null)
			b.WriteElementString("endDate",ApeFormat.sqlDateTimeFormat().format(s.getEndDate()));
		else
			b.WriteElementString("endDate","");
		b.WriteElementString("previousStatus",String.valueOf(s.getPreviousStatus()));
		if(s.getComment() != null)
			b.WriteElementString("comment",String.valueOf(s.getComment()));
		else
			b.WriteElementString("comment","");
		b.WriteElementString("timeStamp",ApeFormat.sqlDateTimeFormat().format(s.getTimeStamp()));
		b.WriteEndElement("params");
		b.EndMessage();
		Log.wtf("sendVehicleStatus",b.toString());
		saveAsOfflineAPECOMM(b.toString(), "set_status_"+SystemClock.elapsedRealtime());
	}
	/**
	 * Goes through the deque only, so it throws when offline and is not retried.
	 */
	public void requestVehicleStatus() throws ApeCommException {
		ApeCommBlob b = new ApeCommBlob();
		b.BeginMessage("StatusHandler", "I");
		b.WriteStartElement("params");
		b.WriteElementString("message", "RequestVehicleStatus");
		b.WriteEndElement("params");
		b.EndMessage();
		Log.wtf("sendVehicleStatus",b.toString());
		commSend(b);
	}
}
