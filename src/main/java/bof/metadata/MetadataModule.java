package bof.metadata;

import bof.catalogtree.ICatalogElement;
import bof.metadata.assist.RefResource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Default IMetadataModule: keeps the registered IReference analysers in registration order and
 * hands a catalog element to the first one that accepts its type. Created by the platform boot by
 * class name (public no-arg constructor).
 */
public class MetadataModule implements IMetadataModule {

	/**
	 * Copy-on-write lets getReference iterate without locking while modules register.
	 */
	private final List<IReference> references = new CopyOnWriteArrayList<IReference>();

	public MetadataModule() {
	}

	public void registerReference(IReference reference) {
		// Null, and an analyser already registered (by equals), are ignored.
		if (reference != null && !references.contains(reference)) {
			references.add(reference);
		}
	}

	public RefResource getReference(ICatalogElement element) {
		if (element == null) {
			return null;
		}
		for (IReference reference : references) {
			if (reference.accept(element.getType())) {
				// The first analyser that accepts wins, even when it returns null.
				return reference.getResource(element);
			}
		}
		return null;
	}
}
