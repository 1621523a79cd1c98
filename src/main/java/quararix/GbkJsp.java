package quararix;

import java.io.IOException;
import java.util.Enumeration;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import quararix.util.StringUtil;

/**
 * The language bundle page /gbk.jsp: the texts of the language bundle as a JavaScript object for
 * the web client. The page is made once and kept until clearCache().
 */
public class GbkJsp extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static volatile String page;

	public static void clearCache() {
		page = null;
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// Read the field once, so a clearCache() between the check and the write cannot leave this
		// request writing null.
		String text = page;
		if (text == null) {
			ResourceBundle bundle = StringUtil.getLanguageBundle();
			// Every key of the bundle goes in, under its own key, as a string property of the
			// object.
			JSONObject texts = new JSONObject();
			for (Enumeration<String> keys = bundle.getKeys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				texts.put(key, bundle.getString(key));
			}
			text = "var language = " + texts.toString() + ";";
			// Several first requests may each build the page at once; the last one stored is kept.
			page = text;
		}
		response.setContentType("text/javascript;charset=UTF-8");
		response.getWriter().write(text);
	}
}
