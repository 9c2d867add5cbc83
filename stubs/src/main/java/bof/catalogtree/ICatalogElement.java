/* Stand-in for the platform's catalog node contract (bof.catalogtree.ICatalogElement, not part of this product). */
package bof.catalogtree;

/** A node of the catalog tree: a folder or a resource (whose node id is the resource id). */
public interface ICatalogElement {
	String getId();

	/** The node type, e.g. CATALOG (folder), METRIC_REPORT, FREE_REPORT, METRICDATASOURCE. */
	String getType();

	String getParentId();

	String getName();

	String getAlias();

	String getDesc();

	String getCustomImage();
}
