package fi.dallatra.ape.afs;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * App file access: XML parsing of received documents and small files in getFilesDir().
 */
public class ApeFS {
	// Input comes from the network: no external entities or DTDs are fetched.
	private static final String[] FEATURES_OFF = {
		"http://xml.org/sax/features/external-general-entities",
		"http://xml.org/sax/features/external-parameter-entities",
		"http://apache.org/xml/features/nonvalidating/load-external-dtd" };

	private final File filesDir;
	private final File logRoot;

	public ApeFS(Context ctx, String rootDir) throws IOException {
		File root = new File(rootDir);
		if (!root.mkdirs() && !root.isDirectory())
			throw new IOException("cannot create " + rootDir);
		filesDir = ctx.getFilesDir();
		logRoot = new File(ctx.getApplicationInfo().dataDir, "ape");
	}

	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);
		for (String f : FEATURES_OFF) {
			try {
				dbf.setFeature(f, false);
			} catch (ParserConfigurationException e) {
				// Android's parser knows none of these and never loads external entities.
			}
		}
		return dbf.newDocumentBuilder();
	}

	public Document readXmlDocument(String xml) throws Exception {
		return newBuilder().parse(new InputSource(new StringReader(xml)));
	}

	public Document readXmlDocument(InputStream in) throws Exception {
		return newBuilder().parse(in);
	}

	/**
	 * Writes name in getFilesDir() (where openFileInput reads it) through a temp file and a rename.
	 */
	public void saveMiscFile(String name, String content) throws IOException {
		File target = new File(filesDir, name);
		File tmp = new File(filesDir, name + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			out.write(content.getBytes("UTF-8"));
			out.getFD().sync();
		} finally {
			out.close();
		}
		if (!tmp.renameTo(target))
			throw new IOException("rename failed: " + target);
	}

	/**
	 * One line per file of the files dir and the log root: path, size, modification time.
	 */
	public String listFiles() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		StringBuilder sb = new StringBuilder();
		for (File dir : new File[] { filesDir, logRoot }) {
			File[] files = dir.listFiles();
			if (files == null) continue;
			for (File f : files)
				sb.append(f.getPath()).append(' ').append(f.length()).append(' ').append(sdf.format(new Date(f.lastModified()))).append('\n');
		}
		return sb.toString();
	}
}
