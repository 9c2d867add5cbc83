/* Stand-in for the platform's catalog importer base (bof.catalogtree.Importer, not part of this product). */
package bof.catalogtree;

/**
 * Imports the resource nodes of the types it accepts from an import package; registered with
 * ICatalogTreeModule.registerExporter together with the matching Exporter.
 */
public abstract class Importer {

	protected ICatalogTreeModule catalogTreeModule;

	protected Importer(ICatalogTreeModule catalogTreeModule) {
		this.catalogTreeModule = catalogTreeModule;
	}

	public abstract boolean accept(ImportResourceItem item);

	/** Stores the resource of the item and makes sure its catalog node exists under parent. */
	public abstract void importResource(ImportResourceItem item, ICatalogElement parent);

	/** Hook for importing resources of a type from other sources (not used by the catalog tree itself). */
	public abstract void importByType(String type, Object[] args);
}
