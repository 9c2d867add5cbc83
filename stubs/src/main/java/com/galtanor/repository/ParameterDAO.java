/* Stand-in for the platform's ParameterDAO (com.galtanor.repository.ParameterDAO, not part of this product). */
package com.galtanor.repository;

import bof.repository.AbstractDAO;
import bof.repository.IDAOModule;

import java.util.List;

import org.hibernate.Query;

/**
 * Stand-in for the platform's global parameter DAO (not part of this product): Hibernate access to
 * {@link Parameter} rows of t_parameter.
 */
public class ParameterDAO extends AbstractDAO<Parameter, String> {

	ParameterDAO(IDAOModule daoModule) {
		super(daoModule);
	}

	/** The parameter with this name, or null (the first one when names repeat). */
	public Parameter findByName(String name) {
		if (name == null) {
			return null;
		}
		Query query = (Query) daoModule.createQuery("from Parameter p where p.name = ? order by p.id");
		query.setParameter(0, name);
		List<?> list = query.list();
		return list.isEmpty() ? null : (Parameter) list.get(0);
	}
}
