/*
 * Stand-in for the transport company's TMCP/HTTP server: the one in-memory store behind both
 * channels. Loaded from the data files (master data in the app's Csv2Sql format, the stand-in's own
 * tables in the same block format, pricelist.xml, locations.xml); records everything the app sends
 * and computes the answers. No persistence.
 */
package fi.dallatra.standin;

import static fi.dallatra.standin.StandInXml.el;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInStore {
	/** The master-data tables sent by PATSDataUpdate_Western: those DatabaseHandler.deleteKPNData clears, and the
	 *  KPN forms' name tables. */
	public static final List<String> MASTER_TABLES = Arrays.asList("customers", "montut", "products", "worksites",
			"rape_companies", "waste_products", "waste_stations", "waste_product_types", "rape_product_group_link",
			"rape_product_group", "monttu_alue_link", "monttu_alueet", "kpn_omatAsiakkaat", "kpn_tyonumerot", "western_montut");

	/** JSON keys the app reads as numbers (the rest go out as strings). */
	private static final Set<String> NUMERIC = new HashSet<>(Arrays.asList("western_id", "order_id", "customer_id",
			"delivery_lat", "delivery_lon", "order_row_id", "order_driving_product", "order_product", "order_amount",
			"order_delivery_amount", "order_price_amount", "order_discount", "order_number_napa", "order_number_dallatra",
			"travels_id", "travels_trip_distance", "travels_dropped_mass_f", "travels_tyonumerot_id", "ack"));

	/** A table of string rows; a row's keys starting with '_' are bookkeeping, not columns. */
	public static final class Table {
		public final String name;
		public final List<String> columns = new ArrayList<>();
		public final List<Map<String, String>> rows = new ArrayList<>();

		Table(String name) { this.name = name; }

		public Map<String, String> find(String col, String value) {
			for (Map<String, String> r : rows) if (value != null && value.equals(r.get(col))) return r;
			return null;
		}

		public List<Map<String, String>> where(String col, String value) {
			List<Map<String, String>> l = new ArrayList<>();
			for (Map<String, String> r : rows) if (value != null && value.equals(r.get(col))) l.add(r);
			return l;
		}

		public Map<String, String> add(Map<String, String> row) {
			for (String k : row.keySet()) if (!k.startsWith("_") && !columns.contains(k)) columns.add(k);
			rows.add(row);
			return row;
		}

		public long nextId(String col, long min) {
			long max = min - 1;
			for (Map<String, String> r : rows) max = Math.max(max, toLong(r.get(col), 0));
			return max + 1;
		}
	}

	/** One message from the app, as recorded (answers to pushes included). */
	public static final class ClientMessage {
		public final long time = System.currentTimeMillis();
		public final String carReg;
		/** TMCP command: AUTH, SEND, APECOMM, MTLK, MESSAGE_READ, CHCONF_RESULT, PONG, … */
		public final String command;
		/** APECOMM action ("NapapiiriOrderHandler/newOrder", "StatusHandler/SetVehicleStatus" for the two
		 *  message handlers), SEND root element, AREP/FAIL for AUTH, or null. */
		public final String action;
		public final String type;
		public final int seqnum;
		public final String filename;
		/** APECOMM params / SEND row (children as text). */
		public final Map<String, String> params;
		/** Decoded payload: attached file (SqlMessageResponse), CHCONF_RESULT text, SEND XML, MTLK/BTLK text; or null. */
		public final String file;
		/** The raw TMCP lines. */
		public final String[] args;

		ClientMessage(String carReg, String command, String action, String type, int seqnum, String filename,
				Map<String, String> params, String file, String[] args) {
			this.carReg = carReg; this.command = command; this.action = action; this.type = type; this.seqnum = seqnum;
			this.filename = filename; this.params = params; this.file = file; this.args = args;
		}

		@Override
		public String toString() {
			return carReg + " " + command + (action != null ? " " + action : "") + " " + params;
		}
	}

	private final Map<String, Table> tables = new LinkedHashMap<>();
	/** Every SEND row, keyed by its root element (tm_waypoints, rape_travels, pats_vaakakirjat, …), plus "saveTravels". */
	public final Map<String, List<Map<String, String>>> sendRows = new LinkedHashMap<>();
	public final List<ClientMessage> received = new ArrayList<>();
	/** SEND_EMAIL, sendCargobooksEmail.php and sendWasteFormEmail.php: {kind, to, subject, body, time}. */
	public final List<Map<String, String>> outbox = new ArrayList<>();
	/** Waste transfer documents: the SEND row plus form_id. */
	public final List<Map<String, String>> wasteForms = new ArrayList<>();
	/** Orders posted to /loader/order. */
	public final List<JSONObject> loaderOrders = new ArrayList<>();
	public final Set<String> issuedTokens = new HashSet<>();
	public int tokenTtlSeconds = 3600;
	public int appVersionCode = 1;
	public String pricelistXml;
	public String locationsXml;
	private final Set<String> processed = new HashSet<>();

	private final File dataDir;

	public StandInStore(File dataDir) throws IOException {
		this.dataDir = dataDir;
		load();
	}

	/** Drops all that was recorded and loads the data files again. */
	public synchronized void reset() throws IOException {
		tables.clear();
		sendRows.clear();
		received.clear();
		outbox.clear();
		wasteForms.clear();
		loaderOrders.clear();
		issuedTokens.clear();
		processed.clear();
		tokenTtlSeconds = 3600;
		appVersionCode = 1;
		load();
	}

	private void load() throws IOException {
		loadBlocks(new File(dataDir, "masterdata.csv"));
		loadBlocks(new File(dataDir, "store.csv"));
		pricelistXml = Files.readString(new File(dataDir, "pricelist.xml").toPath(), StandardCharsets.UTF_8);
		locationsXml = Files.readString(new File(dataDir, "locations.xml").toPath(), StandardCharsets.UTF_8);
	}

	private void loadBlocks(File f) throws IOException {
		Table cur = null;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("BEG_CSV_TABLE:")) {
				cur = table(line.substring(14).trim());
				cur.columns.clear();
			} else if (line.startsWith("END_CSV_TABLE:")) {
				cur = null;
			} else if (cur != null && cur.columns.isEmpty()) {
				cur.columns.addAll(Arrays.asList(line.split(";", -1)));
			} else if (cur != null) {
				String[] v = line.split(";", -1);
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 0; i < cur.columns.size(); i++)
					row.put(cur.columns.get(i), i < v.length ? v[i].replace("&#59;", ";").replace("&amp;", "&") : "");
				cur.rows.add(row);
			}
		}
	}

	/** A table by name: the 15 master tables, users, cars, statuses, orders, order_products, order_lists,
	 *  messages, cargobooks, travels. */
	public synchronized Table table(String name) {
		return tables.computeIfAbsent(name, Table::new);
	}

	public synchronized List<Map<String, String>> sendRows(String root) {
		return sendRows.computeIfAbsent(root, k -> new ArrayList<>());
	}

	synchronized void record(ClientMessage m) {
		received.add(m);
		notifyAll();
	}

	/** Recorded messages whose command or action equals name. */
	public synchronized List<ClientMessage> received(String name) {
		List<ClientMessage> l = new ArrayList<>();
		for (ClientMessage m : received) if (name.equals(m.command) || name.equals(m.action)) l.add(m);
		return l;
	}

	/** Waits for a recorded message (already recorded ones count) that matches; null on timeout. */
	public synchronized ClientMessage await(Predicate<ClientMessage> p, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		int seen = 0;
		while (true) {
			for (; seen < received.size(); seen++) if (p.test(received.get(seen))) return received.get(seen);
			long left = end - System.currentTimeMillis();
			if (left <= 0) return null;
			wait(left);
		}
	}

	public ClientMessage await(String commandOrAction, long timeoutMs) throws InterruptedException {
		return await(m -> commandOrAction.equals(m.command) || commandOrAction.equals(m.action), timeoutMs);
	}

	/** True the first time a reliable-queue file (name + content) is seen; a resend is only acked again. */
	synchronized boolean firstTime(String carReg, String filename, String payload) {
		return processed.add(carReg + "/" + filename + "/" + payload.hashCode());
	}

	// ---- look-ups ----

	public synchronized Map<String, String> user(String yid) { return table("users").find("yid", yid); }

	public synchronized Map<String, String> car(String carReg) { return table("cars").find("car_reg", carReg); }

	public synchronized Map<String, String> order(String orderId) { return table("orders").find("order_id", orderId); }

	public synchronized Map<String, String> cargobook(String id) { return table("cargobooks").find("cargobook_id", id); }

	static long toLong(String s, long def) {
		try { return Long.parseLong(s.trim()); } catch (Exception e) { return def; }
	}

	static double toDouble(String s) {
		try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
	}

	static String v(Map<String, String> row, String key, String def) {
		String s = row == null ? null : row.get(key);
		return s == null || s.isEmpty() ? def : s;
	}

	static String fmt(double d) {
		return String.format(Locale.ROOT, "%.2f", d);
	}

	static boolean undelivered(Map<String, String> o) {
		String st = o.get("status");
		return !"1".equals(o.get("closed")) && !"E".equals(st) && !"Z".equals(st);
	}

	// ---- PATSDataUpdate_Western ----

	/** Csv2Sql blocks of all rows of the master tables. */
	public synchronized String masterCsv() {
		StringBuilder sb = new StringBuilder();
		for (String t : MASTER_TABLES) {
			Table tb = table(t);
			sb.append("BEG_CSV_TABLE:").append(t).append('\n').append(String.join(";", tb.columns)).append('\n');
			for (Map<String, String> r : tb.rows) {
				List<String> f = new ArrayList<>();
				for (String c : tb.columns)
					f.add(v(r, c, "").replace(";", "\0").replace("&", "&amp").replace("\0", "&#59").replace('\n', ' ').replace('\r', ' '));
				sb.append(String.join(";", f)).append('\n');
			}
			sb.append("END_CSV_TABLE:\n");
		}
		return sb.toString();
	}

	// ---- orders as OrderManager.createFromXML / ProductInsert.createFromXML read them ----

	public synchronized String ordersXml(List<Map<String, String>> orders) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><orders>");
		for (Map<String, String> o : orders) {
			sb.append("<order><orderDetails>");
			el(sb, "orderKey", v(o, "western_id", ""));
			el(sb, "rowOrderId", o.get("order_id"));
			el(sb, "rowCustomer", v(o, "customer_id", "0"));
			el(sb, "rowCustomerName", v(o, "customer_name", ""));
			el(sb, "rowOrderer", v(o, "order_maker", ""));
			el(sb, "phone_number", v(o, "phone_number", ""));
			el(sb, "rowBillingAddress", v(o, "billing_address", ""));
			el(sb, "rowBillingAddress2", v(o, "billing_address2", ""));
			el(sb, "rowStatus", v(o, "status", "N"));
			el(sb, "rowDeliveryTime", v(o, "delivery_time", StandInXml.now()));
			el(sb, "rowWorksiteId", v(o, "worksite_id", "0"));
			el(sb, "rowWorkSiteName", v(o, "worksite_nimi", ""));
			el(sb, "rowDeliveryAddress", v(o, "delivery_address", ""));
			el(sb, "rowDeliveryAddress2", v(o, "delivery_address2", ""));
			el(sb, "rowDeliveryLat", v(o, "delivery_lat", "0"));
			el(sb, "rowDeliveryLon", v(o, "delivery_lon", "0"));
			el(sb, "rowReferenceNumber", v(o, "reference_number", ""));
			el(sb, "rowInfo", v(o, "info", ""));
			el(sb, "rowNote", v(o, "note", ""));
			el(sb, "rowPickUpAddress", v(o, "pickup_address", ""));
			el(sb, "rowGoods", v(o, "goods", ""));
			sb.append("</orderDetails>");
			for (Map<String, String> p : table("order_products").where("order_id", o.get("order_id"))) productXml(sb, o, p);
			sb.append("</order>");
		}
		return sb.append("</orders>").toString();
	}

	public synchronized String productInsertXml(Map<String, String> order, Map<String, String> product) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><orders>");
		productXml(sb, order, product);
		return sb.append("</orders>").toString();
	}

	private void productXml(StringBuilder sb, Map<String, String> o, Map<String, String> p) {
		sb.append("<orderRow>");
		el(sb, "orderId", p.get("order_id"));
		el(sb, "westernId", v(o, "western_id", ""));
		el(sb, "OrderRowID", v(p, "order_row_id", "1"));
		el(sb, "ordertype", v(p, "order_type", "K"));
		el(sb, "orderProduct", v(p, "order_product", "0"));
		el(sb, "orderDrivingProduct", v(p, "order_driving_product", "0"));
		el(sb, "orderUnit", v(p, "order_unit", ""));
		el(sb, "orderAmount", v(p, "order_amount", "0"));
		el(sb, "orderDeliveryAmount", v(p, "order_delivery_amount", "0"));
		el(sb, "orderPileId", v(p, "order_pile_id", ""));
		el(sb, "orderStatus", v(p, "order_status", "N"));
		el(sb, "orderProductName", v(p, "order_product_name", ""));
		el(sb, "orderTakingArea", v(p, "order_taking_area", ""));
		el(sb, "orderReceipt", v(p, "order_receipt", ""));
		el(sb, "orderScaleDate", v(p, "order_scale_date", StandInXml.now()));
		el(sb, "orderPrice", v(p, "order_price", "0"));
		el(sb, "orderPriceAmount", v(p, "order_price_amount", "0"));
		el(sb, "orderUnitPrice", v(p, "order_unit_price", ""));
		sb.append("</orderRow>");
	}

	/** The car's orders that are neither ended, declined nor closed. */
	public synchronized List<Map<String, String>> undeliveredOrders(String carReg) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> o : table("orders").where("car_reg", carReg)) if (undelivered(o)) l.add(o);
		return l;
	}

	/** Undelivered orders the car has not accepted yet (status N or W). */
	public synchronized List<Map<String, String>> newOrders(String carReg) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> o : undeliveredOrders(carReg)) {
			String st = v(o, "status", "N");
			if (st.equals("N") || st.equals("W")) l.add(o);
		}
		return l;
	}

	// ---- JSON for the *.php endpoints ----

	private static JSONObject json(Map<String, String> row) throws JSONException {
		JSONObject j = new JSONObject();
		for (Map.Entry<String, String> e : row.entrySet()) {
			String k = e.getKey(), s = e.getValue();
			if (s == null) j.put(k, JSONObject.NULL);
			else if (NUMERIC.contains(k)) j.put(k, s.matches("-?\\d+") ? (Object) Long.parseLong(s) : (Object) toDouble(s));
			else j.put(k, s);
		}
		return j;
	}

	private static Map<String, String> pick(Map<String, String> row, String... keys) {
		Map<String, String> r = new LinkedHashMap<>();
		for (String k : keys) r.put(k, v(row, k, NUMERIC.contains(k) ? "0" : ""));
		return r;
	}

	/** An order with its products as getClosedOrders_v70.php / getUndeliveredOrders.php send it. */
	public synchronized JSONObject orderJson(Map<String, String> o) throws JSONException {
		Map<String, String> r = pick(o, "western_id", "order_id", "customer_id", "customer_name", "order_maker",
				"phone_number", "billing_address", "billing_address2", "status", "delivery_time", "worksite_id",
				"worksite_nimi", "delivery_address", "delivery_address2", "delivery_lat", "delivery_lon",
				"reference_number", "driver_number", "info", "note", "pickup_address", "driver_comment");
		String key = v(o, "western_id", null);
		r.put("order_key", key);
		r.put("customers_name", r.get("customer_name"));
		JSONObject j = json(r);
		JSONArray products = new JSONArray();
		for (Map<String, String> p : table("order_products").where("order_id", o.get("order_id"))) {
			Map<String, String> q = pick(p, "order_id", "order_row_id", "order_type", "order_driving_product", "order_product",
					"order_unit", "order_amount", "order_delivery_amount", "order_pile_id", "order_status",
					"order_product_name", "order_taking_area", "order_receipt", "order_unit_price", "order_price_amount",
					"order_discount");
			q.put("order_key", key);
			String scale = v(p, "order_scale_date", v(o, "delivery_time", StandInXml.now()));
			q.put("order_scale_date", scale.length() >= 10 ? scale.substring(0, 10) : scale);
			q.put("order_start_time", v(o, "delivery_time", StandInXml.now()));
			q.put("order_end_time", v(o, "delivery_time", StandInXml.now()));
			products.put(json(q));
		}
		j.put("products", products);
		return j;
	}

	/** A cargobook joined with its order (or its worksite/customer master rows) as getClosedCargobooks.php sends it. */
	public synchronized JSONObject cargobookJson(Map<String, String> cb) throws JSONException {
		Map<String, String> o = order(cb.get("order_id"));
		Map<String, String> ws = table("worksites").find("TyomaaNumero", cb.get("worksite_id"));
		Map<String, String> cust = table("customers").find("AsiakasNro", v(cb, "customer_id", v(ws, "AsiakasNro", "")));
		Map<String, String> r = new LinkedHashMap<>();
		r.put("cargobook_id", cb.get("cargobook_id"));
		r.put("beginning", v(cb, "beginning", StandInXml.now()));
		r.put("ending", v(cb, "ending", r.get("beginning")));
		r.put("order_number_napa", v(o, "western_id", "0"));
		r.put("order_number_dallatra", v(cb, "order_id", "0").matches("\\d+") ? cb.get("order_id") : "0");
		r.put("customer_name", v(o, "customer_name", v(cust, "AsiakkaanNimi", null)));
		r.put("order_maker", v(o, "order_maker", ""));
		r.put("worksite_name", v(cb, "worksite_name", v(o, "worksite_nimi", v(ws, "TyomaaNimi", ""))));
		r.put("driver_comment", v(cb, "driver_comment", ""));
		r.put("reference_number", v(o, "reference_number", ""));
		r.put("delivery_address", v(o, "delivery_address", v(ws, "ToimitusOs1", "")));
		r.put("delivery_address2", v(o, "delivery_address2", v(ws, "ToimitusOs2", "")));
		return json(r);
	}

	/** One getClosedCargobookTravels.php row: the stored rape_travels row plus product and pile names. */
	public synchronized JSONObject travelJson(Map<String, String> t) throws JSONException {
		Map<String, String> r = pick(t, "travels_id", "travels_generated_id", "travels_start_time", "travels_stop_time",
				"travels_trip_time", "travels_trip_distance", "travels_dropped_mass_f", "travels_dropped_mass_unit_f",
				"travels_mass_type", "travels_monttu_id", "travels_driver_input_km", "travels_tyonumerot_id");
		r.put("travels_trip_time", v(t, "travels_trip_time", "0"));
		r.put("product_name", v(table("products").find("TuotteenNro", r.get("travels_dropped_mass_unit_f")), "TuotteenNimi", ""));
		r.put("MonttuNimi", v(table("montut").find("KasaTunnus", r.get("travels_monttu_id")), "KasaNimi", "-"));
		r.put("travelComment", v(t, "travels_comment", ""));
		return json(r);
	}

	/** Travels of a cargobook in time order, one trip's rows adjacent. */
	public synchronized List<Map<String, String>> travelsOf(String cargobookId) {
		List<Map<String, String>> l = table("travels").where("cargobook_id", cargobookId);
		l.sort((a, b) -> {
			int c = v(a, "travels_start_time", "").compareTo(v(b, "travels_start_time", ""));
			return c != 0 ? c : v(a, "travels_generated_id", "").compareTo(v(b, "travels_generated_id", ""));
		});
		return l;
	}

	private List<Map<String, String>> travelsOfOrder(Map<String, String> o) {
		Set<String> cbs = new HashSet<>();
		for (Map<String, String> cb : table("cargobooks").where("order_id", o.get("order_id"))) cbs.add(cb.get("cargobook_id"));
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> t : table("travels").rows) {
			String on = v(t, "travels_order_number", "-");
			if (cbs.contains(t.get("cargobook_id")) || on.equals(o.get("order_id")) || on.equals(v(o, "western_id", "?"))) l.add(t);
		}
		return l;
	}

	/** Closed cargobooks of a car, newest first. */
	public synchronized List<Map<String, String>> closedCargobooks(String carReg) {
		List<Map<String, String>> l = new ArrayList<>();
		for (Map<String, String> cb : table("cargobooks").where("car_reg", carReg)) if ("1".equals(cb.get("closed"))) l.add(cb);
		l.sort((a, b) -> v(b, "ending", "").compareTo(v(a, "ending", "")));
		return l;
	}

	// ---- computed answers ----

	/** Western.OrderDetails: ordered from the order rows, delivered from the travels, on road = rows loaded (L). */
	public synchronized Map<String, String> orderDetails(String orderId) {
		Map<String, String> o = order(orderId);
		double ordered = 0, onroad = 0, delivered = 0;
		if (o != null) {
			for (Map<String, String> p : table("order_products").where("order_id", orderId)) {
				ordered += toDouble(p.get("order_amount"));
				if ("L".equals(p.get("order_status"))) onroad += toDouble(p.get("order_amount"));
			}
			for (Map<String, String> t : travelsOfOrder(o)) delivered += toDouble(t.get("travels_dropped_mass_f"));
		}
		Map<String, String> r = new LinkedHashMap<>();
		r.put("order_id", orderId);
		r.put("mass_ordered", fmt(ordered));
		r.put("mass_onroad", fmt(onroad));
		r.put("mass_delivered", fmt(delivered));
		r.put("mass_left", fmt(Math.max(0, ordered - delivered)));
		return r;
	}

	/** GetReport (Driver): the car's travels between the dates, per cargobook, as MTP40 Line/L/R elements. */
	public synchronized String reportLines(String carReg, String driverName, String startDate, String endDate) {
		Map<String, String> car = car(carReg);
		TreeMap<String, List<Map<String, String>>> byCb = new TreeMap<>();
		for (Map<String, String> t : table("travels").rows) {
			Map<String, String> cb = cargobook(t.get("cargobook_id"));
			boolean mine = carReg.equals(v(cb, "car_reg", "")) || (car != null && car.get("car_id").equals(t.get("travels_car_id")));
			String start = v(t, "travels_start_time", "");
			String day = start.length() >= 10 ? start.substring(0, 10) : "";
			if (mine && day.compareTo(startDate) >= 0 && day.compareTo(endDate) <= 0)
				byCb.computeIfAbsent(v(t, "cargobook_id", "-"), k -> new ArrayList<>()).add(t);
		}
		StringBuilder sb = new StringBuilder();
		line(sb, "AJOPÄIVÄKIRJA", null);
		line(sb, driverName, null);
		line(sb, "Auto", carReg);
		line(sb, "Aikaväli", startDate + " - " + endDate);
		int trips = 0;
		double km = 0;
		Map<String, Double> totals = new TreeMap<>();
		for (Map.Entry<String, List<Map<String, String>>> e : byCb.entrySet()) {
			Map<String, String> cb = cargobook(e.getKey());
			Map<String, String> o = order(v(cb, "order_id", ""));
			line(sb, v(o, "customer_name", e.getKey()), v(cb, "worksite_name", v(o, "worksite_nimi", "")));
			Set<String> cbTrips = new HashSet<>();
			Map<String, Double> amounts = new TreeMap<>();
			for (Map<String, String> t : e.getValue()) {
				if (cbTrips.add(v(t, "travels_generated_id", t.get("travels_id")))) km += toDouble(t.get("travels_trip_distance")) / 1000;
				amounts.merge(v(t, "travels_mass_type", "-"), toDouble(t.get("travels_dropped_mass_f")), Double::sum);
			}
			trips += cbTrips.size();
			line(sb, "Kuormia", String.valueOf(cbTrips.size()));
			for (Map.Entry<String, Double> a : amounts.entrySet()) {
				line(sb, "Määrä " + a.getKey(), fmt(a.getValue()));
				totals.merge(a.getKey(), a.getValue(), Double::sum);
			}
		}
		line(sb, "Kuormia yhteensä", String.valueOf(trips));
		line(sb, "Km yhteensä", String.format(Locale.ROOT, "%.1f", km));
		for (Map.Entry<String, Double> a : totals.entrySet()) line(sb, "Yhteensä " + a.getKey(), fmt(a.getValue()));
		return sb.toString();
	}

	private static void line(StringBuilder sb, String l, String r) {
		sb.append("<Line>");
		el(sb, "L", l);
		if (r != null) el(sb, "R", r);
		sb.append("</Line>");
	}
}
