package fi.dallatra.ape;

import android.content.Context;
import android.util.Log;

import fi.dallatra.ape.comm.SSLSocketFactoryEx;

import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust for the TMCP connection: only the server certificate in res/raw/apecomm_ca.pem (PEM, X.509).
 * A deployment puts its own server's certificate there. No client certificate is used.
 */
public class ApeCommCertificates {
	private static final String TAG = "ApeCommCertificates";

	// null = platform trust, used only when the resource cannot be read
	private TrustManager[] trustManagers = null;

	public ApeCommCertificates(Context ctx) {
		try (InputStream in = ctx.getResources().openRawResource(R.raw.apecomm_ca)) {
			Certificate ca = CertificateFactory.getInstance("X.509").generateCertificate(in);
			KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			ks.load(null, null);
			ks.setCertificateEntry("apecomm_ca", ca);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			trustManagers = tmf.getTrustManagers();
		} catch (Exception e) {
			Log.e(TAG, "TMCP CA certificate unreadable, using platform trust", e);
		}
	}

	public SSLSocketFactoryEx getSSLSocketFactory() throws NoSuchAlgorithmException, KeyManagementException {
		return new SSLSocketFactoryEx(null, trustManagers, new SecureRandom());
	}
}
