/*
 * Builds one TLS SSLContext in the constructor and fixes, once, the protocol and cipher-suite
 * lists that every socket will use. Each createSocket overload asks the wrapped platform factory
 * for a socket and passes it through setup, which enables those lists before returning it. A
 * caller of any overload therefore gets the same settings.
 */
package fi.dallatra.ape.comm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * SSLSocketFactory over a TLS SSLContext that enables TLSv1.3/TLSv1.2 and, besides the platform's
 * default cipher suites, those of ApeComm's TLS_SELECT_CIPHERSUITES that the platform supports.
 * No hostname verification: trust rests on the TrustManagers given.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {
	// same list as ApeComm.TLS_SELECT_CIPHERSUITES
	private static final String[] SELECT_CIPHERSUITES = { "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_DHE_RSA_WITH_AES_128_CBC_SHA" };
	/**
	 * Order matters because supported keeps it, so TLSv1.3 is listed before TLSv1.2 when the
	 * platform offers both.
	 */
	private static final String[] SELECT_PROTOCOLS = { "TLSv1.3", "TLSv1.2" };

	private final SSLSocketFactory factory;
	private final String[] protocols;
	private final String[] cipherSuites;

	public SSLSocketFactoryEx(KeyManager[] km, TrustManager[] tm, SecureRandom random) throws NoSuchAlgorithmException, KeyManagementException {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(km, tm, random);
		factory = ctx.getSocketFactory();
		// If the platform offers neither protocol, the array is empty and setup leaves the
		// socket's own protocol defaults in place.
		protocols = supported(Arrays.asList(SELECT_PROTOCOLS), ctx.getSupportedSSLParameters().getProtocols());
		// The LinkedHashSet puts the platform defaults first and appends the extra suites after
		// them. An extra suite that is already a default is not added again, so no suite appears
		// twice.
		LinkedHashSet<String> wanted = new LinkedHashSet<String>(Arrays.asList(factory.getDefaultCipherSuites()));
		wanted.addAll(Arrays.asList(SELECT_CIPHERSUITES));
		cipherSuites = supported(wanted, factory.getSupportedCipherSuites());
	}

	private static String[] supported(Iterable<String> wanted, String[] available) {
		List<String> avail = Arrays.asList(available);
		List<String> res = new ArrayList<String>();
		// Filters wanted by what is available while keeping wanted's order: wanted {A, B, C} with
		// available {C, A} yields {A, C}.
		for (String s : wanted) if (avail.contains(s)) res.add(s);
		return res.toArray(new String[0]);
	}

	private Socket setup(Socket s) {
		SSLSocket ss = (SSLSocket) s;
		if (protocols.length > 0) ss.setEnabledProtocols(protocols);
		// Unlike protocols, the cipher list is set on every socket even when it is empty.
		ss.setEnabledCipherSuites(cipherSuites);
		return ss;
	}

	@Override
	public String[] getDefaultCipherSuites() { return cipherSuites.clone(); }

	@Override
	public String[] getSupportedCipherSuites() { return factory.getSupportedCipherSuites(); }

	@Override
	public Socket createSocket() throws IOException {
		return setup(factory.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return setup(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return setup(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return setup(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return setup(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return setup(factory.createSocket(address, port, localAddress, localPort));
	}
}
