/* Stand-in for the platform's DataSourceDAO (com.galtanor.repository.DataSourceDAO, not part of this product). */
package com.galtanor.repository;

import bof.repository.AbstractDAO;
import bof.repository.IDAOModule;

/**
 * Stand-in for the platform's data source DAO (not part of this product): Hibernate access to
 * {@link DataSource} rows of t_datasource through the platform AbstractDAO.
 */
public class DataSourceDAO extends AbstractDAO<DataSource, String> {

	DataSourceDAO(IDAOModule daoModule) {
		super(daoModule);
	}
}
