/*
 * Stand-in for the transport company's TMCP/HTTP server: the TMCP side. TLS on loopback, framing
 * "ID\nparam…<EOF>", AUTH → AREP/FAIL, PING about every 60 s, reliable SEND/APECOMM with SREP /
 * APECOMMACK, the APECOMM actions the app sends, and push hooks for the server-initiated messages
 * and remote-administration commands. Answers are computed from the StandInStore.
 */
package fi.dallatra.standin;

import static fi.dallatra.standin.StandInStore.v;
import static fi.dallatra.standin.StandInXml.el;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import fi.dallatra.standin.StandInStore.ClientMessage;
import fi.dallatra.standin.StandInStore.Table;

public class StandInTmcp {
	static final String KEYSTORE_PASSWORD = "standin";
	private static final byte[] EOF = "<EOF>".getBytes(StandardCharsets.US_ASCII);

	private final StandInStore store;
	private final SSLServerSocket server;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private final ScheduledExecutorService pinger;
	private final AtomicInteger seq = new AtomicInteger(1);
	private volatile boolean running = true;
	/** While set, SENDs are recorded but not acknowledged with SREP (the app's queue keeps the file and resends it). */
	public volatile boolean holdAcks;

	/** One TMCP connection; after AUTH it is the car's session. */
	final class Session implements Runnable {
		final Socket socket;
		volatile boolean authed;
		volatile String yid = "", carReg = "";

		Session(Socket socket) { this.socket = socket; }

		/** One message in one write: the client decodes each read buffer on its own. */
		synchronized void send(String id, String... params) {
			StringBuilder sb = new StringBuilder(id);
			for (String p : params) sb.append('\n').append(p);
			try {
				OutputStream out = socket.getOutputStream();
				out.write(sb.append("<EOF>").toString().getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try { socket.close(); } catch (IOException e) {}
		}

		@Override
		public void run() {
			ByteArrayOutputStream pending = new ByteArrayOutputStream();
			byte[] b = new byte[8192];
			try {
				InputStream in = socket.getInputStream();
				int n;
				while ((n = in.read(b)) > 0) {
					pending.write(b, 0, n);
					byte[] all = pending.toByteArray();
					int start = 0, i;
					while ((i = indexOf(all, start)) >= 0) {
						String token = new String(all, start, i - start, StandardCharsets.UTF_8);
						start = i + EOF.length;
						try {
							handle(this, token);
						} catch (Exception e) {
							StandInServer.log("TMCP " + carReg + ": cannot handle " + token.split("\n")[0] + ": " + e);
						}
					}
					pending.reset();
					pending.write(all, start, all.length - start);
				}
			} catch (IOException e) {
				// connection gone
			} finally {
				close();
				if (!carReg.isEmpty()) sessions.remove(carReg, this);
			}
		}
	}

	private static int indexOf(byte[] a, int from) {
		outer:
		for (int i = from; i <= a.length - EOF.length; i++) {
			for (int j = 0; j < EOF.length; j++) if (a[i + j] != EOF[j]) continue outer;
			return i;
		}
		return -1;
	}

	StandInTmcp(StandInStore store, File keyStoreFile, int port, int pingSeconds) throws Exception {
		this.store = store;
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		List<String> protocols = new ArrayList<>(Arrays.asList("TLSv1.3", "TLSv1.2"));
		protocols.retainAll(Arrays.asList(server.getSupportedProtocols()));
		server.setEnabledProtocols(protocols.toArray(new String[0]));
		server.setNeedClientAuth(false);
		Thread t = new Thread(this::acceptLoop, "standin-tmcp-accept");
		t.setDaemon(true);
		t.start();
		pinger = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread p = new Thread(r, "standin-tmcp-ping");
			p.setDaemon(true);
			return p;
		});
		pinger.scheduleAtFixedRate(() -> {
			for (Session s : sessions.values()) s.send("PING");
		}, pingSeconds, pingSeconds, TimeUnit.SECONDS);
	}

	private void acceptLoop() {
		while (running) {
			try {
				Session s = new Session(server.accept());
				Thread t = new Thread(s, "standin-tmcp-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (running) StandInServer.log("TMCP accept: " + e);
			}
		}
	}

	public int port() { return server.getLocalPort(); }

	void close() {
		running = false;
		pinger.shutdownNow();
		try { server.close(); } catch (IOException e) {}
		closeSessions();
	}

	void closeSessions() {
		for (Session s : sessions.values()) s.close();
		sessions.clear();
	}

	// ---- incoming ----

	private static String arg(String[] l, int i) {
		return i < l.length ? l[i] : "";
	}

	private void record(Session s, String cmd, String action, String type, int seqnum, String fn,
			Map<String, String> params, String file, String[] l) {
		store.record(new ClientMessage(s.carReg, cmd, action, type, seqnum, fn, params, file, l));
	}

	private void record(Session s, String[] l, String file) {
		record(s, l[0], null, null, 0, null, new LinkedHashMap<>(), file, l);
	}

	private void handle(Session s, String token) throws Exception {
		String[] l = token.split("\n");
		String cmd = l[0];
		if (!s.authed) {
			if (cmd.equals("AUTH")) {
				auth(s, l);
				return;
			}
			record(s, l, null);
			// ACAR: a single request without AUTH; are the car and the drivers known?
			if (cmd.equals("ACAR")) s.send("ACAR", store.car(arg(l, 1)) != null && store.user(arg(l, 2)) != null
					&& (arg(l, 3).isEmpty() || store.user(arg(l, 3)) != null) ? "OK" : "FAIL");
			return;
		}
		switch (cmd) {
		case "SEND":
			onSend(s, l);
			return;
		case "APECOMM":
			onApecomm(s, l);
			return;
		case "QUIT":
			record(s, l, null);
			s.close();
			return;
		default:
		}
		String file = null;
		synchronized (store) {
			switch (cmd) {
			case "MESSAGE_READ": {
				Map<String, String> m = store.table("messages").find("id", arg(l, 1));
				if (m != null) {
					m.put("ack", "1");
					m.put("read_time", arg(l, 2));
				}
				break;
			}
			case "MTLK": {
				int n = (int) StandInStore.toLong(arg(l, 2), 0);
				file = StandInXml.unb64(arg(l, 3 + n));
				for (int i = 0; i < n; i++) deliver(s, arg(l, 3 + i), file);
				talkEcho(s, file);
				break;
			}
			case "BTLK":
				file = StandInXml.unb64(arg(l, 1));
				deliver(s, "", file);
				talkEcho(s, file);
				break;
			case "SEND_EMAIL":
				file = StandInXml.unb64(arg(l, 3));
				outbox("SEND_EMAIL", arg(l, 1), StandInXml.unb64(arg(l, 2)), file);
				break;
			case "UPDATE_DRIVER_SIGNING": {
				Map<String, String> u = store.user(s.yid);
				if (u != null) u.put("drivers_signing", arg(l, 1));
				break;
			}
			case "CHCONF_RESULT":
				file = StandInXml.unb64(arg(l, 1));
				break;
			case "CHCONF_RESULT_DEFLATE":
				file = StandInXml.inflate(StandInXml.unb64bytes(arg(l, 1)));
				break;
			case "TDS_GETOPENORDERS":
				s.send("TDS_OPENORDERS", StandInXml.b64(store.ordersXml(store.undeliveredOrders(s.carReg))));
				break;
			case "GETENNAKOT":
				s.send("ENNAKOT");
				break;
			default: // PONG, SETLOCATION, A_SQLiteChangeUpdateRequest, GETP, GETA, …: recorded only
			}
		}
		record(s, l, file);
	}

	private void auth(Session s, String[] l) {
		String yid = arg(l, 2);
		Map<String, String> u = store.user(yid);
		Map<String, String> c = u == null ? null : store.car(u.get("car_reg"));
		Map<String, String> p = new LinkedHashMap<>();
		p.put("yid", yid);
		p.put("client", arg(l, 4));
		p.put("deviceId", arg(l, 7));
		if (u == null || c == null || !arg(l, 5).equals(u.get("pin"))) {
			record(s, "AUTH", "FAIL", null, 0, null, p, null, l);
			s.send("FAIL", u == null || c == null ? "Tuntematon kayttaja" : "Virheellinen PIN-koodi");
			return;
		}
		s.yid = yid;
		s.carReg = c.get("car_reg");
		List<String> a = new ArrayList<>(Arrays.asList(StandInXml.now(), "0", v(u, "short_id", "0"), v(u, "full_name", yid),
				v(c, "max_front", "0"), v(c, "max_rear", "0"), v(c, "tare_front", "0"), v(c, "tare_rear", "0"),
				v(c, "lavetti_tyyppi", "0"), v(u, "privileges", "0"), v(c, "min_cargo", "0"), v(c, "axle_count", "0"),
				v(c, "car_flags", "0"), v(c, "min_cargo_kasetti", "0"), v(c, "min_cargo_puolipera", "0"), v(c, "car_id", "0"),
				s.carReg, yid, v(c, "murske_ale_pros", "0"), v(c, "billing_id", "0"), v(c, "car_number", "0"),
				v(c, "company_name", "-")));
		if (!v(u, "drivers_signing", "").isEmpty()) a.add(u.get("drivers_signing"));
		s.send("AREP", a.toArray(new String[0]));
		s.authed = true;
		sessions.put(s.carReg, s);
		record(s, "AUTH", "AREP", null, 0, null, p, null, l);
	}

	/** A message from a driver: stored for the recipient (dispatch when yid is no user), sent as IMsg when online. */
	private void deliver(Session from, String toYid, String text) {
		Map<String, String> to = store.user(toYid);
		Map<String, String> m = newMessage(to == null ? null : to.get("car_reg"), v(to, "short_id", ""), toYid, text,
				v(store.user(from.yid), "full_name", from.yid), from.yid);
		Session ts = to == null ? null : sessions.get(to.get("car_reg"));
		if (ts != null) sendIMsg(ts, m);
	}

	private void talkEcho(Session s, String text) {
		s.send("TALK", "0", s.yid, StandInXml.b64(v(store.user(s.yid), "full_name", s.yid) + "\n" + text));
	}

	private Map<String, String> newMessage(String carReg, String driverId, String toYid, String text, String senderName, String senderUid) {
		Table t = store.table("messages");
		Map<String, String> m = new LinkedHashMap<>();
		m.put("id", String.valueOf(t.nextId("id", 1)));
		m.put("car_id", v(carReg == null ? null : store.car(carReg), "car_id", ""));
		m.put("driver_id", driverId);
		m.put("message", text);
		m.put("nimi", senderName);
		m.put("timestamp", StandInXml.now());
		m.put("senderIntraId", senderUid);
		m.put("ack", "0");
		m.put("recipient_yid", toYid);
		return t.add(m);
	}

	void outbox(String kind, String to, String subject, String body) {
		Map<String, String> m = new LinkedHashMap<>();
		m.put("kind", kind);
		m.put("to", to);
		m.put("subject", subject);
		m.put("body", body);
		m.put("time", StandInXml.now());
		synchronized (store) { store.outbox.add(m); }
	}

	private void onSend(Session s, String[] l) {
		String fn = arg(l, 2);
		String xml = StandInXml.unb64(arg(l, 1));
		Map<String, String> row;
		String root, formId = null;
		try {
			Element e = StandInXml.parse(xml);
			root = e.getTagName();
			row = StandInXml.children(e);
		} catch (Exception ex) {
			record(s, "SEND", null, null, 0, fn, new LinkedHashMap<>(), xml, l);
			s.send("SREP", "ERROR", fn);
			return;
		}
		synchronized (store) {
			if (store.firstTime(s.carReg, fn, arg(l, 1))) formId = storeSend(s, root, row, fn);
			else for (Map<String, String> w : store.wasteForms) if (fn.equals(w.get("_file"))) formId = w.get("form_id");
		}
		boolean hold = holdAcks; // read before the row is seen, so a test that then clears it still gets no ack for this one
		record(s, "SEND", root, null, 0, fn, row, xml, l);
		if (hold) return;
		if (formId != null) s.send("SREP", "OK", fn, formId);
		else s.send("SREP", "OK", fn);
	}

	/** Stores a SEND row; travels, cargobooks, order lists and waste forms also go to their tables. Returns a waste form's id. */
	private String storeSend(Session s, String root, Map<String, String> row, String fn) {
		Map<String, String> r = new LinkedHashMap<>(row);
		r.put("_car", s.carReg);
		store.sendRows(root).add(r);
		switch (root) {
		case "rape_travels": {
			Table t = store.table("travels");
			Map<String, String> tr = new LinkedHashMap<>(row);
			tr.put("travels_id", String.valueOf(t.nextId("travels_id", 1)));
			tr.put("cargobook_id", v(row, "travels_vaakakirjat_pats_id", ""));
			t.add(tr);
			return null;
		}
		case "pats_vaakakirjat": {
			Map<String, String> cb = cargobook(v(row, "vaakakirjat_pats_id", ""));
			cb.put("car_reg", v(row, "vaakakirjat_rekisterinumero", s.carReg));
			cb.put("order_id", v(row, "vaakakirjat_vaakatilausnumero", v(cb, "order_id", "")));
			cb.put("worksite_id", v(row, "vaakakirjat_tyonumerot_tyonumero", v(cb, "worksite_id", "")));
			cb.put("mass_id", v(row, "vaakakirjat_massatunnus", v(cb, "mass_id", "")));
			cb.put("monttu_id", v(row, "vaakakirjat_monttu", v(cb, "monttu_id", "")));
			cb.put("beginning", v(cb, "beginning", v(row, "vaakakirjat_aika", StandInXml.now())));
			cb.put("driver_comment", v(row, "vaakakirjat_kommentti_kuljettaja", v(cb, "driver_comment", "")));
			return null;
		}
		case "order_lists": {
			Table t = store.table("order_lists");
			Map<String, String> ol = t.find("list_id", row.get("list_id"));
			if (ol == null) ol = t.add(new LinkedHashMap<>(row));
			else ol.putAll(row);
			return null;
		}
		case "waste_product_forms": {
			Map<String, String> w = new LinkedHashMap<>(row);
			w.put("form_id", String.valueOf(store.wasteForms.size() + 1));
			w.put("_file", fn);
			w.put("_car", s.carReg);
			store.wasteForms.add(w);
			return w.get("form_id");
		}
		default:
			return null;
		}
	}

	/** The cargobook row of an id, created (open) when unknown. */
	private Map<String, String> cargobook(String id) {
		Map<String, String> cb = store.cargobook(id);
		if (cb != null) return cb;
		cb = new LinkedHashMap<>();
		cb.put("cargobook_id", id);
		cb.put("state", "0");
		cb.put("closed", "0");
		return store.table("cargobooks").add(cb);
	}

	private void onApecomm(Session s, String[] l) throws IOException {
		String fn = l.length > 2 ? l[2] : null;
		String xml = StandInXml.unb64(arg(l, 1));
		Element root;
		try {
			root = StandInXml.parse(xml);
		} catch (Exception e) {
			StandInServer.log("APECOMM " + s.carReg + ": unreadable " + xml);
			record(s, "APECOMM", null, null, 0, fn, new LinkedHashMap<>(), xml, l);
			if (fn != null) s.send("APECOMMACK", fn);
			return;
		}
		String action = StandInXml.text(root, "action");
		int seqnum = (int) StandInStore.toLong(StandInXml.text(root, "seqnum"), 0);
		Map<String, String> p = StandInXml.children(StandInXml.child(root, "params"));
		String file = null;
		Element f = StandInXml.child(root, "file");
		if (f != null) {
			byte[] raw = StandInXml.unb64bytes(f.getTextContent());
			file = "GZip".equals(f.getAttribute("compressed")) ? StandInXml.gunzip(raw) : new String(raw, StandardCharsets.UTF_8);
		}
		if (action.equals("NapapiiriOrderHandler") || action.equals("StatusHandler")) action += "/" + p.get("message");
		synchronized (store) {
			try {
				if (fn == null || store.firstTime(s.carReg, fn, arg(l, 1))) onAction(s, action, seqnum, p);
			} catch (Exception e) {
				StandInServer.log("APECOMM " + s.carReg + " " + action + ": " + e);
			}
		}
		record(s, "APECOMM", action, StandInXml.text(root, "type"), seqnum, fn, p, file, l);
		if (fn != null) s.send("APECOMMACK", fn);
	}

	private void onAction(Session s, String action, int seqnum, Map<String, String> p) throws Exception {
		Map<String, String> o = store.order(v(p, "id", v(p, "orderId", "")));
		switch (action) {
		case "PATSUpdateRequest_Western":
			// The app empties its master tables before every import, so every update carries all rows.
			reply(s, "PATSDataUpdate_Western", seqnum, "", store.masterCsv());
			break;
		case "GetPricelist": {
			String version = StandInXml.parse(store.pricelistXml).getAttribute("version");
			boolean attach = v(p, "myVersion", "").compareTo(version) < 0;
			reply(s, "Pricelist", seqnum, "<attached>" + (attach ? "yes" : "no") + "</attached><version>" + StandInXml.esc(version)
					+ "</version>", attach ? store.pricelistXml : null);
			break;
		}
		case "GetLocations": {
			String version = StandInXml.parse(store.locationsXml).getAttribute("version");
			reply(s, "LocationsDatabase", seqnum, "<version>" + StandInXml.esc(version) + "</version>", store.locationsXml);
			break;
		}
		case "SetStatus": {
			Map<String, String> st = status(s.carReg);
			st.put("client_state", v(p, "state", ""));
			st.put("client_cargobook", v(p, "cargobookId", v(p, "tyonumeroID", "")));
			break;
		}
		case "Cargobook":
			cargobook(v(p, "id", "")).put("state", v(p, "cargobookState", "0"));
			break;
		case "GetReport":
			reply(s, "Report", seqnum, store.reportLines(v(p, "CarReg", s.carReg), v(store.user(s.yid), "full_name", s.yid),
					v(p, "startDate", ""), v(p, "endDate", "")), null);
			break;
		case "MJ_CREATE_CUSTOMER": {
			String name = v(p, "customer_name", "").trim();
			Table c = store.table("customers");
			boolean ok = !name.isEmpty() && c.find("AsiakkaanNimi", name) == null;
			if (ok) addMaster(c, "AsiakasNro", String.valueOf(c.nextId("AsiakasNro", 100)), "AsiakkaanNimi", name, "AsNayttoNimi", name, "Luotto", "0");
			reply(s, action, seqnum, "<creation_result>" + (ok ? "1" : "0") + "</creation_result>", null);
			break;
		}
		case "MJ_CREATE_WORKSITE": {
			String name = v(p, "worksite_name", "").trim(), number = v(p, "worksite_number", "").trim();
			Table w = store.table("worksites");
			// The app lists a customer's worksites where TyomaaNumero = AsiakasNro || TyomaaNumero2.
			if (number.isEmpty()) number = String.valueOf(w.nextId("TyomaaNumero2", 1));
			boolean ok = !name.isEmpty() && store.table("customers").find("AsiakasNro", p.get("customer_id")) != null
					&& number.matches("[1-9][0-9]*") && w.find("TyomaaNumero", p.get("customer_id") + number) == null;
			if (ok) addMaster(w, "TyomaaNumero", p.get("customer_id") + number, "TyomaaNimi", name, "AsiakasNro", p.get("customer_id"), "TyomaaNumero2", number);
			reply(s, action, seqnum, "<creation_result_name>" + (ok ? "1" : "0") + "</creation_result_name>", null);
			break;
		}
		case "Western.OrderDetails": {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, String> e : store.orderDetails(v(p, "order_id", "")).entrySet()) el(sb, e.getKey(), e.getValue());
			reply(s, "Western.OrderDetails", seqnum, sb.toString(), null);
			break;
		}
		case "NapapiiriOrderHandler/new_order_request":
			reply(s, "Western_Orders", seqnum, StandInXml.b64(store.ordersXml(store.newOrders(s.carReg))), null);
			break;
		case "NapapiiriOrderHandler/order_update_request": {
			List<Map<String, String>> l = new ArrayList<>();
			if (o != null) l.add(o);
			reply(s, "Western_Orders", seqnum, StandInXml.b64(store.ordersXml(l)), null);
			break;
		}
		case "NapapiiriOrderHandler/Order_product_insert_request": {
			Map<String, String> pr = product(v(p, "id", ""), v(p, "order_row", ""));
			if (o != null && pr != null) reply(s, "Order_product_insert", seqnum, StandInXml.b64(store.productInsertXml(o, pr)), null);
			break;
		}
		case "NapapiiriOrderHandler/newOrder":
			newOrder(s, seqnum, p);
			break;
		case "NapapiiriOrderHandler/updateStatus":
			if (o == null) break;
			o.put("status", v(p, "status", o.get("status")));
			if ("E".equals(o.get("status"))) o.put("closed", "1");
			if (!v(p, "driverComment", "").isEmpty()) o.put("driver_comment", p.get("driverComment"));
			break;
		case "NapapiiriOrderHandler/updateProductStatus": {
			Map<String, String> pr = product(v(p, "id", ""), v(p, "rowId", ""));
			if (pr != null) pr.put("order_status", v(p, "status", ""));
			break;
		}
		case "NapapiiriOrderHandler/updateOrderInfo":
			if (o == null) break;
			o.put("customer_id", v(p, "customerId", o.get("customer_id")));
			o.put("customer_name", v(store.table("customers").find("AsiakasNro", o.get("customer_id")), "AsiakkaanNimi", o.get("customer_name")));
			o.put("worksite_id", v(p, "worksiteId", o.get("worksite_id")));
			o.put("worksite_nimi", v(store.table("worksites").find("TyomaaNumero", o.get("worksite_id")), "TyomaaNimi", o.get("worksite_nimi")));
			o.put("driver_comment", v(p, "driverComment", ""));
			break;
		case "NapapiiriOrderHandler/updateOrderAmount": {
			Map<String, String> pr = product(v(p, "id", ""), v(p, "rowId", ""));
			if (pr != null) pr.put("order_delivery_amount", StandInStore.fmt(StandInStore.toDouble(pr.get("order_delivery_amount"))
					+ StandInStore.toDouble(p.get("amount"))));
			break;
		}
		case "NapapiiriOrderHandler/saveTravels": {
			Map<String, String> r = new LinkedHashMap<>();
			r.put("_car", s.carReg);
			r.put("xml", StandInXml.unb64(v(p, "travelXml", "")));
			store.sendRows("saveTravels").add(r);
			break;
		}
		case "NapapiiriOrderHandler/addOrderToList":
		case "NapapiiriOrderHandler/moveOrderToAnotherList":
			if (o == null) break;
			o.put("list_id", v(p, "listId", v(p, "newListId", "")));
			o.put("order_in_list", v(p, "orderInList", "0"));
			break;
		case "NapapiiriOrderHandler/order_product_add_existing": {
			List<Map<String, String>> forms = formElements(StandInXml.parse("<f>" + StandInXml.unb64(v(p, "productXml", "")) + "</f>"), "270");
			Map<String, String> pr = forms.isEmpty() ? null : productRow(forms.get(0));
			Map<String, String> po = pr == null ? null : store.order(pr.get("order_id"));
			if (po == null) break;
			if (product(pr.get("order_id"), pr.get("order_row_id")) == null) store.table("order_products").add(pr);
			if (!v(p, "orderStatus", "").isEmpty()) po.put("status", p.get("orderStatus"));
			break;
		}
		case "UpdateTravel": {
			List<Map<String, String>> l = store.table("travels").where("travels_generated_id", v(p, "generated_id", ""));
			for (Map<String, String> t : l) {
				t.put(p.get("column"), v(p, "value", ""));
				if ("travels_vaakakirjat_pats_id".equals(p.get("column"))) t.put("cargobook_id", v(p, "value", ""));
			}
			reply(s, "UpdateTravel", seqnum, "<result>" + !l.isEmpty() + "</result>", null);
			break;
		}
		case "UpdateCargobook": {
			Map<String, String> cb = store.cargobook(v(p, "patsid", ""));
			String[][] map = {{"customer_id", "customer"}, {"worksite_id", "worksite"}, {"worksite_name", "worksiteName"},
					{"mass_id", "laatu"}, {"monttu_id", "monttuId"}, {"driver_comment", "kommentti"}};
			if (cb != null) for (String[] m : map) cb.put(m[0], v(p, m[1], ""));
			reply(s, "UpdateCargobook", seqnum, "<result>" + (cb != null) + "</result>", null);
			break;
		}
		case "FinishCargobook": {
			Map<String, String> cb = store.cargobook(v(p, "patsId", ""));
			if (cb != null) {
				cb.put("closed", "1");
				cb.put("ending", StandInXml.now());
				if (!v(p, "commentDriver", "").isEmpty()) cb.put("driver_comment", p.get("commentDriver"));
			}
			reply(s, "FinishCargobook", seqnum, "<result>" + (cb != null) + "</result>", null);
			break;
		}
		case "FinishOrderList": {
			Map<String, String> ol = store.table("order_lists").find("list_id", v(p, "listId", ""));
			if (ol != null) ol.put("list_finished", "1");
			reply(s, "FinishOrderList", seqnum, "<result>" + (ol != null) + "</result>", null);
			break;
		}
		case "StatusHandler/SetVehicleStatus": {
			Map<String, String> st = status(v(p, "carRegistration", s.carReg));
			st.put("previous_status", v(p, "previousStatus", v(st, "status", "0")));
			st.put("status", v(p, "status", "1"));
			st.put("startDate", v(p, "startDate", ""));
			st.put("endDate", v(p, "endDate", ""));
			st.put("timeStamp", v(p, "timeStamp", StandInXml.now()));
			st.put("comment", v(p, "comment", ""));
			break;
		}
		case "StatusHandler/RequestVehicleStatus":
			reply(s, "NewStatusFromServer", seqnum, StandInXml.b64(statusXml(s.carReg)), null);
			break;
		default: // PATSUpdateAck, SqlMessageResponse, …: recorded only
		}
	}

	/** A new master-data row (other columns empty): the next update carries it. */
	private void addMaster(Table t, String... kv) {
		Map<String, String> r = new LinkedHashMap<>();
		for (String col : t.columns) r.put(col, "");
		for (int i = 0; i + 1 < kv.length; i += 2) r.put(kv[i], kv[i + 1]);
		t.add(r);
	}

	private Map<String, String> product(String orderId, String rowId) {
		for (Map<String, String> pr : store.table("order_products").where("order_id", orderId))
			if (rowId.equals(pr.get("order_row_id"))) return pr;
		return null;
	}

	/** The car's vehicle status row; a car without one is free (1), else the app would keep asking. */
	private Map<String, String> status(String carReg) {
		Table t = store.table("statuses");
		Map<String, String> st = t.find("car_registration", carReg);
		if (st != null) return st;
		st = new LinkedHashMap<>();
		st.put("car_registration", carReg);
		st.put("status", "1");
		st.put("previous_status", "0");
		return t.add(st);
	}

	private String statusXml(String carReg) {
		Map<String, String> st = status(carReg);
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><status>");
		el(sb, "VehicleRegistrationNumber", carReg);
		el(sb, "Status", v(st, "status", "1"));
		el(sb, "PreviousStatus", v(st, "previous_status", "0"));
		return sb.append("</status>").toString();
	}

	/** name → value of the elements of each form of a type in OrderRow/OrderProduct XML. */
	private static List<Map<String, String>> formElements(Element root, String type) {
		List<Map<String, String>> l = new ArrayList<>();
		NodeList forms = root.getElementsByTagName("form");
		for (int i = 0; i < forms.getLength(); i++) {
			Element f = (Element) forms.item(i);
			if (!type.equals(StandInXml.text(f, "type"))) continue;
			Map<String, String> m = new LinkedHashMap<>();
			NodeList els = f.getElementsByTagName("element");
			for (int j = 0; j < els.getLength(); j++)
				m.put(StandInXml.text((Element) els.item(j), "name"), StandInXml.text((Element) els.item(j), "value"));
			l.add(m);
		}
		return l;
	}

	private static Map<String, String> productRow(Map<String, String> f) {
		String[][] map = {{"order_id", "TilausNro"}, {"order_row_id", "RiviNro"}, {"order_type", "Tyyppi"},
				{"order_driving_product", "Ajotuote"}, {"order_product", "TuotteenNro"}, {"order_unit", "Yksikko"},
				{"order_amount", "TilausMaara"}, {"order_delivery_amount", "ToimitusMaara"}, {"order_pile_id", "KasaTunnus"},
				{"order_status", "Status"}, {"order_product_name", "TuotteenNimi"}, {"order_taking_area", "Ottoalue"},
				{"order_receipt", "KuitinNro"}, {"order_unit_price", "HintaYksikko"}, {"order_price_amount", "HintaMaara"},
				{"order_discount", "AlePros"}};
		Map<String, String> r = new LinkedHashMap<>();
		for (String[] m : map) r.put(m[0], v(f, m[1], ""));
		r.put("order_scale_date", StandInXml.now());
		r.put("order_price", String.valueOf(StandInStore.toDouble(v(f, "aHinta", "0"))));
		return r;
	}

	/** newOrder: the order made in the app gets the next server id; its cargobooks and travels follow. */
	private void newOrder(Session s, int seqnum, Map<String, String> p) throws Exception {
		Element root = StandInXml.parse(StandInXml.unb64(v(p, "orderXml", "")));
		List<Map<String, String>> heads = formElements(root, "250");
		if (heads.isEmpty()) return;
		Map<String, String> f = heads.get(0);
		String clientId = v(f, "TilausNro", "");
		Table orders = store.table("orders");
		Map<String, String> o = orders.find("_client_id", clientId);
		if (o == null) {
			o = new LinkedHashMap<>();
			o.put("order_id", String.valueOf(orders.nextId("order_id", 1000)));
			o.put("_client_id", clientId);
			String[][] map = {{"western_id", "Avain"}, {"customer_id", "AsiakasNro"}, {"customer_name", "AsNayttoNimi"},
					{"order_maker", "Tilaaja"}, {"phone_number", "PuhNro"}, {"billing_address", "LaskutusOs1"},
					{"billing_address2", "LaskutusOs2"}, {"delivery_time", "TilattuToimitusAika"}, {"worksite_id", "TyomaaNro"},
					{"worksite_nimi", "TyomaaNimi"}, {"delivery_address", "ToimitusOs1"}, {"delivery_address2", "ToimitusOs2"},
					{"reference_number", "Viite"}, {"driver_number", "AutoilijanNro"}, {"info", "RiviInfo"}, {"note", "Muistilappu"},
					{"pickup_address", "NoutoOsoite"}, {"goods", "Tavara"}};
			for (String[] m : map) o.put(m[0], v(f, m[1], ""));
			o.put("car_reg", s.carReg);
			o.put("status", "A"); // made by the driver: accepted already
			o.put("delivery_lat", "0");
			o.put("delivery_lon", "0");
			o.put("driver_comment", "");
			o.put("list_id", v(p, "listId", ""));
			o.put("order_in_list", v(p, "orderInList", "0"));
			o.put("closed", "0");
			orders.add(o);
			for (Map<String, String> pf : formElements(root, "270")) {
				Map<String, String> pr = productRow(pf);
				pr.put("order_id", o.get("order_id"));
				store.table("order_products").add(pr);
			}
		}
		String dbId = o.get("order_id");
		for (Map<String, String> cb : store.table("cargobooks").where("order_id", clientId)) cb.put("order_id", dbId);
		for (Map<String, String> t : store.table("travels").where("travels_order_number", clientId)) t.put("travels_order_number", dbId);
		reply(s, "newOrder", seqnum, "<clientId>" + StandInXml.esc(clientId) + "</clientId><databaseId>" + dbId + "</databaseId>", null);
	}

	// ---- outgoing ----

	/** APECOMM envelope as ApeCommBlob writes it; fileContent (if any) travels as b64(gzip). */
	private void reply(Session s, String action, int seqnum, String paramsInner, String fileContent) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\" ?><message>");
		el(sb, "action", action);
		el(sb, "type", "R");
		el(sb, "seqnum", String.valueOf(seqnum));
		el(sb, "requestedCompression", "GZip");
		if (fileContent != null)
			sb.append("<file compressed=\"GZip\">").append(StandInXml.b64(StandInXml.gzip(fileContent))).append("</file>");
		sb.append("<params>").append(paramsInner).append("</params></message>");
		s.send("APECOMM", StandInXml.b64(sb.toString()));
	}

	private Session session(String carReg) {
		Session s = sessions.get(carReg);
		if (s == null) throw new IllegalStateException("car " + carReg + " is not logged in");
		return s;
	}

	public boolean isConnected(String carReg) { return sessions.containsKey(carReg); }

	public boolean awaitLogin(String carReg, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!isConnected(carReg) && System.currentTimeMillis() < end) Thread.sleep(50);
		return isConnected(carReg);
	}

	/** Any TMCP message to a logged-in car. */
	public void sendRaw(String carReg, String id, String... params) { session(carReg).send(id, params); }

	/** Any APECOMM message to a logged-in car (paramsInner = the XML inside params); returns its seqnum. */
	public int sendApecomm(String carReg, String action, String paramsInner, String fileContent) throws IOException {
		int n = seq.incrementAndGet();
		reply(session(carReg), action, n, paramsInner, fileContent);
		return n;
	}

	private static String params(String... kv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 1 < kv.length; i += 2) el(sb, kv[i], kv[i + 1]);
		return sb.toString();
	}

	/** Western_Orders with the given stored orders (now assigned to the car), or the car's new orders when none given. */
	public void pushOrders(String carReg, String... orderIds) throws IOException {
		List<Map<String, String>> l = new ArrayList<>();
		synchronized (store) {
			for (String id : orderIds) {
				Map<String, String> o = store.order(id);
				if (o == null) throw new IllegalArgumentException("no order " + id);
				o.put("car_reg", carReg);
				l.add(o);
			}
			if (orderIds.length == 0) l = store.newOrders(carReg);
		}
		sendApecomm(carReg, "Western_Orders", StandInXml.b64(store.ordersXml(l)), null);
	}

	public void pushNewOrderRequest(String carReg) throws IOException { sendApecomm(carReg, "New_Order_request", "", null); }
	public void pushOrderUpdateRequest(String carReg, String orderId) throws IOException { sendApecomm(carReg, "Order_update_request", params("order_id", orderId), null); }

	/** Order_product_insert with a stored order row (add it to table order_products first). */
	public void pushProductInsert(String carReg, String orderId, String orderRowId) throws IOException {
		String xml;
		synchronized (store) {
			Map<String, String> o = store.order(orderId), pr = product(orderId, orderRowId);
			if (o == null || pr == null) throw new IllegalArgumentException("no order row " + orderId + "/" + orderRowId);
			xml = store.productInsertXml(o, pr);
		}
		sendApecomm(carReg, "Order_product_insert", StandInXml.b64(xml), null);
	}

	public void pushProductInsertRequest(String carReg, String orderId, String orderRowId) throws IOException { sendApecomm(carReg, "Order_product_insert_request", params("order_id", orderId, "order_row", orderRowId), null); }

	/** IMsg from dispatch: stored in messages (ack 0) and sent; returns the message id. */
	public String pushMessage(String carReg, String senderUid, String senderName, String text) {
		Session s = session(carReg);
		Map<String, String> m;
		synchronized (store) {
			m = newMessage(carReg, v(store.user(s.yid), "short_id", ""), s.yid, text, senderName, senderUid);
		}
		sendIMsg(s, m);
		return m.get("id");
	}

	private void sendIMsg(Session s, Map<String, String> m) {
		try {
			reply(s, "IMsg", seq.incrementAndGet(), params("id", m.get("id"), "message", m.get("message"),
					"senderUid", m.get("senderIntraId"), "senderName", m.get("nimi"), "timestamp", m.get("timestamp")), null);
		} catch (IOException e) {
			s.close();
		}
	}

	/** TALK: a message without acknowledgement. */
	public void pushTalk(String carReg, String yid, String name, String text) { sendRaw(carReg, "TALK", "1", yid, StandInXml.b64(name + "\n" + text)); }

	/** Sets the car's vehicle status on the server and sends NewStatusFromServer. */
	public void pushStatus(String carReg, int status) throws IOException {
		String xml;
		synchronized (store) {
			Map<String, String> st = status(carReg);
			st.put("previous_status", v(st, "status", "0"));
			st.put("status", String.valueOf(status));
			st.put("timeStamp", StandInXml.now());
			xml = statusXml(carReg);
		}
		sendApecomm(carReg, "NewStatusFromServer", StandInXml.b64(xml), null);
	}

	public void pushNewStatusOnServer(String carReg) throws IOException { sendApecomm(carReg, "newStatusOnServer", "", null); }

	public void pushUpdateWesternId(String carReg, String orderId, String westernId) throws IOException {
		synchronized (store) {
			Map<String, String> o = store.order(orderId);
			if (o != null) o.put("western_id", westernId);
		}
		sendApecomm(carReg, "updateWesternId", params("orderId", orderId, "westernId", westernId), null);
	}

	public void pushOrderListUpdateRequest(String carReg) throws IOException { sendApecomm(carReg, "order_list_update_request", "", null); }
	public void pushMyStatus(String carReg, String aqslot, String locationName) { sendRaw(carReg, "MYSTATUS", StandInXml.b64("<mystatus>" + params("aqslot", aqslot, "locationName", locationName) + "</mystatus>")); }

	/** GETORDERMANUALLY: a TDS order (XML as given). */
	public void pushTdsOrder(String carReg, String xml) { sendRaw(carReg, "GETORDERMANUALLY", StandInXml.b64(xml)); }
	public void pushAppVersionUpdate(String carReg, int versionCode, String description) { sendRaw(carReg, "APP_VERSION_UPDATE", String.valueOf(versionCode), description); }

	/** Legacy LOCATIONS: the locations file as b64(gzip). */
	public void pushLocations(String carReg) throws IOException { sendRaw(carReg, "LOCATIONS", StandInXml.b64(StandInXml.gzip(store.locationsXml))); }

	// ---- remote administration (answers are recorded: SqlMessageResponse / CHCONF_RESULT*) ----

	public void fileGet(String carReg, String path) { sendRaw(carReg, "FILE_GET", path); }
	public int getFile(String carReg, String path) throws IOException { return sendApecomm(carReg, "GetFile", params("path", path), null); }
	public int deleteFile(String carReg, String path) throws IOException { return sendApecomm(carReg, "DeleteFile", params("path", path), null); }
	public int writeFile(String carReg, String path, String data) throws IOException { return sendApecomm(carReg, "WriteFile", params("path", path, "data", data), null); }
	public int chConf(String carReg, String key, String value) throws IOException { return sendApecomm(carReg, "ChConf", "<confItem key=\"" + StandInXml.esc(key) + "\" value=\"" + StandInXml.esc(value) + "\"/>", null); }
	public int getConf(String carReg, String key) throws IOException { return sendApecomm(carReg, "GetConf", params("key", key), null); }
	public void chconfSet(String carReg, String key, String value) { sendRaw(carReg, "CHCONF_SET", StandInXml.b64(key + "=" + value)); }
	public void chconfGet(String carReg) { sendRaw(carReg, "CHCONF_GET"); }
}
