/*
 * Builds a metric report through the report service: a folder node, a client session, a template
 * with content, a rule and an allow error. It then sets the report's type and interval through its
 * DAO, exports the report's catalog node into an in-memory package, deletes the report and its
 * allow error, and imports the package again at the top level. After every write, commit() ends
 * the unit of work, so each following load reads the database rather than the session. The final
 * checks compare the reloaded report, its template text, its rule and its allow error with what
 * was saved.
 */
package bof.managereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bof.catalogtree.CatalogTreeModule;
import bof.managereport.repository.AllowError;
import bof.managereport.repository.ManageDAOFactory;
import bof.managereport.repository.ManageReport;
import bof.managereport.repository.MetricLibraryInfo;
import bof.managereport.repository.Rule;
import bof.managereport.util.RuleCatalog;
import bof.managereport.util.RuleType;
import bof.repository.HibernateDAOModule;

import com.galtanor.managereport.ManageReportService;
import com.galtanor.managereport.allowerror.AllowErrorType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.junit.Test;

import testsupport.TestPlatform;

/** Job: a metric report node exported as a catalog package comes back whole when the package is imported. */
public class CatalogPackageTest {

	/**
	 * The shared Hibernate module; it is used only by commit() to end units of work.
	 */
	private final HibernateDAOModule dao = HibernateDAOModule.getInstance();

	@Test
	public void metricReportPackageImportsIntoEmptyRepository() throws Exception {
		// the library itself came in as a METRICDATASOURCE package
		String libId = TestPlatform.metricLibrary();
		// TestPlatform.metricLibrary has already imported the library, so its order columns show
		// that a package import keeps them.
		MetricLibraryInfo lib = ManageDAOFactory.getMetricLibraryInfoDAO().load(libId);
		assertEquals("METRIC_ORDER", lib.getMetricOrder());
		assertEquals("ATTR_ORDER", lib.getAttributeOrder());
		ManageReportService svc = ManageReportService.getInstance();
		CatalogTreeModule catalog = CatalogTreeModule.getInstance();
		String template = TestPlatform.text("/testsupport/metric-template.xml");

		// The folder is created at the root with a null parent, so that saveMetricReport can place
		// the report under "F1".
		catalog.createCatalogElement(null, "F1", "F1", "Folder", "", 0, CatalogTreeModule.FOLDER);
		// The client id names the editing session; every later service call passes it until
		// closeMetricReport ends it.
		String cid = svc.createMetricReport().getClientId();
		String tid = svc.createTemplate(cid, "T1", "Template 1", "", "2024-01-01", "").getCurrentTemplateId();
		// The content goes in base64 encoded, while the check after the import compares the plain
		// text.
		svc.setTemplateContent(cid, tid, TestPlatform.base64(template));
		String rid = svc.saveMetricReport(cid, "R1", "Report 1", "first", "F1").getId();
		// The rule's allow error of 0.5 is checked again on the imported rule.
		svc.createRule(cid, tid, "r1", "rule one", "M1", "A1", "$M1%A1 >= $M2%A1", RuleType.CompositionRule,
				RuleCatalog.VerifyRule, 0.5, null);
		AllowError ae = new AllowError();
		ae.setReportid(rid);
		ae.setMetric("M1");
		ae.setAttribute("A1");
		ae.setType(AllowErrorType.REPORT);
		ae.setAllowerror(0.01);
		String aeId = svc.saveAllowError(cid, ae).getId();
		// Update writes the edited report, with its template, rule and allow error, before close
		// ends the session.
		svc.updateMetricReport(cid);
		svc.closeMetricReport(cid);
		// Type and interval are set on the stored entity after the service has closed its session;
		// the interval is checked after the import to show the package carries it.
		ManageReport saved = (ManageReport) ManageDAOFactory.getManageReportDAO().load(rid);
		saved.setType("MONTHLY_REPORT");
		saved.setInterval("MONTH");
		ManageDAOFactory.getManageReportDAO().update(saved);
		commit();

		ByteArrayOutputStream pkg = new ByteArrayOutputStream();
		catalog.exportCatalogElement(rid, pkg);
		// empty the repository of the report: its node (the registered DAO deletes report, templates, rules)
		// and its allow errors, which the report's delete leaves
		catalog.deleteCatalogElement(rid);
		ManageDAOFactory.getAllowErrorDAO().delById(aeId);
		commit();
		// These three checks prove the report, its rules and its node are gone, so anything found
		// after the import came from the package.
		assertNull(ManageDAOFactory.getManageReportDAO().load(rid));
		assertTrue(ManageDAOFactory.getRuleDAO().getTemplateRule(tid).isEmpty());
		assertNull(catalog.getCatalogElementById(rid));

		// at the top level, without a parent node
		catalog.importPackage(new ByteArrayInputStream(pkg.toByteArray()), null);
		commit();
		assertNull(catalog.getCatalogElementById(rid).getParentId());
		ManageReport report = (ManageReport) ManageDAOFactory.getManageReportDAO().load(rid);
		assertEquals("Report 1", report.getAlias());
		assertEquals("MONTH", report.getInterval());
		assertEquals("METRIC_REPORT", catalog.getCatalogElementById(rid).getType());
		assertEquals(1, report.getTemplates().size());
		// The imported template holds exactly the text that was encoded at the start.
		assertEquals(template, report.getTemplates().get(0).getContent());
		List<Rule> rules = ManageDAOFactory.getRuleDAO().getTemplateRule(tid);
		assertEquals(1, rules.size());
		assertEquals("$M1%A1 >= $M2%A1", rules.get(0).getContent());
		assertEquals(0.5, rules.get(0).getAllowError(), 0);
		List<AllowError> errors = ManageDAOFactory.getAllowErrorDAO().getByReportId(rid);
		assertEquals(1, errors.size());
		assertEquals("M1", errors.get(0).getMetric());
		assertEquals(0.01, errors.get(0).getAllowerror(), 0);
	}

	/** Commits and starts a fresh session, so reads come from the database. */
	private void commit() {
		dao.doCommit();
		dao.doRollback();
	}
}
