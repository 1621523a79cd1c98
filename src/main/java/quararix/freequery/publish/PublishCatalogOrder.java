package quararix.freequery.publish;

/**
 * A user's place for a published catalog on one device type (table t_publishcatalogorder).
 */
public class PublishCatalogOrder {

	private String catId;

	private String userId;

	/**
	 * The device type as text. PublishCatalogOrderKey stores PublishThemeDeviceType.name() here,
	 * so the value must match an enum name.
	 */
	private String type;

	private int order;

	public String getCatId() {
		return catId;
	}

	public void setCatId(String catId) {
		this.catId = catId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}
}
