package quararix.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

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
}
