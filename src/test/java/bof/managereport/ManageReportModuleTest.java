/*
 * Activates the module on anonymous subclasses of the DAO, catalog tree and metadata modules whose
 * registration methods record their arguments instead of registering. Entity classes go into a set
 * limited to the package of ManageReport, so the count ignores duplicates and the platform's own
 * classes. Catalog and metadata registrations all go into one list, so the final assertion fixes
 * both which calls activate makes and their order.
 */
package bof.managereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import bof.catalogtree.CatalogTreeModule;
import bof.catalogtree.Exporter;
import bof.catalogtree.Importer;
import bof.managereport.repository.FRule;
import bof.managereport.repository.ManageReport;
import bof.managereport.repository.ReportInfoData;
import bof.metadata.IReference;
import bof.metadata.MetadataModule;
import bof.repository.AbstractDAO;
import bof.repository.HibernateDAOModule;
import bof.usermanager.UserManagerModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Job: activating the module registers its entities, catalog types and reference analysis with the modules it was given. */
public class ManageReportModuleTest {

	@Test
	public void activateRegistersWithInjectedModules() {
		final Set<Class<?>> entities = new HashSet<Class<?>>();
		final List<String> calls = new ArrayList<String>();
		ManageReportModule module = ManageReportModule.getInstance();
		module.setDaoModule(new HibernateDAOModule() {
			public synchronized void addPOJOClass(Class<?> cls) {
				if (cls.getPackage() == ManageReport.class.getPackage()) { // the platform's own entities aside
					entities.add(cls);
				}
			}
		});
		// The user manager is the real instance; none of its calls are recorded.
		module.setUserManagerModule(UserManagerModule.getInstance());
		module.setCatalogTreeModule(new CatalogTreeModule() {
			public synchronized void registerDAO(String type, AbstractDAO dao) {
				calls.add("dao " + type + " " + dao.getClass().getSimpleName());
			}

			public synchronized void registerCascadeDeleteDAO(String type, AbstractDAO dao) {
				calls.add("cascade " + type + " " + dao.getClass().getSimpleName());
			}

			public synchronized void registerExporter(Importer importer, Exporter exporter) {
				calls.add("package " + importer.getClass().getSimpleName() + " " + exporter.getClass().getSimpleName());
			}

			public synchronized void registerNonChildElementType(String type) {
				calls.add("leaf " + type);
			}
		});
		module.setMetadataModule(new MetadataModule() {
			public void registerReference(IReference reference) {
				calls.add("reference " + reference.getClass().getSimpleName());
			}
		});

		module.activate();
		// Activation hands over 22 distinct classes from the report package.
		assertEquals(22, entities.size());
		assertTrue(entities.containsAll(Arrays.asList(ManageReport.class, FRule.class, ReportInfoData.class)));
		// The list fixes the order across modules: DAOs, the package importer and exporter, the
		// two leaf types, and last the reference analysis.
		assertEquals(Arrays.asList("dao METRIC_REPORT ManageReportDAO", "cascade METRICDATASOURCE MetricLibraryInfoDAO",
				"dao FREE_REPORT FreeReportDAO", "dao METRICDATASOURCE DataSourceDAO",
				"package ManageReportImporter MetricReportExporter", "leaf METRIC_REPORT", "leaf FREE_REPORT",
				"reference ManageReportReference"), calls);
	}
}
