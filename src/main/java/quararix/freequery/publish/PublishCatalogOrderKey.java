/*
 * Identifies one catalog order by catalog, user and device type, and bases both equality and the
 * hash on all three fields, as a composite key needs.
 */
package quararix.freequery.publish;

import java.io.Serializable;
import java.util.Objects;

import quararix.freequery.util.PublishThemeDeviceType;

/**
 * The key of a PublishCatalogOrder: catalog, user and device type.
 */
public class PublishCatalogOrderKey implements Serializable {

	private static final long serialVersionUID = 1L;

	private String catId;

	private String userId;

	private String type;

	/**
	 * Leaves all three fields null.
	 */
	PublishCatalogOrderKey() {
	}

	public PublishCatalogOrderKey(String catId, String userId, PublishThemeDeviceType type) {
		this.catId = catId;
		this.userId = userId;
		// Only the enum's name is kept as text, so a null type throws here.
		this.type = type.name();
	}

	public boolean equals(Object o) {
		if (!(o instanceof PublishCatalogOrderKey))
			return false;
		PublishCatalogOrderKey k = (PublishCatalogOrderKey) o;
		return Objects.equals(catId, k.catId) && Objects.equals(userId, k.userId) && Objects.equals(type, k.type);
	}

	public int hashCode() {
		return Objects.hash(catId, userId, type);
	}
}
