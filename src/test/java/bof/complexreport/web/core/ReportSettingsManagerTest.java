/*
 * Saves page settings with adjustXML for one client address and reportlet path. It then checks
 * that isLocaleSetting and adjustSetting find them for that pair and not for another address.
 * Before the save nothing is found, and adjustSetting returns null. The platform is booted first
 * because it supplies the env home whose settings folder holds the saved file.
 */
package bof.complexreport.web.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bof.complexreport.report.Margin;
import bof.complexreport.report.PaperSize;
import bof.complexreport.report.ReportSettings;

import org.junit.Test;

import testsupport.TestPlatform;

/** Page settings saved per client and reportlet under the env home's settings folder. */
public class ReportSettingsManagerTest {

	@Test
	public void savedPageSettingsAreReadBackForTheSameClientAndReportletOnly() throws Exception {
		TestPlatform.boot();
		assertFalse(ReportSettingsManager.isLocaleSetting("10.0.0.1", "/sales/a.cpt"));
		assertNull(ReportSettingsManager.adjustSetting("10.0.0.1", "/sales/a.cpt"));

		ReportSettings settings = new ReportSettings();
		settings.setPaperSize(PaperSize.PAPERSIZE_A3);
		settings.setOrientation(1);
		// Margin takes top, left, bottom and right in that order, as the read-back string at the
		// end shows.
		settings.setMargin(new Margin(0.25, 0.5, 0.75, 1.0));
		ReportSettingsManager.adjustXML("10.0.0.1", "/sales/a.cpt", settings);

		assertTrue(ReportSettingsManager.isLocaleSetting("10.0.0.1", "/sales/a.cpt"));
		// The same reportlet under a different address has no saved settings.
		assertFalse(ReportSettingsManager.isLocaleSetting("10.0.0.2", "/sales/a.cpt"));
		ReportSettings read = ReportSettingsManager.adjustSetting("10.0.0.1", "/sales/a.cpt");
		assertEquals(PaperSize.PAPERSIZE_A3, read.getPaperSize());
		assertEquals(1, read.getOrientation());
		Margin m = read.getMargin();
		assertEquals("0.25 0.5 0.75 1.0", m.getTop() + " " + m.getLeft() + " " + m.getBottom() + " " + m.getRight());
	}
}
