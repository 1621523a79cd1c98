package quararix.framework;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * The framework configuration read from WEB-INF/framework.xml, and the licence of the server.
 * No licence is installed with this build: the licence content is null and the licence maps are
 * empty, so every licence check refuses.
 */
public class FrameworkConfiguration {

	private static final FrameworkConfiguration instance = new FrameworkConfiguration();

	private Document document;

	public static FrameworkConfiguration getInstance() {
		return instance;
	}

	public void load(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		document = factory.newDocumentBuilder().parse(in);
	}

	/**
	 * The data folder: the system property quararix.home, ./work by default.
	 */
	public File getHome() {
		// The folder is created if it is missing. The result of mkdirs is not checked, so a folder
		// that cannot be created is still returned.
		File home = new File(System.getProperty("quararix.home", "./work"));
		home.mkdirs();
		return home;
	}

	/**
	 * Null until load() has run.
	 */
	public Document getDocument() {
		return document;
	}

	/**
	 * The title of the client's dialogs: the text of &lt;defaultDialogTitle&gt;.
	 */
	public String getDefaultDialogTitle() {
		// Only the first such element counts, and a missing element gives null. load() must have
		// run first.
		org.w3c.dom.Node node = document.getElementsByTagName("defaultDialogTitle").item(0);
		return node == null ? null : node.getTextContent();
	}

	public String getLicenseContent() {
		return null;
	}

	public Map<Integer, Object> getLicenseMap() {
		return Collections.emptyMap();
	}

	public Map<String, Integer> getLicenseKeyMap() {
		return Collections.emptyMap();
	}
}
