package bof.metadata;

import bof.catalogtree.ICatalogElement;
import bof.metadata.assist.RefResource;

/**
 * A module's analyser of references: tells which catalog element types it understands and, for
 * such an element, which resources it refers to. Registered with IMetadataModule.
 */
public interface IReference {

	/**
	 * True when this analyser handles catalog elements of the given type (e.g. "METRIC_REPORT").
	 */
	boolean accept(String type);

	/**
	 * The references of the element, or null when the element is not handled.
	 */
	RefResource getResource(ICatalogElement catalog);
}
