/*
 * Handles GlobalTabitem rows through three named queries: fetch one item by its id, list all
 * items, or delete all items. The last two take no parameters, and the delete returns the row
 * count.
 */
package bof.managereport.repository;

import bof.managereport.ManageReportModule;
import bof.repository.AbstractDAO;

import java.util.List;

public class GlobalTabitemDAO extends AbstractDAO<GlobalTabitem, String> {
	GlobalTabitemDAO() {
        super(ManageReportModule.getInstance().getDaoModule());
    }

	public GlobalTabitem getItemById(String itemid) {
		return (GlobalTabitem)findByNamedQueryUnique("GlobalTabitem.getItemById", new Object[] {itemid});
	}

	public int deleteAllItem() {
		return executeNamedQuery("GlobalTabitem.deleteAllItem", new Object[0]);
	}

	public List<GlobalTabitem> getAllItem() {
		return findByNamedQuery("GlobalTabitem.getAllItem", new Object[0]);
	}

}
