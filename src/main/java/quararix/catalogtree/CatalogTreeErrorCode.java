/*
 * Catalog tree error codes whose text, and so the exception message, is the localized message
 * keyed by the constant's name.
 */
package quararix.catalogtree;

import quararix.util.MessageHelper;

/**
 * Error codes of the catalog tree.
 */
public enum CatalogTreeErrorCode {
	CATALOG_ELEMENT_NOT_FOUND,
	CATALOG_DUPLICATE_FOLDER,
	NO_PERMISSION;

	private static final MessageHelper helper = MessageHelper.getInstance(CatalogTreeErrorCode.class);

	public String toString() {
		return helper.getMessage(this.name());
	}
}
