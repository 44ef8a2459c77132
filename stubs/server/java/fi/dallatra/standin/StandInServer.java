/*
 * Stand-in for the transport company's TMCP/HTTP server (a plain stand-in for the dispatch server
 * that commands the trucks). Runs TMCP over TLS and the HTTP endpoints on 127.0.0.1 with one
 * in-memory store loaded from stubs/server/data; in-process for tests or on its own via main.
 */
package fi.dallatra.standin;

import java.io.File;

public class StandInServer {
	private static final boolean VERBOSE = Boolean.getBoolean("standin.verbose");

	private final File dir;
	private StandInStore store;
	private StandInTmcp tmcp;
	private StandInHttp http;

	/** Files from the system property standin.dir (default "stubs/server", relative to the working directory). */
	public StandInServer() {
		this(new File(System.getProperty("standin.dir", "stubs/server")));
	}

	/** dir holds tmcp-standin.p12 and data/. */
	public StandInServer(File dir) {
		this.dir = dir;
	}

	static void log(String s) {
		if (VERBOSE) System.out.println("[standin] " + s);
	}

	/** Loads a fresh store and listens; port 0 = any free port. */
	public synchronized StandInServer start(int tmcpPort, int httpPort) throws Exception {
		store = new StandInStore(new File(dir, "data"));
		tmcp = new StandInTmcp(store, new File(dir, "tmcp-standin.p12"), tmcpPort, 60);
		try {
			http = new StandInHttp(store, tmcp, httpPort);
		} catch (Exception e) {
			tmcp.close();
			throw e;
		}
		log("TMCP on 127.0.0.1:" + tmcpPort() + ", HTTP on 127.0.0.1:" + httpPort());
		return this;
	}

	/** Drops the connections and what was recorded, and loads the data files again; the ports stay. */
	public synchronized void reset() throws Exception {
		tmcp.closeSessions();
		tmcp.holdAcks = false;
		store.reset();
	}

	public synchronized void stop() {
		if (http != null) http.close();
		if (tmcp != null) tmcp.close();
		http = null;
		tmcp = null;
	}

	public int tmcpPort() { return tmcp.port(); }

	public int httpPort() { return http.port(); }

	public StandInStore store() { return store; }

	/** Push hooks and remote administration. */
	public StandInTmcp tmcp() { return tmcp; }

	private String[][] clientProperties() {
		String base = "http://127.0.0.1:" + httpPort();
		return new String[][] {{"TMCP_ADDRESS", "127.0.0.1"}, {"TMCP_PORT", String.valueOf(tmcpPort())},
				{"VOLLEY_URL_PREFIX", base + "/ajax/Android/"}, {"APP_API_BASE_PATH", base + "/api"},
				{"LOADER_API_BASE_PATH", base + "/loader"}};
	}

	/** Points the app's BuildConfig at this server (set before BuildConfig is first loaded). */
	public void setClientProperties() {
		for (String[] p : clientProperties()) System.setProperty(p[0], p[1]);
	}

	/** The same settings as JVM options: "-DTMCP_ADDRESS=127.0.0.1 -DTMCP_PORT=… …". */
	public String clientPropertiesArgs() {
		StringBuilder sb = new StringBuilder();
		for (String[] p : clientProperties()) sb.append(sb.length() > 0 ? " " : "").append("-D").append(p[0]).append('=').append(p[1]);
		return sb.toString();
	}

	/** java fi.dallatra.standin.StandInServer [tmcpPort [httpPort]] (default 6666 8080; 0 = any free port). */
	public static void main(String[] args) throws Exception {
		int tmcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 6666;
		int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
		StandInServer s = new StandInServer().start(tmcpPort, httpPort);
		System.out.println("Stand-in transport server running. App settings:");
		System.out.println(s.clientPropertiesArgs());
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		Thread.currentThread().join();
	}
}
