/*
 * Boots the test platform, creates two free reports in one catalog folder and checks what the
 * metadata module's reference analysis finds for the second one. The MAIN template's data columns
 * name views through data set names with a FreeReport: prefix, and its rule names another report,
 * so the expected references mix view names with a report id. report and column build the Base64
 * template content and the cell XML that the service is given.
 */
package bof.metadata;

import static org.junit.Assert.assertEquals;

import bof.catalogtree.CatalogTreeModule;
import bof.managereport.ManageReportModule;
import bof.managereport.repository.FRule;
import bof.managereport.repository.FreeReport;
import bof.metadata.assist.RefResource;
import bof.repository.HibernateDAOModule;

import com.galtanor.managereport.ManageReportService;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.junit.Test;

import testsupport.TestPlatform;

/** Job: the platform's reference analysis lists what a free report's template and rules refer to. */
public class ManageReportReferenceTest {

	@Test
	public void freeReportRefersToItsQueryViewsAndRuleReports() {
		TestPlatform.boot();
		ManageReportService svc = ManageReportService.getInstance();
		CatalogTreeModule catalog = CatalogTreeModule.getInstance();
		// A folder F1 with no parent; both reports are placed in it through the second argument of
		// createFreeReport.
		catalog.createCatalogElement(null, "F1", "F1", "Folder", "", 0, CatalogTreeModule.FOLDER);
		String other = svc.createFreeReport(report("OTHER", "<WorkBook/>"), "F1").getId();
		// data columns of views V1 (twice), V2 (the MEM form drops one more character) and a plain data set
		String main = svc.createFreeReport(report("MAIN", "<WorkBook><Report class=\"bof.complexreport.report.WorkSheet\""
				+ " name=\"S\"><CellElementList>" + column(0, "FreeReport:V1") + column(1, "FreeReport:V1")
				+ column(2, "FreeReport:MEM_V2") + column(3, "plain") + "</CellElementList></Report><StyleList/></WorkBook>"),
				"F1").getId();
		FRule rule = new FRule();
		rule.setId("FR1");
		rule.setName("r");
		// OTHER matches the report created above and adds its id; NOSUCH matches no report and
		// adds nothing.
		rule.setContent("=ComplexABSValue(\"OTHER\", B2) + MetricABSValue(\"NOSUCH\", \"M1\")");
		svc.saveFRules(main, Arrays.asList(rule));
		// Committed so the reference analysis below reads the saved reports and rule.
		HibernateDAOModule.getInstance().doCommit();

		RefResource res = ManageReportModule.getInstance().getMetadataModule()
				.getReference(catalog.getCatalogElementById(main));
		// V1 is used in two columns but listed once, and the plain data set without the prefix is
		// not listed, so three ids remain; the size check catches duplicates that the set
		// comparison hides.
		assertEquals(new HashSet<String>(Arrays.asList("V1", "V2", other)), new HashSet<String>(res.getRefIds()));
		assertEquals(3, res.getRefIds().size());
		assertEquals(catalog.getCatalogElementFullPath(main), res.getPath());
	}

	private static FreeReport report(String name, String xml) {
		FreeReport r = new FreeReport();
		r.setName(name);
		// Content is given as Base64 of the UTF-8 bytes of the XML.
		r.setContent(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)));
		return r;
	}

	private static String column(int row, String ds) {
		// Each cell sits in column 0 of the given row and reads column X of data set ds.
		return "<C c=\"0\" r=\"" + row + "\"><O t=\"XMLable\" class=\"bof.complexreport.report.painter.core.DSColumn\">"
				+ "<Attributes dsName=\"" + ds + "\" columnName=\"X\"/></O></C>";
	}
}
