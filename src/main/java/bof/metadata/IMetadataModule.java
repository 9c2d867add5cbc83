package bof.metadata;

import bof.catalogtree.ICatalogElement;
import bof.metadata.assist.RefResource;

/**
 * Platform metadata (reference / impact analysis) module. Modules register their IReference
 * analysers at activation; the platform asks them for a catalog element's references.
 */
public interface IMetadataModule {

	/**
	 * Adds an analyser; analysers are asked in registration order.
	 */
	void registerReference(IReference reference);

	/**
	 * The references of the element, from the first registered analyser that accepts its type;
	 * null when no analyser accepts it.
	 */
	RefResource getReference(ICatalogElement element);
}
