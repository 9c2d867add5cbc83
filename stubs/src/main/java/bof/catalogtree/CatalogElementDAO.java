/* Stand-in part of the platform's catalog tree (not part of this product): DAO of the catalog nodes. */
package bof.catalogtree;

import bof.repository.AbstractDAO;
import bof.repository.HibernateDAOModule;
import bof.sdk.catalog.CatalogElement;

import java.util.List;

import org.hibernate.Query;

/** Reads and writes the catalog nodes (t_catalog) in the thread's unit of work. */
class CatalogElementDAO extends AbstractDAO<CatalogElement, String> {

	CatalogElementDAO() {
		super(HibernateDAOModule.getInstance());
	}

	/** The children of a node (top-level nodes for null), by order then name. */
	@SuppressWarnings("unchecked")
	List<CatalogElement> getChildren(String parentId) {
		Query q;
		if (parentId == null) {
			q = (Query) daoModule.createQuery("from CatalogElement e where e.parentId is null order by e.sortOrder, e.name");
		} else {
			q = (Query) daoModule.createQuery("from CatalogElement e where e.parentId = ? order by e.sortOrder, e.name");
			q.setParameter(0, parentId);
		}
		return q.list();
	}
}
