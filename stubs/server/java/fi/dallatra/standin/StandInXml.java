/*
 * Stand-in for the transport company's TMCP/HTTP server: XML, Base64 and gzip helpers shared by the
 * stand-in's TMCP and HTTP parts. Not part of the app.
 */
package fi.dallatra.standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

final class StandInXml {
	private StandInXml() {}

	static final String DATETIME = "yyyy-MM-dd HH:mm:ss";

	static String now() {
		return new SimpleDateFormat(DATETIME).format(new Date());
	}

	static Date parseDate(String s) {
		try {
			return new SimpleDateFormat(DATETIME).parse(s);
		} catch (Exception e) {
			try { return new SimpleDateFormat("yyyy-MM-dd").parse(s); } catch (Exception e2) { return null; }
		}
	}

	/**
	 * The app writes many values into XML unescaped: a bare '&' is mended before parsing. Parsing
	 * from a String ignores the declared encoding (the app claims ISO-8859-x but sends UTF-8).
	 */
	static Element parse(String xml) throws Exception {
		String s = xml.trim();
		s = s.replaceAll("&(?![A-Za-z]+;|#[0-9]+;|#x[0-9A-Fa-f]+;)", "&amp;");
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(s))).getDocumentElement();
	}

	/** Trimmed text of the first descendant named tag, "" when there is none. */
	static String text(Element parent, String tag) {
		if (parent == null) return "";
		NodeList nl = parent.getElementsByTagName(tag);
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}

	static Element child(Element parent, String tag) {
		NodeList nl = parent.getElementsByTagName(tag);
		return nl.getLength() == 0 ? null : (Element) nl.item(0);
	}

	/** Direct child elements as name → trimmed text, in document order. */
	static Map<String, String> children(Element e) {
		Map<String, String> m = new LinkedHashMap<>();
		if (e == null) return m;
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) m.put(n.getNodeName(), n.getTextContent().trim());
		}
		return m;
	}

	static String esc(String s) {
		if (s == null) return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void el(StringBuilder sb, String name, String value) {
		sb.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	static String b64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	static String b64(String s) {
		return b64(s.getBytes(StandardCharsets.UTF_8));
	}

	static byte[] unb64bytes(String s) {
		return Base64.getMimeDecoder().decode(s.trim());
	}

	static String unb64(String s) {
		return new String(unb64bytes(s), StandardCharsets.UTF_8);
	}

	static byte[] gzip(String s) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
			gz.write(s.getBytes(StandardCharsets.UTF_8));
		}
		return bos.toByteArray();
	}

	static String gunzip(byte[] b) throws IOException {
		try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(b))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static String inflate(byte[] b) throws IOException {
		try (InflaterInputStream in = new InflaterInputStream(new ByteArrayInputStream(b))) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
