/*
 * The single shared instance stores the intercept items in the module's system configuration
 * service and reads them back from it. before reloads and re-parses the setting on every call, so
 * a saved change applies to the next query it checks.
 */
package quararix.freequery.intercept;

import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import quararix.config.ISystemConfigService;
import quararix.oltp.FreeQueryModule;

/**
 * The query-intercept settings, kept as a JSON list in the system setting DETECT_SETTINGS.
 */
public class Detect {

	private static final String KEY = "DETECT_SETTINGS";

	private static final Detect instance = new Detect();

	public static Detect getInstance() {
		return instance;
	}

	public List<DetectItem> loadSettings() {
		List<DetectItem> items = new ArrayList<DetectItem>();
		// An absent setting gives an empty list, so before then lets every query run.
		String json = FreeQueryModule.getInstance().getSystemConfigService().getLongValue(KEY);
		if (json != null) {
			JSONArray array = JSONArray.fromString(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				DetectItem item = new DetectItem();
				// A missing dsName becomes null, which never matches, and a missing enabled
				// becomes false.
				item.setDsName(o.optString("dsName", null));
				item.setEnabled(o.optBoolean("enabled"));
				items.add(item);
			}
		}
		return items;
	}

	public void saveSettings(List<DetectItem> items) {
		JSONArray array = new JSONArray();
		for (DetectItem item : items) {
			JSONObject o = new JSONObject();
			o.put("dsName", item.getDsName());
			o.put("enabled", item.isEnabled());
			array.put(o);
		}
		ISystemConfigService configs = FreeQueryModule.getInstance().getSystemConfigService();
		// Creates the setting on the first save and updates it after that.
		if (configs.getSystemConfig(KEY) == null)
			configs.createSystemConfig(KEY, null, array.toString());
		else
			configs.updateSystemConfig(KEY, null, array.toString());
	}

	/**
	 * Whether a query on these data sources may run: false when an enabled item names one of them.
	 */
	public boolean before(String[] dsNames) {
		for (DetectItem item : loadSettings()) {
			for (String dsName : dsNames) {
				// Null entries in dsNames are skipped rather than compared.
				if (item.isEnabled() && dsName != null && dsName.equals(item.getDsName()))
					return false;
			}
		}
		return true;
	}
}
