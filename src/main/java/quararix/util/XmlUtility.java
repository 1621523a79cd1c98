/*
 * Turns XML text into a DOM Document, makes empty Documents, and writes a Document back to text,
 * using the JDK's parser and transformer factories. Each call builds its own factory and builder,
 * so no builder is shared between calls. Any failure is rethrown as a QuararixException with the
 * XML_ERROR code, keeping the original as cause and its message as detail.
 */
package quararix.util;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import quararix.QuararixException;
import quararix.freequery.FreeQueryErrorCode;

/**
 * XML helpers.
 */
public class XmlUtility {

	public static Document parse(String xml) {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.XML_ERROR, e).setDetail(e.getMessage());
		}
	}

	public static Document newDocument() {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.XML_ERROR, e).setDetail(e.getMessage());
		}
	}

	/**
	 * The document as XML text.
	 */
	public static String save(Document doc) {
		try {
			StringWriter out = new StringWriter();
			// With no stylesheet, newTransformer() copies the tree unchanged into the
			// StringWriter, so the text is the document as it stands.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
			return out.toString();
		} catch (Exception e) {
			throw new QuararixException(FreeQueryErrorCode.XML_ERROR, e).setDetail(e.getMessage());
		}
	}
}
