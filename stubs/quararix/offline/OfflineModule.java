package quararix.offline;

import java.util.ArrayList;

/**
 * STAND-IN for the offline-report module, which is not part of this server. It is registered under
 * the name "OfflineModule" so that the impact analysis (CommonService.getReferencedResources) can
 * ask it which offline reports set a parameter; it holds no offline reports, so the answer is
 * always an empty list.
 */
public class OfflineModule {

	public ArrayList<Object> getPageParamSetting(String resourceId) {
		return new ArrayList<Object>();
	}
}
