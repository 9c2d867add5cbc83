/* Stand-in for the platform's BasicTableDAO (com.galtanor.repository.BasicTableDAO, not part of this product). */
package com.galtanor.repository;

import bof.repository.AbstractDAO;
import bof.repository.IDAOModule;

/**
 * Stand-in for the platform's table metadata DAO (not part of this product): a registered
 * t_basictable row, or else the table derived from the id ("TAB.ds.schema.table", "schema.table").
 */
public class BasicTableDAO extends AbstractDAO<BasicTable, String> {

	BasicTableDAO(IDAOModule daoModule) {
		super(daoModule);
	}

	@Override
	public BasicTable load(String id) {
		if (id == null) {
			return null;
		}
		BasicTable table = (BasicTable) super.load(id);
		return table != null ? table : BasicTable.fromId(id);
	}
}
