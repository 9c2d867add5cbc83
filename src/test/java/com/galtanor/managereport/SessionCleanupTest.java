/*
 * Checks that ManageReportService.removeSessionInfo frees not only the entry of the given id but
 * also each session listed as referenced by it. For a metric report these are its parameter panel
 * and those of a report it references; for a free report they are its table data and a referenced
 * entry in the core session map.
 */
package com.galtanor.managereport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import bof.complexreport.base.core.FRCoreContext;
import bof.complexreport.data.TableData;
import bof.complexreport.report.WorkBook;
import bof.complexreport.report.parameter.Parameter;
import bof.complexreport.web.core.SessionIDInfor;
import bof.param.ParameterPanelService;
import bof.state.StateModule;

import com.galtanor.managereport.metricreport.ManageReportBO;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import testsupport.TestPlatform;

/** Job: removeSessionInfo releases what an open report held, and what the reports it opened held. */
public class SessionCleanupTest {

	private final ManageReportService svc = ManageReportService.getInstance();

	@Test
	public void metricReportReleasesMappingPanelAndReferencedReports() {
		TestPlatform.metricLibrary();
		String cid = svc.createMetricReport().getClientId();
		String tid = svc.createTemplate(cid, "T", "T", "", "", "").getCurrentTemplateId();
		svc.setTemplateContent(cid, tid, TestPlatform.base64(TestPlatform.text("/testsupport/metric-template.xml")));
		String rid = svc.saveMetricReport(cid, "R", "R", "", null).getId();
		svc.closeMetricReport(cid);
		// Opened twice to get two client ids; listing ref's id in bo's references is what lets
		// removing bo release ref too.
		ManageReportBO bo = svc.openMetricReportAndInitParam(rid);
		ManageReportBO ref = svc.openMetricReportAndInitParam(rid);
		bo.getReferenceSessionInfoList().add(ref.getClientId());
		String panel = bo.getParameterPanel().getClientId();
		String refPanel = ref.getParameterPanel().getClientId();
		// Both panels exist before removal, so the null checks below show that removal happened
		// and that the panels were not simply absent.
		assertNotNull(ParameterPanelService.getInstance().getParameterPanel(panel));
		assertNotNull(ParameterPanelService.getInstance().getParameterPanel(refPanel));

		svc.removeSessionInfo(bo.getClientId());
		for (String key : new String[] { bo.getClientId(), ref.getClientId(), panel, refPanel }) {
			assertNull(key, StateModule.getInstance().getSessionAttribute(key));
		}
	}

	@Test
	public void freeReportReleasesTableDataAndReferencedSessions() {
		TestPlatform.boot();
		// An array, so the anonymous TableData can count its release calls.
		final int[] released = { 0 };
		WorkBook book = new WorkBook();
		book.setReportType("FREE");
		book.putTableData("ds", new TableData() {
			public int getRowCount() { return 0; }
			public int getColumnCount() { return 0; }
			public String getColumnName(int column) { return null; }
			public Object getValueAt(int row, int column) { return null; }
			public Parameter[] getParameters() { return new Parameter[0]; }
			public void release() { released[0]++; }
		});
		SessionIDInfor free = new SessionIDInfor(System.currentTimeMillis(), null, new HashMap(), book);
		// Names child as a referenced resource; the test expects that removing free drops child as
		// well.
		free.getReferenceResources().add("child");
		Map map = FRCoreContext.getFRCoreContext().getSessionIDMap();
		map.put("free", free);
		map.put("child", new SessionIDInfor(System.currentTimeMillis(), null, new HashMap(), new WorkBook()));

		svc.removeSessionInfo("free");
		// release ran exactly once on free's table data, and both map entries are gone.
		assertEquals(1, released[0]);
		assertFalse(map.containsKey("free"));
		assertFalse(map.containsKey("child"));
	}
}
