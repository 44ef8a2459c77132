/*
 * Stand-in for the transport company's TMCP/HTTP server: the HTTP side. The nine *.php endpoints
 * under /ajax/Android/ (POST form field json=…, JSON array replies) and the REST token/order API
 * (POST /api/token, POST /loader/order), all answered from the StandInStore.
 */
package fi.dallatra.standin;

import static fi.dallatra.standin.StandInStore.v;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StandInHttp {
	private final StandInStore store;
	private final StandInTmcp tmcp;
	private final HttpServer server;
	private final ExecutorService pool;

	StandInHttp(StandInStore store, StandInTmcp tmcp, int port) throws IOException {
		this.store = store;
		this.tmcp = tmcp;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ajax/Android/", ex -> serve(ex, this::php));
		server.createContext("/api/token", ex -> serve(ex, this::token));
		server.createContext("/loader/order", ex -> serve(ex, this::loaderOrder));
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "standin-http");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(pool);
		server.start();
	}

	int port() { return server.getAddress().getPort(); }

	void close() {
		server.stop(0);
		pool.shutdownNow();
	}

	interface Handler {
		/** Returns {status, body}. */
		Object[] handle(HttpExchange ex, String body) throws Exception;
	}

	private void serve(HttpExchange ex, Handler h) throws IOException {
		Object[] r;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			r = "POST".equals(ex.getRequestMethod()) ? h.handle(ex, body) : new Object[] {405, "[]"};
		} catch (Exception e) {
			StandInServer.log("HTTP " + ex.getRequestURI() + ": " + e);
			r = new Object[] {500, "{\"error\":\"" + e.getClass().getSimpleName() + "\"}"};
		}
		byte[] b = r[1].toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders((Integer) r[0], b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	/** The form field json (Volley posts json=<urlencoded JSON>); a bare JSON body is taken as is. */
	private static JSONObject jsonArg(String body) throws JSONException {
		String s = body.trim();
		if (!s.startsWith("{")) {
			s = "{}";
			for (String kv : body.split("&")) {
				int i = kv.indexOf('=');
				if (i > 0 && URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8).equals("json"))
					s = URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
			}
		}
		return new JSONObject(s);
	}

	private Object[] php(HttpExchange ex, String body) throws Exception {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		JSONObject a = jsonArg(body);
		JSONArray out = new JSONArray();
		synchronized (store) {
			switch (name) {
			case "getVersion.php":
				out.put(new JSONObject().put("channel", a.optString("channel")).put("version", store.appVersionCode));
				break;
			case "getClosedCargobooks.php":
				for (Map<String, String> cb : store.closedCargobooks(a.optString("carReg"))) out.put(store.cargobookJson(cb));
				break;
			case "getClosedCargobookTravels.php":
				for (Map<String, String> t : store.travelsOf(a.optString("cargobookId"))) out.put(store.travelJson(t));
				break;
			case "getClosedOrders_v70.php": {
				String filter = a.optString("filter").toLowerCase();
				for (Map<String, String> o : store.table("orders").where("car_reg", carReg(a.optString("carId")))) {
					String text = (v(o, "customer_name", "") + " " + v(o, "worksite_nimi", "") + " " + v(o, "delivery_address", "")).toLowerCase();
					if ("E".equals(o.get("status")) && text.contains(filter)) out.put(store.orderJson(o));
				}
				break;
			}
			case "sendCargobooksEmail.php": {
				String from = a.optString("date"), to = a.optString("endDate");
				StringBuilder text = new StringBuilder();
				int n = 0;
				for (Map<String, String> cb : store.closedCargobooks(a.optString("carReg"))) {
					String day = v(cb, "ending", "").length() >= 10 ? cb.get("ending").substring(0, 10) : "";
					if (day.compareTo(from) < 0 || day.compareTo(to) > 0) continue;
					JSONObject j = store.cargobookJson(cb);
					text.append(j.optString("cargobook_id")).append(' ').append(j.optString("ending")).append(' ')
							.append(j.optString("customer_name")).append(" / ").append(j.optString("worksite_name")).append('\n');
					n++;
				}
				if (n > 0) tmcp.outbox("cargobooks", a.optString("email"), "Kuormakirjat " + a.optString("carReg") + " " + from + " - " + to, text.toString());
				out.put(new JSONObject().put("count", n));
				break;
			}
			case "sendWasteFormEmail.php": {
				Map<String, String> form = null;
				for (Map<String, String> w : store.wasteForms) if (w.get("form_id").equals(a.optString("formId"))) form = w;
				if (form != null) tmcp.outbox("waste_form", v(form, "receiver_name", ""), "Siirtoasiakirja " + form.get("form_id"), form.toString());
				out.put(new JSONObject().put("reply", form != null ? "OK" : "Tuntematon lomake"));
				break;
			}
			case "getUndeliveredOrders.php": {
				String car = a.has("carReg") ? a.optString("carReg") : carReg(a.optString("carId"));
				for (Map<String, String> o : store.undeliveredOrders(car)) out.put(store.orderJson(o));
				if (tmcp.isConnected(car) && !store.newOrders(car).isEmpty()) tmcp.pushOrders(car);
				break;
			}
			case "deleteTravelRow.php": {
				List<Map<String, String>> rows = store.table("travels").rows;
				boolean ok = false;
				for (Iterator<Map<String, String>> it = rows.iterator(); it.hasNext() && !ok; ) {
					Map<String, String> t = it.next();
					boolean amount = a.optString("amount").isEmpty() || Math.abs(StandInStore.toDouble(t.get("travels_dropped_mass_f"))
							- StandInStore.toDouble(a.optString("amount"))) < 0.001;
					if (a.optString("patsId").equals(t.get("cargobook_id")) && a.optString("generatedId").equals(t.get("travels_generated_id")) && amount) {
						it.remove();
						ok = true;
					}
				}
				out.put(new JSONObject().put("success", ok));
				break;
			}
			case "getMessages.php": {
				// Newest first: the app creates them last to first, each on top of the list.
				List<Map<String, String>> messages = new ArrayList<>(store.table("messages").rows);
				messages.sort((x, y) -> v(y, "timestamp", "").compareTo(v(x, "timestamp", "")));
				for (Map<String, String> m : messages) {
					boolean mine = a.optString("carId").equals(m.get("car_id")) || a.optString("driverId").equals(m.get("driver_id"));
					if (!mine || v(m, "car_id", "").isEmpty() && v(m, "driver_id", "").isEmpty()) continue;
					out.put(new JSONObject().put("id", m.get("id")).put("message", m.get("message")).put("nimi", m.get("nimi"))
							.put("timestamp", m.get("timestamp")).put("senderIntraId", m.get("senderIntraId"))
							.put("ack", (int) StandInStore.toLong(m.get("ack"), 0)));
				}
				break;
			}
			default:
				return new Object[] {404, "[]"};
			}
		}
		return new Object[] {200, out.toString()};
	}

	private String carReg(String carId) {
		return v(store.table("cars").find("car_id", carId), "car_reg", "");
	}

	// ---- REST ----

	private static String b64url(String s) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** Unsigned JWT (alg none). */
	private static String jwt(JSONObject payload) {
		return b64url("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + b64url(payload.toString()) + ".";
	}

	/** POST /api/token {yid, carReg} (keys matched case-insensitively: yid/userId, carReg/car_reg) → {jwt, firebase}. */
	private Object[] token(HttpExchange ex, String body) throws Exception {
		JSONObject a = jsonArg(body);
		String yid = "", carReg = "";
		for (Iterator<String> it = a.keys(); it.hasNext(); ) {
			String k = it.next(), lk = k.toLowerCase().replace("_", "");
			if (lk.equals("yid") || lk.equals("userid")) yid = a.optString(k);
			if (lk.equals("carreg") || lk.equals("carregnumber")) carReg = a.optString(k);
		}
		Map<String, String> u = store.user(yid);
		if (u == null || !u.get("car_reg").equalsIgnoreCase(carReg)) return new Object[] {401, "{\"error\":\"unknown driver or car\"}"};
		long exp = System.currentTimeMillis() / 1000 + store.tokenTtlSeconds;
		String token = jwt(new JSONObject().put("sub", yid).put("carReg", u.get("car_reg")).put("exp", exp));
		String firebase = jwt(new JSONObject().put("uid", yid).put("exp", exp));
		synchronized (store) { store.issuedTokens.add(token); }
		return new Object[] {200, new JSONObject().put("jwt", token).put("firebase", firebase).toString()};
	}

	/** POST /loader/order with Authorization: Bearer <jwt from /api/token, not expired> → the stored order. */
	private Object[] loaderOrder(HttpExchange ex, String body) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
		boolean valid;
		synchronized (store) { valid = store.issuedTokens.contains(token); }
		if (valid) {
			String payload = new String(Base64.getUrlDecoder().decode(token.split("\\.")[1]), StandardCharsets.UTF_8);
			valid = new JSONObject(payload).optLong("exp") > System.currentTimeMillis() / 1000;
		}
		if (!valid) return new Object[] {401, "{\"error\":\"missing or expired token\"}"};
		JSONObject order = new JSONObject(body);
		synchronized (store) {
			if (order.optInt("orderId", 0) == 0) order.put("orderId", store.loaderOrders.size() + 1);
			store.loaderOrders.add(order);
		}
		return new Object[] {200, order.toString()};
	}
}
