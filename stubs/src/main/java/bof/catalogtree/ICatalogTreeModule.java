/* Stand-in for the platform's catalog tree module (bof.catalogtree.ICatalogTreeModule, not part of this product). */
package bof.catalogtree;

import bof.repository.AbstractDAO;
import bof.repository.IResource;

/**
 * The platform catalog tree: folders and resource nodes, the DAOs and import/export handlers of the
 * resource types, and access checks.
 */
@SuppressWarnings("rawtypes")
public interface ICatalogTreeModule {

	/** The DAO that deletes the resource of a node of that type when the node is deleted. */
	void registerDAO(String type, AbstractDAO dao);

	/** A further DAO whose row with the node id is deleted with a node of that type. */
	void registerCascadeDeleteDAO(String type, AbstractDAO dao);

	/** Import/export handlers of some resource types. */
	void registerExporter(Importer importer, Exporter exporter);

	/** Nodes of that type cannot have children. */
	void registerNonChildElementType(String type);

	/** Creates (or refreshes) the node of a resource under parentId (null = top level). */
	ICatalogElement createResourceNode(String parentId, IResource res, String type);

	ICatalogElement createResourceNode(String parentId, IResource res, String type, int order);

	/** Creates a node; a null id gets a new one. */
	ICatalogElement createCatalogElement(String parentId, String id, String name, String alias, String desc, int order,
			String type);

	void updateCatalogElement(String id, String alias, String desc);

	void updateCatalogElementImage(String id, String customImage);

	void changeCatalogElementType(String id, String type);

	/** "/"-separated aliases (names when no alias) from the top of the tree; null for an unknown id. */
	String getCatalogElementFullPath(String id);

	/** The node, or null. */
	ICatalogElement getCatalogElementById(String id);

	/** Throws BOFException(NO_PERMISSION) when the signed-in user lacks the right on the node. */
	void assertAccessible(String id, PurviewType purview);
}
