/* Stand-in for the platform's catalog tree error codes (bof.catalogtree.CatalogTreeErrorCode, not part of this product). */
package bof.catalogtree;

import bof.util.MessageHelper;

/** Error codes of the catalog tree. */
public enum CatalogTreeErrorCode {
	NO_PERMISSION;

	private static final MessageHelper helper = MessageHelper.getInstance(CatalogTreeErrorCode.class);

	public String toString() {
		return name() + ":" + helper.getMessage(name());
	}
}
