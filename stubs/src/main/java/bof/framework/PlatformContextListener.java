/* Stand-in for the platform's module container boot (not part of this product). */
package bof.framework;

import bof.catalogtree.CatalogTreeModule;
import bof.config.SystemConfigService;
import bof.managereport.ManageReportModule;
import bof.managereport.SaveMetricReportProcessor;
import bof.managereport.repository.UserDefinedDepartment;
import bof.managereport.repository.UserDefinedTime;
import bof.metadata.IMetadataModule;
import bof.param.ParameterPanelService;
import bof.repository.HibernateDAOModule;
import bof.repository.OperationLogModule;
import bof.repository.UpgradeRunner;
import bof.state.StateModule;
import bof.usermanager.UserManagerModule;

import com.galtanor.client.simplereport.ClientReportService;
import com.galtanor.managereport.ManageReportService;
import com.galtanor.repository.GaltaNorDAOFactory;
import com.galtanor.repository.PlatformSchema;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Boots the platform stand-ins and the report module when the web application starts:
 * creates the platform tables and runs the module's upgrade tasks; injects the platform modules
 * into ManageReportModule (and the parameter panel service into ManageReportService and
 * ClientReportService); registers the platform entities; activates the module and its service;
 * then builds the Hibernate session factory (schema update of the mapped tables).
 */
public class PlatformContextListener implements ServletContextListener {

	private static final Logger log = Logger.getLogger(PlatformContextListener.class);

	/** Package of the module whose upgrade tasks are run. */
	public static final String MODULE = "bof.managereport";

	/** Class of the metadata module (own code of the report module's metadata SPI). */
	public static final String METADATA_MODULE = "bof.metadata.MetadataModule";

	public void contextInitialized(ServletContextEvent event) {
		boot();
	}

	private static boolean started;

	/** The whole start-up, once per JVM (a second call does nothing); callable without a servlet container too. */
	public static synchronized void boot() {
		if (started) {
			return;
		}
		HibernateDAOModule dao = HibernateDAOModule.getInstance();
		try {
			PlatformSchema.ensure();
			if (!new UpgradeRunner().upgrade(MODULE)) {
				log.error("The tables of module " + MODULE + " are not up to date (see the upgrade log).");
			}

			ManageReportModule module = ManageReportModule.getInstance();
			module.setDaoModule(dao);
			module.setStateModule(StateModule.getInstance());
			module.setCatalogTreeModule(CatalogTreeModule.getInstance());
			module.setUserManagerModule(UserManagerModule.getInstance());
			module.setLogModule(OperationLogModule.getInstance());
			module.setSaveMetricReportProcessor(SaveMetricReportProcessor.getInstance());
			module.setMetadataModule((IMetadataModule) Class.forName(METADATA_MODULE).newInstance());
			module.setSystemConfigService(SystemConfigService.getInstance());
			ManageReportService.getInstance().setParameterPanelService(ParameterPanelService.getInstance());
			ClientReportService.getInstance().setParameterPanelService(ParameterPanelService.getInstance());

			GaltaNorDAOFactory.registerPOJOClasses(dao);
			// mapped by the module but not registered by its activate: their DAOs work on the
			// (re-created) tables instead of failing on unknown named queries
			dao.addPOJOClass(UserDefinedDepartment.class);
			dao.addPOJOClass(UserDefinedTime.class);

			module.activate();
			ManageReportService.getInstance().activate();

			dao.getSessionFactory();
			dao.doCommit();
			started = true;
			log.info("Platform started; module " + MODULE + " at version " + new UpgradeRunner().getVersion(MODULE) + ".");
		} catch (Exception e) {
			log.error("Platform start failed: " + e.getMessage(), e);
			throw new IllegalStateException("Platform start failed: " + e.getMessage(), e);
		} finally {
			dao.doRollback();
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		synchronized (PlatformContextListener.class) {
			started = false;
		}
		HibernateDAOModule.getInstance().close();
	}
}
