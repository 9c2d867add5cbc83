/* Stand-in for the platform's GaltaNorDAOFactory (com.galtanor.repository.GaltaNorDAOFactory, not part of this product). */
package com.galtanor.repository;

import bof.managereport.ManageReportModule;
import bof.repository.IDAOModule;

import org.apache.log4j.Logger;

/**
 * Stand-in for the platform's DAO factory (not part of this product): the DAOs of the platform
 * entities {@link DataSource}, {@link Parameter} and {@link BasicTable}. They use the DAO module of
 * ManageReportModule (the platform's one, injected by the boot); loading this class registers the three
 * entity classes there and creates the platform tables ({@link PlatformSchema}).
 */
public final class GaltaNorDAOFactory {

	private static final Logger log = Logger.getLogger(GaltaNorDAOFactory.class);

	private static DataSourceDAO dataSourceDAO;
	private static ParameterDAO parameterDAO;
	private static BasicTableDAO basicTableDAO;

	static {
		IDAOModule module = ManageReportModule.getInstance().getDaoModule();
		if (module != null) {
			try {
				registerPOJOClasses(module);
			} catch (RuntimeException e) {
				log.warn("cannot register the platform entities", e);
			}
		}
		PlatformSchema.ensure();
	}

	private GaltaNorDAOFactory() {
	}

	/** Registers the platform entity classes with a DAO module (before its SessionFactory is built). */
	public static void registerPOJOClasses(IDAOModule module) {
		module.addPOJOClass(DataSource.class);
		module.addPOJOClass(Parameter.class);
		module.addPOJOClass(BasicTable.class);
	}

	private static IDAOModule module() {
		return ManageReportModule.getInstance().getDaoModule();
	}

	public static synchronized DataSourceDAO getDataSourceDAO() {
		if (dataSourceDAO == null) {
			dataSourceDAO = new DataSourceDAO(module());
		}
		return dataSourceDAO;
	}

	public static synchronized ParameterDAO getParameterDAO() {
		if (parameterDAO == null) {
			parameterDAO = new ParameterDAO(module());
		}
		return parameterDAO;
	}

	public static synchronized BasicTableDAO getBasicTableDAO() {
		if (basicTableDAO == null) {
			basicTableDAO = new BasicTableDAO(module());
		}
		return basicTableDAO;
	}
}
